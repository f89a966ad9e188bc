/*
 * Hands the extras of each GCM push intent to the shared notification code, together with whether
 * the game's activity is currently resumed.
 */
package com.synorex.ue3game;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the messages that GCM pushes and hands each to UE3JavaRemoteNotifications.
 */
public class UE3JavaGCMReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		UE3JavaRemoteNotifications.OnMessageReceived(context, intent.getExtras(), UE3JavaApp.IsInForeground());
	}
}
