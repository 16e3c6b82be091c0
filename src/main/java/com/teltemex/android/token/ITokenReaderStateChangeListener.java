package com.teltemex.android.token;

/**
 * Listener interface for receiving TokenReader device notifications.
 *
 */
public interface ITokenReaderStateChangeListener {

	/**
	 * Notifies the listener that a device has been connected.
	 */
	public void onConnected(ITokenReader tokenReader);

	/**
	 * Notifies the listener that a device has been disconnected.
	 */
	public void onDisconnected(ITokenReader tokenReader);
}
