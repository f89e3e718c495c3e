/*
 * Loads the domains the stored account is subscribed to and gives them to the homepage. A loading
 * dialog is shown before the background request and closed after it. Then updateDomains is called
 * with the list, or with null when the request threw.
 */
package nl.ixvovel.toonti.me.tasks;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;

import java.util.ArrayList;

import nl.ixvovel.toonti.me.Authentication.ClientAuthentication;
import nl.ixvovel.toonti.me.HomepageActivity;
import nl.ixvovel.toonti.me.LoginActivity;
import nl.ixvovel.toonti.me.data.Constants;
import nl.ixvovel.toonti.me.data.Functions;

import org.json.JSONObject;

public class SubscribedDomainsTask extends AsyncTask<String,Void,ArrayList<JSONObject>> {
	
	private ProgressDialog pd;
	private HomepageActivity ha;
	
	public SubscribedDomainsTask(HomepageActivity a) {
		this.ha = a;
	}
	
	private ArrayList<JSONObject> getSubscribedDomains() {
		ArrayList<JSONObject> response = null;
		try {
			String query = Functions.createQueryUrl("getSubscribedDomains");
			response = ClientAuthentication.main(query,Constants.email, Constants.password);
		}
		catch (Exception e){
			// Any failure is only logged at debug level under the login screen's tag, and the
			// method then returns null.
			Log.d(LoginActivity.LOG_TAG, "Something went wrong... ",e);
		}

		return response;
	}
	
	@Override
	protected ArrayList<JSONObject> doInBackground(String... params) {
		ArrayList<JSONObject> result = this.getSubscribedDomains();
		return result;
	}

	@Override
	protected void onPostExecute(ArrayList<JSONObject> result) {
		super.onPostExecute(result);
		if (pd != null && pd.isShowing()) {
			try {
				pd.dismiss();
				// Dropping the reference lets the dialog go once it is dismissed. If dismiss
				// throws, the error is swallowed so updateDomains below is still reached.
				pd = null;
			}
			catch (Exception e) {
				//can not stop showing the thing...
			}
		}
		ha.updateDomains(result);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		pd = new ProgressDialog(ha);
		pd.setMessage("Loading");
		pd.show();
	}

}
