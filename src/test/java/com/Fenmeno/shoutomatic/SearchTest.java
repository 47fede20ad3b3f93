/*
 * Drives SearchShoutsActivity against the per-test server from ServerTestCase. Each test signs a
 * user in, builds the activity, and calls searchFor to type a query, fire the keyboard's search
 * action and wait until the list holds the expected number of rows. tapRow then clicks a rendered
 * row and returns the intent the activity started, so a test can check which screen opens and with
 * which extras. The radio group switches between shout results and user results, and one test
 * checks that switching swaps the rows without a new query.
 */
package com.Fenmeno.shoutomatic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.Fenmeno.shoutomatic.server.StartApp;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SearchTest extends ServerTestCase {

	/**
	 * Shared by both helpers, so each test must assign it before calling searchFor or tapRow.
	 */
	private SearchShoutsActivity search;

	private void searchFor(String query, final int expectedRows) throws Exception {
		EditText field = (EditText) search.findViewById(R.id.search);
		field.setText(query);
		// Clearing toasts before submitting means any toast the wait counts comes from this search
		// and not an earlier one.
		ShadowToast.reset();
		field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// When zero rows are expected, the count is often already zero before any reply
				// arrives, so the no-results toast is also required; otherwise the wait could
				// return before the search has finished.
				return search.getListAdapter().getCount() == expectedRows && (expectedRows > 0 || ShadowToast.shownToastCount() > 0);
			}
		});
		// Idling once more lets the ListView lay out its children, so the child count matches the
		// adapter.
		ShadowLooper.idleMainLooper();
		assertEquals(expectedRows, search.getListView().getChildCount());
	}

	private Intent tapRow(int row) {
		ListView list = search.getListView();
		// Position and id both get the row index.
		list.performItemClick(list.getChildAt(row), row, row);
		// Gives null if the click started nothing.
		return Shadows.shadowOf(search).getNextStartedActivity();
	}

	@Test
	public void shoutsMatchingTheQueryAreListedAndOpenThePlayer() throws Exception {
		signInAs("alice");
		search = Robolectric.buildActivity(SearchShoutsActivity.class).setup().get();
		searchFor("harbour", 2);
		assertTrue(StartApp.shownText(search).contains("Re: Morning at the harbour"));
		// Row 0 is the shout without a link: its link icon is hidden but keeps its space
		// (INVISIBLE rather than GONE), while row 1 shows it.
		View noLink = search.getListView().getChildAt(0);
		assertEquals(View.INVISIBLE, noLink.findViewById(R.id.shoutURLIsActive).getVisibility());
		assertEquals(View.VISIBLE, search.getListView().getChildAt(1).findViewById(R.id.shoutURLIsActive).getVisibility());
		// The search row layout has no reply indicator at all, so the lookup gives null rather
		// than a hidden view.
		assertNull(noLink.findViewById(R.id.shoutReplyIsActive));
		Intent play = tapRow(1);
		assertEquals(PlayShoutActivity.class.getName(), play.getComponent().getClassName());
		assertEquals("s-alice-1", play.getStringExtra("shout_identifier"));
		assertEquals("alice", play.getStringExtra("shouter_id"));
	}

	@Test
	public void usersMatchingTheQueryAreListedWithTheFollowBadgeAndOpenTheProfile() throws Exception {
		signInAs("alice");
		search = Robolectric.buildActivity(SearchShoutsActivity.class).setup().get();
		((RadioGroup) search.findViewById(R.id.shoutsUsersRadioGroup)).check(R.id.usersRadio);
		// With the users radio checked, a one-letter query here matches exactly one user.
		searchFor("b", 1);
		assertTrue(StartApp.shownText(search).contains("Bob Baker"));
		// getCreatedFromResId tells which drawable resource the badge background was inflated
		// from, here the active follow badge.
		assertEquals(R.drawable.follow_badge_active,
				Shadows.shadowOf(search.getListView().getChildAt(0).findViewById(R.id.followBadge).getBackground()).getCreatedFromResId());
		Intent profile = tapRow(0);
		assertEquals(UserProfileActivity.class.getName(), profile.getComponent().getClassName());
		assertEquals("bob", profile.getStringExtra("shouter_id"));
	}

	@Test
	public void noMatchOrASwitchReplacesTheRows() throws Exception {
		signInAs("alice");
		search = Robolectric.buildActivity(SearchShoutsActivity.class).setup().get();
		searchFor("bread", 1);
		((RadioGroup) search.findViewById(R.id.shoutsUsersRadioGroup)).check(R.id.usersRadio);
		// Switching to users empties the list without a new query; idling lets the list re-lay out
		// before its children are counted.
		ShadowLooper.idleMainLooper();
		assertEquals(0, search.getListView().getChildCount());
		((RadioGroup) search.findViewById(R.id.shoutsUsersRadioGroup)).check(R.id.shoutsRadio);
		ShadowLooper.idleMainLooper();
		// Switching back brings back the earlier shout row without searching again.
		assertEquals(1, search.getListView().getChildCount());
		// The zero-row path completes only once the no-results toast has appeared.
		searchFor("nothing like this", 0);
		assertEquals("Sorry, there were no results for your search.", ShadowToast.getTextOfLatestToast());

		// Back from search does not simply finish; it starts TabsActivity.
		search.onBackPressed();
		assertEquals(TabsActivity.class.getName(), Shadows.shadowOf(search).getNextStartedActivity().getComponent().getClassName());
	}
}
