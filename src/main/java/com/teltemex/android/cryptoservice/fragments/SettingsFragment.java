/*
 * Shows the app's preference screen and copies selected changes into the application's
 * TrayAppPreferences store. The fragment listens for SharedPreferences changes only between
 * onResume and onPause. Changes to debug and token activation are stored and then broadcast with
 * the new value as a boolean extra. Auto-start changes are only stored, and all other keys are
 * ignored. Turning token activation on also switches Bluetooth on if it is off.
 */
package com.teltemex.android.cryptoservice.fragments;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.widget.Toast;

import com.teltemex.android.cryptoservice.Constants;
import com.teltemex.android.cryptoservice.CryptoServiceApplication;
import com.teltemex.android.cryptoservice.R;

import net.grandcentrix.tray.TrayAppPreferences;

public class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    private static final String TAG = "Settings Fragment";
    private AlertDialog.Builder builder;
    private CryptoServiceApplication app;
    /**
     * Application context taken in onCreate. It is used for the toast and for sending broadcasts.
     */
    private Context appContext;


    public SettingsFragment() {
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        appContext = getActivity().getApplicationContext();
        app = (CryptoServiceApplication) getActivity().getApplication();
        builder = new AlertDialog.Builder(getActivity());

        addPreferencesFromResource(R.xml.preferences);

    }


    @Override
    public void onResume() {
        super.onResume();
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }


    @Override
    public void onPause() {
        super.onPause();
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }


    /**
     * Fetches the store from the application on every call. The boolean and String savers differ
     * only in which put overload they call.
     */
    private void saveBooleanPreference(String preference, boolean value) {
        TrayAppPreferences appPreferences = app.getPreferences();
        appPreferences.put(preference, value);
    }

    private void saveStringPreference(String preference, String value) {
        TrayAppPreferences appPreferences = app.getPreferences();
        appPreferences.put(preference, value);
    }

    @Override
    public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {
        if (key.equals(getString(R.string.pref_key_debug))) {
            boolean newValue = sharedPreferences.getBoolean(key, false);
            saveBooleanPreference(key, newValue);
            sendBroadcastIntent(Constants.ACTION_PCSC_DEBUG_LEVEL_CHANGED, Constants.INTENT_EXTRA_DEBUG_LEVEL_CHANGED, newValue);

        } else if (key.equals(getString(R.string.pref_key_auto_start))) {
            boolean newValue = sharedPreferences.getBoolean(key, true);
            saveBooleanPreference(key, newValue);
        } else if (key.equals(getString(R.string.pref_key_activate_token))) {
            boolean newValue = sharedPreferences.getBoolean(key, true);
            BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
            // Bluetooth is only ever switched on here. Turning the option off leaves the adapter
            // as it is.
            if (newValue && !btAdapter.isEnabled()) {
                btAdapter.enable();
                Toast.makeText(appContext, getString(R.string.toast_bluetooth_enabled), Toast.LENGTH_SHORT).show();
            }

            saveBooleanPreference(key, newValue);
            sendBroadcastIntent(Constants.ACTION_CGTOKEN_IFD_ACTIVATED, Constants.INTENT_EXTRA_CGTOKEN_IFD_ACTIVATED, newValue);

        }
    }


    /**
     * Sends an implicit broadcast carrying a single boolean extra. Any receiver registered for the
     * action gets it, for example the one in MainActivity for status changes.
     */
    private void sendBroadcastIntent(String action, String extraKey, boolean extraValue) {
        Intent intent = new Intent(action);
        intent.putExtra(extraKey, extraValue);
        appContext.sendBroadcast(intent);
    }

}
