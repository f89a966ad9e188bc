package com.google.android.gms.appstate;

import android.content.Context;

import com.google.android.gms.common.AccountClient;

/**
 * Stand-in for Play games' AppStateClient: it connects for the device's Google account, as the
 * games client does; the game stores no app state through it.
 */
public final class AppStateClient extends AccountClient
{
	/**
	 * This builder takes no account name, unlike Play services', so the device's first Google
	 * account is always used.
	 */
	public static class Builder
	{
		private final Context mContext;
		private final ConnectionCallbacks mCallbacks;
		private final OnConnectionFailedListener mFailedListener;

		public Builder(Context Context, ConnectionCallbacks Callbacks, OnConnectionFailedListener FailedListener)
		{
			mContext = Context;
			mCallbacks = Callbacks;
			mFailedListener = FailedListener;
		}

		/** Every scope is granted with the account. */
		public Builder setScopes(String... Scopes)
		{
			return this;
		}

		public AppStateClient create()
		{
			return new AppStateClient(mContext, mCallbacks, mFailedListener);
		}
	}

	private AppStateClient(Context Context, ConnectionCallbacks Callbacks, OnConnectionFailedListener FailedListener)
	{
		super(Context, Callbacks, FailedListener);
	}
}
