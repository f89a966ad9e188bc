package com.google.android.gms.common;

import android.os.Bundle;

/**
 * Stand-in for Google Play services' client interface: connect, disconnect, and the callbacks
 * through which a connect answers.
 */
public interface GooglePlayServicesClient
{
	void connect();
	void disconnect();
	boolean isConnected();

	public interface ConnectionCallbacks
	{
		void onConnected(Bundle connectionHint);
		void onDisconnected();
	}

	public interface OnConnectionFailedListener
	{
		void onConnectionFailed(ConnectionResult result);
	}
}
