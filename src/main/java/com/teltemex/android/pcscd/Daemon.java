/*
 * Launches the native pcscd binary from the app's native library folder as a child process, and
 * later stops it by signalling the pid read from its pid file. start() runs the caller's Setup
 * first, then builds the command line and environment from the debug flag and from collected
 * storage paths. It then attaches one shared Logger that drains the process's standard output on
 * its own thread. The Logger and its thread are static, so they outlive any single Daemon
 * instance. stop() signals the process, unregisters and stops the Logger, and joins its thread,
 * while a broadcast can switch the Logger's output on or off as it runs.
 */
package com.teltemex.android.pcscd;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.teltemex.android.cryptoservice.Constants;
import com.teltemex.android.cryptoservice.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashSet;
import java.util.Set;

public class Daemon {

    private static final String LOGTAG = "cg.pcscd.Daemon";
    public static final String LOG_THREAD_NAME = "cg.pcscd.Daemon.LoggerThread";
    private static final String LOGTAG_PCSCD = LOGTAG + ".native";
    private static final String VALUE_ENV_IFDCG_LOGLEVEL_DEFAULT = "WARNING"; // DEBUG  will end up in logfiles
    private static final String VALUE_ENV_IFDCG_LOGLEVEL_DEBUG = "DEBUG";
    private static final String ENV_IFDCG_LOGPATH = "IFDCG_LOGPATH";
    private static final String ENV_IFDCG_SDXPATHS = "SDXPATHS";
    private static final String ENV_IFDCG_LOGLEVEL = "IFDCG_LOGLEVEL";

    /**
     * Static and created only when null, so they are shared by all instances until stop() clears
     * them.
     */
    private static Logger logger = null;
    private static Thread logThread = null;

    private Context appContext = null;

    /**
     * Chooses the extra command flags, the log level and the log path passed in the environment.
     */
    private boolean debug = false;

    public Daemon(Context c, boolean debug) {
        this.debug = debug;
        this.appContext = c;
    }

    public boolean start(Setup daemonSetup) {
        String[] start_pcscd_command;

        Log.d(LOGTAG, "start button pressed");
        boolean isStarted;

        try {
            // Setup runs before anything else; a SetupFailedException skips the launch and start
            // returns false.
            daemonSetup.execute();
            String appPath = appContext.getApplicationInfo().dataDir;
            String pcscdPath = appContext.getApplicationInfo().nativeLibraryDir + File.separator + Constants.PCSC_DAEMON_FILE_NAME;
            String sdxPaths = getSdxPaths();

            Log.d(LOGTAG, "path to pcscd: " + pcscdPath);
            Log.d(LOGTAG, "path to config files: " + appPath);

            if (debug) {
                // Debug mode adds -a and -d; both variants pass the app data directory after -p.
                start_pcscd_command = new String[] { pcscdPath, "-f", "-a", "-d", "-p", appPath };
            } else {
                start_pcscd_command = new String[] { pcscdPath, "-f", "-p", appPath };
            }

            // Standard error is not merged, so only standard output reaches the Logger.
            ProcessBuilder pb = new ProcessBuilder()
                    .command(start_pcscd_command)
                    .redirectErrorStream(false);

            // The colon-joined list from getSdxPaths reaches the daemon as SDXPATHS.
            pb.environment().put(ENV_IFDCG_SDXPATHS, sdxPaths );

            if (debug) {
                pb.environment().put(ENV_IFDCG_LOGLEVEL, VALUE_ENV_IFDCG_LOGLEVEL_DEBUG);
                pb.environment().put(ENV_IFDCG_LOGPATH, appContext.getCacheDir().getAbsolutePath());
            } else {
                pb.environment().put(ENV_IFDCG_LOGLEVEL, VALUE_ENV_IFDCG_LOGLEVEL_DEFAULT);
                pb.environment().put(ENV_IFDCG_LOGPATH, "");
            }

            Process daemonProcess = pb.start();

            // When a logger already exists from an earlier start, it stays attached to the earlier
            // process and does not read the new process's output.
            if (logger == null) {
                logger = new Logger(daemonProcess);
                appContext.registerReceiver(logger, new IntentFilter(Constants.ACTION_PCSC_DEBUG_LEVEL_CHANGED));
                Log.d(LOGTAG, "new logger for monitoring pcscd process created");
            }

            if (debug) {
                // This only ever switches debugging on; a non-debug start leaves an existing
                // logger's setting as it was, though the broadcast can still change it.
                logger.enableDebugging();
                Log.d(LOGTAG, "logging enabled");
            }

            if (logThread == null) {
                logThread = new Thread(logger);
                logThread.setName(LOG_THREAD_NAME);
                logThread.start();
                Log.d(LOGTAG, "logging started");
            }

            Log.d(LOGTAG, "pcscd process starting successful");
            // True means the process was spawned, not that the daemon is ready.
            isStarted = true;
        } catch (IOException e) {
            Log.d(LOGTAG, "starting of pcscd process resulted in exception: " + e.toString());
            isStarted = false;
        } catch(SetupFailedException sfe) {
            Log.d(LOGTAG, "starting of pcscd process resulted in exception: " + sfe.toString());
            isStarted = false;
        }
        return isStarted;
    }

