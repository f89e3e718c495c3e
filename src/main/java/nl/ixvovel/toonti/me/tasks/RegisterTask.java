/*
 * Serves two callers. With a RegisterActivity it creates an account from username, email and
 * password. With the GCM service and a context it registers a device ID with the server. The
 * constructor used decides both the request made in doInBackground and the receiver in
 * onPostExecute. Only the activity path shows a progress dialog.
 */
package nl.ixvovel.toonti.me.tasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import nl.ixvovel.toonti.me.Authentication.PostClientAuthentication;
import nl.ixvovel.toonti.me.RegisterActivity;
import nl.ixvovel.toonti.me.data.Functions;
import nl.ixvovel.toonti.me.gcm.GCMIntentService;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterTask extends AsyncTask<String, Void, Boolean>{

    private RegisterActivity ra;
    private ProgressDialog pd;
    private GCMIntentService gcm;
    private Context myContext;

    public RegisterTask(RegisterActivity ra){
        this.ra = ra;
    }
	public RegisterTask(GCMIntentService gcmIntentService, Context context) {
		this.gcm = gcmIntentService;
		this.myContext = context;
	}
	/**
	 * True only if the first response object's "response" code is 200. Other codes, or a
	 * JSONException, give false.
	 */
	private Boolean createAccount(String ... params) {

		String query = Functions.createQueryUrl("createAccount");
		Map<String, String> values = new HashMap<String, String>();
		values.put("query", query);
		values.put("username", params[0]);
		values.put("email", params[1]);
		values.put("password", params[2]);
		
		
		ArrayList<JSONObject> response;
		Boolean result = false;
		try {
			response = PostClientAuthentication.main(values);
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
    /**
     * Posts the registration ID under "regId". Success needs code 200 in the first object and the
     * text "device saved" in the second object's "response" field. A JSONException leaves the
     * result null, so onServerRegistered can receive null.
     */
    private Boolean registerDevice(String ... params){
    	Boolean result = null;
    	String query = Functions.createQueryUrl("addAndroidDevice");
		Map<String, String> values = new HashMap<String, String>();
		values.put("query", query);
		values.put("regId", params[0]);

		try {
			ArrayList<JSONObject> response = PostClientAuthentication.main(values);
            Log.i("response",response.toString());
			if( response.get(0).getInt("response") == 200 ){
                if( response.get(1).getString("response").equals("device saved")){
                    result = true;
                }else{
                    result = false;
                }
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
        // ra is null for the GCM constructor, so that path always registers the device.
        if(ra != null){
		       return createAccount(params);
        }else{
               return registerDevice(params);
        }


      }

    @Override
    protected void onPostExecute(Boolean response) {
        super.onPostExecute(response);
         if (pd!=null && pd.isShowing()){
                pd.dismiss();
          }
         if( ra != null ){
        	 ra.handleReturnMessage(response);
         }else{
        	 gcm.onServerRegistered(response, myContext);
         }
    }
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // The GCM path has no activity to host a dialog, so none is created and the dismiss check
        // in onPostExecute finds pd null.
        if( ra != null ){
            pd = new ProgressDialog(ra);
            pd.setMessage("Loading");
            pd.show();
        }
    }
	
}
