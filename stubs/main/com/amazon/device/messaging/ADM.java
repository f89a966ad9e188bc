package com.amazon.device.messaging;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;

import java.util.UUID;

/**
 * Stand-in for Amazon Device Messaging: it keeps the app's registration id, and startRegister makes
 * one and hands it to the app's ADM handler service, as the ADM service would.
 */
public class ADM
{
	private final Context mContext;
	private final SharedPreferences mState;

	public ADM(Context Context)
	{
		mContext = Context;
		mState = Context.getSharedPreferences("com.amazon.device.messaging", Context.MODE_PRIVATE);
	}

	public String getRegistrationId()
	{
		return mState.getString(ADMMessageHandlerBase.EXTRA_REGISTRATION_ID, null);
	}

	public void startRegister()
	{
		// The registration id is made here on the device and handed straight to the app's handler,
		// while ADM gets it from its own service.
		String RegistrationId = "amzn1.adm-registration.v1." + UUID.randomUUID();
		mState.edit().putString(ADMMessageHandlerBase.EXTRA_REGISTRATION_ID, RegistrationId).commit();
		try
		{
			ServiceInfo[] Services = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), PackageManager.GET_SERVICES).services;
			for (ServiceInfo Service : Services == null ? new ServiceInfo[0] : Services)
			{
				if (ADMMessageHandlerBase.class.isAssignableFrom(Class.forName(Service.name)))
				{
					mContext.startService(new Intent().setClassName(mContext, Service.name).putExtra(ADMMessageHandlerBase.EXTRA_REGISTRATION_ID, RegistrationId));
				}
			}
		}
		catch (Exception E)
		{
			throw new IllegalStateException("no ADM handler", E);
		}
	}
}
