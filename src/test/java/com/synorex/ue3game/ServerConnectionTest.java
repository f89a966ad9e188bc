/*
 * Checks the BlackNet request path against a loopback server. The engine line gives an owner
 * number and a URL, and the response comes back through NativeCallback_BlackNetResponse with the
 * same owner.
 */
package com.synorex.ue3game;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.synorex.engine.EngineRunner;
import com.synorex.engine.GameServer;
import com.synorex.engine.ShadowUE3JavaApp;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServerConnectionTest
{
	final EngineRunner Engine = new EngineRunner();
	GameServer Server;

	@Before
	public void startAppAndServer() throws Exception
	{
		Server = new GameServer(0);
		Engine.start(null);
	}

	@After
	public void stopServer()
	{
		Server.stop();
	}

	@Test
	public void requestSendsSpacesEscapedAndAnswersEveryLineEnded() throws Exception
	{
		Engine.run("ServerConnection.BlackNetRequest 7 " + Server.url() + "echo? a=1 b");
		// The server answers with the path and the query, each on its own line. The space in the
		// query is sent as %20, and every line ends with a newline, written \n in the recorded
		// line.
		assertEquals(Arrays.asList("NativeCallback_BlackNetResponse 7 /echo\\na=1%20b\\n"), ShadowUE3JavaApp.Lines);
	}

	@Test
	public void unreachableServerAnswersEmptyAndNoNetworkDropsTheRequest() throws Exception
	{
		Server.stop();
		Engine.run("ServerConnection.BlackNetRequest 2 " + Server.url() + "echo? a=1");
		ConnectivityManager Connectivity = (ConnectivityManager) Engine.App.get().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(Connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
		shadowOf(Connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		Engine.run("ServerConnection.BlackNetRequest 3 " + Server.url() + "echo? a=1");
		// Request 2 cannot connect and is answered with an empty response. Request 3, made while
		// neither Wi-Fi nor mobile is reported, gets no callback at all.
		assertEquals(Arrays.asList("NativeCallback_BlackNetResponse 2 "), ShadowUE3JavaApp.Lines);
	}

	@Test
	public void bodyCutShortAnswersEmpty() throws Exception
	{
		try (ServerSocket Cut = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
		{
			new Thread(() ->
			{
				try (Socket Client = Cut.accept())
				{
					Client.getInputStream().read(new byte[4096]);
					// The header promises 100 bytes, but only five are sent before the socket
					// closes. The read therefore ends early and the answer is empty.
					Client.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 100\r\n\r\npart\n".getBytes(StandardCharsets.US_ASCII));
				}
				catch (IOException e)
				{
				}
			}).start();
			Engine.run("ServerConnection.BlackNetRequest 4 http://127.0.0.1:" + Cut.getLocalPort() + "/echo?");
		}
		assertEquals(Arrays.asList("NativeCallback_BlackNetResponse 4 "), ShadowUE3JavaApp.Lines);
	}
}
