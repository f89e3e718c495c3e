/*
 * Fetches the domains that match a search on a background thread and hands the list to the search
 * screen. onPreExecute shows a loading dialog on the UI thread. doInBackground builds the request
 * URL and sends it through ClientAuthentication with the stored credentials. onPostExecute closes
 * the dialog and passes the result to showDomains; the result is null if the request threw.
 */
package nl.ixvovel.toonti.me.tasks;

import android.app.ProgressDialog;
import android.net.Uri;
import android.os.AsyncTask;

import java.util.ArrayList;

import nl.ixvovel.toonti.me.Authentication.ClientAuthentication;
import nl.ixvovel.toonti.me.SearchDomainsActivity;
import nl.ixvovel.toonti.me.data.Constants;
import nl.ixvovel.toonti.me.data.Functions;

import org.json.JSONObject;

public class SearchTask extends AsyncTask<String,Void,ArrayList<JSONObject>> {
	
	private ProgressDialog pd;
	private SearchDomainsActivity sda;
	
	public SearchTask(SearchDomainsActivity a) {
		this.sda = a;
	}
	
	private ArrayList<JSONObject> search(String query, String location, String category) {
		//request domains matching search criteria
		String url = Functions.createQueryUrl("searchDomains");
		// The path order is query, category, location, while execute takes query, location,
		// category. Only the query is percent-encoded, so execute("a b","NL","7") gives
		// .../a%20b/7/NL.
		url += "/"+Uri.encode(query)+"/"+category+"/"+location;
		ArrayList<JSONObject> list = null;
		try {
			list = ClientAuthentication.main(url, Constants.email, Constants.password);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}
	
	@Override
	protected ArrayList<JSONObject> doInBackground(String... params) {
		ArrayList<JSONObject> result = this.search(params[0], params[1], params[2]);
		return result;
	}

	@Override
	protected void onPostExecute(ArrayList<JSONObject> result) {
		super.onPostExecute(result);
		if (pd != null && pd.isShowing())
			pd.dismiss();
		
		sda.showDomains(result);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		pd = new ProgressDialog(sda);
		pd.setMessage("Loading");
		pd.show();
	}

}
