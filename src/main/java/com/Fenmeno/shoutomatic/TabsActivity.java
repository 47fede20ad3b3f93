/*
 * Shows six shout streams as action-bar tabs, each backed by a pull-to-refresh list fragment
 * nested in this activity. onCreate builds the tabs, and each tab's MyTabsListener swaps that
 * tab's fragment into the container. Each fragment fetches a page of shouts over HTTPS on resume
 * and on every pull, merges it into its list, and then records itself as the current tab. One
 * gesture detector is fed by every list's touch listener and turns horizontal flings into
 * leftSwipe or rightSwipe, which select the neighbouring tab in bar order and wrap around at the
 * ends. State is shared through static fields: the action bar, the fragment instances, the current
 * fragment, the swipe direction and the API key. onCreate must therefore run before any fragment
 * starts.
 */
package com.Fenmeno.shoutomatic;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GestureDetectorCompat;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.Fenmeno.shoutomatic.util.AsyncHttpsClient;
import com.Fenmeno.shoutomatic.util.Utilities;
import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;
import com.handmark.pulltorefresh.extras.listfragment.PullToRefreshListFragment;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most state is static so that the static nested fragment classes and the static swipe methods can
 * reach it without holding the activity. Each onCreate overwrites these fields with fresh objects.
 */
public class TabsActivity extends SherlockFragmentActivity {
	/**
	 * True when UserAuthenticationManager had an authenticated user at onCreate time. onResume
	 * reads it to decide whether to leave for MainActivity, and onPreparePanel reads it to decide
	 * whether to touch the menu.
	 */
	private static Boolean authed;
	/**
	 * Copied from UserAuthenticationManager in onCreate. Every fragment fetch sends it as the
	 * AUTHORIZATION header, but only when it is not null.
	 */
	public static String apiKey;
	/**
	 * Copied in onCreate, and read by the profile menu item to open the signed-in user's own
	 * profile.
	 */
	public static User authenticatedUser;
	
	/**
	 * Each list view is assigned in its fragment's onStart. The fetch callback later uses it to
	 * end the pull-to-refresh indicator.
	 */
	static PullToRefreshListView mHomePullRefreshListView;
	static PullToRefreshListView mMyShoutsPullRefreshListView;
	static PullToRefreshListView mFavoritesPullRefreshListView;
	static PullToRefreshListView mFeaturedPullRefreshListView;
	static PullToRefreshListView mPopularPullRefreshListView;
	static PullToRefreshListView mRecentPullRefreshListView;

	/**
	 * Set only through setCurrentTab, after a fetch succeeds. The swipe methods compare it by
	 * identity against the static tab instances. While it is still null, before any fetch has
	 * succeeded, neither swipe method changes the tab.
	 */
	public static PullToRefreshListFragment mCurrentFrag;
	/**
	 * Holds the menu passed to onCreateOptionsMenu, so that onPreparePanel only rewrites the
	 * Direct Shouts title on that menu and not on other panels.
	 */
	private Menu myMenu;
	public static Menu cornerMenu;
	/**
	 * rightSwipe sets it to true and leftSwipe sets it to false. It stays null when the tab change
	 * came from tapping the bar, and MyTabsListener picks slide animations from it.
	 */
	public static Boolean mDirection; //holds if the last swipe gesture was valid and what it was
	/**
	 * Kept static so the static swipe methods can select tabs by their index in the bar.
	 */
	public static ActionBar ab;
	
	public static TextView mNewUserStream;
	
	/**
	 * Created once per onCreate. Both the tab listeners and the swipe methods rely on these exact
	 * instances, because tabs are matched by reference and not by type.
	 */
	static ShoutStreamsHomeFragmentTab HomeFragmentTab;
	static ShoutStreamsMyShoutsFragmentTab MyShoutsFragmentTab;
	static ShoutStreamsFavoritesFragmentTab FavoritesFragmentTab;
	static ShoutStreamsFeaturedFragmentTab FeaturedFragmentTab;
	static ShoutStreamsPopularFragmentTab PopularFragmentTab;
	static ShoutStreamsRecentFragmentTab RecentFragmentTab;
	/**
	 * One detector is shared by the touch listeners of all six lists, so a fling on any list
	 * reaches the same onFling logic.
	 */
	static GestureDetectorCompat gDetector;
	
	/**
	 * Inside the anonymous gesture listener, this refers to the listener, so this accessor
	 * supplies the activity as a Context for the swipe calls.
	 */
	public Context getClassActivity(){
		return this;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//create the action bar to view our tabs
		ab = getSupportActionBar();
		// Tab navigation mode must be on before the tabs added below can appear in the bar.
		ab.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		setContentView(R.layout.fragment);
		
		// The tabs are built here in declaration order. The order they are added to the bar
		// further down is different, and that later order decides their indices.
		ActionBar.Tab tab0 = ab.newTab().setText(R.string.home);
		ActionBar.Tab tab1 = ab.newTab().setText(R.string.myShouts);
		ActionBar.Tab tab2 = ab.newTab().setText(R.string.favorites);
		ActionBar.Tab tab3 = ab.newTab().setText(R.string.featured);
		ActionBar.Tab tab4 = ab.newTab().setText(R.string.popular);
		ActionBar.Tab tab5 = ab.newTab().setText(R.string.recent);
		
		// These fragment instances are stored statically so that every tab listener, swipe method
		// and fragment callback refers to the same object.
		HomeFragmentTab = new ShoutStreamsHomeFragmentTab();
		MyShoutsFragmentTab = new ShoutStreamsMyShoutsFragmentTab();
		FavoritesFragmentTab = new ShoutStreamsFavoritesFragmentTab();
		FeaturedFragmentTab = new ShoutStreamsFeaturedFragmentTab();
		PopularFragmentTab = new ShoutStreamsPopularFragmentTab();
		RecentFragmentTab = new ShoutStreamsRecentFragmentTab();
		
		// set the tab listeners that swap in each tab's fragment
		tab0.setTabListener(new MyTabsListener(HomeFragmentTab));		
		tab1.setTabListener(new MyTabsListener(MyShoutsFragmentTab));		
		tab2.setTabListener(new MyTabsListener(FavoritesFragmentTab));		
		tab3.setTabListener(new MyTabsListener(FeaturedFragmentTab));		
		tab4.setTabListener(new MyTabsListener(PopularFragmentTab));		
		tab5.setTabListener(new MyTabsListener(RecentFragmentTab));
		
		// add the tabs to the tab bar
		
		ab.addTab(tab0);
		ab.addTab(tab1);
		ab.addTab(tab2);
		ab.addTab(tab5);
		ab.addTab(tab4);
		ab.addTab(tab3);
		
		// On the first launch the stored flag is absent and defaults to true, so the hint toast
		// shows once. The flag is then written as false, and commit() saves it before moving on.
		SharedPreferences settings = getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
		if (settings.getBoolean("firstuse", true)) {
			Toast.makeText(this, "Press the menu button to view more options", Toast.LENGTH_LONG).show();
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean("firstuse", false);
			editor.commit();
		}

		// The view is looked up in the layout set by setContentView above, so this lookup has to
		// come after that call.
		mNewUserStream = (TextView) findViewById(R.id.newUserStream);

		// sharedManager() is called before its static authenticatedUser and apiKey fields are
		// copied into this activity's statics.
		UserAuthenticationManager.sharedManager();
		authenticatedUser = UserAuthenticationManager.authenticatedUser;
		apiKey = UserAuthenticationManager.apiKey;
		// The signed-in state is decided only once, here. onResume and onPreparePanel keep reading
		// this cached flag afterwards.
		if (authenticatedUser != null) {
			authed = true;
		} else {
			authed = false;
		}
		
		// Only onFling does real work in this listener, and every other callback returns false.
		// The list touch listeners return the detector's result, so anything the detector does not
		// claim still reaches the list for scrolling and pulling.
		gDetector = new GestureDetectorCompat( this,
	            new GestureDetector.OnGestureListener(){
					@Override
					public boolean onDown(MotionEvent e) {
						return false;
					}

					// A fling counts as a swipe only when it moves farther sideways than up or
					// down, and by more than 50 raw pixels. For example, a start at x=300 and an
					// end at x=200 with 20 pixels of vertical travel gives xDelta 100, which beats
					// both 20 and 50.
					@Override
					public boolean onFling(MotionEvent e1, MotionEvent e2,
							float velocityX, float velocityY) {

						final float yDelta = Math.abs(e1.getRawY()-e2.getRawY());
						final float xDelta = Math.abs(e1.getRawX()-e2.getRawX());
						if (xDelta > yDelta && (xDelta > 50)){

							// A finger that ends left of where it started calls leftSwipe, and
							// otherwise rightSwipe is called. Returning true then consumes the
							// fling.
							if (e1.getRawX() > e2.getRawX()) {
								leftSwipe(getClassActivity());
							}
							else {
								rightSwipe(getClassActivity());
							}
							
							return true;

						}
						// Mostly vertical flings and short horizontal ones stay unclaimed, so the
						// list can still scroll.
						return false;

					}

					@Override
					public void onLongPress(MotionEvent e) {

					}

					@Override
					public boolean onScroll(MotionEvent e1, MotionEvent e2,
							float distanceX, float distanceY) {

						return false;
					}

					@Override
					public void onShowPress(MotionEvent e) {

					}

					@Override
					public boolean onSingleTapUp(MotionEvent e) {

						return false;
					}
	            });

	}
	
