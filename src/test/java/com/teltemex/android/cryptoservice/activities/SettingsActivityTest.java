/*
 * Robolectric test of SettingsActivity's preference screen. Each check box is flipped in code and
 * the main looper drained. Then the stored preference is checked, along with the latest
 * application broadcast and, for the token switch, the Bluetooth adapter and the toast. The
 * toggles run in sequence inside one test, so each lastBroadcast reads what the toggle just before
 * it sent.
 */
package com.teltemex.android.cryptoservice.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;

import com.teltemex.android.cryptoservice.CryptoServiceApplication;
import com.teltemex.android.cryptoservice.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

	@Test
	public void togglesAreStoredAndBroadcast() {
		SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		PreferenceFragment fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.container);
		CryptoServiceApplication app = (CryptoServiceApplication) activity.getApplication();
		// The screen is expected to hold exactly three preferences: debug, auto start and token
		// activation.
		assertEquals(3, fragment.getPreferenceScreen().getPreferenceCount());

		toggle(fragment, R.string.pref_key_debug);
		assertTrue(app.getPreferences().getBoolean(activity.getString(R.string.pref_key_debug), false));
		Intent debug = lastBroadcast(activity);
		assertEquals("com.teltemex.android.pcsc.ACTION_PCSC_DEBUG_LEVEL_CHANGED", debug.getAction());
		assertTrue(debug.getBooleanExtra("com.teltemex.android.pcsc.INTENT_EXTRA_DEBUG_LEVEL_CHANGED", false));

		toggle(fragment, R.string.pref_key_auto_start);
		// Reading with a fallback of true and expecting false shows the flip stored false, so the
		// auto start box started checked.
		assertEquals(false, app.getPreferences().getBoolean(activity.getString(R.string.pref_key_auto_start), true));

		// Bluetooth is switched off first so that the token toggle has to turn it back on and show
		// the enabled toast.
		BluetoothAdapter.getDefaultAdapter().disable();
		toggle(fragment, R.string.pref_key_activate_token);
		assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
		assertEquals(activity.getString(R.string.toast_bluetooth_enabled), ShadowToast.getTextOfLatestToast());
		assertTrue(app.getPreferences().getBoolean(activity.getString(R.string.pref_key_activate_token), false));
		Intent token = lastBroadcast(activity);
		assertEquals("com.teltemex.android.pcsc.ACTION_CGTOKEN_IFD_ACTIVATED", token.getAction());
		assertTrue(token.getBooleanExtra("com.teltemex.android.pcsc.CGTOKEN_IFD_ACTIVATED", false));
	}

	private static void toggle(PreferenceFragment fragment, int key) {
		CheckBoxPreference preference = (CheckBoxPreference) fragment.findPreference(fragment.getString(key));
		// Flipping rather than setting a value makes the outcome depend on the starting state: the
		// asserts expect debug and token to start unchecked and auto start checked.
		preference.setChecked(!preference.isChecked());
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Intent lastBroadcast(SettingsActivity activity) {
		List<Intent> sent = shadowOf(activity.getApplication()).getBroadcastIntents();
		// Throws IndexOutOfBoundsException when nothing was broadcast, which fails the test at
		// this point.
		return sent.get(sent.size() - 1);
	}
}
