package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for Google Play services' token service: a token for a Google account that the device
 * holds, a refusal for any other. A test's own call can make the next request ask for the user's
 * consent instead.
 */
public final class GoogleAuthUtil
{
	private static Intent sConsentIntent = null;

	/** Makes the next token request throw UserRecoverableAuthException with this intent. */
	public static void requireConsentOnce(Intent ConsentIntent)
	{
		sConsentIntent = ConsentIntent;
	}

	public static String getToken(Context Context, String AccountName, String Scope) throws GoogleAuthException
	{
		if (sConsentIntent != null)
		{
			Intent ConsentIntent = sConsentIntent;
			sConsentIntent = null;
			throw new UserRecoverableAuthException("NeedPermission", ConsentIntent);
		}
		for (Account DeviceAccount : AccountManager.get(Context).getAccountsByType("com.google"))
		{
			if (DeviceAccount.name.equals(AccountName))
				return "token:" + AccountName + ":" + Scope;
		}
		throw new GoogleAuthException("BadUsername");
	}

	/** Tokens never expire here, so there is nothing to forget. */
	public static void invalidateToken(Context Context, String Token)
	{
	}
}
