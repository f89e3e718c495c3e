/*
 * Lets a logged-in user write a caption for the contest comic chosen elsewhere, preview it inside
 * the comic's SVG and submit it. Each text change stores the text in entry, picks the largest font
 * size from 58 down at which the wrapped lines fit, and rebuilds the small SVG with one tspan per
 * line for the WebView. Submitting writes the same lines and size into the big SVG and hands entry
 * and that SVG to a ComicTask together with this fragment. handleResponse maps a reply's response
 * and error codes to dialogs. The fields entry, lines and fontSize carry state between these
 * steps, so the caption must be set before createBigSVG runs.
 */
package nl.ixvovel.toonti.me;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import nl.ixvovel.toonti.me.data.Comic;
import nl.ixvovel.toonti.me.data.Constants;
import nl.ixvovel.toonti.me.data.Functions;
import nl.ixvovel.toonti.me.tasks.ComicTask;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Fragment shown as a tab of the Tabbar activity; it casts getActivity() to Tabbar to switch tabs
 * and to start tasks.
 */
@SuppressLint({ "ClickableViewAccessibility", "SimpleDateFormat" })
public class EntryActivity extends Fragment implements View.OnClickListener {
	
	// Latest full caption text, set on every change of the input field; null until the user types.
	private String entry;
	// Last serialized SVG; after a submit click it holds the big SVG with the caption, which is
	// what validateComic and fillComic send.
	private String newSvg;
	
	private Button submitBtn;
	private EditText inputField;
	private WebView webView;
	private InputMethodManager imm;
	private TextView dateView;
	// Caption split into lines by wrapLine at the current fontSize; each entry becomes one tspan.
	private ArrayList<String> lines;
	private int displayWidth;
	// Tracks the keyboard state as set by showKeyboard and hideKeyboard, so a tap on the comic
	// toggles it.
	private Boolean keyboardIsShowing;
	private Comic comic;
	private int fontSize;
	// Set by wrapLine when a word that starts a line is wider than the box on its own; update will
	// not accept a size while it is true.
	private Boolean overflow;
	
