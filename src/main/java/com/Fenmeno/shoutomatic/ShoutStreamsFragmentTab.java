/*
 * Shows one stream of shouts as a pull-to-refresh list, with the stream chosen by the subclass
 * through getShoutStream. onStart reads the API key, wires the two pull listeners and builds an
 * adapter over mShouts, then onResume clears the list and loads the first page. Pulling down
 * clears and reloads, while pulling up asks for a page keyed by the last loaded shout. Both go
 * through fetchShoutsForStream, which appends the parsed shouts, refreshes the adapter and ends
 * the refresh animation. Tapping a row opens PlayShoutActivity for that shout.
 */
package com.Fenmeno.shoutomatic;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.Fenmeno.shoutomatic.util.AsyncHttpsClient;
import com.Fenmeno.shoutomatic.util.Utilities;
import com.actionbarsherlock.app.ActionBar;
import com.handmark.pulltorefresh.extras.listfragment.PullToRefreshListFragment;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

abstract public class ShoutStreamsFragmentTab extends PullToRefreshListFragment{
	
	
	/**
	 * Backing list for the adapter; fetches only ever append to it, so every full reload clears it
	 * first.
	 */
	public ArrayList<Shout> mShouts;
	Button reloadShoutStreamsButton;
	ImageView locationIsActive, pictureIsActive, shoutURLIsActive;
	PullToRefreshListView mPullRefreshListView;
    Constants.ShoutStreamType selectedShoutStream;
    /**
     * Static, so every tab instance shares the key last read in onStart; when it is null, requests
     * go out without the AUTHORIZATION header.
     */
    public static String apiKey; 
    ActionBar ab;
	
	
	@Override
	public void onStart() {
		super.onStart();
		
        // sharedManager() is called before the static apiKey is read from
        // UserAuthenticationManager.
        UserAuthenticationManager.sharedManager();
        apiKey = UserAuthenticationManager.apiKey;
		
		Utilities.debug("e", "shoutomatic", "Started getting home stream!");
        
        selectedShoutStream = this.getShoutStream();
		
        // A new list on each start; the adapter set below reads whichever list mShouts holds at
        // the time.
        mShouts = new ArrayList<Shout>();
        // Captured here for the image loader setup inside getView.
        final Context curContext = this.getActivity().getBaseContext();
        
        
        //setup pull to refresh List
        mPullRefreshListView = this.getPullToRefreshListView();
        mPullRefreshListView.setShowIndicator(true);
        // BOTH enables pulling from the top and from the bottom, which map to the two callbacks
        // below.
        mPullRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
        // Set a listener to be invoked when the list should be refreshed.
        mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
        	
        	// Load the latest Shouts in the stream
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
            	
            	Utilities.debug("e", "shoutomatic", "Fired Pull to refresh!");
            	
            	//first clear out all of the shouts!
            	mShouts.clear();
            	((BaseAdapter) getListAdapter()).notifyDataSetChanged();
            	
            	// No before or after shout and a limit of 10 requests the newest page.
            	fetchShoutsForStream(selectedShoutStream, null, null, 10);
            }
 
            // Load the older Shouts in the stream (pagination)
            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
            	
            	// This is -1 when nothing is loaded yet, and then the newest page is requested.
            	int lastOne = mShouts.size() - 1;
            	
