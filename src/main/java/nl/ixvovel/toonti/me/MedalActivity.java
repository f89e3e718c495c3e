/*
 * Shows one person's medal counts for the current domain, read from a Ranking object passed in the
 * "person" intent extra. onCreate checks the login first. initialize then sets up the action bar
 * and looks up the views, and setData fills them, so setData depends on initialize having run. The
 * avatar image is loaded in the background by CachedBitmapDownloaderTask.
 */
package nl.ixvovel.toonti.me;

import android.app.ActionBar;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;

import nl.ixvovel.toonti.me.data.Functions;
import nl.ixvovel.toonti.me.data.Ranking;
import nl.ixvovel.toonti.me.tasks.CachedBitmapDownloaderTask;

public class MedalActivity extends Activity{

	private Ranking person;
	private ImageView avatar;
	private TextView name;
	private TextView diamant;
	private TextView platinum;
	private TextView gold;
	private TextView silver;
	private TextView bronze;
	private TextView honour;
	private TextView visionary;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		//Set orientation to portrait only
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		setContentView(R.layout.medal);
		
		if(Functions.checkLoggedin()){
			initialize();
			setData();
		}else{
			Functions.sendToLogin(this);
		}
	}
	
	private void initialize(){
		ActionBar actionBar = getActionBar();
		actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);  
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setCustomView(R.layout.title);
		actionBar.setIcon(R.drawable.back_btn);
		actionBar.setHomeButtonEnabled(true);
		
		TextView title = (TextView) findViewById(R.id.topTitle);
		// The title comes from Tabbar's static domain name, not from this activity's intent.
		title.setText(Tabbar.getDomainName()); 
		
		//Get passed person
		person = (Ranking)getIntent().getSerializableExtra("person");
		
		avatar = (ImageView) findViewById(R.id.userAvatar);
		name = (TextView) findViewById(R.id.nameView);
		diamant = (TextView) findViewById(R.id.diamantText);
		platinum = (TextView) findViewById(R.id.platinaText);
		gold = (TextView) findViewById(R.id.goldText);
		silver = (TextView) findViewById(R.id.silverText);
		bronze = (TextView) findViewById(R.id.bronzeText);
		honour = (TextView) findViewById(R.id.honourText);
		visionary = (TextView) findViewById(R.id.visionaryText);

	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                // The home icon here only closes this screen, returning to whatever opened it.
                finish();
                handled = true;
                break;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }
	
	private void setData(){
		name.setText(person.getUser());
		
		// The avatar's tag is the user name, the same value passed to the download task as its
		// third argument.
		avatar.setTag(person.getUser());
		CachedBitmapDownloaderTask task = new CachedBitmapDownloaderTask(avatar, person.getAvatar(), person.getUser(), false, getApplicationContext());
    	
    	//Start download!
		task.execute();

		// Each count is shown with an x suffix; for example, 3 diamonds become "3x".
		diamant.setText(Integer.toString(person.getDiamond()) + "x");
		platinum.setText(Integer.toString(person.getPlatinum()) + "x");
		gold.setText(Integer.toString(person.getGold()) + "x");
		silver.setText(Integer.toString(person.getSilver()) + "x");
		bronze.setText(Integer.toString(person.getBronze()) + "x");
		honour.setText(Integer.toString(person.getHonour()) + "x");
		visionary.setText(Integer.toString(person.getVisionary()) + "x");
	}	
}
