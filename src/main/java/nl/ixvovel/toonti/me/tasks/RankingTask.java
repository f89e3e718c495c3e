/*
 * Fetches medal or ranking data for a domain with the stored credentials and passes it to
 * RankingActivity. The first execute argument is both the query name and the routing choice:
 * "getMedal" goes to parseJSON and "getRanking" to parseRanking. The second argument is the domain
 * ID. The progress dialog is attached to the Tabbar.
 */
package nl.ixvovel.toonti.me.tasks;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import java.util.ArrayList;

import nl.ixvovel.toonti.me.Authentication.ClientAuthentication;
import nl.ixvovel.toonti.me.RankingActivity;
import nl.ixvovel.toonti.me.Tabbar;
import nl.ixvovel.toonti.me.data.Constants;
import nl.ixvovel.toonti.me.data.Functions;

import org.json.JSONException;
import org.json.JSONObject;

public class RankingTask extends AsyncTask<String, Void, ArrayList<JSONObject>>{

	private RankingActivity ra;
	private ProgressDialog pd;
	/**
	 * Kept from doInBackground so onPostExecute can pick the handler.
	 */
	private String task;
    private Tabbar tabbar;
	
	public RankingTask(Tabbar tabbar, RankingActivity ra) {
        this.tabbar = tabbar;
		this.ra = ra;
	}

	/**
	 * Appends "/" and the domain ID to the query URL. Any exception is printed, and the empty list
	 * created before the call is returned.
	 */
	private ArrayList<JSONObject> getMedals(String task, String domainID){
		String query = Functions.createQueryUrl(task);
        query += "/"+domainID;
		String email = Constants.email;
		String password = Constants.password;
		
		ArrayList<JSONObject> result = new ArrayList<JSONObject>();
		
		try {
			result = ClientAuthentication.main(query, email, password);
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	@Override
	  protected ArrayList<JSONObject> doInBackground(String... params) {
		ArrayList<JSONObject> result = null;
	    task = params[0];
	    result = getMedals(params[0], params[1]);
	    
	  
	    return result;
	  }

	@Override
	protected void onPostExecute(ArrayList<JSONObject> result) {
		super.onPostExecute(result);
		 if (pd!=null && pd.isShowing()){
		        pd.dismiss();
		  }
	  // For any other task name, the fetched data is not passed to the activity.
	  if(task.equals("getMedal")){
		  ra.parseJSON(result);
	  }
	  else if(task.equals("getRanking")){
		  ra.parseRanking(result);
	  }
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
        pd = new ProgressDialog(tabbar);
		pd.setMessage("Loading");
		pd.show();
	}

}
