/*
 * Two tests of Loader.load when there is no module to register. The first checks that load still
 * comes back true, leaves the JCA provider list unchanged and logs the registration error under
 * Loader.TAG. The second lists only the caller's process and loads twice. The first call must
 * start the Service, log it as not running and give up within 20 seconds. The second gets a
 * running status broadcast half a second in and logs the Service as up.
 */
package com.teltemex.android.jce;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.teltemex.android.cryptoservice.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.security.Provider;
import java.security.Security;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Loader.load before the card's module is in place (the Service has not extracted it). */
@RunWith(RobolectricTestRunner.class)
public class LoaderWithoutCardModuleTest {

	@Test
	public void loadLogsTheErrorCallsOnLoadedAndAddsNoProvider() throws Exception {
		Provider[] providers = Security.getProviders();

		assertTrue("onLoaded", Card.load(Card.install()));

		// Equal arrays show that the failed load added, removed or reordered no provider.
		assertArrayEquals(providers, Security.getProviders());
		boolean logged = false;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(Loader.TAG)) {
			// The |= keeps the flag once it is set, so one ERROR entry with exactly this text
			// passes wherever it falls among the tag's entries.
			logged |= item.type == Log.ERROR && item.msg.equals("error on create: the module could not be registered");
		}
		assertTrue(logged);
	}

	@Test(timeout = 30000)
	public void loadOnTheMainThreadTakesTheServiceStatusOrGivesUpWithoutIt() throws Exception {
		Application app = Card.install();
		// only the calling app's process runs: Loader starts the Service and waits for its status
		ActivityManager.RunningAppProcessInfo caller = new ActivityManager.RunningAppProcessInfo();
		caller.processName = "com.example.caller";
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(List.of(caller));

		long start = System.nanoTime();
		Loader.load(app);
		assertTrue(logged("PCSC -> is NOT RUNNING"));
		// No status is sent before this first load. The 20-second bound, well under the test's
		// timeout, limits how long that load may wait before it gives up.
		assertTrue(System.nanoTime() - start < TimeUnit.SECONDS.toNanos(20));
		assertEquals("com.teltemex.android.cryptoservice.Service", shadowOf(app).getNextStartedService().getComponent().getClassName());

		new Thread(() -> {
			try {
				// load blocks the test thread while it waits, so the status has to come from this
				// thread, half a second later.
				Thread.sleep(500);
			} catch (InterruptedException e) {
				return;
			}
			app.sendBroadcast(new Intent(Constants.ACTION_PCSC_STATUS_CHANGED).putExtra(Constants.INTENT_EXTRA_PCSC_STATUS_RUNNING, true));
		}).start();
		Loader.load(app);
		assertTrue(logged("PCSC -> should be up and RUNNING"));
	}

	/**
	 * Any log level counts, but the text must match exactly.
	 */
	private static boolean logged(String message) {
		return ShadowLog.getLogsForTag(Loader.TAG).stream().anyMatch(item -> item.msg.equals(message));
	}
}
