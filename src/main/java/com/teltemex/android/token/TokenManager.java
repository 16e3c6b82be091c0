/*
 * Lists token readers for bonded Bluetooth devices whose address or name starts with a token
 * prefix. getAvailableTokenReaders runs the adapter query on every call and wraps each matching
 * device in a new reader, so the result follows the current bonded set. When nothing matches, the
 * result is an empty list.
 */
package com.teltemex.android.token;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class TokenManager extends Application {
	
	private static String TAG = "cg TokenManager";
	
	/**
	 * Matched as a plain string prefix of the device address.
	 */
	private static String TOKEN_IDENTIFIER = "00:17:";
	private static String TOKEN_NAME = "cgToken";
	private final Context context;
	
	public TokenManager(final Context context) {
		super();
		
		this.context = context;
	}
	
	public List<ITokenReader> getAvailableTokenReaders() {
		final List<ITokenReader> tokenReaders = new ArrayList<ITokenReader>();
		
		final List<BluetoothDevice> pairedTokens = getPairedTokens();
		if(!pairedTokens.isEmpty()) {
			final Iterator<BluetoothDevice> iterator = pairedTokens.iterator();
			while(iterator.hasNext()) {
				final BluetoothDevice device = iterator.next();
				
				// Each call builds new reader objects, so readers from earlier calls are not
				// reused.
				tokenReaders.add(BluetoothLeTokenReader.create(context, device));
			}
		}
		
		return tokenReaders;
	}
	
	private List<BluetoothDevice> getPairedTokens() {
		List<BluetoothDevice> devices = new ArrayList<BluetoothDevice>(1);
		
		final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// Only bonded devices are checked. Nearby devices that are not paired never appear.
		final Set<BluetoothDevice> pairedDevices = adapter.getBondedDevices();
		final Iterator<BluetoothDevice> iterator = pairedDevices.iterator();
		while(iterator.hasNext()) {
			BluetoothDevice btDevice = iterator.next();
			final String deviceName = btDevice.getName();
			final String deviceAddress = btDevice.getAddress();
			
			// match by address prefix or device name prefix (a device's name may be unknown)
			if(deviceAddress.startsWith(TOKEN_IDENTIFIER) || (deviceName != null && deviceName.startsWith(TOKEN_NAME))) {
				devices.add(btDevice);
			}
		}
		return devices;
	}
}
