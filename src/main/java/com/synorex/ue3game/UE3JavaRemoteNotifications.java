package com.synorex.ue3game;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.amazon.device.messaging.ADM;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Chooses Amazon ADM on devices whose manufacturer is "amazon" and GCM on all others; all state is
 * static, so every instance shares one helper and one set of contexts.
 */
public class UE3JavaRemoteNotifications
{
	public static UE3JavaRemoteNotifications Instance = new UE3JavaRemoteNotifications();
	
	private static Context mApplicationContext = null;
	private static Context mActivityContext = null;
	private static String DeviceToken;
	private static AsyncTask<Void, Void, Void> mRegisterTask;
	private static String ServerURL = "";
	private static String SenderID = "";
	private static RemoteMessagingInterface mRegistrationHelper = null;
	
	/**
	 * Must run before RegisterForPushNotifications, because both helpers read mActivityContext
	 * during init and registration.
	 */
	public static void Init(Context InContext, Context InActivityContext)
	{
		mApplicationContext = InContext;
		mActivityContext = InActivityContext;
	}
	
	/**
	 * SenderID is stored only on the GCM branch. If no helper is created, mRegistrationHelper
	 * keeps its previous value, and the catch below absorbs any failure from init or
	 * preRegistration.
	 */
	public void RegisterForPushNotifications(String Sender, String URL)
	{
		ServerURL = URL;
		
		boolean IsADMAvailable = false;
		
		// Lowercasing lets "Amazon" and "AMAZON" both select the ADM branch.
		if(Build.MANUFACTURER.toLowerCase().equals("amazon"))
		{
			Logger.LogOut("PushNotificationHelper::AmazonADM");
			
			IsADMAvailable = IsADMAvailable();
			if(IsADMAvailable)
			{
				try
				{
					mRegistrationHelper = new ADMHelper();
				}
				catch(Exception E)
				{
					Logger.LogOut("Error: Could not initialize ADM service");
					Logger.ReportException("Exception: ", E);
				}
			}
		}
		else // Default to GCM
		{
			 
			SenderID = Sender;
			
			Logger.LogOut("PushNotificationHelper::GoogleGCM");
			
			try
			{
				mRegistrationHelper = new GCMHelper();
			}
			catch(Exception E)
			{
				Logger.LogOut("Error: Could not initialize GCM service");
				Logger.ReportException("Exception: ", E);
			}
		}
		
		try
		{
			mRegistrationHelper.init();
			mRegistrationHelper.preRegistration();
		}
		catch(Exception E)
		{
			Logger.LogOut("Error occurred while initializing push notifications");
		}
			
	}
	
	/**
	 * Looks the class up by name so that a missing Google library yields false instead of a link
	 * error. It is always false on Amazon devices, so at most one of the two checks returns true.
	 */
	public static boolean IsGCMAvailable()
	{
		boolean IsGCMAvailable = false;
		
		if(!Build.MANUFACTURER.toLowerCase().equals("amazon"))
		{
			try
			{
				Class.forName("com.google.android.gms.gcm.GoogleCloudMessaging");
				IsGCMAvailable = true;
			}
			catch(ClassNotFoundException e) { }
		}
		
		return IsGCMAvailable;
	}

	public static boolean IsADMAvailable()
	{
		boolean IsADMAvailable = false;
		
		if(Build.MANUFACTURER.toLowerCase().equals("amazon"))
		{
			try
			{
				Class.forName("com.amazon.device.messaging.ADM");
				IsADMAvailable = true;
			}
			catch(ClassNotFoundException e) { }
		}
		
		return IsADMAvailable;
	}
	
	/**
	 * Hands the registration ID to the active messaging helper.
	 */
	public static boolean Register(Context context, String DeviceToken)
	{
		// Requires RegisterForPushNotifications to have set a helper first.
		return mRegistrationHelper.register(context, DeviceToken);
	}

	/**
	 * Sends a registration request to the given URL over HTTP.
	 */
	private static void SendRegistrationMessage(String UrlWithParams)
	{
		try
		{
			Logger.LogOut("Sending PN registration message: " + UrlWithParams);
			HttpClient client = new DefaultHttpClient();
			HttpGet request = new HttpGet(UrlWithParams);
			client.execute(request);
		}
		catch (Exception e)
		{
			Logger.ReportException("Exception occurred registering for push notifications: ", e);
		}
	}
	
