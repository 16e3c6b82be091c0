/*
 * Checks that the application writes its preference defaults on first launch and that a later
 * onCreate keeps a value the user changed.
 */
package com.teltemex.android.cryptoservice;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import net.grandcentrix.tray.TrayAppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CryptoServiceApplicationTest {

	@Test
	public void firstLaunchWritesTheDefaultsOnce() {
		CryptoServiceApplication app = (CryptoServiceApplication) RuntimeEnvironment.getApplication();
		TrayAppPreferences preferences = app.getPreferences();

		// Each fallback is the opposite of the expected default, so a value that was never written
		// fails the assertion.
		assertTrue(preferences.getBoolean(app.getString(R.string.pref_key_auto_start), false));
		assertFalse(preferences.getBoolean(app.getString(R.string.pref_key_debug), true));
		assertFalse(preferences.getBoolean(app.getString(R.string.pref_key_activate_token), true));

		preferences.put(app.getString(R.string.pref_key_debug), true);
		app.onCreate();
		assertTrue(app.getPreferences().getBoolean(app.getString(R.string.pref_key_debug), false));
	}
}
