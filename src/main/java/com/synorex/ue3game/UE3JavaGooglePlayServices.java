/*
 * Bridges the native engine to Google Play game services, app state and a Google Drive app-data
 * folder. Public entry points post their work to the UI thread and return true at once; results
 * reach the engine through static UE3JavaApp.NativeCallback_* methods. Sign-in connects the
 * requested clients one at a time, in the order games, app state, drive, moving forward on
 * onConnected and onConnectionFailed and on onActivityResult, and ends in OnLoggedIn or
 * OnLoggedOut. Data requests are GPSLoader objects held in mGPSLoaders: they run at once when
 * connected, wait while connecting, and are cancelled with an error callback when offline or on
 * logout.
 */
package com.synorex.ue3game;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.Gravity;

import com.google.android.gms.appstate.AppStateClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.games.GamesClient;
import com.google.android.gms.games.OnSignOutCompleteListener;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.games.achievement.OnAchievementUpdatedListener;
import com.google.android.gms.games.achievement.OnAchievementsLoadedListener;
import com.google.android.gms.games.leaderboard.LeaderboardBuffer;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.LeaderboardScoreBuffer;
import com.google.android.gms.games.leaderboard.OnLeaderboardScoresLoadedListener;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.ByteArrayContent;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.About;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.ParentReference;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * One instance receives the connection, failure and sign-out callbacks of the games and app state
 * clients, and the same methods are called directly by the inner DriveClient. The flags below
 * therefore describe the combined sign-in across every requested client.
 */
public class UE3JavaGooglePlayServices implements GooglePlayServicesClient.ConnectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener, OnSignOutCompleteListener
{

	/** Instance created by the main activity */
	static public UE3JavaGooglePlayServices PlayServicesSupport = null;

	/**
	 * Each client owns one bit, so sets combine with | and lose members with & ~. For example,
	 * CLIENT_ALL is 1 | 2 | 4 = 7, and CLIENT_ALL & ~CLIENT_GAMES is 6, which is app state plus
	 * drive.
	 */
	public static final int CLIENT_NONE			= 0;		/* no play services clients */
	public static final int CLIENT_GAMES			= (1 << 0);	/* games play services client. */
	public static final int CLIENT_APPSTATE		= (1 << 1);	/* appstate play services client. */
	public static final int CLIENT_DRIVE			= (1 << 2);	/* drive play services client. */
	public static final int CLIENT_ALL				= CLIENT_GAMES | CLIENT_APPSTATE | CLIENT_DRIVE;

	/**
	 * Request codes passed to startActivityForResult. onActivityResult acts only on RC_RESOLVE,
	 * RC_ACCOUNT and RC_AUTHORIZATION, so the results of the achievements and leaderboard screens
	 * are ignored. RC_UNUSED serves only as the request code of the error dialog.
	 */
	public static final int RC_RESOLVE = 9001;
	public static final int RC_ACHIEVEMENTS = 9002;
	public static final int RC_LEADERBOARD = 9003;
	public static final int RC_LEADERBOARDS = 9004;
	public static final int RC_ACCOUNT = 9005;
	public static final int RC_AUTHORIZATION = 9006;
	public static final int RC_UNUSED = 9010;

	private UE3JavaApp mActivity = null;
	/**
	 * mRequestedClients is rebuilt by Initialize. Bits are added to mConnectedClients in
	 * onConnected and removed in DisconnectClients and OnLoggedOut. mClientCurrentlyConnecting
	 * holds the single bit that ConnectNextClient chose, so ConnectCurrentClient can retry that
	 * same client after a resolution, account pick or authorization screen.
	 */
	private int mRequestedClients = CLIENT_NONE;
	private int mConnectedClients = CLIENT_NONE;
	private int mClientCurrentlyConnecting = CLIENT_NONE;

	ProgressDialog mProgressDialog = null;
	private String mSignInMessage = null;
	private String mSignOutMessage = null;
	/**
	 * Filled in onCreate and used as the message of the fallback dialog in GetErrorDialog.
	 */
	private String mUnknownErrorMessage = null;
	
	/**
	 * mStarted covers the span from onStart to onStop. mInitialized becomes true once Initialize's
	 * runnable has run. mAutoLogin is set by Login and cleared by Logout, and it decides whether
	 * onStart and Initialize begin a connection on their own. mConnecting runs from ConnectClients
	 * until OnLoggedIn or OnLoggedOut. IsOffline combines all four.
	 */
	private boolean mStarted = false;
	private boolean mInitialized = false;
	private boolean mAutoLogin = false;
	private boolean mConnecting = false;
	private boolean mConnected = false;
	/**
	 * Last failure handed to onConnectionFailed. ResolveConnectionResult and GiveUp read it, and
	 * both login outcomes clear it so a later failure without a new result shows no dialog.
	 */
	private ConnectionResult mConnectionResult = null;
	
	/**
	 * Package-visible account name. It comes from the games client or from the account picker
	 * result, and DriveClient.connect uses it to pick the Drive credential's account.
	 */
	String mAccountName = null;
	private GamesClient mGamesClient = null;
	private AppStateClient mAppStateClient = null;
	/**
	 * An inner wrapper, not a Play Services client. It offers the same connect, disconnect and
	 * isConnected calls so the connection chain can treat all three clients alike.
	 */
	private DriveClient mDriveClient = null;

	/**
	 * Two pairs of inverse maps between numeric engine ids, starting at 1, and service id strings.
	 * BuildResourceIdMappingTable fills both maps of a pair at once, so each lookup direction
	 * agrees with the other.
	 */
	private Map<Integer, String> mAchievementIdUE3ToGPSMap = new TreeMap<Integer, String>();
	private Map<String, Integer> mAchievementIdGPSToUE3Map = new HashMap<String, Integer>();
	private Map<Integer, String> mLeaderboardIdUE3ToGPSMap = new TreeMap<Integer, String>();
	private Map<String, Integer> mLeaderboardIdGPSToUE3Map = new HashMap<String, Integer>();
	
	/**
	 * Interface representing a task for loading Google Play Services data that should be asynchronous to the UI.
	 * We must presume that all Google Play Services load operations are subject to failure due to lack of connection
	 * (e.g. somebody has signed in the middle of a call.) 
	 */
	private interface GPSLoader
	{
		/** Kicks the task off */
		public void Load();
		/** Called when the load should be cancelled, perform the equivalent of the completion callbacks with failure */
		public void Cancel();
	};
	
	/** List of all outstanding asynchronous data loads that the user is actively waiting on. */
	List<GPSLoader> mGPSLoaders = new ArrayList<GPSLoader>();
	
	/**
	 * Constructor
	 */
	public UE3JavaGooglePlayServices(UE3JavaApp Activity)
	{
		// Only stores the activity; the clients and id tables are built later in onCreate.
		mActivity = Activity;
	}
	
	/**
	 * Called in main activity's onCreate function, before the games client is started.
	 */
	public void onCreate()
	{
		// The tables are built before any client exists, so every later id conversion sees the
		// complete mapping.
		BuildResourceIdMappingTable("achievement_", mAchievementIdUE3ToGPSMap, mAchievementIdGPSToUE3Map);		
		BuildResourceIdMappingTable("leaderboard_", mLeaderboardIdUE3ToGPSMap, mLeaderboardIdGPSToUE3Map);

		mUnknownErrorMessage = mActivity.getString(R.string.common_google_play_services_unknown_issue);			
		
		// Reaches the activity through the static PlayServicesSupport, so that field must be
		// assigned before onCreate runs. Passing this twice registers this instance as both the
		// connection callback and the failure listener.
		mGamesClient = new GamesClient.Builder(PlayServicesSupport.mActivity, this, this).setGravityForPopups(Gravity.TOP | Gravity.CENTER_HORIZONTAL).setScopes("https://www.googleapis.com/auth/games").create();
		mAppStateClient = new AppStateClient.Builder(mActivity, this, this).setScopes("https://www.googleapis.com/auth/appstate").create();
		// Construction creates only the OAuth2 credential; no network work happens until connect.
		mDriveClient = new DriveClient(mActivity);
		
		// Private preferences file used as a pending-unlock cache. It is keyed by service
		// achievement id, and a value of true means the unlock has not yet been seen on the
		// service.
		CachedAchievements = mActivity.getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
	}
	
	/**
	 * Called in main activity's onStart function, starts the games client.
	 */
	public void onStart()
	{
		// Set first because ConnectClients does nothing unless both mStarted and mInitialized are
		// true.
		mStarted = true;
		// onStop leaves mConnecting untouched, so returning from a resolution, account or
		// authorization screen arrives here still connecting. The pending onActivityResult then
		// continues the existing chain instead of a new one starting.
		if (mConnecting == true)
			Logger.LogOut("UE3JavaGooglePlayServices::onStart - already connecting, must be resuming from an external activity");
		else if (mAutoLogin == false) 
			Logger.LogOut("UE3JavaGooglePlayServices::onStart - not auto-logging in, user explicitly signed out");
		else
		{
			Logger.LogOut("UE3JavaGooglePlayServices::onStart - auto-logging in");
			ConnectClients();
		}
	}