    public void stop() {
        try {
            // Signals the pid read from the pid file; a PidException leaves the signal unsent.
            android.os.Process.sendSignal(getProcessId(), Pcscd.PCSC_DAEMON_SIGNAL_INT);
        } catch (Daemon.PidException e) {
            // the daemon has gone with its pid file; its logger is released all the same
            e.printStackTrace();
        }
        if (logger != null) {
            appContext.unregisterReceiver(logger);
            logger.stop(); //thread will end but don't know when
            logger = null;
        }

        if (logThread != null) {
            try {
                // join waits until the logger's readLine returns again, which happens on the next
                // output line or when the process closes its output.
                logThread.join();
            } catch (InterruptedException e) {}
            logThread = null;
        }
    }

    /**
     * Merges the external cache directories with the paths saved from earlier runs, saves the
     * union back and returns it joined with colons. A HashSet drops duplicates and gives no order:
     * with directories /a and /b and saved /b:/c, the result holds /a, /b and /c once each, in any
     * order. Saved paths are never removed, so the list only grows.
     */
    private String getSdxPaths() {

        Set<String> externalCacheDirsSet = new HashSet<>();

        try {
            File[] externalCacheDirs = appContext.getExternalCacheDirs();
            // An entry can be null when its storage is unavailable; the NullPointerException then
            // ends the loop, keeping the directories added before it.
            for (File ecd: externalCacheDirs) {
                externalCacheDirsSet.add(ecd.getAbsolutePath());
            }
        } catch (NullPointerException e){
            Log.d(LOGTAG, "Unable to get path to microSD Smartcard");
            e.printStackTrace();
        }

        // get PREF_KEY_SDX_PATHS
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(appContext);
        String sdxPaths = sharedPreferences.getString(appContext.getString(R.string.pref_key_sdx_paths), null);

        if (sdxPaths != null) {
            Log.d(LOGTAG, "Reading saved paths to microSD Smartcard from Shared Preferences");
            String[] sdxPathArray = sdxPaths.split(":");
            for (String sdxPath : sdxPathArray) {
                externalCacheDirsSet.add(sdxPath);
                Log.d(LOGTAG, "");
            }
        }

        String externalCacheDirsString = TextUtils.join(":", externalCacheDirsSet);

        // set PREF_KEY_SDX_PATHS
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(appContext).edit();
        editor.putString(appContext.getString(R.string.pref_key_sdx_paths), externalCacheDirsString);
        // apply writes in the background; the returned string does not depend on it.
        editor.apply();

        Log.d(LOGTAG, "MicroSD Paths: " + externalCacheDirsString);

        return externalCacheDirsString;
    }


    //Get the ProcessId of the pcscd process from the pid file
    private int getProcessId() throws Daemon.PidException {
        BufferedReader read = null;
        try {
            String pidFilePath = appContext.getFilesDir() + File.separator + Constants.PCSC_PID_FILE;
            read = new BufferedReader(new InputStreamReader(new FileInputStream(pidFilePath)));
            // Only the first line is used, and it is trimmed before parsing.
            String pidString = read.readLine();

            return Integer.valueOf(pidString.trim());
        } catch (FileNotFoundException e) {
            // Both a missing file and a read error become PidException; the finally block closes
            // the reader either way.
            throw new Daemon.PidException();
        } catch (IOException e) {
            throw new Daemon.PidException();
        } finally {
            if (read != null) {
                try {
                    read.close();
                } catch (IOException e) {
                    Log.d(LOGTAG, e.getMessage());
                }
            }
        }
    }


    /**
     * Drains the process's standard output line by line and echoes each line to Logcat only while
     * debugging is enabled. As a receiver it lets the debug-level broadcast toggle that setting.
     */
    private static class Logger extends BroadcastReceiver implements Runnable {
        private final Process process;
        private boolean debuggingEnabled = false;
        private boolean run = true;

        public Logger(final Process process) {
            this.process = process;
        }

        public void enableDebugging() {
            this.debuggingEnabled = true;
        }

        public void stop() {
            this.run = false;
        }

        public void run() {
            final BufferedReader reader = new BufferedReader(new InputStreamReader(this.process.getInputStream()));

            try {
                String line;
                // readLine is called before run is checked, so after stop() the loop ends only
                // when another line or end of stream arrives, and that line is dropped.
                while ((line = reader.readLine()) != null && this.run) {
                    if (this.debuggingEnabled) {
                        Log.d(LOGTAG_PCSCD, line);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (Constants.ACTION_PCSC_DEBUG_LEVEL_CHANGED.equals(intent.getAction())) {
                // A broadcast without the extra turns debugging off.
                this.debuggingEnabled = intent.getBooleanExtra(Constants.INTENT_EXTRA_DEBUG_LEVEL_CHANGED, false);
            }
        }
    }

    private static class Pcscd {
        /**
         * Signal 2 is SIGINT on Linux.
         */
        public static final int PCSC_DAEMON_SIGNAL_INT = 2;
    }

    public static class DaemonException extends Exception {
    }

    public static class SetupFailedException extends DaemonException {
    }

    public static class TeardownFailedException extends DaemonException {
    }

    public static class PidException extends DaemonException {
    }

    /**
     * Setup hooks run at the start of start(); Teardown is declared alongside but is not called in
     * this class.
     */
    public interface Setup { void execute() throws SetupFailedException; }

    public interface Teardown { void execute() throws TeardownFailedException; }

}
