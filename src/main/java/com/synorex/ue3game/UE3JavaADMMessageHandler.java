/*
 * Forwards Amazon Device Messaging events into the shared notification code, the same code that
 * GCM messages reach through UE3JavaGCMReceiver.
 */
package com.synorex.ue3game;

import android.content.Intent;

import com.amazon.device.messaging.ADMMessageHandlerBase;

/**
 * Receives what ADM delivers: a new registration id goes to UE3JavaRemoteNotifications.Register, a
 * pushed message to OnMessageReceived.
 */
public class UE3JavaADMMessageHandler extends ADMMessageHandlerBase
{
	public UE3JavaADMMessageHandler()
	{
		super(UE3JavaADMMessageHandler.class.getName());
	}

	@Override
	protected void onMessage(Intent intent)
	{
		// The foreground flag is read when the message arrives, so a message delivered while the
		// activity is paused takes the background path.
		UE3JavaRemoteNotifications.OnMessageReceived(this, intent.getExtras(), UE3JavaApp.IsInForeground());
	}

	@Override
	protected void onRegistered(String registrationId)
	{
		UE3JavaRemoteNotifications.Register(this, registrationId);
	}
}
