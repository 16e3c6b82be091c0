/*
 * Starts the PCSC service app if needed, waits for it to report its status, then sets up the
 * smart-card module manager and the JCE providers. load() returns early when a provider named
 * TELTEMEX is already installed or the service cannot be confirmed running. Otherwise it registers
 * the legacy provider on the calling thread and the remaining providers on a new thread. An
 * optional callback object then has its public no-argument onLoaded method called by reflection on
 * that thread, whether registration succeeded or failed. The caller can block for up to ten
 * seconds while the service starts.
 */
package com.teltemex.android.jce;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.teltemex.jce.utils.SmartCardAuthProviderManager;
import com.teltemex.sdk.core.reader.ReaderManager;
import com.teltemex.sdk.core.reader.interfaces.ModuleManager;
import com.teltemex.sdk.jce.legacy.LegacySmartCardAuthProvider;
import com.teltemex.smartcard.P11ModuleManager;

import java.lang.reflect.Method;
import java.security.Security;

/**
 * <h1><b>Loader</b></h1> Business Logic of this class is to load the Providers
 * and subsequently register the available providers via
 * P11ModuleManager<br>
 * to the SmartCardAuthProviderManager<br>
 * The Loader gets instantiated by Calling<br>
 * <br>
 * <i>Loader.load(this.AppContext);</i><br>
 * <br>
 * from any JCE Service<br>
 *
 */
public class Loader {

    /**
     * Package and service class of the separate app whose process is looked for and whose service
     * is started.
     */
    private static final String PCSC_LITE_APP_PACKAGE_NAME = "com.teltemex.android.cryptoservice";
    private static final String PCSC_LITE_DAEMON_SERVICE = "com.teltemex.android.cryptoservice.Service";


    public static final String TAG = "Loader";


    /**
     * callbackHandler is any object with a public no-argument onLoaded method. Neither early
     * return below calls it, so a caller waiting for onLoaded is not told when the provider is
     * already present or PCSC is unavailable.
     */
    public static void load(final Context AppContext, final Object callbackHandler) {
        if(Security.getProvider("TELTEMEX") != null){
            //we have been already here
            return;
        }

        // This may block the caller for up to ten seconds while the service starts; false, for a
        // missing package or no running status, ends loading with nothing set up.
        if(!loadPCSC(AppContext))
            return;

        try{
            final ModuleManager mManager = P11ModuleManager.getInstance(AppContext);

            // Any exception from here on goes straight to the catch, which still starts a thread
            // to call onLoaded.
            ReaderManager.getInstance().setModuleManager(mManager);
            Log.i(TAG, "ReaderManager successfully initialized");

            //Create first Legacy Provider, keep it in a final local
            //So it can be accessed in the Thread which is following right below this block
            final LegacySmartCardAuthProvider legacy = SmartCardAuthProviderManager.getInstance().registerLegacyProvider();
            // A null legacy provider is only logged; loading goes on and the same null is handed
            // to the background registration.
            if(legacy!=null){
                Log.i(TAG, "Legacy provider successfully registered");
                Log.i(TAG, "Legacy provider is "+legacy.getName());
            }else{
                Log.i(TAG, "No legacy provider was registered!");
            }

            /* Do the Rest in parallel */
            final Thread t = new Thread(new Runnable() {

                @Override
                public void run() {
                    // A registration failure is logged and swallowed so the callback below still
                    // runs.
                    try {
                        //This call will load all Provider that are attached to this application
                        SmartCardAuthProviderManager.getInstance().registerAllAvailableProviders();

                        //Register legacyProvider
                        SmartCardAuthProviderManager.getInstance().registerSmartCardProviderFromLegacyProvider(legacy);

                        Log.i(TAG, "Providers successfully registered");
                    } catch (final Exception e) {
                        Log.e(TAG, "error on registering providers: " + e.getMessage());
                    }
                    if(callbackHandler != null){
                        try{
                            Log.i(TAG, "callbackHandler is type " + callbackHandler.getClass().toString());

                            Log.i(TAG, "callbackHandler getting Method");
                            // getMethod finds public methods only, inherited ones included, and
                            // throws NoSuchMethodException rather than returning null when none
                            // matches, so a missing onLoaded ends in the log below.
                            final Method method = callbackHandler.getClass().getMethod("onLoaded");

                            if(method != null){
                                Log.i(TAG, "callbackHandler calling Method onLoaded");
                                // onLoaded runs on this worker thread, not on the thread that
                                // called load.
                                method.invoke(callbackHandler);
                            }
                        }catch(final Exception e1){
                            Log.e(TAG, "error with callbackHandler: (" + e1.toString() + "): " + e1.getMessage());
                        }
                    }
                } });
            t.start();

        }catch(final Exception e){
            // Even when setup fails the handler is still notified on a thread of its own, so the
            // caller sees onLoaded on both paths.
            Log.e(TAG, "error on create: "+e.getMessage());

            final Thread t = new Thread(new Runnable() {

                @Override
                public void run() {
                    if(callbackHandler != null){
                        try{
                            Log.i(TAG, "callbackHandler is type " + callbackHandler.getClass().toString());

                            Log.i(TAG, "callbackHandler getting Method");
                            final Method method = callbackHandler.getClass().getMethod("onLoaded");

                            if(method != null){
                                Log.i(TAG, "callbackHandler calling Method onLoaded");
                                method.invoke(callbackHandler);
                            }
                        }catch(final Exception e1){
                            Log.e(TAG, "error with callbackHandler: (" + e1.toString() + "): " + e1.getMessage());
                        }
                    }
                } });
            t.start();
        }

    }


