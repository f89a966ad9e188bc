/*
 * Sends debug text, and reported exceptions with their stack traces, to the Android log under one
 * shared tag.
 */
package com.synorex.ue3game;

import android.util.Log;

/**
 * Writes the Java layer's messages and exceptions to the Android log.
 */
public class Logger
{
	private static final String TAG = "UE3";

	public static void LogOut(String Message)
	{
		Log.d(TAG, Message);
	}

	public static void ReportException(String Message, Exception E)
	{
		Log.e(TAG, Message, E);
	}
}
