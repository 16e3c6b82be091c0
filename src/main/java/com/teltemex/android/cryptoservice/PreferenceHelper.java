package com.teltemex.android.cryptoservice;

import android.app.Application;

import net.grandcentrix.tray.TrayAppPreferences;

/**
 * Simple helper class to read and write preferences.
 */
class PreferenceHelper {

	/**
	 * Holds the reference to the application preferences
	 */
	private static TrayAppPreferences appPreferences;

	/**
	 * Private constructor, instances are made by create()
	 */
	private PreferenceHelper(Application app) {
		// Get reference to the shared preferences
		appPreferences = ((CryptoServiceApplication) app).getPreferences();
	}
	
	/**
	 * Creates a new PreferenceHelper instance
	 * 
	 * @param app
	 * @return the new PreferenceHelper instance
	 */
	public static PreferenceHelper create(Application app) {		
		// Each call replaces the static appPreferences shared by all instances. app must be a
		// CryptoServiceApplication, or the cast throws ClassCastException.
		return new PreferenceHelper(app);
	}
	
	/**
	 * Reads a string preference
	 * 
	 * @param key
	 * @param defaultValue
	 */
	public String getStringPreference(String key, String defaultValue) {
		// Reads the same TrayAppPreferences instance that CryptoServiceApplication creates, so
		// both see the same values.
		return appPreferences.getString(key, defaultValue);
	}

	/**
	 * Saves a string preference
	 * 
	 * @param key
	 * @param value
	 */
	public void setStringPreference(String key, String value) {
		appPreferences.put(key, value);
	}

	/**
	 * Reads a boolean preference
	 * 
	 * @param key
	 * @param defaultValue
	 */
	public boolean getBooleanPreference(String key, boolean defaultValue) {
		return appPreferences.getBoolean(key, defaultValue);
	}

	/**
	 * Saves a boolean preference
	 * 
	 * @param key
	 * @param value
	 */
	public void setBooleanPreference(String key, boolean value) {
		appPreferences.put(key, value);
	}

}
