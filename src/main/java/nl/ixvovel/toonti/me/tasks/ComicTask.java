/*
 * Runs comic requests for one of several screens, and the constructor used decides which activity
 * gets the result. The contest, archive, review and archive-detail screens either fetch comics
 * with an authenticated GET or, when the first argument is "addVote", post a vote. The entry
 * screen always posts a new comic. The vote flag records which kind ran, so the review screen can
 * route the reply to handleVote or to parseJSON. The progress dialog is built on the Tabbar or,
 * for archive detail, on that activity.
 */
package nl.ixvovel.toonti.me.tasks;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import nl.ixvovel.toonti.me.ArchiveActivity;
import nl.ixvovel.toonti.me.ArchiveDetail;
import nl.ixvovel.toonti.me.Authentication.ClientAuthentication;
import nl.ixvovel.toonti.me.Authentication.PostClientAuthentication;
import nl.ixvovel.toonti.me.ContestActivity;
import nl.ixvovel.toonti.me.EntryActivity;
import nl.ixvovel.toonti.me.ReviewActivity;
import nl.ixvovel.toonti.me.Tabbar;
import nl.ixvovel.toonti.me.data.Constants;
import nl.ixvovel.toonti.me.data.Functions;

import org.json.JSONException;
import org.json.JSONObject;

public class ComicTask extends AsyncTask<String, Void, ArrayList<JSONObject>>{

	/**
	 * Each constructor sets exactly one of these activity fields, and doInBackground and
	 * onPostExecute test them in a fixed order.
	 */
	private ContestActivity ca = null;
	private ArchiveActivity aa = null;
	private EntryActivity ea = null;
	private ReviewActivity ra = null;
	private ArchiveDetail ad = null;
	private Tabbar tabbar = null;
	private Boolean vote = false;

	private ProgressDialog pd;
	
	public ComicTask(ArchiveDetail ArchiveDetail){
		this.ad = ArchiveDetail;

	}
	public ComicTask(Tabbar tb, ContestActivity activity){
		this.tabbar = tb;
		this.ca = activity;

	}
	
	public ComicTask(Tabbar tb, ArchiveActivity aa){
		this.tabbar = tb;
		this.aa = aa;

	}
	
	public ComicTask(Tabbar tb, EntryActivity ea){
		this.tabbar = tb;
		this.ea = ea;
	}
	
	public ComicTask(Tabbar tb, ReviewActivity ra){
		this.tabbar = tb;
		this.ra = ra;
		
	}
	/**
	 * Builds the URL from the task name and the domain ID. "getArchive" adds a page size of 20 and
	 * the page number, and "getActiveComicEntries" adds "/5/". For example, getArchive with domain
	 * 3 and page 2 gives the base URL plus "/3/20/2". On an exception the empty list created here
	 * is returned.
	 */
	private ArrayList<JSONObject> getComic(String task, Integer domainID, Integer page){
		String query = Functions.createQueryUrl(task);
		    	query += "/"+domainID;
		    	query += (task.equals("getArchive")) ? "/"+20+"/"+page : "";
		    	query += (task.equals("getActiveComicEntries")) ? "/5/" : "";
		    	
		Log.d("Query!", query);
		ArrayList<JSONObject> result = new ArrayList<JSONObject>();
			try {
				result = ClientAuthentication.main(query, Constants.email, Constants.password);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
	}
	
	/**
	 * params must be, in order: query name, domain ID, comic ID, content and svg. A JSONException
	 * gives null.
	 */
	private ArrayList<JSONObject> addComic(String ... params){
		String query = Functions.createQueryUrl(params[0]);
		Map<String,String> values = new HashMap<String,String>();
		values.put("query", query);
		values.put("domainId", params[1]);
		values.put("comicId", params[2]);
		values.put("content", params[3]);
		values.put("svg", params[4]);
		
		ArrayList<JSONObject> result = null;
		try {
			result = PostClientAuthentication.main(values);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * params must be, in order: "addVote", domain ID, comic entry ID and vote value. A
	 * JSONException gives null.
	 */
	private ArrayList<JSONObject> addVote(String ... params) {
		String query = Functions.createQueryUrl(params[0]);
		Map<String,String> values = new HashMap<String,String>();
		values.put("query", query);
		values.put("domainId", params[1]);
		values.put("comicEntryId", params[2]);
		values.put("voteValue", params[3]);
		
		ArrayList<JSONObject> result = null;
		try {
			result = PostClientAuthentication.main(values);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	@Override
	  protected ArrayList<JSONObject> doInBackground(String... params) {
		ArrayList<JSONObject> comic = null;
	    if( ca != null || aa != null || ra != null || ad != null ){
	    	if( params[0].equals("addVote") ){
	    		comic = addVote(params);
                this.vote = true;
	    	}else{
	    		// The page defaults to 1 unless exactly three arguments are given. params[1], and
	    		// params[2] when present, must parse as integers.
	    		comic = getComic( params[0], Integer.parseInt( params[1] ), (params.length == 3) ? Integer.parseInt(params[2]) : 1);
                this.vote = false;
	    	}
	    }
	    else if( ea != null ){
	    	comic = addComic(params);
	    }
	    return comic;
	  }

	@Override
	protected void onPostExecute(ArrayList<JSONObject> comic) {
		super.onPostExecute(comic);
		 if (pd!=null && pd.isShowing()){
		        pd.dismiss();
		  }
		if( ca != null ){
			ca.parseJSON(comic);
		}
		else if( aa != null ){
			aa.parseJSON(comic);
		}
		else if( ea != null ){
			ea.handleResponse(comic);
		}
		else if( ra != null ){
            // The flag was set in doInBackground, which finishes before this callback runs.
            if(this.vote){
                ra.handleVote(comic);
            }else{
                ra.parseJSON(comic);
            }

		}
		else if( ad != null ){
			ad.parseComics(comic);
		}
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// A Tabbar takes precedence; ArchiveDetail tasks have no Tabbar, so they use the activity
		// itself.
		if( tabbar != null ){
			pd = new ProgressDialog(tabbar);
		} else if (ad != null ){
			pd = new ProgressDialog(ad);
		}		
		pd.setMessage("Loading");
	}

}
