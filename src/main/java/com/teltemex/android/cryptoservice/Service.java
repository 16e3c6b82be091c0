package com.teltemex.android.cryptoservice;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.FileObserver;
import android.os.IBinder;

import com.teltemex.android.cryptoservice.activities.MainActivity;
import com.teltemex.android.pcscd.Daemon;

import java.io.File;
import java.util.Set;

/**
 * This Android service uses the native wrapper class to start the native PCSC-Lite Daemon.
 */
public class Service extends android.app.Service {
	
	/**
	 * Logging TAG
	 */
	private static final String TAG = "cg PCSC daemon service";
	
	/**
	 * File oberserver to control native daemon state
	 * not efficient but usable 
	 */
	private FileObserver observer;
	
	/**
	 * Reference to native daemon wrapper
	 */
	private Daemon pcscLiteDaemon;
	
	/**
	 * Holds a reference to appplication context
	 */
	private Context appContext;
	
	/**
	 * Used to stop the service from the file observer
	 */
	private Service myself;
	
	/**
	 * Holds the reference to the app preferences class
	 * See PreferenceHelper class comments for more details.
	 */
	private static PreferenceHelper preferenceHelper;
	
	/**
	 * The token IFD handler while token mode runs; each start after a stop makes a new one, which
	 * reads the paired readers
	 */
	private static TokenIfdHandler tokenIfdHandler;
	
	/**
	 * Starts or stops token mode on its activation broadcast and on Bluetooth state changes
	 */
	private static final BroadcastReceiver tokenIfdBroadcastReceiver = new BroadcastReceiver() {
		
		/* (non-Javadoc)
		 * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			
			String action = intent.getAction();
			if (action.equals(Constants.ACTION_CGTOKEN_IFD_ACTIVATED) ||
					action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
				
				boolean startCgToken = intent.getBooleanExtra(
						Constants.INTENT_EXTRA_CGTOKEN_IFD_ACTIVATED, false);
				
				int bluetoothStatus = intent.getIntExtra(
						BluetoothAdapter.EXTRA_STATE, -1);
				// Bluetooth on starts token mode if the setting is on; any other Bluetooth state stops it
				if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
					startCgToken = bluetoothStatus == BluetoothAdapter.STATE_ON && preferenceHelper.getBooleanPreference(
							context.getString(R.string.pref_key_activate_token), false);
				}
				setTokenIfdHandler(context, startCgToken);
			}
		}
	};
	
	/* (non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		
		super.onCreate();
		
		// Kept so the anonymous FileObserver can stop the service when the pid file is deleted.
		myself = this;
		
		// Set up debugging
		appContext = getApplicationContext();
		
		// Get reference to the shared preferences
		preferenceHelper = PreferenceHelper.create(getApplication());
		
		// Load the old debug setting
		boolean enableDebugging = preferenceHelper.getBooleanPreference(
				getString(R.string.pref_key_debug), false);
		
		// Initialize and work with wrapper class to interact with daemon
		pcscLiteDaemon = new Daemon(appContext, enableDebugging);

		// Set up observer and watching
		observer = new FileObserver(appContext.getFilesDir().getAbsolutePath()) {
			
			/* (non-Javadoc)
			 * @see android.os.FileObserver#onEvent(int, java.lang.String)
			 */
			@Override
			public void onEvent(int event, String path) {

				try {
					// Events arrive for any file in the files directory. path can be null for some
					// events, and the resulting exception is swallowed below.
					if (path.contains(Constants.PCSC_PID_FILE)) {
						if (event == FileObserver.CREATE
								|| event == FileObserver.OPEN) {
							
							// try to get the status broadcast receiver in sync with real daemon state
							try {
								// FileObserver delivers events on its own thread. The 5 second
								// sleep delays the running broadcast and holds back further events
								// meanwhile.
								Thread.sleep(5000);  
							}
							 catch(InterruptedException e) {
								// Job done anyway 
							}
							sendPcscStatusIntent(true);
						} else if (event == FileObserver.DELETE) {
							// Removal of the pid file is taken as the daemon exiting. onDestroy
							// then broadcasts the stopped state.
							myself.stopSelf();
						}
					}
				} catch (Exception e) {
					// NOP
				}
			}
		};
		// Watching starts in onCreate, before onStartCommand starts the daemon, so the pid file
		// creation is seen.
		observer.startWatching();
		
