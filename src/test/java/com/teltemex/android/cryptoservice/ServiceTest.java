/*
 * Tests the Service with the native library folder pointed at stubs/pcscd, so that starting the
 * Service runs a real process that writes its pid to the pid file. The tests read that pid to get
 * a ProcessHandle. They check that the process is started only once and ends on stop, and that the
 * Service reacts to the process exiting, to the debug switch and to the auto start setting.
 * Robolectric only records started services, so startTheStartedService builds the Service from the
 * recorded intent. waitFor idles the main looper while it polls, because the results arrive from
 * other threads.
 */
package com.teltemex.android.cryptoservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;

import com.teltemex.android.cryptoservice.activities.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** The Service runs the daemon stand-in stubs/pcscd/libpcscd.so as the app's native daemon. */
@RunWith(RobolectricTestRunner.class)
public class ServiceTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * A length above zero means the pid has been written; the stop tests expect the file to be
	 * gone once the daemon has ended.
	 */
	private final File pidFile = new File(app.getFilesDir(), Constants.PCSC_PID_FILE);
	/**
	 * Set by each test that starts the Service and destroyed after it, so no daemon outlives its
	 * test.
	 */
	private ServiceController<Service> service;

	@Before
	public void installTheDaemon() {
		// Runs before every test, because each Service start looks for the daemon in this folder.
		app.getApplicationInfo().nativeLibraryDir = new File("stubs/pcscd").getAbsolutePath();
	}

	@After
	public void stopTheService() {
		if (service != null) {
			service.destroy();
		}
	}

	@Test
	public void startButtonRunsOneDaemonAndShowsRunning() throws Exception {
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		// The button only asks for the Service; startTheStartedService turns the recorded intent
		// into a running Service.
		main.get().findViewById(R.id.startButton).performClick();
		startTheStartedService();
		waitFor(() -> pidFile.length() > 0);
		ProcessHandle daemon = daemon();

		waitFor(() -> main.get().getString(R.string.daemon_status_running).equals(statusOf(main)));
		assertTrue(preference(R.string.pref_key_daemon_status));
		Notification notification = shadowOf(service.get()).getLastForegroundNotification();
		assertEquals(app.getString(R.string.service_notification_title), notification.extras.getString(Notification.EXTRA_TITLE));

		main.get().findViewById(R.id.startButton).performClick();
		// A second start with start id 2; a second later the pid file still names the same
		// process, so no second daemon was launched.
		service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
		Thread.sleep(1000);
		assertEquals(daemon.pid(), daemon().pid());
	}

	@Test
	public void stopButtonEndsTheDaemonAndShowsStopped() throws Exception {
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		main.get().findViewById(R.id.startButton).performClick();
		startTheStartedService();
		waitFor(() -> pidFile.length() > 0);
		ProcessHandle daemon = daemon();
		waitFor(this::runningBroadcastSent);

		main.get().findViewById(R.id.stopButton).performClick();
		// The stop is only recorded, so the test destroys the Service itself and then idles so the
		// status broadcast reaches MainActivity.
		assertEquals(Service.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		service.destroy();
		service = null;
		shadowOf(Looper.getMainLooper()).idle();

		// Allows up to 5 s for the process to end; a TimeoutException fails the test.
		daemon.onExit().get(5, TimeUnit.SECONDS);
		assertFalse(pidFile.exists());
		assertFalse(preference(R.string.pref_key_daemon_status));
		assertEquals(app.getString(R.string.daemon_status_stopped), statusOf(main));
		assertEquals(Color.rgb(183, 28, 28), ((android.widget.TextView) main.get().findViewById(R.id.status)).getCurrentTextColor());
	}

	@Test
	public void theDaemonExitingStopsTheService() throws Exception {
		service = Robolectric.buildService(Service.class, new Intent(app, Service.class)).create().startCommand(0, 1);
		waitFor(() -> pidFile.length() > 0);
		ProcessHandle daemon = daemon();

		// The host's kill command sends SIGINT, ending the process from outside the Service, which
		// then has to stop itself.
		new ProcessBuilder("kill", "-INT", String.valueOf(daemon.pid())).start().waitFor();
		daemon.onExit().get(5, TimeUnit.SECONDS);
		waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
	}

	@Test
	public void debugStartsTheDaemonVerboseAndTheBroadcastSwitchesTheLog() throws Exception {
		((CryptoServiceApplication) app).getPreferences().put(app.getString(R.string.pref_key_debug), true);
		service = Robolectric.buildService(Service.class, new Intent(app, Service.class)).create().startCommand(0, 1);
		waitFor(() -> pidFile.length() > 0);

		// info().arguments() leaves out the command, so positions 1 to 4 hold the second to fifth
		// arguments; the debug setting must put these four flags there.
		assertEquals(List.of("-f", "-a", "-d", "-p"), List.of(daemon().info().arguments().get()).subList(1, 5));
		// More than one line under this tag shows that the daemon's output reaches the log.
		waitFor(() -> nativeLogLines() > 1);

		app.sendBroadcast(new Intent(Constants.ACTION_PCSC_DEBUG_LEVEL_CHANGED)
				.putExtra(Constants.INTENT_EXTRA_DEBUG_LEVEL_CHANGED, false));
		shadowOf(Looper.getMainLooper()).idle();
		// After the switch to false the count must stay the same for 2.5 s, so no more lines are
		// logged.
		int lines = nativeLogLines();
		Thread.sleep(2500);
		assertEquals(lines, nativeLogLines());
		waitFor(this::runningBroadcastSent);
	}

	@Test
	public void bootStartsTheDaemonOnlyWithAutoStart() throws Exception {
		// With auto start on by default, the boot broadcast reaches BootReceiver, which asks for
		// the Service.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		startTheStartedService();
		waitFor(() -> pidFile.length() > 0);
		waitFor(this::runningBroadcastSent);
		service.destroy();
		// Destroying the Service must end the daemon and remove its pid file before the second
		// boot.
		waitFor(() -> !pidFile.exists());

		((CryptoServiceApplication) app).getPreferences().put(app.getString(R.string.pref_key_auto_start), false);
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		startTheStartedService();
		// With auto start off, the Service stops itself at once, and no pid file appears within
		// half a second.
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
		Thread.sleep(500);
		assertFalse(pidFile.exists());
	}

	@Test
	public void anExtractionThatFailedIsDoneAgainAtTheNextStart() throws Exception {
		// a folder in the place of the card's module makes its extraction fail
		File module = new File(app.getApplicationInfo().dataDir, "libarm64/libcertgatepkcs11.so");
		// mkdirs also creates libarm64 and must succeed, so that the folder occupies the module's
		// path.
		assertTrue(module.mkdirs());
		service = Robolectric.buildService(Service.class, new Intent(app, Service.class)).create().startCommand(0, 1);
		// The failed extraction already shows as a false daemon status when startCommand returns.
		assertFalse(preference(R.string.pref_key_daemon_status));
		service.destroy();

		assertTrue(module.delete());
		service = Robolectric.buildService(Service.class, new Intent(app, Service.class)).create().startCommand(0, 1);
		// At the next start the extraction runs again and writes the module as a file.
		assertTrue(module.isFile());
		assertTrue(preference(R.string.pref_key_daemon_status));
	}

	private void startTheStartedService() {
		Intent intent = shadowOf(app).getNextStartedService();
		assertEquals(Service.class.getName(), intent.getComponent().getClassName());
		service = Robolectric.buildService(Service.class, intent).create().startCommand(0, 1);
	}

	/** Sent by the Service's pid file watcher 5 s after the daemon started; waited for, so it reaches no later test. */
	private boolean runningBroadcastSent() {
		// getBroadcastIntents keeps every broadcast sent so far, so an earlier running broadcast
		// also counts.
		return shadowOf(app).getBroadcastIntents().stream().anyMatch(intent -> Constants.ACTION_PCSC_STATUS_CHANGED.equals(intent.getAction())
				&& intent.getBooleanExtra(Constants.INTENT_EXTRA_PCSC_STATUS_RUNNING, false));
	}

	private ProcessHandle daemon() throws Exception {
		// The trimmed text of the pid file is the pid; Optional.get throws when no such process is
		// alive.
		return ProcessHandle.of(Long.parseLong(new String(Files.readAllBytes(pidFile.toPath())).trim())).get();
	}

	private boolean preference(int key) {
		return ((CryptoServiceApplication) app).getPreferences().getBoolean(app.getString(key), false);
	}

	private static String statusOf(ActivityController<MainActivity> main) {
		return ((android.widget.TextView) main.get().findViewById(R.id.status)).getText().toString();
	}

	private static int nativeLogLines() {
		// Counts the log lines under the tag that the daemon's output is logged with.
		return (int) ShadowLog.getLogsForTag("cg.pcscd.Daemon.native").size();
	}

	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Polls up to 100 times, 100 ms apart, which is about 10 s, idling the main looper so
		// posted work runs; the final assert fails the test if the condition never held.
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(100);
		}
		assertTrue(condition.getAsBoolean());
	}
}
