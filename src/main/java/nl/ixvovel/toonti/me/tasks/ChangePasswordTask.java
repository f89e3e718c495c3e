/*
 * Sends a "lostPassword" request for the email given as the first execute argument. The outcome
 * goes to LoginActivity.handlePasswordStatus, with a progress dialog shown around the call.
 */
package nl.ixvovel.toonti.me.tasks;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import nl.ixvovel.toonti.me.Authentication.PostClientAuthentication;
import nl.ixvovel.toonti.me.LoginActivity;
import nl.ixvovel.toonti.me.data.Functions;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangePasswordTask extends AsyncTask<String, Void, Boolean>{

	private LoginActivity la;
	private ProgressDialog pd;

	public ChangePasswordTask(LoginActivity la){
		this.la = la;
	}

	/**
	 * True when the first response object's "response" code is 200, false for any other code. If
	 * parsing throws a JSONException the result stays null, so the activity can receive true,
	 * false or null.
	 */
	private Boolean changePassword(String email){
		Boolean result = null;
		String query = Functions.createQueryUrl("lostPassword");
		Map<String, String> values = new HashMap<String, String>();
		values.put("query", query);
		values.put("email", email);

		try {
			ArrayList<JSONObject> response = PostClientAuthentication.main(values);
			if( response.get(0).getInt("response") == 200 ){
				result = true;
			}else{
				result = false;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return result;
	}

	@Override
	  protected Boolean doInBackground(String... params) {
	    Boolean response = changePassword(params[0]);

	    return response;
	  }
	
	@Override
	protected void onPostExecute(Boolean response) {
		super.onPostExecute(response);
		 if (pd!=null && pd.isShowing()){
		        pd.dismiss();
		  }
		// Runs on the UI thread after the dialog has been dismissed.
		la.handlePasswordStatus(response);
	}
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		pd = new ProgressDialog(la);
		pd.setMessage("Loading");
		pd.show();
	}


	
}
