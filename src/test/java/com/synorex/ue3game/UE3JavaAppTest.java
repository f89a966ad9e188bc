/*
 * Starts the app once and makes one call into each service: a Play services login, a BlackNet
 * request and a push registration. It checks that each answers through its native callback, in
 * call order.
 */
package com.synorex.ue3game;

import static org.junit.Assert.assertEquals;

import com.synorex.engine.EngineRunner;
import com.synorex.engine.GameServer;
import com.synorex.engine.ShadowUE3JavaApp;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UE3JavaAppTest
{
	@Test
	public void startedAppAnswersAnEngineCallIntoEachPart() throws Exception
	{
		GameServer Server = new GameServer(0);
		EngineRunner Engine = new EngineRunner();
		Engine.start(null);
		Engine.run("PlayServicesSupport.Initialize false false false");
		Engine.run("PlayServicesSupport.Login");
		Engine.run("ServerConnection.BlackNetRequest 1 " + Server.url() + "ping? x");
		Engine.run("RemoteNotifications.RegisterForPushNotifications 42 " + Server.url() + "pn?id=");
		Server.stop();
		// With every Initialize flag false, login still succeeds but reports no player id or name.
		assertEquals(Arrays.asList("NativeCallback_GPSOnLoginChanged true  ",
			"NativeCallback_BlackNetResponse 1 /ping\\nx\\n",
			"NativeCallback_RemoteNotificationsRegistrationDone true gcm:42:com.synorex.ue3game"), ShadowUE3JavaApp.Lines);
	}
}
