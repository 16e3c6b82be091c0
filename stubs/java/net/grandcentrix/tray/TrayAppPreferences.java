package net.grandcentrix.tray;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stand-in for the Tray library's TrayAppPreferences (no registry serves it): only the members
 * the app calls, keeping the values in the app's SharedPreferences file "tray", so that every
 * holder in the process sees the same values.
 */
public class TrayAppPreferences {

	private final SharedPreferences preferences;

	public TrayAppPreferences(Context context) {
		// Unlike Tray's ContentProvider store, shared across an app's processes, SharedPreferences
		// cache per process; other processes may miss writes.
		preferences = context.getApplicationContext().getSharedPreferences("tray", Context.MODE_PRIVATE);
	}

	public boolean getBoolean(String key, boolean defaultValue) {
		return preferences.getBoolean(key, defaultValue);
	}

	public long getLong(String key, long defaultValue) {
		return preferences.getLong(key, defaultValue);
	}

	public String getString(String key, String defaultValue) {
		return preferences.getString(key, defaultValue);
	}

	public boolean put(String key, boolean value) {
		return preferences.edit().putBoolean(key, value).commit();
	}

	public boolean put(String key, long value) {
		return preferences.edit().putLong(key, value).commit();
	}

	public boolean put(String key, String value) {
		return preferences.edit().putString(key, value).commit();
	}
}
