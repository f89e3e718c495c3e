/*
 * Shows the entries of one archived comic one at a time, in landscape. Once login is confirmed,
 * initialize sets up views, animations and the gesture library, and getComic asks a ComicTask for
 * the comic named by the comicID extra. parseComics fills three parallel lists with each entry's
 * rewritten SVG, winner name and medal image, then shows entry 0. Arrows and swipe gestures move
 * position by one and start a slide-out animation. onAnimationEnd then picks the matching slide-in
 * and calls showComic to display the entry at the new position.
 */
package nl.ixvovel.toonti.me;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.gesture.Gesture;
import android.gesture.GestureLibraries;
import android.gesture.GestureLibrary;
import android.gesture.GestureOverlayView;
import android.gesture.Prediction;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import nl.ixvovel.toonti.me.data.Constants;
import nl.ixvovel.toonti.me.data.Functions;
import nl.ixvovel.toonti.me.tasks.ComicTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class ArchiveDetail extends Activity implements View.OnClickListener, Animation.AnimationListener, GestureOverlayView.OnGesturePerformedListener {
	
	private WebView svgView;
	private ImageView medalView;
	private TextView nameView;
	
	/**
	 * svgList, nameList and imageList are filled together in parseComics, so one index names the
	 * same entry in all three. nameList.size() serves as the entry count.
	 */
	private ArrayList<String> svgList;
	private ArrayList<Drawable> imageList;
	private ArrayList<String> nameList;
	private ImageButton rightArrow;
	private ImageButton leftArrow;
	private LinearLayout container;
	/**
	 * The slide-in that showComic plays next. It starts as slide-in-left for the first entry and
	 * is replaced in onAnimationEnd after each move.
	 */
	private Animation animation;
	private Animation animationSlideInLeft, animationSlideInRight, animationSlideOutLeft, animationSlideOutRight;
	private GestureOverlayView gestureOverlay;
	private GestureLibrary mLibrary;
	
	/**
	 * Index of the shown entry, from 0 to the entry count minus one. It changes before the
	 * slide-out starts, so the showComic that runs when that animation ends shows the new entry.
	 */
	private int position;
	private int comicID;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.archive_detail);
		
		//Lock in landscape
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		
		// Read after the landscape request. A creation that is not already in landscape sets
		// nothing up and sends no request; initialize and getComic run only on a creation in
		// landscape.
		final int orientation = getResources().getConfiguration().orientation;
		
		// Set the custom view
        final ActionBar actionBar = getActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(R.layout.title);
        actionBar.setIcon(R.drawable.back_btn);
        actionBar.setHomeButtonEnabled(true);
        
        TextView title = (TextView) findViewById(R.id.topTitle);
        title.setText(Tabbar.getDomainName());
		
		if(orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			if(Functions.checkLoggedin())
			{
				initialize();
				getComic();
			}
			else
			{
				Functions.sendToLogin(this);
			}
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	        case android.R.id.home:
	            // finish closes this screen and returns to the previous one in the back stack.
	            finish();
	            return true;
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}
	
	private void initialize() {
		
		// Defaults to 0 when the extra is absent.
		comicID = getIntent().getIntExtra("comicID", 0);
		
		svgList = new ArrayList<String>();
		nameList = new ArrayList<String>();
		imageList = new ArrayList<Drawable>();
		position = 0;
		
		nameView = (TextView) findViewById(R.id.nameView);
		medalView = (ImageView) findViewById(R.id.medalView);
		svgView = (WebView) findViewById(R.id.svgView);
		rightArrow = (ImageButton) findViewById(R.id.rightArrow);
		leftArrow = (ImageButton) findViewById(R.id.leftArrow);
		
		rightArrow.setOnClickListener(this);
		leftArrow.setOnClickListener(this);
		container = (LinearLayout) findViewById(R.id.archive_container);
		
		//Animations
        animationSlideInRight = AnimationUtils.loadAnimation(this, R.anim.slide_in_right);
        animationSlideInLeft = AnimationUtils.loadAnimation(this, R.anim.slide_in_left);
        animationSlideOutRight = AnimationUtils.loadAnimation(this, R.anim.slide_out_right);
        animationSlideOutLeft = AnimationUtils.loadAnimation(this, R.anim.slide_out_left);
        // Only the slide-out animations report their end. onAnimationEnd then picks the slide-in
        // and shows the new entry.
        animationSlideOutRight.setAnimationListener(this);
        animationSlideOutLeft.setAnimationListener(this);
        animation = animationSlideInLeft;
        
        //Gesture
        mLibrary = GestureLibraries.fromRawResource(this, R.raw.gestures);
        
        gestureOverlay = (GestureOverlayView) findViewById(R.id.gestureOverlayView1);
        gestureOverlay.addOnGesturePerformedListener(this);
        gestureOverlay.setGestureVisible(false);
        
        // If the gesture file cannot be loaded, the activity is finished, since recognize needs
        // the loaded library.
        if (!mLibrary.load())
		{
        	finish();
        }
	}
	
	private void getComic()
	{
		new ComicTask(this).execute("getComic", Integer.toString(comicID));
	}
	
	/**
	 * Reads the response code as an int under response in the first object and, on 200, the
	 * comicEntries of comic in the second. The winner comes from each entry's user object. The
	 * medal comes from medal.Medal and falls back to the honour image when Medal is null or
	 * missing or its name is not one of the six listed. An empty list and code 0 offer a retry,
	 * and 401 shows an error popup.
	 */
	public void parseComics(ArrayList<JSONObject> result) {
		
		try{
			
			if (result.size()==0)
			{
				noInternet();
			}
			else
			{
				int responseCode = result.get(0).getInt("response");
				
				if(responseCode == 200)
				{
					JSONArray comicEntries = result.get(1).getJSONObject("comic").getJSONArray("comicEntries");
				
					for(int i = 0; i < comicEntries.length(); i++)
					{
						JSONObject comicEntry = comicEntries.getJSONObject(i);
						
						//svg
						String svg = comicEntry.getString("svg");
						svg = parseSvg(svg);
						
						//Medal & winner
						Drawable medalImage;
						JSONObject medalObject = comicEntry.getJSONObject("medal");
						JSONObject user = comicEntry.getJSONObject("user");
						
						//Winner
						String winner = "";
						if(user.getString("name").length() > 0)
						{
							winner = Html.fromHtml(user.getString("name")).toString();
						}
						
						//Medal
						JSONObject medal = null;
						if(!medalObject.isNull("Medal"))
						{
							medal = medalObject.getJSONObject("Medal");
						}
						
						//Medal
						if(medal != null)
						{
							String medalName = medal.getString("name");
							int resource = R.drawable.medal_honour;
							if(medalName.equals("Honour"))
							{
								resource = R.drawable.medal_honour;
							}
							else if(medalName.equals("Bronze"))
							{
								resource = R.drawable.medal_bronze;
							}
							else if(medalName.equals("Silver"))
							{
								resource = R.drawable.medal_silver;
							}
							else if(medalName.equals("Gold"))
							{
								resource = R.drawable.medal_gold;
							}
							else if(medalName.equals("Platina"))
							{
								resource = R.drawable.medal_platina;
							}
							else if(medalName.equals("Diamond"))
							{
								resource = R.drawable.medal_diamant;
							}
							medalImage = getResources().getDrawable(resource);
						}
						else
						{
							medalImage = getResources().getDrawable(R.drawable.medal_honour);
						}
						
						svgList.add(svg);
						nameList.add(winner);
						imageList.add(medalImage);
					}
					
					// Shows the entry at position 0, if the comic has one.
					if(!svgList.isEmpty()){
						showComic();
					}
				}
				else if(responseCode == 0)
				{
					noInternet();
				}
				else if(responseCode == 401)
				{
					String title = "Something went wrong";
					String message = "Something went wrong. Please try again";
					showPopup(title, message);
				}
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void showComic () {
		
		// The arrows are hidden at the ends: the left one at position 0 and the right one at the
		// last index. With a single entry both are hidden.
		if(position<=0){
			leftArrow.setVisibility(View.GONE);
		} else{
			leftArrow.setVisibility(View.VISIBLE);
		} if(position>=nameList.size()-1){
			rightArrow.setVisibility(View.GONE);
		} else {
			rightArrow.setVisibility(View.VISIBLE);
		}

		// Plays the slide-in chosen in onAnimationEnd, or slide-in-left on first display, while
		// the new entry loads.
		container.startAnimation(animation);
		svgView.loadDataWithBaseURL(Constants.BASE_URL, Functions.createHTML(svgList.get(position)), "text/html", "UTF-8", null);
		// Entries are numbered from 1, so position 0 shows as "1. " followed by the winner name,
		// which may be empty.
		nameView.setText((position+1)+". "+nameList.get(position));
		medalView.setImageDrawable(imageList.get(position));
		
	}
	
	private void nextComic()
	{
		// Callers stop position at the last index before calling. When the slide-out ends,
		// onAnimationEnd shows the entry.
		if(position < nameList.size())
		{
			position++;
			container.startAnimation(animationSlideOutRight);
			
		}
	}
	
	private void previousComic()
	{
		if(position > 0)
		{
			position--;
			container.startAnimation(animationSlideOutLeft);
		}
	}

	/**
	 * Each arrow checks its bound again before moving. position already changes when a slide-out
	 * starts, so a second tap during the animation cannot push it past either end.
	 */
	@Override
	public void onClick(View v) {
		
		switch (v.getId())
		{
			case R.id.rightArrow:
				if(position < nameList.size()-1)
				{
					nextComic();
				}
				break;
			case R.id.leftArrow:
				if(position > 0)
				{
					previousComic();
				}
				break;
		}
	}
	
	@Override
	public void onGesturePerformed(GestureOverlayView ol, Gesture gesture) {
		
		ArrayList<Prediction> predictions = mLibrary.recognize(gesture);
		
		// Only the best prediction counts, and only if it scores above 1.0. A gesture named left
		// moves forward and one named right moves back, each only if a further entry exists in
		// that direction.
		if (predictions.size() > 0 && predictions.get(0).score > 1.0)
		{
			String result = predictions.get(0).name;
			
			if ("left".equalsIgnoreCase(result))
			{
				if(position < nameList.size()-1)
				{
					nextComic();
				}
			}
			else if ("right".equalsIgnoreCase(result))
			{
				if(position > 0)
				{
					previousComic();
				}
			}
		}
	}
	
	/**
	 * Adapts an entry's SVG for display. The string is parsed as UTF-8 into a DOM, and the root
	 * gets viewBox 0 0 573 382, replacing any existing one. Its existing width and height become
	 * 300 and 200, so the 573 by 382 drawing area is scaled into a 300 by 200 box. Any failure is
	 * caught and null is returned.
	 */
	private String parseSvg(String svg) {
		
		try {
			
			//Parse the svg data into xml
		 	DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		 	// The factory is not namespace aware, so node names keep their prefixes and the string
		 	// comparisons with xmlns:xlink and xlink:href below match.
		 	DocumentBuilder db = dbf.newDocumentBuilder();
		 	InputSource is = new InputSource(new ByteArrayInputStream(svg.getBytes("utf-8")));
		 	Document doc = db.parse(is);
		 	Element root = doc.getDocumentElement();

		 	//First create new viewBox attribute for root
		 	Node viewBoxAttr = doc.createAttribute("viewBox");
			viewBoxAttr.setNodeValue("0 0 573 382");
			Boolean xlinkNode = false;

		 	//Get root items & attributes
			NodeList properties = root.getChildNodes();
			NamedNodeMap rootAttributes = root.getAttributes();
			
			//Add viewBox attribute. Add xlink attributes & change width & height root attributes for auto-scaling
			rootAttributes.setNamedItem(viewBoxAttr);
			for(int y = 0; y < rootAttributes.getLength(); y++)
			{
				Node rootAttribute = rootAttributes.item(y);
				
				if(rootAttribute.getNodeName().equals("xmlns:xlink")){
					xlinkNode = true;
				}
				// width and height are changed only when they are already present; the code never
				// adds them.
				if(rootAttribute.getNodeName().equals("width")){
					rootAttribute.setNodeValue("300");
				}
				if(rootAttribute.getNodeName().equals("height")){
					rootAttribute.setNodeValue("200");
				}
			} 
			// Declaring the xlink prefix when it is absent keeps the xlink:href attributes valid
			// once the document is written back out as text.
			if(!xlinkNode){
				Node xlinkAttr = doc.createAttribute("xmlns:xlink");
				xlinkAttr.setNodeValue("http://www.w3.org/1999/xlink");
				rootAttributes.setNamedItem(xlinkAttr);
			}

			//Put the correct location in the image tag
			for(int j = 0; j < properties.getLength(); j++)
			{
				Node property = properties.item(j);
				String name = property.getNodeName();
				
				NamedNodeMap attributes = property.getAttributes();
				// text nodes have no attributes
				if(attributes == null){
					continue;
				}
				
				for(int k = 0; k < attributes.getLength(); k++) 
				{
					Node attribute = attributes.item(k);
					
					if(name.equals("image") && attribute.getNodeName().equals("xlink:href"))
					{
						attribute.setNodeValue(Constants.BASE_URL+attribute.getNodeValue());
					}
				}
			}
			
			//Convert the xml back to String
			return returnXML(doc);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Serialises the DOM with a default identity Transformer, which copies the nodes unchanged
	 * into the string. Its exceptions reach the catch in parseSvg.
	 */
	private String returnXML(Document doc) throws TransformerException {
		Source source = new DOMSource(doc);
		StringWriter stringWriter = new StringWriter();
		Result result = new StreamResult(stringWriter);
		TransformerFactory factory = TransformerFactory.newInstance();
		Transformer transformer = factory.newTransformer();
		transformer.transform(source, result);

		final String xmlWithHeader = stringWriter.getBuffer().toString();
		return xmlWithHeader;
	}

	@Override
	public void onAnimationRepeat(Animation animation) {}
	@Override
	public void onAnimationStart(Animation animation) {}
	
	//Animations end
	@Override
	public void onAnimationEnd(Animation animation) {
		// The slide-in is picked from the slide-out that just ended, then the new entry is shown.
		if(animation.equals(animationSlideOutLeft)){
			this.animation = animationSlideInRight;
		}else if(animation.equals(animationSlideOutRight)){
			this.animation = animationSlideInLeft;
		}
		showComic();
	}
	
	private void showPopup(String title, String message) {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton("OK", null);
		builder.show();
	}
	
	/**
	 * Reached for an empty result or code 0. Try again sends the same getComic request again.
	 */
	private void noInternet() {
		
		new AlertDialog.Builder(this)
        .setTitle("No internet connection")
        .setMessage("Could not connect to the internet. Please try again.")
        .setPositiveButton("Try again", new DialogInterface.OnClickListener() {
             public void onClick(DialogInterface dialog, int whichButton) {
            	getComic();
             }
         })
         .show();
		
	}

}
