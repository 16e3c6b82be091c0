/*
 * Main screen that starts and stops the background Service and shows whether it is running. On
 * every resume it reads the status from a stored preference. After that, a broadcast receiver
 * keeps the status current; the receiver is registered in onResume and unregistered in onPause,
 * and both paths end in updateUI. The options menu opens settings, the about screen or a feedback
 * email. A stop button becomes visible once the application reports that the hidden button was
 * activated.
 */
package com.teltemex.android.cryptoservice.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.teltemex.android.cryptoservice.Constants;
import com.teltemex.android.cryptoservice.CryptoServiceApplication;
import com.teltemex.android.cryptoservice.R;
import com.teltemex.android.cryptoservice.Service;

import net.grandcentrix.tray.TrayAppPreferences;

public class MainActivity extends Activity {

    private Handler uiUpdateHandler;

    private CryptoServiceApplication app;

    private TrayAppPreferences appPreferences;



    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        app = (CryptoServiceApplication) getApplication();

        appPreferences = app.getPreferences();

        this.uiUpdateHandler = new Handler();
    }


    @Override
    public void onResume() {
        super.onResume();

        // Status broadcasts arrive only between onResume and onPause. The preference read below
        // covers any change that happened while the screen was paused.
        registerReceiver(
                this.daemonStatusReceiver,
                new IntentFilter(Constants.ACTION_PCSC_STATUS_CHANGED));

        if (app.showHiddenStopButton()) {
            showHiddenMenu();
        }

        // With no stored value, the status shows as stopped.
        final boolean daemonRunning = appPreferences.getBoolean(getString(R.string.pref_key_daemon_status), false);
        if(daemonRunning) {
        	updateUI(DAEMON_STATUS.RUNNING);
        } else {
        	updateUI(DAEMON_STATUS.STOPPED);
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        switch (item.getItemId()) {
            case R.id.action_settings:
                Intent settingsIntent = new Intent(this, SettingsActivity.class);
                startActivity(settingsIntent);
                break;
            case R.id.action_feedback:
                createEmail();
                break;
            case R.id.action_about:
                Intent aboutIntent = new Intent(this, AboutActivity.class);
                startActivity(aboutIntent);
                break;
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onPause() {
        unregisterReceiver(this.daemonStatusReceiver);

        super.onPause();
    }


    /**
     * Takes a View so it can be bound as a click handler. Calling startService on a service that
     * is already running sends it another start request and does not create a second instance.
     */
    public void startDaemon(View view) {
        Intent startPcscServiceIntent = new Intent(getApplicationContext(), Service.class);
        startService(startPcscServiceIntent);
    }


    /**
     * stopService has no effect if the service is not running.
     */
    public void stopDaemon(View view) {
        Intent stopPcscServiceIntent = new Intent(getApplicationContext(), Service.class);
        stopService(stopPcscServiceIntent);
    }


    private void createEmail() {
        // Stays null if the lookup fails, and string concatenation then ends the subject with the
        // text "null".
        String versionName = null;
        try {
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }

        // ACTION_SENDTO with a mailto URI limits the chooser to apps that handle email.
        Intent feedback = new Intent(android.content.Intent.ACTION_SENDTO,
                Uri.parse("mailto:" + getString(R.string.email_address)));
                feedback.putExtra(android.content.Intent.EXTRA_SUBJECT,
                                        getString(R.string.email_subject) + versionName);
        feedback.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.email_body));
        startActivity(feedback);
    }


    private void showHiddenMenu() {
        Button stopButton = (Button) findViewById(R.id.stopButton);
        stopButton.setVisibility(View.VISIBLE);
    }


    /**
     * The action is checked again even though the filter matches only this action. A broadcast
     * without the extra counts as stopped.
     */
    public BroadcastReceiver daemonStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(Constants.ACTION_PCSC_STATUS_CHANGED.equals(intent.getAction())) {
                boolean isRunning = intent.getBooleanExtra(Constants.INTENT_EXTRA_PCSC_STATUS_RUNNING, false);
                if(isRunning) {
                    updateUI(DAEMON_STATUS.RUNNING);
                } else {
                    updateUI(DAEMON_STATUS.STOPPED);
                }
            }
        }
    };

    /**
     * Broadcast and lifecycle callers both come here. runOnUiThread runs the change at once when
     * called on the UI thread, and otherwise posts it to that thread.
     */
    private void updateUI(final DAEMON_STATUS status) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
        		final TextView statusView = (TextView) findViewById(R.id.status);
        		if(status.equals(DAEMON_STATUS.RUNNING)) {
        			statusView.setText(R.string.daemon_status_running);
        			statusView.setTextColor(Color.rgb(51, 105, 30));
        		} else {
        			statusView.setText(R.string.daemon_status_stopped);
        			statusView.setTextColor(Color.rgb(183, 28, 28));
        		}
            }
        });
    }

    /**
     * Used only to choose the text and colour in updateUI.
     */
    private enum DAEMON_STATUS {
    	RUNNING, STOPPED
    }
}
