/*
 * Starts the game and links its Java services to the native engine. onCreate must build the
 * PlayServicesSupport and ServerConnection singletons first, because onStart, onStop and
 * onActivityResult forward to PlayServicesSupport with no null check. The static foreground flag
 * is the state shared with the push receivers, which use it to choose between handing a message to
 * the engine and posting a notification. Results go back to the engine through the native callback
 * declarations, which work only once the library in the static block is loaded.
 */
package com.synorex.ue3game;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Main activity: loads the engine's native library, creates the Java services that the engine
 * calls, and declares the callbacks through which their results reach the engine.
 */
public class UE3JavaApp extends Activity
{
	static
	{
		// Loaded when the class initializes, before any instance exists, so the native callbacks
		// below can be bound before any service calls them.
		System.loadLibrary("UE3");
	}

	/** True between onResume and onPause, while pushed messages go straight to the engine. */
	private static boolean bIsInForeground = false;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The games client builder reads PlayServicesSupport, so it is set before its onCreate.
		UE3JavaGooglePlayServices.PlayServicesSupport = new UE3JavaGooglePlayServices(this);
		UE3JavaGooglePlayServices.PlayServicesSupport.onCreate();

		UE3JavaServerConnection.ServerConnection = new UE3JavaServerConnection();
		UE3JavaServerConnection.ServerConnection.Init(this, getApplicationContext());

		UE3JavaRemoteNotifications.Init(getApplicationContext(), this);

		// Started from a push notification's tap: the engine receives the message it carried.
		Bundle PushNotification = getIntent().getBundleExtra("PushNotificationLaunch");
		// Null on an ordinary launch. The payload is passed as a foreground message, so it goes to
		// the engine instead of becoming another notification.
		if (PushNotification != null)
		{
			UE3JavaRemoteNotifications.OnMessageReceived(this, PushNotification, true);
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		UE3JavaGooglePlayServices.PlayServicesSupport.onStart();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		bIsInForeground = true;
	}

	@Override
	protected void onPause()
	{
		// Cleared before super.onPause, so a message arriving during the pause already takes the
		// background path.
		bIsInForeground = false;
		super.onPause();
	}

	@Override
	protected void onStop()
	{
		UE3JavaGooglePlayServices.PlayServicesSupport.onStop();
		super.onStop();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		UE3JavaGooglePlayServices.PlayServicesSupport.onActivityResult(requestCode, resultCode, data);
	}

	public static boolean IsInForeground()
	{
		return bIsInForeground;
	}

	/**
	 * Unlike the other callbacks, this one is an instance method, so its caller needs the activity
	 * object.
	 */
	public native void NativeCallback_BlackNetResponse(int Owner, String Response);

	public static native void NativeCallback_GPSOnLoginChanged(boolean bLoggedIn, String PlayerId, String PlayerName);
	public static native void NativeCallback_GPSOnAchievementUpdated(boolean bSuccess, int AchievementId);
	public static native void NativeCallback_GPSOnAchievementsRead(int[] Ids, String[] Names, String[] Descriptions, boolean[] bUnlocked, boolean[] bHidden);
	public static native void NativeCallback_GPSOnLeaderboardScoresRead(int LeaderboardId, String[] Players, int[] Ranks, long[] Scores);
	public static native void NativeCallback_GPSOnListFiles(String[] FileIds, String[] FileNames);
	public static native void NativeCallback_GPSOnReadFile(int FileIndex, String FileId, byte[] FileData);
	public static native void NativeCallback_GPSOnCreateFile(int FileIndex, String FileId);
	public static native void NativeCallback_GPSOnWriteFile(int FileIndex, String FileId);

	public static native void NativeCallback_RemoteNotificationReceived(String Message, String[] Keys, String[] Values);
	public static native void NativeCallback_RemoteNotificationsRegistrationDone(boolean bSuccess, String RegistrationId);
}
