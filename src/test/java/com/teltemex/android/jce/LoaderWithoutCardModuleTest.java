package com.teltemex.android.jce;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.security.Provider;
import java.security.Security;

/** Loader.load before the card's module is in place (the Service has not extracted it). */
@RunWith(RobolectricTestRunner.class)
public class LoaderWithoutCardModuleTest {

	@Test
	public void loadLogsTheErrorCallsOnLoadedAndAddsNoProvider() throws Exception {
		Provider[] providers = Security.getProviders();

		assertTrue("onLoaded", Card.load(Card.install()));

		assertArrayEquals(providers, Security.getProviders());
		boolean logged = false;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(Loader.TAG)) {
			logged |= item.type == Log.ERROR && item.msg.equals("error on create: the module could not be registered");
		}
		assertTrue(logged);
	}
}
