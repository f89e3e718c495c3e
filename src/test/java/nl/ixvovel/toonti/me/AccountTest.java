/*
 * Robolectric tests of the account screens against the ApiServer that AppTestCase starts: login
 * checks, the password reminder and activation mail, registration, the terms page and account
 * settings. The helpers drive the real widgets, then wait through alert or next for the dialog or
 * screen that the app's background task produces. Each dialog must be dismissed with press before
 * the next alert is awaited. The session kept in the static fields of Constants carries a login
 * from one screen to the next.
 */
package nl.ixvovel.toonti.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import nl.ixvovel.toonti.me.data.Constants;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class AccountTest extends AppTestCase {

	/**
	 * The login screen of the current test; reassigned by each test that builds one and used by
	 * type, submit and askFor.
	 */
	private LoginActivity login;

	private void type(int field, String text) {
		EditText input = (EditText) login.findViewById(field);
		// a tap on the field: Robolectric's activity keeps the focused view itself
		input.requestFocus();
		shadowOf(login).setCurrentFocus(input);
		input.setText(text);
	}

	private void submit(String email, String password) {
		type(R.id.inputEmail, email);
		type(R.id.inputPassword, password);
		login.findViewById(R.id.loginBtn).performClick();
	}

	/**
	 * alert returns the latest showing dialog, so callers must press this one away before the next
	 * attempt or they would get the same dialog back.
	 */
	private AlertDialog logIn(String email, String password) {
		submit(email, password);
		return alert();
	}

	/** Answers the e-mail dialog that a login screen button opens. */
	private AlertDialog askFor(int button, String email) {
		// Two alerts follow: the input dialog that the button opens, whose custom view is the
		// EditText, and then the result dialog after it is confirmed.
		login.findViewById(button).performClick();
		AlertDialog ask = alert();
		((EditText) shadowOf(ask).getView()).setText(email);
		press(ask, DialogInterface.BUTTON_POSITIVE);
		return alert();
	}

	@Test
	public void logInChecksTheFieldsAndTheAccount() {
		login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// The rules are checked one at a time: a malformed address, then an empty password, then
		// credentials the server rejects.
		AlertDialog d = logIn("anna", "secret1");
		assertEquals("E-mail error", title(d));
		press(d, DialogInterface.BUTTON_POSITIVE);
		d = logIn("anna@example.com", "");
		assertEquals("Empty field", title(d));
		press(d, DialogInterface.BUTTON_POSITIVE);
		d = logIn("anna@example.com", "wrong");
		assertEquals("Account information not correct", title(d));
		press(d, DialogInterface.BUTTON_POSITIVE);

		// The activate button starts hidden and appears only after a login with an account that
		// the server does not treat as activated.
		View activate = login.findViewById(R.id.activateButton);
		assertEquals(View.GONE, activate.getVisibility());
		submit("bram@example.com", "secret2");
		until(() -> activate.getVisibility() == View.VISIBLE);

		// A good login goes to the homepage, keeps the e-mail in Constants and the password in
		// shared preferences, and starts a GCM registration service.
		submit("anna@example.com", "secret1");
		next(HomepageActivity.class);
		assertEquals("anna@example.com", Constants.email);
		assertEquals("secret1", app.getSharedPreferences(Constants.PREFS_NAME, 0).getString("password", ""));
		assertEquals("com.google.android.c2dm.intent.REGISTER", shadowOf(app).getNextStartedService().getAction());

		// A second login screen with the session already in Constants forwards straight to the
		// homepage and finishes itself.
		login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		next(HomepageActivity.class);
		assertTrue(login.isFinishing());
	}

	@Test
	public void logInWithoutTheApiSaysThereIsNoConnection() {
		login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// With the server stopped the request fails, and this is reported as no connection rather
		// than as a wrong account.
		api.stop();
		assertEquals("No internet Connection", title(logIn("anna@example.com", "secret1")));
	}

	@Test
	public void forgotPasswordAndActivationMail() {
		login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// Both buttons use the same dialog path: a known address gets the reminder, an unknown one
		// gets an error.
		assertEquals("Check your email", title(askFor(R.id.forgotPasswordBtn, "anna@example.com")));
		assertEquals("E-mail address unknown", title(askFor(R.id.forgotPasswordBtn, "nobody@example.com")));

		View activate = login.findViewById(R.id.activateButton);
		// The button is made visible directly instead of through a login; a successful activation
		// mail hides it again.
		activate.setVisibility(View.VISIBLE);
		assertEquals("e-mail error", title(askFor(R.id.activateButton, "nobody@example.com")));
		assertEquals("activation e-mail send", title(askFor(R.id.activateButton, "bram@example.com")));
		assertEquals(View.GONE, activate.getVisibility());
	}

	/**
	 * Fills the three fields without focusing them, clicks register, then dismisses the resulting
	 * alert before returning it, so calls can follow one another.
	 */
	private AlertDialog register(RegisterActivity screen, String name, String email, String password) {
		((EditText) screen.findViewById(R.id.inputUsername)).setText(name);
		((EditText) screen.findViewById(R.id.inputEmail)).setText(email);
		((EditText) screen.findViewById(R.id.inputPassword)).setText(password);
		screen.findViewById(R.id.registerBtn).performClick();
		AlertDialog d = alert();
		press(d, DialogInterface.BUTTON_POSITIVE);
		return d;
	}

	@Test
	public void registerChecksTheFieldsAndCreatesTheAccount() throws Exception {
		RegisterActivity screen = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		// A blank address counts as an empty field, a bare name as an e-mail error, and an
		// existing account as a registration error.
		assertEquals("Empty field", title(register(screen, "gijs", " ", "pw")));
		assertEquals("E-mail error", title(register(screen, "gijs", "gijs", "pw")));
		assertEquals("Registration error", title(register(screen, "anna", "anna@example.com", "pw")));
		assertEquals("Account created", title(register(screen, "gijs", "gijs@example.com", "pw")));
		next(LoginActivity.class);
		// A new account lands on the login screen and is stored unactivated on the server.
		assertEquals(false, api.user("gijs@example.com").getBoolean("activated"));
	}

	@Test
	public void termsShowTheAgreementFromTheApi() {
		RegisterActivity screen = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		screen.findViewById(R.id.termsBtn).performClick();
		Agreement agreement = next(Agreement.class);
		android.webkit.WebView view = (android.webkit.WebView) agreement.findViewById(R.id.agreement_view);
		// The WebView is filled from a background task, so the test waits until
		// loadDataWithBaseURL has been called.
		until(() -> shadowOf(view).getLastLoadDataWithBaseURL() != null);
		assertTrue(shadowOf(view).getLastLoadDataWithBaseURL().data.contains("Terms and conditions"));
	}

	/**
	 * Sets a session in Constants, checks that the homepage menu offers settings, opens them and
	 * waits until the account's name is loaded.
	 */
	private SettingsActivity settings(String password) {
		loggedIn("anna@example.com", password);
		HomepageActivity home = Robolectric.buildActivity(HomepageActivity.class).setup().get();
		assertTrue(menu(home).findItem(R.id.settings).isVisible());
		shadowOf(home).clickMenuItem(R.id.settings);
		SettingsActivity screen = next(SettingsActivity.class);
		until(() -> ((TextView) screen.findViewById(R.id.nameView)).length() > 0);
		return screen;
	}

	@Test
	public void accountSettingsShowAndSaveTheAccount() throws Exception {
		SettingsActivity screen = settings("secret1");
		EditText birthday = (EditText) screen.findViewById(R.id.inputBirthday);
		assertEquals("anna", ((TextView) screen.findViewById(R.id.nameView)).getText().toString());
		assertEquals("anna@example.com", ((EditText) screen.findViewById(R.id.inputEmail)).getText().toString());
		// The birthday is shown as day - month - year with unpadded numbers.
		assertEquals("7 - 3 - 1990", birthday.getText().toString());
		ImageView avatar = (ImageView) screen.findViewById(R.id.userAvatar);
		until(() -> avatar.getDrawable() != null);

		((EditText) screen.findViewById(R.id.inputPassword)).setText("new");
		// A new password without a matching repeat is refused before anything is sent.
		screen.findViewById(R.id.saveBtn).performClick();
		AlertDialog d = alert();
		assertEquals("Password error", title(d));
		press(d, DialogInterface.BUTTON_POSITIVE);
		((EditText) screen.findViewById(R.id.inputPassword)).setText("");

		long now = SystemClock.uptimeMillis();
		// The birthday field opens its date picker on touch, not on click, so a raw ACTION_DOWN is
		// dispatched.
		birthday.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months are zero-based: month 3 is shown as 4 and sent to the server as 04.
		picker.updateDate(1991, 3, 15);
		press(picker, DialogInterface.BUTTON_POSITIVE);
		assertEquals("15 - 4 - 1991", birthday.getText().toString());
		screen.findViewById(R.id.saveBtn).performClick();
		// Waits for the save task's progress dialog to close before the server is read.
		settled();
		assertEquals("1991-04-15", api.user("anna@example.com").getString("birthday"));
		assertEquals("15 - 4 - 1991", birthday.getText().toString());
		// Saving only a birthday keeps the user on the settings screen.
		assertEquals(null, shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void changedPasswordAndLogoutButtonLogOut() throws Exception {
		SettingsActivity screen = settings("secret1");
		((EditText) screen.findViewById(R.id.inputEmail)).setText("dirk@example.com");
		screen.findViewById(R.id.saveBtn).performClick();
		assertEquals("Something went wrong", title(alert()));
		assertEquals("anna@example.com", Constants.email);
		assertEquals(null, shadowOf(app).getNextStartedActivity());

		((EditText) screen.findViewById(R.id.inputEmail)).setText("anna@example.com");
		((EditText) screen.findViewById(R.id.inputPassword)).setText("better");
		((EditText) screen.findViewById(R.id.inputPasswordRepeat)).setText("better");
		// A password change logs the user out: the app returns to the login screen and clears
		// Constants.email.
		screen.findViewById(R.id.saveBtn).performClick();
		next(LoginActivity.class);
		assertEquals("better", api.user("anna@example.com").getString("password"));
		assertEquals("", Constants.email);

		screen = settings("better");
		// Logout asks for confirmation first; confirming also clears the e-mail stored in shared
		// preferences.
		screen.findViewById(R.id.logoutBtn).performClick();
		AlertDialog d = alert();
		assertNotNull(title(d));
		press(d, DialogInterface.BUTTON_POSITIVE);
		next(LoginActivity.class);
		assertEquals("", app.getSharedPreferences(Constants.PREFS_NAME, 0).getString("email", "x"));
	}
}
