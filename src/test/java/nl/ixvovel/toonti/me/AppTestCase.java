/*
 * Base class for the Robolectric tests. Before each test it starts a new ApiServer, writes its url
 * into Constants and clears the domain and bitmap caches there, so no test sees another's static
 * state. After each test it drains the running tasks and stops the server. The app's AsyncTasks
 * run on real pool threads and post their results to the main looper, so every helper waits by
 * polling that looper through until, which is bounded by a timeout.
 */
package nl.ixvovel.toonti.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.Menu;
import android.widget.ListView;
import android.widget.PopupMenu;

import api.ApiServer;

import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import nl.ixvovel.toonti.me.data.Constants;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;

/**
 * Runs the app against a fresh API stand-in; the host's part (starting the screens the app asks
 * for, running the main looper) is done here.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

	protected ApiServer api;
	protected Application app;

	@Before
	public void startApi() throws Exception {
		// The fields of Constants are static and outlive a test, so they are pointed at the new
		// server every time.
		api = new ApiServer(Constants.API_KEY);
		Constants.BASE_URL = api.url();
		Constants.API_URL = api.url() + "/api2";
		Constants.subscribedDomains = null;
		Constants.bitmapCache = null;
		app = RuntimeEnvironment.getApplication();
		// decode as a device does: no bitmap from a missing file
		ShadowBitmapFactory.setAllowInvalidImageData(false);
	}

	@After
	public void stopApi() {
		// the tasks still running end within this test, not in the next one
		tasksDone();
		api.stop();
	}

	/** Runs the main looper until no task is running and every result is delivered. */
	protected void tasksDone() {
		// getActiveCount drops to 0 only when no doInBackground is running, and an idle looper
		// means every posted onPostExecute has run.
		ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		until(() -> tasks.getActiveCount() == 0 && shadowOf(Looper.getMainLooper()).isIdle());
	}

	/** A login as the app keeps it once LoginActivity has accepted it. */
	protected void loggedIn(String email, String password) {
		// Only the static fields are set; shared preferences are left untouched.
		Constants.email = email;
		Constants.password = password;
	}

	/** Runs the main looper until the condition holds; AsyncTasks work on threads of their own. */
	protected void until(BooleanSupplier condition) {
		// A ceiling of 10 seconds. Each round runs what has been posted to the looper, then sleeps
		// 10 ms to give the background threads time.
		long deadline = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > deadline) {
				fail("timed out");
			}
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** The list's rows once the app has filled it. */
	protected ListView rows(ListView list, int count) {
		until(() -> {
			// populateItems lays out the rows so that getChildCount counts them; both the adapter
			// and the laid-out children must reach count.
			shadowOf(list).populateItems();
			return list.getAdapter() != null && list.getAdapter().getCount() == count && list.getChildCount() == count;
		});
		return list;
	}

	/** The next activity the app started, started as the host would. */
	protected <T extends Activity> T next(Class<T> screen) {
		Intent[] started = new Intent[1];
		// The one-element array lets the lambda keep the intent it polled. getNextStartedActivity
		// consumes intents in order, so an earlier start that was never read would be checked
		// first and fail the class assertion.
		until(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
		assertEquals(screen.getName(), started[0].getComponent().getClassName());
		return Robolectric.buildActivity(screen, started[0]).setup().get();
	}

	/** The screen's options menu, built and prepared as the action bar does. */
	protected Menu menu(Activity screen) {
		// A PopupMenu supplies a real Menu that the screen fills as it would fill its action bar.
		Menu menu = new PopupMenu(screen, screen.getWindow().getDecorView()).getMenu();
		screen.onCreateOptionsMenu(menu);
		screen.onPrepareOptionsMenu(menu);
		return menu;
	}

	/** Waits for the task behind the latest dialog, the task's progress dialog, to finish. */
	protected void settled() {
		// Relies on the latest dialog being the progress dialog of the task just started; if a
		// later dialog was shown, this waits on that one instead.
		until(() -> !ShadowDialog.getLatestDialog().isShowing());
	}

	/** The alert the app shows next, once its task is done. */
	protected AlertDialog alert() {
		until(() -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			// ProgressDialog is a subclass of AlertDialog, so it is excluded; otherwise a running
			// task's progress dialog would be taken for its result.
			return d != null && !(d instanceof ProgressDialog) && d.isShowing();
		});
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	protected String title(AlertDialog dialog) {
		return shadowOf(dialog).getTitle().toString();
	}

	/** Clicks a button of the dialog and lets the app go on. */
	protected void press(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		// Idling runs whatever the click posted, such as the next dialog or a started activity.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
