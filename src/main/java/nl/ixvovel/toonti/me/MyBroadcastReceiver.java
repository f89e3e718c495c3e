/*
 * Points the GCM broadcast receiver at GCMIntentService, so that service handles incoming push
 * intents.
 */
package nl.ixvovel.toonti.me;

import android.content.Context;

import com.google.android.gcm.GCMBroadcastReceiver;

import nl.ixvovel.toonti.me.gcm.GCMIntentService;

public class MyBroadcastReceiver extends GCMBroadcastReceiver{
	@Override
	protected String getGCMIntentServiceClassName(Context context) {
		return GCMIntentService.class.getName();
	}
	
}
