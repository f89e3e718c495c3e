/*
 * Posts a sendActivation request for one email address and reports the outcome to the login
 * screen. The dialog shown in onPreExecute is closed in onPostExecute, and then
 * handleActivationResult receives the Boolean computed off the UI thread.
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

public class SendActivationTask extends AsyncTask<String,Void,Boolean> {

    private ProgressDialog pd;
	private LoginActivity la;
	
	public SendActivationTask(LoginActivity a) {
		this.la = a;
	}

	private Boolean sendActivation(String... params) {
		//request activation
		Boolean result = null;
		String query = Functions.createQueryUrl("sendActivation");
		Map<String,String> data = new HashMap<String,String>();
		data.put("query", query);
		data.put("email",params[0]);
		JSONObject response;
		try {
			ArrayList<JSONObject> list = PostClientAuthentication.main(data);
			response = list.get(0);
			// Only the first object of the reply is read. A response value of exactly 200 yields
			// true, and any other value, such as 404, yields false.
			int responseValue = response.getInt("response");
			if (responseValue == 200) {
				result = true;
			}
			else {
				result = false;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	@Override
	protected Boolean doInBackground(String... params) {
		Boolean result = sendActivation(params);
		return result;
	}

	@Override
	protected void onPostExecute(Boolean response) {
		super.onPostExecute(response);
		if (pd != null && pd.isShowing())
			pd.dismiss();
		
		la.handleActivationResult(response);
		
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		pd = new ProgressDialog(la);
		pd.setMessage("Loading");
		pd.show();
	}
	
}
