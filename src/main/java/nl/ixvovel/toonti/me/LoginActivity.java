/*
 * Collects an e-mail address and password, checks them locally and sends them to LoginTask, which
 * reports back through handleLoginStatus. On success the credentials go to private
 * SharedPreferences and Constants, the device is registered for GCM push messages, and
 * HomepageActivity opens. Two dialogs pass a typed address to ChangePasswordTask or
 * SendActivationTask, and their results arrive in handlePasswordStatus and handleActivationResult.
 * The activation button appears only after the server reports an inactive account. The offline
 * dialog retries with the last submitted credentials.
 */
package nl.ixvovel.toonti.me;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.Editable;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gcm.GCMRegistrar;

import java.util.ArrayList;

import nl.ixvovel.toonti.me.data.Constants;
import nl.ixvovel.toonti.me.data.Functions;
import nl.ixvovel.toonti.me.tasks.ChangePasswordTask;
import nl.ixvovel.toonti.me.tasks.LoginTask;
import nl.ixvovel.toonti.me.tasks.SendActivationTask;

public class LoginActivity extends Activity implements OnClickListener{
	
	public static final String LOG_TAG = null;
	private EditText emailInput;
	private EditText passwordInput;
	private String email;
	private String password;
	private Button loginBtn;
	private Button forgotPasswordBtn;
	private TextView title;
	private Button activationBtn;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);		
		
		//Set orientation to portrait only
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		setContentView(R.layout.login);
		
		//If already logged in, go to homepage
		if(Functions.checkLoggedin()){
			Intent i = new Intent(this, HomepageActivity.class);
			startActivity(i);			
			finish();
		}else{
			initialize();
		}
	}
	
	private void initialize(){	
		ActionBar actionBar = getActionBar();
		actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);  
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setCustomView(R.layout.title);
		actionBar.setIcon(R.drawable.back_btn);
		actionBar.setHomeButtonEnabled(true);
		
		title = (TextView) findViewById(R.id.topTitle);
		title.setText("Login");
				
		//Get input fields
		emailInput = (EditText) findViewById(R.id.inputEmail);
		passwordInput = (EditText) findViewById(R.id.inputPassword);
		
		//Get buttons
		loginBtn = (Button) findViewById(R.id.loginBtn);
		forgotPasswordBtn = (Button) findViewById(R.id.forgotPasswordBtn);
		activationBtn = (Button) findViewById(R.id.activateButton);
		
		//Set onclicklistener
		loginBtn.setOnClickListener(this);
		forgotPasswordBtn.setOnClickListener(this);
		activationBtn.setOnClickListener(this);
		
		//Get last filled in email and password if not empty
		emailInput.setText(Constants.email);
		passwordInput.setText(Constants.password);
	}
	
	public void onClick(View v) {
		
		switch(v.getId()){
		case R.id.loginBtn:
			// The e-mail format is checked before the password, so only the first problem is
			// reported. The password may be any non-empty text.
			if(Functions.validateEmail(emailInput.getText().toString())){
				if(passwordInput.length() != 0){				
					login();
				}else{
					String title = "Empty field";
					String message = "Fill in your password";
					showPopup(title, message);
				}
			}else{
				String title = "E-mail error";
				String message = "Not a valid e-mail address";
				showPopup(title, message);
			}
			break;
			
		case R.id.forgotPasswordBtn:
			// The dialog's own EditText holds the address, and Cancel only dismisses the dialog.
			final EditText input = new EditText(this);
			
			new AlertDialog.Builder(this)
            .setTitle("Retrieve password")
            .setMessage("Enter your e-mail address")
            .setView(input)
            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                Editable value = input.getText(); 
                changePassword(value);
            }
            }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {

                }
            }).show();        
			break;
			
		case R.id.activateButton:
			// This local EditText shadows the emailInput field, so the dialog below reads the
			// address typed into the dialog, not into the login form.
			final EditText emailInput = new EditText(this);
			
			new AlertDialog.Builder(this)
            .setTitle("Activation mail")
            .setMessage("Enter your e-mail address")
            .setView(emailInput)
            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                Editable value = emailInput.getText(); 
                sendActivationMail(value);
            }
            }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {

                }
            }).show();        
			break;
		}	
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Unlike the homepage, the home icon here returns to MainActivity and clears the
                // activities above it.
                Intent intent = new Intent(this, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                handled = true;
                break;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }
	
	private void login(){
		// Kept in fields because handleLoginStatus stores them on success and noInternet sends
		// them again on retry.
		email = emailInput.getText().toString();
		password = passwordInput.getText().toString();
		
		new LoginTask(this).execute(email, password);
	}
	
	/**
	 * response holds numeric strings: index 0 is the status code and, for 401, index 1 is the
	 * error sub code. A non-numeric entry makes parseInt throw. An empty list means the task got
	 * no answer. Codes other than 200, 401 and 0 show nothing.
	 */
	public void handleLoginStatus(ArrayList<String> response){
		if(response.size() == 0 ){
			String errorTitle = "No internet Connection";
			String errorMessage = "Could not connect to the internet. Please try again.";
			
			showPopup(errorTitle, errorMessage);	
		}else{			
			int responseCode = Integer.parseInt(response.get(0));
			
			//Depending on the responseCode do stuff
			switch (responseCode) {

				case 200:	//request was ok
					// commit writes the preferences synchronously before moving on.
					SharedPreferences settings = getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE);
			        SharedPreferences.Editor editor = settings.edit();
			        editor.putString("email", email);
			        editor.putString("password", password);

			        editor.commit();
			        
			        //Set global variables
			        Constants.email = email;
			        Constants.password = password;
					
					//Register for push notifications
					final String regId;
			    	// checkDevice confirms the device can use GCM before any registration id is
			    	// read.
			    	GCMRegistrar.checkDevice(this);
			        
			    	regId = GCMRegistrar.getRegistrationId(this);

			        // A device without a stored registration id registers with
			        // Constants.SENDER_ID. A device that already has one only has its server
			        // registration state checked.
			        if (regId.equals("")) {
			          // Register the device with GCM
			          GCMRegistrar.register(this, Constants.SENDER_ID);
			        } else {
			          // Device is already registered on GCM, check server.
			          GCMRegistrar.isRegisteredOnServer(this);
			        }
	
					// This activity is not finished here, so Back from the homepage returns to the
					// login screen.
					Intent i = new Intent(this, HomepageActivity.class);
					startActivity(i);
					break;
				case 401:	//unauthorized
					int errorCode = Integer.parseInt(response.get(1));
					
					// Sub code 2 reveals the activation button instead of a popup, and other sub
					// codes show no message.
					switch(errorCode){
					case 1:	//account information wrong
						String errorTitle = "Account information not correct";
						String errorMessage = "The account information is not correct. Please try again.";
						
						showPopup(errorTitle, errorMessage);
						break;
					case 2:	//account not activated
						showActivationBtn();
						break;
					}
					
					break;
				case 0:	//Offline
					// Offline gets a retry dialog, rather than the plain popup shown for an empty
					// response.
					noInternet();
					break;
			}
		}
	}
	
	private void showPopup(String title, String message){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton("OK", null);
        builder.show();
	}

	private void changePassword(Editable value){
		// The address is passed on without the format check used for login.
		String email = value.toString();
		
		new ChangePasswordTask(this).execute(email);
	}
	
	/**
	 * true means the reset mail was sent; false is shown to the user as an unknown address.
	 */
	public void handlePasswordStatus(Boolean response){
		String title = "";
		String message = "";
		
		if(response){
			title = "Check your email";
			message = "The information to reset your password has been sent to your e-mail";
		}else{
			title = "E-mail address unknown";
			message = "Your e-mail address is not known";
		}
		
		showPopup(title, message);
	}

	private void showActivationBtn(){
		// The keyboard is hidden first so it does not cover the newly shown activation button.
		InputMethodManager inputManager = (InputMethodManager)	
										  getSystemService(Context.INPUT_METHOD_SERVICE); 
		inputManager.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(),  
			    InputMethodManager.HIDE_NOT_ALWAYS); 
		
		activationBtn.setVisibility(View.VISIBLE);
	}
	
	private void sendActivationMail(Editable value){
		String email = value.toString();
		new SendActivationTask(this).execute(email);
	}
	
	public void handleActivationResult(Boolean result){
		// The button is hidden only when the mail was sent, so a failed attempt can be tried
		// again.
		if(result){
			//Hide activation btn, show Alert message
			activationBtn.setVisibility(View.GONE);			
			String title = "activation e-mail send";
			String message = "The activation e-mail is send to your e-mail address. Check you e-mail.";
			showPopup(title, message);
		}else{
			String title = "e-mail error";
			String message = "This e-mail address is not known. Please try again.";
			showPopup(title, message);
		}
	}
	
	private void noInternet(){
		new AlertDialog.Builder(this)
        .setTitle("No internet connection")
        .setMessage("Could not connect to the internet. Please try again.")
        .setPositiveButton("Try again", new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int whichButton) {
        	// Retries with the credentials from the last login call, not with whatever is in the
        	// form now.
        	new LoginTask(LoginActivity.this).execute(email, password);
        	}
        }).show(); 
	}
}