	/**
	 * Called in main activity's onStop function, stops the games client.
	 */
	public void onStop()
	{
		Logger.LogOut("UE3JavaGooglePlayServices::onStop - disconnecting all clients");
		// Cleared before the disconnects so no request sees a connected state while the clients
		// shut down; DriveClient.disconnect also routes to onDisconnected and OnLoggedOut.
		mConnected = false;
		DisconnectClients(CLIENT_ALL);
		DismissProgressDialog();
		// Once mStarted is false, IsOffline returns false, so loads requested while stopped are
		// queued in mGPSLoaders rather than cancelled.
		mStarted = false;
	}

	/**
	 * Called in main activity's onActivityResult function, handles the callback from the connection result resolution.
	 */
	public void onActivityResult(int RequestCode, int ResponseCode, Intent IntentIn)
	{
		// Only the client recorded in mClientCurrentlyConnecting is retried, so clients already
		// connected keep their bits in mConnectedClients.
		if (RequestCode == RC_RESOLVE) 
		{
			if (ResponseCode == UE3JavaApp.RESULT_OK) 
				ConnectCurrentClient();
			else 
			{
				Logger.LogOut("UE3JavaGooglePlayServices::OnActivityResult - resove failed with response: " + ResponseCode);
				GiveUp();
			}
		} 
		else if (RequestCode == RC_ACCOUNT) 
		{
			// All three checks must pass before the name is read. Any other outcome, including a
			// cancelled picker, ends the whole sign-in through GiveUp.
			if (ResponseCode == UE3JavaApp.RESULT_OK && IntentIn != null && IntentIn.getExtras() != null) 
			{
				String AccountName = IntentIn.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
				if (AccountName != null) 
				{
					mAccountName = AccountName;
					// Calls DriveClient.connect again, which now finds mAccountName set and builds
					// the Drive service.
					ConnectCurrentClient();
				} 
				else 
				{
					Logger.LogOut("UE3JavaGooglePlayServices::OnActivityResult - no account picked");
					GiveUp();
				}
			}
			else
			{
				Logger.LogOut("UE3JavaGooglePlayServices::OnActivityResult - account picker failed");
				GiveUp();
			}
		}
		else if (RequestCode == RC_AUTHORIZATION)
		{
			// After consent, DriveClient.connect finds mDrive already built but not connected and
			// runs authenticate again.
			if (ResponseCode == UE3JavaApp.RESULT_OK)
				ConnectCurrentClient();
			else
			{
				Logger.LogOut("UE3JavaGooglePlayServices::OnActivityResult - authorization failed");
				GiveUp();
			}
		}
	}

	
	/**
	 * Can be called from any thread and always returns true; the outcome shows up later through
	 * the login callback. The client mask is rebuilt from scratch: for example, (true, false,
	 * true) gives 1 | 4 = 5, which is games plus drive.
	 */
	public boolean Initialize(final boolean bUseGames, final boolean bUseAppState, final boolean bUseDrive)
	{
		Logger.LogOut("UE3JavaGooglePlayServices::Initialize");
		this.mActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				PlayServicesSupport.mRequestedClients = CLIENT_NONE;
				if (bUseGames == true)
					PlayServicesSupport.mRequestedClients |= CLIENT_GAMES;
				if (bUseAppState == true)
					PlayServicesSupport.mRequestedClients |= CLIENT_APPSTATE;
				if (bUseDrive == true)
					PlayServicesSupport.mRequestedClients |= CLIENT_DRIVE;
			
				PlayServicesSupport.mInitialized = true;
				// Starts connecting only if Login was already requested and no sign-in is running
				// or finished. This covers a Login that came before Initialize.
				if (mAutoLogin == true && !mConnecting && !mConnected)
					ConnectClients();
			}
		});

		return true;		
	}

	public boolean Login()
	{
		mActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				// Set even when no connection can start now, such as with no network or before
				// onStart or Initialize, so those later calls retry the connection.
				mAutoLogin = true;
				if (mConnecting || mConnected)
					return;
				ConnectClients();
			}
		});
		
		return true;
	}

	/**
	 * Clearing mAutoLogin stops onStart from signing in again. The games client signs out
	 * asynchronously and is disconnected in onSignOutComplete, while the other clients are
	 * disconnected here at once.
	 */
	public boolean Logout()
	{
		mActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				mAutoLogin = false;
				if (mGamesClient != null && mGamesClient.isConnected())
				{
					ShowProgressDialog(mSignOutMessage);
					mGamesClient.signOut(PlayServicesSupport);
				}
				DisconnectClients(CLIENT_ALL & ~CLIENT_GAMES);
				// Called directly so the engine is told about the logout and pending loaders are
				// cancelled, even when no client was connected to trigger onDisconnected.
				OnLoggedOut();
			}
		});

		return true;
	}

	public boolean ReadAchievements()
	{
		Logger.LogOut("UE3JavaGooglePlayServices::ReadAchievements");
		mActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				// Load decides whether the request runs now, waits for sign-in, or fails at once.
				Load(new GPSLoaderAchievements(mGamesClient));
			}
		});
		
		return true;
	}

	/**
	 * Returns true at once. The service result arrives through
	 * NativeCallback_GPSOnAchievementUpdated, and only when the unlock request was actually sent.
	 */
	public boolean UnlockAchievement(final int AchievementIdIn, final float PercentCompleteIn)
	{
		Logger.LogOut("UE3JavaGooglePlayServices::UnlockAchievement");
		mActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				// Achievement resource ids are numbered from 1.
				final String AchievementId = ConvertIdUE3ToGPS(AchievementIdIn + 1, mAchievementIdUE3ToGPSMap);
				
				Logger.LogOut("UE3JavaGooglePlayServices::UnlockAchievement: AchievementId: " + AchievementId);
				// Unlike the loaders, an unlock is not queued when disconnected. The local cache
				// below is what lets it be sent again later.
				if ( mConnected )
				{
					if (AchievementId != null)
					{
						mGamesClient.unlockAchievementImmediate(new OnAchievementUpdatedListener()
						{
							public void onAchievementUpdated(int statusCode, String achievementId) 
							{
								// An id missing from the map converts to 0, which no real entry
								// uses because the tables start at 1.
								final int UE3achievementId = ConvertIdGPSToUE3(achievementId, mAchievementIdGPSToUE3Map);
								Logger.LogOut("UnlockAchievement onAchievementUpdated: " + statusCode + ", id: " + UE3achievementId);
								UE3JavaApp.NativeCallback_GPSOnAchievementUpdated(statusCode == GamesClient.STATUS_OK, UE3achievementId);
							}
						}, AchievementId);								
					}
					else
					{
						Logger.LogOut("UE3JavaGooglePlayServices::UnlockAchievement - failed to convert achievement id");
					}
				}
				else
				{
					Logger.LogOut("UE3JavaGooglePlayServices::UnlockAchievement - failed to unlock achievement, not initialized or connected");
				}
				
				// Remember the unlock locally so it can be resubmitted if it did not reach the service.
				Logger.LogOut("UE3JavaGooglePlayServices::UnlockAchievement: save achievement '" + AchievementId + "' to local cache");
				// The flag is written whether or not the service call was sent, and before the
				// service confirms it. GPSLoaderAchievements clears it once the service reports
				// the achievement unlocked. An id that failed to convert is never cached.
				if (CachedAchievements != null && AchievementId != null)
				{
					SharedPreferences.Editor editor = CachedAchievements.edit();
					editor.putBoolean(AchievementId, true);
					editor.apply();
				}
			}
		});
		
		return true;
	}

	/**
	 * Shows the service's achievements screen. The RC_ACHIEVEMENTS result is ignored by
	 * onActivityResult.
	 */
	public boolean ShowAchievements()
	{
		Logger.LogOut("UE3JavaGooglePlayServices::ShowAchievements");
		mActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				if (mConnected)
				{
					Intent AchievementsIntent = mGamesClient.getAchievementsIntent();
					mActivity.startActivityForResult(AchievementsIntent, RC_ACHIEVEMENTS);							
				}
				else
				{
					Logger.LogOut("UE3JavaGooglePlayServices::ShowAchievements - failed to show achievements intent, not initialized or connected");
				}
			}
		});
		
		return true;
	}

	/**
	 * Leaderboard ids are not shifted as achievement ids are: engine id 1 maps to leaderboard_01.
	 * On success the first callback argument is the engine leaderboard id, and -1 marks failure.
	 */
	public boolean ReadLeaderboardPlayerScore(final int LeaderboardIdIn)
	{
		Logger.LogOut("UE3JavaGooglePlayServices::ReadLeaderboardPlayerScore");
		this.mActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				String LeaderboardId = ConvertIdUE3ToGPS(LeaderboardIdIn, mLeaderboardIdUE3ToGPSMap);
				if (LeaderboardId != null)
				{
					Load(new GPSLoaderLeaderboardPlayer(mGamesClient, LeaderboardIdIn, LeaderboardId));
				}
				else
				{
					Logger.LogOut("UE3JavaGooglePlayServices::ReadLeaderboardPlayerScore - failed to convert leaderboard id");

					// An unknown id fails at once on the UI thread without using a loader, so the
					// engine always gets exactly one answer per request.
					UE3JavaApp.NativeCallback_GPSOnLeaderboardScoresRead(
						-1, // Status: error
						null, // Player names
						null, // Ranks
						null); // Raw scores						
				}
			}
		});

		return true;
	}

	/**
	 * Same flow as ReadLeaderboardPlayerScore, but it collects every social entry across pages.
	 */
	public boolean ReadLeaderboardFriendsScores(final int LeaderboardIdIn)
	{
		Logger.LogOut("UE3JavaGooglePlayServices::ReadLeaderboardFriendsScores");
		this.mActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				String LeaderboardId = ConvertIdUE3ToGPS(LeaderboardIdIn, mLeaderboardIdUE3ToGPSMap);
				if (LeaderboardId != null)
				{
					Load(new GPSLoaderLeaderboardFriends(mGamesClient, LeaderboardIdIn, LeaderboardId));
				}
				else
				{
					Logger.LogOut("UE3JavaGooglePlayServices::ReadLeaderboardFriendsScores - failed to convert leaderboard id");

					UE3JavaApp.NativeCallback_GPSOnLeaderboardScoresRead(
						-1, // Status: error
						null, // Player names
						null, // Ranks
						null); // Raw scores						
				}
			}
		});

		return true;
	}

	/**
	 * StartIn is a 1-based rank position and CountIn the window size. GPSLoaderLeaderboardGlobal
	 * walks pages from the top of the board to find that window.
	 */
	public boolean ReadLeaderboardGlobalScores(final int LeaderboardIdIn, final int StartIn, final int CountIn)
	{
		Logger.LogOut("UE3JavaGooglePlayServices::ReadLeaderboardGlobalScores");
		mActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				String LeaderboardId = ConvertIdUE3ToGPS(LeaderboardIdIn, mLeaderboardIdUE3ToGPSMap);
				if (LeaderboardId != null)
				{
					Load(new GPSLoaderLeaderboardGlobal(mGamesClient, LeaderboardIdIn, LeaderboardId, StartIn, CountIn));
				}
				else
				{
					Logger.LogOut("UE3JavaGooglePlayServices::ReadLeaderboardGlobalScores - failed to convert leaderboard id");

					UE3JavaApp.NativeCallback_GPSOnLeaderboardScoresRead(
						-1, // Status: error
						null, // Player names
						null, // Ranks
						null); // Raw scores						
				}
			}
		});

		return true;
	}

	/**
	 * CountIn entries centred on the local player are requested in one call, without paging.
	 */
	public boolean ReadLeaderboardLocalScores(final int LeaderboardIdIn, final int CountIn)
	{
		Logger.LogOut("UE3JavaGooglePlayServices::ReadLeaderboardGlobalScores");
		mActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				String LeaderboardId = ConvertIdUE3ToGPS(LeaderboardIdIn, mLeaderboardIdUE3ToGPSMap);
				if (LeaderboardId != null)
				{
					Load(new GPSLoaderLeaderboardLocal(mGamesClient, LeaderboardIdIn, LeaderboardId, CountIn));
				}
				else
				{
					Logger.LogOut("UE3JavaGooglePlayServices::ReadLeaderboardGlobalScores - failed to convert leaderboard id");

					UE3JavaApp.NativeCallback_GPSOnLeaderboardScoresRead(
						-1, // Status: error
						null, // Player names
						null, // Ranks
						null); // Raw scores						
				}
			}
		});

		return true;
	}
	
	/**
	 * Fire-and-forget: no callback reports the result, and the score is dropped when not connected
	 * or when the id does not map.
	 */
	public boolean SubmitLeaderboardScore(final int LeaderboardIdIn, final long ScoreIn)
	{
		Logger.LogOut("UE3JavaGooglePlayServices::SubmitLeaderboardScore");
		mActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				if (mConnected)
				{
					final String LeaderboardId = ConvertIdUE3ToGPS(LeaderboardIdIn, mLeaderboardIdUE3ToGPSMap);
					if (LeaderboardId != null)
					{
						mGamesClient.submitScore(LeaderboardId, ScoreIn);
					}
					else
					{
						Logger.LogOut("UE3JavaGooglePlayServices::SubmitLeaderboardScore - failed to convert leaderboard id");
					}
				}
				else
				{
					Logger.LogOut("UE3JavaGooglePlayServices::SubmitLeaderboardScore - failed to submit leaderboard score, not initialized or connected");
				}
			}
		});		
	
		return true;
	}

	public boolean ShowLeaderboard(final int LeaderboardIdIn)
	{
		Logger.LogOut("UE3JavaGooglePlayServices::ShowLeaderboard");
		mActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				if (mConnected)
				{
					String LeaderboardId = ConvertIdUE3ToGPS(LeaderboardIdIn, mLeaderboardIdUE3ToGPSMap);
					if (LeaderboardId != null)
					{
						Intent LeaderboardIntent = mGamesClient.getLeaderboardIntent(LeaderboardId);
						mActivity.startActivityForResult(LeaderboardIntent, RC_LEADERBOARD);							
					}
					else
					{
						Logger.LogOut("UE3JavaGooglePlayServices::ShowLeaderboard - failed to convert leaderboard id");
					}
				}
				else
				{
					Logger.LogOut("UE3JavaGooglePlayServices::ShowLeaderboard - failed to show leaderboard intent, not initialized or connected");
				}
			}
		});
		
		return true;
	}

	/**
	 * Opens the screen listing every leaderboard; its result code is not handled.
	 */
	public boolean ShowLeaderboards()
	{
		Logger.LogOut("UE3JavaGooglePlayServices::ShowLeaderboards");
		mActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				if (mConnected)
				{
					Intent LeaderboardsIntent = mGamesClient.getAllLeaderboardsIntent();
					mActivity.startActivityForResult(LeaderboardsIntent, RC_LEADERBOARDS);									
				}
				else
				{
					Logger.LogOut("UE3JavaGooglePlayServices::ShowLeaderboards - failed to show leaderbaords intent, not initialized or connected");
				}
			}
		});

		return true;
	}		

	/**
	 * Drive loaders only start a background thread. That thread calls the native callback, so
	 * Drive results arrive off the UI thread.
	 */
	public boolean ListFiles()
	{
		Logger.LogOut("UE3JavaGooglePlayServices::ListFiles");
		mActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{				
				Load(new GPSLoaderListFiles(mDriveClient));				
			}
		});
		
		return true;		
	}
	
	/**
	 * FileIndex is an engine-side tag that is only echoed back in the callback, so the caller can
	 * match replies to requests.
	 */
	public boolean ReadFile(final int FileIndex, final String FileId)
	{
		Logger.LogOut("UE3JavaGooglePlayServices::ReadFile");
		mActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				Load(new GPSLoaderReadFile(mDriveClient, FileIndex, FileId));
			}
		});

		return true;
	}
	
	/**
	 * On success the callback returns the new Drive file id, which later ReadFile and WriteFile
	 * calls need.
	 */
	public boolean CreateFile(final int FileIndex, final String FileName, final byte[] FileData)
	{
		Logger.LogOut("UE3JavaGooglePlayServices::CreateFile");
		mActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				Load(new GPSLoaderCreateFile(mDriveClient, FileIndex, FileName, FileData));
			}
		});

		return true;
	}

	
	public boolean WriteFile(final int FileIndex, final String FileId, final byte[] FileData)
	{
		Logger.LogOut("UE3JavaGooglePlayServices::WriteFile");
		mActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				Load(new GPSLoaderWriteFile(mDriveClient, FileIndex, FileId, FileData));
			}
		});

		return true;		
	}
	
	/**
	 * Only Wi-Fi and mobile data count as a network. Without either, nothing starts, mConnecting
	 * stays false and the engine gets no login callback, but mAutoLogin stays set for later
	 * retries.
	 */
	private void ConnectClients()
	{
		ConnectivityManager ConnManager = (ConnectivityManager)mActivity.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo WifiNetworkInfo = ConnManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		boolean HaveWifi = WifiNetworkInfo != null ? WifiNetworkInfo.isConnected() : false;
		NetworkInfo MobileNetworkInfo = ConnManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		boolean HaveMobileData = MobileNetworkInfo != null ? MobileNetworkInfo.isConnected() : false;
		
		if (HaveWifi || HaveMobileData)
		{
			Logger.LogOut("BWF: UE3JavaGooglePlayServices ConnectClients");
			// Silently does nothing before onStart or Initialize; both of those call back in here
			// when mAutoLogin is set.
			if (mStarted && mInitialized)
			{
				// Clears the connected set so every requested client is connected again, even ones
				// left connected earlier.
				mConnectedClients = CLIENT_NONE;
				mConnecting = true;
				ConnectNextClient();
			}
		}
		else
		{
			Logger.LogOut("BWF: UE3JavaGooglePlayServices skipping ConnectClients");
		}
	}

	/**
	 * Called once per connection step. For example, with requested 5 (games plus drive) and
	 * connected 1, the pending set is 4, so drive is chosen next. With nothing requested it logs
	 * in at once.
	 */
	private void ConnectNextClient()
	{
		int PendingClients = mRequestedClients & ~mConnectedClients;

		if (PendingClients == CLIENT_NONE)
		{
			Logger.LogOut("UE3JavaGooglePlayServices:ConnectNextClient - all clients connected, sign-in successful.");
			OnLoggedIn();
		}
		else
		{
			ShowProgressDialog(mSignInMessage);
			// The if-chain fixes the order: games, then app state, then drive. Drive goes last so
			// DriveClient can borrow the signed-in games account name.
			if (mGamesClient != null && (PendingClients & CLIENT_GAMES) != 0)
			{
				Logger.LogOut("UE3JavaGooglePlayServices:ConnectNextClient - connecting games client");
				mClientCurrentlyConnecting = CLIENT_GAMES;
			}		
			else if (mAppStateClient != null && (PendingClients & CLIENT_APPSTATE) != 0)
			{
				Logger.LogOut("UE3JavaGooglePlayServices:ConnectNextClient - connecting app state client");
				mClientCurrentlyConnecting = CLIENT_APPSTATE;			
			}
			else if (mDriveClient != null && (PendingClients & CLIENT_DRIVE) != 0)
			{
				Logger.LogOut("UE3JavaGooglePlayServices:ConnectNextClient - connecting drive client");
				mClientCurrentlyConnecting = CLIENT_DRIVE;							
			}
			else
			{
				// Reached only when a pending bit's client object is null.
				Logger.LogOut("ERROR: UE3JavaGooglePlayServices:ConnectNextClient - not all clients connected, yet none remaining");
			}
			ConnectCurrentClient();
		}
	}
	
	/**
	 * Serves both the first attempt and every retry. Success or failure comes back through
	 * onConnected or onConnectionFailed; DriveClient calls these itself, or finishes through an
	 * activity result or GiveUp.
	 */
	private void ConnectCurrentClient()
	{
		switch (mClientCurrentlyConnecting)
		{
		case CLIENT_GAMES:
			mGamesClient.connect();
			break;
		case CLIENT_APPSTATE:
			mAppStateClient.connect();
			break;
		case CLIENT_DRIVE:
			mDriveClient.connect();
			break;
		default:
			Logger.LogOut("ERROR: UE3JavaGooglePlayServices:ConnectCurrentClient - invalid currently connecting client: " + mClientCurrentlyConnecting);
			break;
		}
	}

	/**
	 * Expects mConnectionResult to be set, which onConnectionFailed does just before calling here.
	 * A resolution opens an activity whose result comes back as RC_RESOLVE.
	 */
	private void ResolveConnectionResult()
	{
		if (mConnectionResult.hasResolution())
		{
			try {
				mConnectionResult.startResolutionForResult(mActivity, RC_RESOLVE);
			} catch (final Exception e) {
				Logger.LogOut("UE3JavaGooglePlayServices::ResolveConnectionResult - exception resolving connection result: " + e);
				// If the resolution screen cannot be started, the same client is simply connected
				// again, and any new failure comes back through onConnectionFailed.
				ConnectCurrentClient(); // Let's try again
			}
		}
		else
		{
			Logger.LogOut("UE3JavaGooglePlayServices::ResolveConnectionResult - no resolution for connection result, giving up");
			GiveUp();
		}
	}

	/**
	 * Touches only clients that are in the mask and report connected. The bit is cleared before
	 * disconnect because DriveClient.disconnect calls onDisconnected synchronously.
	 */
	private void DisconnectClients(int Clients)
	{
		if ((Clients & CLIENT_GAMES) != 0 && mGamesClient != null && mGamesClient.isConnected())
		{
			mConnectedClients &= ~CLIENT_GAMES;
			mGamesClient.disconnect();
		}
		if ((Clients & CLIENT_APPSTATE) != 0 && mAppStateClient != null && mAppStateClient.isConnected())
		{
			mConnectedClients &= ~CLIENT_APPSTATE;
			mAppStateClient.disconnect();
		}
		if ((Clients & CLIENT_DRIVE) != 0 && mDriveClient != null && mDriveClient.isConnected())
		{
			mConnectedClients &= ~CLIENT_DRIVE;
			mDriveClient.disconnect();
		}
	}
	
	/**
	 * Falls back to a generic message with one OK button when the utility returns no dialog for
	 * the error code, so a dialog is always returned.
	 */
	private Dialog GetErrorDialog(int ErrorCode)
	{
		Dialog ErrorDialog = GooglePlayServicesUtil.getErrorDialog(ErrorCode, mActivity, RC_UNUSED, null);
		if (ErrorDialog != null)
		{
			Logger.LogOut("UE3JavaGooglePlayServices::GetErrorDialog - successfully queried error dialog from utils with error code");
		}
		else
		{
			Logger.LogOut("UE3JavaGooglePlayServices::GetErrorDialog - showing default error dialog");
			ErrorDialog = new AlertDialog.Builder(mActivity).setMessage(mUnknownErrorMessage).setNeutralButton(android.R.string.ok, null).create();
		}
		
		return ErrorDialog;
	}	
	
	/**
	 * Reached from declined resolution, account or authorization screens, from a result without a
	 * resolution, and from a fatal Drive authentication error.
	 */
	private void GiveUp()
	{
		Logger.LogOut("UE3JavaGooglePlayServices::GiveUp - connection failed");

		DismissProgressDialog();
		// The error dialog occurs only for a failure recorded by onConnectionFailed. Every failure,
		// picker and authorization ones too, logs out, so the sign-in does not stay connecting.
		if (mConnectionResult != null)
		{
			GetErrorDialog(mConnectionResult.getErrorCode()).show();
		}
		OnLoggedOut();
	}

	private void OnLoggedIn()
	{
		// mConnecting is cleared here, so onStart and Login stop treating the sign-in as in
		// progress.
		mConnected = true;
		mConnecting = false;
		mConnectionResult = null;
		DismissProgressDialog();
		// The engine gets empty strings if the games client is absent or its player queries throw.
		String id = "";
		String name = "";
		try {
			if ( mGamesClient != null )
			{
				id = mGamesClient.getCurrentPlayerId();
				name = mGamesClient.getCurrentPlayer().getDisplayName();
			}
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		UE3JavaApp.NativeCallback_GPSOnLoginChanged(true, id, name);
		
		// Drain all Google Play Services requests that have been deferred due to failed/incomplete connection.
		// A copy is walked, since a Drive loader leaves the list as soon as it starts.
		for (GPSLoader Loader : new ArrayList<GPSLoader>(mGPSLoaders)) {
			Loader.Load();
		}
	}
	
	/**
	 * Runs for an explicit logout, any failed sign-in, and every client disconnect. It resets all
	 * connection state so the next ConnectClients starts from scratch.
	 */
	private void OnLoggedOut()
	{
		mConnected = false;
		mConnecting = false;
		mConnectionResult = null;
		mConnectedClients = CLIENT_NONE;
		DismissProgressDialog();

		UE3JavaApp.NativeCallback_GPSOnLoginChanged(false, "", "");
		// Each Cancel sends that loader's error callback, so no engine request is left unanswered.
		// The list is cleared only after all cancels have run.
		for (GPSLoader Loader : mGPSLoaders) {
			Loader.Cancel();
		}
		mGPSLoaders.clear();
	}
	
	/** Progress dialog is disabled. */
	private void ShowProgressDialog(String message)
	{
	}
	
	/** Progress dialog is disabled. */
	private void DismissProgressDialog()
	{
	}
	
	/**
	 * Looks up string resources named Prefix plus a two-digit number, from 01 up to 99, and stops
	 * at the first missing one. For example, achievement_01 and achievement_02 present with
	 * achievement_03 missing maps ids 1 and 2 only, and any later entries past the gap are
	 * ignored.
	 */
	private void BuildResourceIdMappingTable(String Prefix, Map<Integer, String> UE3ToGPSMap, Map<String, Integer> GPSToUE3Map)
	{
		Logger.LogOut("=============================================== BuildResourceIdMappingTable ===============================================");
		Resources Resources = mActivity.getResources();
		
		for (int UE3Id = 1; UE3Id < 100; UE3Id++)
		{
			String ResourceName = Prefix + String.format("%02d", UE3Id);
			int ResourceId = Resources.getIdentifier(ResourceName, "string", mActivity.getPackageName());
			
			if (ResourceId != 0)
			{
				// The resource's value is the service id string; its name supplies only the engine
				// id.
				String GPSId = mActivity.getString(ResourceId);
				UE3ToGPSMap.put(UE3Id, GPSId);
				GPSToUE3Map.put(GPSId, UE3Id);
				
				Logger.LogOut("ResourceName: " + ResourceName + ", UE3Id: " + UE3Id + ", GPSId" + GPSId + ", ResourceId: " + ResourceId);
			}
			else
			{
				Logger.LogOut("Warning! Id for achievement '" + ResourceName + "'not found.");
				break;
			}
		}
	}
	
	/**
	 * Returns 0 when the id is unknown. That cannot clash with a real entry because the tables
	 * start at 1.
	 */
	private int ConvertIdGPSToUE3(String IdIn, Map<String, Integer> GPSToUE3Map)
	{
		int UE3Id = 0;
		Integer Value = GPSToUE3Map.get(IdIn);
		
		if (Value != null)
			UE3Id = Value;
		else
			Logger.LogOut("UE3JavaGooglePlayServices::ConvertIdGPSToUE3 - failed to find mapping for GPS id \"" + IdIn + "\"");
		
		return UE3Id;
	}
	
	/**
	 * Returns null when unmapped, and every caller checks for null before using the id.
	 */
	private String ConvertIdUE3ToGPS(int IdIn, Map<Integer, String> UE3ToGPSMap)
	{
		String GPSId = null;
		String Value = UE3ToGPSMap.get(IdIn);
		
		if (Value != null)
			GPSId = Value;
		else
			Logger.LogOut("UE3JavaGooglePlayServices::ConvertIdUE3ToGPS - failed to find mapping for UE3 id \"" + IdIn + "\"");
		
		return GPSId;		
	}

	/**
	 * Games client callback, called when successfully connected to the service.
	 */
	@SuppressWarnings("deprecation")
	public void onConnected(Bundle connectionHint) 
	{
		Logger.LogOut("UE3JavaGooglePlayServices::onConnected - connectionHint: " + connectionHint);
		mConnectedClients |= mClientCurrentlyConnecting;
		ConnectNextClient();
	}

	/**
	 * Games client callback, called each time the client associated with this connection disconnects from the service.
	 */
	public void onDisconnected() 
	{
		Logger.LogOut("UE3JavaGooglePlayServices::onDisconnected");
		OnLoggedOut();
	}

	/**
	 * Games client callback, called in response to a failed connection.
	 */
	public void onConnectionFailed(ConnectionResult Result)
	{
		Logger.LogOut("UE3JavaGooglePlayServices::onConnectionFailed - result: " + Result);
		mConnectionResult = Result;
		DismissProgressDialog();
		ResolveConnectionResult();
	}

	/**
	 * Games client callback, called in response to a call to mGamesClient.signOut,
	 * now that the games client is signed out, disconnect from the service.
	 */
	public void onSignOutComplete() 
	{
		DismissProgressDialog();	
		if (mGamesClient.isConnected())
			mGamesClient.disconnect();
	}

	/**
	 * High level representation of a data load request from Google Play Games Services, tracked and cancelled and drained from mGPSLoaders.
	 */
	private class GPSLoaderAchievements implements GPSLoader, OnAchievementsLoadedListener
	{
		/** Handle to Google Play Games Services instance */
		private GamesClient mGamesClient;
		
		/**
		 * Constructor
		 * @param GamesClient Google Play Games Game Services handle
		 */
		public GPSLoaderAchievements(GamesClient GamesClient) {
			mGamesClient = GamesClient;
		}

		/**
		 * GPSLoader interface
		 */
		@Override
		public void Load() {
			// The loader itself is the listener, so onAchievementsLoaded receives the result.
			mGamesClient.loadAchievements(this);
		}

		/**
		 * GPSLoader interface, simulate an empty return result, triggering failure response out to native code, from last known stable main thread.
		 */
		public void Cancel() {
			UE3JavaApp.NativeCallback_GPSOnAchievementsRead(null, null, null, null, null);
		}		
		
		/**
		 * OnAchievementsLoadedListener interface
		 */
		public void onAchievementsLoaded(int StatusCode, AchievementBuffer Buffer)
		{
			// An empty list counts as failure, so the engine gets null arrays instead of
			// zero-length ones.
			if (StatusCode == GamesClient.STATUS_OK && Buffer.getCount() > 0)
			{
				Logger.LogOut("UE3JavaGooglePlayServices::GPSLoaderAchievements::onAchievementsLoaded - SUCCESS");

				final int Count = Buffer.getCount();
				int[] IdArray = new int[Count];
				String[] NameArray = new String[Count]; 
				String[] DescriptionArray = new String[Count]; 
				boolean[] UnlockedArray = new boolean[Count]; 
				boolean[] SecretArray = new boolean[Count]; 

				for (int Index = 0; Index < Count; Index++)
				{
					final Achievement AchievementItem = Buffer.get(Index);
					Logger.LogOut("UE3JavaGooglePlayServices::GPSLoaderAchievements::onAchievementsLoaded - Achievement" + Index + ": " + AchievementItem + ", bUnlocked: " + (AchievementItem.getState() == Achievement.STATE_UNLOCKED));
	
					// An achievement missing from the table reports id 0.
					IdArray[Index] = ConvertIdGPSToUE3(AchievementItem.getAchievementId(), mAchievementIdGPSToUE3Map);
					NameArray[Index] = AchievementItem.getName();
					DescriptionArray[Index] = AchievementItem.getDescription();
					UnlockedArray[Index] = AchievementItem.getState() == Achievement.STATE_UNLOCKED;		
					// Secret means hidden on the service; a hidden achievement is not also
					// reported as unlocked.
					SecretArray[Index] = AchievementItem.getState() == Achievement.STATE_HIDDEN;
					
					// Achievement is unlocked on the service, so it no longer needs resubmitting.
					if (AchievementItem.getState() == Achievement.STATE_UNLOCKED)
					{					
						if (CachedAchievements != null)
						{
							SharedPreferences.Editor editor = CachedAchievements.edit();
							editor.putBoolean(AchievementItem.getAchievementId(), false);
							editor.apply();
						}
					}
					
					// Resubmit achievements that were unlocked while offline.
					boolean bAchievementUnlockedInOffline = CachedAchievements.getBoolean(AchievementItem.getAchievementId(), false);
					if (bAchievementUnlockedInOffline == true)
					{
						Logger.LogOut("UE3JavaGooglePlayServices::GPSLoaderAchievements::onAchievementsLoaded: try to unlock offline achievement");
						// The minus 1 undoes UnlockAchievement's plus 1. For example, a service id
						// mapped to 3 calls UnlockAchievement(2), which looks up key 3 again. The
						// unlock is posted, so it runs after this callback ends.
						UnlockAchievement(ConvertIdGPSToUE3(AchievementItem.getAchievementId(), mAchievementIdGPSToUE3Map) - 1, 1.0f);
					}
				}
				UE3JavaApp.NativeCallback_GPSOnAchievementsRead(IdArray, NameArray, DescriptionArray, UnlockedArray, SecretArray);
			}
			else
			{
				Logger.LogOut("UE3JavaGooglePlayServices::GPSLoaderAchievements::onAchievementsLoaded - FAILURE: " + StatusCode);
				UE3JavaApp.NativeCallback_GPSOnAchievementsRead(null, null, null, null, null);
			}

			// The buffer is closed only after every item has been copied into the plain arrays.
			Buffer.close();
			UE3JavaGooglePlayServices.PlayServicesSupport.OnLoadComplete(this);
		}		
	}

	/**
	 * Support class encapsulating the parse of data for a single local leaderboard score.
	 */
	private class GPSLoaderLeaderboardPlayer implements GPSLoader, OnLeaderboardScoresLoadedListener
	{
		/** Handle to Google Play Games Services instance */
		GamesClient mGamesClient;
		/** Unreal Engine 3 based leaderboard id */
		int mLeaderboardIdUE3;
		/** Google Play Games Services based leaderboard id */
		String mLeaderboardIdGPS;

		/**
		 * Constructor
		 * @param GamesClient Google Play Games Game Services handle
		 * @param LeaderboardIdUE3 Unreal Engine 3 based leaderboard id
		 * @param LeaderboardIdGPS Google Play Games Services based leaderboard id
		 */
		public GPSLoaderLeaderboardPlayer(GamesClient GamesClient, int LeaderboardIdUE3, String LeaderboardIdGPS) 
		{
			mGamesClient = GamesClient;
			mLeaderboardIdUE3 = LeaderboardIdUE3;
			mLeaderboardIdGPS = LeaderboardIdGPS;
		}

		/**
		 * GPSLoader interface
		 */
		public void Load() 
		{
			// All-time span, public collection.
			mGamesClient.loadPlayerCenteredScores(this, mLeaderboardIdGPS, 2, 0, 1);
		}
		
		/**
		 * GPSLoader interface
		 */
		public void Cancel() 
		{
			UE3JavaApp.NativeCallback_GPSOnLeaderboardScoresRead(
				-1, // Status: error
				null, // Player names
				null, // Ranks
				null); // Raw scores						
		}				
		
		/**
		 * OnLeaderboardScoresLoadedListener interface
		 */
		public void onLeaderboardScoresLoaded(int StatusCode, LeaderboardBuffer Leaderboard, LeaderboardScoreBuffer LeaderboardScores)
		{
			// The outcome is judged only from the returned entries; StatusCode is not consulted.
			String LocalPlayerId = mGamesClient.getCurrentPlayerId();
			
			if (LeaderboardScores.getCount() > 0)
			{
				final LeaderboardScore ScoreItem = LeaderboardScores.get(0);
				
				if (LocalPlayerId.equals(ScoreItem.getScoreHolder().getPlayerId()))
				{
					String[] Players = new String[] { ScoreItem.getScoreHolderDisplayName() };
					// The service rank is narrowed to int for the native callback.
					int[] Ranks = new int[] { (int)ScoreItem.getRank() };
					long[] Scores = new long[] { ScoreItem.getRawScore() };
					
					UE3JavaApp.NativeCallback_GPSOnLeaderboardScoresRead(
						mLeaderboardIdUE3,
						Players,
						Ranks,
						Scores);						
				}
				else
				{
					Logger.LogOut("UE3JavaGooglePlayServices::GPSLoaderLeaderboardPlayer::onLeaderboardScoresLoaded - FAILED, local player score not returned");
					
					UE3JavaApp.NativeCallback_GPSOnLeaderboardScoresRead(
						-1, // Status: error
						null, // Player names
						null, // Ranks
						null); // Raw scores						
				}
			}
			else
			{
				Logger.LogOut("UE3JavaGooglePlayServices::GPSLoaderLeaderboardPlayer::onLeaderboardScoresLoaded - FAILED, no scores returned");
				
				UE3JavaApp.NativeCallback_GPSOnLeaderboardScoresRead(
					-1, // Status: error
					null, // Player names
					null, // Ranks
					null); // Raw scores						
			}
			
			UE3JavaGooglePlayServices.PlayServicesSupport.OnLoadComplete(this);
		}
	};

	/**
	 * Support class encapsulating the parse of a collection of social (friends) leaderboard scores.
	 */
	private class GPSLoaderLeaderboardFriends implements GPSLoader, OnLeaderboardScoresLoadedListener
	{
		/** Accumulated page results */
		List<LeaderboardScore> mScores = new ArrayList<LeaderboardScore>();
		/** Handle to Google Play Games Services instance */
		GamesClient mGamesClient;
		/** Unreal Engine 3 based leaderboard id */
		int mLeaderboardIdUE3;
		/** Google Play Games Services based leaderboard id */
		String mLeaderboardIdGPS;

		/**
		 * Constructor
		 * @param GamesClient Google Play Games Game Services handle
		 * @param LeaderboardIdUE3 Unreal Engine 3 based leaderboard id
		 * @param LeaderboardIdGPS Google Play Games Services based leaderboard id
		 */		
		public GPSLoaderLeaderboardFriends(GamesClient GamesClient, int LeaderboardIdUE3, String LeaderboardIdGPS) 
		{
			mGamesClient = GamesClient;
			mLeaderboardIdUE3 = LeaderboardIdUE3;
			mLeaderboardIdGPS = LeaderboardIdGPS;
		}

		/**
		 * GPSLoader interface
		 */
		public void Load() {
			// All-time span, social collection.
			mGamesClient.loadTopScores(this, mLeaderboardIdGPS, 2, 1, 25);				
		}
		
		/**
		 * GPSLoader interface
		 */
		public void Cancel() 
		{
			UE3JavaApp.NativeCallback_GPSOnLeaderboardScoresRead(
				-1, // Status: error
				null, // Player names
				null, // Ranks
				null); // Raw scores						
		}		

		/**
		 * OnLeaderboardScoresLoadedListener interface
		 */
		public void onLeaderboardScoresLoaded(int StatusCode, LeaderboardBuffer Leaderboard, LeaderboardScoreBuffer LeaderboardScores)
		{
			/* Accumulate all scores, then check if we're at the end of the page set before we dump the results. */
			for (final LeaderboardScore ScoreItem : LeaderboardScores)
			{
				mScores.add(ScoreItem);
			}
			
			// A board of exactly 25 entries costs one more request, which returns a short page and
			// ends the paging.
			if (25 <= LeaderboardScores.getCount()) 
			{
				/* Not at the end of the page yet, continue accumulating */
				mGamesClient.loadMoreScores(this, LeaderboardScores, 25, 0);
			}
			else if (mScores.size() > 0)
			{
				final int Count = mScores.size();
				String[] Players = new String[Count];
				int[] Ranks = new int[Count];
				long[] Scores = new long[Count];
				
				for (int Index = 0; Index < Count; Index++)
				{					
					final LeaderboardScore ScoreItem = mScores.get(Index);

					Players[Index] = ScoreItem.getScoreHolderDisplayName();
					Ranks[Index] = (int)ScoreItem.getRank();
					Scores[Index] = ScoreItem.getRawScore();					
				}
				
				UE3JavaApp.NativeCallback_GPSOnLeaderboardScoresRead(
					mLeaderboardIdUE3,
					Players,
					Ranks,
					Scores);										
			}
			else
			{
				UE3JavaApp.NativeCallback_GPSOnLeaderboardScoresRead(
					-1, // Status: error
					null, // Player names
					null, // Ranks
					null); // Raw scores						
			}
			
			UE3JavaGooglePlayServices.PlayServicesSupport.OnLoadComplete(this);
		}
	};
	
	/**
	 * Support class encapsulating the parse of a collection of leaderboard scores, over a global set of scores.
	 */
	private class GPSLoaderLeaderboardGlobal implements GPSLoader, OnLeaderboardScoresLoadedListener
	{
		/** Cursor in global leaderboard score for current processing position */
		private int mCurrent = 1;
		/** Accumulated page results for all scores from (mStart inclusive) and for the count requested */
		private List<LeaderboardScore> mScores = new ArrayList<LeaderboardScore>();
		/** Handle to Google Play Games Services instance */
		private GamesClient mGamesClient;
		/** Unreal Engine 3 based leaderboard id */
		private int mLeaderboardIdUE3;
		/** Google Play Games Services based leaderboard id */
		private String mLeaderboardIdGPS;
		/** First position (1-based) of the requested range */ 
		private int mStart;
		/** Maximum number of elements to consider, before results are dumped out to the native callback */
		private int mCount;

		/**
		 * Constructor
		 * @param GamesClient Google Play Games Game Services handle
		 * @param LeaderboardIdUE3 Unreal Engine 3 based leaderboard id
		 * @param LeaderboardIdGPS Google Play Games Services based leaderboard id
		 * @param Start Starting absolute element position within the global leaderboard dataset
		 * @param Count Maximum number of entries from Start to the end of the list
		 */
		public GPSLoaderLeaderboardGlobal(GamesClient GamesClient, int LeaderboardIdUE3, String LeaderboardIdGPS, int Start, int Count)
		{
			mGamesClient = GamesClient;
			mLeaderboardIdUE3 = LeaderboardIdUE3;
			mLeaderboardIdGPS = LeaderboardIdGPS;
			mStart = Start;
			mCount = Count;
		}

		/**
		 * GPSLoader interface
		 */
		public void Load() 
		{
			// All-time span, public collection.
			mGamesClient.loadTopScores(this, mLeaderboardIdGPS, 2, 0, 25);				
		}
		
		/**
		 * GPSLoader interface
		 */
		public void Cancel() 
		{
			UE3JavaApp.NativeCallback_GPSOnLeaderboardScoresRead(
				-1, // Status: error
				null, // Player names
				null, // Ranks
				null); // Raw scores						
		}				
		
		/**
		 * OnLeaderboardScoresLoadedListener interface
		 */
		public void onLeaderboardScoresLoaded(int StatusCode, LeaderboardBuffer Leaderboard, LeaderboardScoreBuffer LeaderboardScores)
		{
			/* Filter only current range of interest (in case you'd like to ask for most of the leaderboard */
			for (final LeaderboardScore ScoreItem : LeaderboardScores)
			{
				// Every entry advances mCurrent, kept or not, so the position stays in step with
				// the page contents.
				if (mStart <= mCurrent && mCurrent < mStart + mCount)
				{
					mScores.add(ScoreItem);
				}
				mCurrent++;
			}
	
			// Paging stops at a short page or once the window has been passed, whichever comes
			// first.
			if (25 <= LeaderboardScores.getCount() && mCurrent < mStart + mCount) 
			{
				mGamesClient.loadMoreScores(this, LeaderboardScores, 25, 0);				
			}
			else if (mScores.size() > 0)
			{
				final int Count = mScores.size();
				String[] Players = new String[Count];
				int[] Ranks = new int[Count];
				long[] Scores = new long[Count];
				
				for (int Index = 0; Index < Count; Index++)
				{					
					final LeaderboardScore ScoreItem = mScores.get(Index);					
					
					Players[Index] = ScoreItem.getScoreHolderDisplayName();
					Ranks[Index] = (int)ScoreItem.getRank();
					Scores[Index] = ScoreItem.getRawScore();
				}
				
				UE3JavaApp.NativeCallback_GPSOnLeaderboardScoresRead(
					mLeaderboardIdUE3,
					Players,
					Ranks,
					Scores);														
			}
			else
			{
				UE3JavaApp.NativeCallback_GPSOnLeaderboardScoresRead(
					-1, // Status: error
					null, // Player names
					null, // Ranks
					null); // Raw scores						
			}
			
			UE3JavaGooglePlayServices.PlayServicesSupport.OnLoadComplete(this);
		}
	};

	/**
	 * Support class encapsulating the parse of a collection of leaderboard scores, centered in the player's leaderboard.
	 */
	private class GPSLoaderLeaderboardLocal implements GPSLoader, OnLeaderboardScoresLoadedListener
	{
		/** Handle to Google Play Games Services instance */
		private GamesClient mGamesClient;		
		/** Unreal Engine 3 based leaderboard id */
		private int mLeaderboardIdUE3;
		/** Google Play Games Services based leaderboard id */
		private String mLeaderboardIdGPS;
		/** Total number of entries to return around the local player */
		private int mCount;
		
		/**
		 * Constructor
		 * @param GamesClient Google Play Games Game Services handle
		 * @param LeaderboardIdUE3 Unreal Engine 3 based leaderboard id
		 * @param LeaderboardIdGPS Google Play Games Services based leaderboard id
		 * @param Count Total number of entries to return around the local player
		 */
		public GPSLoaderLeaderboardLocal(GamesClient GamesClient, int LeaderboardIdUE3, String LeaderboardIdGPS, int Count)
		{
			mGamesClient = GamesClient;		
			mLeaderboardIdUE3 = LeaderboardIdUE3;
			mLeaderboardIdGPS = LeaderboardIdGPS;		
			mCount = Count;
			// A count above 25 is only logged; it is still passed unchanged to the request.
			if (25 < mCount)
			{
				Logger.LogOut("UE3JavaGooglePlayServices::GPSLoaderLeaderboardGlobal - more than 25 scores requested around player, not supported at this time");
			}
		}

		/**
		 * GPSLoader interface
		 */
		public void Load() 
		{
			// All-time span, public collection.
			mGamesClient.loadPlayerCenteredScores(this, mLeaderboardIdGPS, 2, 0, mCount);
		}
		
		/**
		 * GPSLoader interface
		 */
		public void Cancel() 
		{
			UE3JavaApp.NativeCallback_GPSOnLeaderboardScoresRead(
				-1, // Status: error
				null, // Player names
				null, // Ranks
				null); // Raw scores						
		}								
		
		/**
		 * OnLeaderboardScoresLoadedListener interface
		 */
		public void onLeaderboardScoresLoaded(int StatusCode, LeaderboardBuffer Leaderboard, LeaderboardScoreBuffer LeaderboardScores)
		{
			if (LeaderboardScores.getCount() > 0)
			{
				final int Count = LeaderboardScores.getCount();
				String[] Players = new String[Count];
				int[] Ranks = new int[Count];
				long[] Scores = new long[Count];
				
				for (int Index = 0; Index < Count; Index++)
				{
					final LeaderboardScore ScoreItem = LeaderboardScores.get(Index);					
					
					Players[Index] = ScoreItem.getScoreHolderDisplayName();
					Ranks[Index] = (int)ScoreItem.getRank();
					Scores[Index] = ScoreItem.getRawScore();
				}
				
				UE3JavaApp.NativeCallback_GPSOnLeaderboardScoresRead(
					mLeaderboardIdUE3,
					Players,
					Ranks,
					Scores);										
			}
			else
			{
				UE3JavaApp.NativeCallback_GPSOnLeaderboardScoresRead(
					-1, // Status: error
					null, // Player names
					null, // Ranks
					null); // Raw scores						
			}
			
			UE3JavaGooglePlayServices.PlayServicesSupport.OnLoadComplete(this);
		}							
	};

	/**
	 * True when initialized and started but neither connected nor connecting.
	 */
	private boolean IsOffline()
	{
		// Loads are cancelled only in this state. Before Initialize or onStart, or while
		// connecting, they are queued instead. For example, mInitialized true, mStarted false and
		// both other flags false gives false, so the load waits.
		return mInitialized && mStarted && !mConnecting && !mConnected;
	}

	/**
	 * Tracks a load task, starting it right away when connected and cancelling it when offline.
	 * @param Loader Load task to run
	 */
	private void Load(GPSLoader Loader)
	{
		// Every request is answered in one of three ways: cancelled now, started now, or queued
		// for OnLoggedIn or OnLoggedOut.
		if (IsOffline())
		{
			Logger.LogOut("UE3JavaGooglePlayServices::Load - currently offline, cancelling load");
			Loader.Cancel();
		}
		else
		{
			Logger.LogOut("UE3JavaGooglePlayServices::Load - tracking loader");
			mGPSLoaders.add(Loader);
			if (mConnected)
			{
				Logger.LogOut("UE3JavaGooglePlayServices::Load - kicking off load since we're already connected");
				Loader.Load();
			}
		}
	}

	/**
	 * Remove a completed load task from the currently running load task list. 
	 * @param Loader Completing load task
	 */
	private void OnLoadComplete(GPSLoader Loader)
	{
		// The loaders do not override equals, so removal matches the same instance.
		mGPSLoaders.remove(Loader);
	}

	/**
	 * DriveClient 
	 */	

	private class DriveClient
	{
		/**
		 * Shadows the outer mActivity; both refer to the activity the instance was built with.
		 */
		Activity mActivity = null;
		/**
		 * The credential asks only for the Drive app-data scope.
		 */
		GoogleAccountCredential mAccount = null;
		Drive mDrive = null;
		boolean mConnected = false;
		boolean mAuthenticating = false;
		About mAbout = null;
		
		public DriveClient(Activity Activity)
		{
			mActivity = Activity;
			mAccount = GoogleAccountCredential.usingOAuth2(mActivity, Arrays.asList("https://www.googleapis.com/auth/drive.appdata"));
		}	
		
		public void connect()
		{
			if (mDrive == null)
			{
				// Prefers the games client's account so Drive uses the same signed-in user. The
				// account picker is shown only when no name is known at all.
				if (mGamesClient.isConnected())
					mAccountName = mGamesClient.getCurrentAccountName();
				if (mAccountName == null)
				{
					mActivity.startActivityForResult(mAccount.newChooseAccountIntent(), RC_ACCOUNT);
				}
				else
				{
					mAccount.setSelectedAccountName(mAccountName);
					// The root URL can be overridden with the system property drive.rootUrl;
					// otherwise the library default is used.
					mDrive = new Drive.Builder(AndroidHttp.newCompatibleTransport(), new GsonFactory(), mAccount).setRootUrl(System.getProperty("drive.rootUrl", Drive.DEFAULT_ROOT_URL)).build();
					authenticate();
				}
			}
			else if (!mConnected)
			{
				authenticate();
			}			
		}

		/**
		 * Dropping mDrive makes the next connect rebuild the service. mAccountName is kept, so the
		 * picker is not shown again. The outer onDisconnected then logs out every client.
		 */
		public void disconnect()
		{
			mConnected = false;
			mDrive = null;
		    UE3JavaGooglePlayServices.this.onDisconnected();			
		}

		public boolean isConnected()
		{
			return mConnected;
		}				
		
		private void authenticate()
		{
			// mAuthenticating prevents a second network attempt while one is still running. Every
			// outcome clears it again on the UI thread.
			if (!mAuthenticating)
			{
				mAuthenticating = true;
				
				new Thread(new Runnable()
				{
					public void run()
					{
						try
						{
							// A simple authenticated request. Its success is treated as proof that
							// the credential works, and that marks Drive as connected.
							mAbout = mDrive.about().get().execute();
							Logger.LogOut("UE3JavaGooglePlayServices::DriveClient::authenticate - authentication successful, about: " + mAbout);
							mActivity.runOnUiThread(new Runnable()
							{
								public void run()
								{
									mAuthenticating = false;
									mConnected = true;
									UE3JavaGooglePlayServices.this.onConnected(null);
								}
							});
						} catch (final UserRecoverableAuthIOException uraioe) {
							Logger.LogOut("UE3JavaGooglePlayServices::DriveClient::authenticate - recoverable exception trying to authenticate: " + uraioe);
							final Intent Intent = uraioe.getIntent();
							mActivity.runOnUiThread(new Runnable()
							{
								public void run()
								{			
									mAuthenticating = false;
									
									mActivity.startActivityForResult(Intent, RC_AUTHORIZATION);
								}
							});
						} catch (final Exception e) {
							Logger.LogOut("UE3JavaGooglePlayServices::DriveClient::authenticate - fatal exception trying to authenticate: " + e);
							e.printStackTrace();							
							mActivity.runOnUiThread(new Runnable()
							{
								public void run()
								{
									mAuthenticating = false;
									UE3JavaGooglePlayServices.this.GiveUp();
								}
							});
						}
					}
				}).start();
			}
		}
		
		/**
		 * Runs on its own thread and calls the native callback from that thread, with two parallel
		 * arrays on success and nulls on any exception.
		 */
		public void listFiles()
		{
			new Thread(new Runnable() 
			{
				public void run()
				{
					try
					{
						List<File> Result = new ArrayList<File>();

						Drive.Files.List Request = mDrive.files().list();
						/* Return only file in the app data space for active play services session. */
						Request.setQ("'appdata' in parents");
						do
						{
							FileList Page = Request.execute();
							Result.addAll(Page.getItems());
							Request.setPageToken(Page.getNextPageToken());
						}
						while(Request.getPageToken() != null && Request.getPageToken().length() > 0);
					
						final int Count = Result.size();
						String[] FileIds = new String[Count];
						String[] FileNames = new String[Count];
						Logger.LogOut("UE3JavaGooglePlayServices::DriveClient::listFiles - files queried:");					
						for (int Index = 0; Index < Count; Index++)
						{
							final File Item = Result.get(Index);
							FileIds[Index] = Item.getId();
							FileNames[Index] = Item.getOriginalFilename();
							
							Logger.LogOut("UE3JavaGooglePlayServices::DriveClient::listFiles - File: " + Item);
							Logger.LogOut("UE3JavaGooglePlayServices::DriveClient::listFiles - FileId: " + FileIds[Index]);
							Logger.LogOut("UE3JavaGooglePlayServices::DriveClient::listFiles - FileName: " + FileNames[Index]);
						}
						
						UE3JavaApp.NativeCallback_GPSOnListFiles(FileIds, FileNames);
					}
					catch (Exception e)
					{
						Logger.LogOut("UE3JavaGooglePlayServices::DriveClient::listFiles - fatal exception trying to list files: " + e);
						UE3JavaApp.NativeCallback_GPSOnListFiles(null, null);
					}
				}
			}).start();
		}
		
		/**
		 * Makes two requests: the file's metadata to get its download URL, then a GET through the
		 * service's request factory so the request carries the credential. The body is copied in
		 * chunks of 1024 bytes.
		 */
		public void readFile(final int FileIndex, final String FileId)
		{
			new Thread(new Runnable()
			{
				public void run() 
				{
					try
					{
						File Metadata = mDrive.files().get(FileId).execute();
					    HttpResponse Response = mDrive.getRequestFactory().buildGetRequest(new GenericUrl(Metadata.getDownloadUrl())).execute();
					    InputStream Data = Response.getContent();
					    byte[] Buffer = new byte[1024];
					    int Read;
					    ByteArrayOutputStream Result = new ByteArrayOutputStream();
					    while ((Read = Data.read(Buffer, 0, Buffer.length)) != -1) 
					    {
					        Result.write(Buffer, 0, Read);
					    }
					    Result.flush();
					    Response.disconnect();
					    
						Logger.LogOut("UE3JavaGooglePlayServices::DriveClient::readFile - file successfully read index(" + FileIndex + ") id(" + FileId + ") size(" + Result.size() + ")");					    
					    UE3JavaApp.NativeCallback_GPSOnReadFile(FileIndex, FileId, Result.toByteArray());
					} 
					catch (Exception e)
					{
						Logger.LogOut("UE3JavaGooglePlayServices::DriveClient::readFile - file index(" + FileIndex + ") id(" + FileId + ") read failed: " + e);
						// Any failure, including a missing download URL, reports null data for the
						// same index and id.
						UE3JavaApp.NativeCallback_GPSOnReadFile(FileIndex, FileId, null);
					}
				}
			}).start();
		}
		
		public void createFile(final int FileIndex, final String FileName, final byte[] FileData)
		{
			new Thread(new Runnable()
			{
				public void run() 
				{
					try
					{
						File MetaData = new File(); 
					    MetaData.setTitle(FileName);
					    MetaData.setDescription("");
					    MetaData.setMimeType("application/bin");
					    // Placing the file under the app-data parent keeps it inside the folder
					    // that listFiles searches.
					    MetaData.setParents(Arrays.asList(new ParentReference().setId("appdata")));
					   
					    ByteArrayContent Data = new ByteArrayContent("application/bin", FileData);
					    File Created = mDrive.files().insert(MetaData, Data).execute();
	
						Logger.LogOut("UE3JavaGooglePlayServices::DriveClient::createFile - file created successfully index(" + FileIndex + ") name(" + FileName + ") id(" + Created.getId() + ")");
					    UE3JavaApp.NativeCallback_GPSOnCreateFile(FileIndex, Created.getId());
					} 
					catch (Exception e)
					{
						Logger.LogOut("UE3JavaGooglePlayServices::DriveClient::createFile - file index(" + FileIndex + ") name(" + FileName + ") creation failed: " + e);
						// An empty id tells the engine the file was not created.
						UE3JavaApp.NativeCallback_GPSOnCreateFile(FileIndex, "");
					}
				}
			}).start();
		}				
		
		public void writeFile(final int FileIndex, final String FileId, final byte[] FileData)
		{
			new Thread(new Runnable()
			{
				public void run() 
				{
					try
					{
						// The current metadata is fetched and sent back unchanged, so only the
						// file content is replaced.
						File Existing = mDrive.files().get(FileId).execute();
		            	ByteArrayContent Data = new ByteArrayContent("application/bin", FileData);
				       	File Updated = mDrive.files().update(FileId, Existing, Data).execute();

						Logger.LogOut("UE3JavaGooglePlayServices::DriveClient::writeFile - file write successful index(" + FileIndex + ") name(" + Updated.getTitle() + ") id(" + FileId + ")");
					    UE3JavaApp.NativeCallback_GPSOnWriteFile(FileIndex, FileId);
					} 
					catch (Exception e)
					{
						Logger.LogOut("UE3JavaGooglePlayServices::DriveClient::writeFile - file index(" + FileIndex + ") id(" + FileId + ") write failed: " + e);
						UE3JavaApp.NativeCallback_GPSOnWriteFile(FileIndex, "");
					}
				}
			}).start();				
		}		
	}

	/**
	 * Drive loaders remove themselves as soon as their thread starts. Once started, a write can no
	 * longer be cancelled by logout, and its answer comes only from the Drive thread.
	 */
	private class GPSLoaderWriteFile implements GPSLoader
	{	
		private DriveClient mDriveClient = null;
		private int mFileIndex = -1;
		private String mFileId = null;
		private byte[] mFileData = null;
		
		public GPSLoaderWriteFile(DriveClient DriveClient, int FileIndex, String FileId, byte[] FileData)
		{
			mDriveClient = DriveClient;
			mFileIndex = FileIndex;
			mFileId = FileId;
			mFileData = FileData;
		}
		
		public void Load()
		{
			mDriveClient.writeFile(mFileIndex, mFileId, mFileData);
			// The Drive client's own thread answers the engine, so the loader is done once started.
			OnLoadComplete(this);
		}

		public void Cancel() 
		{
			// Reports a null id, whereas a failed write on the Drive thread reports an empty
			// string.
			UE3JavaApp.NativeCallback_GPSOnWriteFile(mFileIndex, null);
		}	
	}
	
	private class GPSLoaderCreateFile implements GPSLoader
	{	
		private DriveClient mDriveClient = null;
		private int mFileIndex = -1;
		private String mFileName = null;
		private byte[] mFileData = null;
		
		public GPSLoaderCreateFile(DriveClient DriveClient, int FileIndex, String FileName, byte[] FileData)
		{
			mDriveClient = DriveClient;
			mFileIndex = FileIndex;
			mFileName = FileName;
			mFileData = FileData;
		}
		
		public void Load()
		{
			mDriveClient.createFile(mFileIndex, mFileName, mFileData);
			// Removed right away because the Drive thread, not this loader, sends the result.
			OnLoadComplete(this);
		}

		public void Cancel() 
		{
			UE3JavaApp.NativeCallback_GPSOnCreateFile(mFileIndex, null);
		}	
	}	
	
	private class GPSLoaderReadFile implements GPSLoader
	{	
		private DriveClient mDriveClient = null;
		private int mFileIndex = -1;
		private String mFileId = null;
		
		public GPSLoaderReadFile(DriveClient DriveClient, int FileIndex, String FileId)
		{
			mDriveClient = DriveClient;
			mFileIndex = FileIndex;
			mFileId = FileId;
		}
		
		public void Load() 
		{
			mDriveClient.readFile(mFileIndex, mFileId);
			OnLoadComplete(this);
		}

		public void Cancel() 
		{
			// Echoes the requested id with null data, matching the failure case of readFile.
			UE3JavaApp.NativeCallback_GPSOnReadFile(mFileIndex, mFileId, null);
		}	
	}
	
	private class GPSLoaderListFiles implements GPSLoader
	{	
		private DriveClient mDriveClient;
		
		public GPSLoaderListFiles(DriveClient DriveClient)
		{
			mDriveClient = DriveClient;
		}
		
		public void Load() 
		{
			mDriveClient.listFiles();
			OnLoadComplete(this);
		}

		public void Cancel() 
		{
			// Same null arrays that listFiles reports on failure.
			UE3JavaApp.NativeCallback_GPSOnListFiles(null, null);			
		}		
	}

	/**
	 * Preferences file name for the pending-unlock cache opened in onCreate. CachedAchievements
	 * stays null until onCreate runs.
	 */
	public static final String APP_PREFERENCES = "CachedAchievements";
	public SharedPreferences CachedAchievements;
	
}
