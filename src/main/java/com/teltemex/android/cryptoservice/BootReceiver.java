/*
 * Starts the Service for every broadcast received, with the extra ON_BOOT_COMPLETED set so the
 * Service can tell a boot start apart.
 */
package com.teltemex.android.cryptoservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Starts the Service after boot; the Service itself checks the auto start setting.
 */
public class BootReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		context.startService(new Intent(context, Service.class).putExtra("ON_BOOT_COMPLETED", true));
	}
}
