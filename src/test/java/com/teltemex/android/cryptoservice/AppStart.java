/*
 * Drives the app from a script of steps and acts as the system would: settle() launches the
 * activities and services the app asked for, keeping them in a stack and a map, and tears down
 * what was stopped or finished. Each step runs through perform(), then settle(), then show(),
 * which prints the front screen's texts, foreground services, new log lines and toasts and writes
 * a PNG. front() records the dialog in front, and tap and back act on that dialog. They therefore
 * depend on the last settle or show having run.
 */
package com.teltemex.android.cryptoservice;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.teltemex.android.cryptoservice.activities.MainActivity;
import com.teltemex.stubs.CgToken;
import com.teltemex.stubs.IfdDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The app's start under Robolectric (not part of the test suite): builds MainActivity, performs the
 * steps given in the system property "steps" and after each prints the visible texts and saves a
 * screenshot to target/screens; the log lines whose tag matches the system property "log" are printed
 * too. The app's native library folder is the daemon stand-in's, stubs/pcscd. Like the system, it builds the activities and services the app
 * starts and destroys the services it stops.
 * <p>
 * Steps, separated by blanks: {@code tap:<view id name, preference key or text, _ for a blank>}, {@code menu:<item id
 * name>}, {@code back} (on the main screen it closes the app), {@code wait:<seconds>}, {@code broadcast:<action>}, {@code bluetooth:on|off},
 * {@code token:pair} (pairs a stand-in token), {@code ifd:<call>[:<argument>...]} (the stand-in IFD
 * driver sends that call to the socket cgTokenIFD and the reply is printed).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	/**
	 * Activity stack: the head is the screen in front, and the one below it is restarted when the
	 * head finishes.
	 */
	private final Deque<ActivityController<? extends Activity>> activities = new ArrayDeque<>();
	/**
	 * Services are kept by class name, so a repeated start reaches the same instance instead of
	 * building a second one.
	 */
	private final Map<String, ServiceController<? extends android.app.Service>> services = new HashMap<>();
	private final File screens = new File("target/screens");
	private Dialog shownDialog;
	/**
	 * The last toast already printed, compared by identity so that each toast is printed once.
	 */
	private Object shownToast;
	/**
	 * Start ids handed to startCommand, rising from 1 with every start the app requests.
	 */
	private int startId;
	/**
	 * Opened at the first ifd step and reused after that; it is reset to null after an
	 * IOException, so the next ifd step connects anew.
	 */
	private IfdDriver ifd;
	/**
	 * Index of the first log item not yet looked at, so each log line is considered at most once.
	 */
	private int shownLogs;

	@Test
	public void run() throws Exception {
		// The folder must exist before show() writes the first picture into it.
		screens.mkdirs();
		// where installing the APK puts the native daemon: here its stand-in
		RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir = new File("stubs/pcscd").getAbsolutePath();
		// MainActivity is built and made visible here, as a launcher would do it; every later
		// screen comes from settle().
		activities.push(Robolectric.buildActivity(MainActivity.class).setup().visible());
		show("start");
		int n = 0;
		// Splitting an empty property gives one empty string, which the check below skips.
		for (String step : System.getProperty("steps", "").trim().split("\\s+")) {
			if (step.isEmpty()) {
				continue;
			}
			// With the stack empty, steps that need a screen are skipped with a note; wait,
			// broadcast and the other steps still run.
			if (activities.isEmpty() && step.matches("tap:.*|menu:.*|back")) {
				System.out.println(step + ": no screen is open");
				continue;
			}
			perform(step);
			settle();
			// The screenshot name is the step count in two digits followed by the step with every
			// other character replaced, e.g. a first step tap:startButton gives
			// 01-tap_startButton.png.
			show(String.format("%02d-%s", ++n, step.replaceAll("[^A-Za-z0-9_.-]", "_")));
		}
		// Teardown keeps lifecycle order: only the front activity is still resumed, because
		// settle() already stopped the covered ones, so only it is paused and stopped before all
		// are destroyed.
		if (!activities.isEmpty()) {
			activities.peek().pause().stop();
		}
		while (!activities.isEmpty()) {
			activities.pop().destroy();
		}
		// Services still running are destroyed so that their onDestroy runs before the test ends.
		for (ServiceController<? extends android.app.Service> service : services.values()) {
			service.destroy();
		}
	}

	/**
	 * Precondition: the stack is not empty. Callers check this, because peek() returns null on an
	 * empty stack.
	 */
	private Activity current() {
		return activities.peek().get();
	}

	private void perform(String step) throws Exception {
		// The argument is everything after the first colon, so ifd:PowerICC:IFD_POWER_UP gives
		// PowerICC:IFD_POWER_UP; a step without a colon gets an empty argument.
		String arg = step.contains(":") ? step.substring(step.indexOf(':') + 1) : "";
		if (step.startsWith("tap:")) {
			tap(arg);
		} else if (step.startsWith("menu:")) {
			shadowOf(current()).clickMenuItem(idOf(arg));
		} else if (step.equals("back")) {
			// Back closes a dialog in front first, otherwise it goes to the activity; shownDialog
			// is the dialog that front() last found showing.
			if (shownDialog != null) {
				shownDialog.dismiss();
			} else {
				current().onBackPressed();
			}
		} else if (step.startsWith("wait:")) {
			// Seconds may be fractional: wait:1.5 waits 1500 ms, settling every 100 ms so that
			// work posted from other threads runs and services started meanwhile are built.
			long end = System.currentTimeMillis() + (long) (Double.parseDouble(arg) * 1000);
			while (System.currentTimeMillis() < end) {
				settle();
				Thread.sleep(100);
			}
		} else if (step.startsWith("broadcast:")) {
			RuntimeEnvironment.getApplication().sendBroadcast(new Intent(arg));
		} else if (step.startsWith("bluetooth:")) {
			// The broadcast carries the state the adapter now reports, so receivers read the same
			// value as getState().
			shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(arg.equals("on"));
			RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
					.putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.getDefaultAdapter().getState()));
		} else if (step.equals("token:pair")) {
			// Pairs a CgToken under number 4711 and prints the name of the paired device.
			System.out.println("paired: " + CgToken.pair(4711).getDevice().getName());
		} else if (step.startsWith("ifd:")) {
			// The first part is the call and the rest are its arguments: PowerICC:IFD_POWER_UP
			// becomes the call PowerICC with the argument IFD_POWER_UP.
			String[] call = arg.split(":");
			try {
				ifd = ifd != null ? ifd : new IfdDriver("cgTokenIFD");
				System.out.println("ifd: " + arg + " -> " + ifd.call(call[0], Arrays.copyOfRange(call, 1, call.length)));
			} catch (IOException e) {
				ifd = null;
				System.out.println("ifd: " + arg + " -> " + e);
			}
		} else {
			// An unknown step aborts the run rather than being skipped, so a mistyped script shows
			// at once.
			throw new IllegalArgumentException("unknown step " + step);
		}
	}

	/**
	 * getIdentifier returns 0 for an unknown name; that case is turned into an exception naming
	 * the id.
	 */
	private int idOf(String name) {
		int id = current().getResources().getIdentifier(name, "id", current().getPackageName());
		if (id == 0) {
			throw new IllegalArgumentException("no id " + name);
		}
		return id;
	}

	private void tap(String name) {
		// Three lookups are tried in order: a view with that id in the dialog or screen in front,
		// then a preference with that key in the screen's list, then a visible text view whose
		// text equals the name with each _ turned into a blank.
		int id = current().getResources().getIdentifier(name, "id", current().getPackageName());
		View root = shownDialog != null ? shownDialog.getWindow().getDecorView() : current().getWindow().getDecorView();
		// An id of the app may name a view that is not on this screen; in that case the other
		// lookups are tried.
		if (id != 0 && root.findViewById(id) != null) {
			root.findViewById(id).performClick();
			return;
		}
		// a preference, by its key, in the list of a preference screen
		ListView list = root.findViewById(android.R.id.list);
		for (int i = 0; list != null && i < list.getCount(); i++) {
			Object item = list.getItemAtPosition(i);
			if (item instanceof android.preference.Preference && name.equals(((android.preference.Preference) item).getKey())) {
				// performItemClick needs the row's child view, and children are indexed from the
				// first visible row, not from the start of the list.
				list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, list.getItemIdAtPosition(i));
				return;
			}
		}
		// For example, tap:Start_now looks for the text "Start now".
		View byText = withText(root, name.replace('_', ' '));
		if (byText == null) {
			throw new IllegalArgumentException("nothing to tap named " + name);
		}
		byText.performClick();
	}

	/**
	 * Searches depth-first in child order and returns the first match, so of two equal texts the
	 * one earlier in the tree wins. contentEquals compares against any CharSequence, including
	 * spanned text.
	 */
	private View withText(View view, String text) {
		if (view.getVisibility() == View.VISIBLE && view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
			return view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = withText(((ViewGroup) view).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** Runs what the main thread has to do, then starts and stops what the app asked for. */
	@SuppressWarnings("unchecked")
	private void settle() throws Exception {
		// Idling first runs the handlers the step posted, which is where the app asks for
		// activities and services.
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
			// An intent without a component names no class to build, so it is printed instead of
			// opened.
			if (intent.getComponent() == null) {
				System.out.println("started: " + intent.getAction() + " " + intent.getDataString() + " " + intent.getExtras());
				continue;
			}
			// The screen being covered is paused and stopped before the new one is built, matching
			// the real order.
			if (!activities.isEmpty()) {
				activities.peek().pause().stop();
			}
			Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			activities.push(Robolectric.buildActivity(cls, intent).setup().visible());
		}
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			String name = intent.getComponent().getClassName();
			// A service is created only once; later starts deliver the new intent with the next
			// start id.
			if (!services.containsKey(name)) {
				services.put(name, Robolectric.buildService(
						(Class<? extends android.app.Service>) Class.forName(name), intent).create());
			}
			services.get(name).withIntent(intent).startCommand(0, ++startId);
		}
		// Stops are matched by class name; a stop for a service never built here is ignored.
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService()) != null) {
			ServiceController<? extends android.app.Service> service = services.remove(intent.getComponent().getClassName());
			if (service != null) {
				service.destroy();
			}
		}
		// The keys are copied first, because removing from the map while iterating its key set
		// would throw ConcurrentModificationException.
		for (String name : services.keySet().toArray(new String[0])) {
			if (shadowOf(services.get(name).get()).isStoppedBySelf()) {
				services.remove(name).destroy();
			}
		}
		// Only the front activity is checked, once per settle; the activity below it comes back
		// through restart and resume.
		if (!activities.isEmpty() && current().isFinishing()) {
			activities.pop().pause().stop().destroy();
			if (activities.isEmpty()) {
				System.out.println("the app is closed");
			} else {
				activities.peek().restart().resume().visible();
			}
		}
		// a frame drawn starts the animations the step set off, such as a check box's; then they run to their end
		picture(front());
		// Idling for the framework's long animation time lets the animations just started reach
		// their end before a picture is taken.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(
				RuntimeEnvironment.getApplication().getResources().getInteger(android.R.integer.config_longAnimTime)));
	}

	/** Prints the visible texts of the screen in front and saves its picture. */
	private void show(String name) throws Exception {
		// front() also refreshes shownDialog, which the header below and the next step's tap and
		// back use.
		View root = front();
		System.out.println("== " + name + ": " + (shownDialog != null ? "dialog"
				: root == null ? "no screen" : current().getClass().getSimpleName()));
		if (root != null) {
			print(root);
		}
		for (ServiceController<? extends android.app.Service> service : services.values()) {
			// A service counts as being in the foreground if it posted a foreground notification
			// and has not left the foreground since.
			android.app.Notification notification = shadowOf(service.get()).getLastForegroundNotification();
			System.out.println("service " + service.get().getClass().getSimpleName() + (notification == null || shadowOf(service.get()).isForegroundStopped() ? ""
					: " in the foreground: " + notification.extras.getString(android.app.Notification.EXTRA_TITLE)));
		}
		List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
		for (; shownLogs < logs.size(); shownLogs++) {
			// The default pattern $^ matches only an empty tag, so without the property no lines
			// are printed; shownLogs moves past every line, printed or not.
			if (logs.get(shownLogs).tag.matches(System.getProperty("log", "$^"))) {
				System.out.println("log " + logs.get(shownLogs).tag + ": " + logs.get(shownLogs).msg);
			}
		}
		// The latest toast is compared by identity with the last one printed, so a toast is
		// printed once even when later steps show no new toast.
		if (ShadowToast.getLatestToast() != null && ShadowToast.getLatestToast() != shownToast) {
			shownToast = ShadowToast.getLatestToast();
			System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		}
		// A screen that is not laid out yet gives no picture and so no file.
		Bitmap bitmap = picture(root);
		if (bitmap != null) {
			try (FileOutputStream out = new FileOutputStream(new File(screens, name + ".png"))) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
		}
	}

	/** The root view of the dialog or screen in front, null when none is open. */
	private View front() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Only a dialog that is still showing counts; a dismissed latest dialog leaves the
		// activity in front.
		shownDialog = dialog != null && dialog.isShowing() ? dialog : null;
		return shownDialog != null ? shownDialog.getWindow().getDecorView()
				: activities.isEmpty() ? null : current().getWindow().getDecorView();
	}

	private Bitmap picture(View root) {
		// A zero size means the view is not laid out yet, and Bitmap.createBitmap rejects a zero
		// width or height.
		if (root == null || root.getWidth() == 0 || root.getHeight() == 0) {
			return null;
		}
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		return bitmap;
	}

	private void print(View view) {
		// An invisible or gone view hides its whole subtree, so the walk stops here.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Empty texts are skipped, but check boxes are always printed so that their state shows.
		if (view instanceof TextView && (((TextView) view).getText().length() > 0 || view instanceof CheckBox)) {
			TextView text = (TextView) view;
			String check = view instanceof CheckBox ? (((CheckBox) view).isChecked() ? "[x] " : "[ ] ") : "";
			// Only app ids are named: their top byte 0x7f marks the app's resource package, so
			// framework ids and generated ids are left out.
			String id = view.getId() > 0 && (view.getId() >>> 24) == 0x7f ? view.getResources().getResourceEntryName(view.getId()) + ": " : "";
			// The colour is printed as six hex digits with the alpha masked off, e.g. 0xFF123456
			// prints #123456.
			System.out.println("  " + id + check + text.getText()
					+ String.format(" (#%06X)", text.getCurrentTextColor() & 0xFFFFFF));
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