	// Without a login the view is returned uninitialized after redirecting. If initialize finds no
	// comic, comic stays null and showData is skipped.
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		View view = inflater.inflate(R.layout.entry, null);
		// lock the screen to portrait
		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		if(Functions.checkLoggedin()){
			initialize(view);
			if(comic != null){
				showData();
			}
		}
		else{
			Functions.sendToLogin(getActivity());
		}
		return view;
	}
	
	// Returns early, before any widget lookup, when ContestActivity holds no comic; callers rely
	// on comic staying null in that case.
	private void initialize(View view){
		if(ContestActivity.getComic() != null){
			comic = ContestActivity.getComic();
		}
		else{
			// The selected comic is cleared. Go back to the start
			((Tabbar) getActivity()).getActionBar().setSelectedNavigationItem(0);
			view.setVisibility(View.GONE);
			return;
		}
		dateView = (TextView) view.findViewById(R.id.endedView);
		inputField = (EditText) view.findViewById(R.id.inputField);
		submitBtn = (Button) view.findViewById(R.id.submitBtn);
		webView = (WebView) view.findViewById(R.id.webView);
		
		// disable if closed
		if(comic.getIsClosed() != null && !comic.getIsClosed()){
			// The listener is only attached while the comic is open, so closed comics cannot be
			// submitted from this button.
			submitBtn.setVisibility(View.VISIBLE);
			submitBtn.setOnClickListener(this);
		}
		else{
			submitBtn.setVisibility(View.GONE);
		}
		
		// Get display width by using the WindowManager
		final Display display = getActivity().getWindowManager().getDefaultDisplay();
		displayWidth = display.getWidth();
		inputField.requestFocus();
		
		lines = new ArrayList<String>();
		imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		keyboardIsShowing = false;
		
		// Starting values only; the first text change replaces fontSize through update.
		fontSize = 50;
		overflow = false;
		
		Document firstdoc;
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		    DocumentBuilder db = dbf.newDocumentBuilder();
		    // Parses and reserializes the big SVG so newSvg holds it before any edit. A failure is
		    // only printed and leaves newSvg unchanged.
		    firstdoc = db.parse(new InputSource(new ByteArrayInputStream((comic.getBigSvg()).getBytes("utf-8"))));
		    newSvg = Functions.returnXML(firstdoc);
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (TransformerException e) {
			e.printStackTrace();
		}
	    
		
		// Only onTextChanged is used: every keystroke reruns update, which reparses and redisplays
		// the whole SVG.
		inputField.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				entry = s.toString();
				update();
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}
	
	// Needs initialize to have run with a comic, since it reads the widgets and
	// comic.getIsClosed() unboxed.
	private void showData(){
		// get the converted SVG
		showXML(comic.getSmallSvg());
		String timeLeft;
		if(comic.getIsClosed()){
			timeLeft = "The deadline for new entries has passed";
		}
		else{
			timeLeft = checkEndDate();
		}
		dateView.setText(timeLeft);
		
		
		// Tapping the comic opens the keyboard for the hidden-looking input field, or closes it if
		// already open or the contest is closed.
		webView.setOnTouchListener(new View.OnTouchListener() {
		    @Override
		    public boolean onTouch(View v, MotionEvent event) {
		    	switch(event.getAction()){
				case MotionEvent.ACTION_DOWN:
					if(keyboardIsShowing || comic.getIsClosed()){
						hideKeyboard();
					}
					else{
						inputField.requestFocus();
						showKeyboard();
					}
					break;
				case MotionEvent.ACTION_MOVE:
					break;
				}

		        // Returning true consumes every touch, so the WebView itself never scrolls or
		        // zooms.
		        return true;
		    }
		});
	}
	
	private void showXML(String data){
		    webView.loadDataWithBaseURL(Constants.BASE_URL, Functions.createHTML(data), "text/html", "UTF-8", null);
	}
	
	// Parses the end date in the Europe/Amsterdam zone and returns null if it cannot be parsed.
	private String checkEndDate(){
		SimpleDateFormat sdf = new SimpleDateFormat(ContestActivity.DATEFORMAT);
		sdf.setTimeZone(TimeZone.getTimeZone("Europe/Amsterdam"));
		try{
			Date endData = sdf.parse(comic.getEndDate());
			Date currentDate = new Date();
			long currentTimestamp = currentDate.getTime();
			// Difference in milliseconds, reduced to whole seconds on the next line.
			long diff = endData.getTime() - currentTimestamp;
			diff = diff / 1000;
			// Example: 93784 seconds gives days 1, hours 7384/3600 = 2, minutes 184/60 = 3.
			long days = diff / (24 * 60 * 60);
			long hours = diff % (24 * 60 * 60) / 3600;
			long minutes = (diff % 3600) / 60;
			
			String diffString = null;
			// With under a day left the day count is dropped from the text.
			if(days > 0){
				diffString = days + " days, " + hours + " hours, " + minutes + " minutes left till closing";
			}
			else{
				diffString = hours + " hours, " + minutes + " minutes left till closing";
			}
			return diffString;
		}
		catch(ParseException err){
			err.printStackTrace();
		}
		return null;
	}
	
	private void showKeyboard(){
		imm.showSoftInput(inputField, InputMethodManager.SHOW_IMPLICIT);
		keyboardIsShowing = true;
	}
	
	private void hideKeyboard(){
		imm.hideSoftInputFromWindow(inputField.getWindowToken(), 0);
		keyboardIsShowing = false;
	}
	
	// Tries sizes 58 down to 1 and stops at the first where size times line count is under 100 and
	// no word overflowed. One line fits at 58 (58 < 100); two lines need 49 (98), three need 33
	// (99).
	private void update(){
		// Draw the new text and SVG
		for(int i=58; i>0; i--){
			lines = wrapLine(entry, i);
			fontSize = i;
			int lineCount = lines.size();
			if(fontSize * lineCount < 100 && !overflow){
				break;
			}
		}
		
		// If no size passed, lines and fontSize keep the values for size 1.
		updateSVG();
	}
	
	// Greedy word wrap: measures the text with the asset font at the given size against a width of
	// 200 and adds words to a line until the next one would exceed it.
	private ArrayList<String> wrapLine(String entry, int size){
		overflow = false;
		float width = 200;
		// The typeface is loaded again on every call, which happens up to 58 times per keystroke.
		Typeface myFont = Typeface.createFromAsset(getActivity().getAssets(), "MarkerFeltThin-Plain.ttf");
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setTextSize(size);
		paint.setTypeface(myFont);
		float fontwidth = paint.measureText(entry);
		
		ArrayList<String> wrappedLines = new ArrayList<String>();
		// Check if linewrap is necessary
		if(fontwidth <= width){
			wrappedLines.add(entry);
			return wrappedLines;
		}
		
		// Splits on single spaces, so consecutive spaces yield empty words that still add a space
		// to the line.
		String[] words = entry.split(" ");
		String nextLine = "";
		String previousLine = "";
		
		// Find the word that no longer fits
		for(String word : words){
			if(!nextLine.equals("")){
				nextLine += " ";
			}
			nextLine += word;
			
			fontwidth = paint.measureText(nextLine);
			// On overflow the pending line is stored and the word starts a new one; a word is not
			// remeasured on its own after that.
			if(fontwidth > width){
				if(!previousLine.equals("")){
					wrappedLines.add(previousLine);
					nextLine = word;
				}
				else{
					// Reached only when there is no pending line, for example a first word wider
					// than 200; that word is dropped and the next word starts afresh.
					overflow = true;
					nextLine = "";
				}
			}
			previousLine = nextLine;
		}
		// Adds the last pending line, which the loop never stores itself.
		if(!previousLine.equals("")){
			wrappedLines.add(previousLine);
		}
		
		return wrappedLines;
	}
	
	// Always starts from comic.getSmallSvg(), so tspans from earlier keystrokes never build up.
	private void updateSVG(){
		String originalSVG = comic.getSmallSvg();
		
		try {
			// load the parser
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		    DocumentBuilder db = dbf.newDocumentBuilder();
		    // Parses the SVG text as UTF-8 bytes; any parse or serialize error is only printed and
		    // the preview stays as it was.
		    Document doc = db.parse(new InputSource(new ByteArrayInputStream(originalSVG.getBytes("utf-8"))));
		    
		    // get the root element
		    Element root = doc.getDocumentElement();
		    
		    // get the g node
		    NodeList properties = root.getChildNodes();
		    Node property;
		    String name;
		    // Only the first child of the root named g is edited; the break after it skips any
		    // later g elements.
		    for(int a=0; a < properties.getLength(); a++){
		    	property = properties.item(a);
		    	name = property.getNodeName();
		    	if(!name.equals("g")){
		    		continue;
		    	}
		    	NodeList gProps = property.getChildNodes();
		    	for(int b=0; b < gProps.getLength(); b++){
		    		Node gProp = gProps.item(b);
		    		String gName = gProp.getNodeName();
			    	// get the text node
			    	if(gName.equals("text")){
			    		// set font size
			    		NamedNodeMap attr = gProp.getAttributes();
			    		for(int attrCount = 0; attrCount < attr.getLength(); attrCount++){
			    			Node attribute = attr.item(attrCount);
			    			if(attribute.getNodeName().equals("font-size")){
			    				// Only an existing font-size attribute is changed; a text element
			    				// without one gets none.
			    				attribute.setNodeValue(Integer.toString(fontSize));
			    			}
			    		}
			    		
						// Each line becomes a tspan at x 135 whose dy equals the font size, so
						// every line sits one font size below the one before.
						for(String line : lines){
							Element tspan = doc.createElement("tspan");
							tspan.setTextContent(line);
							tspan.setAttribute("x", "135");
							tspan.setAttribute("dy", Integer.toString(fontSize));
							gProp.appendChild(tspan);
						}
			    	}
		    	}
		    	break;
		    }
		    
		    // Keeps the small SVG in newSvg as well as showing it; createBigSVG overwrites it on
		    // submit.
		    newSvg = Functions.returnXML(doc);
	    	showXML(newSvg);
			
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (TransformerException e) {
			e.printStackTrace();
		}
		
	}
	
	// Expects the first object to hold a numeric response code as a string; an empty list counts
	// as no connection.
	public void handleResponse(final ArrayList<JSONObject> response){
		System.out.println(response);
		try {
			if(response.size() == 0){
				noInternet();
			}
			else{
				// A code that is not numeric, or missing JSON keys, ends in the catch blocks with
				// only a printed trace and no dialog.
				int responseCode = Integer.parseInt(response.get(0).getString("response"));
				String title = null, message = null;
				JSONObject error;
				int errorCode;
				if(responseCode == 200){
					title = "Thanks";
					message = "Your cartoon has been submitted";
				}
				else if(responseCode == 0){
					noInternet();
					return;
				}
				else if(responseCode == 401){
					title = "Authentication error";
					message = "Invalid username/password. Please try again";
				}
				else if(responseCode == 400){
					// For 400 the second object holds an error object whose code picks the
					// message.
					error = response.get(1).getJSONObject("error");
					errorCode = Integer.parseInt(error.getString("code"));
					if(errorCode == 0){
						title = "error";
						message = "The deadline for entries has passed";
					}
					else if(errorCode == 2){
						title = "Invalid comic";
						message = "The comic cannot be empty";
					}
					else if(errorCode == 3){
						title = "limit reached";
						message = "You have reached the maximum amount for this comic";
					}
					else if(errorCode == 4){
						title = "Comic already exists";
						message = "The comic you have entered already exists. Create a new one";
					}
					else if(errorCode == 5){
						// Code 5 asks whether to continue: Continue submits through fillComic,
						// Create new only closes the dialog.
						new AlertDialog.Builder(getActivity()).setTitle("Your entry corresponds to an earlier entered comic")
						.setMessage("\"" + error.getString("message") + "\"\n Do you want to continue?")
						.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								
						    	fillComic();
							}
						})
						.setNegativeButton("Create new", null)
						.show();
						return;
					}
				}
				
				// Only success passes an extra argument, which makes the OK button move to the
				// review tab.
				if(responseCode == 200){
					showPopup(title, message, "200");
				}
				else{
					showPopup(title, message);
				}
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	// Any value in params, whatever it is, makes OK call goToReview; with none OK only closes the
	// dialog.
	private void showPopup(String title, String message, String... params){
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(title);
		builder.setMessage(message);
		if(params.length > 0){
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					goToReview();
				}
			});
		}
		else{
			builder.setPositiveButton("OK", null);
		}
		builder.show();
	}
	
	// Selects navigation item 1 of the Tabbar action bar.
	private void goToReview(){
		((Tabbar) getActivity()).getActionBar().setSelectedNavigationItem(1);
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.submitBtn:
			// Builds the big SVG before validating, because validateComic sends newSvg.
			if(!comic.getIsClosed()){
				createBigSVG();
				validateComic();
			}
			else{
				String title;
				String message;
				title = "error";
				message = "The deadline for entries has passed";
				showPopup(title, message);
			}
			
			break;
		}
	}
	
	// Same edits as updateSVG but on the big SVG, and the result is only stored in newSvg, not
	// shown.
	private void createBigSVG(){
		String originalSVG = comic.getBigSvg();
		try {
			// load the parser
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		    DocumentBuilder db = dbf.newDocumentBuilder();
		    Document doc = db.parse(new InputSource(new ByteArrayInputStream(originalSVG.getBytes("utf-8"))));
		    
		    // get the root element
		    Element root = doc.getDocumentElement();
		    
		    // get the g node
		    NodeList properties = root.getChildNodes();
		    Node property;
		    String name;
		    for(int a=0; a < properties.getLength(); a++){
		    	property = properties.item(a);
		    	name = property.getNodeName();
		    	if(!name.equals("g")){
		    		continue;
		    	}
		    	NodeList gProps = property.getChildNodes();
		    	for(int b=0; b < gProps.getLength(); b++){
		    		Node gProp = gProps.item(b);
		    		String gName = gProp.getNodeName();
			    	// get the text node
			    	if(gName.equals("text")){
			    		// set font size
			    		NamedNodeMap attr = gProp.getAttributes();
			    		for(int attrCount = 0; attrCount < attr.getLength(); attrCount++){
			    			Node attribute = attr.item(attrCount);
			    			if(attribute.getNodeName().equals("font-size")){
			    				attribute.setNodeValue(Integer.toString(fontSize));
			    			}
			    		}
			    		
						for(String line : lines){
							Element tspan = doc.createElement("tspan");
							tspan.setTextContent(line);
							tspan.setAttribute("x", "135");
							tspan.setAttribute("dy", Integer.toString(fontSize));
							gProp.appendChild(tspan);
						}
			    	}
		    	}
		    	break;
		    }
		    // On failure newSvg keeps its previous value, which is then sent by validateComic.
		    newSvg = Functions.returnXML(doc);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (TransformerException e) {
			e.printStackTrace();
		}
		
	}
	
	// Sends the action name, domain ID, comic ID, caption text and SVG as string arguments to
	// ComicTask.
	private void validateComic(){
		new ComicTask((Tabbar) getActivity(), this).execute("validateComicEntry", Integer.toString(Tabbar.getDomainID()), Integer.toString(comic.getComicID()), entry, newSvg);
	}
	
	// Same arguments as validateComic with a different action name, used after the user accepts a
	// match with an earlier comic.
	private void fillComic(){
		new ComicTask((Tabbar) getActivity(), this).execute("fillComicEntryAfterValidate", Integer.toString(Tabbar.getDomainID()), Integer.toString(comic.getComicID()), entry, newSvg);
	}
	
	// Try again always reruns validateComic with the current entry and newSvg.
	private void noInternet(){
		new AlertDialog.Builder(getActivity()).setTitle("No internet connection")
		.setMessage("Could not connect to the internet. Please try again.")
		.setPositiveButton("Try again", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				validateComic();
			}
		})
		.show();
	}
}
