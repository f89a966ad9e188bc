package com.google.android.gms.auth;

import android.content.Intent;

/** Stand-in for a token refusal that the user can lift through the intent's screen. */
public class UserRecoverableAuthException extends GoogleAuthException
{
	private final Intent mIntent;

	public UserRecoverableAuthException(String Message, Intent Intent)
	{
		super(Message);
		mIntent = Intent;
	}

	public Intent getIntent()
	{
		return mIntent;
	}
}
