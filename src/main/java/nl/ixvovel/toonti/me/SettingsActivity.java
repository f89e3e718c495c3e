/*
 * Shows the logged-in user's account form, loads it from the server and saves edits back. onCreate
 * checks the login, wires the views and starts an AccountTask with "getData". The public
 * handleAccountData and dataChanged each take a result list of JSON objects whose first entry
 * carries a response code, and handleAccountData fills the form through setData. The fields bday,
 * bmonth and byear hold the birthday with a one-based month; the server data, the date picker and
 * saveData all read or write them. Saving starts an AccountTask with "save", and dataChanged
 * either logs out or reuses handleAccountData.
 */
package nl.ixvovel.toonti.me;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.Html;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;

import nl.ixvovel.toonti.me.data.Constants;
import nl.ixvovel.toonti.me.data.Functions;
import nl.ixvovel.toonti.me.tasks.AccountTask;
import nl.ixvovel.toonti.me.tasks.CachedBitmapDownloaderTask;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsActivity extends Activity implements View.OnClickListener{

	private Button saveBtn;
	private Button backBtn;
	private Button logoutBtn;
	private ImageView avatarView;
	private EditText emailField;
	private EditText birthdayField;
	private EditText passwordField;
	private EditText passwordRepeatField;
	private TextView titleView;
	private TextView nameView;

	/**
	 * Set by saveData before each save request and read by dataChanged to decide whether a
	 * successful save must end the session.
	 */
	private Boolean emailChanged;
	private Boolean passwordChanged;

	private static final int DATE_DIALOG_ID = 0;
	/**
	 * Birthday parts with the month kept as 1 to 12; a zero in any of them counts as unset in
	 * onCreateDialog.
	 */
	private int bday;
	private int bmonth;
	private int byear;

	/**
	 * The Activity calls this only the first time an id is shown and reuses that dialog
	 * afterwards, so the start date is fixed when the picker first opens. The month is lowered by
	 * one because DatePickerDialog months run from 0: a stored March (3) opens as 2. Any id other
	 * than DATE_DIALOG_ID returns null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		int cyear, cmonth, cday;
		if(birthdayField.length() != 0 && byear != 0 && bmonth != 0 && bday != 0) {
			cyear = byear;
			cmonth = bmonth-1;
			cday = bday;
		} else {
			final Calendar c = Calendar.getInstance();
			cyear = c.get(Calendar.YEAR);
			cmonth = c.get(Calendar.MONTH);
			cday = c.get(Calendar.DAY_OF_MONTH);
		}

		Dialog dialog = null;
		switch (id) {
		case DATE_DIALOG_ID:
			dialog =  new DatePickerDialog(this, mDateSetListener,cyear, cmonth, cday);
		}
		return dialog;

	}

	private DatePickerDialog.OnDateSetListener mDateSetListener =
			new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker view, int year,
				int monthOfYear, int dayOfMonth) {
			bday = dayOfMonth;
			// Turns the picker's zero-based month back into 1 to 12, so picking 7 January 1990
			// stores bmonth 1 and shows "7 - 1 - 1990".
			bmonth = monthOfYear+1;
			byear = year;

			String date_selected = new StringBuilder().append(bday)
					.append(" - ").append(bmonth).append(" - ").append(byear)
					.toString();
			birthdayField.setText(date_selected);
		}
	};



	 
	@Override
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.settings);
		
		//Check if user is logged in
		if(Functions.checkLoggedin()){
			// Only a logged-in user gets the views wired and the data fetched; otherwise the view
			// fields stay null and the user is sent to login.
			initialize();
			getAccountData();
		} else {
			Functions.sendToLogin(SettingsActivity.this);
		}
	}

	private void initialize(){
		ActionBar actionBar = getActionBar();
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_HOME);
		actionBar.setCustomView(R.layout.title);
		actionBar.setIcon(R.drawable.back_btn);
		actionBar.setHomeButtonEnabled(true);
		
		saveBtn = (Button) findViewById(R.id.saveBtn);
		logoutBtn = (Button) findViewById(R.id.logoutBtn);
		emailField = (EditText) findViewById(R.id.inputEmail);
		birthdayField = (EditText) findViewById(R.id.inputBirthday);
		passwordField = (EditText) findViewById(R.id.inputPassword);
		passwordRepeatField = (EditText) findViewById(R.id.inputPasswordRepeat);
		nameView = (TextView) findViewById(R.id.nameView);
		titleView = (TextView) findViewById(R.id.topTitle);
		avatarView = (ImageView) findViewById(R.id.userAvatar);
		emailChanged = false;
		passwordChanged = false;

		titleView.setText(R.string.myAccount);
		saveBtn.setOnClickListener(this);
		logoutBtn.setOnClickListener(this);
		birthdayField.setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				if(v == birthdayField) {
					showDialog(DATE_DIALOG_ID);
				}
				// Returning false lets the EditText handle the touch as well, after the date
				// dialog has been asked for.
				return false;
			}
		});
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case android.R.id.home:
			// The back icon in the action bar closes the screen.
			finish();
			handled = true;
			break;
		default:
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	//Get account data
	private void getAccountData(){		
		new AccountTask(SettingsActivity.this).execute("getData");
	}
	
	//Handle account data
	public void handleAccountData(ArrayList<JSONObject> result){
		if(result.size() == 0) {
			noInternet();
		} else {
			try {
				// The first entry holds the response code and the second holds the payload. Codes
				// other than 200, 0 and 401, such as a refused save, show that something went wrong.
				String responseCode = result.get(0).getString("response");
				if(responseCode.equals("200")) {
					JSONObject userData = result.get(1).getJSONObject("User");
					// Html.fromHtml decodes any HTML entities in the name before it is shown as
					// plain text.
					String name = Html.fromHtml(userData.getString("name")).toString();
					String mail = userData.getString("email");
					String birthday = userData.getString("birthday");

					// A JSON null birthday comes back from getString as the text "null". Otherwise
					// "1990-03-07" gives byear 1990, bmonth 3 and bday 7, shown as "7 - 3 - 1990".
					if(!birthday.equals("null")) {
						String[] bdata = birthday.split("-");
						byear = Integer.parseInt(bdata[0]);
						bmonth = Integer.parseInt(bdata[1]);
						bday = Integer.parseInt(bdata[2]);

						birthday = new StringBuilder().append(bday)
								.append(" - ").append(bmonth).append(" - ").append(byear)
								.toString();
					}

					String avatar = Functions.image(userData.getString("avatar"));
					setData(name, mail, birthday, avatar);
				} else if(responseCode.equals("0")) {
					noInternet();
				} else if(responseCode.equals("401")) {
					String title = "Authentication error";
					String message = "Invalid username/password. Please try again";
					showPopup(title, message);
				} else {
					String title = "Something went wrong";
					String message = "Something went wrong. Please try again.";
					showPopup(title, message);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	private void setData(String name, String mail, String birthday, String avatar){
		nameView.setText(name);
		emailField.setText(mail);
		// A "null" birthday leaves the field empty, so saveData will ask for one before saving.
		if(!birthday.equals("null")) {
			birthdayField.setText(birthday);
		}

		// The image view is tagged with the same name that is passed to the download task.
		if (avatar != null) {
	    	avatarView.setTag(name);
	    	CachedBitmapDownloaderTask task = new CachedBitmapDownloaderTask(avatarView, avatar, name, false, getApplicationContext());
	    	task.execute();
	    }
	}

	private void saveData(){
		// Only checked when a new password was typed; an empty password field skips the match
		// test.
		if(passwordField.length() != 0 && !passwordField.getText().toString().equals(passwordRepeatField.getText().toString())) 
		{
			String title = "Password error";
			String message = "Passwords are not the same. Please try again";
			showPopup(title, message);
		}
		else if(birthdayField.length() != 0) {

			// Compared against Constants.email; a change here leads dataChanged to log out after a
			// successful save.
			if(!Constants.email.equals(emailField.getText().toString())) {
				emailChanged = true;
			} else {
				emailChanged = false;
			}

			String newEmail = emailField.getText().toString();
			// Only the month is padded, so 1990, 3 and 7 give "1990-03-7".
			String newBirthday = byear+"-"+(bmonth < 10 ? "0" : "")+bmonth+"-"+bday;
			String newPass; 
			String newPassConfirm;
			if(passwordField.length() != 0) {
				newPass = passwordField.getText().toString();
				newPassConfirm =  passwordRepeatField.getText().toString();
				passwordChanged = true;
			} else {
				// With no new password typed, the current Constants.password is sent in both
				// password slots.
				newPass = Constants.password;
				newPassConfirm = Constants.password;
				passwordChanged = false;
			}

			new AccountTask(SettingsActivity.this).execute("save", newEmail, newBirthday, newPass, newPassConfirm);
		} else {
			String title = "Birthday is missing";
			String message = "Please, enter a birthday";
			showPopup(title, message);
		}
	}

	public void dataChanged(ArrayList<JSONObject> result){
		// A saved change of email or password ends the session through logout. Otherwise the save
		// response redraws the form or shows its error.
		if((passwordChanged || emailChanged) && result.size() > 0 && result.get(0).optString("response").equals("200")){
			Functions.logout(SettingsActivity.this);
		} else {
			// On a 200 code handleAccountData reads a "User" object from the second entry, so the
			// form is redrawn only when the save reply carries one; otherwise the JSONException is
			// printed.
			handleAccountData(result);
		}
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.logoutBtn:
			// Asks for confirmation first; Cancel just closes the dialog.
			new AlertDialog.Builder(this)
			.setTitle("You are logging out. Do you want to continue?")
			.setPositiveButton("Ok",
					new DialogInterface.OnClickListener() {
				public void onClick(
						DialogInterface dialog,
						int whichButton) {
					Functions.logout(SettingsActivity.this);
				}
			})
			.setNegativeButton("Cancel",
					new DialogInterface.OnClickListener() {
				public void onClick(
						DialogInterface dialog,
						int whichButton) {
				}
			}).show();
			break;
		case R.id.saveBtn:
			saveData();
			break;
		}
	}
	
	/**
	 * The OK button has no listener, so it only dismisses the popup.
	 */
	private void showPopup(String title, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton("OK", null);
		builder.show();
	}

	/**
	 * Try again reloads the account data; it does not repeat a save.
	 */
	private void noInternet(){
		new AlertDialog.Builder(this)
		.setTitle(
				"No internet connection")
				.setMessage(
						"Could not connect to the internet. Please try again.")
						.setPositiveButton("Try again",
								new DialogInterface.OnClickListener() {
							public void onClick(
									DialogInterface dialog,
									int whichButton) {
								getAccountData();
							}
						}).show();
	}

}
