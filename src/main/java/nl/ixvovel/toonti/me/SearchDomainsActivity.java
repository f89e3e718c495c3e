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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;

import nl.ixvovel.toonti.me.data.Constants;
import nl.ixvovel.toonti.me.data.Domain;
import nl.ixvovel.toonti.me.data.Functions;
import nl.ixvovel.toonti.me.tasks.CachedBitmapDownloaderTask;
import nl.ixvovel.toonti.me.tasks.SearchTask;
import nl.ixvovel.toonti.me.tasks.SubscriptionTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class enables the user to search for domains and subscribe to them. 
 *
 */
public class SearchDomainsActivity extends Activity implements View.OnClickListener, AdapterView.OnItemSelectedListener{
    
	private Spinner locationSpinner;
	private Spinner categorySpinner;
	private Button searchBtn;
	private RelativeLayout layout;
	private EditText searchText;
	private ListView listView;
	/**
	 * Anonymous click listeners use this reference, because inside them this is the listener.
	 */
	private SearchDomainsActivity activity;
	private ArrayAdapter<Domain> adapter;
	private JSONArray searchedDomains;
	private String searchLocation;
	private String searchCategory;
	private String searchString;

	/**
     * Sets the layout of the activity to vertical orientation.
     * Loads the layout for this activity.
     * If the user is logged in, it initializes all the elements.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.search);
        
		// If the user is not logged in, initialize is skipped and the view fields stay null.
		if(Functions.checkLoggedin()){
			initialize();
		}else{
			Functions.sendToLogin(this);
		}	
    }
    
    /**
     * look for and init all the elements in the layout.
     */
	private void initialize() {
		locationSpinner = (Spinner)findViewById(R.id.locationSpinner);
    	categorySpinner = (Spinner)findViewById(R.id.categorySpinner);
    	layout = (RelativeLayout)findViewById(R.id.parentLayout);
    	
    	locationSpinner.setOnItemSelectedListener(this);
    	categorySpinner.setOnItemSelectedListener(this);
    	
    	// The tags let the shared onItemSelected tell the two spinners apart.
    	locationSpinner.setTag("location");
    	categorySpinner.setTag("category");
    	    	
    	ArrayAdapter<CharSequence> locationAdapter = ArrayAdapter.createFromResource(this, R.array.locationsArray, android.R.layout.simple_spinner_item);
		locationAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		locationSpinner.setAdapter(locationAdapter);
		
		ArrayAdapter<CharSequence> categoryAdapter = ArrayAdapter.createFromResource(this, R.array.categoriesArray, android.R.layout.simple_spinner_item);
		categoryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		categorySpinner.setAdapter(categoryAdapter);
    	
		searchBtn = (Button)findViewById(R.id.searchBtn);
		searchText = (EditText)findViewById(R.id.searchField);
    	
		searchBtn.setOnClickListener(this);
		// null means no search result is stored yet. showDomains relies on this to tell a search
		// reply from a later reply.
		searchedDomains = null;
		
		activity = this;
		
		//create the action bar item.
	    ActionBar topActionBar = getActionBar();  
	    topActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
	    topActionBar.setHomeButtonEnabled(true);
	    topActionBar.setDisplayShowHomeEnabled(true);
	    topActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_CUSTOM);
	    topActionBar.setCustomView(R.layout.title); 
	    topActionBar.setIcon(R.drawable.back_btn);
	    
