/*
 * Loads or saves the signed-in user's account on a background thread for SettingsActivity. The
 * first execute argument picks the operation: "getData" fetches the account with the stored
 * credentials, and "save" posts the four arguments after it as an edit. A progress dialog is shown
 * before the work and dismissed after it. The task string stored in doInBackground then decides,
 * on the UI thread, whether the result goes to handleAccountData or to dataChanged.
 */
package nl.ixvovel.toonti.me.tasks;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import nl.ixvovel.toonti.me.Authentication.ClientAuthentication;
import nl.ixvovel.toonti.me.Authentication.PostClientAuthentication;
import nl.ixvovel.toonti.me.SettingsActivity;
import nl.ixvovel.toonti.me.data.Constants;
import nl.ixvovel.toonti.me.data.Functions;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountTask extends AsyncTask<String, Void, ArrayList<JSONObject>>{

	private SettingsActivity sa;
	/**
	 * Written in doInBackground and read back in onPostExecute to route the result.
	 */
	private String task;
	private ProgressDialog pd;

	public AccountTask(SettingsActivity sa){
		this.sa = sa;
	}
	
	/**
	 * Sends the authenticated "getMyAccount" query with the credentials held in Constants. Any
	 * exception is printed and yields null, which is passed to the activity unchanged.
	 */
	private ArrayList<JSONObject> getData(){
		ArrayList<JSONObject> result = null;
		try {
			String query = Functions.createQueryUrl("getMyAccount");
			String email = Constants.email;
			String password = Constants.password;
			
			result = ClientAuthentication.main(query, email, password);
            System.out.println(result);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Posts an "editAccount" request, sending passwordConfirm under the key "password_again". A
	 * JSONException leaves the result null.
	 */
	private ArrayList<JSONObject> setData(String email, String birthday, String password, String passwordConfirm){
		ArrayList<JSONObject> result = null;
		String query = Functions.createQueryUrl("editAccount");
		
		Map<String, String> values = new HashMap<String, String>();
		values.put("query", query);
		values.put("email", email);
		values.put("birthday", birthday);
		values.put("password", password);
		values.put("password_again", passwordConfirm);
		try {
			result = PostClientAuthentication.main(values);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	@Override
	  protected ArrayList<JSONObject> doInBackground(String... params) {
		ArrayList<JSONObject> result = null;
	    task = params[0];
	    
	 
	    if( task.equals("getData") ){
	    	result = getData();
	    }else if( params[0].equals("save") ){
	    	// "save" needs params[1] to params[4] in the order email, birthday, password,
	    	// confirmation.
	    	result = setData(params[1], params[2], params[3], params[4]);
	    }

	    return result;
	  }

	@Override
	protected void onPostExecute(ArrayList<JSONObject> response) {
		super.onPostExecute(response);
		 if (pd!=null && pd.isShowing()){
		      // A failure while dismissing is ignored so the result still reaches the activity.
		      try {
		        
				pd.dismiss();
				pd = null;
			  } catch (Exception e) {
				  // Do nothing
			  }
		    }   
		if(task.equals("getData")){
    		sa.handleAccountData(response);
    	}else{
    		sa.dataChanged(response);
    	}
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		pd = new ProgressDialog(sa);
		pd.setMessage("Loading");
		pd.show();
	}

}
