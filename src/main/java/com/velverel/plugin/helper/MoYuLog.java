/*
 * Thin wrappers that log info and error messages under the fixed tag MoYu through
 * android.util.Log.
 */
package com.velverel.plugin.helper;

import android.util.Log;

public class MoYuLog
{
	private static final String TAG = "MoYu";

	public static void i(String msg)
	{
		Log.i(TAG, msg);
	}

	public static void e(String msg, Throwable tr)
	{
		Log.e(TAG, msg, tr);
	}
}
