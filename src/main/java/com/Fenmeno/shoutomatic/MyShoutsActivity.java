package com.Fenmeno.shoutomatic;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.Fenmeno.shoutomatic.util.Utilities;
import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.handmark.pulltorefresh.extras.listfragment.PullToRefreshListFragment;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows one shouter's own stream, whose id comes from the "shouter_id" intent extra. The nested
 * fragment fills the shared mShouts list and pull-to-refresh view.
 */
public class MyShoutsActivity extends SherlockFragmentActivity
{
	// Variable for backend server ulr
	private String shoutOmaticURL;
	PullToRefreshListView mMyShoutsPullRefreshListView;
	private ArrayList<Shout> mShouts;
	private Boolean authed;
	private static User user;
	ActionBar ab;
	MyShoutStreamFragment myShoutStreamFragment;
	// Id of the shouter
    	private String shouter;
	// holds information on currently selected stream
	Constants.ShoutStreamType selectedShoutStream;
	// Transaction - to deal with fragments
	FragmentTransaction ft;
	ImageView locationIsActive;
	ImageView pictureIsActive;
	ImageView shoutURLIsActive;
	
	@Override
    	public void onCreate(Bundle savedInstanceState) 
    	{
    		// The stream fragment is an inner class, which the fragment manager cannot re-create,
    		// so no saved fragment is restored and a new one is added on every creation.
    		super.onCreate(null);
           
          	// Inflates layout xml
        	setContentView(R.layout.myshoutlayout);
   
        	
        	// Only fetchShoutsForStream sets authed to true, once it sees a signed-in user. Until
        	// a fetch has run, every check below treats the user as signed out.
        	authed = false;
        	
        	// The shouter is the user who's Stream(ie My Shout Stream) is being  currently displayed.
        	shouter = getIntent().getExtras().getString("shouter_id");
        	UserAuthenticationManager.sharedManager();
        	user = UserAuthenticationManager.authenticatedUser;


        	// MyShoutStreamFragment to display personal stream
        	myShoutStreamFragment = new MyShoutStreamFragment();
        	
        	this.ab = getSupportActionBar();
        	ab.setDisplayHomeAsUpEnabled(true);
    		
    		// Place an initial set of Shouts on the UI.
    		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
    		ft.add(R.id.myshouts_fragment_container, myShoutStreamFragment, "myshoutstreamfragment");
    		ft.commit();
	}
	    
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getSupportMenuInflater().inflate(R.menu.menu, menu);
		
		// The menu is built from authed as it stands at that moment. If no fetch has yet found a
		// signed-in user, Direct Shouts starts disabled.
		if(authed == false)
		{
			menu.findItem(R.id.direct_shouts).setEnabled(false);
		}
		
