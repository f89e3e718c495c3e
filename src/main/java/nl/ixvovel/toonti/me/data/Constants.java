/*
 * Holds the app's shared static settings and login state. As an Application subclass, it restores
 * the saved email and password from private preferences in onCreate. Other code reads and writes
 * these statics directly, and logout in Functions clears them again.
 */
package nl.ixvovel.toonti.me.data;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.ArrayList;

public class Constants extends Application {

	//Urls to the API site
	public static String BASE_URL = "http://api.comics.example";
	public static String API_URL = "http://api.comics.example/api2";
	/**
	 * Built once when the class loads, so later changes to BASE_URL do not reach it.
	 */
	public static String FONT_URL = BASE_URL+"/css/fonts/Markerfelt/maft-webfont.ttf";
	public static String API_KEY = "API_KEY_PLACEHOLDER";

	//Settings that need to be kept
	public static String email = "";
	public static String password = "";
	/**
	 * Starts as null, and logout sets it back to null.
	 */
	public static ArrayList<Domain> subscribedDomains = null;

	// Google Cloud Messaging Information
	public static String SENDER_ID = "GCM_SENDER_ID_PLACEHOLDER";
	public static final String DISPLAY_MESSAGE_ACTION = "nl.ixvovel.toonti.me.data.DISPLAY_MESSAGE";
	public static final String EXTRA_MESSAGE = "message";
	public static final String TAG = "ToonTime GCM";
	public static final String PREFS_NAME = "MyPrefsFile";

	// Phone Information
	public static String deviceName = Build.MANUFACTURER + " " + Build.MODEL;
	public static String androidVersion = Build.VERSION.RELEASE;

	// Bitmap cache
	public static BitmapCache bitmapCache;

	public Constants() {

	}

	@Override
	public void onCreate(){
		super.onCreate();

		// Restore preferences
		SharedPreferences settings = getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE);
		// Empty strings are the defaults, which checkLoggedin treats as logged out.
		Constants.email = settings.getString("email", "");
		Constants.password = settings.getString("password", "");

	}

	static public void displayMessage(Context context, String message) {
		System.out.println(message);
		// Receivers registered for this action get the text under the EXTRA_MESSAGE key.
		Intent intent = new Intent(DISPLAY_MESSAGE_ACTION);
		intent.putExtra(EXTRA_MESSAGE, message);
		context.sendBroadcast(intent);
	}


}
