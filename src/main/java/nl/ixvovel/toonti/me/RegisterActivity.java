/*
 * Collects a username, e-mail address and password, and starts a RegisterTask only when none of
 * the three is blank after trimming and the address passes Functions.validateEmail.
 * handleReturnMessage takes the registration outcome and either shows a dialog whose button opens
 * the login screen or shows an error popup. Every error path sets errorTitle and errorMessage and
 * then calls showPopup, which displays and then clears them, so the two fields must be set before
 * each showPopup call.
 */
package nl.ixvovel.toonti.me;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import nl.ixvovel.toonti.me.data.Functions;
import nl.ixvovel.toonti.me.tasks.RegisterTask;

public class RegisterActivity extends Activity implements View.OnClickListener{
    
	private EditText usernameTxt;
	private EditText emailTxt;
	private EditText passwordTxt;
	private String errorTitle;
	private String errorMessage;
	private Button registerBtn;
	private Button termsBtn;
	private TextView title;
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The register screen is locked to portrait.
        setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.register);        
        initialize();
    }
    
    /**
    * look for and init all the elements in the layout.
    */
    private void initialize() {
    	ActionBar actionBar = getActionBar();
	    actionBar.setHomeButtonEnabled(true);
	    actionBar.setDisplayShowHomeEnabled(true);
	    // setDisplayOptions replaces the whole option set with only show-home and show-custom, so
	    // the title comes from the custom R.layout.title view set next.
	    actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_CUSTOM);
	    actionBar.setCustomView(R.layout.title); 
	    actionBar.setIcon(R.drawable.back_btn);
	    actionBar.setHomeButtonEnabled(true);
	    
	    // topTitle is part of the custom action bar view, so this lookup only finds it after
	    // setCustomView has inflated that layout.
	    title = (TextView) findViewById(R.id.topTitle);
	    title.setText("Create account");
    	registerBtn = (Button) findViewById(R.id.registerBtn);
    	termsBtn = (Button) findViewById(R.id.termsBtn);
   
    	usernameTxt = (EditText) findViewById(R.id.inputUsername);
    	emailTxt = (EditText) findViewById(R.id.inputEmail);
    	passwordTxt = (EditText) findViewById(R.id.inputPassword);
    	
    	registerBtn.setOnClickListener(this);
    	termsBtn.setOnClickListener(this);
    }
    
    /**
     * handles logic when back button of the action bar is pressed.
     */
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
    
	    switch (item.getItemId()) {
	    case android.R.id.home:
	        Intent intent = new Intent(this, MainActivity.class);
	        // CLEAR_TOP removes every activity above an existing MainActivity instance, including
	        // this screen, instead of stacking another copy.
	        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        startActivity(intent);
	        result = true;
	        break;
	    default:
	    	result = super.onOptionsItemSelected(item);
	    	break;
	    }	   
	    return result;
	}
    
    /**
    * @see	android.view.View.OnClickListener#onClick(android.view.View)
    */
	public void onClick(View v) {
		
		switch(v.getId()){
			case R.id.registerBtn:
				// The register button only validates here; the request is sent from
				// checkInputValues when the checks pass.
				checkInputValues();
				break;
			case R.id.termsBtn:
				Intent i = new Intent(this, Agreement.class);
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
				break;
		}
	}

	/**
    * After input values are checked, it sends the values to the server to create the user.
    */
	private void checkInputValues() {
		
        // Blank means empty after trimming, so a field holding only spaces, such as "   ", fails
        // this check and shows the "Empty field" popup.
        if(!usernameTxt.getText().toString().trim().equals("") && !emailTxt.getText().toString().trim().equals("") && !passwordTxt.getText().toString().trim().equals("")){
			if (Functions.validateEmail(emailTxt.getText().toString())) {
				String username = usernameTxt.getText().toString();
				String email = emailTxt.getText().toString();
				String password	= passwordTxt.getText().toString();
				// The values sent are the untrimmed text, and the task runs asynchronously, so
				// nothing after this call waits for the server.
				new RegisterTask(this).execute(username, email, password);
			} else {
				errorTitle = "E-mail error";
				errorMessage = "Not a valid e-mail address";
				showPopup();
			}
		} else {			
			errorTitle = "Empty field";
			errorMessage = "All fields are required, please try again.";
			showPopup();
		}
	   
	}
	
	/**
    * show the error message in an AlertDialog.
    */
	private void showPopup() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle(errorTitle);
		alertDialogBuilder.setMessage(errorMessage);
		alertDialogBuilder.setPositiveButton("OK",null);
		alertDialogBuilder.show();
		// Clearing after show means a popup shown without first setting both fields has no title
		// or message.
		errorTitle = null;
		errorMessage = null;
		
	}

	/**
    * show the correct alert depending on how the server responses.
    */
	public void handleReturnMessage(Boolean status){
		// Unboxing the Boolean means a null status throws NullPointerException; true shows success
		// and false is reported as a duplicate e-mail address or username.
		if(status){
			//user created
			new AlertDialog.Builder(this)
			.setTitle("Account created")
			.setMessage("Your account is created. Please check your e-mail to confirm.")
			.setPositiveButton("Ok",new DialogInterface.OnClickListener() {    						
		    	public void onClick(DialogInterface dialog, int whichButton){
    	    		// Login is reached only through the OK button of the success dialog.
    	    		goToLogin();
		    	}
			})
			.show();
			
		}else{
			//user not created
			errorTitle = "Registration error";
			errorMessage = "E-mail or username already excists, please try again.";
			showPopup();
		}
	}
	
	private void goToLogin(){
		// No flags are set, so this screen stays on the back stack under LoginActivity.
		Intent i = new Intent(this, LoginActivity.class);
		startActivity(i);
	}
	
    
}
