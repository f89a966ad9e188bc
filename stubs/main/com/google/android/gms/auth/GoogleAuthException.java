package com.google.android.gms.auth;

/** Stand-in for Google Play services' token refusal. */
public class GoogleAuthException extends Exception
{
	public GoogleAuthException(String Message)
	{
		super(Message);
	}
}
