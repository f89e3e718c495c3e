/*
 * Runs a named subscription request for one domain and refreshes whichever screen started it. Each
 * constructor stores one of three screens. onPreExecute and onPostExecute check them in the same
 * order: suggestions, homepage, search. That way the loading dialog is attached to the same screen
 * that later receives the result.
 */
package nl.ixvovel.toonti.me.tasks;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import nl.ixvovel.toonti.me.Authentication.PostClientAuthentication;
import nl.ixvovel.toonti.me.HomepageActivity;
import nl.ixvovel.toonti.me.SearchDomainsActivity;
import nl.ixvovel.toonti.me.SuggestionsActivity;
import nl.ixvovel.toonti.me.data.Constants;
import nl.ixvovel.toonti.me.data.Functions;

import org.json.JSONException;
import org.json.JSONObject;

public class SubscriptionTask extends AsyncTask<String,Void,ArrayList<JSONObject>> {
	
	private ProgressDialog pd;
	private SuggestionsActivity sa = null;
	private HomepageActivity ha = null;
	private SearchDomainsActivity sda = null;
	
	public SubscriptionTask(SuggestionsActivity a) {
		this.sa = a;
	}
	
	public SubscriptionTask(HomepageActivity a) {
		this.ha = a;
	}
	
	public SubscriptionTask(SearchDomainsActivity a) {
		this.sda = a;
	}
	
	/**
	 * task is the endpoint name passed to createQueryUrl, so this one method serves any
	 * subscription action. The stored credentials and domain_id are posted with it, and a
	 * JSONException leaves the result null.
	 */
	private ArrayList<JSONObject> doTask(String task, String domain_id) {
		//request subscription task for the domain
		String query = Functions.createQueryUrl(task);
		
		Map<String,String> data = new HashMap<String,String>();
		data.put("query", query);
		data.put("email", Constants.email);
		data.put("password",Constants.password);
		data.put("domain_id", domain_id);
		
		ArrayList<JSONObject> result = null;
		try {
			result = PostClientAuthentication.main(data);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	@Override
	protected ArrayList<JSONObject> doInBackground(String... params) {
		// Expects execute(taskName, domainId); with fewer than two parameters this throws.
		ArrayList<JSONObject> result = doTask(params[0], params[1]);
		return result;
	}

	@Override
	protected void onPostExecute(ArrayList<JSONObject> result) {
		super.onPostExecute(result);
		if (pd != null && pd.isShowing())
			pd.dismiss();
		
		// A null result from a failed post is passed on unchanged to the chosen screen's refresh
		// method.
		if (this.sa != null) {
			sa.showSuggestions(result);
		}
		else if (this.ha != null) {
			ha.updateDomains(result);
		}
		else if (this.sda != null) {
			sda.showDomains(result);
		}
		
		
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if (this.sa != null) {
			pd = new ProgressDialog(sa);
		}
		else if (this.ha != null) {
			pd = new ProgressDialog(ha);
		}
		else if (this.sda != null) {
			pd = new ProgressDialog(sda);
		}
		pd.setMessage("Loading");
		pd.show();
	}
	
}