	    TextView title = (TextView) findViewById(R.id.topTitle);
	    title.setText("Search");
	}
	
	/**
     * Switch that handles logic when action bar buttons are pressed.
     * @param item the item that is pressed.
     * @return true / false if button click succeeded.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean result = false;
    
    	//handle action bar button clicks.
    	if (item.getItemId() == android.R.id.home){        
	    	//go back when back button is pressed.
	        finish();
			result = true;
		
		} else{
			result = super.onOptionsItemSelected(item);
		}
    	
		return result;
    }
    
    
	/**
     * handle click events.
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    public void onClick(View v) {
		switch(v.getId()){
			case R.id.searchBtn:
				search();
				break;
		}
	}
    
    /**
     * make search task to search for domains.
     */
	private void search() {
		// Clears the stored result so the next showDomains treats the reply as fresh search
		// results.
		searchedDomains = null;
		searchString = searchText.getText().toString();
		
		// searchLocation and searchCategory stay null until onItemSelected has fired for their
		// spinner.
		new SearchTask(this).execute(searchString, searchLocation, searchCategory);
	}
	
	/**
     * handle the onItemSelected event for a spinner in the search form.
     * @see android.widget.AdapterView.OnItemSelectedListener#onItemSelected(android.widget.AdapterView, android.view.View, int, long).
     * @param parent the AdapterView the item belongs to.
     * @param view the view inside the adapterView.
     * @param pos the position of the the item in the list.
     * @param id the row id of the selected item.
	 */
	public void onItemSelected(AdapterView<?> parent, View view, int pos, long id ) {
		if(parent.getTag().equals("location")){
			searchLocation = parent.getItemAtPosition(pos).toString();
		}else if(parent.getTag().equals("category")){
			searchCategory = parent.getItemAtPosition(pos).toString();
		}
	}
	

	public void onNothingSelected(AdapterView<?> parent) {}
	
	/**
     * show the domains that are returned from the search task.
	 */
	public void showDomains(ArrayList<JSONObject> result) {

		try {
			// Needs at least two entries and a "response" equal to the string "200". Anything else
			// shows "No results found".
			if(result != null && result.size() > 1 && result.get(0).getString("response").equals("200")){
				// The first reply after a search is stored as the search result. Later replies
				// replace Constants.subscribedDomains instead, and an empty "domains" array leaves
				// it unchanged.
				if(searchedDomains == null){
					searchedDomains = result.get(1).getJSONArray("domains");
				}else{
					if(!(result.get(1).getJSONArray("domains").length() == 0)){
						
						JSONArray domains = result.get(1).getJSONArray("domains");
						Constants.subscribedDomains.clear();
						
						for(int i = 0; i < domains.length(); i++){
							JSONObject domain = result.get(1).getJSONArray("domains").getJSONObject(i);
							Constants.subscribedDomains.add(new Domain(domain.getInt("id"), domain.getString("name"), Functions.image(domain.getString("logo"))));
						}
					}
				}
				
				// The list is always rebuilt from the stored search result, so a subscription
				// reply only redraws the buttons.
				final ArrayList<Domain> domains = new ArrayList<Domain>();
				
				for(int i=0; i < searchedDomains.length(); i++){
					JSONObject domain = searchedDomains.getJSONObject(i);
					domains.add(new Domain(domain.getInt("id"), domain.getString("name"), Functions.image(domain.getString("logo"))));
				}
				
				adapter = new ArrayAdapter<Domain>(this, R.layout.list_row, domains) {
			        public View getView(int position, View convertView, ViewGroup parent) {
			        	View row;
			        	// Rows are recycled, so every field, visibility and listener below must be
			        	// set again on each call.
			        	if (null == convertView) {     
			        		row = getLayoutInflater().inflate(R.layout.list_row, null);
			        		       		
						}else{
			        		row = convertView;
			        	}

			        	ImageView thumbnail = (ImageView) row.findViewById(R.id.listViewImage);
			        	
			        	TextView domainTitle = (TextView)row.findViewById(R.id.listViewText);
			        	
			        	thumbnail.setTag(domains.get(position).getTitle());
			        	CachedBitmapDownloaderTask task = new CachedBitmapDownloaderTask(thumbnail, domains.get(position).getImage(), domains.get(position).getTitle(), false, getContext());
			        	task.execute();

			        	domainTitle.setText(domains.get(position).getTitle());
    					ImageButton subscribeBtn = (ImageButton)row.findViewById(R.id.subscribeBtn);
    					ImageButton unsubscribeBtn = (ImageButton)row.findViewById(R.id.unsubscribeBtn);
	        			
    					// Each row is compared by id against the subscribed list; an empty or null
    					// list shows subscribe on every row.
    					if(Constants.subscribedDomains != null && Constants.subscribedDomains.size()>0){
    						Boolean check = false;
    						for(int i = 0; i < Constants.subscribedDomains.size(); i++){
    							if(Constants.subscribedDomains.get(i).getId() == domains.get(position).getId()){
    								check = true;
    							}
    						}
    						
    						if(check == false){
    							showSubscribeBtn(subscribeBtn, unsubscribeBtn, Integer.toString(domains.get(position).getId()));
    						}else{
    							showUnsubscribeBtn(subscribeBtn, unsubscribeBtn, Integer.toString(domains.get(position).getId()));
    						}
    					}else{
    						showSubscribeBtn(subscribeBtn, unsubscribeBtn, Integer.toString(domains.get(position).getId()));
    					}
						return row;
				    }        
				};
				
				listView  = (ListView)findViewById(R.id.searchedDomainsList);
				listView.setAdapter(adapter);
			}else{
				new AlertDialog.Builder(this)
				.setTitle("No results found")
				.setPositiveButton("Ok",new DialogInterface.OnClickListener() {    						
			    	public void onClick(DialogInterface dialog, int whichButton){}})
				.show();
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}
	
	/**
     * Shows the subscribe button.
	 * @param subscribeBtn subscribe button.
	 * @param unsubscribeBtn unsubscribe button.
	 * @param domainID The id of the domain.
	 */
	private void showSubscribeBtn(ImageButton subscribeBtn, ImageButton unsubscribeBtn, final String domainID) {

		unsubscribeBtn.setVisibility(View.GONE);
		subscribeBtn.setVisibility(View.VISIBLE);		
    	
		// This replaces any listener left from a recycled row, so the click always uses the
		// domainID of the current row.
		subscribeBtn.setOnClickListener(new View.OnClickListener() {
    		
    		@Override
    		public void onClick(View v) {
    			new SubscriptionTask(activity).execute("subscribe", domainID);    			
    		}
    	});
	}
	
    /**
     * Shows the unsubscribe button.
	 * @param subscribeBtn subscribe button.
	 * @param unsubscribeBtn unsubscribe button.
	 * @param domainID The id of the domain.
	 */
	private void showUnsubscribeBtn( ImageButton subscribeBtn, ImageButton unsubscribeBtn, final String domainID) {

		subscribeBtn.setVisibility(View.GONE);
		unsubscribeBtn.setVisibility(View.VISIBLE);
    	
		unsubscribeBtn.setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View v) {
    			for(int i = 0; i < Constants.subscribedDomains.size(); i++){
    				// domainID came from Integer.toString, so parseInt always succeeds here.
    				if(Integer.parseInt(domainID) == Constants.subscribedDomains.get(i).getId()){
    					// The local subscribed list is changed before the unsubscribe request is
    					// sent.
    					Constants.subscribedDomains.remove(i);
    				}
    			}
    			
    			new SubscriptionTask(activity).execute("unsubscribe", domainID);
    		}
    	});
	}
    
}
