/*
 * Shows the latest contest comic for the current domain and whether that contest is still open.
 * When the user is logged in, onCreateView binds the views and starts a ComicTask with
 * "getLatestComic" and the domain ID. parseJSON reads a reply list in which the first object holds
 * a response code and the second holds the comic. It decides whether the contest is closed, builds
 * a Comic kept in a static field, and calls showData to render it. A failed connection opens a
 * dialog whose button sends the request again.
 */
package nl.ixvovel.toonti.me;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import nl.ixvovel.toonti.me.data.Comic;
import nl.ixvovel.toonti.me.data.Constants;
import nl.ixvovel.toonti.me.data.Functions;
import nl.ixvovel.toonti.me.tasks.ComicTask;

import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.SAXException;

public class ContestActivity extends Fragment implements
		View.OnClickListener
{
	private WebView wv;
	private TextView voterView;
	private ImageView voterMedal;
	private TextView winnerView;
	private TextView endedView;
	private ImageView winnerMedal;
	private TextView voterTitle;
	private TextView winnerTitle;
	private Button reviewBtn;
	private Button entryBtn;
	private int domainID;
	/**
	 * Text for endedView, either "Finished <date>" for a closed contest or the countdown written
	 * by checkEndDate.
	 */
	private String timeLeft;
	/**
	 * Stays null until parseJSON sets it, so showData, which unboxes it, may only run after
	 * parseJSON has set it.
	 */
	private Boolean closed;
	private int displayWidth;
	static final String DATEFORMAT = "yyyy-MM-dd HH:mm:ss";
	/**
	 * Static, so the latest Comic is shared by every instance of this fragment and can be read
	 * elsewhere through getComic.
	 */
	private static Comic comic;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.contest, null);
		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// Views are bound only for a logged-in user; otherwise the view fields stay null and no
		// request is made.
		if (Functions.checkLoggedin()) {
			initialize(view);
			getLastComic();
		}else {
			Functions.sendToLogin(getActivity());
		}
		return view;
	}
	
	private void initialize(View view) {
		domainID = Tabbar.getDomainID();
		wv = (WebView) view.findViewById(R.id.webView);
		reviewBtn = (Button) view.findViewById(R.id.seeEntriesBtn);
		entryBtn = (Button) view.findViewById(R.id.addEntryBtn);
		voterView = (TextView) view.findViewById(R.id.bestVoterView);
		voterTitle = (TextView) view.findViewById(R.id.bestVoterTitle);
		winnerView = (TextView) view.findViewById(R.id.winnerView);
		winnerTitle = (TextView) view.findViewById(R.id.winnerTitle);
		endedView = (TextView) view.findViewById(R.id.endedView);
		voterMedal = (ImageView) view.findViewById(R.id.voterImage);
		winnerMedal = (ImageView) view.findViewById(R.id.medalImage);
		reviewBtn.setOnClickListener(this);
		entryBtn.setOnClickListener(this);

        Display display = getActivity().getWindowManager().getDefaultDisplay();
        displayWidth = display.getWidth();
	}
	
	private void getLastComic(){
		// The host activity is cast to Tabbar, so this fragment must be attached to a Tabbar.
		new ComicTask((Tabbar) getActivity(), this).execute("getLatestComic", Integer.toString(domainID));
	}
		
	@SuppressLint("NewApi")
	public void parseJSON(ArrayList<JSONObject> result) {
		try {
			// An empty reply list is treated the same as response code 0, as a lost connection.
			if (result.size() == 0) {
				noInternet();
			}else {
				int responseCode = result.get(0).getInt("response");
				if (responseCode == 200) {
					JSONObject comicJSON = result.get(1).getJSONObject("comic");

					int comicID = Integer.parseInt(comicJSON.getString("id"));
					String winner = "";
					String bestVoter = "";
					Drawable medalImage = null;

                    Boolean canFill = comicJSON.getBoolean("fill_enabled");

					// The current time is formatted in Europe/Amsterdam and parsed back with the
					// same formatter, so both dates are read on the same basis and now loses its
					// milliseconds. For example, an end of 12:00:00 with a current time of
					// 11:59:59 is not "after", so the contest stays open if filling is enabled.
					String relEndDate = comicJSON.getString("rel_end_date");
					SimpleDateFormat sdf = new SimpleDateFormat(DATEFORMAT);
					sdf.setTimeZone(TimeZone.getTimeZone("Europe/Amsterdam"));
					String currentTime = sdf.format(new Date());
					Date relDate = sdf.parse(relEndDate);
					Date now = sdf.parse(currentTime);
					
					// A contest counts as closed once its end has passed or when filling is
					// disabled, even before the end.
					if (now.after(relDate) || !canFill) {
						closed = true;
					}else {
						closed = false;
					}
					String svg;
					String smallSVG;
					String endingDate;

					if (closed) {
						// The first entry is taken as the winner. With no entries, the comic's own
						// svg is shown and winner stays empty.
						if (comicJSON.getJSONArray("comicEntries").length() > 0) {
							JSONObject winnerEntry = comicJSON.getJSONArray("comicEntries").getJSONObject(0);
							svg = winnerEntry.getString("svg");
							smallSVG = Functions.parseXML(svg);
							winner = Html.fromHtml(winnerEntry.getJSONObject("user").getString("name")).toString();
							if (comicJSON.getJSONArray("bestVoter").length() > 0) {
								JSONObject voter = comicJSON.getJSONArray("bestVoter").getJSONObject(0);
								bestVoter = Html.fromHtml(voter.getJSONObject("User").getString("name")).toString();
							}
							String medalName = null;
							
							// The medal name sits at medal -> "0" -> "Medal" -> name; any missing
							// level leaves medalName null.
							if (!winnerEntry.isNull("medal")) {
								JSONObject obj = winnerEntry.getJSONObject("medal");
								JSONObject medalObj = null;
								if (!obj.isNull("0")) {
									 medalObj = obj.getJSONObject("0");
								}
								if (medalObj != null) {
									if (!medalObj.isNull("Medal")) {
										medalName = medalObj.getJSONObject("Medal").getString("name");
									}
								}
							}
							// Unknown medal names and a missing medal both fall back to the honour
							// medal drawable.
							if (medalName != null) {
								int resource = R.drawable.medal_honour;
								if (medalName.equals("Honour")) {
									resource = R.drawable.medal_honour;
								}else if (medalName.equals("Bronze")) {
									resource = R.drawable.medal_bronze;
								}else if (medalName.equals("Silver")) {
									resource = R.drawable.medal_silver;
								}else if (medalName.equals("Gold")) {
									resource = R.drawable.medal_gold;
								}else if (medalName.equals("Platina")) {
									resource = R.drawable.medal_platina;
								}else if (medalName.equals("Diamond")) {
									resource = R.drawable.medal_diamant;
								}
							    medalImage = getResources().getDrawable(resource);
							}else {
								medalImage = getResources().getDrawable(R.drawable.medal_honour);
							}
						}else {
							svg = comicJSON.getString("svg");
							smallSVG = Functions.parseXML(svg);
						}
						String fullDate = comicJSON.getString("end_date");
						// Only the date part before the first space is kept and rewritten as day,
						// full month name and year in the default locale.
						String[] splittedDate = fullDate.split(" ");
						DateFormat INdf = new SimpleDateFormat("yyyy-MM-dd");
						DateFormat OUTdf = new SimpleDateFormat("dd MMMM yyyy");
						endingDate = OUTdf.format(INdf.parse(splittedDate[0]));
						timeLeft = "Finished "+endingDate;
					}else{
						svg = comicJSON.getString("svg");
						smallSVG = Functions.parseXML(svg);
						// For an open contest, endingDate keeps the raw end_date string, and
						// checkEndDate fills in timeLeft.
						endingDate = comicJSON.getString("end_date");
						checkEndDate(endingDate);
					}
					
					// The Comic is stored before showData, because showData reads it back through
					// getComic.
					setComic(new Comic(comicID, smallSVG, svg, bestVoter, winner, medalImage, endingDate, canFill, closed));
					showData();
				}else if (responseCode == 0) {
					noInternet();
				}else{
					String errorTitle = "Something went wrong";
                    String errorMessage = "Something went wrong. Please try again.";
					showPopup(errorTitle, errorMessage);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (TransformerException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}

	private void showPopup(String title, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(title);
		builder.setMessage(message);

		// A null listener means OK just dismisses the dialog.
		builder.setPositiveButton("OK", null);  
		builder.show();
	}

	private void showData() {
		// The small SVG is wrapped in HTML and loaded with Constants.BASE_URL, so relative
		// references in it resolve against that URL.
		wv.loadDataWithBaseURL(Constants.BASE_URL, Functions.createHTML(getComic().getSmallSvg()), "text/html", "UTF-8", null);
		endedView.setText(timeLeft);
		// These layouts are looked up through the activity rather than the fragment view, so the
		// fragment's view must already be attached.
		LinearLayout winL = (LinearLayout) this.getActivity().findViewById(R.id.winnerLayout);
		LinearLayout voteL = (LinearLayout) this.getActivity().findViewById(R.id.voterLayout);
		if (closed) {
			// An empty string means no best voter or winner, because parseJSON starts both as "".
			if (getComic().getBestVoter().length() > 0) {
				voterView.setText(getComic().getBestVoter());
				voteL.setVisibility(View.VISIBLE);
				voterMedal.setVisibility(View.VISIBLE);
			}else{
				voteL.setVisibility(View.GONE);
				voterMedal.setVisibility(View.GONE);
			}
			if (getComic().getWinner().length() > 0) {
				winnerView.setText(getComic().getWinner());
			    winnerMedal.setImageDrawable(getComic().getMedal());
			    winL.setVisibility(View.VISIBLE);
			    winnerMedal.setVisibility(View.VISIBLE);
			}else{
				winL.setVisibility(View.GONE);
				winnerMedal.setVisibility(View.GONE);
			}
		}else {
			// An open contest hides every winner and voter widget and shows both buttons.
			voterView.setVisibility(View.GONE);
			winnerView.setVisibility(View.GONE);
			winnerMedal.setVisibility(View.GONE);
			voterMedal.setVisibility(View.GONE);
			voterTitle.setVisibility(View.GONE);
			winnerTitle.setVisibility(View.GONE);
			entryBtn.setVisibility(View.VISIBLE);
			reviewBtn.setVisibility(View.VISIBLE);
		}
	}

	private void checkEndDate(String date) {
		try {
			// The end date is read as Europe/Amsterdam time and compared with the current instant.
			SimpleDateFormat sdf = new SimpleDateFormat(DATEFORMAT);
			sdf.setTimeZone(TimeZone.getTimeZone("Europe/Amsterdam"));
			Date currentDate = new Date();
			Date endDate = sdf.parse(date);
			if (currentDate.before(endDate)) {
				// Example: a difference of 90,061,000 ms gives 90061 seconds, which is 1 day, then
				// (90061 % 86400 = 3661) / 3600 = 1 hour, then (90061 % 3600 = 61) / 60 = 1
				// minute, so the text is "1 days, 1 hours, 1 minutes left till closing".
				long diff = endDate.getTime() - currentDate.getTime();
				long seconds = diff/1000; 
				long days = seconds / 86400;
				long hours = (seconds % 86400) / 3600;
				long minutes = (seconds % 3600) / 60;
				if (days > 0) {
					timeLeft = days+" days, "+hours+ " hours, "+minutes+ " minutes left till closing";
				}else {
					timeLeft = hours+ " hours, "+minutes+ " minutes left till closing";
				}
				// The entry button is made visible only while time remains.
				entryBtn.setVisibility(View.VISIBLE);
			}else {
				timeLeft = "The deadline for new entries has passed";
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Each button switches the Tabbar action bar to a fixed navigation index, 1 for entries
		// and 2 for adding an entry.
		case R.id.seeEntriesBtn:
			((Tabbar) getActivity()).getActionBar().setSelectedNavigationItem(1);
			break;
		case R.id.addEntryBtn:
			((Tabbar) getActivity()).getActionBar().setSelectedNavigationItem(2);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Returns null until parseJSON has stored a Comic.
	 */
	public static Comic getComic() {
		return comic;
	}
	
	public static void setComic(Comic comic) {
		ContestActivity.comic = comic;
	}

	private void noInternet(){
	    new AlertDialog.Builder(getActivity())
	    .setTitle( "No internet connection" )
	    .setMessage( "Could not connect to the internet. Please try again." )
	    .setPositiveButton("Try again", new DialogInterface.OnClickListener() {
	    	public void onClick( DialogInterface dialog, int whichButton ) {
	    		getLastComic();
	    	}
	    } )
	    .show();
	}
}
