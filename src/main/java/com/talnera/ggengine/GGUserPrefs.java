/*
 * Stores and reads small values in the app's private SharedPreferences through static methods, so
 * callers never hold an instance. The constructor must run first: until then the shared handle is
 * null, setters and removal do nothing, and getters return 0, false, an empty string or null. Byte
 * arrays are kept as Base64 strings and decoded on read.
 */
package com.talnera.ggengine;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

class GGUserPrefs {
	/* Tag for the logcat */
	private static String TAG = "GGUserPrefs";
	
	private static final String PREFS_NAME = "UserPrefs";
	
	/**
	 * Shared by every static method and set only by the constructor.
	 */
	private static SharedPreferences userPrefs = null;

	public GGUserPrefs(Activity parent) {
		GGLog.Verbose(TAG, "Creating GGUserPrefs");
		// A second construction replaces this handle with the one from the newer Activity.
		userPrefs = parent.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		
	}

	public void onDestroy() {
	}

	public static void removeUserPref(String key) {
		GGLog.Verbose(TAG, String.format("removeUserPref(%s)", key));
		if (userPrefs != null) {
			SharedPreferences.Editor editor = userPrefs.edit();
			editor.remove(key);
			// apply updates the in-memory values at once and writes to disk in the background, so
			// callers on the render thread don't wait on I/O.
			editor.apply();
		}
	}
	
	public static void setUserInt(String key, int value) {
		GGLog.Verbose(TAG, String.format("setUserInt(%s, %d)", key, value));
		if (userPrefs != null) {
			SharedPreferences.Editor editor = userPrefs.edit();
			editor.putInt(key, value);
			editor.apply();
		}
	}
	
	public static void setUserBool(String key, boolean value) {
		GGLog.Verbose(TAG, String.format("setUserBool(%s, %b)", key, value));
		if (userPrefs != null) {
			SharedPreferences.Editor editor = userPrefs.edit();
			editor.putBoolean(key, value);
			editor.apply();
		}
	}
	
	public static void setUserString(String key, String value) {
		GGLog.Verbose(TAG, String.format("setUserString(%s, %s)", key, value));
		if (userPrefs != null) {
			SharedPreferences.Editor editor = userPrefs.edit();
			editor.putString(key, value);
			editor.apply();
		}
	}
	
	public static void setUserData(String key, byte[] value) {
		GGLog.Verbose(TAG, String.format("setUserData(%s, value)", key));
		if (userPrefs != null) {
			// SharedPreferences has no byte-array type, so the data goes in as text; DEFAULT flags
			// can insert line breaks, which decode accepts.
			String encoded = Base64.encodeToString(value, Base64.DEFAULT);
			SharedPreferences.Editor editor = userPrefs.edit();
			editor.putString(key, encoded);
			editor.apply();
		}
	}
	
	public static int getUserInt(String key) {
		int result = 0;
		if (userPrefs != null) {
			// A missing key also yields 0, so callers can't tell an unset key from a stored zero.
			result = userPrefs.getInt(key, 0);
		}
		GGLog.Verbose(TAG, String.format("getUserInt(%s) returns %d", key, result));
		return result;
	}
	
	public static boolean getUserBool(String key) {
		boolean result = false;
		if (userPrefs != null) {
			result = userPrefs.getBoolean(key, false);
		}
		GGLog.Verbose(TAG, String.format("getUserBool(%s) returns %b", key, result));
		return result;
	}
	
	public static String getUserString(String key) {
		String result = "";
		if (userPrefs != null) {
			result = userPrefs.getString(key, "");
		}
		GGLog.Verbose(TAG, String.format("getUserString(%s) returns %s", key, result));
		return result;
	}
	
	public static byte[] getUserData(String key){
		String value = "";
		if (userPrefs != null) {
			value = userPrefs.getString(key, "");
		}
		
		GGLog.Verbose(TAG, String.format("getUserData(%s)", key));
		return (value == "") ? null : Base64.decode(value, Base64.DEFAULT);
	}
}
