/*
 * Shows the user agreement as HTML in a WebView. onCreate sets up the action bar and starts an
 * AgreementTask, showAgreement renders the HTML from the result list it is given, and the home
 * button goes back to RegisterActivity.
 */
package nl.ixvovel.toonti.me;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.TextView;

import java.util.ArrayList;

import nl.ixvovel.toonti.me.data.Constants;
import nl.ixvovel.toonti.me.tasks.AgreementTask;

import org.json.JSONException;
import org.json.JSONObject;

public class Agreement extends Activity{
	
	private WebView view;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);
        setContentView(R.layout.agreement);

        // Set the custom view
        final ActionBar actionBar = getActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(R.layout.title);
        actionBar.setIcon(R.drawable.back_btn);
        actionBar.setHomeButtonEnabled(true);
        
        TextView title = (TextView) findViewById(R.id.topTitle);
        title.setText(R.string.agreement);
        
        view = (WebView) findViewById(R.id.agreement_view);
		
        // Started only after view is assigned, because showAgreement loads its HTML into that
        // field.
        new AgreementTask(this).execute();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	        case android.R.id.home:
	        	// FLAG_ACTIVITY_CLEAR_TOP reuses a RegisterActivity already in the task and closes
	        	// the screens above it, this one included, instead of stacking a new copy.
	        	Intent intent = new Intent(this, RegisterActivity.class);	
	    		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    		this.startActivity(intent);
	            return true;
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}

	/**
	 * An empty list leaves the view blank. Otherwise the HTML under agreement in the object at
	 * index 1 is loaded with BASE_URL as base, so relative links and images in it resolve against
	 * that address.
	 */
	public void showAgreement(ArrayList<JSONObject> result)
	{
        System.out.println(result);
		if(result.size() > 0)
		{
			try {
				String agreement = result.get(1).getString("agreement");
				view.loadDataWithBaseURL(Constants.BASE_URL, agreement, "text/html", "UTF-8", null);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
}
