/*
 * Robolectric tests of a domain's contest screens, shown by Tabbar as five tabs: overview, review,
 * add entry, archive and ranking. Each test builds the tabs with a logged-in session and switches
 * tabs through the action bar. It then waits, through the AppTestCase helpers, for the app's tasks
 * to fill the views from ApiServer. Some tests first change the server's comic JSON so that a
 * closed comic, an unknown medal or a formatted svg reaches the screens.
 */
package nl.ixvovel.toonti.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class ContestTest extends AppTestCase {

	/**
	 * The activity of the current test, rebuilt by openTabs; view and text always look inside it.
	 */
	private Tabbar tabs;

	/** The domain's tabs, opened as the homepage does, once the overview has its comic. */
	private void openTabs(int domainID, String domainName) {
		loggedIn("anna@example.com", "secret1");
		Intent i = new Intent(app, Tabbar.class).putExtra("domainID", domainID).putExtra("domainName", domainName);
		tabs = Robolectric.buildActivity(Tabbar.class, i).setup().get();
		// The ended text is filled only after the overview's comic arrives, so a non-empty text
		// marks the first load as done.
		until(() -> text(R.id.endedView).length() > 0);
	}

	private void tab(int position) {
		tabs.getActionBar().setSelectedNavigationItem(position);
		// Idling lets the tab switch replace the shown layout before any views are looked up.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private View view(int id) {
		return tabs.findViewById(id);
	}

	private String text(int id) {
		TextView view = (TextView) tabs.findViewById(id);
		// A missing view reads as empty text, so until conditions can poll before the tab's layout
		// exists.
		return view == null ? "" : view.getText().toString();
	}

	private String shown(WebView view) {
		// Empty until the WebView has been loaded, so callers can poll with contains.
		return shadowOf(view).getLastLoadDataWithBaseURL() == null ? "" : shadowOf(view).getLastLoadDataWithBaseURL().data;
	}

	/** The resource the image view's drawable came from. */
	private int medal(View image) {
		return shadowOf(((ImageView) image).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void tabsShowTheirScreensAndHomeGoesBack() {
		openTabs(1, "Daily Giggle");
		assertEquals("Daily Giggle", text(R.id.topTitle));
		assertFalse(menu(tabs).findItem(R.id.settings).isVisible());
		// For each tab position, one view that exists only in that tab's layout.
		int[] marks = {R.id.seeEntriesBtn, R.id.noComicsText, R.id.submitBtn, R.id.listView, R.id.listViewRanking};
		for (int t = 4; t >= 0; t--) {
			tab(t);
			// The main layout must hold exactly one child after each switch, which shows that the
			// previous tab's view was removed.
			assertEquals(1, ((android.view.ViewGroup) view(R.id.mainLayout)).getChildCount());
			assertNotNull(view(marks[t]));
		}
		// Home in the action bar returns to HomepageActivity.
		shadowOf(tabs).clickMenuItem(android.R.id.home);
		assertEquals(HomepageActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void overviewOfAnOpenAndAClosedComic() throws Exception {
		openTabs(1, "Daily Giggle");
		// Only the day count is fixed; the hours and minutes depend on when the test runs.
		assertTrue(text(R.id.endedView), text(R.id.endedView).matches("2 days, \\d+ hours, \\d+ minutes left till closing"));
		assertEquals(View.VISIBLE, view(R.id.addEntryBtn).getVisibility());
		assertEquals(View.GONE, view(R.id.winnerLayout).getVisibility());
		view(R.id.seeEntriesBtn).performClick();
		// The see-entries button jumps to tab 1, the review tab.
		assertEquals(1, tabs.getActionBar().getSelectedNavigationIndex());

		String past = "2013-04-01 18:00:00";
		// Moving both end dates into the past closes the comic. The overview then shows the
		// winner, the best voter and the medal, and hides the add button.
		JSONObject comic = api.comic(10).put("end_date", past).put("rel_end_date", past).put("bestVoter", "erik");
		comic.getJSONArray("entries").getJSONObject(0).put("medal", "Gold");
		openTabs(1, "Daily Giggle");
		assertEquals("Finished 01 April 2013", text(R.id.endedView));
		assertEquals("dirk", text(R.id.winnerView));
		assertEquals("erik", text(R.id.bestVoterView));
		assertEquals(View.VISIBLE, view(R.id.voterLayout).getVisibility());
		assertEquals(R.drawable.medal_gold, medal(view(R.id.medalImage)));
		assertEquals(View.GONE, view(R.id.addEntryBtn).getVisibility());
	}

	/** The values of the user's votes, in the order the stand-in got them. */
	private String voteValues() {
		// Joins the vote values as digits, so the string's length is the number of votes the
		// server has received.
		StringBuilder values = new StringBuilder();
		JSONArray votes;
		try {
			votes = api.votes();
		} catch (org.json.JSONException e) {
			throw new AssertionError(e);
		}
		for (int i = 0; i < votes.length(); i++) {
			values.append(votes.optJSONObject(i).optInt("value"));
		}
		return values.toString();
	}

	@Test
	public void reviewVotesOnEachEntryUntilNoneAreLeft() throws Exception {
		openTabs(1, "Daily Giggle");
		tab(1);
		WebView comic = (WebView) view(R.id.comicView);
		until(() -> shown(comic).contains("Is this the right bus?"));
		// Good, neutral and bad are sent as 1, 3 and 5, as the later "135" shows; each click also
		// loads the next entry's caption.
		int[] buttons = {R.id.goodBtn, R.id.neutralBtn, R.id.badBtn};
		String[] next = {"Mondays, again", "Who ordered the fish?", "Not my department"};
		for (int v = 0; v < 3; v++) {
			view(buttons[v]).performClick();
			String caption = next[v];
			until(() -> shown(comic).contains(caption));
		}
		until(() -> voteValues().length() == 3);
		assertEquals("135", voteValues());

		// the queue ran short and was refilled: four entries are left
		for (int v = 4; v <= 7; v++) {
			// The good button shows only once an entry is loaded, so each round waits for it
			// before voting.
			until(() -> view(R.id.goodBtn).getVisibility() == View.VISIBLE);
			view(R.id.goodBtn).performClick();
			// fewer than three left: no button until more are fetched
			assertEquals(v >= 6 ? View.GONE : View.VISIBLE, view(R.id.goodBtn).getVisibility());
			int count = v;
			// Votes are posted in the background; waiting for their count keeps the clicks and the
			// server's records in step.
			until(() -> voteValues().length() == count);
		}
		// With no entries left, the comic view and the buttons hide and the empty text appears.
		until(() -> view(R.id.noComicsText).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, view(R.id.goodBtn).getVisibility());
		assertEquals(View.GONE, comic.getVisibility());
		assertEquals("1351111", voteValues());
	}

	@Test
	public void reviewRetriesTheVoteThatFailed() throws Exception {
		openTabs(1, "Daily Giggle");
		tab(1);
		WebView comic = (WebView) view(R.id.comicView);
		until(() -> shown(comic).contains("Is this the right bus?"));
		// The vote fails while the server is down. startApi then builds a fresh server and points
		// Constants at it, so confirming the alert resends the same vote and it is the only one
		// recorded.
		api.stop();
		view(R.id.goodBtn).performClick();
		AlertDialog d = alert();
		assertEquals("No internet connection", title(d));
		startApi();
		press(d, DialogInterface.BUTTON_POSITIVE);
		until(() -> voteValues().length() == 1);
		assertEquals(101, api.votes().getJSONObject(0).getInt("entry"));
	}

	@Test
	public void addEntryWithoutAComicGoesBackToTheOverview() {
		// With no comic kept and the server stopped, the add-entry tab has nothing to show.
		// Selecting it sends the user back to tab 0 and reports the connection error.
		ContestActivity.setComic(null);
		loggedIn("anna@example.com", "secret1");
		api.stop();
		Intent i = new Intent(app, Tabbar.class).putExtra("domainID", 1).putExtra("domainName", "Daily Giggle");
		tabs = Robolectric.buildActivity(Tabbar.class, i).setup().get();
		tab(2);
		assertEquals(0, tabs.getActionBar().getSelectedNavigationIndex());
		assertFalse(view(R.id.submitBtn).isShown());
		assertEquals("No internet connection", title(alert()));
	}

	private AlertDialog submit(String caption) {
		((EditText) view(R.id.inputField)).setText(caption);
		view(R.id.submitBtn).performClick();
		return alert();
	}

	@Test
	public void addEntryWrapsTheCaptionIntoTheComicAndSubmitsIt() throws Exception {
		openTabs(1, "Daily Giggle");
		tab(2);
		WebView comic = (WebView) view(R.id.webView);
		((EditText) view(R.id.inputField)).setText("Who let the dogs out of the office this time");
		// Robolectric's Paint measures a character as one pixel, so the caption fits on one line
		assertTrue(shown(comic).contains("font-size=\"58\""));
		// The typed caption is rendered into the comic preview as svg text.
		assertTrue(shown(comic).contains("this time</tspan>"));

		// Checks come in order: an empty caption, then an exact duplicate, then a near duplicate
		// that differs only in case and punctuation. The near duplicate only warns and is sent
		// after confirmation.
		AlertDialog d = submit("");
		assertEquals("Invalid comic", title(d));
		press(d, DialogInterface.BUTTON_POSITIVE);
		d = submit("Is this the right bus?");
		assertEquals("Comic already exists", title(d));
		press(d, DialogInterface.BUTTON_POSITIVE);

		d = submit("is this the RIGHT bus");
		assertEquals("Your entry corresponds to an earlier entered comic", title(d));
		assertTrue(shadowOf(d).getMessage().toString().contains("Is this the right bus?"));
		press(d, DialogInterface.BUTTON_POSITIVE);
		d = alert();
		assertEquals("Thanks", title(d));
		press(d, DialogInterface.BUTTON_POSITIVE);
		// After the thanks dialog the tabs move to tab 1, the review tab.
		assertEquals(1, tabs.getActionBar().getSelectedNavigationIndex());

		JSONArray entries = api.comic(10).getJSONArray("entries");
		// The new entry is appended last to the comic's entries on the server and keeps the typed
		// text and its own svg.
		JSONObject saved = entries.getJSONObject(entries.length() - 1);
		assertEquals("anna", saved.getString("user"));
		assertEquals("is this the RIGHT bus", saved.getString("content"));
		assertTrue(saved.getString("svg").contains("RIGHT bus</tspan>"));
	}

	/** A swipe across the view from x0 to x1, bowed a little as a finger's is. */
	private void swipe(View view, float x0, float x1) {
		// Twenty moves, 10 ms apart. y dips by i*(20-i)/10, for example 10 px at i=10 and 0 at
		// both ends, so the path is a shallow arc.
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, 300, 0));
		for (int i = 1; i <= 20; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 20, 300 - i * (20 - i) / 10f, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, x1, 300, 0));
	}

	private String entryShown(ArchiveDetail detail) {
		// Running two seconds of looper time lets the page change finish before the name is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		return ((TextView) detail.findViewById(R.id.nameView)).getText().toString();
	}

	@Test
	public void archiveListsClosedComicsAndItsDetailPagesEveryEntry() throws Exception {
		openTabs(1, "Daily Giggle");
		tab(3);
		ListView list = (ListView) view(R.id.listView);
		rows(list, 2);
		View row = list.getChildAt(0);
		assertEquals("dirk", ((TextView) row.findViewById(R.id.winnerView)).getText().toString());
		assertEquals("anna", ((TextView) row.findViewById(R.id.bestVoterView)).getText().toString());
		assertEquals("Finished 01 March 2013", ((TextView) row.findViewById(R.id.endedView)).getText().toString());
		assertEquals(R.drawable.medal_gold, medal(row.findViewById(R.id.medalImage)));

		long t = SystemClock.uptimeMillis();
		// A tap on the second row's comic: down and up at the same point, 50 ms apart.
		View comic = list.getChildAt(1).findViewById(R.id.comicView);
		comic.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		comic.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
		// The landscape qualifier is set before the detail screen is built, so that screen
		// inflates its landscape layout.
		RuntimeEnvironment.setQualifiers("+land");
		ArchiveDetail detail = next(ArchiveDetail.class);
		until(() -> ((TextView) detail.findViewById(R.id.nameView)).length() > 0);
		assertEquals("1. anna", entryShown(detail));
		assertEquals(R.drawable.medal_platina, medal(detail.findViewById(R.id.medalView)));
		assertTrue(shown((WebView) detail.findViewById(R.id.svgView)).contains("Wrong planet"));

		detail.findViewById(R.id.rightArrow).performClick();
		assertEquals("2. dirk", entryShown(detail));
		// The right arrow hides on the last entry; a swipe to the right goes back and a swipe to
		// the left goes forward.
		assertEquals(View.GONE, detail.findViewById(R.id.rightArrow).getVisibility());
		View overlay = detail.findViewById(R.id.gestureOverlayView1);
		swipe(overlay, 50, 400);
		assertEquals("1. anna", entryShown(detail));
		swipe(overlay, 400, 50);
		assertEquals("2. dirk", entryShown(detail));
	}

	private ArchiveDetail detail(int comicID) {
		RuntimeEnvironment.setQualifiers("+land");
		ArchiveDetail detail = Robolectric.buildActivity(ArchiveDetail.class, new Intent(app, ArchiveDetail.class).putExtra("comicID", comicID)).setup().get();
		// ApiServer records request paths. The detail screen is ready once it has asked for this
		// comic and every task has finished.
		until(() -> api.requests.stream().anyMatch(r -> r.startsWith("/api2/getComic/") && r.endsWith("/" + comicID)));
		tasksDone();
		return detail;
	}

	@Test
	public void formattedSvgsUnknownMedalsAndComicsWithoutEntriesAreShown() throws Exception {
		String past = "2013-04-01 18:00:00";
		JSONObject closed = api.comic(10).put("end_date", past).put("rel_end_date", past);
		// Line breaks and indentation between the svg tags check that a formatted svg still
		// renders; the unknown medal name falls back to the honour drawable.
		closed.put("svg", closed.getString("svg").replace("><", ">\n  <"));
		closed.getJSONArray("entries").getJSONObject(0).put("medal", "Titanium");
		openTabs(1, "Daily Giggle");
		assertEquals("dirk", text(R.id.winnerView));
		assertEquals(R.drawable.medal_honour, medal(view(R.id.medalImage)));
		tab(3);
		View row = rows((ListView) view(R.id.listView), 3).getChildAt(0);
		assertEquals(R.drawable.medal_honour, medal(row.findViewById(R.id.medalImage)));

		ArchiveDetail detail = detail(10);
		assertEquals("1. dirk", ((TextView) detail.findViewById(R.id.nameView)).getText().toString());
		assertTrue(shown((WebView) detail.findViewById(R.id.svgView)).contains("Is this the right bus?"));
		assertEquals(R.drawable.medal_honour, medal(detail.findViewById(R.id.medalView)));

		// The detail of a comic without entries shows an empty name.
		assertEquals("", ((TextView) detail(30).findViewById(R.id.nameView)).getText().toString());
	}

	/**
	 * Reads the medal counts in the order diamond, platinum, gold, silver, bronze, honour,
	 * visionary and joins them with spaces.
	 */
	private String counts(android.app.Activity screen) {
		StringBuilder counts = new StringBuilder();
		for (int id : new int[] {R.id.diamantText, R.id.platinaText, R.id.goldText, R.id.silverText, R.id.bronzeText, R.id.honourText, R.id.visionaryText}) {
			counts.append(((TextView) screen.findViewById(id)).getText()).append(' ');
		}
		return counts.toString().trim();
	}

	@Test
	public void myMedalsAndTheRankingOfTheDomain() {
		openTabs(1, "Daily Giggle");
		tab(4);
		ListView list = (ListView) view(R.id.listViewRanking);
		rows(list, 3);
		until(() -> text(R.id.nameView).length() > 0);
		assertEquals("anna", text(R.id.nameView));
		assertEquals("Member since 01 May 2012", text(R.id.sinceView));
		// Each count carries an x suffix, for example 1x.
		assertEquals("0x 1x 0x 1x 0x 0x 1x", counts(tabs));
		String[] ranked = {"1.anna", "2.dirk", "3.erik"};
		for (int r = 0; r < 3; r++) {
			View row = list.getChildAt(r);
			// The rank number and the user name sit in separate views of the row.
			assertEquals(ranked[r], ((TextView) row.findViewById(R.id.listNumberView)).getText() + "" + ((TextView) row.findViewById(R.id.listViewText)).getText());
		}

		// Clicking a ranking row opens MedalActivity for that person, showing their own counts.
		list.getChildAt(1).performClick();
		MedalActivity medals = next(MedalActivity.class);
		assertEquals("dirk", ((TextView) medals.findViewById(R.id.nameView)).getText().toString());
		assertEquals("0x 0x 1x 0x 0x 1x 1x", counts(medals));
	}
}
