/*
 * Hosts SettingsFragment in the container of the activity_settings layout.
 */
package com.teltemex.android.cryptoservice.activities;

import android.app.Activity;
import android.os.Bundle;

import com.teltemex.android.cryptoservice.R;
import com.teltemex.android.cryptoservice.fragments.SettingsFragment;

/**
 * Shows the user settings of SettingsFragment.
 */
public class SettingsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        // Only on first creation: after a recreation the fragment manager restores the fragment
        // itself, and replacing it again would lose its state.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(R.id.container, new SettingsFragment())
                    .commit();
        }
    }
}