		//
		// Here are the setups for broadcast receivers
		//
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Constants.ACTION_CGTOKEN_IFD_ACTIVATED);
		intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		// The receiver is a static field; it must be unregistered in onDestroy before another
		// onCreate registers it again.
		registerReceiver(tokenIfdBroadcastReceiver, intentFilter);
		
		// initialize done
	}

	
	/* (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		// AutoStart commanded, but disabled in the user settings
		if (intent.hasExtra("ON_BOOT_COMPLETED") && !isAutoStartEnabled(intent)) {
			// A boot start with auto start off stops the service without touching the daemon.
			stopSelf();
		} else {
			// look for token IFD (Bluetooth) is activated
			boolean startCgTokenMode = preferenceHelper.getBooleanPreference(
					getString(R.string.pref_key_activate_token), false);
			setTokenIfdHandler(this, startCgTokenMode);

			// A daemon already running is not started twice; only the foreground notification and
			// the status broadcast are renewed.
			if (!isNativePcscDaemonRunning()) {
				// - Check native daemon
				// - Close active connections
				// - first start native pcsc daemon
				if (startNativePcscDaemon()) {
					// successfully started
					setForegroundService();
				}
			} else {
				setForegroundService();
				sendPcscStatusIntent(true);
			}
		}

		// Service can be stopped from file observer
		// not sticky 
		return Service.START_NOT_STICKY;
	}
	
	/**
	 * Starts the token IFD handler (a new one unless one runs) or stops it
	 */
	private static void setTokenIfdHandler(Context context, boolean start) {
		if (start) {
			if (tokenIfdHandler == null) {
				tokenIfdHandler = new TokenIfdHandler((Application) context.getApplicationContext());
			}
			tokenIfdHandler.start();
		} else if (tokenIfdHandler != null) {
			tokenIfdHandler.stop();
			tokenIfdHandler = null;
		}
	}
	
	/**
	 * This method checks if autostart is enabled or disabled. 
	 * 
	 * @param intent
	 * 
	 * @return boolean true if autostart is enabled
	 */
	private boolean isAutoStartEnabled(Intent intent) {
		boolean enableAutoStart = false;
		// Only an ON_BOOT_COMPLETED extra set to true consults the auto start setting, which
		// defaults to off.
		if (intent != null && intent.getBooleanExtra("ON_BOOT_COMPLETED", false)){
			//check for auto-starts preferences
			enableAutoStart = preferenceHelper.getBooleanPreference(
					getString(R.string.pref_key_auto_start),
					false);
		}
		return enableAutoStart;
	}
	
	/**
	 * - Check if PID file exists
	 * - Check if the daemon logger thread is running
	 * 
	 * @return boolean true if the native daemon is assumed to be running
	 */
	private boolean isNativePcscDaemonRunning() {
		boolean retVal = false;
		
		String pidPath =
                appContext.getFilesDir().getAbsolutePath() + File.separator + Constants.PCSC_PID_FILE;
		File pidFile = new File(pidPath);
		
		if (pidFile.exists()) {
			try {
				// Running means the pid file exists and this process has a thread with the logger
				// name. A pid file left by a dead process therefore reads as not running.
				Set<Thread> threadSet = Thread.getAllStackTraces().keySet();
				for (Thread t : threadSet) {
					if (t.getName().contains(Daemon.LOG_THREAD_NAME)) {
						retVal = true;
						return retVal;
					}
				}
			} catch (Exception e) {
				//NOP
			}
		}
		return retVal;
	}
	
	/**
	 * Starts the native pcsc daemon
	 * This method also takes care of extracting the content of the included assets
	 * 
	 * @return boolean status of pcsc daemon
	 */
	private boolean startNativePcscDaemon() {
		// first extract PC/SC-Lite reader config files
        final boolean extractionSucceeded = extractAssets();
		
		// now start the native daemon
		boolean status = pcscLiteDaemon.start(new Daemon.Setup() {
			// Execute before native PC/SC-Lite is started
			@Override
			public void execute() throws Daemon.SetupFailedException {
				// Turns a failed asset extraction into a setup failure reported to Daemon.start.
				if (!extractionSucceeded) {
					throw new Daemon.SetupFailedException();
				}
			}
		});

		// Write status flag for later reference
		preferenceHelper.setBooleanPreference(
				getString(R.string.pref_key_daemon_status), status);
		
		return status;
	}
	
	/**
	 * Puts the service into the foreground with an ongoing notification
	 */
	private void setForegroundService() {
		// Set notification
		Intent startAppIntent = new Intent(this, MainActivity.class);
        startAppIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// The cast keeps only the low 32 bits of the millisecond time, which serve as the request
		// code.
		PendingIntent pIntent = PendingIntent.getActivity(this, (int) System.currentTimeMillis(), startAppIntent, 0);
		
		// Build notification
		Notification.Builder notificationBuilder = new Notification.Builder(this);
		notificationBuilder.setContentTitle(getString(R.string.service_notification_title));
		notificationBuilder.setContentIntent(pIntent);
		notificationBuilder.setSmallIcon(R.drawable.ic_launcher);
		notificationBuilder.setAutoCancel(false);
		notificationBuilder.setOngoing(true);
		
		Notification notification = notificationBuilder.build();
		
		// startForeground needs a nonzero ID. The same ID on every call means repeated calls
		// update one notification.
		startForeground(99103, notification);
	}
	
	/* (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		
		// free broadcast receivers
		unregisterReceiver(tokenIfdBroadcastReceiver);
		setTokenIfdHandler(this, false);
		
		// observer service
		observer.stopWatching();
		
		// stop pcscd
		pcscLiteDaemon.stop();

		// Cleared before the broadcast, so a receiver that reads this preference sees the stopped
		// state.
		preferenceHelper.setBooleanPreference(
				getString(R.string.pref_key_daemon_status), false);

		// for sender
		sendPcscStatusIntent(false);

		// remove notification - stop foreground
		stopForeground(true);
		
		// free objects
		preferenceHelper = null;
		observer = null;
		pcscLiteDaemon = null;
		
		// cleanup
		super.onDestroy();
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onBind(android.content.Intent)
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	// -- send PCSC reader status to activities --

	private synchronized void sendPcscStatusIntent(boolean status) {
		// Synchronized because it is called from both the FileObserver thread and the main thread.
		Intent pcscStatusIntent = new
				Intent(Constants.ACTION_PCSC_STATUS_CHANGED);
		pcscStatusIntent.putExtra(
				Constants.INTENT_EXTRA_PCSC_STATUS_RUNNING, status);
		appContext.sendBroadcast(pcscStatusIntent);
	}

	/**
	 * Extract the content of an asset to an target directory.
	 *
	 */
	private boolean extractAssets() {
		boolean retVal = true;
		// Check if assets already there
		File etcDir = new File(appContext.getFilesDir() + File.separator + Constants.PCSC_READER_CONFIG_DIR);
		// Both the 32-bit and the 64-bit library folders are extracted regardless of the device
		// ABI.
		File libDir32 = new File(appContext.getApplicationInfo().dataDir + File.separator + "libarm32");
		File libDir64 = new File(appContext.getApplicationInfo().dataDir + File.separator + "libarm64");
		// Extraction is skipped only when all three directories exist. Their contents are not
		// checked.
		if (!etcDir.exists() || !libDir32.exists() || !libDir64.exists()) {
			FileExtractor fileExtractor = new FileExtractor(appContext);
			
			String source;
			// Build.CPU_ABI is the primary ABI. Every value other than arm64-v8a falls back to the
			// armeabi-v7a config.
			if (Constants.ASSET_CONFIG_DIR_ARM64.equals(Build.CPU_ABI)) {
				source = Constants.ASSET_CONFIG_DIR_ARM64 + File.separator + "etc";
			} else {
				source = Constants.ASSET_CONFIG_DIR_ARM + File.separator + "etc";
			}
			
			// stops at the first failing step
			if (!fileExtractor.extractAssets(source, etcDir.getAbsolutePath(), false)
					|| !fileExtractor.extractAssets("libarm32", libDir32.getAbsolutePath(), true)
					|| !fileExtractor.extractAssets("libarm64", libDir64.getAbsolutePath(), true)
					|| !fileExtractor.createSymlink(appContext.getApplicationInfo().nativeLibraryDir,
							appContext.getApplicationInfo().dataDir, "lib")) {
				// Directories extracted before the failure are kept, but not the reader
				// configuration's, so a later start extracts again.
				retVal = false;
				File[] etcFiles = etcDir.listFiles();
				for (int i = 0; etcFiles != null && i < etcFiles.length; i++) {
					etcFiles[i].delete();
				}
				etcDir.delete();
			}
		}
		
		return retVal;
	}

}
