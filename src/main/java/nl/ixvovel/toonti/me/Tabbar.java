/*
 * Activity showing one domain through five action-bar tabs, with the domain ID and name taken from
 * the launching Intent. Those values are held in static fields so other classes can read them
 * through the static getters. Selecting a tab clears the container layout and adds a new fragment
 * for that tab, and the home icon leads back to HomepageActivity.
 */
package nl.ixvovel.toonti.me;

import android.app.ActionBar;
import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Registers itself as listener for every tab, so all tab events arrive at the three callbacks
 * below.
 */
public class Tabbar extends Activity implements ActionBar.TabListener{
	
	ContestActivity contestFragment;
	ReviewActivity reviewFragment;
	EntryActivity entryFragment;
	ArchiveActivity archiveFragment;
	RankingActivity rankingFragment;
	/**
	 * Static, so the values are shared across instances and the most recently launched domain
	 * overwrites earlier ones.
	 */
	private static int domainID;
	private static String domainName;
	
	FragmentTransaction fragTransaction = null;
	RelativeLayout rl;
	private TextView title;
	
	public static int getDomainID() {
		return domainID;
	}

	public static void setDomainID(int domainID) {
		Tabbar.domainID = domainID;
	}
	
	public static String getDomainName() {
		return domainName;
	}

	public static void setDomainName(String domainName) {
		Tabbar.domainName = domainName;
	}
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.tabbar);

        Intent i = getIntent();
        if ( i != null)
        {
        	// A missing "domainID" extra yields 0, and a missing "domainName" yields null.
        	setDomainID(i.getIntExtra("domainID", 0));
        	setDomainName(i.getStringExtra("domainName"));
        }
        else
        	getActionBar().setSelectedNavigationItem(0);
        
        ActionBar actionBar = getActionBar();
        
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        // setDisplayOptions replaces every option, and since SHOW_TITLE is not included, the
        // default title is hidden in favour of the custom view.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_HOME);
        
        actionBar.setIcon(R.drawable.back_btn);
        // Makes a tap on the icon reach onOptionsItemSelected as android.R.id.home.
        actionBar.setHomeButtonEnabled(true);
        
        actionBar.setCustomView(R.layout.title);
        
        // Looked up only after setCustomView has inflated the title layout into the action bar.
        title = (TextView) findViewById(R.id.topTitle);
        title.setText(getDomainName());
        
        // Must be assigned before the tabs are added, because adding the first tab already calls
        // onTabSelected, which uses rl.
        rl = (RelativeLayout) findViewById(R.id.mainLayout);
        
        fragTransaction = getFragmentManager().beginTransaction();
        
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        // As the first tab added, "Overview" becomes selected at once, so its fragment loads on
        // start without any further call.
        actionBar.addTab(actionBar.newTab().setText("Overview").setTabListener(this));
        actionBar.addTab(actionBar.newTab().setText("Review").setTabListener(this));
        actionBar.addTab(actionBar.newTab().setText("Add entry").setTabListener(this));
        actionBar.addTab(actionBar.newTab().setText("Archive").setTabListener(this));
        actionBar.addTab(actionBar.newTab().setText("My medals").setTabListener(this));
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}
	
	 @Override
	    public void onConfigurationChanged(Configuration newConfig) {
	        super.onConfigurationChanged(newConfig);
	        // Rebuilds the options menu after a configuration change handled by this activity.
	        invalidateOptionsMenu();
	    }

	    @Override
	    public boolean onOptionsItemSelected(MenuItem item) {
	        switch (item.getItemId()) {
	      case android.R.id.home:
	           Intent intent = new Intent(this, HomepageActivity.class);
	           // CLEAR_TOP finishes this activity and any others above an existing
	           // HomepageActivity instead of stacking a new copy on top.
	           intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	           startActivity(intent);
	           return true;
	    		
	    		default:
	    			return super.onOptionsItemSelected(item);
	    	}
	    }



	/**
	 * Tapping the current tab again does nothing, so its fragment is not recreated.
	 */
	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
		
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		// Tabs are matched by label text, so these strings must stay identical to those passed to
		// setText in onCreate.
		if( tab.getText().equals("Overview")){
			try{
				// Clears the previous tab's views, then adds a fresh fragment in a new transaction
				// committed here, not in the ft parameter.
				rl.removeAllViews();
				contestFragment = new ContestActivity();
		        fragTransaction = getFragmentManager().beginTransaction();
		        fragTransaction.add(rl.getId(), contestFragment);
		        fragTransaction.commit();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		else if( tab.getText().equals("Review")){
			try{
				rl.removeAllViews();
				reviewFragment = new ReviewActivity();
		        fragTransaction = getFragmentManager().beginTransaction();
		        fragTransaction.add(rl.getId(), reviewFragment);
		        fragTransaction.commit();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		else if( tab.getText().equals("Add entry")){
			try{
				rl.removeAllViews();
				entryFragment = new EntryActivity();
		        fragTransaction = getFragmentManager().beginTransaction();
		        fragTransaction.add(rl.getId(), entryFragment);
		        fragTransaction.commit();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		else if( tab.getText().equals("Archive")){
			try{
				rl.removeAllViews();
				archiveFragment = new ArchiveActivity();
		        fragTransaction = getFragmentManager().beginTransaction();
		        fragTransaction.add(rl.getId(), archiveFragment);
		        fragTransaction.commit();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		else if( tab.getText().equals("My medals")){
			try{
				rl.removeAllViews();
				rankingFragment = new RankingActivity();
		        fragTransaction = getFragmentManager().beginTransaction();
		        fragTransaction.add(rl.getId(), rankingFragment);
		        fragTransaction.commit();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Nothing happens here; the old content is cleared by removeAllViews when the next tab is
	 * selected.
	 */
	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}
}
