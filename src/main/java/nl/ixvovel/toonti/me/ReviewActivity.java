/*
 * Shows comic entries one at a time in a WebView and lets the user rate each one as good, neutral
 * or bad. getComic asks ComicTask for the active entries of the current domain, and parseJSON
 * queues new entries in voteList, rewriting each SVG through parseSVG and adding an end marker
 * when the response has no nextlink. showComic draws the head of voteList. onClick sends a vote
 * for that head, removes it, and either shows the next entry or fetches more when fewer than three
 * remain. handleVote reports the vote result and can resend the last vote, which is kept in
 * sentVote.
 */
package nl.ixvovel.toonti.me;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import nl.ixvovel.toonti.me.data.Constants;
import nl.ixvovel.toonti.me.data.Functions;
import nl.ixvovel.toonti.me.data.VoteComic;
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

/**
* This class represents the reviews tab.
*/
public class ReviewActivity extends Fragment implements View.OnClickListener, Animation.AnimationListener{
	
	private int comicID;
	private String domainID;
	private Animation animationSlideInLeft;
	private Animation animationSlideOutRight;
	private ArrayList<VoteComic> voteList;
	private ImageButton goodBtn;
	private ImageButton neutralBtn;
	private ImageButton badBtn;
	private TextView emptyView;
	private int voteValue;
	private String svg;
	private WebView comicView;
	private String[] sentVote;
    
