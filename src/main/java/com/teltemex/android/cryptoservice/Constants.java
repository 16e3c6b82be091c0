package com.teltemex.android.cryptoservice;

/**
 * Contains public constants needes for the the inter process communication
 * 
 */
public final class Constants {

	/**
	 * Intent extra for PCSC debug level int (turn debugging on/off)
	 */
	public static final String INTENT_EXTRA_DEBUG_LEVEL_CHANGED = "com.teltemex.android.pcsc.INTENT_EXTRA_DEBUG_LEVEL_CHANGED";

	/**
	 * Intent for PCSC debug level
	 */
	public static final String ACTION_PCSC_DEBUG_LEVEL_CHANGED = "com.teltemex.android.pcsc.ACTION_PCSC_DEBUG_LEVEL_CHANGED";

	/**
	 * Intent extra for PCSC status
	 */
	public static final String INTENT_EXTRA_PCSC_STATUS_RUNNING = "com.teltemex.android.pcsc.STATUS_RUNNING";

	/**
	 * Intent for PCSC status
	 */
	public static final String ACTION_PCSC_STATUS_CHANGED = "com.teltemex.android.ACTION_PCSC_STATUS_CHANGED";

	/**
	 * Intent extra for CGToken IFD activation
	 */
	public static final String INTENT_EXTRA_CGTOKEN_IFD_ACTIVATED = "com.teltemex.android.pcsc.CGTOKEN_IFD_ACTIVATED";

	/**
	 * Intent for CGToken IFD activation 
	 */
	public static final String ACTION_CGTOKEN_IFD_ACTIVATED = "com.teltemex.android.pcsc.ACTION_CGTOKEN_IFD_ACTIVATED";
	
	/**
	 * Name of the native pcsc daemon in application libs directory
	 */
	public static final String PCSC_DAEMON_FILE_NAME = "libpcscd.so";
	
	/**
	 * Name of the pid file of native daemon
	 */
	public static final String PCSC_PID_FILE = "pcscd.pid";
	
	/**
	 * Direcory name for the PCSC config files
	 */
	public static final String PCSC_READER_CONFIG_DIR = "etc";
	
	public static final String LICENSE_FILE_NAME = "Licenses.html";
	
	/**
	 * Asset subfolder whose etc directory is used whenever Build.CPU_ABI is not the arm64 value.
	 */
	public static final String ASSET_CONFIG_DIR_ARM = "armeabi-v7a";
	/**
	 * Compared verbatim with Build.CPU_ABI, so it must keep the exact Android ABI spelling to be
	 * matched.
	 */
	public static final String ASSET_CONFIG_DIR_ARM64 = "arm64-v8a";
	
}
