/*
 * Checks AboutActivity: the version shown, a licenses dialog whose links can be followed, and that
 * seven taps on the information view make MainActivity's stop button visible.
 */
package com.teltemex.android.cryptoservice.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.teltemex.android.cryptoservice.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

	@Test
	public void showsTheVersionAndTheLicenses() {
		AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
		assertEquals("1.0", ((TextView) activity.findViewById(R.id.version)).getText().toString());

		// The dialog is the latest AlertDialog; its text must name the license and use
		// LinkMovementMethod so that its links can be opened.
		activity.showLicenses(null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.licenses_title), shadowOf(dialog).getTitle().toString());
		TextView text = dialog.findViewById(R.id.dialog_text);
		assertTrue(text.getText().toString().contains("Apache License 2.0"));
		assertTrue(text.getMovementMethod() instanceof LinkMovementMethod);
	}

	@Test
	public void sevenTapsShowTheStopButton() {
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		View stopButton = main.get().findViewById(R.id.stopButton);
		assertEquals(View.GONE, stopButton.getVisibility());

		// MainActivity is paused while AboutActivity is in front, and the button is checked only
		// after MainActivity resumes, so the test expects the change to show on resuming.
		main.pause();
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		// Exactly seven taps, one after another, on the same activity instance.
		for (int i = 0; i < 7; i++) {
			about.findViewById(R.id.information).performClick();
		}
		main.resume();
		assertEquals(View.VISIBLE, stopButton.getVisibility());
	}
}
