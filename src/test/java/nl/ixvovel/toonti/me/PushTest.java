/*
 * Tests the app's GCM path by playing the push service by hand. Logging in asks for registration,
 * a delivered REGISTRATION intent must end with the id stored on the api user, and a RECEIVE
 * intent must raise a notification. push sends the broadcast and lets the looper deliver it.
 * Because the started service is only recorded and not run, push then runs the service the
 * receiver started. Each getNextStartedService call takes one record, so the order of calls
 * matters.
 */
package nl.ixvovel.toonti.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.google.android.gcm.GCMRegistrar;

import nl.ixvovel.toonti.me.gcm.GCMIntentService;

import org.junit.Test;
import org.robolectric.Robolectric;

public class PushTest extends AppTestCase {

	private void logIn() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.inputEmail)).setText("anna@example.com");
		((EditText) login.findViewById(R.id.inputPassword)).setText("secret1");
		login.findViewById(R.id.loginBtn).performClick();
		next(HomepageActivity.class);
	}

	/** Delivers an intent as the push service would, and runs the service the receiver hands it to. */
	private void push(Intent intent) {
		app.sendBroadcast(intent.addCategory(app.getPackageName()));
		shadowOf(Looper.getMainLooper()).idle();
		Intent handedOn = shadowOf(app).getNextStartedService();
		assertEquals(GCMIntentService.class.getName(), handedOn.getComponent().getClassName());
		Robolectric.buildService(GCMIntentService.class, handedOn).create().startCommand(0, 1);
	}

	@Test
	public void registrationReachesTheApiAndMessagesShowANotification() throws Exception {
		logIn();
		// Takes the REGISTER record, so that push later reads the receiver's service start and not
		// this one.
		assertEquals("com.google.android.c2dm.intent.REGISTER", shadowOf(app).getNextStartedService().getAction());

		push(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "reg-42"));
		until(() -> GCMRegistrar.isRegisteredOnServer(app));
		assertEquals("reg-42", GCMRegistrar.getRegistrationId(app));
		assertEquals("[\"reg-42\"]", api.user("anna@example.com").getJSONArray("devices").toString());

		logIn();
		// Once the device is registered on the server, a second login starts no REGISTER service.
		assertNull(shadowOf(app).getNextStartedService());

		push(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "A new comic is up"));
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		until(() -> shadowOf(manager).size() == 1);
		Notification notification = shadowOf(manager).getAllNotifications().get(0);
		assertEquals("A new comic is up", shadowOf(notification).getContentText().toString());
		Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
		assertTrue(opens.getComponent().getClassName().endsWith(".SplashScreen"));
	}
}
