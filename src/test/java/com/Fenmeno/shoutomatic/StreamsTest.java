/*
 * Covers the shout streams of TabsActivity, MyShoutsActivity and DirectShoutsActivity against the
 * per-test server. addShout puts records straight into the server's shout list, and homeOfAlice
 * signs in and waits until the home tab is current. Much of what the tests read lives in static
 * fields of TabsActivity, so tests wait on mCurrentFrag before reading a list. Reflection reads
 * any tab's mShouts and fires pull-to-refresh listeners without real gestures.
 */
package com.Fenmeno.shoutomatic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.Fenmeno.shoutomatic.server.ShoutServer;
import com.Fenmeno.shoutomatic.server.StartApp;
import com.Fenmeno.shoutomatic.util.Utilities;
import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StreamsTest extends ServerTestCase {

	private ShoutServer.ShoutRec addShout(String creator, String name, String type, String target) {
		ShoutServer.ShoutRec shout = new ShoutServer.ShoutRec();
		// The id joins "t", the current shout count and the name's hash code, so adding the same
		// name at different counts gives different ids.
		shout.id = "t" + server.shouts.size() + name.hashCode();
		shout.creator = creator;
		shout.name = name;
		shout.type = type;
		shout.target = target;
		// Every added shout points at the server's "tone.wav" file.
		shout.audio = "tone.wav";
		// The creation time grows by one second per shout already on the server, so each added
		// shout is newer than those added before it.
		shout.created = System.currentTimeMillis() + server.shouts.size() * 1000L;
		server.shouts.add(shout);
		return shout;
	}

	/**
	 * Keeps list order, so comparing toString results also checks the order.
	 */
	private static List<String> names(ArrayList<Shout> shouts) {
		List<String> names = new ArrayList<String>();
		for (Shout shout : shouts)
			names.add(shout.getShoutName());
		return names;
	}

	private TabsActivity homeOfAlice() throws Exception {
		signInAs("alice");
		TabsActivity tabs = Robolectric.buildActivity(TabsActivity.class).setup().get();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return TabsActivity.mCurrentFrag == TabsActivity.HomeFragmentTab;
			}
		});
		return tabs;
	}

	@Test
	public void eachTabListsItsOwnStream() throws Exception {
		// Marking one shout as a favorite gives the favorites tab exactly one entry.
		server.shout("s-bob-1").favoritedBy.add("alice");
		final TabsActivity tabs = homeOfAlice();
		assertEquals(4, TabsActivity.HomeFragmentTab.mShouts.size());
		String shown = StartApp.shownText(tabs);
		assertTrue(shown, shown.contains("Morning at the harbour") && shown.contains("Alice Archer"));

		// Each pair holds a navigation index and the expected names, in order, for that tab.
		String[][] expected = {
			{ "1", "[Morning at the harbour]" },
			{ "2", "[Bread is ready]" },
			{ "3", "[Re: Morning at the harbour, Bread is ready, Morning at the harbour, Welcome to Shouts!]" },
			{ "4", "[Welcome to Shouts!, Morning at the harbour, Bread is ready, Re: Morning at the harbour]" },
			{ "5", "[Welcome to Shouts!]" } };
		// Slot 0 is a null placeholder so array positions match navigation indexes; the home tab
		// at 0 is checked before the loop.
		final Object[] tabsInOrder = { null, TabsActivity.MyShoutsFragmentTab, TabsActivity.FavoritesFragmentTab,
				TabsActivity.RecentFragmentTab, TabsActivity.PopularFragmentTab, TabsActivity.FeaturedFragmentTab };
		for (final String[] tab : expected) {
			final int index = Integer.parseInt(tab[0]);
			// Selecting a tab only starts the switch, so the loop waits for mCurrentFrag before
			// reading that tab's list.
			TabsActivity.ab.setSelectedNavigationItem(index);
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return TabsActivity.mCurrentFrag == tabsInOrder[index];
				}
			});
			assertEquals(tab[1], names(shoutsOf(tabsInOrder[index])).toString());
		}
	}

	@SuppressWarnings("unchecked")
	private static ArrayList<Shout> shoutsOf(Object tab) throws Exception {
		// getDeclaredField looks only at the runtime class itself, so mShouts must be declared
		// there and not inherited.
		Field field = tab.getClass().getDeclaredField("mShouts");
		return (ArrayList<Shout>) field.get(tab);
	}

	@Test
	public void aSidewaysFlingOnTheListChangesTheTab() throws Exception {
		homeOfAlice();
		// The touches move 200 px right and 10 px down within 40 ms, which the list treats as a
		// sideways fling.
		ListView list = TabsActivity.mHomePullRefreshListView.getRefreshableView();
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 200, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 200, 205, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 300, 210, 0));
		// The selected navigation index is already 1 when dispatch returns; only the fragment
		// switch is waited for.
		assertEquals(1, TabsActivity.ab.getSelectedNavigationIndex());
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return TabsActivity.mCurrentFrag == TabsActivity.MyShoutsFragmentTab;
			}
		});
	}

	/** Does what releasing a pull in that direction does: the list's refresh listener runs. */
	@SuppressWarnings("unchecked")
	private static void pull(PullToRefreshListView view, PullToRefreshBase.Mode mode) throws Exception {
		// The private mode field is set first, so the listener sees which end was pulled when it
		// is called directly.
		Field current = PullToRefreshBase.class.getDeclaredField("mCurrentMode");
		current.setAccessible(true);
		current.set(view, mode);
		Field listener = PullToRefreshBase.class.getDeclaredField("mOnRefreshListener");
		listener.setAccessible(true);
		((PullToRefreshBase.OnRefreshListener<ListView>) listener.get(view)).onRefresh(view);
	}

	@Test
	public void pullingFromTheBottomLoadsOlderShoutsAndFromTheTopNewerOnes() throws Exception {
		// With the server's four shouts, twelve more make 16, and the first page holds only 10.
		for (int i = 0; i < 12; i++)
			addShout("bob", "Bob " + i, "p", null);
		homeOfAlice();
		final ArrayList<Shout> shouts = TabsActivity.HomeFragmentTab.mShouts;
		assertEquals(10, shouts.size());
		// "Bob 11" was added last and so has the newest time, which puts it at the top.
		assertEquals("Bob 11", shouts.get(0).getShoutName());

		// Pulling from the end loads the remaining 6, reaching 16 with the oldest, the welcome
		// shout, last.
		pull(TabsActivity.mHomePullRefreshListView, PullToRefreshBase.Mode.PULL_FROM_END);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shouts.size() == 16;
			}
		});
		assertEquals("Welcome to Shouts!", shouts.get(15).getShoutName());

		// Each shout is added before its pull from the start, so each pull brings exactly one
		// newer shout to the top.
		for (final String late : new String[] { "Bob late", "Bob later" }) {
			addShout("bob", late, "p", null);
			pull(TabsActivity.mHomePullRefreshListView, PullToRefreshBase.Mode.PULL_FROM_START);
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return late.equals(shouts.get(0).getShoutName());
				}
			});
		}
		assertEquals("Bob late", shouts.get(1).getShoutName());
		// 16 plus the two later shouts gives 18 rows in the adapter.
		assertEquals(18, TabsActivity.HomeFragmentTab.getListAdapter().getCount());
	}

	@Test
	public void resumingAgainDoesNotRepeatTheShouts() throws Exception {
		signInAs("alice");
		ActivityController<TabsActivity> controller = Robolectric.buildActivity(TabsActivity.class).setup();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return TabsActivity.mCurrentFrag == TabsActivity.HomeFragmentTab;
			}
		});
		// Clearing mCurrentFrag means the next wait can pass only once resume has set it again;
		// the count staying at 4 shows nothing was appended twice.
		TabsActivity.mCurrentFrag = null;
		controller.pause().resume();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return TabsActivity.mCurrentFrag == TabsActivity.HomeFragmentTab;
			}
		});
		assertEquals(4, TabsActivity.HomeFragmentTab.mShouts.size());
	}

	@Test
	public void aTappedWelcomeRowOpensThePlayerOnTheWelcomeShout() throws Exception {
		// With no one followed, the home list holds a welcome row and one other shout.
		server.users.get("alice").following.clear();
		TabsActivity tabs = homeOfAlice();
		assertEquals("[Welcome!, Morning at the harbour]", names(TabsActivity.HomeFragmentTab.mShouts).toString());
		ListView list = TabsActivity.HomeFragmentTab.getListView();
		// Header views come first, so the first data row sits at the header count.
		int row = list.getHeaderViewsCount();
		assertTrue(StartApp.shownText(tabs).contains("Shout Team"));
		list.performItemClick(list.getChildAt(row), row, row);
		Intent play = Shadows.shadowOf(tabs).getNextStartedActivity();
		assertEquals(PlayShoutActivity.class.getName(), play.getComponent().getClassName());
		assertEquals(Utilities.WELCOME_SHOUT_ID, play.getStringExtra("shout_identifier"));
		// The welcome shout belongs to the server's welcome user.
		assertEquals(server.welcomeUser, play.getStringExtra("shouter_id"));
		final PlayShoutActivity player = Robolectric.buildActivity(PlayShoutActivity.class, play).setup().get();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return StartApp.shownText(player).contains("Welcome to Shouts!");
			}
		});
	}

	@Test
	public void firstUseHintShowsOnceAndTheMenuCountsDirectShouts() throws Exception {
		// A direct shout to the signed-in user is what the menu count of 1 reflects.
		addShout("bob", "Psst", "d", "alice");
		TabsActivity tabs = homeOfAlice();
		assertTrue(ShadowToast.showedToast("Press the menu button to view more options"));
		ShadowToast.reset();
		// Building a second TabsActivity in the same test must not show the hint again.
		Robolectric.buildActivity(TabsActivity.class).setup();
		assertTrue(!ShadowToast.showedToast("Press the menu button to view more options"));

		MenuBuilder menu = new MenuBuilder(tabs);
		tabs.onCreateOptionsMenu(menu);
		// onPreparePanel is where the direct-shout count is written into the item title; a null
		// view is enough here.
		tabs.onPreparePanel(android.view.Window.FEATURE_OPTIONS_PANEL, null, menu);
		assertEquals("Direct Shouts [1]", menu.findItem(R.id.direct_shouts).getTitle().toString());
		tabs.onOptionsItemSelected(menu.findItem(R.id.direct_shouts));
		assertEquals(DirectShoutsActivity.class.getName(), Shadows.shadowOf(tabs).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void signedOutTabsGoToMainActivity() throws Exception {
		// startServer left the app signed out, so TabsActivity sends the user to MainActivity.
		TabsActivity tabs = Robolectric.buildActivity(TabsActivity.class).setup().get();
		assertEquals(MainActivity.class.getName(), Shadows.shadowOf(tabs).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aFailedFetchSaysSo() throws Exception {
		signInAs("alice");
		// Dropping every key on the server makes the signed-in key fail, so the fetch errors out.
		server.apiKeys.clear();
		Robolectric.buildActivity(TabsActivity.class).setup();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "Sorry, we were unable to retrieve the Shouts!".equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	@Test
	public void myShoutsListsAShoutersPublicShouts() throws Exception {
		signInAs("alice");
		// A direct shout by the listed shouter must stay out of his public list, which keeps its
		// count at 2.
		addShout("bob", "Only for alice", "d", "alice");
		final MyShoutsActivity bobs = Robolectric.buildActivity(MyShoutsActivity.class, new Intent().putExtra("shouter_id", "bob")).setup().get();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return bobs.myShoutStreamFragment.getListAdapter().getCount() == 2;
			}
		});
		assertEquals("Re: Morning at the harbour", ((Shout) bobs.myShoutStreamFragment.getListAdapter().getItem(0)).getShoutName());
		ListView list = bobs.myShoutStreamFragment.getListView();
		// The second data row is one past the headers; it is a shout without a link.
		int second = list.getHeaderViewsCount() + 1;
		assertEquals(View.INVISIBLE, list.getChildAt(second).findViewById(R.id.shoutURLIsActive).getVisibility());
		list.performItemClick(list.getChildAt(second), second, second);
		Intent play = Shadows.shadowOf(bobs).getNextStartedActivity();
		assertEquals("s-bob-1", play.getStringExtra("shout_identifier"));

		// The signed-in user's own list holds one shout.
		final MyShoutsActivity own = Robolectric.buildActivity(MyShoutsActivity.class, new Intent().putExtra("shouter_id", "alice")).setup().get();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return own.myShoutStreamFragment.getListAdapter().getCount() == 1;
			}
		});
	}

	@Test
	@SuppressWarnings("unchecked")
	public void anEmptyMyShoutsFillsOnAPullAndComesBackAfterARecreate() throws Exception {
		// A new user with no shouts, so the first load comes back empty.
		server.addUser("carol", "carol", "pw");
		signInAs("alice");
		final ActivityController<MyShoutsActivity> controller = Robolectric.buildActivity(MyShoutsActivity.class, new Intent().putExtra("shouter_id", "carol")).setup();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Waits until the latest dialog is no longer showing, which marks the end of the
				// empty initial load.
				return !ShadowDialog.getLatestDialog().isShowing();
			}
		});
		addShout("carol", "First words", "p", null);
		PullToRefreshListView pull = controller.get().mMyShoutsPullRefreshListView;
		// This list uses OnRefreshListener2, so the pull-up callback is called directly instead of
		// a single onRefresh.
		Field listener = PullToRefreshBase.class.getDeclaredField("mOnRefreshListener2");
		listener.setAccessible(true);
		((PullToRefreshBase.OnRefreshListener2<ListView>) listener.get(pull)).onPullUpToRefresh(pull);
		Callable<Boolean> listed = new Callable<Boolean>() {
			public Boolean call() {
				return controller.get().myShoutStreamFragment.getListAdapter().getCount() == 1;
			}
		};
		waitFor(listed);
		// After recreate, controller.get() returns the new activity, so the same check now runs
		// against the rebuilt screen.
		controller.recreate();
		waitFor(listed);
	}

	@Test
	public void directShoutsListTheOnesSentToMeAndClearTheCount() throws Exception {
		addShout("bob", "Psst", "d", "alice");
		addShout("bob", "Not for alice", "d", "shoutteam");
		User alice = signInAs("alice");
		// Only the shout aimed at the signed-in user counts; the one sent to another user does
		// not.
		assertEquals(1, alice.notifications.getInt("direct_shouts"));
		final DirectShoutsActivity direct = Robolectric.buildActivity(DirectShoutsActivity.class).setup().get();
		// Opening the screen zeroes the count on the user object right away, before the list
		// loads.
		assertEquals(0, alice.notifications.getInt("direct_shouts"));
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return direct.getListAdapter().getCount() == 1;
			}
		});
		assertTrue(StartApp.shownText(direct).contains("Psst"));
		direct.getListView().performItemClick(direct.getListView().getChildAt(0), 0, 0);
		assertEquals(PlayShoutActivity.class.getName(), Shadows.shadowOf(direct).getNextStartedActivity().getComponent().getClassName());
		// Signing in again reads the count fresh from the server, showing the server cleared it
		// too.
		assertEquals(0, signInAs("alice").notifications.getInt("direct_shouts"));
	}
}
