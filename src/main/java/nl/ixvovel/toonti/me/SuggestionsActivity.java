/*
 * Lists random domain suggestions and lets the user subscribe or unsubscribe each one.
 * getSuggestions clears the stored suggestions and starts a SuggestionsTask. The public
 * showSuggestions takes a result list whose first entry holds a response code and whose second
 * holds a "domains" array. When the stored suggestions are empty the array becomes the suggestion
 * list; otherwise a non-empty array replaces the shared Constants.subscribedDomains. Each row of
 * the list checks its domain id against that shared list to pick the subscribe or the unsubscribe
 * button.
 */
package nl.ixvovel.toonti.me;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import nl.ixvovel.toonti.me.data.Constants;
import nl.ixvovel.toonti.me.data.Domain;
import nl.ixvovel.toonti.me.data.Functions;
import nl.ixvovel.toonti.me.tasks.CachedBitmapDownloaderTask;
import nl.ixvovel.toonti.me.tasks.SubscriptionTask;
import nl.ixvovel.toonti.me.tasks.SuggestionsTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SuggestionsActivity extends Activity implements View.OnClickListener{

	private SuggestionsActivity activity;
	private TextView title;
	private Button moreSuggestionsBtn;
	private JSONArray suggestions;
	private ListView listView;
	private ArrayAdapter<Domain> adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.suggestions);

		if(Functions.checkLoggedin()){
			initialize();
			getSuggestions();
		} else {
			Functions.sendToLogin(SuggestionsActivity.this);
		}
	}

	private void initialize(){
		activity = this;

		ActionBar actionBar = getActionBar();
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_HOME);
		actionBar.setCustomView(R.layout.title);
		actionBar.setIcon(R.drawable.back_btn);
		actionBar.setHomeButtonEnabled(true);

		title = (TextView) findViewById(R.id.topTitle);
		title.setText("Random suggestions");
		
		moreSuggestionsBtn = (Button) findViewById(R.id.moreSuggestionsBtn);
		moreSuggestionsBtn.setOnClickListener(this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			handled = true;
			break;
		default:
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	private void getSuggestions(){
		// Resetting to null makes the next successful result be taken as the suggestion list, not
		// as the subscribed domains.
		suggestions = null;
		new SuggestionsTask(SuggestionsActivity.this).execute();
	}

	public void showSuggestions(ArrayList<JSONObject> result) {	
		try {
			if (result.size() > 0) {
				if(result.get(0).getString("response").equals("200")){
					// Suggestions stay as stored while this field is set; only a null field takes
					// a new list.
					if(suggestions == null) {
						suggestions = result.get(1).getJSONArray("domains");
					}
					else if(result.get(1).getJSONArray("domains").length() != 0) {
						System.out.println("domainslist"+result.get(1).getJSONArray("domains"));
						JSONArray domains = result.get(1).getJSONArray("domains");
						Constants.subscribedDomains.clear();

						for (int i = 0; i < domains.length(); i++) {
							JSONObject domain = result.get(1).getJSONArray("domains").getJSONObject(i);
							Constants.subscribedDomains.add(new Domain(domain.getInt("id"), domain.getString("name"), Functions.image(domain.getString("logo"))));
						}
					} 
					
					// The rows are rebuilt from the stored suggestions on every successful call,
					// and a new adapter is set on the list.
					final ArrayList<Domain> suggestionsList = new ArrayList<Domain>();

					for (int i = 0; i < suggestions.length(); i++) {
						JSONObject domain = suggestions.getJSONObject(i);
						suggestionsList.add(new Domain(domain.getInt("id"), domain.getString("name"), Functions.image(domain.getString("logo"))));
					}

					adapter = new ArrayAdapter<Domain>(this, R.layout.list_row, suggestionsList){
						@Override
						public View getView(final int position, View convertView, ViewGroup parent) {
							View row;
							
							// A recycled row is reused, so its buttons are reset below on every
							// call.
							if (convertView == null) {
			                    row = getLayoutInflater().inflate(R.layout.list_row, null);
			                } else {
			                    row = convertView;
			                }
							final ImageView thumbnail = (ImageView) row.findViewById(R.id.listViewImage);
							TextView domainTitle = (TextView) row.findViewById(R.id.listViewText);

							thumbnail.setTag(suggestionsList.get(position).getTitle());
							// A new download task starts each time a row is drawn, with the title
							// used both as the tag and as the task's name.
							CachedBitmapDownloaderTask task = new CachedBitmapDownloaderTask(thumbnail, suggestionsList.get(position).getImage(), suggestionsList.get(position).getTitle(), false, getContext());
							task.execute();
							domainTitle.setText(suggestionsList.get(position).getTitle());
							
							ImageButton subscribeBtn = (ImageButton) row.findViewById(R.id.subscribeBtn);
							ImageButton unsubscribeBtn = (ImageButton) row.findViewById(R.id.unsubscribeBtn);
							
							// Scans the subscribed list by id; with an empty list every suggestion
							// gets the subscribe button.
							if(Constants.subscribedDomains.size() > 0) {
								boolean found = false;
								
								for(int i = 0; i < Constants.subscribedDomains.size(); i++){
									if(Constants.subscribedDomains.get(i).getId() == suggestionsList.get(position).getId()) 
									{
										found = true;
									}
								}
								
								if(!found){
									showSubscribeBtn(subscribeBtn, unsubscribeBtn, Integer.toString(suggestionsList.get(position).getId()));
								} else {
									showUnsubscribeBtn(subscribeBtn, unsubscribeBtn, Integer.toString(suggestionsList.get(position).getId()));
								}
							} else {
								showSubscribeBtn(subscribeBtn, unsubscribeBtn, Integer.toString(suggestionsList.get(position).getId()));
							}

							return (row);
						}
					};
					listView = (ListView) findViewById(R.id.suggestionsList);
					listView.setAdapter(adapter);

				} else {
					// Any code other than 200 offers a retry that fetches a fresh set of
					// suggestions.
					new AlertDialog.Builder(this)
					.setTitle(
							"No domains found")
							.setMessage(
									"Could not find domains. Please try again.")
									.setPositiveButton("Try again",
											new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
											getSuggestions();
										}
									}).show();
				}
			} else {
				// An empty result is treated as no connection.
				new AlertDialog.Builder(this)
				.setTitle(
						"No internet connection")
						.setMessage(
								"Could not connect to the internet. Please try again.")
								.setPositiveButton("Try again",
										new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog,
											int whichButton) {
										getSuggestions();
									}
								}).show();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Clicking sends a "subscribe" request with the domain id; this screen does not add the domain
	 * to Constants.subscribedDomains here.
	 */
	private void showSubscribeBtn(ImageButton subscribeBtn, ImageButton unsubscribeBtn, final String domainID){
		unsubscribeBtn.setVisibility(View.GONE);
		subscribeBtn.setVisibility(View.VISIBLE);
		subscribeBtn.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				new SubscriptionTask(activity).execute("subscribe", domainID);
				System.out.println("add: "+domainID);
			}
		});
	}

	private void showUnsubscribeBtn(ImageButton subscribeBtn, ImageButton unsubscribeBtn, final String domainID){
		subscribeBtn.setVisibility(View.GONE);
		unsubscribeBtn.setVisibility(View.VISIBLE);
		unsubscribeBtn.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				System.out.println("remove: "+domainID);
				// Removes matching ids from the shared list before the "unsubscribe" request is
				// sent.
				for(int i = 0; i < Constants.subscribedDomains.size(); i++) {
					if(Integer.parseInt(domainID) == Constants.subscribedDomains.get(i).getId()){
						Constants.subscribedDomains.remove(i);
					}
				}
				new SubscriptionTask(activity).execute("unsubscribe", domainID);
			}
		});
	}
	
	/**
	 * The button fetches a new random set of suggestions.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.moreSuggestionsBtn:
			getSuggestions();
			break;
		}
	}
}