    /**
	* Setup the tab.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.review,null); 
		// The host activity is switched to landscape every time this view is created.
		getActivity().setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

		// Without a login, initialize and getComic never run, so the view fields stay unset and
		// only the login redirect happens.
		if(Functions.checkLoggedin()){
			initialize(view);
			getComic();
		}else{
			Functions.sendToLogin(getActivity());
		}
		
		return view;
    }
    
    /**
    * look for and init all the elements in the layout.
    */
    private void initialize(View view){
    	// The domain comes from Tabbar and is kept as a string because every ComicTask call takes
    	// string arguments.
    	domainID = Integer.toString(Tabbar.getDomainID());
    	comicView = (WebView) view.findViewById(R.id.comicView); 
    	goodBtn = (ImageButton) view.findViewById(R.id.goodBtn); 
    	neutralBtn = (ImageButton) view.findViewById(R.id.neutralBtn);  	
    	badBtn = (ImageButton) view.findViewById(R.id.badBtn);
    	emptyView = (TextView)view.findViewById(R.id.noComicsText);
    	
    	goodBtn.setOnClickListener(this);
    	neutralBtn.setOnClickListener(this);
    	badBtn.setOnClickListener(this);
    	
    	// The comic, the three buttons and the empty text all stay hidden until parseJSON has
    	// something to show.
    	comicView.setVisibility(View.GONE);
		goodBtn.setVisibility(View.GONE);
		neutralBtn.setVisibility(View.GONE);
		badBtn.setVisibility(View.GONE);
		emptyView.setVisibility(View.GONE);
		
		animationSlideInLeft = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_left);
		animationSlideOutRight = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_right);
		// Only the slide-out animation reports to this listener, and its callbacks are empty, so
		// the next comic is shown without waiting for the animation to end.
		animationSlideOutRight.setAnimationListener(this);
		
		// The vote queue starts empty each time the view is created.
		voteList = new ArrayList<VoteComic>();
		
    }
    
    /**
	* Gets an array of comics that can be rated.
    */
	private void getComic(){
		// Casting getActivity() to Tabbar requires the hosting activity to be a Tabbar; any other
		// host throws ClassCastException.
		new ComicTask((Tabbar)getActivity(),this).execute("getActiveComicEntries", domainID);
	}
	
    /**
	* Parses comics to JSONOBjects and sets the comic list.
    */
	public void parseJSON(ArrayList<JSONObject> result){
		
		try {
			if(result.size() > 0){
				// Element 0 carries the response code and element 1 carries the payload.
				int responseCode = result.get(0).getInt("response");
				
				if(responseCode == 200){
					
					JSONObject comic = result.get(1).getJSONObject("comic");
					// The comic id arrives as a string; a non-numeric id raises
					// NumberFormatException, which is only printed and leaves the views as they
					// are.
					comicID = Integer.parseInt(comic.getString("id"));
					JSONArray comicEntries = comic.getJSONArray("comicEntries");
					String entryID;
					String svg;
					
					for(int i = 0; i < comicEntries.length(); i++){
						Boolean addComic = true;
						
						JSONObject comicEntry = comicEntries.getJSONObject(i);
					
						entryID = comicEntry.getString("id");
						// parseSVG returns null when the SVG cannot be processed, and the entry is
						// still queued with that null SVG.
						svg = parseSVG(comicEntry.getString("svg"));
						String content = comicEntry.getString("content");
						
						// An entry is skipped when its content equals that of any queued entry.
						// For example, with "A" and "B" queued and a response holding A, B and C,
						// only C is added. Marker entries have null content and are passed over.
						if(voteList.size()>0){
							for(int j = 0; j < voteList.size(); j++){
								if(voteList.get(j).getContent() != null){
									if(content.equals(voteList.get(j).getContent())){
										addComic = false;
									}
								}
							}
						}
						
						if(addComic){
							voteList.add(new VoteComic(comicID, entryID, svg, content));
						}
					}
					//No more new comics
					if(result.get(1).isNull("nextlink")){
						voteList.add(new VoteComic(0, null, null, null));
					}			
					
					// The list is empty only when nothing was queued and nextlink was present, and
					// then the views stay hidden.
					if(voteList.size()>0){
					
						comicView.setVisibility(View.VISIBLE);
						goodBtn.setVisibility(View.VISIBLE);
				    	neutralBtn.setVisibility(View.VISIBLE);
				    	badBtn.setVisibility(View.VISIBLE);
				    	emptyView.setVisibility(View.GONE);
	
				    	showComic();
					}
				}else if(responseCode == 0){
					// A response code of 0 is treated as a lost connection, and the dialog's
					// button repeats the same request.
					new AlertDialog.Builder(getActivity())
					.setTitle("No internet connection")
					.setMessage("Could not connect to the internet. Please try again.")
					.setPositiveButton("Try again",new DialogInterface.OnClickListener() {    						
				    	public void onClick(DialogInterface dialog, int whichButton){
				    		getComic();
				    	}
					})
					.show();
				}else if(responseCode == 401){
					//user unauthorized
					result.get(1).getJSONObject("error");
				}
			}else{
				// An empty result only appends the end marker; showComic is not called, so the
				// screen is left unchanged until the next refresh.
				voteList.add(new VoteComic(0, null, null, null));
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			// Any JSON error in the response switches to the empty text and hides the comic and
			// the vote buttons.
			emptyView.setVisibility(View.VISIBLE);
	    	comicView.setVisibility(View.GONE);
			goodBtn.setVisibility(View.GONE);
	    	neutralBtn.setVisibility(View.GONE);
	    	badBtn.setVisibility(View.GONE);
		} catch (Exception e) {
			emptyView.setVisibility(View.VISIBLE);
	    	comicView.setVisibility(View.GONE);
			goodBtn.setVisibility(View.GONE);
	    	neutralBtn.setVisibility(View.GONE);
	    	badBtn.setVisibility(View.GONE);
		}
	}
	
	
	/**
	* Parses a svg string with a specific width, height and base url.
	* @param svg The svg to parse.
	*/
	private String parseSVG(String svg) {	
		try {
			DocumentBuilderFactory	dbf = DocumentBuilderFactory.newInstance();
			// keep external entities out of the parsed document where the parser allows it
			try {
				// If the parser rejects a feature, the exception is swallowed and parsing
				// continues with that parser's defaults.
				dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (ParserConfigurationException e) {
				// feature not supported by this parser
			}
		    DocumentBuilder	db = dbf.newDocumentBuilder();
		    // The SVG text is encoded as UTF-8 bytes before being handed to the DOM parser.
		    Document doc = db.parse(new InputSource( new ByteArrayInputStream( svg.getBytes( "utf-8" ) ) ) );
					
			Element root = doc.getDocumentElement();
			// The viewBox is always overwritten with this fixed value, whatever the source had.
			root.setAttribute("viewBox", "0 0 573 382");
		    // change attributes of root node
			NodeList properties = root.getChildNodes();
			NamedNodeMap rootAttributes = root.getAttributes();
			Boolean xlinkNode = false;
			
			// width and height are replaced only when the root already has them; missing ones are
			// not added.
			for(int y=0;y<rootAttributes.getLength();y++){
				Node rootAttribute = rootAttributes.item(y);
				if(rootAttribute.getNodeName().equals("xmlns:xlink")){
					xlinkNode = true;
				}
				if(rootAttribute.getNodeName().equals("width")){
					rootAttribute.setNodeValue("350");
		        }
				if(rootAttribute.getNodeName().equals("height")){
					rootAttribute.setNodeValue("230");
		        }
			}
			
			// The xlink namespace declaration is added when absent, so the xlink:href attributes
			// rewritten below resolve when the SVG is serialized.
			if(!xlinkNode){
				Node newNode = doc.createAttribute("xmlns:xlink"); 
				newNode.setNodeValue("http://www.w3.org/1999/xlink");
				rootAttributes.setNamedItem(newNode);
			}
			
			// Only direct children of the root are scanned, so image elements nested inside groups
			// keep their original href.
			for (int j = 0; j < properties.getLength(); j++) { 
			    Node property = properties.item(j);
			    String name = property.getNodeName();
			  
			    NamedNodeMap attributes = property.getAttributes();
			    // text nodes have no attributes
			    if(attributes == null){
			    	continue;
			    }
			    for(int k=0;k<attributes.getLength();k++){
			    	Node attribute = attributes.item(k);	
					
			    	if(name.equals("image")){
			    		if(attribute.getNodeName().equals("xlink:href")){
							String filename = attribute.getNodeValue();
							// Each href is prefixed with BASE_URL, so "a.png" becomes BASE_URL
							// followed by "a.png".
							attribute.setNodeValue(Constants.BASE_URL + filename);
						}
					}
			    }
			}
		    
			// Functions.returnXML turns the changed DOM back into the string that the queue
			// stores.
			return Functions.returnXML(doc);
		} catch (Exception e) {
			e.printStackTrace();
		}
	    
		return null;
	}
	
	/**
	* Shows the first comic of the list in the webview.
	*/
	private void showComic() {
		// Renders the head of voteList; the end marker has no entry and shows the empty text.
		if(voteList.get(0).getEntryID() != null){
			comicView.startAnimation(animationSlideInLeft);
			// BASE_URL is passed as the base so that relative references in the generated HTML
			// resolve against the server.
			comicView.loadDataWithBaseURL(Constants.BASE_URL,Functions.createHTML(voteList.get(0).getSvg()),"text/html","UTF-8", null);
		}else{
			
			emptyView.setVisibility(View.VISIBLE);
	    	comicView.setVisibility(View.GONE);
			goodBtn.setVisibility(View.GONE);
	    	neutralBtn.setVisibility(View.GONE);
	    	badBtn.setVisibility(View.GONE);
		}
	}
	
	/**
    * show a popup with a custom title and message.
    */
	private void showPopup(String title, String msg) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
		alertDialogBuilder.setTitle(title);
		alertDialogBuilder.setMessage(msg);
		alertDialogBuilder.setPositiveButton("OK", null);
		alertDialogBuilder.show();
	}
	
	public void onAnimationStart(Animation animation) {}
	public void onAnimationRepeat(Animation animation) {}
	
	public void onAnimationEnd(Animation animation) {}

	
	/**
	 * Handles pushing the vote buttons.
	 * @param v The clicked view.
	 */
	@Override
	public void onClick(View v) {
		// Any unmatched view id leaves the value at 0; the buttons send 1 for good, 3 for neutral
		// and 5 for bad.
		voteValue = 0;
		
		switch(v.getId()){ 
			case R.id.goodBtn: 
				voteValue = 1;
				break;
			case R.id.neutralBtn: 
				voteValue = 3;
				break;
			case R.id.badBtn:   
				voteValue = 5;
				break;
		} 			
		
		// vote reads voteList.get(0), so it must run before the head is removed.
		vote();
		
		comicView.startAnimation(animationSlideOutRight);
		
		voteList.remove(0);
		
		// If fewer than 3 entries remain, more are fetched first. For example, 3 left after
		// removal means the next one is shown now, while 2 left means a fetch. The vote buttons
		// are hidden until parseJSON shows the next entry.
		if(voteList.size() < 3){
			goodBtn.setVisibility(View.GONE);
			neutralBtn.setVisibility(View.GONE);
			badBtn.setVisibility(View.GONE);
			getComic();
		}else{
			showComic();
		}
	}
	
	/**
	* Tells the server which comic is voted and with what value.
	*/
	private void vote() {
		// The whole request is stored in sentVote so that handleVote can resend it after a
		// connection failure.
		sentVote = new String[] {"addVote", domainID, voteList.get(0).getEntryID(), Integer.toString(voteValue)};
		new ComicTask((Tabbar)getActivity(), this).execute(sentVote);
	}
	
    /**
	* Handle the server callback of voting.
    */
	public void handleVote(ArrayList<JSONObject> comic){
		try {
			// An empty response list is taken as a lost connection, while any non-200 code shows a
			// generic error popup.
			if(comic.size() > 0){
				int response = comic.get(0).getInt("response");
				
				if(response == 200){
					//Succesfully voted
				}else{
					String errorTitle = "error";
					String errorMessage = "Something went wrong";
					showPopup(errorTitle, errorMessage);
				}
			}else{
				// sentVote is copied into a final local when the dialog is built, so Try again
				// resends this vote even if later votes overwrite sentVote.
				final String[] failedVote = sentVote;
				new AlertDialog.Builder(getActivity())
				.setTitle("No internet connection")
				.setMessage("Could not connect to the internet. Please try again.")
				.setPositiveButton("Try again",new DialogInterface.OnClickListener() {    						
			    	public void onClick(DialogInterface dialog, int whichButton){
			    		// Try again resends the vote that failed.
			    		new ComicTask((Tabbar)getActivity(), ReviewActivity.this).execute(failedVote);
			    	}
				})
				.show();
			}
		} catch (JSONException e) {
			// A malformed vote response is only printed; the user sees no message.
			e.printStackTrace();
		}
		
	}
}
