package com.google.android.gms.auth;

import android.content.Intent;

/**
 * Stand-in for the refusal that asks for Google Play services to be installed or updated; the
 * Drive client names it, and the stand-in token service never raises it.
 */
public class GooglePlayServicesAvailabilityException extends UserRecoverableAuthException
{
	private final int mConnectionStatusCode;

	public GooglePlayServicesAvailabilityException(int ConnectionStatusCode, String Message, Intent Intent)
	{
		super(Message, Intent);
		mConnectionStatusCode = ConnectionStatusCode;
	}

	public int getConnectionStatusCode()
	{
		return mConnectionStatusCode;
	}
}