		return true;
    }  
	    
	/**
	 * Signed-in users get the tabbed stream, recording and search. Signed-out users get the main
	 * screen or a sign-in toast.
	 */
	@Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
	    boolean handled = false;
	    
	    
	    int optionID = item.getItemId();
	    
	    if(optionID == R.id.stream)
	    {
	      if(authed == true)
	      {
	    	  Intent shoutStream = new Intent(MyShoutsActivity.this, TabsActivity.class);
	    	  startActivity(shoutStream);
	      }
	      else if(authed == false)
	      {
	    	  Intent shoutStream = new Intent(MyShoutsActivity.this, MainActivity.class);
	    	  startActivity(shoutStream);
	      }
	      handled = true;
	    }
	    else if(optionID == R.id.direct_shouts)
	    {
	    	Intent directShouts = new Intent(MyShoutsActivity.this, DirectShoutsActivity.class);
	        startActivity(directShouts);
	        handled = true;
	    }
	    else if(optionID == R.id.record_shout)
	    {
	      if(authed == true)
	      {
	    	  Intent recordShout = new Intent(MyShoutsActivity.this, RecordShoutActivity.class);
	    	  startActivity(recordShout);
	      }
	      else
	      {
	    	  Utilities.graphicalToast(this, "Please sign in to Shout.", null, null, null);
	      }
	      handled = true;
	    }
	    else if(optionID == R.id.search_shouts)
	    {
	      if(authed == true)
	      {
	    	  Intent searchShouts = new Intent(MyShoutsActivity.this, SearchShoutsActivity.class);
	    	  searchShouts.putExtra("shouter_id",shouter);
	    	  startActivity(searchShouts);
	      }
	      else
	      {
	    	  Utilities.graphicalToast(this, "Please sign in to Search Shouters and Shouts.", null, null, null);
	      }
	      handled = true;
	    }
	    else if(optionID == R.id.user_profile)
	    {
	    	Intent userprofile = new Intent(MyShoutsActivity.this, UserProfileActivity.class);
	    	userprofile.putExtra("shouter_id", shouter);
	  	  	startActivity(userprofile);
	  	  	handled = true;
	    }
	    else if(optionID == Constants.ANDROID_HOME)
		{
			finish();
			handled = true;
		}
		
	    // False lets the superclass handle any item not listed here.
	    return handled;
	}
	
	/**
	 * Not static, because it reads and writes the activity's mShouts, user, shouter, authed and
	 * list view.
	 */
	public class MyShoutStreamFragment extends PullToRefreshListFragment
	{
		
		ImageView locationIsActive;
		ImageView pictureIsActive;
		ImageView shoutURLIsActive;
		
		Button reloadShoutStreamsButton;
		
		Constants.ShoutStreamType selectedShoutStream;
		
		@Override
		public void onStart()
		{
			// This runs before onResume's fetch. Recreating mShouts here means each start reloads
			// from an empty list instead of appending to the old one.
			super.onStart();
			
			// Instantiates shoutstream object
			selectedShoutStream = Constants.ShoutStreamType.kprofileListShoutStream;
			
			// Instantiates shouts arraylist object
			mShouts = new ArrayList<Shout>();
			
			final Context curContext = getActivity().getBaseContext();
    		
    		// set up PullToRefresh
    		mMyShoutsPullRefreshListView = myShoutStreamFragment.getPullToRefreshListView();
    		mMyShoutsPullRefreshListView.setShowIndicator(true);
    		// BOTH turns on pulling down to reload and pulling up to load older entries.
    		mMyShoutsPullRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
    		// Set a listener to be invoked when the list should be refreshed.
    		mMyShoutsPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() 
    		{
    			@Override
    			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) 
    			{
    				Utilities.debug("e","shoutomatic","Fired Pull to refresh!");
    				// Clearing first and passing neither before nor after reloads the first page
    				// from scratch.
    				mShouts.clear();
    				((BaseAdapter) getListAdapter()).notifyDataSetChanged();
    				fetchShoutsForStream(selectedShoutStream, null, null, 10);
    			}

    			@Override
    			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView)
    			{        	
    				int lastOne = mShouts.size() - 1;
    				// With 51 shouts, lastOne is 50 and the page of shouts before the last one is
    				// fetched. At 52 or more, the cap toast is shown instead. An empty list fetches
    				// the newest page.
    				if(lastOne >= 0)
            			if(lastOne <= 50)
    				{
    		    		Shout lastShout = mShouts.get(lastOne);
    		    		fetchShoutsForStream(selectedShoutStream, lastShout, null, 10);
    				}
    				else
    				{
    					Utilities.graphicalToast(MyShoutsActivity.this, "Maximum number of entries in the My Shout Stream reached!", null, null, null);
    					mMyShoutsPullRefreshListView.onRefreshComplete();
    				}	
    				else
    					fetchShoutsForStream(selectedShoutStream, null, null, 10);
    			}
    		});
    		
    			
			// Connects shouts array to listview
			super.setListAdapter(new BaseAdapter()
			{
				public View getView(int position, View convertView, ViewGroup parent)
				{
					
					// Every row is inflated fresh rather than reusing convertView. So the
					// indicator icons start visible and only ever need hiding below.
					View v = getActivity().getLayoutInflater().inflate(R.layout.shoutstreams_activity_item, null);
		    		locationIsActive = (ImageView)v.findViewById(R.id.locationIsActive);
		    		pictureIsActive = (ImageView)v.findViewById(R.id.pictureIsActive);
		    		shoutURLIsActive = (ImageView)v.findViewById(R.id.shoutURLIsActive);
					
					Shout shout = mShouts.get(position);
		    		((TextView) v.findViewById(R.id.name)).setText(shout.getCreator().username);
		    		((TextView) v.findViewById(R.id.title)).setText(shout.mShoutName);
					
					// get the user’s thumbnail
					ImageLoader imageLoader=ImageLoader.getInstance();
					imageLoader.init(ImageLoaderConfiguration.createDefault(curContext));
					imageLoader.displayImage(shout.getCreator().avatarURL, ((ImageView) v.findViewById(R.id.userThumbnail)));
					
					if(shout.mLocation == null)
		    		{
		    			locationIsActive.setVisibility(View.INVISIBLE);
		    		}
		    		if(shout.mImage == null)
		    		{
		    			pictureIsActive.setVisibility(View.INVISIBLE);
		    		}
		    		// A missing redirect arrives as the literal text "null", not as a Java null.
		    		if("null".equals(shout.mRedirectURL))
		    		{
		    			shoutURLIsActive.setVisibility(View.INVISIBLE);
		    		}
					
					return v;
				}
				// Row ids are simply list positions.
				public long getItemId(int position)
				{
					return position;
				}
				public Object getItem(int position)
				{
					return mShouts.get(position);
				}
				public int getCount()
				{
					return mShouts.size();
				}
			});
		}
		
		@Override
		public void onResume()
		{
			super.onResume();
			// A limit of 0 falls back to 10, so each resume loads the first 10 shouts.
			fetchShoutsForStream(selectedShoutStream, null, null, 0);
		}
		
		// Opens the tapped Shout in the player
		@Override
		public void onListItemClick(ListView l, View v, int position, long id)
		{
			super.onListItemClick(l, v, position, id);

		    Intent playShout = new Intent(getActivity(), PlayShoutActivity.class);
		    
		    Shout shout = (Shout) getListView().getItemAtPosition(position);
           	playShout.putExtra("shouter_id", shout.getCreator().identifier);
            playShout.putExtra("shout_identifier", shout.mShoutID);
		  	startActivity(playShout);
		}

		// ------------------------------------------------------------------------------------
		// Fetches a page of Shouts for the shouter and appends them to mShouts.
		// before/after page relative to the given Shout; a limit <= 0 falls back to 10.
		public void fetchShoutsForStream(Constants.ShoutStreamType stream, Shout before, Shout after, int limit)
		{
	    	if(limit <= 0)
	    	{
	    		limit = 10; 
	    	}

	    	String beforeQuery = "";
	    	String afterQuery = "";
	    	
	    	// With limit 10 and a before shout whose id is "abc", the query ends
	    	// "&limit=10&version=1.4&before=abc". With neither shout given, both suffixes stay
	    	// empty.
	    	if(before != null)
	    	{
	    		beforeQuery =  String.format("&before=%s",before.mShoutID); 
	    	}
	    	
	    	if(after != null)
	    	{
	    		afterQuery =  String.format("&after=%s",after.mShoutID);  
	    	}
	        // Public stream at the server for any shouter given.
	        shoutOmaticURL =  String.format("%sshouts/public-stream.json?user_id=%s&limit=%d&version=%s%s%s", Constants.API_URL, shouter, limit, "1.4",beforeQuery,afterQuery);
	        // With a signed-in user, the own-stream URL replaces the public one when the shouter
	        // matches that user.
	        if(user != null)
	        {
	            	authed = true;
	            	// if shouter is same as currently logged in authenticated user
	            	if (shouter != null && shouter.equals(user.identifier))
	            	{
	            		shoutOmaticURL = String.format("%sshouts/user-stream.json?limit=%d&version=%s%s%s", Constants.API_URL, limit, "1.4",beforeQuery,afterQuery);
	            	}
	        }
	        
	        // Instructs view to show spinner
	        final ProgressDialog progressDialog = Utilities.createProgressDialog(getActivity());

	        AsyncHttpClient client = new AsyncHttpClient();
	    	// The API key is sent as the AUTHORIZATION header on every stream request.
	    	client.addHeader("AUTHORIZATION", UserAuthenticationManager.apiKey);
	        client.get(shoutOmaticURL, new JsonHttpResponseHandler()
			{			
	            // When the JSON response has status code 200
				public void onSuccess(JSONArray response)
				{
					
					// Iterate through ALL SHOUTS returned by the API
					for(int i=0; i<response.length(); i++)
					{
						// Each item is parsed on its own, so one malformed entry is skipped and
						// the rest are still added.
						try
						{
							// Run through all the shouts converting from JSONObject to Shout object
							Shout shout = new Shout((JSONObject) response.get(i));
							// All the shouts from this stream added to instance variable mShouts of this activity
							mShouts.add(shout);           																
						}
						catch(JSONException e)
						{
							e.printStackTrace();
						}
					}
					((BaseAdapter) MyShoutStreamFragment.super.getListAdapter()).notifyDataSetChanged();
				 }				
				@Override
				public void onFailure(Throwable error, JSONObject response)			
				{
					Utilities.debug("d","shoutomatic",String.format("response %s", response.toString()));
					Utilities.debug("e","shoutomatic","Failed to retrieve Stream!");
					
					Utilities.graphicalToast(MyShoutsActivity.this, "Sorry, we were unable to retrieve the Shouts!", null, null, null);
				}
	        	// Called when request is finished, after both success or failure
				@Override
	            public void onFinish() 
				{
					super.onFinish();
					// This runs after success and failure alike, so the refresh spinner and the
					// progress dialog are always cleared.
					mMyShoutsPullRefreshListView.onRefreshComplete();
	                progressDialog.dismiss();
	    			// This checks the whole list after any request. An empty list after a failed
	    			// request therefore shows this toast too.
	    			if(mShouts.isEmpty())
	    			{
	    				Utilities.graphicalToast(MyShoutsActivity.this, "This Shouter has not Shouted yet!", null, null, null);
	    			}
	            }
	        });
	          
		}
		
		// ------------------------------------------------------------------------------------
		// METHOD to open the Shout player
		public void playShout(View v)
		{
			// No shout extras are attached here, unlike onListItemClick.
			Intent playShout = new Intent(getActivity(), PlayShoutActivity.class);
			startActivity(playShout);
		}
		
		public void onBackPressed()
		{
			//nothing for now
		}
	}
}