	/**
	 * When the app is running, the whole payload goes to native code. Otherwise a system
	 * notification is posted that relaunches UE3JavaApp with the payload attached.
	 */
	public static void OnMessageReceived(Context context, Bundle Message, boolean isAppRunning)
	{
		if(isAppRunning)
		{
			String MessageText = "";
			// MessageText stays "" when the payload has no "Message" entry.
			if (Message.getString("Message") != null)
			{
				MessageText = Message.getString("Message");
			}
			// 	 C++ callback case: initialize arrays
			String[] Keys = new String[Message.keySet().size()];
			Message.keySet().toArray(Keys);
			String[] Values = new String[Keys.length];
			for (int i=0; i < Keys.length; i++)
			{
				Values[i] = Message.getString(Keys[i]);
			}
			// Forward the push notification payload to C++
			UE3JavaApp.NativeCallback_RemoteNotificationReceived(MessageText, Keys, Values);
		}
		else
		{
			try
			{
				// The launch intent carries this copy of the payload under
				// "PushNotificationLaunch".
				Bundle notificationInfo = new Bundle(Message);
			    NotificationManager notificationManager = (NotificationManager) context
			    .getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
			    NotificationCompat.Builder mBuilder =
			        new NotificationCompat.Builder(context)
			        .setSmallIcon(com.synorex.ue3game.R.drawable.icon)
			        .setContentTitle(notificationInfo.getString("Title"))
			        .setContentText(notificationInfo.getString("Message"));
			    // The stack builder object will contain an artificial back stack for the
			    // started Activity.
			    // This ensures that navigating backward from the Activity leads out of
			    // your application to the Home screen.
			    Intent action = new Intent(context, UE3JavaApp.class);
			    action.putExtra("PushNotificationLaunch", notificationInfo);
			    
			    TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
    			// Adds the back stack for the Intent (but not the Intent itself)
    			stackBuilder.addParentStack(UE3JavaApp.class);
			    stackBuilder.addNextIntent(action);
			    // A time-based id gives each message its own notification instead of replacing the
			    // last one. The cast keeps the low 32 bits, so the id may be negative.
			    int notiID = (int) System.currentTimeMillis();
			    // The id is also the request code, so each notification keeps its own PendingIntent
			    // and its own payload.
			    PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(notiID, PendingIntent.FLAG_UPDATE_CURRENT);
			    mBuilder.setContentIntent(resultPendingIntent);
			    mBuilder.setAutoCancel(true);
			    
			    notificationManager.notify(notiID, mBuilder.build());   
			} 
			catch (Exception E)
			{
				Logger.ReportException("Error processing RemoteMessage. ", E);
			}
		}
	}

	public static String GetPushNotificationsToken()
	{
		// Returns "" when RegisterForPushNotifications has not created a helper yet.
		return (mRegistrationHelper != null) ? mRegistrationHelper.getPushNotificationsToken() : "";
	}
	
	/**
	 * Call order is init, then preRegistration; register runs once a registration ID is known.
	 */
	protected static interface RemoteMessagingInterface
	{
		void init();		
		void preRegistration();
		boolean register(Context context, String regid);
		String getPushNotificationsToken();
	}
	
	// TODO: make these be loaded dynamically to avoid crashes on devices for which a given dependency is missing
	protected class GCMHelper implements RemoteMessagingInterface	
	{
		public void init() {}
		/**
		 * Registers with GCM only when no stored ID is still valid for this app version and within
		 * its expiry.
		 */
		public void preRegistration()
		{
			// Check if app was updated; if so, it must clear the registration ID
			// since the existing regID is not guaranteed to work with the new app version.
			String registrationId = getRegistrationId(mActivityContext);
			if (registrationId == "")
			{
				// gcm.register does network I/O, so it runs on a background thread.
				new AsyncTask<Void, Void, String>() {
					@Override
					protected String doInBackground(Void... nothing) {
						String msg = "";
						try
						{
							GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(mActivityContext);
							String regid = gcm.register(SenderID);
							// Persist the regID - no need to register again.
							register(mActivityContext, regid);
						}
						catch (Exception ex)
						{
							Logger.ReportException("Error :", ex);
						}
						return msg;
					}
		
					@Override
					protected void onPostExecute(String msg) {
						Logger.LogOut(msg);
					}
				}.execute(null, null, null);
			}
		}
		
		/**
		 * Stores the registration ID and the app versionCode in the application's
		 * {@code SharedPreferences}.
		 *
		 * @param context application's context.
		 * @param registrationID registration ID
		 */
		public boolean register(Context context, String registrationID)
		{	
			final SharedPreferences prefs = getGCMPreferences(context);
			int appVersion = getAppVersion(context);				

			SharedPreferences.Editor editor = prefs.edit();
			editor.putString(PROPERTY_REG_ID, registrationID);
			editor.putInt(PROPERTY_APP_VERSION, appVersion);
			// The ID is treated as valid for 604,800,000 ms (7 days) from now.
			long expirationTime = System.currentTimeMillis() + REGISTRATION_EXPIRY_TIME_MS;
			editor.putLong(PROPERTY_ON_SERVER_EXPIRATION_TIME, expirationTime);
			editor.commit();
			Logger.LogOut("Saved in prefs");
						
			UE3JavaApp.NativeCallback_RemoteNotificationsRegistrationDone(true, registrationID);
			SendRegistrationMessage(ServerURL + registrationID);
			return true;
		}
		
