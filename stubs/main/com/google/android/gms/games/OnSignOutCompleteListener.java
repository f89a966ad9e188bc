package com.google.android.gms.games;

/** Stand-in for Play games' sign-out listener. */
public interface OnSignOutCompleteListener
{
	void onSignOutComplete();
}