    /**
     * Same as load with no callback object.
     */
    public static void load(final Context AppContext) {
        Log.d(TAG, "load(context)");
        load(AppContext, null);
    }


    /**
     * Checks if we have a PCSC implementation and starts its service if it is not running
     */
    private static boolean loadPCSC(Context AppContext) {
        boolean retVal;

        final PackageManager packageManager = AppContext.getPackageManager();
        try {
            Log.v(TAG, "searching for PCSC");
            // getPackageInfo throws NameNotFoundException when the package is not installed,
            // caught below as the not-found result.
            packageManager.getPackageInfo(PCSC_LITE_APP_PACKAGE_NAME, PackageManager.GET_ACTIVITIES);
            Log.v(TAG, "PCSC found");

            boolean serviceIsRunning = false;

            final ActivityManager manager = (ActivityManager) AppContext.getSystemService(Context.ACTIVITY_SERVICE);
            // contains matches the package name anywhere in a process name, so processes of that
            // app with a suffix also count as running.
            for (ActivityManager.RunningAppProcessInfo i : manager.getRunningAppProcesses()) {
                if (i.processName.contains(PCSC_LITE_APP_PACKAGE_NAME)) {
                    serviceIsRunning = true;
                    break;
                }
            }

            if (serviceIsRunning == false) {
                Log.v(TAG, "starting PCSC");
                final ServiceWaiter myServiceWaiter = new ServiceWaiter(AppContext);
                // Blocks until the service broadcasts its status or the timeout passes.
                serviceIsRunning = myServiceWaiter.execute();
            }

            if (serviceIsRunning) {
                Log.v(TAG, "PCSC -> should be up and RUNNING");
            } else {
                Log.v(TAG, "PCSC -> is NOT RUNNING");
            }
            retVal = serviceIsRunning;

        } catch (final PackageManager.NameNotFoundException e) {
            retVal = false;
        }

        return retVal;
    }

    /**
     * Waits synchronously for the status broadcast sent by the started service. The polling thread
     * and the receiver share _isPCSCRunning and _wait, both guarded by locking on _context.
     */
    private static class ServiceWaiter {
        private boolean _isPCSCRunning = false;
        private boolean _wait = true;
        private static String INTENT_ACTION = "com.teltemex.android.ACTION_PCSC_STATUS_CHANGED";
        private static String INTENT_VALUE = "com.teltemex.android.pcsc.STATUS_RUNNING";
        // The Service sends its status 5 s after it started the daemon
        private static final long TIMEOUT = 10000;

        public ServiceWaiter(final Context context) {
            this._context = context;
        }

        public boolean execute() {
            // The status arrives on a thread of its own, as the calling thread (it may be the main
            // thread) waits below
            final HandlerThread receiverThread = new HandlerThread(TAG);
            receiverThread.start();
            // The Handler puts onReceive on the new thread's looper, so the broadcast is handled
            // while this thread sleeps.
            this._context.registerReceiver(this.myBroadcastReceiver,
                    new IntentFilter(ServiceWaiter.INTENT_ACTION), null, new Handler(receiverThread.getLooper()));
            final Intent serviceIntent = new Intent();
            serviceIntent.setClassName(Loader.PCSC_LITE_APP_PACKAGE_NAME, Loader.PCSC_LITE_DAEMON_SERVICE);
            // The receiver is registered before the service is started, so a status sent right
            // away is not missed.
            this._context.startService(serviceIntent);

            final long end = System.currentTimeMillis() + TIMEOUT;
            try {
                // Each pass sleeps 200 ms, then checks under the lock whether the receiver has
                // reported, so a status arriving mid-sleep is seen up to 200 ms later.
                while (System.currentTimeMillis() < end) {
                    Thread.sleep(200);
                    synchronized (this._context) {
                        if (_wait == false) {
                            break;
                        }
                    }
                }
            } catch (final InterruptedException e) {
            }
            // Reached after a status, the timeout or an interrupt; the receiver is unregistered
            // and its thread stopped in each case.
            this._context.unregisterReceiver(this.myBroadcastReceiver);
            receiverThread.quit();

            // Stays false on timeout, since only the receiver sets it.
            return _isPCSCRunning;

        }

        private BroadcastReceiver myBroadcastReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                synchronized (ServiceWaiter.this._context) {
                    // The flag comes from the boolean extra, false when absent; any received
                    // status ends the wait, even a not-running one.
                    ServiceWaiter.this._isPCSCRunning = intent.getExtras().getBoolean(INTENT_VALUE);
                    _wait = false;
                }
            }
        };

        /**
         * The receiver reads it only when a broadcast arrives, after the constructor has set it;
         * it also serves as the lock object.
         */
        private Context _context;
    }

}
