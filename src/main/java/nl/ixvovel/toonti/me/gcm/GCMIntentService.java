/*
 * Handles the GCM library's callbacks. A new registration id goes to RegisterTask, and the
 * server's answer is then recorded with GCMRegistrar; unregistering clears that flag. A push
 * message becomes a notification, and errors are shown with their id. Every callback also reports
 * through Constants.displayMessage.
 */
package nl.ixvovel.toonti.me.gcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;

import nl.ixvovel.toonti.me.R;
import nl.ixvovel.toonti.me.SplashScreen;
import nl.ixvovel.toonti.me.data.Constants;
import nl.ixvovel.toonti.me.tasks.RegisterTask;

/**
 * Gets the push intents that MyBroadcastReceiver hands on. A new registration id is sent to the
 * API by RegisterTask, which reports back through onServerRegistered; a message is shown as a
 * notification that opens the app.
 */
public class GCMIntentService extends GCMBaseIntentService {

	/**
	 * The base service registers for, and receives messages from, the sender passed here.
	 */
	public GCMIntentService() {
		super(Constants.SENDER_ID);
	}

	@Override
	protected void onRegistered(Context context, String registrationId) {
		Constants.displayMessage(context, context.getString(R.string.gcm_registered));
		new RegisterTask(this, context).execute(registrationId);
	}

	/**
	 * registered is null when the API's reply could not be read.
	 */
	public void onServerRegistered(Boolean registered, Context context) {
		// A null reply and false both count as not saved: the flag is written false and the error
		// text is shown. Only a true Boolean marks the device as registered on the server.
		boolean saved = registered != null && registered;
		GCMRegistrar.setRegisteredOnServer(context, saved);
		Constants.displayMessage(context, context.getString(saved ? R.string.server_registered : R.string.server_register_error));
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
		GCMRegistrar.setRegisteredOnServer(context, false);
		Constants.displayMessage(context, context.getString(R.string.gcm_unregistered));
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		String message = intent.getStringExtra(Constants.EXTRA_MESSAGE);
		String title = context.getString(R.string.app_name);

		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Creating a channel whose id already exists adds no second channel, so this can run on
		// every message; the builder below must use the same id.
		manager.createNotificationChannel(new NotificationChannel(Constants.TAG, title, NotificationManager.IMPORTANCE_DEFAULT));

		Intent i = new Intent(context, SplashScreen.class);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// The notification opens SplashScreen. NEW_TASK is required when an activity is started
		// from a context that is not an activity.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, i, PendingIntent.FLAG_IMMUTABLE);

		Notification notification = new Notification.Builder(context, Constants.TAG)
				.setSmallIcon(android.R.drawable.stat_notify_chat)
				.setContentTitle(title)
				.setContentText(message)
				.setContentIntent(contentIntent)
				.setAutoCancel(true)
				.build();
		// The fixed id 0 makes each new message replace the previous notification instead of
		// stacking.
		manager.notify(0, notification);
	}

	@Override
	protected void onError(Context context, String errorId) {
		Constants.displayMessage(context, context.getString(R.string.gcm_error, errorId));
	}
}
