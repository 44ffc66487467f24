package com.velverel.lib;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.util.UUID;

public class StaticUtil {

	private static final String PREFS_NAME = "static_util";
	private static final String KEY_UUID = "uuid";

	/**
	 * The device's ANDROID_ID, or null when it has none.
	 */
	public static String getDeviceId(Context context) {
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		// An empty id is treated the same as no id.
		return (id == null || id.isEmpty()) ? null : id;
	}

	/**
	 * A random UUID made on the first call and kept, so it stays the same across starts.
	 */
	public static String getUUID(Context context) {
		SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		String uuid = sp.getString(KEY_UUID, null);
		if (uuid == null) {
			uuid = UUID.randomUUID().toString();
			// commit writes synchronously, so the id is saved before it is returned and later
			// calls read the same value.
			sp.edit().putString(KEY_UUID, uuid).commit();
		}
		return uuid;
	}

	/**
	 * The index of value in array, or -1.
	 */
	public static int indexOfObject(String[] array, String value) {
		for (int i = 0; i < array.length; i++) {
			// A null element throws; a null value is never found and gives -1.
			if (array[i].equals(value)) {
				return i;
			}
		}
		return -1;
	}
}
