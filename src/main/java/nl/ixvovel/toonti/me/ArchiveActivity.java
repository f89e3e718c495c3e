/*
 * Lists the finished comics of the current domain. When the user is logged in, onCreateView takes
 * the domain from Tabbar and starts a ComicTask for the archive. parseJSON turns the list it is
 * given into Comic objects in the comics field, then showComics binds them to the ListView through
 * an adapter. Touching a comic's drawing opens ArchiveDetail for that comic's id, and a connection
 * failure offers a retry that repeats the same request.
 */
package nl.ixvovel.toonti.me;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import nl.ixvovel.toonti.me.data.Comic;
import nl.ixvovel.toonti.me.data.Constants;
import nl.ixvovel.toonti.me.data.Functions;
import nl.ixvovel.toonti.me.tasks.ComicTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.SAXException;

public class ArchiveActivity extends Fragment {

	private ArrayAdapter<Comic> adapter;
	private ListView listView;
	/**
	 * Backing list for the adapter; it is created in initialize and filled by parseJSON before
	 * showComics wraps it.
	 */
	private ArrayList<Comic> comics;
	private int domainID;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.archive, null);

		//Lock in portrait
		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		// Without a login no request is made: the user is handed to the login screen and an empty
		// view is returned.
		if(Functions.checkLoggedin())
		{
			initialize(view);
			getArchive();
		}
		else
		{
			Functions.sendToLogin(getActivity());
		}
		
		return view;
	}

	private void initialize(View view) {
		
		domainID = Tabbar.getDomainID();
		listView = (ListView) view.findViewById(R.id.listView);
		
		comics = new ArrayList<Comic>();
		
	}
	
	private void getArchive() {
		
		// The host activity must be a Tabbar, as it is cast here. The action name and the domain
		// id, as a string, are the task's arguments.
		new ComicTask((Tabbar) getActivity(), ArchiveActivity.this).execute("getArchive", Integer.toString(domainID));
		
	}

	/**
	 * Expects the response code as a string under response in the first object and, on 200, the
	 * comics array in the second. An empty list and code 0 both lead to the retry dialog, and any
	 * other code shows a generic error. An exception in any comic stops the loop, so the comics
	 * added so far are never shown and only a stack trace is printed.
	 */
	public void parseJSON(ArrayList<JSONObject> result) {
		
		try{
			
			if (result.size()==0)
			{
				noInternet();
			}
			else
			{
				int responseCode = Integer.parseInt(result.get(0).getString("response"));
				
				if(responseCode == 200)
				{
					JSONArray comicsArray = result.get(1).getJSONArray("comics");
				
					for(int i=0; i<comicsArray.length(); i++)
					{
						JSONObject currentComic = comicsArray.getJSONObject(i);
						int comicID = Integer.parseInt(currentComic.getString("id"));
						
						//BestVoter
						String bestVoter = "";
						// Only the first entry of bestVoter is used. An empty array leaves the
						// name blank, and a blank name later hides the voter row.
						JSONArray bestVoters = currentComic.getJSONArray("bestVoter");
						if(bestVoters.length()>0)
						{
							JSONObject voter = bestVoters.getJSONObject(0);
							JSONObject user = voter.getJSONObject("User");
							// Html.fromHtml decodes entities and drops tags, so the name shows as
							// plain text.
							bestVoter = Html.fromHtml(user.getString("name")).toString();
						}
						
						JSONArray comicEntries = currentComic.getJSONArray("comicEntries");
						// Only the first comic entry is read. Its svg is kept as is in bigSVG and
						// also passed through Functions.parseXML to give the drawing shown in the
						// list row.
						JSONObject comicEntry = comicEntries.getJSONObject(0);
						
						String bigSVG = comicEntry.getString("svg");
						String smallSVG = Functions.parseXML(comicEntry.getString("svg"));
					
						//Medal & winner
						Drawable medalImage;
						JSONObject medalObject = comicEntry.getJSONObject("medal");
						JSONObject user = medalObject.getJSONObject("User");
						
						//Winner
						String winner = ""; 
						// Winner stays empty when the name is empty, and an empty winner hides
						// both the winner row and the medal in the list.
						if(user.getString("name").length()>0)
						{
							winner = Html.fromHtml(user.getString("name")).toString();
						}
						
						//Medal
						JSONObject medal = null;
						// isNull is true for a missing or JSON-null Medal. That case falls through
						// to the honour image, which is also the default for names not matched
						// below.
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
						
						//Released
						String fullDate = currentComic.getString("end_date");
						String[] splittedDate = fullDate.split(" ");
						// Only the part before the first space is parsed, as yyyy-MM-dd. It is
						// rewritten as day, full month name and year in the device's default
						// locale. A value that does not match throws ParseException and ends the
						// whole parse.
						DateFormat INdf = new SimpleDateFormat("yyyy-MM-dd");
						DateFormat OUTdf = new SimpleDateFormat("dd MMMM yyyy");
						String out = OUTdf.format(INdf.parse(splittedDate[0]));
						
						comics.add(new Comic(comicID, smallSVG, bigSVG, bestVoter, winner, medalImage, out, false, true));
					}
					
					showComics();
				}
				else if(responseCode == 0)
				{
					noInternet();
				}
				else
				{
					String errorTitle = "Something went wrong";
					String errorMessage = "Something went wrong. Please try again.";
					showPopup(errorTitle, errorMessage);
				}
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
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
	
	private void showPopup(String title, String message) {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton("OK", null);
		builder.show();
	}

	private void showComics() {
		
		adapter = new ArrayAdapter<Comic>(getActivity(), R.layout.archive_row, comics)
		{
			
			@Override
			public View getView(final int position, View convertView, ViewGroup parent)
			{
				View row = convertView;
				// Rows are recycled through convertView, so every view below is set on each call.
				// Each visibility is set in both branches, so a reused row keeps nothing of the
				// comic it showed before.
				if(row == null)
				{
					LayoutInflater li = getActivity().getLayoutInflater();
					row = li.inflate(R.layout.archive_row, null);
				}
				
				WebView web = (WebView) row.findViewById(R.id.comicView);
				ImageView medal = (ImageView) row.findViewById(R.id.medalImage);
				ImageView vMedal = (ImageView) row.findViewById(R.id.voterImage);
				TextView winner = (TextView) row.findViewById(R.id.winnerView);
				TextView bestVoter = (TextView) row.findViewById(R.id.bestVoterView);
				TextView endView = (TextView) row.findViewById(R.id.endedView);
				LinearLayout winL = (LinearLayout) row.findViewById(R.id.winnerLayout);
				LinearLayout voteL = (LinearLayout) row.findViewById(R.id.voterLayout);
				
				web.loadDataWithBaseURL(Constants.BASE_URL, Functions.createHTML(comics.get(position).getSmallSvg()), "text/html", "UTF-8", null);
				
				if(comics.get(position).getBestVoter().length()>0)
				{
					bestVoter.setText(comics.get(position).getBestVoter());
					vMedal.setVisibility(View.VISIBLE);
					voteL.setVisibility(View.VISIBLE);
				}
				else
				{
					vMedal.setVisibility(View.GONE);
					voteL.setVisibility(View.GONE);
				}
				
				if(comics.get(position).getWinner().length()>0)
				{
					winner.setText(comics.get(position).getWinner());
					medal.setImageDrawable(comics.get(position).getMedal());
					medal.setVisibility(View.VISIBLE);
					winL.setVisibility(View.VISIBLE);
				}
				else
				{
					medal.setVisibility(View.GONE);
					winL.setVisibility(View.GONE);
				}
				
				endView.setText("Finished "+comics.get(position).getEndDate());
				
				// Each bind sets a new listener, so a recycled row opens the comic at its current
				// position. It acts on ACTION_UP and returns false, so the WebView still receives
				// the whole touch sequence.
				web.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						

						if (event.getAction() == MotionEvent.ACTION_UP)
						{
							Intent i = new Intent(getActivity(), ArchiveDetail.class);
							i.putExtra("comicID", comics.get(position).getComicID());
							startActivity(i);
						}
						
						return false;
					}
				});
				
				return row;
			}
			
		};
		
		listView.setAdapter(adapter);
		
	}
	
	/**
	 * Reached for an empty result or code 0. Try again reruns getArchive with the same domain id.
	 */
	private void noInternet() {
		
		new AlertDialog.Builder(getActivity())
        .setTitle("No internet connection")
        .setMessage("Could not connect to the internet. Please try again.")
        .setPositiveButton("Try again", new DialogInterface.OnClickListener() {
             public void onClick(DialogInterface dialog, int whichButton) {
            	getArchive();
             }
         })
         .show();
		
	}
	
}
