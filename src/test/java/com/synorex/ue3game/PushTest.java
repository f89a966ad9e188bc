/*
 * Tests push registration and delivery through EngineRunner lines, a loopback GameServer that
 * records request paths, and the native callback lines in ShadowUE3JavaApp. Registration uses GCM
 * unless Build.MANUFACTURER is set to Amazon, in which case it uses ADM. A current stored GCM id
 * is reused without contacting the server. Messages reach the engine while the activity is in
 * front; otherwise they become notifications, and tapping one relaunches the activity with the
 * message.
 */
package com.synorex.ue3game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.amazon.device.messaging.ADM;
import com.synorex.engine.EngineRunner;
import com.synorex.engine.GameServer;
import com.synorex.engine.ShadowUE3JavaApp;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PushTest
{
	private static final String DONE = "NativeCallback_RemoteNotificationsRegistrationDone true ";
	private static final String GCM_ID = "gcm:12345:com.synorex.ue3game";
	private static final List<String> Lines = ShadowUE3JavaApp.Lines;
	/**
	 * Saved because two tests overwrite the static Build.MANUFACTURER. restore puts it back so
	 * that later tests take the GCM path.
	 */
	private final String Maker = Build.MANUFACTURER;
	private GameServer Server;
	private EngineRunner Engine;

	@Before
	public void startApp() throws Exception
	{
		Server = new GameServer(0);
		Engine = new EngineRunner();
		Engine.start(null);
	}

	@After
	public void restore()
	{
		ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", Maker);
		Server.stop();
	}

	private void register() throws Exception
	{
		// The registration id is appended to the given URL, so the server sees /pn?id= followed by
		// the id.
		Engine.run("RemoteNotifications.RegisterForPushNotifications 12345 " + Server.url() + "pn?id=");
	}

	private void storeGcmId(int Version, long Expiry)
	{
		// Writes a stored GCM id together with the app version and server expiry that registration
		// compares before reusing it.
		Engine.App.get().getSharedPreferences("UE3JavaApp", Context.MODE_PRIVATE).edit().putString("GCM_registration_id", "stored")
			.putInt("appVersion", Version).putLong("GCM_onServerExpirationTimeMs", Expiry).commit();
	}

	private static void assertReceivedOnly()
	{
		String Received = "NativeCallback_RemoteNotificationReceived Hello there ";
		// Either key order is accepted because the order of a Bundle's keys is not fixed.
		assertTrue(Lines.toString(), Lines.equals(Arrays.asList(Received + "[Title, Message] [Hi, Hello there]"))
			|| Lines.equals(Arrays.asList(Received + "[Message, Title] [Hello there, Hi]")));
	}

	@Test
	public void gcmRegistrationReachesEngineServerAndToken() throws Exception
	{
		register();
		Engine.run("RemoteNotifications.GetPushNotificationsToken");
		assertEquals(Arrays.asList(DONE + GCM_ID, "RemoteNotifications.GetPushNotificationsToken returned " + GCM_ID), Lines);
		assertEquals(Arrays.asList("/pn?id=" + GCM_ID), Server.Requests);
	}

	@Test
	public void gcmKeepsAStoredIdOnlyWhileItIsCurrent() throws Exception
	{
		Context App = Engine.App.get();
		int Version = App.getPackageManager().getPackageInfo(App.getPackageName(), 0).versionCode;
		// The app's clock, which Robolectric fakes.
		long Now = ShadowSystem.currentTimeMillis();
		// With an expiry an hour ahead and the current version, the stored id is reused: nothing
		// is registered and the server gets no request.
		storeGcmId(Version, Now + 3600000);
		register();
		Engine.run("RemoteNotifications.GetPushNotificationsToken");
		assertEquals(Arrays.asList("RemoteNotifications.GetPushNotificationsToken returned stored"), Lines);
		assertEquals(0, Server.Requests.size());

		// Expired by one millisecond, so registration runs again and reports the new id.
		storeGcmId(Version, Now - 1);
		Lines.clear();
		register();
		assertEquals("expired", Arrays.asList(DONE + GCM_ID), Lines);

		storeGcmId(Version + 1, Now + 3600000);
		Lines.clear();
		register();
		assertEquals("other appVersion", Arrays.asList(DONE + GCM_ID), Lines);
	}

	@Test
	public void admRegistersThroughItsHandlerService() throws Exception
	{
		ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "Amazon");
		register();
		String Id = new ADM(Engine.App.get()).getRegistrationId();
		assertTrue(Id, Id.startsWith("amzn1."));
		assertEquals(Arrays.asList(DONE + Id), Lines);
		assertEquals(Arrays.asList("/pn?id=" + Id), Server.Requests);
	}

	@Test
	public void admReportsAnIdItHoldsAtOnce() throws Exception
	{
		ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "Amazon");
		Engine.App.get().getSharedPreferences("com.amazon.device.messaging", Context.MODE_PRIVATE).edit().putString("registration_id", "amzn1.held").commit();
		// Called directly rather than through Engine.run so that the lines can be checked before
		// settle. The held id is reported synchronously, and settle adds no second report.
		UE3JavaRemoteNotifications.Instance.RegisterForPushNotifications("12345", Server.url() + "pn?id=");
		List<String> Expected = Arrays.asList(DONE + "amzn1.held");
		assertEquals(Expected, Lines);
		Engine.settle();
		assertEquals(Expected, Lines);
		assertEquals(Arrays.asList("/pn?id=amzn1.held"), Server.Requests);
	}

	@Test
	public void foregroundMessageGoesToEngine() throws Exception
	{
		Engine.run("push Title=Hi Message=Hello there");
		assertReceivedOnly();
	}

	@Test
	public void backgroundMessageBecomesNotificationThatRelaunchesWithIt() throws Exception
	{
		// After stop the activity is not resumed, so both messages become notifications instead of
		// reaching the engine.
		Engine.run("stop");
		Engine.run("push Title=Earlier Message=first");
		Engine.run("push Title=Hi Message=Hello there");
		assertEquals(Arrays.asList("notification Earlier | first", "notification Hi | Hello there"), Lines);
		NotificationManager Manager = (NotificationManager) Engine.App.get().getSystemService(Context.NOTIFICATION_SERVICE);
		List<Notification> Posted = shadowOf(Manager).getAllNotifications();
		assertEquals(2, Posted.size());
		// The posted order is not relied on; the notification titled Hi is chosen by its title.
		Notification Last = shadowOf(Posted.get(0)).getContentTitle().equals("Hi") ? Posted.get(0) : Posted.get(1);
		Intent[] Saved = shadowOf(Last.contentIntent).getSavedIntents();
		Intent Action = Saved[Saved.length - 1];
		assertEquals(UE3JavaApp.class.getName(), Action.getComponent().getClassName());
		Bundle Payload = Action.getBundleExtra("PushNotificationLaunch");
		assertEquals("Hi", Payload.getString("Title"));
		assertEquals("Hello there", Payload.getString("Message"));

		Manager.cancelAll();
		Bundle Launch = new Bundle();
		Launch.putBundle("PushNotificationLaunch", Payload);
		// A second launch carrying the payload under PushNotificationLaunch delivers it to the
		// engine as a foreground message.
		new EngineRunner().start(Launch);
		assertReceivedOnly();
	}
}
