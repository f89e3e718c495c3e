/*
 * Fetches suggestions for the stored account in the background and shows them on the suggestions
 * screen. A loading dialog covers the request from onPreExecute until onPostExecute.
 */
package nl.ixvovel.toonti.me.tasks;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import java.util.ArrayList;

import nl.ixvovel.toonti.me.Authentication.ClientAuthentication;
import nl.ixvovel.toonti.me.SuggestionsActivity;
import nl.ixvovel.toonti.me.data.Constants;
import nl.ixvovel.toonti.me.data.Functions;

import org.json.JSONObject;

public class SuggestionsTask extends AsyncTask<String,Void,ArrayList<JSONObject>>{
	
	private ProgressDialog pd;
	private SuggestionsActivity sa;
	
	public SuggestionsTask(SuggestionsActivity a) {
		this.sa = a;
	}
	
	private ArrayList<JSONObject> getSuggestions() {
		//request suggestions
		String query = Functions.createQueryUrl("suggestions");
		ArrayList<JSONObject> result = null;
		try {
			// Any exception the request throws is printed and leaves result null, which
			// showSuggestions then receives.
			result = ClientAuthentication.main(query,Constants.email, Constants.password);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	@Override
	protected ArrayList<JSONObject> doInBackground(String... params) {
		ArrayList<JSONObject> result = this.getSuggestions();
		return result;
	}

	@Override
	protected void onPostExecute(ArrayList<JSONObject> result) {
		super.onPostExecute(result);
		// Dismiss runs only if the dialog was created and is still visible.
		if (pd != null && pd.isShowing())
			pd.dismiss();
		
		sa.showSuggestions(result);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		pd = new ProgressDialog(sa);
		pd.setMessage("Loading");
		pd.show();
	}

}