		public String getPushNotificationsToken()
		{
			return getRegistrationId(mActivityContext);	
		}
		
		/**
		 * @return Application's version code from the {@code PackageManager}.
		 */
		private int getAppVersion(Context context) {
			// Stays 0 if the package lookup fails.
			int appversion = 0;
			try
			{
				PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
				appversion = packageInfo.versionCode;
			}
			catch (Exception e)
			{
				Logger.ReportException("Could not get package name: ", e);
			}
			return appversion;
		}
				
		/**
		 * Gets the current registration ID for application on GCM service, if there is one.
		 * <p>
		 * If result is empty, the app needs to register.
		 *
		 * @return registration ID, or empty string if there is no existing
		 *         registration ID.
		 */
		private String getRegistrationId(Context context) {
			final SharedPreferences prefs = getGCMPreferences(context);
			String registrationId = prefs.getString(PROPERTY_REG_ID, "");
			if (registrationId.length() == 0)
			{
				Logger.LogOut("Registration not found.");
				return "";
			}
			// Check if app was updated; if so, it must clear registration ID
			// since the existing regID is not guaranteed to work with the new
			// app version.
			int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
			int currentVersion = getAppVersion(context);
			if (registeredVersion != currentVersion || isRegistrationExpired())
			{
				Logger.LogOut("App version changed or registration expired.");
				return "";
			}
			return registrationId;
		}
		
		/**
		 * Checks if the registration has expired.
		 *
		 * @return true if the registration has expired.
		 */
		private boolean isRegistrationExpired() {
			final SharedPreferences prefs = getGCMPreferences(mActivityContext);
			// checks if the information is not stale
			long expirationTime =
			prefs.getLong(PROPERTY_ON_SERVER_EXPIRATION_TIME, -1);
			return System.currentTimeMillis() > expirationTime;
		}
		
		private SharedPreferences getGCMPreferences(Context context)
		{
			// Preferences live in a private file named "UE3JavaApp".
			return context.getSharedPreferences(UE3JavaApp.class.getSimpleName(), Context.MODE_PRIVATE);
		}
		
		public static final String PROPERTY_REG_ID = "GCM_registration_id";
		private static final String PROPERTY_APP_VERSION = "appVersion";
		private static final String PROPERTY_ON_SERVER_EXPIRATION_TIME =
		"GCM_onServerExpirationTimeMs";
		/**
		 * Default lifespan (7 days) of a registration until it is considered expired.
		 */
		public static final long REGISTRATION_EXPIRY_TIME_MS = 1000 * 3600 * 24 * 7;
	}
	
	protected class ADMHelper implements RemoteMessagingInterface	
	{
		private ADM mAdm;
		public ADMHelper() { mAdm = null; }
		
		/**
		 * Creates the ADM client once; if construction throws, mAdm stays null and preRegistration
		 * does nothing.
		 */
		public void init()
		{
			if (mAdm == null)
			{
				Logger.LogOut("ADMHelper::init()");
				
				try
				{					
					mAdm = new ADM(mActivityContext);
				}
				catch(Exception E)
				{
					Logger.ReportException("ADMHelper::init() - ", E);					
				}				
			}			

			Logger.LogOut("ADMHelper::init() done");		
		}
		
		public void preRegistration()
		{
			if (mAdm != null)
			{				
			    // With no ID yet, startRegister begins registration and returns without waiting
			    // for an ID. An existing ID is reported to native code at once.
			    if (mAdm.getRegistrationId() == null)
			    {
			    	Logger.LogOut("ADMHelper::preRegistration()");
			    	
			        mAdm.startRegister();

			        Logger.LogOut("ADMHelper::preRegistration() done");
			    }
			    else
			    {
			        register(mActivityContext, mAdm.getRegistrationId());
			    }
			}	
		}

		@Override
		public boolean register(Context context, String registrationID)
		{
			boolean success = true;
			
			Logger.LogOut("ADMHelper::register()");				
			try 
			{							
				// On an exception, native code is told of failure with an empty ID.
				UE3JavaApp.NativeCallback_RemoteNotificationsRegistrationDone(true, registrationID);
				SendRegistrationMessage(ServerURL + registrationID);

				Logger.LogOut("ADMHelper::register() done");				
			} 
			catch (Exception e) 
			{
				Logger.ReportException("ADMHelper::register - ", e);
				UE3JavaApp.NativeCallback_RemoteNotificationsRegistrationDone(false, "");
				Logger.LogOut("ADMHelper::register() failed");			
				success = false;
			}	
			
			return success;
		}
		
		public String getPushNotificationsToken()
		{
			return (mAdm != null) ? mAdm.getRegistrationId() : "";	
		}
	}
}
