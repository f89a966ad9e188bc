package com.google.android.gms.common;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

/**
 * Stand-in for Google Play services' AccountPicker: the chooser is the platform's own account
 * chooser.
 */
public final class AccountPicker
{
	public static Intent newChooseAccountIntent(Account SelectedAccount, ArrayList<Account> AllowableAccounts, String[] AllowableAccountTypes, boolean bAlwaysPromptForAccount, String DescriptionOverrideText, String AddAccountAuthTokenType, String[] AddAccountRequiredFeatures, Bundle AddAccountOptions)
	{
		return AccountManager.newChooseAccountIntent(SelectedAccount, AllowableAccounts, AllowableAccountTypes, bAlwaysPromptForAccount, DescriptionOverrideText, AddAccountAuthTokenType, AddAccountRequiredFeatures, AddAccountOptions);
	}
}
