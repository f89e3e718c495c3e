/*
 * Drives the domain screens end to end against the api behind AppTestCase: the homepage list of
 * subscribed domains, the balloon shown when there are none, search and suggestions. Each test
 * logs a seeded user in, builds the activity with Robolectric, waits for rows or visibility
 * changes, clicks real views, and then checks both the screen and the api's live user record. A
 * subscription change is therefore proved on both sides. The private helpers read a row's caption,
 * count requests for a path, open a screen from the empty homepage, fill in a search and flip a
 * row's button.
 */
package nl.ixvovel.toonti.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import nl.ixvovel.toonti.me.data.Constants;

import org.junit.Test;
import org.robolectric.Robolectric;

public class DomainTest extends AppTestCase {

	/**
	 * Reads the caption of a row that has a view; getChildAt only counts laid-out rows, so an
	 * index past them gives null and a NullPointerException.
	 */
	private String name(ListView list, int row) {
		return ((TextView) list.getChildAt(row).findViewById(R.id.listViewText)).getText().toString();
	}

	/**
	 * Counts the entries in the api's request log that equal this string exactly, so 1 means the
	 * path was asked for once.
	 */
	private long asked(String path) {
		return api.requests.stream().filter(r -> r.equals(path)).count();
	}

	@Test
	public void homepageListsTheSubscribedDomainsWithTheirLogos() throws Exception {
		loggedIn("anna@example.com", "secret1");
		HomepageActivity home = Robolectric.buildActivity(HomepageActivity.class).setup().get();
		ListView list = rows((ListView) home.findViewById(R.id.listView), 2);
		assertEquals("Daily Giggle", name(list, 0));
		assertEquals("Sport Toons", name(list, 1));
		ImageView logo = (ImageView) list.getChildAt(0).findViewById(R.id.listViewImage);
		until(() -> logo.getDrawable() != null);
		// Exactly one fetch so far; the check after the second showing needs the count still to be
		// 1.
		assertEquals(1, asked("/img/logos/1.png"));
		// Homepage rows are already subscribed, so the subscribe button is hidden, and the balloon
		// is hidden because the list is not empty.
		assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.subscribeBtn).getVisibility());
		assertEquals(View.GONE, home.findViewById(R.id.suggestImage).getVisibility());

		// a second showing reads the logos from the cache
		HomepageActivity again = Robolectric.buildActivity(HomepageActivity.class).setup().get();
		ImageView cached = (ImageView) rows((ListView) again.findViewById(R.id.listView), 2).getChildAt(0).findViewById(R.id.listViewImage);
		until(() -> cached.getDrawable() != null);
		assertEquals(1, asked("/img/logos/1.png"));

		list.getChildAt(1).findViewById(R.id.row_layout).performClick();
		Intent tabs = shadowOf(app).getNextStartedActivity();
		assertEquals(Tabbar.class.getName(), tabs.getComponent().getClassName());
		// The intent must carry the clicked row's own id and name, 2 and Sport Toons here, not row
		// 0's.
		assertEquals(2, tabs.getIntExtra("domainID", 0));
		assertEquals("Sport Toons", tabs.getStringExtra("domainName"));

		list.getChildAt(0).findViewById(R.id.unsubscribeBtn).performClick();
		// the row goes at once, before the reply
		shadowOf(list).populateItems();
		assertEquals(1, list.getChildCount());
		// Once the reply is in, only Sport Toons is left, and anna's two subscriptions drop to [2]
		// on the server.
		settled();
		rows(list, 1);
		assertEquals("Sport Toons", name(list, 0));
		assertEquals("[2]", api.user("anna@example.com").getJSONArray("subscriptions").toString());

		// The up button logs out only after the confirm dialog; its positive button leads to the
		// login screen and clears Constants.email.
		shadowOf(home).clickMenuItem(android.R.id.home);
		AlertDialog ask = alert();
		assertEquals("You are logging out. Do you want to continue?", title(ask));
		press(ask, DialogInterface.BUTTON_POSITIVE);
		next(LoginActivity.class);
		assertEquals("", Constants.email);
	}

	@Test
	public void homepageWithoutSubscriptionsShowsTheSuggestionsBalloon() {
		loggedIn("carla@example.com", "secret3");
		HomepageActivity home = Robolectric.buildActivity(HomepageActivity.class).setup().get();
		until(() -> home.findViewById(R.id.suggestImage).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, home.findViewById(R.id.listView).getVisibility());
		assertEquals(View.VISIBLE, home.findViewById(R.id.searchBtn).getVisibility());
		home.findViewById(R.id.suggestionsBtn).performClick();
		assertNotNull(next(SuggestionsActivity.class));
	}

	/**
	 * Logs carla in and waits for the balloon before clicking, then returns the screen the button
	 * opens; the search and suggestions tests both start here.
	 */
	private <T extends android.app.Activity> T fromEmptyHomepage(int button, Class<T> screen) {
		loggedIn("carla@example.com", "secret3");
		HomepageActivity home = Robolectric.buildActivity(HomepageActivity.class).setup().get();
		until(() -> home.findViewById(R.id.suggestImage).getVisibility() == View.VISIBLE);
		home.findViewById(button).performClick();
		return next(screen);
	}

	private void search(SearchDomainsActivity screen, String text, int location, int category) {
		((Spinner) screen.findViewById(R.id.locationSpinner)).setSelection(location);
		((Spinner) screen.findViewById(R.id.categorySpinner)).setSelection(category);
		// Idling the main looper delivers the spinner selections before the text is set and the
		// button clicked, so the search uses the new location and category.
		shadowOf(Looper.getMainLooper()).idle();
		((EditText) screen.findViewById(R.id.searchField)).setText(text);
		screen.findViewById(R.id.searchBtn).performClick();
	}

	/** Clicks a row's subscribe or unsubscribe button and waits for it to flip. */
	private void flip(ListView list, int row, int button, int other) {
		list.getChildAt(row).findViewById(button).performClick();
		until(() -> {
			// populateItems rebuilds the row views on every poll; without it getChildAt would keep
			// showing the row as it was before the reply.
			shadowOf(list).populateItems();
			return list.getChildAt(row).findViewById(other).getVisibility() == View.VISIBLE
					&& list.getChildAt(row).findViewById(button).getVisibility() == View.GONE;
		});
	}

	@Test
	public void searchFiltersByTextLocationAndCategoryThenSubscribes() throws Exception {
		SearchDomainsActivity screen = fromEmptyHomepage(R.id.searchBtn, SearchDomainsActivity.class);
		ListView list = (ListView) screen.findViewById(R.id.searchedDomainsList);
		// zzz matches no domain, so the No results found dialog appears and must be dismissed
		// before the next search.
		search(screen, "zzz", 0, 0);
		AlertDialog none = alert();
		assertEquals("No results found", title(none));
		press(none, DialogInterface.BUTTON_POSITIVE);
		search(screen, "Sport Toons", 0, 0);
		rows(list, 1);
		assertEquals("Sport Toons", name(list, 0));

		// Location index 1 with every category gives two rows; adding category index 1 narrows
		// them to Politoon.
		search(screen, "", 1, 0);
		rows(list, 2);
		assertEquals("Daily Giggle", name(list, 0));
		assertEquals("Politoon", name(list, 1));
		search(screen, "", 1, 1);
		rows(list, 1);
		assertEquals("Politoon", name(list, 0));
		search(screen, "toon", 0, 0);
		rows(list, 2);
		assertEquals("Sport Toons", name(list, 0));

		// Row 1 of the toon results is Politoon, so subscribing stores [3], and unsubscribing
		// brings carla back to [].
		flip(list, 1, R.id.subscribeBtn, R.id.unsubscribeBtn);
		assertEquals("[3]", api.user("carla@example.com").getJSONArray("subscriptions").toString());
		flip(list, 1, R.id.unsubscribeBtn, R.id.subscribeBtn);
		assertEquals("[]", api.user("carla@example.com").getJSONArray("subscriptions").toString());
	}

	@Test
	public void suggestionsOfferUnsubscribedDomains() throws Exception {
		SuggestionsActivity screen = fromEmptyHomepage(R.id.suggestionsBtn, SuggestionsActivity.class);
		ListView list = rows((ListView) screen.findViewById(R.id.suggestionsList), 4);
		flip(list, 0, R.id.subscribeBtn, R.id.unsubscribeBtn);
		assertEquals("[1]", api.user("carla@example.com").getJSONArray("subscriptions").toString());

		// Reloading leaves out the domain just subscribed, so three rows remain, led by Sport
		// Toons; subscribing and then unsubscribing it must leave [1].
		screen.findViewById(R.id.moreSuggestionsBtn).performClick();
		rows(list, 3);
		assertEquals("Sport Toons", name(list, 0));
		flip(list, 0, R.id.subscribeBtn, R.id.unsubscribeBtn);
		flip(list, 0, R.id.unsubscribeBtn, R.id.subscribeBtn);
		assertEquals("[1]", api.user("carla@example.com").getJSONArray("subscriptions").toString());
	}
}
