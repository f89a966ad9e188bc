package com.google.android.gms.common;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the connection of Google Play services' clients: a client connects for the
 * device's Google account (AccountManager, type com.google) and answers on the main thread, later.
 * With no such account, or after a sign-out, connect fails with SIGN_IN_REQUIRED, and starting its
 * resolution (the sign-in screen) signs the device's account in again.
 */
public abstract class AccountClient implements GooglePlayServicesClient
{
	public static final String ACCOUNT_TYPE = "com.google";

	/** The device's sign-in state, shared by every client. */
	protected static boolean sSignedOut = false;

	protected final Context mContext;
	private final ConnectionCallbacks mCallbacks;
	private final OnConnectionFailedListener mFailedListener;
	protected String mAccountName = null;

	protected AccountClient(Context Context, ConnectionCallbacks Callbacks, OnConnectionFailedListener FailedListener)
	{
		mContext = Context;
		mCallbacks = Callbacks;
		mFailedListener = FailedListener;
	}

	/** Runs an answer on the main thread after the current call returns, as the service does. */
	protected static void answer(Runnable Answer)
	{
		new Handler(Looper.getMainLooper()).post(Answer);
	}

	/** Forgets the sign-out, as a new device would. */
	public static void reset()
	{
		sSignedOut = false;
	}

	public void connect()
	{
		answer(() ->
		{
			Account[] Accounts = AccountManager.get(mContext).getAccountsByType(ACCOUNT_TYPE);
			if (sSignedOut || Accounts.length == 0)
			{
				mFailedListener.onConnectionFailed(new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED, () -> sSignedOut = false));
			}
			else
			{
				// Always the device's first Google account here, while Play services use the
				// account named to the builder or chosen by the user.
				mAccountName = Accounts[0].name;
				mCallbacks.onConnected(null);
			}
		});
	}

	public void disconnect()
	{
		mAccountName = null;
	}

	public boolean isConnected()
	{
		return mAccountName != null;
	}
}
