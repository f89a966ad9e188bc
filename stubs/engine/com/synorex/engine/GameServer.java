package com.synorex.engine;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the game's own server, on loopback: it answers each request with the path and the
 * raw query it got, a line each, prints "server GET <path?query>" and keeps each request.
 */
public class GameServer
{
	public final List<String> Requests = new CopyOnWriteArrayList<String>();
	private final HttpServer mServer;

	/** Port 0 takes a free port. */
	public GameServer(int Port) throws IOException
	{
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Port), 0);
		mServer.createContext("/", Exchange ->
		{
			URI Request = Exchange.getRequestURI();
			Requests.add(Request.toString());
			System.out.println("server " + Exchange.getRequestMethod() + " " + Request);
			byte[] Body = (Request.getRawPath() + "\n" + Request.getRawQuery() + "\n").getBytes(StandardCharsets.UTF_8);
			Exchange.sendResponseHeaders(200, Body.length);
			try (OutputStream Out = Exchange.getResponseBody())
			{
				Out.write(Body);
			}
		});
		mServer.start();
	}

	/** The server's root, ending in "/". */
	public String url()
	{
		return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/";
	}

	public void stop()
	{
		mServer.stop(0);
	}
}
