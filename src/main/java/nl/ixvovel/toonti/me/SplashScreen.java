/*
 * Shows the splash layout, creates the shared Constants.bitmapCache, then waits on a background
 * thread before finishing and opening MainActivity. The wait is 5000 ms, or 500 ms when a user is
 * already logged in.
 */
package nl.ixvovel.toonti.me;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import nl.ixvovel.toonti.me.data.BitmapCache;
import nl.ixvovel.toonti.me.data.Constants;
import nl.ixvovel.toonti.me.data.Functions;

public class SplashScreen extends Activity {
	
	protected boolean _active = true;
	protected int _splashTime = 5000;
	private SplashScreen activity;
	
	
	@Override
	public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        activity = this;
        
        //Create bitmap cache
        Constants.bitmapCache = new BitmapCache(getApplicationContext());
        
        //Check if user is logged in
        if(Functions.checkLoggedin()){
        	//If a user is logged in, shorten the splash time
        	_splashTime = 500;
		}
        
        setContentView(R.layout.splashscreen);
        
        Thread splashTread = new Thread() {
        	@Override
        	public void run() {
        		try {
        			int waited = 0;
        			// Waits in 100 ms steps, so 500 ms means five sleeps. While _active is false
        			// no time is added, but the loop ends as soon as it checks.
        			while(_active && (waited < _splashTime)) {
        				sleep(100);
        				if(_active) {
        					waited += 100;
        				}
        			}
        		}catch(InterruptedException e) {
					e.printStackTrace();
        		}
        		finally {
        			// Runs in finally, so MainActivity opens even when the sleep is interrupted.
        			finish();
        			Intent i = new Intent(activity,MainActivity.class);
        			startActivity(i);
        		}
        	}
        };
        splashTread.start();

	}

}
