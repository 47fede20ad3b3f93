/*
 * Shows a pull-to-refresh list of the users who follow, or are followed by, the user whose id
 * arrives in the "shouter_id" intent extra, with the "followers" boolean extra choosing which
 * list. onCreate reads the extras and the shared authentication manager, builds an inline adapter
 * over mUsers and installs the refresh listeners. onResume then clears mUsers and loads the first
 * page of 10. fetchFollowers builds the paged URL, opens a progress dialog and sends an authorized
 * GET; its handler appends the parsed users to mUsers, refreshes the adapter, and finally closes
 * the dialog and ends the refresh animation. Tapping a row opens UserProfileActivity for that
 * user.
 */
package com.Fenmeno.shoutomatic;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.Fenmeno.shoutomatic.util.AsyncHttpsClient;
import com.Fenmeno.shoutomatic.util.Utilities;
import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.MenuItem;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FollowActivity extends SherlockListActivity {
	
	public Context getClassActivity() {
		return this;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.follow_list);
		// When the key is absent, shouterID stays null and every later fetchFollowers call only
		// shows the "No Shouter ID" toast instead of requesting.
		if (getIntent().getExtras().containsKey("shouter_id")) {
			shouterID = getIntent().getExtras().getString("shouter_id");
		}

		userIsSelf = false;
		authed     = false;
		// authed and userIsSelf are computed once here, and onResume does not recompute them, so
		// getView's badge choice reflects the login state at creation time.
		authenticatedUser = UserAuthenticationManager.sharedManager().authenticatedUser;
		apiKey = UserAuthenticationManager.sharedManager().apiKey;
		if (authenticatedUser != null) {
			authed = true;
			
			if(shouterID != null) {
				// When a user views their own list, userIsSelf is true and every row gets the
				// active badge regardless of user.isFollowing.
				if (shouterID.equals(authenticatedUser.identifier)) {
					userIsSelf = true;
				}
			}
		}
		
		// Without the "followers" extra the screen loads the following list.
		getFollowers = false;
		if (getIntent().getExtras().containsKey("followers")) {
			getFollowers = getIntent().getExtras().getBoolean("followers");
		}
		
		ab = getSupportActionBar();
		ab.setDisplayHomeAsUpEnabled(true);
		
		mUsers = new ArrayList<User>();
		
		// Captured as final so the anonymous adapter can pass it to ImageLoader.
		final Context curContext = getBaseContext();
		
		mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_to_refresh_listview);
		
		BaseAdapter customAdapter = new BaseAdapter() {
			@Override
			public int getCount() {
				return mUsers.size();
			}

			@Override
			public Object getItem(int position) {
				return mUsers.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// A fresh row is inflated on every call because convertView is ignored, and the
				// starIcon field is overwritten with this row's badge each time.
				View v = getLayoutInflater().inflate(R.layout.follow_layout, null);
				starIcon = (ImageView) v.findViewById(R.id.followBadge);
				User user = mUsers.get(position);
				((TextView) v.findViewById(R.id.name)).setText(user.username);
				
				//Avatar
				ImageLoader imageLoader = ImageLoader.getInstance();
				imageLoader.init(ImageLoaderConfiguration.createDefault(curContext));
				imageLoader.displayImage(user.avatarURL, (ImageView) v
						.findViewById(R.id.userThumbnail));
				
				// The bio is left as the layout default when it is null, empty, or the literal
				// text "null".
				if (user.bio != null && user.bio.length() > 0
						&& !user.bio.equals("null")) {
					((TextView) v.findViewById(R.id.bioData)).setText(user.bio);
				}
				
				// Check if user isFollowing
				if (userIsSelf || (authed && user.isFollowing)) {
					// Only the active state is set here; otherwise the badge keeps whatever
					// background the layout gives it.
					starIcon.setBackgroundResource(R.drawable.follow_badge_active);
				}
				return v;
			}

		};

		super.setListAdapter(customAdapter);
		
		userHandler = new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONArray response) {
				// A JSONException skips only the element that failed, so the remaining users are
				// still added.
				for (int i = 0; i < response.length(); ++i) {
					JSONObject all;
					try {
						all = (JSONObject) response.get(i);
						User user = new User(all);
						mUsers.add(user);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				((BaseAdapter) getListAdapter()).notifyDataSetChanged();
			}

			@Override
			public void onFailure(Throwable error, JSONObject response) {
				Utilities.debug("d", "shoutomatic", String.format("response %s", response.toString()));
				Utilities.debug("e", "shoutomatic", "Failed to retrieve Shouters!");
			}

			@Override
			public void onFinish() {
				super.onFinish();
				Utilities.closeProgressDialog(progressDialog);

				mPullRefreshListView.onRefreshComplete();
			}
		};
		
		// This is the implementation of the push to refresh.
		mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Clearing first makes the reply replace the list instead of appending to it.
				mUsers.clear();
				fetchFollowers(null, null, 10);
			}
			
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Handle when the user reaches the end of the list.
				// Need to request next 10 items

				// Find the lowest count items loaded, the last one.
				int lastOne = mUsers.size() - 1;

				// Only when the list has items; otherwise do nothing.
				if (lastOne >= 0) {
					// The last loaded user is passed as the "after" bound, so the next 10 follow
					// it; for example, with 10 users loaded, lastOne is 9 and user 9 is sent.
					User lastUser = mUsers.get(lastOne);

					// Paging continues while lastOne is at most 50. After six pages of 10, lastOne
					// is 59 and only the toast appears.
					if (lastOne <= 50) {
						fetchFollowers(null, lastUser, 10);
					}
					else {
						Utilities.graphicalToast(getClassActivity(), "Maximum number of entries in the Featured Shout Stream reached!", null, null, null);
					}
				}
			}
			
		});
	}
	
	
	@Override
	public void onResume() {
		super.onResume();
		// Each return to this screen, for example coming back from a profile, reloads the first
		// page from scratch.
		mUsers.clear();
		fetchFollowers(null,null,10);
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		
		User user;
		try {
			// If the item lookup throws IllegalStateException, the tap is ignored and no profile
			// opens.
			user = (User) l.getItemAtPosition(position);
		} catch(java.lang.IllegalStateException e) {
			return;
		}
		
		Intent goProfile = new Intent(this, UserProfileActivity.class);
		
		goProfile.putExtra("shouter_id", user.identifier);

		goProfile.putExtra("follow_click", true);
		startActivity(goProfile);
	}
	
	//Fetches the followers or followed users of shouterID, paged by before/after and limit.
	public void fetchFollowers(User beforeID, User afterID, int limit) {
		// Only the identifiers are sent, and each bound stays null when its User argument is null.
		String mBeforeID = null;
		String mAfterID = null;
		
		if (beforeID != null) {
			mBeforeID = beforeID.identifier;
		}
		
		if (afterID != null) {
			mAfterID = afterID.identifier;
		}
		
		if(shouterID != null) {
			// Begin setting up the progress dialogues
			String baseURL;
			
			// The flag read from the "followers" extra chooses between the followers and following
			// endpoints.
			if(getFollowers) {
				baseURL = String.format("users/%s/followers.json", shouterID);
			} else {
				baseURL = String.format("users/%s/following.json", shouterID);
			}
			
			String shoutOmaticURL = Utilities.formatURLString(baseURL, limit, mBeforeID, mAfterID);
			
			// Every call opens a new progress dialog and keeps only the newest in progressDialog.
			// onFinish closes whatever progressDialog holds at that time.
			progressDialog = Utilities.createProgressDialog(this);
			
			AsyncHttpsClient client = new AsyncHttpsClient();
			// The header uses the manager's key at call time, not the static apiKey copied in
			// onCreate.
			client.addHeader("AUTHORIZATION", UserAuthenticationManager.sharedManager().apiKey);
			client.get(shoutOmaticURL,
					new JsonHttpResponseHandler() {
						@Override
						public void onSuccess(JSONArray response) {
							// Parses the reply the same way userHandler does: each array element
							// becomes a User, and a bad element is skipped.
							for (int i = 0; i < response.length(); ++i) {
								JSONObject all;
								try {
									all = (JSONObject) response.get(i);
									User user = new User(all);
									mUsers.add(user);
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
							((BaseAdapter) getListAdapter()).notifyDataSetChanged();
						}

						@Override
						public void onFailure(Throwable error, JSONObject response) {
							Utilities.debug("d", "shoutomatic", String.format("response %s", response.toString()));
							Utilities.debug("e", "shoutomatic", "Failed to retrieve Shouters!");
						}

						@Override
						public void onFinish() {
							// onFinish runs after both success and failure, so the dialog closes
							// and the pull indicator resets either way, which lets another refresh
							// start.
							super.onFinish();
							Utilities.closeProgressDialog(progressDialog);

							mPullRefreshListView.onRefreshComplete();
						}
					});
		} else {
			Utilities.graphicalToast(getClassActivity(), "No Shouter ID given to look up!", null, null, null);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean returnStatus = false;
		int optionID = item.getItemId();

		// The action bar's up arrow, enabled in onCreate, reports this id and closes the screen.
		if (optionID == Constants.ANDROID_HOME) {
			finish();
			returnStatus = true;
		}
		return returnStatus;
	}
	
	//Back is very similar to Home
	@Override
	public void onBackPressed() {
		// Just finishes the activity, like the Home handler, without calling super.onBackPressed.
		finish();
	}
	
	/**
	 * Holds the badge of the most recently inflated row only.
	 */
	private ImageView starIcon;
	/**
	 * The adapter's backing list, shared by both refresh callbacks, onResume and the response
	 * handlers.
	 */
	private ArrayList<User> mUsers;
	public  ProgressDialog progressDialog;
	public  JsonHttpResponseHandler userHandler;
	private String 		   shouterID; //id of user who's follows are being viewed

	ActionBar ab;
	
	public  User 			authenticatedUser;

	/**
	 * Static, so the key read in onCreate is shared by every instance of this activity.
	 */
	private static String 			   apiKey;
	
	/**
	 * Boxed Booleans that are set in onCreate before the adapter first reads them.
	 */
	private Boolean userIsSelf;
	
	private Boolean authed;
	private Boolean getFollowers;
	
	public PullToRefreshListView mPullRefreshListView;
}
