package com.teltemex.android.cryptoservice;

import android.app.Application;

import java.util.Calendar;
import java.util.Date;

import net.grandcentrix.tray.TrayAppPreferences;

/**
 * The application class. Holds preferences and handles the easter egg button
 * feature.
 * 
 */
public class CryptoServiceApplication extends Application {

	/**
	 * The application preferences
	 */
	private TrayAppPreferences appPreferences;

	/**
	 * Needed for "easter egg" button
	 */
	private static final int BUTTON_HIT_COUNT = 7;
	/**
	 * Held in memory only, so the count starts from zero with each new process.
	 */
	private int currentHitCount = 0;

	/* (non-Javadoc)
	 * @see android.app.Application#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		// Check if first launch
		appPreferences = new TrayAppPreferences(getApplicationContext());
		// The default true makes a missing key count as a first launch, so a fresh preference
		// store gets the defaults.
		boolean firstLaunch = appPreferences.getBoolean(
				getString(R.string.pref_key_first_launch), true);
		if (firstLaunch) {
			// initialize the preferences and write the default values
			writeDefaultSettings();
			// Cleared only after the defaults are written; if the process dies in between, the
			// next launch writes them again.
			appPreferences.put(getString(R.string.pref_key_first_launch), false);
		}
	}

	/**
	 * Write the default user settings values at first application launch
	 */
	private void writeDefaultSettings() {
		appPreferences.put(getString(R.string.pref_key_auto_start), true);
		appPreferences.put(getString(R.string.pref_key_debug), false);
		appPreferences.put(getString(R.string.pref_key_activate_token), false);
	}

	/**
	 * Used for "Easter egg" debugging button functionality
	 */
	public void activateButton() {
		// to activate Debugging Buttons
		currentHitCount++;
	}

	/**
	 * Shows or hides the debugging buttons depending on counter or current
	 * time/debugging window.
	 * 
	 * @return true if the debugging buttons are to be shown
	 */
	public boolean showHiddenStopButton() {
		boolean showButtons = false;
		// Stored as epoch milliseconds; the default 0 puts the window's end one hour after 1970,
		// so it has always expired.
		final long t = appPreferences.getLong(
				getString(R.string.pref_key_button_wait_time), 0);
		Date debugTime = new Date(t);
		Date now = new Date();

		// look for time differnces between now and debugTime
		Calendar cal = Calendar.getInstance();
		cal.setTime(debugTime);
		cal.add(Calendar.HOUR, 1); // debug window is one hour
		Date debugTimeExpiration = cal.getTime();

		// Reaching the hit count or being inside the window shows the buttons and moves the
		// one-hour window to start now, e.g. a check at 10:30 extends it to 11:30.
		if ((currentHitCount >= BUTTON_HIT_COUNT)
				|| (now.before(debugTimeExpiration))) {

			// activate debugging for another our
			appPreferences.put(getString(R.string.pref_key_button_wait_time),
					now.getTime());
			showButtons = true;
		}

		return showButtons;
	}
	
	public TrayAppPreferences getPreferences() {
		return appPreferences;
	}

}
