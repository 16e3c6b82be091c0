/*
 * Robolectric tests of MainActivity's status label, options menu and feedback mail. Each test
 * builds a fresh activity and drives it through its lifecycle, a broadcast or a menu click. Two
 * helpers do the checking: sendStatus broadcasts a daemon status and drains the main looper so the
 * activity has handled it, and assertStatus reads the status view's text and colour.
 */
package com.teltemex.android.cryptoservice.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.Menu;
import android.widget.TextView;

import com.teltemex.android.cryptoservice.Constants;
import com.teltemex.android.cryptoservice.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void launchShowsStoppedInRedAndTheMenu() {
		// setup runs create, start and resume; visible additionally attaches the window, as on a
		// device showing the activity.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().visible().get();

		assertStatus(activity, R.string.daemon_status_stopped, Color.rgb(183, 28, 28));
		// The menu is filled by calling onCreateOptionsMenu directly on a RoboMenu, so only the
		// items that method inflates are checked.
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		assertNotNull(menu.findItem(R.id.action_settings));
		assertNotNull(menu.findItem(R.id.action_feedback));
		assertNotNull(menu.findItem(R.id.action_about));
	}

	@Test
	public void statusFollowsTheBroadcastWhileInFront() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();

		sendStatus(activity, true);
		assertStatus(activity, R.string.daemon_status_running, Color.rgb(51, 105, 30));
		sendStatus(activity, false);
		assertStatus(activity, R.string.daemon_status_stopped, Color.rgb(183, 28, 28));

		// After pause the same running broadcast must leave the label at stopped, so status
		// changes count only while the activity is in front.
		controller.pause();
		sendStatus(activity, true);
		assertStatus(activity, R.string.daemon_status_stopped, Color.rgb(183, 28, 28));
	}

	@Test
	public void feedbackWritesAMailWithTheVersion() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(activity).clickMenuItem(R.id.action_feedback);

		Intent mail = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:" + activity.getString(R.string.email_address), mail.getDataString());
		// The subject is the email_subject string with the text 1.0 appended directly, with no
		// separator between them.
		assertEquals(activity.getString(R.string.email_subject) + "1.0", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(activity.getString(R.string.email_body), mail.getStringExtra(Intent.EXTRA_TEXT));
	}

	private static void sendStatus(MainActivity activity, boolean running) {
		activity.sendBroadcast(new Intent(Constants.ACTION_PCSC_STATUS_CHANGED)
				.putExtra(Constants.INTENT_EXTRA_PCSC_STATUS_RUNNING, running));
		// sendBroadcast only queues delivery; idling the main looper runs the receiver before the
		// caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void assertStatus(MainActivity activity, int text, int color) {
		TextView status = activity.findViewById(R.id.status);
		assertEquals(activity.getString(text), status.getText().toString());
		// getCurrentTextColor returns a packed ARGB int, and Color.rgb builds one with full alpha,
		// so the check also requires an opaque colour.
		assertEquals(color, status.getCurrentTextColor());
	}
}
