/*
 * Fetches the agreement through an "agreement" query in the background, with a progress dialog
 * shown over the Agreement activity. The resulting JSON list is handed to showAgreement on the UI
 * thread.
 */
package nl.ixvovel.toonti.me.tasks;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import java.util.ArrayList;

import nl.ixvovel.toonti.me.Agreement;
import nl.ixvovel.toonti.me.Authentication.ClientAuthentication;
import nl.ixvovel.toonti.me.data.Functions;

import org.json.JSONObject;

public class AgreementTask extends AsyncTask<String, Void, ArrayList<JSONObject>>{

	private Agreement agreement;
	private ProgressDialog pd;
	
	public AgreementTask(Agreement agreement){
		this.agreement = agreement;
	}
	private ArrayList<JSONObject> getAgreement(){
		String url = Functions.createQueryUrl("agreement");

        ArrayList<JSONObject> result = null;
		try {
			// Called with the URL only and no stored credentials. Any exception is printed, and
			// null is then passed to showAgreement.
			result = ClientAuthentication.main(url);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	@Override
	  protected ArrayList<JSONObject> doInBackground(String... params) {
		ArrayList<JSONObject> result = getAgreement();
	    return result;
	  }

	@Override
	protected void onPostExecute(ArrayList<JSONObject> result) {
		super.onPostExecute(result);
		 if (pd!=null && pd.isShowing()){
		        pd.dismiss();
		  }
	  agreement.showAgreement(result);
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		pd = new ProgressDialog(agreement);
		pd.setMessage("Loading");
		pd.show();
	}
}
