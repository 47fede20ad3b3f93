/*
 * Loads the profile named by the "shouter_id" extra on every resume and draws it with showUser.
 * The visible buttons depend on whether the viewer is signed in and whether the profile is the
 * viewer's own. Most buttons start another screen through setOpens, which passes the same id on.
 * The follow button changes the loaded mUser in place and redraws without refetching, so it relies
 * on onResume having filled mUser. SiteInformation, nested here, turns one sharing entry into a
 * social service and a server-side share id.
 */
package com.Fenmeno.shoutomatic;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.Fenmeno.shoutomatic.util.AsyncHttpsClient;
import com.Fenmeno.shoutomatic.util.Utilities;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;

/**
 * A user's profile, for the "shouter_id" extra. Another user can be followed, sent a direct shout
 * when both follow each other, and their shouts listed; the signed-in user's own profile leads to
 * editing it, the orders, the pending shouts, the saved error reports, and signing out.
 */
public class UserProfileActivity extends SherlockActivity {
	/**
	 * This id comes from the intent; it builds the fetch URL and is passed to every screen opened
	 * from here.
	 */
	private String shouter;
	private User mUser;
	/**
	 * This flag is set once in onCreate and is false when no one is signed in.
	 */
	private boolean userIsSelf;
	private Button followingButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_profile);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		shouter = getIntent().getStringExtra("shouter_id");
		User authenticatedUser = UserAuthenticationManager.authenticatedUser;
		// A signed-out viewer or a missing extra makes this false, since equals(null) is false.
		userIsSelf = authenticatedUser != null && authenticatedUser.identifier.equals(shouter);
		followingButton = (Button) findViewById(R.id.followingButton);

		followingButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The follower count and the label are updated locally, and showUser redraws from
				// mUser, so no new fetch is needed.
				mUser.toggleIsFollowing();
				mUser.isFollowing = !mUser.isFollowing;
				mUser.followerCount += mUser.isFollowing ? 1 : -1;
				showUser();
			}
		});
		findViewById(R.id.directButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A direct shout needs both directions: the viewer follows this user and this user
				// follows the viewer.
				if (mUser.isFollowing && mUser.isFollower) {
					Intent intent = new Intent(UserProfileActivity.this, RecordShoutActivity.class);
					intent.putExtra("targetIdentifier", mUser.identifier);
					startActivity(intent);
				} else {
					Utilities.graphicalToast(UserProfileActivity.this, "In order to Direct-Shout someone, the Shouter must be Following you.", null, null, null);
				}
			}
		});
		setOpens(R.id.shoutsButton, MyShoutsActivity.class);
		setOpens(R.id.editProfileButton, EditUserAccountActivity.class);
		setOpens(R.id.ordersButton, OrderActivity.class);
		setOpens(R.id.pendingButton, PendingShoutActivity.class);
		setOpens(R.id.notificationsButton, ShoutNotificationActivity.class);
		// setOpens returns the very intent its listener will start, so extras added afterwards are
		// still sent.
		setOpens(R.id.followersButton, FollowActivity.class).putExtra("followers", true);
		setOpens(R.id.followingListButton, FollowActivity.class).putExtra("followers", false);
		findViewById(R.id.signOutButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UserAuthenticationManager.removeAPIKeyAndAuthenticatedUser();
				Intent goBackHome = new Intent(UserProfileActivity.this, MainActivity.class);
				goBackHome.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(goBackHome);
				finish();
			}
		});
		// These buttons are for the owner only: editing, orders, pending shouts, notifications and
		// signing out.
		int ownVisibility = userIsSelf ? View.VISIBLE : View.GONE;
		for (int id : new int[] { R.id.editProfileButton, R.id.ordersButton, R.id.pendingButton, R.id.notificationsButton, R.id.signOutButton })
			findViewById(id).setVisibility(ownVisibility);
		// Following and direct shouts make no sense on one's own profile, and both need a
		// signed-in viewer.
		for (int id : new int[] { R.id.followingButton, R.id.directButton })
			findViewById(id).setVisibility(userIsSelf || authenticatedUser == null ? View.GONE : View.VISIBLE);
	}

	/** Makes a button start an activity for this profile's user; the intent can take more extras. */
	private Intent setOpens(int buttonID, Class<?> activity) {
		// The intent is built once and shared by every click on this button.
		final Intent intent = new Intent(this, activity);
		intent.putExtra("shouter_id", shouter);
		findViewById(buttonID).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(intent);
			}
		});
		return intent;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The reports are checked on every resume, so the button disappears once ReportActivity
		// has sent and deleted them.
		showReports();
		AsyncHttpsClient client = new AsyncHttpsClient();
		// A profile can be viewed signed out; the header is then left off.
		if (UserAuthenticationManager.apiKey != null)
			client.addHeader("AUTHORIZATION", UserAuthenticationManager.apiKey);
		// The id is URL-encoded before it goes into the path, so characters such as "/" cannot
		// change the route.
		client.get(Utilities.formatURLString(String.format("users/%s.json", Utilities.encodeURLString(shouter)), null, null, null), new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONObject response) {
				mUser = new User(response);
				showUser();
			}

			@Override
			public void onFailure(Throwable error, JSONObject response) {
				Utilities.graphicalToast(UserProfileActivity.this, "Sorry, we were unable to find this Shouter!", null, null, null);
				// The screen closes on failure, so mUser is never drawn while it is unset.
				finish();
			}
		});
	}

	private void showUser() {
		ImageLoader imageLoader = ImageLoader.getInstance();
		// The image loader is set up on first use with defaults.
		if (!imageLoader.isInited())
			imageLoader.init(ImageLoaderConfiguration.createDefault(getApplicationContext()));
		imageLoader.displayImage(mUser.avatarURL, (ImageView) findViewById(R.id.userThumbnail));
		((TextView) findViewById(R.id.userName)).setText(mUser.fullName);
		setTextIfAny(R.id.bio, mUser.bio);
		setTextIfAny(R.id.location, mUser.location);
		setTextIfAny(R.id.website, mUser.websiteURL);
		((TextView) findViewById(R.id.followersButton)).setText(String.format("%d Followers", mUser.followerCount));
		((TextView) findViewById(R.id.followingListButton)).setText(String.format("%d Following", mUser.followingCount));
		((TextView) findViewById(R.id.shoutsButton)).setText(String.format("%d Shouts", mUser.numberOfShouts));
		// Only the follow button's label changes here; the buttons' visibility was set in
		// onCreate.
		followingButton.setText(mUser.isFollowing ? R.string.following : R.string.follow);
	}

	/**
	 * A missing value becomes an empty string, so stale text from an earlier load is cleared.
	 */
	private void setTextIfAny(int viewID, String text) {
		((TextView) findViewById(viewID)).setText(Utilities.notNullString(text) ? text : "");
	}

	/** Offers the saved error reports on one's own profile while there are any. */
	private void showReports() {
		// list() gives null when the directory does not exist; that case counts the same as no
		// reports.
		String[] reports = new File(Constants.ERROR_LOG_PATH).list();
		boolean any = userIsSelf && reports != null && reports.length > 0;
		findViewById(R.id.reportsButton).setVisibility(any ? View.VISIBLE : View.GONE);
		if (any)
			setOpens(R.id.reportsButton, ReportActivity.class).putStringArrayListExtra("report_names", new ArrayList<String>(Arrays.asList(reports)));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The up arrow in the action bar finishes the screen.
		if (item.getItemId() == Constants.ANDROID_HOME) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * One place a user shares to: a site of the user's "sharing_info" and one of its "shares"
	 * ("name", "auto_share", "id").
	 */
	public static class SiteInformation {
		/**
		 * The enum names are matched case-insensitively against the site names in "sharing_info".
		 */
		public enum SocialService { Facebook, LinkedIn, Twitter }

		private final SocialService mSocialService;
		private final String mShareName;
		private final boolean mAutoShare;
		private final String mLinkID;
		private String mShareID;

		/**
		 * For example, siteName "twitter" matches Twitter. A name that matches no enum value
		 * throws IllegalArgumentException. Missing fields in share become "" or false.
		 */
		public SiteInformation(User user, Boolean authed, String siteName, JSONObject share) {
			SocialService service = null;
			for (SocialService each : SocialService.values()) {
				if (each.name().equalsIgnoreCase(siteName))
					service = each;
			}
			if (service == null)
				throw new IllegalArgumentException("Unknown social site: " + siteName);
			mSocialService = service;
			mShareName = share.optString("name");
			mAutoShare = share.optBoolean("auto_share");
			mLinkID = share.optString("id");
		}

		public void setShareID(String shareID) {
			mShareID = shareID;
		}

		public boolean getAutoShare() {
			return mAutoShare;
		}

		public SocialService getSocialService() {
			return mSocialService;
		}

		public String getShareName() {
			return mShareName;
		}

		/** The share's id as the server knows it: the site and the share's own id. */
		@Override
		public String toString() {
			// For example, Twitter with id "42" gives "twitter:42".
			return String.format("%s:%s", mSocialService.name().toLowerCase(), mLinkID);
		}
	}
}
