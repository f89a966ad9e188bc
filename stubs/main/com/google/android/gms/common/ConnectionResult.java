package com.google.android.gms.common;

import android.app.Activity;
import android.content.Intent;

/**
 * Stand-in for Google Play services' ConnectionResult: why a connect failed, and the sign-in screen
 * that resolves it.
 */
public class ConnectionResult
{
	public static final int SIGN_IN_REQUIRED = 4;
	public static final String ACTION_SIGN_IN = "com.google.android.gms.common.SIGN_IN";

	private final int mErrorCode;
	private final Runnable mResolution;

	ConnectionResult(int ErrorCode, Runnable Resolution)
	{
		mErrorCode = ErrorCode;
		mResolution = Resolution;
	}

	public int getErrorCode()
	{
		return mErrorCode;
	}

	public boolean hasResolution()
	{
		return mResolution != null;
	}

	/** Starts the sign-in screen for the request code; the user signs the device's account in there. */
	public void startResolutionForResult(Activity Activity, int RequestCode)
	{
		Activity.startActivityForResult(new Intent(ACTION_SIGN_IN), RequestCode);
		// The sign-out is lifted at once, whatever result the screen later returns; with Play
		// services, the user's choice decides.
		mResolution.run();
	}

	@Override
	public String toString()
	{
		return "ConnectionResult{statusCode=" + mErrorCode + ", resolution=" + hasResolution() + "}";
	}
}
