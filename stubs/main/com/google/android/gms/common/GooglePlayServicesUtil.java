package com.google.android.gms.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;

/**
 * Stand-in for Google Play services' GooglePlayServicesUtil. Its dialogs offer to install, update
 * or enable Google Play services, which the stand-in never lacks, so it has a dialog for no code.
 */
public final class GooglePlayServicesUtil
{
	public static Dialog getErrorDialog(int ErrorCode, Activity Activity, int RequestCode, DialogInterface.OnCancelListener CancelListener)
	{
		// Always null in this stub; Play services give a dialog for recoverable codes such as
		// SERVICE_MISSING.
		return null;
	}
}