	/**
	 * Analytics activityStart here pairs with activityStop in onStop.
	 */
	public void onStart() {
		super.onStart();
    	EasyTracker.getInstance(this).activityStart(this);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Without a signed-in user the screen hands over to MainActivity. FLAG_ACTIVITY_CLEAR_TOP
		// is set on the intent so that an existing MainActivity instance in the task is brought
		// back, with the activities above it cleared.
		if (authed == false) {
			Intent intent = new Intent(this, MainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent); // Go to MainActivity
		}
	}
	
	public void onStop() {
		super.onStop();
    	EasyTracker.getInstance(this).activityStop(this);
	}
	
    /**
     * Inflates the menu that has the quit item and stores the same object, so that onPreparePanel
     * can recognise it later.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.menu_w_quit, menu);
        myMenu = menu;
        return true;
    }
    
    @Override
    public boolean onPreparePanel(int featureId, View view, Menu menu) {
        super.onPreparePanel(featureId, view, menu);
        if (menu == null) {
        	return true;
        }
    	if (authed == false) {
    		return true; // no menu needed for unauthorized users
    	}
    	if (myMenu != menu) {
    		return true;
    	}
    	
    	// Reads the user again from the manager rather than the cached field, so that the latest
    	// notification counts are shown each time the menu is prepared.
    	UserAuthenticationManager.sharedManager();
    	User currentShouter = UserAuthenticationManager.authenticatedUser;
    	if (currentShouter.notifications != null) {
	 		if (currentShouter.notifications.has("direct_shouts")) {
	 			// The count stays 0 if getInt throws, and in that case the plain title is used.
	 			int dsNotify = 0;
	 			try {
	 				dsNotify = currentShouter.notifications.getInt("direct_shouts");
	 			} catch (JSONException e) {
	 				e.printStackTrace();
	 			}
	    		MenuItem item = menu.findItem(R.id.direct_shouts);
	    		// For example, a direct_shouts count of 3 gives the title "Direct Shouts [3]",
	    		// while a count of 0 or less gives "Direct Shouts" with no number.
	    		if (dsNotify > 0) {
	    			item.setTitle(String.format("Direct Shouts [%s]",dsNotify) );
	    		} else {
	    			item.setTitle(String.format("Direct Shouts") );
	    		}
	    	}
    	}

    	return true;
    }

    /**
     * Returns true only for the five item ids it handles, and false for any other item.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean retVal = false;
    	int optionID = item.getItemId();
        if(optionID == R.id.direct_shouts) {
	        Intent intent = new Intent(this, DirectShoutsActivity.class);
	        startActivity(intent);
            retVal = true;
        }
    	else if (optionID == R.id.record_shout) {
    		Intent intent = new Intent(this, RecordShoutActivity.class);
    		startActivity(intent);
    		retVal = true;
    	}
    	else if (optionID == R.id.search_shouts) {
	        Intent intent = new Intent(this, SearchShoutsActivity.class);
	        startActivity(intent);
            retVal = true;
    	}
    	else if (optionID == R.id.user_profile) {
	        Intent intent = new Intent(this, UserProfileActivity.class);
	        intent.putExtra("fromTab", true);
	        intent.putExtra("shouter_id", authenticatedUser.identifier); //not only take to a profile, but take to the current user's profile
	        startActivity(intent);
            retVal = true;
    	}
        else if (optionID == R.id.quit_app) {
        	// Quitting is left to Utilities.exitApp with this activity.
        	Utilities.exitApp(this,0);
            retVal = true;
        }
		return retVal;

    }
    
    /**
     * The empty body, with no call to super, means the back key leaves this screen open.
     */
    @Override
    public void onBackPressed() {
        //get rid of back button functionality
    }
    
	/**
	 * Moves one tab to the right in bar order and wraps at the end. For example, from recent at 3
	 * it selects popular at 4, and from featured at 5 it selects home at 0. Setting mDirection
	 * first lets the tab listener animate the change as a right swipe.
	 */
	public static void rightSwipe(Context activity){
    	ActionBar ab = TabsActivity.ab;
    	TabsActivity.mDirection = true;
        if (TabsActivity.mCurrentFrag == TabsActivity.HomeFragmentTab){
        	ab.setSelectedNavigationItem(1);
        }
        else if (TabsActivity.mCurrentFrag == TabsActivity.MyShoutsFragmentTab){
        	ab.setSelectedNavigationItem(2);
        }
        else if (TabsActivity.mCurrentFrag == TabsActivity.FavoritesFragmentTab){
        	ab.setSelectedNavigationItem(3);
        }
        else if (TabsActivity.mCurrentFrag == TabsActivity.RecentFragmentTab){
        	ab.setSelectedNavigationItem(4);
        }
        else if (TabsActivity.mCurrentFrag == TabsActivity.PopularFragmentTab){
        	ab.setSelectedNavigationItem(5);
        }
        else if (TabsActivity.mCurrentFrag == TabsActivity.FeaturedFragmentTab){
        	ab.setSelectedNavigationItem(0);
        }	
        return;
    }
	/**
	 * Moves one tab to the left in bar order and wraps at the start. For example, from home at 0
	 * it selects featured at 5, and from recent at 3 it selects favorites at 2. mDirection is set
	 * to false before selecting so the tab listener uses the opposite animation.
	 */
	public static void leftSwipe(Context activity){
    	ActionBar ab = TabsActivity.ab;
    	TabsActivity.mDirection = false;
        if (TabsActivity.mCurrentFrag == TabsActivity.HomeFragmentTab){
        	ab.setSelectedNavigationItem(5);
        }
        else if (TabsActivity.mCurrentFrag == TabsActivity.MyShoutsFragmentTab){
        	ab.setSelectedNavigationItem(0);
        }
        else if (TabsActivity.mCurrentFrag == TabsActivity.FavoritesFragmentTab){
        	ab.setSelectedNavigationItem(1);
        }
        else if (TabsActivity.mCurrentFrag == TabsActivity.RecentFragmentTab){
        	ab.setSelectedNavigationItem(2);
        }
        else if (TabsActivity.mCurrentFrag == TabsActivity.PopularFragmentTab){
        	ab.setSelectedNavigationItem(3);
        }
        else if (TabsActivity.mCurrentFrag == TabsActivity.FeaturedFragmentTab){
        	ab.setSelectedNavigationItem(4);
        }
        return;
    }
	/**
	 * Called by each fragment at the end of a successful fetch. Until that happens, swipes still
	 * treat the previously fetched tab as the current one.
	 */
	public static void setCurrentTab(PullToRefreshListFragment newFrag){
    	TabsActivity.mCurrentFrag = newFrag;
    }
    
    /**
     * One listener per tab, each holding the fragment for that tab. The action bar supplies the
     * FragmentTransaction, and this listener only adds steps to it.
     */
    class MyTabsListener implements ActionBar.TabListener {
    	public PullToRefreshListFragment fragment;
    	public TextView mNewUserStream;

