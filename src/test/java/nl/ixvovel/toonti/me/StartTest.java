/*
 * Checks the start path: the splash screen opens the start menu, whose buttons lead to login and
 * registration, and a login saved in preferences is loaded by the application and goes on to the
 * homepage.
 */
package nl.ixvovel.toonti.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import nl.ixvovel.toonti.me.data.Constants;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends AppTestCase {

	@Test
	public void splashOpensTheStartMenu() {
		Robolectric.buildActivity(SplashScreen.class).setup();
		MainActivity menu = next(MainActivity.class);

		menu.findViewById(R.id.loginBtn).performClick();
		next(LoginActivity.class);
		menu.findViewById(R.id.registerBtn).performClick();
		next(RegisterActivity.class);
	}

	@Test
	public void savedLoginIsRestoredAndGoesOnToTheHomepage() {
		SharedPreferences.Editor saved = app.getSharedPreferences(Constants.PREFS_NAME, 0).edit();
		saved.putString("email", "anna@example.com").putString("password", "secret1").commit();
		// Runs the application's onCreate again so that it reads the preferences just saved.
		app.onCreate();
		assertEquals("anna@example.com", Constants.email);

		Robolectric.buildActivity(SplashScreen.class).setup();
		long start = System.currentTimeMillis();
		MainActivity menu = next(MainActivity.class);
		assertTrue(System.currentTimeMillis() - start < 3000);
		next(HomepageActivity.class);
		assertTrue(menu.isFinishing());
	}
}
