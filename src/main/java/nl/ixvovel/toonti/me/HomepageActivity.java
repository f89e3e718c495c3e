/*
 * Shows the logged-in user's subscribed domains as a list, with buttons to search for domains or
 * view suggestions. Each resume checks the login, hides the search button, suggestions button and
 * balloon, and then either reuses the shared Constants.subscribedDomains list or starts
 * SubscribedDomainsTask, which reports back through updateDomains. updateDomains fills the shared
 * list and builds the list view, shows the balloon and suggestion controls when there are no
 * subscriptions, or shows error dialogs. Tapping a row opens Tabbar for that domain. Its
 * unsubscribe button starts SubscriptionTask and drops the domain from the shared list, which the
 * adapter reads directly.
 */
package nl.ixvovel.toonti.me;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import nl.ixvovel.toonti.me.data.Constants;
import nl.ixvovel.toonti.me.data.Domain;
import nl.ixvovel.toonti.me.data.Functions;
import nl.ixvovel.toonti.me.tasks.CachedBitmapDownloaderTask;
import nl.ixvovel.toonti.me.tasks.SubscribedDomainsTask;
import nl.ixvovel.toonti.me.tasks.SubscriptionTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomepageActivity extends Activity implements OnClickListener{
	
	private int displayWidth;
	private int rowPosition;
	private RelativeLayout rl;
	private ArrayAdapter<Domain> adapter;
	private ListView listView;
	private ImageView img;
	private Button suggestionsBtn;
	private Button searchBtn;
	private TextView title;
	private HomepageActivity activity;
	private ImageButton unsubscribeBtn;
	private MenuItem settingsBtn;
	private Button backBtn;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		//Set orientation to portrait only
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		setContentView(R.layout.homepage);
		
		// The home icon is drawn with the back button image, but onOptionsItemSelected treats it
		// as a logout behind a confirmation dialog.
		ActionBar actionBar = getActionBar();
		actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);  
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setCustomView(R.layout.title);
		actionBar.setIcon(R.drawable.back_btn);
		actionBar.setHomeButtonEnabled(true);

	}
	
	@Override
	public void onResume(){
		super.onResume();
		// Kept as a field so the anonymous row listeners in createList can hand this activity to
		// SubscriptionTask.
		activity = this;
		//Check if the user is logged in 
		if(Functions.checkLoggedin()){		
			initialize();
			getData();
		}else{
			//Send to the login page if the user is not logged in
			Functions.sendToLogin(this);
		}
	}
	
	@Override
    public boolean onPrepareOptionsMenu (Menu menu) {
		// Forces the first item of the inflated main menu to be visible each time the menu is
		// shown; which item that is depends on the order in R.menu.main.
		menu.getItem(0).setVisible(true);
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.main, menu);
        return true;
    } 
	
	 @Override
	 public boolean onOptionsItemSelected(MenuItem item) {
	        switch (item.getItemId()) {
	            // The home icon logs out only after the user confirms with Yes; No just closes the
	            // dialog.
	            case android.R.id.home:
	            	//Log out
	            	new AlertDialog.Builder(this)
	                .setTitle("You are logging out. Do you want to continue?")
	                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int whichButton) {
	                        Functions.logout(HomepageActivity.this);
	                    }
	                })
	                .setNegativeButton("No", new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int whichButton) {
	                    }
	                })
	                .show();
	                
	                
	                return true;
	            case R.id.settings:
	            	//Go to settings
	    			Intent intent = new Intent(this, SettingsActivity.class);
	    			// CLEAR_TOP removes any activities above an existing SettingsActivity in the
	    			// task instead of stacking another copy on top.
	    			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    			startActivity(intent);
	                return true;
	            default:
	                return super.onOptionsItemSelected(item);
	        }
	    }
	
	/*
	 * Init all the variables and set onclicklisteners
	 */
	private void initialize(){
		Display display = getWindowManager().getDefaultDisplay();
		displayWidth = display.getWidth();
		rowPosition = -1;
		img = (ImageView) findViewById(R.id.suggestImage);
		searchBtn = (Button) findViewById(R.id.searchBtn);
		suggestionsBtn = (Button) findViewById(R.id.suggestionsBtn);
		
		img.setOnClickListener(this);
		searchBtn.setOnClickListener(this);
		suggestionsBtn.setOnClickListener(this);
		
		// All three controls start hidden, and the later steps reveal only those that fit the
		// outcome, so state from a previous resume does not linger.
		img.setVisibility(View.GONE);
		searchBtn.setVisibility(View.GONE);
		suggestionsBtn.setVisibility(View.GONE);
	}
	
	private void getData(){
		// There are three cases: a null list is created empty and then fetched, an empty list is
		// fetched again, and a non-empty list is shown at once without a network call. For
		// example, if an unsubscribe leaves two domains, resuming shows those two without
		// refetching.
		if(Constants.subscribedDomains != null){
			if(Constants.subscribedDomains.size() == 0){
				new SubscribedDomainsTask(this).execute();
			}else{
				createList();
				showSearchButton();
			}
		}else{
			Constants.subscribedDomains = new ArrayList<Domain>();
			new SubscribedDomainsTask(this).execute();
		}
		
	}

	/**
	 * The response list holds the status object at index 0, whose "response" field is the code,
	 * and the body at index 1 for codes 200 and 401. A null or empty list is treated like a lost
	 * connection. JSON errors are only printed, which leaves the screen as it was.
	 */
	public void updateDomains(ArrayList<JSONObject> response){
		try{
			if(response != null && response.size() != 0){
				int responseCode = response.get(0).getInt("response");
				
				if(responseCode == 200){
					JSONArray domains = response.get(1).getJSONArray("domains");
					
					//Check if the user has subscriptions
					if(domains.length()!=0){
			        	
			        	//Add domains to list
			        	if(Constants.subscribedDomains.size() == 0){
			        		for(int i = 0; i < domains.length(); i++) {
				                JSONObject json_data = domains.getJSONObject(i); 
				                // Each entry needs "id", "name" and "logo". A missing key throws
				                // JSONException, which ends the loop with only the earlier domains
				                // added.
				                Constants.subscribedDomains.add(new Domain(json_data.getInt("id"), json_data.getString("name"), Functions.image(json_data.getString("logo"))));
				            }	 
			        	}
						//Create listview with the domains
						createList();
						showSearchButton();
						img.setVisibility(View.GONE);
						
					}else{
						//If the user has no subscriptions show the suggestions button
						listView = (ListView) findViewById(R.id.listView);
						listView.setVisibility(View.GONE);
						showSuggestionsBalloon();
						showSearchButton();
						showSuggestionsButton();
					}
				}else if(responseCode == 0){
					//Show no internet connection popup
					noInternet();
					listView = (ListView) findViewById(R.id.listView);
					listView.setVisibility(View.GONE);
					showSuggestionsBalloon();					
				}else if(responseCode == 401){
					// For 401, the body holds an "error" object. Sub code 1 means the stored login
					// is rejected, so the only way out is to log out; any other sub code gets a
					// generic popup.
					int subCode = response.get(1).getJSONObject("error").getInt("code");
					
					if(subCode == 1){
						new AlertDialog.Builder(this)
			                .setTitle("Your login data is not correct")
			                .setMessage("Please, try to login again.")
			                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			                    public void onClick(DialogInterface dialog, int whichButton) {
			                        Functions.logout(HomepageActivity.this);
			                    }
			                })
			                .show();      
						
					}else{
						String errorTitle = "Something went wrong";
						String errorMessage = "Something went wrong. Please try again.";
						
						showPopup(errorTitle, errorMessage); 
					}
				}
			} else {
				noInternet();
			}
		}catch(JSONException e){
			e.printStackTrace();
		}
	}
	
	private void createList(){
		//Stuff to adapt the list to the view
		adapter = new ArrayAdapter<Domain>(this, R.layout.list_row, Constants.subscribedDomains){
			@Override
			public View getView(final int position, View convertView, ViewGroup parent) {
				
				// Recycled rows are reused as they are. Listeners, image and text are set again on
				// every bind so a reused row shows its new position.
				View row = convertView;
				if (row == null) {
					LayoutInflater inflater = getLayoutInflater();
					row = inflater.inflate(R.layout.list_row, null);
				}
				
				ImageView thumbnail = (ImageView) row.findViewById(R.id.listViewImage);
				TextView domainTitle = (TextView) row.findViewById(R.id.listViewText);
				unsubscribeBtn = (ImageButton) row.findViewById(R.id.unsubscribeBtn);
				LinearLayout layout = (LinearLayout) row.findViewById(R.id.row_layout);
				
				//Make the domains clickable
				layout.setOnClickListener(new OnClickListener() {
					
					// position is captured at each bind, so the listener looks up the domain
					// currently shown in that row.
					public void onClick(View v) {
						//Get correct list item 
						final Domain d = (Domain) listView.getItemAtPosition(position);
						
						//Go to tabs view with correct domain information
						Intent i = new Intent (HomepageActivity.this, Tabbar.class);
						// Tabbar receives the chosen domain through the "domainID" and
						// "domainName" extras.
						i.putExtra("domainID", d.getId());
						i.putExtra("domainName", d.getTitle());
						startActivity(i);
					}
				});
				
				unsubscribeBtn.setOnClickListener(new OnClickListener() {
					
					public void onClick(View v) {
						//Get correct list item 
						Domain d = (Domain) listView.getItemAtPosition(position);
						
						// The server request runs in the background while the domain is removed
						// locally at once, without waiting for the request's result.
						new SubscriptionTask(activity).execute("unsubscribe", Integer.toString(d.getId()));
						
						//Remove domain from list
						for(int i = 0; i < Constants.subscribedDomains.size(); i++){
							// Entries are matched by id rather than by position in the shared
							// list.
							if(d.getId() == Constants.subscribedDomains.get(i).getId()){
								Constants.subscribedDomains.remove(i);
							}
						}
						notifyDataSetChanged();
					}
				});
				
				//Set the tag
				thumbnail.setTag(Constants.subscribedDomains.get(position).getTitle());
				CachedBitmapDownloaderTask task = new CachedBitmapDownloaderTask(thumbnail, Constants.subscribedDomains.get(position).getImage(), Constants.subscribedDomains.get(position).getTitle(), false, getContext());
		    	
		    	//Start download!
				task.execute();

				domainTitle.setText(Constants.subscribedDomains.get(position).getTitle());
				
				// The row's tag holds the Domain object itself.
				row.setTag(getItem(position));
				return row;
			}
		};	
		
		//Set adapter
		listView = (ListView) findViewById(R.id.listView);
		listView.setVisibility(View.VISIBLE);
		listView.setAdapter(adapter);
	}
	
	private void showSuggestionsBalloon(){
		img.setVisibility(View.VISIBLE);
	}
	
	private void showSearchButton(){
		searchBtn.setVisibility(View.VISIBLE);
	}
	
	private void showSuggestionsButton(){
		suggestionsBtn.setVisibility(View.VISIBLE);
	}
	
	private void showPopup(String title, String message){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        // A null listener on OK means the button only dismisses the dialog.
        builder.setPositiveButton("OK", null);
        builder.show();
	}

	public void onClick(View v) {
		// c stays null for any other view, such as the suggestion image, so clicks on it start
		// nothing.
		Class<?> c = null;
		
		//Switch between two buttons
		switch(v.getId()){
		case R.id.searchBtn:
			c = SearchDomainsActivity.class;
			break;
		case R.id.suggestionsBtn:
			c = SuggestionsActivity.class;
			break;
		}
		
		//If not null, go to SearchDomains/Suggestions activity 
		if(c != null)
			startActivity(new Intent(this, c));
	}
	
	@Override
	public void onPause(){
		super.onPause();
	}
	
	private void noInternet(){
		new AlertDialog.Builder(this)
        .setTitle("No internet connection")
        .setMessage("Could not connect to the internet. Please try again.")
        .setPositiveButton("Try again", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
        		// Try again repeats getData, which refetches only while the shared list is empty;
        		// a filled list is simply shown.
        		getData();
        	}
        }).show(); 
	}

}
