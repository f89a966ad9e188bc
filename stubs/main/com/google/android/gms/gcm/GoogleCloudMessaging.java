package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;

/**
 * Stand-in for GCM's client: register answers a registration id made from the senders and the app,
 * and refuses an empty sender as GCM does.
 */
public class GoogleCloudMessaging
{
	private final Context mContext;

	private GoogleCloudMessaging(Context Context)
	{
		mContext = Context;
	}

	public static GoogleCloudMessaging getInstance(Context Context)
	{
		return new GoogleCloudMessaging(Context);
	}

	public String register(String... SenderIds) throws IOException
	{
		if (SenderIds.length == 0 || SenderIds[0] == null || SenderIds[0].isEmpty())
			throw new IOException("INVALID_SENDER");
		// Builds the id locally from the senders and package name, unlike GCM, whose servers issue
		// it.
		return "gcm:" + String.join(",", SenderIds) + ":" + mContext.getPackageName();
	}
}
