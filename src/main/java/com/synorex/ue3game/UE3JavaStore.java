package com.synorex.ue3game;

import android.content.Intent;

/**
 * Base for in-app store support. mGameActivity stays null until Init is called.
 */
public abstract class UE3JavaStore
{
	public static UE3JavaStore StoreSupport;

    /** The reference to the containing activity class */
	protected UE3JavaApp mGameActivity = null;

    public void Init(UE3JavaApp InActivity)
	{
		mGameActivity = InActivity;
	}
	
	public abstract void OnAppActivityResult(int requestCode, int resultCode, Intent data);
	public abstract void onDestroy();
	
	public abstract void CreateStore(String PublicKey, String[] Entitlements, boolean[] ItemTypes);
	public abstract void RequestPurchase(String Entitlement, boolean /*EPurchaseType*/ PurchaseType);

	/** @returns true if the app has the ability to make an IAP */
	public abstract boolean CanMakePurchases();

};