            	// With at least one shout loaded, the next page is keyed by the ID of the last
            	// row.
            	if(lastOne >= 0){

                	Shout lastShout = mShouts.get(lastOne);
                	// Paging stops once the last index passes 50: with 51 shouts lastOne is 50 and
                	// one more page is fetched; with 52 it is 51 and the toast shows instead.
                	if(lastOne <= 50)
                		fetchShoutsForStream(selectedShoutStream, null, lastShout, 10);
                	else{
                		
                		// No request runs in this branch, so the refresh has to be ended here
                		// rather than in a fetch's onFinish.
                		Utilities.graphicalToast(getActivity(), 
                				"Maximum number of entries in the Home Shout Stream reached!", null, null, null);
                		
                		//kill the pull to refresh
                		mPullRefreshListView.onRefreshComplete();
                	}
            	} else {
            		fetchShoutsForStream(selectedShoutStream, null, null, 10);
            	}
            	
            }
        });
        
    	// Rows are inflated fresh with no view reuse, and getCount and getItem index straight into
    	// mShouts, so list positions match list indices.
    	super.setListAdapter(new BaseAdapter() {
			
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				//Inflate
				View v = getActivity().getLayoutInflater().inflate(R.layout.shoutstreams_activity_item, null);
				// These indicator views are stored in fields and reassigned for every row as it is
				// built.
				locationIsActive = (ImageView) v.findViewById(R.id.locationIsActive);
				pictureIsActive = (ImageView) v.findViewById(R.id.pictureIsActive);
				shoutURLIsActive = (ImageView) v.findViewById(R.id.shoutURLIsActive);
				// Get the current item from ListView
				Shout shout = mShouts.get(position);
				
				TextView userName = (TextView)v.findViewById(R.id.name);
				userName.setText(shout.getCreator().username);
				
				TextView shoutUserTitle = (TextView)v.findViewById(R.id.title);
				shoutUserTitle.setText(shout.mShoutName);
	    		
	    		ImageLoader imgLoader = ImageLoader.getInstance();
	    		imgLoader.init(ImageLoaderConfiguration.createDefault(curContext));
	    		imgLoader.displayImage(shout.getCreator().avatarURL, (ImageView) v.findViewById(R.id.userThumbnail));
	    		
	    		// Indicators are only ever hidden here, never shown, so their default state comes
	    		// from the row layout.
	    		if(shout.mLocation == null)
	    			locationIsActive.setVisibility(View.INVISIBLE);
	    		
	    		if(shout.mImage == null)
	    			pictureIsActive.setVisibility(View.INVISIBLE);
	    		
	    		// The link indicator is hidden only when mRedirectURL is the literal text "null".
	    		if("null".equals(shout.mRedirectURL))
	    			shoutURLIsActive.setVisibility(View.INVISIBLE);


	    		
				return v;
			}
			
			
			@Override
			public long getItemId(int position) {

				return position;
			}
			
			
			@Override
			public Object getItem(int position) {

				return mShouts.get(position);
			}
			
			
			@Override
			public int getCount() {

				return mShouts.size();
			}
		});
	}
	
	/**
	 * Supplied by each subclass; onStart stores the result in selectedShoutStream for every later
	 * fetch.
	 */
	abstract public Constants.ShoutStreamType getShoutStream();

	
	@Override
	public void onResume(){
		super.onResume();
		
		// A resume without a stop keeps the old rows, and the fetch appends, so start empty.
		mShouts.clear();
		((BaseAdapter) getListAdapter()).notifyDataSetChanged();
		//tell to fetch
        fetchShoutsForStream(selectedShoutStream, null, null, 10);
	
	}
	
	
	   @Override
	   public void onListItemClick(ListView l, View v, int position, long id) {
	      super.onListItemClick(l, v, position, id);
	      
	      //create intent
			Intent playShout = new Intent(getActivity(), PlayShoutActivity.class);
			//get the shout
			Shout shout = (Shout)this.getListView().getItemAtPosition(position);
			//put it in the intent
			playShout.putExtra("shouter_id", shout.getCreator().identifier);
			// The play screen gets both the creator's identifier and the shout's ID as extras, and
			// the fragment back stack is popped before it starts.
			playShout.putExtra("shout_identifier", shout.mShoutID);
			//fire it!
			this.getActivity().getSupportFragmentManager().popBackStack();
			startActivity(playShout);
			
	   }	
	
	
	
	/**
	 * Builds the request URL from the shout IDs and limit, shows a progress dialog and issues an
	 * asynchronous GET. On success the results are appended to mShouts, and onFinish clears the
	 * dialog and the pull-to-refresh state. before and after may be null, and are then passed to
	 * formatURLString as null IDs.
	 */
	public void fetchShoutsForStream(Constants.ShoutStreamType stream, Shout before, Shout after, int limit){
		
		String mBefore = null;
		String mAfter = null;
		
		if(before != null)
			mBefore = before.mShoutID;
		
		if(after != null)
			mAfter = after.mShoutID;
		
		String baseURL = "shouts/home-stream.json";
		// A zero or negative limit falls back to 10.
		if(limit <= 0)
			limit = 10;

        String shoutOmaticURL = Utilities.formatURLString(baseURL, limit, mBefore, mAfter);
		
		// Created before the request so that onFinish can dismiss it, whether the call succeeded
		// or failed.
		final ProgressDialog progressDialog = Utilities.createProgressDialog(getActivity());

		
		
		AsyncHttpsClient client = new AsyncHttpsClient();
		//add the apikey header if there was one!
		if(apiKey != null)
			client.addHeader("AUTHORIZATION", apiKey);
		client.get(shoutOmaticURL, new JsonHttpResponseHandler(){
			
	        @Override
            public void onStart() {
                // called before request is started
				Utilities.debug("e", "shoutomatic", "Starting to retrieve Stream!");
			}
	        
	        @Override
	        public void onSuccess(JSONArray response) {
	        	
	        	int i;
	        	// Items are appended in response order after any rows already shown, which is how
	        	// pull-up pages extend the list.
	        	for (i = 0; i < response.length();i++){
	        		try{
	        			// An entry that fails to parse throws JSONException and is skipped, so a
	        			// page can hold fewer rows than were requested.
	        			Shout shout = new Shout((JSONObject) response.get(i));
	        			mShouts.add(shout);
	        		}catch (JSONException ex){}//do nothing
	        	}
	 
	            // called when response HTTP status is "200 OK"
				((BaseAdapter)ShoutStreamsFragmentTab.super.getListAdapter()).notifyDataSetChanged();
	        	
	        }
	            
	        // On failure the rows already loaded are kept; only log entries and a toast are
	        // produced.
	        @Override
	        public void onFailure(Throwable error, JSONObject response) {
	            //Log the full response text to the debugger
	        	Utilities.debug("d", "shoutomatic", String.format("response %s", response.toString()));
            	Utilities.debug("e", "shoutomatic", "Failed to retrieve Stream!");
            	Utilities.graphicalToast(getActivity(), "Sorry, we were unable to retrieve the Shouts!", null, null, null);
	        	
	        }
	        
	        @Override
	        public void onFinish() {
	        	Utilities.debug("e", "shoutomatic", "Finished retrieving Stream!");
	            super.onFinish();
	            
            	// dismiss is wrapped so that an exception from it cannot stop onRefreshComplete
            	// below from running.
            	try {
             		// Dismiss the progress dialog
             		progressDialog.dismiss();
             		
             	} catch (Exception e) {
             	}      
	            
				//kill the pull to refresh
				mPullRefreshListView.onRefreshComplete();
	        }
	    });
	}
	
    /**
     * Opens the play screen without any shout extras.
     */
    public void playShout(View v){
		
		Intent playShout = new Intent(this.getActivity(), PlayShoutActivity.class);
		
		//fire it!
		startActivity(playShout);
	}

	public void onBackPressed(){
	}
	
	
	
	
}
