/*
 * Logs in with the first two execute arguments as email and password. The server reply is turned
 * into a list of strings by Functions.getResponseCode, and that list goes to
 * LoginActivity.handleLoginStatus while a progress dialog is shown and then dismissed.
 */
package nl.ixvovel.toonti.me.tasks;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;

import nl.ixvovel.toonti.me.Authentication.ClientAuthentication;
import nl.ixvovel.toonti.me.LoginActivity;
import nl.ixvovel.toonti.me.data.Functions;

import org.json.JSONObject;

public class LoginTask extends AsyncTask<String, Void, ArrayList<String>>{

	private LoginActivity la;
	private ProgressDialog pd;

	public LoginTask(LoginActivity la){
		this.la = la;
	}

	/**
	 * Starts from an empty list, so any failure gives the activity an empty list instead of null.
	 * An IOException is logged as an error, and any other exception at debug level.
	 */
	private ArrayList<String> getLoginData(String ... params){
		ArrayList<String> result = new ArrayList<String>();
		try {
			String query = Functions.createQueryUrl("login");
			ArrayList<JSONObject> response = ClientAuthentication.main(query, params[0], params[1]);
			result = Functions.getResponseCode(response);
		} catch (IOException e) {
			Log.e(LoginActivity.LOG_TAG, "IOException", e);
		} catch (Exception e) {
			Log.d(LoginActivity.LOG_TAG, "Something went wrong... ", e);
		}
		return result;
	}

	@Override
	  protected ArrayList<String> doInBackground(String... params) {

	    ArrayList<String> responseStatus = getLoginData(params);
	    
	    return responseStatus;
	  }
	
	@Override
	protected void onPostExecute(ArrayList<String> responseStatus) {
		super.onPostExecute(responseStatus);
		 if (pd!=null && pd.isShowing()){
		        pd.dismiss();
		  }
		la.handleLoginStatus(responseStatus);
	}
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		pd = new ProgressDialog(la);
		pd.setMessage("Loading");
		pd.show();
	}


	
}
