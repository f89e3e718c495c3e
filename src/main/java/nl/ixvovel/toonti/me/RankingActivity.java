/*
 * Shows the logged-in user's name, avatar, join date and medal counts, plus a ranked list of
 * users, for the current domain. onCreateView binds the views, then sends a "getMedal" and a
 * "getRanking" request through RankingTask. parseJSON and parseRanking both expect a result list
 * whose first object holds a "response" code as a string and whose second holds the payload. An
 * empty list or code 0 shows a retry dialog that re-sends both requests, and any other non-200
 * code shows a generic error popup. Tapping a ranking row opens MedalActivity with that row's
 * Ranking.
 */
package nl.ixvovel.toonti.me;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import nl.ixvovel.toonti.me.data.Constants;
import nl.ixvovel.toonti.me.data.Functions;
import nl.ixvovel.toonti.me.data.Ranking;
import nl.ixvovel.toonti.me.tasks.CachedBitmapDownloaderTask;
import nl.ixvovel.toonti.me.tasks.RankingTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RankingActivity extends Fragment {

	/**
	 * Filled by parseJSON; a medal view whose key is absent keeps whatever text the layout gives
	 * it.
	 */
	private TextView name, since, diamant, platinum, gold, silver, bronze, honour, visionary;
	private ImageView avatar;
	private ListView listView;
	/**
	 * Replaced with a new adapter each time showRanking runs.
	 */
	private ArrayAdapter<Ranking> adapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.ranking, null);
		

		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// As soon as everything is loaded, we check if the user is logged in. If not, send to back to login page.
		if(Functions.checkLoggedin()){
			// Views must be bound before the requests go out, because both parsers write into
			// these fields; when the user is not logged in they stay null and only the login
			// redirect happens.
			initialize(view);
			getUser();
			getRanking();
		}
		else{
			Functions.sendToLogin(getActivity());
		}		
		return view;
	}


	private void initialize(View view){
		avatar = (ImageView)view.findViewById(R.id.userAvatar);
		name = (TextView)view.findViewById(R.id.nameView);
		since = (TextView)view.findViewById(R.id.sinceView);
		diamant = (TextView)view.findViewById(R.id.diamantText);
		platinum = (TextView)view.findViewById(R.id.platinaText);
		gold = (TextView)view.findViewById(R.id.goldText);
		silver = (TextView)view.findViewById(R.id.silverText);
		bronze = (TextView)view.findViewById(R.id.bronzeText);
		honour = (TextView)view.findViewById(R.id.honourText);
		visionary = (TextView)view.findViewById(R.id.visionaryText);

		listView = (ListView)view.findViewById(R.id.listViewRanking);
	}

	private void getUser(){
		// Arguments are the action name and the domain id converted to a string.
		new RankingTask((Tabbar)getActivity(), RankingActivity.this).execute("getMedal", Integer.toString(Tabbar.getDomainID()));
	}

	public void parseJSON(ArrayList<JSONObject> result){
		try {
			if(result.size() == 0){
				noInternet();
			}
			else{	
				// parseInt throws NumberFormatException on a non-numeric code, which neither catch
				// block handles.
				int responseCode = Integer.parseInt(result.get(0).getString("response"));
				if(responseCode == 200){							
					JSONObject obj = result.get(1);
					JSONObject userdata = obj.getJSONObject("user");
					String image = Functions.image(userdata.getString("avatar"));
					// Only the part before the first space is parsed with "yyyy-MM-dd" and
					// re-emitted as "dd MMMM yyyy", with the full month name in the default
					// locale; a ParseException here skips every view update below.
					String[] splittedDate = userdata.getString("created").split(" ");
					DateFormat INdf = new SimpleDateFormat("yyyy-MM-dd");
					DateFormat OUTdf = new SimpleDateFormat("dd MMMM yyyy");
					String out = OUTdf.format(INdf.parse(splittedDate[0]));

					name.setText(Html.fromHtml(userdata.getString("name")).toString());
					// The same value serves as the view tag and as the key handed to the
					// downloader.
					avatar.setTag(Constants.email);	
					CachedBitmapDownloaderTask task = new CachedBitmapDownloaderTask(avatar, image, Constants.email, false, getActivity().getApplicationContext());
					task.execute();
					since.setText("Member since "+out);

					// getJSONObject throws if "medals" is missing, but by then the name, avatar
					// and date are already set; an empty object skips the medal views.
					if(obj.getJSONObject("medals").length() != 0){
						JSONObject medals = obj.getJSONObject("medals");

						if(medals.has("diamond")){ diamant.setText(medals.getString("diamond")+"x"); }
						if(medals.has("platinum")){ platinum.setText(medals.getString("platinum")+"x"); }
						if(medals.has("gold")){ gold.setText(medals.getString("gold")+"x"); }
						if(medals.has("silver")){ silver.setText(medals.getString("silver")+"x"); }
						if(medals.has("bronze")){ bronze.setText(medals.getString("bronze")+"x"); }
						if(medals.has("honour")){ honour.setText(medals.getString("honour")+"x"); }
						// This response uses the key "visionary-voter", while ranking entries use
						// "visionary".
						if(medals.has("visionary-voter")){ visionary.setText(medals.getString("visionary-voter")+"x"); }
					}
				}
				else if(responseCode == 0){
					noInternet();
				}
				else{
					// Any code other than 200 or 0 ends up here.
					String errorTitle = "Something went wrong";
					String errorMessage = "Something went wrong. Please try again.";
					showPopup(errorTitle, errorMessage);
				}	
			}
		} catch (JSONException e) {
			// Failures are only logged, so the screen stays partly filled.
			e.printStackTrace();			
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}
	
	private void showPopup(String title, String message){
		AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton("OK", null);
		builder.show();	
	}
	
	private void getRanking(){		
		new RankingTask((Tabbar)getActivity(), RankingActivity.this).execute("getRanking", Integer.toString(Tabbar.getDomainID()));	
	}
	
	public void parseRanking(ArrayList<JSONObject> result){

		try{
			if(result.size() == 0){
				noInternet();
				// Return early so result.get(0) is never read from an empty list.
				return;
			}

			int responseCode = Integer.parseInt(result.get(0).getString("response"));

			if(responseCode == 200){
				final ArrayList<Ranking> rankList = new ArrayList<Ranking>();
				JSONArray ranking = result.get(1).getJSONArray("ranking");

				// Every entry needs all seven integer medal keys; one missing key throws
				// JSONException and discards the whole list, so nothing is shown.
				for(int i=0; i < ranking.length(); i++){
					JSONObject currentRankItem = ranking.getJSONObject(i);
					String user = Html.fromHtml(currentRankItem.getString("name")).toString();
					String avatar = Functions.image(currentRankItem.getString("avatar"));

					JSONObject medals = currentRankItem.getJSONObject("medals");
					int diamond = medals.getInt("diamond");
					int platinum = medals.getInt("platinum");
					int gold = medals.getInt("gold");
					int silver = medals.getInt("silver");
					int bronze = medals.getInt("bronze");
					int honour = medals.getInt("honour");
					int visionary = medals.getInt("visionary");

					rankList.add(new Ranking(user, avatar, diamond, platinum, gold, silver, bronze, honour, visionary));
				}			
				showRanking(rankList);
			}
			else if(responseCode == 0){
				noInternet();
			}
			else{
				String errorTitle = "Something went wrong";
				String errorMessage = "Something went wrong. Please try again.";
				showPopup(errorTitle, errorMessage);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}		
	}
	
	private void showRanking(final ArrayList<Ranking> rankList){
		
		// Anonymous adapter builds each row itself instead of relying on ArrayAdapter's default
		// text rendering.
		adapter = new ArrayAdapter<Ranking>(getActivity(), R.layout.ranking_row, rankList){
			public View getView(final int position, View convertView, ViewGroup parent){
				View row = convertView;

				// Recycled rows are reused and only inflated when none is supplied.
				if(row == null){
					row = getActivity().getLayoutInflater().inflate(R.layout.ranking_row, null);
				}

				ImageView thumbnail = (ImageView)row.findViewById(R.id.listViewImage);
				TextView user = (TextView)row.findViewById(R.id.listViewText);
				TextView rankingNumber = (TextView)row.findViewById(R.id.listNumberView);

				// The tag is reset to the row's user name, so a recycled row carries the key of
				// its current entry.
				thumbnail.setTag(rankList.get(position).getUser());
				// A download task starts on every getView call, including when rows are rebound
				// while scrolling.
				CachedBitmapDownloaderTask task = new CachedBitmapDownloaderTask(thumbnail, rankList.get(position).getAvatar(), rankList.get(position).getUser(), false, getContext());
				task.execute();
				user.setText(rankList.get(position).getUser());
				// Rank comes from list position, so the server's order decides it: position 0
				// shows "1.".
				rankingNumber.setText(Integer.toString(position+1)+".");

				row.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent i = new Intent(getActivity(), MedalActivity.class);
						// putExtra needs Ranking to be Serializable or Parcelable for this
						// overload to compile.
						i.putExtra("person", rankList.get(position));
						startActivity(i);
					}
				});
				return row;
			}
		};
		listView.setAdapter(adapter);
	}
	
	/**
	 * Retry re-sends both requests even if only one failed, and each failing parser opens its own
	 * dialog, so two can stack.
	 */
	private void noInternet(){
		new AlertDialog.Builder(getActivity())
		.setTitle("No internet connection")
		.setMessage("Could not connect to the internet. Please try again.")
		.setPositiveButton("Try again", new DialogInterface.OnClickListener() {									
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				getUser();
				getRanking();
			}
		})
		.show();
	}
}