    	public MyTabsListener(PullToRefreshListFragment fragment) {
    		this.fragment = fragment;
    	}

    	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {

    	}

    	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
    		// An animation is chosen only when a swipe set the direction. Taps on the bar leave
    		// mDirection null, so the fragment is swapped with no custom animation.
    		if (TabsActivity.mDirection != null){
    			if (TabsActivity.mDirection)
    				ft.setCustomAnimations(R.anim.support_slide_in_left, R.anim.support_slide_out_left);
    			else
    				ft.setCustomAnimations(R.anim.support_slide_in_right, R.anim.support_slide_out_right);

    		}
    		// Replacing the fragment in the container shows this tab's fragment. This leads to the
    		// fragment's onStart and onResume, which rebuild its list and fetch the first page.
    		ft.replace(R.id.fragment_container, fragment);
    		// The direction is cleared once it has been used, so that the next tab change starts
    		// with no direction unless another swipe sets one.
    		TabsActivity.mDirection = null;
    	}

    	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
    		if (TabsActivity.mDirection != null){
    			if (TabsActivity.mDirection)
    				ft.setCustomAnimations(R.anim.support_slide_in_right, R.anim.support_slide_out_right);
    			else
    				ft.setCustomAnimations(R.anim.support_slide_in_left, R.anim.support_slide_out_left);
    		}
    		// Removes the outgoing fragment in the same transaction. The animations above are set
    		// according to the same direction used for the incoming fragment.
    		ft.remove(fragment);
    		// Not cleared here: the tab bar calls this before onTabSelected, which still needs
    		// the direction and clears it.
    	}
    }

	/**
	 * Home stream tab. onStart wires the list, onResume fetches the newest page, pulls page
	 * forward or backward from the ends of mShouts, and onSuccess merges each page into mShouts
	 * and updates the shared current-tab state.
	 */
	public static class ShoutStreamsHomeFragmentTab extends PullToRefreshListFragment {
		
	    Button reloadShoutStreamsButton;
	    ActionBar ab;
	    Constants.ShoutStreamType selectedShoutStream;
	    ArrayList<Shout> mShouts;
	    ImageView locationIsActive;
	    ImageView pictureIsActive;
	    ImageView shoutURLIsActive;
	    ImageView shoutReplyIsActive;

		@Override
	    public void onStart(){
			super.onStart();
			Utilities.debug("e","shoutomatic","Started getting home stream!");
	    	// Each fragment class sets this same value. The endpoint that is actually requested is
	    	// fixed by baseURL inside fetchShoutsForStream.
	    	selectedShoutStream = Constants.ShoutStreamType.kHomeShoutStream;
	    	// A new list on every start means that coming back to the tab begins empty, and
	    	// onResume then loads the first page again.
	    	mShouts = new ArrayList<Shout>();
	    	Context curContext = getActivity().getBaseContext();
	    	// The list is reached through the static instance created in onCreate rather than
	    	// through this.
	    	mHomePullRefreshListView = HomeFragmentTab.getPullToRefreshListView();
	        mHomePullRefreshListView.setShowIndicator(true);
	        // Mode BOTH allows pulls from the top and the bottom, and onRefresh tells them apart
	        // with getCurrentMode.
	        mHomePullRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
	        // Passes every list touch to the shared gesture detector, so horizontal flings on this
	        // list switch tabs.
	        mHomePullRefreshListView.getRefreshableView().setOnTouchListener(new OnTouchListener () {
	        	@Override
	        	public boolean onTouch(View view, MotionEvent event) {
	        		return TabsActivity.gDetector.onTouchEvent(event);
	        	}
	        });
	        mHomePullRefreshListView.setOnRefreshListener(new OnRefreshListener<ListView>() {

				@Override
				public void onRefresh(PullToRefreshBase<ListView> refreshView) {
					// A pull from the top asks for shouts after the first loaded one. A pull from
					// the bottom asks for shouts before the last one. With nothing loaded yet,
					// either pull asks for the newest page.
					if (refreshView.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_START)
						fetchShoutsForStream(selectedShoutStream, null, mShouts.isEmpty() ? null : mShouts.get(0),10);
					else if (refreshView.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_END)
						fetchShoutsForStream(selectedShoutStream, mShouts.isEmpty() ? null : mShouts.get(mShouts.size()-1),null,10);
				}
	        	
	        });
	       
	        // The adapter is backed directly by mShouts. Changing the list and calling
	        // notifyDataSetChanged is therefore enough to redraw it, and getView reuses
	        // convertView and inflates a row only when none is given.
	        super.setListAdapter(new ArrayAdapter<Shout>(curContext, R.layout.fragment_stream_item, mShouts){
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					if(convertView == null) {
						convertView = getActivity().getLayoutInflater().inflate(
									R.layout.fragment_stream_item, parent, false);
					}
					Shout curShout = mShouts.get(position);
					convertView = Utilities.createSimpleListWithShout(convertView, curShout,getActivity(),false);
					
					return convertView;
	        }});
	    }

	    public void onResume(){
	        super.onResume();
			// Runs after onStart on every resume. When mShouts is empty the page is added as it
			// is. When the list already holds shouts, the page goes through the merge rules in
			// onSuccess, with both before and after null.
			fetchShoutsForStream(selectedShoutStream, null, null,10);
	    }

	    /**
	     * Opens the player for the tapped shout, passing the creator's identifier and the shout's
	     * ID as extras.
	     */
	    public void onListItemClick(ListView l, View v, int position, long id) {
	    	super.onListItemClick(l, v, position, id);

	    	Intent intent = new Intent(getActivity(), PlayShoutActivity.class);

	    	// TODO: This is a hack.  need better control flow in this view.
	        //so we don't get the loading shout when scrolling around the stream before the data loads
	    	try{
	    		// If reading the item throws IllegalStateException, the method returns without
	    		// starting the player.
	    		Shout shout = (Shout)getListView().getItemAtPosition(position);
	    		intent.putExtra("shouter_id", shout.getCreator().identifier);
	    		intent.putExtra("shout_identifier", shout.mShoutID);
			}catch (IllegalStateException e){
				return;
			}
	    	
	    	//remove from the back stack before playing the shout
	    	getActivity().getSupportFragmentManager().popBackStack();
	    	startActivity(intent);
	    }

	    /**
	     * Builds a paged request for the home stream. The before and after arguments are reduced
	     * to their shout IDs, and either one may be null. Results arrive asynchronously in the
	     * handler below, which updates mShouts.
	     */
	    public void fetchShoutsForStream(Constants.ShoutStreamType stream, Shout before,
	            Shout after, int limit) {
	    	String mBefore = null;
	        String mAfter = null;

	        if(before != null)
	            mBefore = before.mShoutID;
	        if(after != null)
	            mAfter = after.mShoutID;

	        String baseURL = "shouts/home-stream.json";

	        // Any limit of zero or less becomes 10. For example, a limit of 0 or of -5 requests 10
	        // shouts.
	        limit = limit <= 0 ? 10 : limit;
	        String shoutOmaticURL = Utilities.formatURLString(baseURL, limit, mBefore, mAfter);
	        
	        // The dialog is created now but only shown when the request starts, and both outcomes
	        // hide it again.
	        final ProgressDialog progressDialog = Utilities.createProgressDialog(getActivity());
	        AsyncHttpsClient client = new AsyncHttpsClient();
	        
	        // Requests are sent without the AUTHORIZATION header when no API key was present at
	        // onCreate.
	        if (TabsActivity.apiKey != null)
				client.addHeader("AUTHORIZATION", TabsActivity.apiKey);
	        client.get(shoutOmaticURL, new JsonHttpResponseHandler() {
	        	
	        	@Override
			    public void onStart() {
					super.onStart();
					progressDialog.show();
	        	}
	        	
	            @Override
	        	public void onSuccess(JSONArray shoutsFetched) {
	        		// If the fragment is no longer attached, getActivity() returns null. In that
	        		// case the response is dropped and only the dialog is hidden.
	        		if (getActivity() == null) { progressDialog.hide(); return; }
	        		
	        		// In this tab the dialog is hidden before parsing, so a JSONException below
	        		// leaves it already closed.
	        		progressDialog.hide();

	                // Hides the soft keyboard when some view in the activity has focus.
	                InputMethodManager inputManager = (InputMethodManager) getActivity().
	                        getSystemService(Context.INPUT_METHOD_SERVICE);
	                if(getActivity().getCurrentFocus() != null)
	                    inputManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(),
	                            InputMethodManager.HIDE_NOT_ALWAYS);

	                try {
	                    ArrayList<Shout> fetchedShouts = new ArrayList<Shout>(shoutsFetched.length());

	                    for(int i=0; i < shoutsFetched.length(); i++) {
	                        JSONObject shoutJSON;
	                        // An array element that is a bare string becomes a shout that carries
	                        // only that ID and the text type. Object elements are parsed in full
	                        // by the Shout constructor.
	                        if(shoutsFetched.get(i) instanceof String) {
	                            String shoutID = shoutsFetched.get(i).toString();
	                            Shout shout = new Shout(shoutID, null, null, null, null, null, null, null, Constants.ShoutMessageType.SHOUT_TEXT,null);
	                            fetchedShouts.add(shout);
	                            continue;
	                        } else
	                            shoutJSON = (JSONObject) shoutsFetched.get(i);
	                        Shout shout = new Shout(shoutJSON);
	                        fetchedShouts.add(shout);
	                    }

	        			// When the response has at most one shout and nothing is loaded yet,
	        			// Utilities.createWelcomeShout rebuilds the page before it is merged.
	        			if(fetchedShouts.size() <= 1 && mShouts.isEmpty()){
	        				fetchedShouts = Utilities.createWelcomeShout(fetchedShouts);
	        			}

	                    // Stays 0 when nothing is merged, so in that case the selection moves to
	                    // the first row.
	                    int newestShoutIndex = 0;
	                    // Guarded by the size of fetchedShouts, so the welcome shout that
	                    // createWelcomeShout adds to an empty response is merged too.
	                    if(fetchedShouts.size() > 0) {
	                        // insert/append more shouts into existing array (if its not the same shout we just got)
                            if (mShouts.isEmpty()){
                            	// The first page into an empty list is taken whole, whatever the
                            	// cursors were.
                            	mShouts.addAll(fetchedShouts);
                            }
	                        else if (after != null) {
	                            // A pull from the top brings newer shouts, which go above the loaded ones.
	                            mShouts.addAll(0, fetchedShouts);
	                        }
	                        else if (mShouts.get(mShouts.size()-1).mShoutID.compareTo(fetchedShouts.get(fetchedShouts.size() - 1).mShoutID) != 0) {
	                            // For a bottom pull or a resume reload, the whole page is appended
	                            // when its last ID differs from the current last ID.
	                            mShouts.addAll(fetchedShouts);
	                        } else {
                            	// When the last IDs match, the range runs from min(10, n-1) to
                            	// n-1, where n is the page size. For example, with 12 fetched this
                            	// adds only the shout at index 10, and with 10 fetched the range
                            	// is 9 to 9 and nothing is added.
                            	mShouts.addAll(fetchedShouts.subList(Math.min(10, fetchedShouts.size()-1),fetchedShouts.size()-1));
	                        }
	        				// After any merge the index points at the last row. For example, with
	        				// 10 loaded and 10 appended it is 19.
	        				newestShoutIndex = mShouts.size()-1;	//we want to send the user to the shout they left their position at
	                    }
				        ((ArrayAdapter<?>) getListAdapter()).notifyDataSetChanged();
				        // Ends the pull indicator, whether or not the merge added anything.
				        mHomePullRefreshListView.onRefreshComplete();
				        
						// Runs after notifyDataSetChanged, so the check sees the merged list.
						checkWelcomeShout();
				        Utilities.debug("e", "shoutomatic", "shout count is" + mShouts.size());
				        
	        			// Uses the static instance to move the list to the index worked out above.
	        			HomeFragmentTab.getListView().setSelection(newestShoutIndex);
	        			// The home tab becomes the swipe reference only after a successful
	        			// response.
	        			TabsActivity.setCurrentTab(HomeFragmentTab);
				        
	                } catch (JSONException exception) { Utilities.debug(  "e", "shoutomatic", "JSON Exception: " +  exception.toString());}
	            }

	        	@Override
	            public void onFailure(Throwable e, JSONObject errorResponse) {
	        		// On a failed request the dialog is hidden and an error is shown through
	        		// Utilities.graphicalError. mShouts is left unchanged.
	        		progressDialog.hide();
		        	Utilities.graphicalError(getActivity(),R.string.shouts_fetch_error);
	            }
	        });
	    }

	    /**
	     * Starts the player with no shout extras.
	     */
	    public void playShout(View v){
	        Intent intent = new Intent(getActivity(), PlayShoutActivity.class);
	        startActivity(intent);
	    }

	    public void onBackPressed() {
	        //get rid of back button functionality
	    }
	    
	    /**
	     * Called after each merge of the home stream.
	     */
	    public void checkWelcomeShout(){
			// Matches only when the list holds exactly one shout, the welcome shout. The options
			// menu is then opened along with a setup hint.
			if (mShouts.size() == 1 && mShouts.get(0).mShoutID.compareTo(Utilities.WELCOME_SHOUT_ID) == 0){
				getActivity().openOptionsMenu();
				Utilities.graphicalToast(getActivity(),"Set up your Profile and Link your Social Networks by selecting the menu",null,null,null);
			}
	    }
	}
	
	/**
	 * My Shouts tab. The flow is the same as the home tab, but it fetches the user stream, hides
	 * the dialog after merging, and shows a hint when the list stays empty.
	 */
	public static class ShoutStreamsMyShoutsFragmentTab extends PullToRefreshListFragment {
		
	    Button reloadShoutStreamsButton;
	    ActionBar ab;
	    Constants.ShoutStreamType selectedShoutStream;
	    ArrayList<Shout> mShouts;
	    ImageView locationIsActive;
	    ImageView pictureIsActive;
	    ImageView shoutURLIsActive;
	    ImageView shoutReplyIsActive;

		@Override
	    public void onStart(){
			super.onStart();
	    	// The endpoint comes from baseURL in fetchShoutsForStream. This field only feeds the
	    	// stream argument.
	    	selectedShoutStream = Constants.ShoutStreamType.kHomeShoutStream;
	    	mShouts = new ArrayList<Shout>();
	    	Context curContext = getActivity().getBaseContext();
	    	// The list is reached through the static MyShoutsFragmentTab instance, so the listener
	    	// and the adapter are attached to that object's view.
	    	mMyShoutsPullRefreshListView = MyShoutsFragmentTab.getPullToRefreshListView();
	        mMyShoutsPullRefreshListView.setShowIndicator(true);
	        mMyShoutsPullRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
	        // Flings on this list reach the same shared detector as the other tabs.
	        mMyShoutsPullRefreshListView.getRefreshableView().setOnTouchListener(new OnTouchListener () {
	        	@Override
	        	public boolean onTouch(View view, MotionEvent event) {
	        		return TabsActivity.gDetector.onTouchEvent(event);
	        	}
	        });
	        mMyShoutsPullRefreshListView.setOnRefreshListener(new OnRefreshListener<ListView>() {

				@Override
				public void onRefresh(PullToRefreshBase<ListView> refreshView) {
					// With nothing loaded yet, either pull asks for the newest page, as in the
					// home tab.
					if (refreshView.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_START)
						fetchShoutsForStream(selectedShoutStream, null, mShouts.isEmpty() ? null : mShouts.get(0),10);
					else if (refreshView.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_END)
						fetchShoutsForStream(selectedShoutStream, mShouts.isEmpty() ? null : mShouts.get(mShouts.size()-1),null,10);
				}
	        	
	        });
	       
	        // The rows come straight from mShouts, which onSuccess changes before calling
	        // notifyDataSetChanged.
	        super.setListAdapter(new ArrayAdapter<Shout>(curContext, R.layout.fragment_stream_item, mShouts){
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					if(convertView == null) {
						convertView = getActivity().getLayoutInflater().inflate(
									R.layout.fragment_stream_item, parent, false);
					}
					Shout curShout = mShouts.get(position);
					convertView = Utilities.createSimpleListWithShout(convertView, curShout,getActivity(),false);
					
					return convertView;
	        }});
	    }

	    public void onResume(){
	        super.onResume();
			// Reloads the newest page on every resume.
			fetchShoutsForStream(selectedShoutStream, null, null,10);
	    }

	    public void onListItemClick(ListView l, View v, int position, long id) {
	    	super.onListItemClick(l, v, position, id);

	    	Intent intent = new Intent(getActivity(), PlayShoutActivity.class);

	    	// TODO: This is a hack.  need better control flow in this view.
	    	// so we don't get the loading shout when scrolling around the stream before the data loads
	    	try{
	    		// The shout at the tapped position supplies the creator and the shout ID sent to
	    		// the player.
	    		Shout shout = (Shout)getListView().getItemAtPosition(position);
	    		intent.putExtra("shouter_id", shout.getCreator().identifier);
	    		intent.putExtra("shout_identifier", shout.mShoutID);

			}catch (IllegalStateException e){
				return;
			}
	    	
	    	//remove from the back stack before playing the shout
   			getActivity().getSupportFragmentManager().popBackStack();
	    	startActivity(intent);
	    }

	    /**
	     * Same paging request as the home tab, but against the user stream. Cursors are the IDs of
	     * the given shouts, or absent when those shouts are null.
	     */
	    public void fetchShoutsForStream(Constants.ShoutStreamType stream, Shout before,
	            Shout after, int limit) {
	    	String mBefore = null;
	        String mAfter = null;

	        if(before != null)
	            mBefore = before.mShoutID;
	        if(after != null)
	            mAfter = after.mShoutID;

	        String baseURL = "shouts/user-stream.json";

	        // A limit of zero or less falls back to 10.
	        limit = limit <= 0 ? 10 : limit;
	        String shoutOmaticURL = Utilities.formatURLString(baseURL, limit, mBefore, mAfter);
	        
	        final ProgressDialog progressDialog = Utilities.createProgressDialog(getActivity());
	        AsyncHttpsClient client = new AsyncHttpsClient();
	        // The AUTHORIZATION header is added only when apiKey is not null.
	        if (TabsActivity.apiKey != null)
				client.addHeader("AUTHORIZATION", TabsActivity.apiKey);
	        client.get(shoutOmaticURL, new JsonHttpResponseHandler() {
	        	@Override
			    public void onStart() {
					super.onStart();
					progressDialog.show();
	        	}
	            @Override
	        	public void onSuccess(JSONArray shoutsFetched) {
	        		// A response that arrives after the fragment has detached only hides the
	        		// dialog.
	        		if (getActivity() == null) { progressDialog.hide(); return; }
	                InputMethodManager inputManager = (InputMethodManager) getActivity().
	                        getSystemService(Context.INPUT_METHOD_SERVICE);
	                if(getActivity().getCurrentFocus() != null)
						inputManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(),
	                            InputMethodManager.HIDE_NOT_ALWAYS);
	                try {
	                    ArrayList<Shout> fetchedShouts = new ArrayList<Shout>(shoutsFetched.length());

	                    for(int i=0; i < shoutsFetched.length(); i++) {
	                        JSONObject shoutJSON;
	                        // A bare string entry gives a text-type shout that carries only its
	                        // ID.
	                        if(shoutsFetched.get(i) instanceof String) {
	                            String shoutID = shoutsFetched.get(i).toString();
	                            Shout shout = new Shout(shoutID, null, null, null, null, null, null, null, Constants.ShoutMessageType.SHOUT_TEXT,null);

	                            fetchedShouts.add(shout);
	                            continue;
	                        } else
	                            shoutJSON = (JSONObject) shoutsFetched.get(i);
	                        
							Shout shout = new Shout(shoutJSON);
	                        
							fetchedShouts.add(shout);
	                    }

	                    int newestShoutIndex = 0;
	                    // Unlike the home tab, this guard checks the raw response length, because
	                    // no welcome shout is added here. An empty response merges nothing, and
	                    // the selection index stays 0.
	                    if(shoutsFetched.length() > 0) {
	                        // insert/append more shouts into existing array (if its not the same shout we just got)
							if (mShouts.isEmpty()){
								// An empty list takes the whole page, even when it came from a
								// pull.
								mShouts.addAll(fetchedShouts);
							}
	                        else if (after != null) {
	                            // A pull from the top brings newer shouts, which go above the loaded ones.
	                            mShouts.addAll(0, fetchedShouts);
	                        }
	                        else if (mShouts.get(mShouts.size()-1).mShoutID.compareTo(fetchedShouts.get(fetchedShouts.size() - 1).mShoutID) != 0) {
	                        	// A different last ID means the page is appended whole.
	                        	mShouts.addAll(fetchedShouts);
	                        } else {
	                            // A matching last ID adds only the range from min(10, n-1) to n-1.
	                            // For a page of 10 this is empty.
	                            mShouts.addAll(fetchedShouts.subList(Math.min(10, fetchedShouts.size()-1),fetchedShouts.size()-1));
	                        }
	        				// Selection goes to the last row after any merge.
	        				newestShoutIndex = mShouts.size()-1;	//we want to send the user to the shout they left their position at
	                    }
	        			((ArrayAdapter<?>) getListAdapter()).notifyDataSetChanged();
	        			mMyShoutsPullRefreshListView.onRefreshComplete();
	        			// The list is positioned before the empty check, so the hint appears over
	        			// a list that is already in place.
	        			MyShoutsFragmentTab.getListView().setSelection(newestShoutIndex);
	        			// Shows the microphone hint whenever mShouts is still empty after the
	        			// merge.
	        			checkNoShouts();

	        			// This tab becomes the reference for swipes only after a successful fetch.
	        			TabsActivity.setCurrentTab(MyShoutsFragmentTab);

	                } catch (JSONException exception) { Utilities.debug("e", "shoutomatic", "JSON Exception: " + exception.toString());}
		        	// This runs after both a clean merge and a caught JSONException, so the dialog
		        	// closes on either path.
		        	progressDialog.hide();
	            }

	        	@Override
	            public void onFailure(Throwable e, JSONObject errorResponse) {
	        		// A failure hides the dialog and shows the fetch error, and leaves mShouts as
	        		// it was.
	        		progressDialog.hide();
		        	Utilities.graphicalError(getActivity(),R.string.shouts_fetch_error);
	            }
	        });
	    }

	    /**
	     * Starts the player without extras.
	     */
	    public void playShout(View v){
	        Intent intent = new Intent(getActivity(), PlayShoutActivity.class);
	        startActivity(intent);
	    }

	    public void onBackPressed() {
	        //get rid of back button functionality
	    }
	    
		/**
		 * The check reads the list after the merge. Only an empty list leads to the toast.
		 */
		public void checkNoShouts(){
			if (mShouts.isEmpty()){
				Utilities.graphicalToast(getActivity(),"Tap the Microphone at the top of the screen to start Shouting!",null,null,null);
			}
	    }

	}
	
	/**
	 * Favorites tab. The fetch and merge flow matches My Shouts but targets the favorite stream,
	 * and its empty-list hint explains how shouts get here.
	 */
	public static class ShoutStreamsFavoritesFragmentTab extends PullToRefreshListFragment {
		
	    Button reloadShoutStreamsButton;
	    ActionBar ab;
	    Constants.ShoutStreamType selectedShoutStream;
	    ArrayList<Shout> mShouts;
	    ImageView locationIsActive;
	    ImageView pictureIsActive;
	    ImageView shoutURLIsActive;
	    ImageView shoutReplyIsActive;

		@Override
	    public void onStart(){
			super.onStart();
	    	// The endpoint is set by baseURL, not by this field.
	    	selectedShoutStream = Constants.ShoutStreamType.kHomeShoutStream;
	    	mShouts = new ArrayList<Shout>();
	    	Context curContext = getActivity().getBaseContext();
	    	// The static FavoritesFragmentTab instance provides the list that gets the touch,
	    	// refresh and adapter hooks.
	    	mFavoritesPullRefreshListView = FavoritesFragmentTab.getPullToRefreshListView();
	        mFavoritesPullRefreshListView.setShowIndicator(true);
	        mFavoritesPullRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
	        // Forwards each touch to the shared gesture detector for tab swipes.
	        mFavoritesPullRefreshListView.getRefreshableView().setOnTouchListener(new OnTouchListener () {
	        	@Override
	        	public boolean onTouch(View view, MotionEvent event) {
	        		return TabsActivity.gDetector.onTouchEvent(event);
	        	}
	        });
	        mFavoritesPullRefreshListView.setOnRefreshListener(new OnRefreshListener<ListView>() {

				@Override
				public void onRefresh(PullToRefreshBase<ListView> refreshView) {
					// With nothing loaded yet, either pull asks for the newest page.
					if (refreshView.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_START)
						fetchShoutsForStream(selectedShoutStream, null, mShouts.isEmpty() ? null : mShouts.get(0),10);
					else if (refreshView.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_END)
						fetchShoutsForStream(selectedShoutStream, mShouts.isEmpty() ? null : mShouts.get(mShouts.size()-1),null,10);
				}
	        	
	        });
	       
	        // The adapter shares mShouts, so merged shouts show after notifyDataSetChanged.
	        super.setListAdapter(new ArrayAdapter<Shout>(curContext, R.layout.fragment_stream_item, mShouts){
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					if(convertView == null) {
						convertView = getActivity().getLayoutInflater().inflate(
									R.layout.fragment_stream_item, parent, false);
					}
					Shout curShout = mShouts.get(position);
					convertView = Utilities.createSimpleListWithShout(convertView, curShout,getActivity(),false);
					
					return convertView;
	        }});
	    }

	    public void onResume(){
	        super.onResume();
			// Runs after onStart, so after a fresh start the list is empty when this first page
			// arrives.
			fetchShoutsForStream(selectedShoutStream, null, null,10);
	    }

	    public void onListItemClick(ListView l, View v, int position, long id) {
	    	super.onListItemClick(l, v, position, id);

	    	Intent intent = new Intent(getActivity(), PlayShoutActivity.class);

	    	// TODO: This is a hack.  need better control flow in this view.
	    	// so we don't get the loading shout when scrolling around the stream before the data loads
	    	try{
	    		// Reads the tapped shout for the player extras, and returns early on
	    		// IllegalStateException.
	    		Shout shout = (Shout)getListView().getItemAtPosition(position);
	    		intent.putExtra("shouter_id", shout.getCreator().identifier);
	    		intent.putExtra("shout_identifier", shout.mShoutID);

			}catch (IllegalStateException e){
				return;
			}
	    	
	    	//remove from the back stack before playing the shout
   			getActivity().getSupportFragmentManager().popBackStack();
	    	startActivity(intent);
	    }

	    /**
	     * Same paging request against the favorite stream. A null before or after leaves that
	     * cursor out when building the URL.
	     */
	    public void fetchShoutsForStream(Constants.ShoutStreamType stream, Shout before,
	            Shout after, int limit) {
	    	String mBefore = null;
	        String mAfter = null;

	        if(before != null)
	            mBefore = before.mShoutID;
	        if(after != null)
	            mAfter = after.mShoutID;

	        String baseURL = "shouts/favorite-stream.json";

	        // Non-positive limits become 10.
	        limit = limit <= 0 ? 10 : limit;
	        String shoutOmaticURL = Utilities.formatURLString(baseURL, limit, mBefore, mAfter);
	        
	        final ProgressDialog progressDialog = Utilities.createProgressDialog(getActivity());
	        AsyncHttpsClient client = new AsyncHttpsClient();
	        // The header is sent only when an API key was found at onCreate.
	        if (TabsActivity.apiKey != null)
				client.addHeader("AUTHORIZATION", TabsActivity.apiKey);
	        client.get(shoutOmaticURL, new JsonHttpResponseHandler() {
	        	@Override
			    public void onStart() {
					super.onStart();
					progressDialog.show();
	        	}
	            @Override
	        	public void onSuccess(JSONArray shoutsFetched) {
	        		// A detached fragment drops the response after hiding the dialog.
	        		if (getActivity() == null) { progressDialog.hide(); return; }
	                InputMethodManager inputManager = (InputMethodManager) getActivity().
	                        getSystemService(Context.INPUT_METHOD_SERVICE);
	                if(getActivity().getCurrentFocus() != null)
						inputManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(),
	                            InputMethodManager.HIDE_NOT_ALWAYS);
	                try {
	                    ArrayList<Shout> fetchedShouts = new ArrayList<Shout>(shoutsFetched.length());

	                    for(int i=0; i < shoutsFetched.length(); i++) {
	                        JSONObject shoutJSON;
	                        // String entries become ID-only text shouts, and objects are parsed in
	                        // full.
	                        if(shoutsFetched.get(i) instanceof String) {
	                            String shoutID = shoutsFetched.get(i).toString();
	                            Shout shout = new Shout(shoutID, null, null, null, null, null, null, null, Constants.ShoutMessageType.SHOUT_TEXT,null);

	                            fetchedShouts.add(shout);
	                            continue;
	                        } else
	                            shoutJSON = (JSONObject) shoutsFetched.get(i);
	                        
							Shout shout = new Shout(shoutJSON);
	                        
							fetchedShouts.add(shout);
	                    }

	                    int newestShoutIndex = 0;
	                    // An empty response skips the merge, so the selection stays at row 0 and
	                    // the empty hint can show.
	                    if(shoutsFetched.length() > 0) {
	                        // insert/append more shouts into existing array (if its not the same shout we just got)
							if (mShouts.isEmpty()){
								// The first page into an empty list is taken as it is.
								mShouts.addAll(fetchedShouts);
							}
	                        else if (after != null) {
	                            // A pull from the top brings newer shouts, which go above the loaded ones.
	                            mShouts.addAll(0, fetchedShouts);
	                        }
	                        else if (mShouts.get(mShouts.size()-1).mShoutID.compareTo(fetchedShouts.get(fetchedShouts.size() - 1).mShoutID) != 0) {
	                        	// Appends the whole page when its last ID differs from the current
	                        	// last ID.
	                        	mShouts.addAll(fetchedShouts);
	                        } else {
	                            // With matching last IDs only the range from min(10, n-1) to n-1
	                            // is added. For example, 11 fetched adds just index 10.
	                            mShouts.addAll(fetchedShouts.subList(Math.min(10, fetchedShouts.size()-1),fetchedShouts.size()-1));
	                        }
	        				// Points the selection at the final row.
	        				newestShoutIndex = mShouts.size()-1;	//we want to send the user to the shout they left their position at
	                    }
	                    ((ArrayAdapter<?>) getListAdapter()).notifyDataSetChanged();
	                    mFavoritesPullRefreshListView.onRefreshComplete();
	                    FavoritesFragmentTab.getListView().setSelection(newestShoutIndex);
						// After the merge, an empty list gets the heart-icon hint.
						checkNoShouts();

						// Records Favorites as the current tab for swipes.
						TabsActivity.setCurrentTab(FavoritesFragmentTab);

	                } catch (JSONException exception) { Utilities.debug("e","shoutomatic","JSON Exception: " + exception.toString());}
		        	// Closes the dialog after the merge or after a logged JSONException.
		        	progressDialog.hide();
	            }

	        	@Override
	            public void onFailure(Throwable e, JSONObject errorResponse) {
	        		// On failure the dialog is hidden and the fetch error is shown.
	        		progressDialog.hide();
		        	Utilities.graphicalError(getActivity(), R.string.shouts_fetch_error);
	            }
	        });
	    }

	    /**
	     * Opens the player with no shout chosen in the intent.
	     */
	    public void playShout(View v){
	        Intent intent = new Intent(getActivity(), PlayShoutActivity.class);
	        startActivity(intent);
	    }

	    public void onBackPressed() {
	        //get rid of back button functionality
	    }
	    
		/**
		 * Shows the hint only when nothing has been loaded.
		 */
		public void checkNoShouts(){
			if (mShouts.isEmpty()){
				Utilities.graphicalToast(getActivity(),"Press the Heart Icon on each Shout that you like, and they will appear here",null,null,null);
			}
	    }

	}
	
	/**
	 * Featured tab. It fetches the featured stream with the same paging and merge rules, and has
	 * no empty-list hint.
	 */
	public static class ShoutStreamsFeaturedFragmentTab extends PullToRefreshListFragment {
		
	    Button reloadShoutStreamsButton;
	    ActionBar ab;
	    Constants.ShoutStreamType selectedShoutStream;
	    ArrayList<Shout> mShouts;
	    ImageView locationIsActive;
	    ImageView pictureIsActive;
	    ImageView shoutURLIsActive;
	    ImageView shoutReplyIsActive;

		@Override
	    public void onStart(){
			super.onStart();
	    	// The requested endpoint comes from baseURL below, whatever this field holds.
	    	selectedShoutStream = Constants.ShoutStreamType.kHomeShoutStream;
	    	mShouts = new ArrayList<Shout>();
	    	Context curContext = getActivity().getBaseContext();
	    	// The static FeaturedFragmentTab instance provides the list to wire up.
	    	mFeaturedPullRefreshListView = FeaturedFragmentTab.getPullToRefreshListView();
	        mFeaturedPullRefreshListView.setShowIndicator(true);
	        mFeaturedPullRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
	        // Touches go to the shared detector, so flings here also switch tabs.
	        mFeaturedPullRefreshListView.getRefreshableView().setOnTouchListener(new OnTouchListener () {
	        	@Override
	        	public boolean onTouch(View view, MotionEvent event) {
	        		return TabsActivity.gDetector.onTouchEvent(event);
	        	}
	        });
	        mFeaturedPullRefreshListView.setOnRefreshListener(new OnRefreshListener<ListView>() {

				@Override
				public void onRefresh(PullToRefreshBase<ListView> refreshView) {
					// With nothing loaded yet, either pull asks for the newest page.
					if (refreshView.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_START)
						fetchShoutsForStream(selectedShoutStream, null, mShouts.isEmpty() ? null : mShouts.get(0),10);
					else if (refreshView.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_END)
						fetchShoutsForStream(selectedShoutStream, mShouts.isEmpty() ? null : mShouts.get(mShouts.size()-1),null,10);
				}
	        	
	        });
	       
	        // The adapter reads mShouts directly for each row.
	        super.setListAdapter(new ArrayAdapter<Shout>(curContext, R.layout.fragment_stream_item, mShouts){
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					if(convertView == null) {
						convertView = getActivity().getLayoutInflater().inflate(
									R.layout.fragment_stream_item, parent, false);
					}
					Shout curShout = mShouts.get(position);
					convertView = Utilities.createSimpleListWithShout(convertView, curShout,getActivity(),false);
					
					return convertView;
	        }});
	    }

	    public void onResume(){
	        super.onResume();
			// Each resume requests the newest page of the featured stream.
			fetchShoutsForStream(selectedShoutStream, null, null,10);
	    }

	    public void onListItemClick(ListView l, View v, int position, long id) {
	    	super.onListItemClick(l, v, position, id);

	    	Intent intent = new Intent(getActivity(), PlayShoutActivity.class);

	    	// TODO: This is a hack.  need better control flow in this view.
	        //so we don't get the loading shout when scrolling around the stream before the data loads
	    	try{
	    		// The tapped row's shout provides the creator and shout IDs. If the lookup throws
	    		// IllegalStateException, nothing is started.
	    		Shout shout = (Shout)getListView().getItemAtPosition(position);
	    		intent.putExtra("shouter_id", shout.getCreator().identifier);
	    		intent.putExtra("shout_identifier", shout.mShoutID);

			}catch (IllegalStateException e){
				return;
			}
	    	
	    	//remove from the back stack before playing the shout
   			getActivity().getSupportFragmentManager().popBackStack();
	    	startActivity(intent);
	    }

	    /**
	     * Builds and sends the featured-stream page request. The cursors come from the IDs of
	     * before and after when they are given.
	     */
	    public void fetchShoutsForStream(Constants.ShoutStreamType stream, Shout before,
	            Shout after, int limit) {
	    	String mBefore = null;
	        String mAfter = null;

	        if(before != null)
	            mBefore = before.mShoutID;
	        if(after != null)
	            mAfter = after.mShoutID;

	        String baseURL = "shouts/featured-stream.json";

	        // A limit of zero or below is replaced with 10.
	        limit = limit <= 0 ? 10 : limit;
	        String shoutOmaticURL = Utilities.formatURLString(baseURL, limit, mBefore, mAfter);
	        
	        final ProgressDialog progressDialog = Utilities.createProgressDialog(getActivity());
	        AsyncHttpsClient client = new AsyncHttpsClient();
	        // The API key is attached only when one exists.
	        if (TabsActivity.apiKey != null)
				client.addHeader("AUTHORIZATION", TabsActivity.apiKey);
	        client.get(shoutOmaticURL, new JsonHttpResponseHandler() {
	        	@Override
			    public void onStart() {
					super.onStart();
					progressDialog.show();
	        	}
	            @Override
	        	public void onSuccess(JSONArray shoutsFetched) {
	        		// Responses for a detached fragment only close the dialog.
	        		if (getActivity() == null) { progressDialog.hide(); return; }
	                InputMethodManager inputManager = (InputMethodManager) getActivity().
	                        getSystemService(Context.INPUT_METHOD_SERVICE);
	                if(getActivity().getCurrentFocus() != null)
						inputManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(),
	                            InputMethodManager.HIDE_NOT_ALWAYS);
	                try {
	                    ArrayList<Shout> fetchedShouts = new ArrayList<Shout>(shoutsFetched.length());

	                    for(int i=0; i < shoutsFetched.length(); i++) {
	                        JSONObject shoutJSON;
	                        // Bare string IDs become minimal text shouts.
	                        if(shoutsFetched.get(i) instanceof String) {
	                            String shoutID = shoutsFetched.get(i).toString();
	                            Shout shout = new Shout(shoutID, null, null, null, null, null, null, null, Constants.ShoutMessageType.SHOUT_TEXT,null);

	                            fetchedShouts.add(shout);
	                            continue;
	                        } else
	                            shoutJSON = (JSONObject) shoutsFetched.get(i);
	                        
							Shout shout = new Shout(shoutJSON);
	                        
							fetchedShouts.add(shout);
	                    }
        				
	                    int newestShoutIndex = 0;
	                    // Nothing is merged for an empty response.
	                    if(shoutsFetched.length() > 0) {
	                        // insert/append more shouts into existing array (if its not the same shout we just got)
							if (mShouts.isEmpty()){
								// An empty list takes the page whole.
								mShouts.addAll(fetchedShouts);
							}
	                        else if (after != null) {
	                            // A pull from the top brings newer shouts, which go above the loaded ones.
	                            mShouts.addAll(0, fetchedShouts);
	                        }
	                        else if (mShouts.get(mShouts.size()-1).mShoutID.compareTo(fetchedShouts.get(fetchedShouts.size() - 1).mShoutID) != 0) {
	                        	// A new last ID means the whole page is appended.
	                        	mShouts.addAll(fetchedShouts);
	                        } else {
	                            // A repeated last ID adds the range from min(10, n-1) to n-1,
	                            // which is empty when n is 10 or fewer.
	                            mShouts.addAll(fetchedShouts.subList(Math.min(10, fetchedShouts.size()-1),fetchedShouts.size()-1));
	                        }
	        				// The selection moves to the last row.
	        				newestShoutIndex = mShouts.size()-1;	//we want to send the user to the shout they left their position at
	                    }
	                    ((ArrayAdapter<?>) getListAdapter()).notifyDataSetChanged();
	                    mFeaturedPullRefreshListView.onRefreshComplete();
	                    FeaturedFragmentTab.getListView().setSelection(newestShoutIndex);

						// Featured becomes the swipe reference after this response.
						TabsActivity.setCurrentTab(FeaturedFragmentTab);

	                } catch (JSONException exception) { Utilities.debug("e","shoutomatic","JSON Exception: " + exception.toString());}
		        	// The dialog closes after the merge or after a JSON error.
		        	progressDialog.hide();
	            }

	        	@Override
	            public void onFailure(Throwable e, JSONObject errorResponse) {
	        		// A failure closes the dialog and shows the fetch error.
	        		progressDialog.hide();
		        	Utilities.graphicalError(getActivity(), R.string.shouts_fetch_error);
	            }
	        });
	    }

	    /**
	     * This fragment method is not called by the activity's onBackPressed shown here.
	     */
	    public void onBackPressed() {
	        //get rid of back button functionality
	    }
	    

	}
	
	/**
	 * Popular tab. It loads the popular stream with the same paging, merge and swipe bookkeeping
	 * as the other tabs.
	 */
	public static class ShoutStreamsPopularFragmentTab extends PullToRefreshListFragment {
		
	    Button reloadShoutStreamsButton;
	    ActionBar ab;
	    Constants.ShoutStreamType selectedShoutStream;
	    ArrayList<Shout> mShouts;
	    ImageView locationIsActive;
	    ImageView pictureIsActive;
	    ImageView shoutURLIsActive;
	    ImageView shoutReplyIsActive;

		@Override
	    public void onStart(){
			super.onStart();
	    	// The endpoint is decided by baseURL in fetchShoutsForStream.
	    	selectedShoutStream = Constants.ShoutStreamType.kHomeShoutStream;
	    	mShouts = new ArrayList<Shout>();
	    	Context curContext = getActivity().getBaseContext();
	    	// The list comes from the static PopularFragmentTab instance.
	    	mPopularPullRefreshListView = PopularFragmentTab.getPullToRefreshListView();
	        mPopularPullRefreshListView.setShowIndicator(true);
	        mPopularPullRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
	        // Each touch on this list is passed to the shared detector.
	        mPopularPullRefreshListView.getRefreshableView().setOnTouchListener(new OnTouchListener () {
	        	@Override
	        	public boolean onTouch(View view, MotionEvent event) {
	        		return TabsActivity.gDetector.onTouchEvent(event);
	        	}
	        });
	        mPopularPullRefreshListView.setOnRefreshListener(new OnRefreshListener<ListView>() {

				@Override
				public void onRefresh(PullToRefreshBase<ListView> refreshView) {
					// With nothing loaded yet, either pull asks for the newest page.
					if (refreshView.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_START)
						fetchShoutsForStream(selectedShoutStream, null, mShouts.isEmpty() ? null : mShouts.get(0),10);
					else if (refreshView.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_END)
						fetchShoutsForStream(selectedShoutStream, mShouts.isEmpty() ? null : mShouts.get(mShouts.size()-1),null,10);
				}
	        	
	        });
	       
	        // Rows are drawn from mShouts, and a recycled row is reused when one is given.
	        super.setListAdapter(new ArrayAdapter<Shout>(curContext, R.layout.fragment_stream_item, mShouts){
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					if(convertView == null) {
						convertView = getActivity().getLayoutInflater().inflate(
									R.layout.fragment_stream_item, parent, false);
					}
					Shout curShout = mShouts.get(position);
					convertView = Utilities.createSimpleListWithShout(convertView, curShout,getActivity(),false);
					
					return convertView;
	        }});
	    }

	    public void onResume(){
	        super.onResume();
			// Every resume triggers a newest-page request.
			fetchShoutsForStream(selectedShoutStream, null, null,10);
	    }

	    public void onListItemClick(ListView l, View v, int position, long id) {
	    	super.onListItemClick(l, v, position, id);

	    	Intent intent = new Intent(getActivity(), PlayShoutActivity.class);

	    	// TODO: This is a hack.  need better control flow in this view.
	        //so we don't get the loading shout when scrolling around the stream before the data loads
	    	try{
	    		// The player gets the tapped shout's creator and ID, and the method returns early
	    		// on IllegalStateException.
	    		Shout shout = (Shout)getListView().getItemAtPosition(position);
	    		intent.putExtra("shouter_id", shout.getCreator().identifier);
	    		intent.putExtra("shout_identifier", shout.mShoutID);

			}catch (IllegalStateException e){
				return;
			}
	    	
	    	//remove from the back stack before playing the shout
   			getActivity().getSupportFragmentManager().popBackStack();
	    	startActivity(intent);
	    }

	    /**
	     * Requests a page of the popular stream. A given shout becomes an ID cursor, and a null
	     * one leaves that cursor out.
	     */
	    public void fetchShoutsForStream(Constants.ShoutStreamType stream, Shout before,
	            Shout after, int limit) {
	    	String mBefore = null;
	        String mAfter = null;

	        if(before != null)
	            mBefore = before.mShoutID;
	        if(after != null)
	            mAfter = after.mShoutID;

	        String baseURL = "shouts/popular-stream.json";

	        // Limits of zero or less are treated as 10.
	        limit = limit <= 0 ? 10 : limit;
	        String shoutOmaticURL = Utilities.formatURLString(baseURL, limit, mBefore, mAfter);
	        
	        final ProgressDialog progressDialog = Utilities.createProgressDialog(getActivity());
	        AsyncHttpsClient client = new AsyncHttpsClient();
	        // AUTHORIZATION is attached only when apiKey is set.
	        if (TabsActivity.apiKey != null)
				client.addHeader("AUTHORIZATION", TabsActivity.apiKey);
	        client.get(shoutOmaticURL, new JsonHttpResponseHandler() {
	        	@Override
			    public void onStart() {
					super.onStart();
					progressDialog.show();
	        	}
	            @Override
	        	public void onSuccess(JSONArray shoutsFetched) {
	        		// A late response after detaching only closes the dialog.
	        		if (getActivity() == null) { progressDialog.hide(); return; }
	                InputMethodManager inputManager = (InputMethodManager) getActivity().
	                        getSystemService(Context.INPUT_METHOD_SERVICE);
	                if(getActivity().getCurrentFocus() != null)
						inputManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(),
	                            InputMethodManager.HIDE_NOT_ALWAYS);
	                try {
	                    ArrayList<Shout> fetchedShouts = new ArrayList<Shout>(shoutsFetched.length());

	                    for(int i=0; i < shoutsFetched.length(); i++) {
	                        JSONObject shoutJSON;
	                        // A string entry yields a text shout with only its ID.
	                        if(shoutsFetched.get(i) instanceof String) {
	                            String shoutID = shoutsFetched.get(i).toString();
	                            Shout shout = new Shout(shoutID, null, null, null, null, null, null, null, Constants.ShoutMessageType.SHOUT_TEXT,null);

	                            fetchedShouts.add(shout);
	                            continue;
	                        } else
	                            shoutJSON = (JSONObject) shoutsFetched.get(i);
	                        
							Shout shout = new Shout(shoutJSON);
	                        
							fetchedShouts.add(shout);
	                    }

	                    int newestShoutIndex = 0;
	                    // An empty response skips the merge, and the selection stays at 0.
	                    if(shoutsFetched.length() > 0) {
	                        // insert/append more shouts into existing array (if its not the same shout we just got)
							if (mShouts.isEmpty()){
								// The first page fills an empty list directly.
								mShouts.addAll(fetchedShouts);
							}
	                        else if (after != null) {
	                            // A pull from the top brings newer shouts, which go above the loaded ones.
	                            mShouts.addAll(0, fetchedShouts);
	                        }
	                        else if (mShouts.get(mShouts.size()-1).mShoutID.compareTo(fetchedShouts.get(fetchedShouts.size() - 1).mShoutID) != 0) {
	                        	// A page whose last ID is new is appended whole.
	                        	mShouts.addAll(fetchedShouts);
	                        } else {
	                            // A page ending on the same ID adds the range from min(10, n-1) to
	                            // n-1. For example, 12 fetched adds only index 10.
	                            mShouts.addAll(fetchedShouts.subList(Math.min(10, fetchedShouts.size()-1),fetchedShouts.size()-1));
	                        }
	        				// The selection moves to the final row.
	        				newestShoutIndex = mShouts.size()-1;	//we want to send the user to the shout they left their position at
	                    }
	                    ((ArrayAdapter<?>) getListAdapter()).notifyDataSetChanged();
	                    mPopularPullRefreshListView.onRefreshComplete();
	                    PopularFragmentTab.getListView().setSelection(newestShoutIndex);
						// Popular becomes the swipe reference once this succeeds.
						TabsActivity.setCurrentTab(PopularFragmentTab);

	                } catch (JSONException exception) { Utilities.debug("e","shoutomatic","JSON Exception: " + exception.toString());}
		        	// The dialog closes on both the normal and the JSON-error path.
		        	progressDialog.hide();
	            }

	        	@Override
	            public void onFailure(Throwable e, JSONObject errorResponse) {
	        		// A failure closes the dialog and reports the fetch error.
	        		progressDialog.hide();
		        	Utilities.graphicalError(getActivity(), R.string.shouts_fetch_error);
	            }
	        });
	    }

	    /**
	     * Starts the player with no extras.
	     */
	    public void playShout(View v){
	        Intent intent = new Intent(getActivity(), PlayShoutActivity.class);
	        startActivity(intent);
	    }

	    public void onBackPressed() {
	        //get rid of back button functionality
	    }
	    

	}
	
	/**
	 * Recent tab. It reads the live stream with the same fetch and merge flow and no empty-list
	 * hint, and it sits at index 3 in the bar.
	 */
	public static class ShoutStreamsRecentFragmentTab extends PullToRefreshListFragment {
		
	    Button reloadShoutStreamsButton;
	    ActionBar ab;
	    Constants.ShoutStreamType selectedShoutStream;
	    ArrayList<Shout> mShouts;
	    ImageView locationIsActive;
	    ImageView pictureIsActive;
	    ImageView shoutURLIsActive;
	    ImageView shoutReplyIsActive;

		@Override
	    public void onStart(){
			super.onStart();
			Utilities.debug("e","shoutomatic","Started Recent stream!");
	    	// The requested endpoint is the live stream set by baseURL, not this field.
	    	selectedShoutStream = Constants.ShoutStreamType.kHomeShoutStream;
	    	mShouts = new ArrayList<Shout>();
	    	Context curContext = getActivity().getBaseContext();
	    	// The static RecentFragmentTab instance provides the list that is wired here.
	    	mRecentPullRefreshListView = RecentFragmentTab.getPullToRefreshListView();
	        mRecentPullRefreshListView.setShowIndicator(true);
	        mRecentPullRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
	        // Flings on this list reach the shared detector for tab switching.
	        mRecentPullRefreshListView.getRefreshableView().setOnTouchListener(new OnTouchListener () {
	        	@Override
	        	public boolean onTouch(View view, MotionEvent event) {
	        		return TabsActivity.gDetector.onTouchEvent(event);
	        	}
	        });
	        mRecentPullRefreshListView.setOnRefreshListener(new OnRefreshListener<ListView>() {

				@Override
				public void onRefresh(PullToRefreshBase<ListView> refreshView) {
					// With nothing loaded yet, either pull asks for the newest page.
					if (refreshView.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_START)
						fetchShoutsForStream(selectedShoutStream, null, mShouts.isEmpty() ? null : mShouts.get(0),10);
					else if (refreshView.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_END)
						fetchShoutsForStream(selectedShoutStream, mShouts.isEmpty() ? null : mShouts.get(mShouts.size()-1),null,10);
				}
	        	
	        });
	       
	        // The adapter is backed by mShouts, so merged shouts appear after
	        // notifyDataSetChanged.
	        super.setListAdapter(new ArrayAdapter<Shout>(curContext, R.layout.fragment_stream_item, mShouts){
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					if(convertView == null) {
						convertView = getActivity().getLayoutInflater().inflate(
									R.layout.fragment_stream_item, parent, false);
					}
					Shout curShout = mShouts.get(position);
					convertView = Utilities.createSimpleListWithShout(convertView, curShout,getActivity(),false);
					
					return convertView;
	        }});
	    }

	    public void onResume(){
	        super.onResume();
			// Loads the newest live page on each resume.
			fetchShoutsForStream(selectedShoutStream, null, null,10);
	    }

	    public void onListItemClick(ListView l, View v, int position, long id) {
	    	super.onListItemClick(l, v, position, id);

	    	Intent intent = new Intent(getActivity(), PlayShoutActivity.class);

	    	// TODO: This is a hack.  need better control flow in this view.
	        //so we don't get the loading shout when scrolling around the stream before the data loads
	    	try{
	    		// The player extras come from the shout at the tapped position. An
	    		// IllegalStateException stops the method before the player starts.
	    		Shout shout = (Shout)getListView().getItemAtPosition(position);
	    		intent.putExtra("shouter_id", shout.getCreator().identifier);
	    		intent.putExtra("shout_identifier", shout.mShoutID);

			}catch (IllegalStateException e){
				return;
			}
	    	
	    	//remove from the back stack before playing the shout
   			getActivity().getSupportFragmentManager().popBackStack();
	    	startActivity(intent);
	    }

	    /**
	     * Requests a page of the live stream, using before and after shout IDs as cursors when
	     * they are given.
	     */
	    public void fetchShoutsForStream(Constants.ShoutStreamType stream, Shout before,
	            Shout after, int limit) {
	    	String mBefore = null;
	        String mAfter = null;

	        if(before != null)
	            mBefore = before.mShoutID;
	        if(after != null)
	            mAfter = after.mShoutID;

	        String baseURL = "shouts/live-stream.json";

	        // A limit of zero or below becomes 10.
	        limit = limit <= 0 ? 10 : limit;
	        String shoutOmaticURL = Utilities.formatURLString(baseURL, limit, mBefore, mAfter);
	        
	        final ProgressDialog progressDialog = Utilities.createProgressDialog(getActivity());
	        AsyncHttpsClient client = new AsyncHttpsClient();
	        // The header is added only when an API key is present.
	        if (TabsActivity.apiKey != null)
				client.addHeader("AUTHORIZATION", TabsActivity.apiKey);
	        client.get(shoutOmaticURL, new JsonHttpResponseHandler() {
	        	@Override
			    public void onStart() {
					super.onStart();
					progressDialog.show();
	        	}
	            @Override
	        	public void onSuccess(JSONArray shoutsFetched) {
	        		// A detached fragment ignores the response apart from hiding the dialog.
	        		if (getActivity() == null) { progressDialog.hide(); return; }
	                InputMethodManager inputManager = (InputMethodManager) getActivity().
	                        getSystemService(Context.INPUT_METHOD_SERVICE);
	                if(getActivity().getCurrentFocus() != null)
						inputManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(),
	                            InputMethodManager.HIDE_NOT_ALWAYS);
	                try {
	                    ArrayList<Shout> fetchedShouts = new ArrayList<Shout>(shoutsFetched.length());

	                    for(int i=0; i < shoutsFetched.length(); i++) {
	                        JSONObject shoutJSON;
	                        // Bare string IDs are turned into ID-only text shouts.
	                        if(shoutsFetched.get(i) instanceof String) {
	                            String shoutID = shoutsFetched.get(i).toString();
	                            Shout shout = new Shout(shoutID, null, null, null, null, null, null, null, Constants.ShoutMessageType.SHOUT_TEXT,null);

	                            fetchedShouts.add(shout);
	                            continue;
	                        } else
	                            shoutJSON = (JSONObject) shoutsFetched.get(i);
	                        
							Shout shout = new Shout(shoutJSON);
	                        
							fetchedShouts.add(shout);
	                    }
        				
	                    int newestShoutIndex = 0;
	                    // An empty response leaves mShouts unchanged.
	                    if(shoutsFetched.length() > 0) {
	                        // insert/append more shouts into existing array (if its not the same shout we just got)
							if (mShouts.isEmpty()){
								// An empty list receives the page whole.
								mShouts.addAll(fetchedShouts);
							}
	                        else if (after != null) {
	                            // A pull from the top brings newer shouts, which go above the loaded ones.
	                            mShouts.addAll(0, fetchedShouts);
	                        }
	                        else if (mShouts.get(mShouts.size()-1).mShoutID.compareTo(fetchedShouts.get(fetchedShouts.size() - 1).mShoutID) != 0) {
	                        	// The whole page is appended when its last ID is not already last
	                        	// in the list.
	                        	mShouts.addAll(fetchedShouts);
	                        } else {
	                            // When the last IDs match, only the range from min(10, n-1) to n-1
	                            // is added. For a page of 10 this is empty.
	                            mShouts.addAll(fetchedShouts.subList(Math.min(10, fetchedShouts.size()-1),fetchedShouts.size()-1));
	                        }
	        				// Selection jumps to the last row after any merge.
	        				newestShoutIndex = mShouts.size()-1;	//we want to send the user to the shout they left their position at
	                    }
	                    ((ArrayAdapter<?>) getListAdapter()).notifyDataSetChanged();
	                    mRecentPullRefreshListView.onRefreshComplete();
	                    RecentFragmentTab.getListView().setSelection(newestShoutIndex);

						// Recent becomes the current tab for swipe navigation.
						TabsActivity.setCurrentTab(RecentFragmentTab);

	                } catch (JSONException exception) { Utilities.debug("e","shoutomatic","JSON Exception: " + exception.toString());}
		        	// The dialog is closed whether parsing succeeded or a JSONException was
		        	// logged.
		        	progressDialog.hide();
	            }

	        	@Override
	            public void onFailure(Throwable e, JSONObject errorResponse) {
	        		// A failure closes the dialog and shows the fetch error.
	        		progressDialog.hide();
		        	Utilities.graphicalError(getActivity(), R.string.shouts_fetch_error);
	            }
	        });
	    }

	    /**
	     * Opens the player without a specific shout.
	     */
	    public void playShout(View v){
	        Intent intent = new Intent(getActivity(), PlayShoutActivity.class);
	        startActivity(intent);
	    }

	    public void onBackPressed() {
	        //get rid of back button functionality
	    }
	    

	}
	 
}
