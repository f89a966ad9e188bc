package com.amazon.device.messaging;

import android.app.IntentService;
import android.content.Intent;

/**
 * Stand-in for Amazon's ADM message handler base: a service that hands a new registration id to
 * onRegistered and a pushed message to onMessage.
 */
public abstract class ADMMessageHandlerBase extends IntentService
{
	static final String EXTRA_REGISTRATION_ID = "registration_id";

	protected ADMMessageHandlerBase(String Name)
	{
		super(Name);
	}

	protected abstract void onMessage(Intent Message);

	protected abstract void onRegistered(String RegistrationId);

	/**
	 * Amazon's base also has onUnregistered and onRegistrationError; here any delivery without an
	 * id goes to onMessage.
	 */
	@Override
	protected void onHandleIntent(Intent Delivery)
	{
		String RegistrationId = Delivery.getStringExtra(EXTRA_REGISTRATION_ID);
		if (RegistrationId != null)
			onRegistered(RegistrationId);
		else
			onMessage(Delivery);
	}
}
