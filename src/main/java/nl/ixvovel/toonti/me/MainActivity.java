/*
 * Start menu: onCreate asks Functions.checkLoggedin and either forwards at once to
 * HomepageActivity and finishes, or wires the login and register buttons to this activity's own
 * onClick. onClick opens LoginActivity or RegisterActivity and leaves this menu on the back stack.
 */
package nl.ixvovel.toonti.me;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;

import nl.ixvovel.toonti.me.data.Functions;

/**
 * Start menu opened by SplashScreen: login or register. A logged-in user goes on to the homepage.
 */
public class MainActivity extends Activity implements OnClickListener{

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);

		//Set orientation to portrait only
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		setContentView(R.layout.main);

		//If already logged in, go to homepage; Back from there leaves the app rather than this menu
		if(Functions.checkLoggedin()){
			Intent i = new Intent(this, HomepageActivity.class);
			startActivity(i);
			finish();
		}else{
			Button loginBtn = (Button) findViewById(R.id.loginBtn);
			Button registerBtn = (Button) findViewById(R.id.registerBtn);
			loginBtn.setOnClickListener(this);
			registerBtn.setOnClickListener(this);
		}
	}

	/**
	 * Dispatches on the clicked view's id and ignores any other id; this screen is not finished,
	 * so Back from login or registration returns here.
	 */
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.loginBtn:
			startActivity(new Intent(this, LoginActivity.class));
			break;
		case R.id.registerBtn:
			startActivity(new Intent(this, RegisterActivity.class));
			break;
		}
	}
}
