/*
 * Loads one shout from the API by the identifier in the launching intent, fills the screen with
 * its creator, title, date, picture, location and reply details, and plays its audio through one
 * MediaPlayer. On each resume, fetchShoutDetails fetches the shout; its success handler builds
 * mShout and calls finishedFetchingShout to fill the views, and its finish handler puts
 * RepliesShoutStreamFragment into the replies container when there are replies. Playback follows
 * mediaPlayerState through the PLAYER_*_STATE constants: playerPauseShoutButtonClicked sets the
 * data source and prepares, the player listeners record prepared, completed or error, and a
 * ProgressAsyncTask drives the progress bar. Many fields are static so the static nested fragment
 * can reach them, and each holds the value from whichever instance last set it. Deleting,
 * favoriting, following, sharing and sign-in either call the API or open other activities.
 */
package com.Fenmeno.shoutomatic;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.telephony.SmsManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.Fenmeno.shoutomatic.common.ProgressAsyncTask;
import com.Fenmeno.shoutomatic.common.ProgressAsyncTaskCommands;
import com.Fenmeno.shoutomatic.util.AsyncHttpsClient;
import com.Fenmeno.shoutomatic.util.Utilities;
import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.handmark.pulltorefresh.extras.listfragment.PullToRefreshListFragment;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlayShoutActivity extends SherlockFragmentActivity {

	/**
	 * Request codes for startActivityForResult, told apart by the switch in onActivityResult, so
	 * the values 0, 1 and 2 must stay distinct.
	 */
	protected static final int CONTACT_PICKER_RESULT = 0;
	public static final int LOGIN_USER = 2;
	public static final int REGISTER_USER = 1;
	/**
	 * Static so other code can reach the live screen; onCreate and onRestart point it at the
	 * instance being shown.
	 */
	public static PlayShoutActivity curActivity;
	/**
	 * Set at the end of onCreate and read by onResume for the network check and by the replies
	 * fragment when it creates its progress dialog, so it must be set before either runs.
	 */
	public static Context curContext;
	/**
	 * Pixel scale of the display, read by resizeFragmentContainer to turn a reply count into a
	 * container height.
	 */
	public static float displayScale;
	/**
	 * The order of these values matters: playerPauseShoutButtonClicked sets a new data source
	 * whenever the state is below PLAYER_PREPARED_STATE, so idle and reset must stay numerically
	 * below prepared.
	 */
	public static final int PLAYER_IDLE_STATE = 0;
	public static final int PLAYER_RESET_STATE = 1;
	public static final int PLAYER_PREPARED_STATE = 2;
	public static final int PLAYER_COMPLETED_STATE = 3;
	public static final int PLAYER_ERROR_STATE = 4;
	/**
	 * Number of replies of the last fetched shout; fetchShoutDetails sets it on success and again
	 * in onFinish, where it decides whether the replies fragment is added.
	 */
	public static int replyCount;
	public String shoutOmaticURL;
	TextView mShoutDateTextView;
	TextView mReplyToUserView;
	TextView mReplyToShoutView;
	TextView mShoutInformation;
	Constants.ShoutStreamType selectedShoutStream;
	/**
	 * Created with the activity; shutdownMediaPlayer releases it and sets the field to null, and
	 * onRestart makes a replacement when it finds null.
	 */
	public MediaPlayer mediaPlayer = new MediaPlayer();
	public int mediaPlayerState = PlayShoutActivity.PLAYER_IDLE_STATE;
	/**
	 * Counts resets after a player error; playerPauseShoutButtonClicked stops retrying at 5, and
	 * onPrepared and onCompletion set it back to 0.
	 */
	public int mediaPlayerTries = 0;
	private RelativeLayout mBottomButtonRelativeLayout;
	Vibrator feedBack;
	Button haveAccount, registerNow;
	static Button shoutBackMoreButton;
	private RelativeLayout shoutPlayerLayout;
	private RelativeLayout shoutNoPlayerLayout;
	private EasyTracker mEasyTracker;
	/**
	 * Static so the fragment's onResume can read its own list view through it; the instance put
	 * into the container must be the one held here.
	 */
	static RepliesShoutStreamFragment repliesStreamFragment;

	TextView mUserName;
	ImageButton playShout, pauseButton, shoutBack, favoriteButton, shareButton;
	Button followingButton, directButton, shoutsButton, deleteShoutButton;
	/**
	 * Null until the first fetch succeeds, so click handlers that use it need the shout to have
	 * loaded first.
	 */
	private static Shout mShout;
	TextView previewTime;
	public User authenticatedUser;
	/**
	 * Count types that incrementShoutCount accepts, compared case-sensitively.
	 */
	public static final String[] COUNT_TYPES = { "listen", "download", "email" };
	ActionBar ab;
	View mapView, mapViewPlayShout;
	ImageView profilePicture;
	ImageView shoutBackImageView;
	private ProgressBar mProgress;
	/**
	 * Created by onPrepared on the first user-started play and set to null on completion and
	 * before every shutdown, so the next play starts a new task sized to the shout.
	 */
	private ProgressAsyncTask mProgressUpdater;
	DialogInterface.OnClickListener confirmDeleteClickListener;
	ImageView shoutPictureImageView;
	/**
	 * Failed fetch attempts for the current shout; fetchShoutDetails retries while this is below 5
	 * and resets it to 0 on success.
	 */
	public int fetchTries;
	TextView shoutBackFirstTextView;
	private static LinearLayout repliesButtonsLayout;

	private static View fragCont;
	private LinearLayout shoutBackButtonsLayout;
	private LinearLayout imageLocationLayout;
	private LinearLayout favoriteButtonsLayout;
	Boolean fromTab;
	Boolean fromWelcome;
	private static Boolean userIsSelf;
	private static String curShoutID;
	private static Boolean authed;
	private static String apiKey;
	FragmentTransaction ft;
	private Menu myMenu;
	ImageView shoutPicImageViewExpanded;
	Button sharingCloseButton;
	RelativeLayout relativeLayout;
	ImageView pictureIsActive;
	ImageView locationIsActive;
	ImageView shoutURLIsActive;

	/**
	 * Turns a RefreshHandler message code into a toast: 0 failure, 1 success, 2 sign-in needed, 3
	 * closed. Only codes below 3 show a toast, so a close (3) or any code of 4 or more shows
	 * nothing, while a negative code shows the failure text through the default branch.
	 */
	private void updateUI(int msg) {
		String msgString = "";
		switch (msg) {
		case 0:
			msgString = "Sorry, your Sharing has failed for an unknown reason.  Please try again later.";
			break;
		case 1:
			msgString = "Your Sharing was successful!";
			break;
		case 2:
			msgString = "Please log in to access this feature.";
			break;
		case 3:
			msgString = "Sharing closed.";
			break;
		default:
			msgString = "Sorry, your Sharing has failed for an unknown reason.  Please try again later.";
		}

		if (msg < 3)
			Utilities.graphicalToast(PlayShoutActivity.this, msgString, null, null, null);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// Set before the layout is inflated, so the static reference moves to this screen as soon
		// as it is created.
		curActivity = this;

		setContentView(R.layout.play_shout_activity_new);
		 
		mapView = findViewById(R.id.mapView);
		playShout = (ImageButton) findViewById(R.id.playShoutButton);
		pauseButton = (ImageButton) findViewById(R.id.pauseButton);
		followingButton = (Button) findViewById(R.id.followingButton);
		directButton = (Button) findViewById(R.id.directButton);
		shoutsButton = (Button) findViewById(R.id.shoutsButton);
		deleteShoutButton = (Button) findViewById(R.id.deleteShoutButton);
		shoutBack = (ImageButton) findViewById(R.id.shoutBackButton);
		favoriteButton = (ImageButton) findViewById(R.id.shoutFavoriteButton);
		shareButton = (ImageButton) findViewById(R.id.shareButton);
		previewTime = (TextView) findViewById(R.id.previewTime);
		profilePicture = (ImageView) findViewById(R.id.userThumbnail);
		shoutPictureImageView = (ImageView) findViewById(R.id.shoutPictureImageView);
		
		feedBack = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		mProgress = (ProgressBar) findViewById(R.id.progressBar);
		fetchTries = 0;

		shoutBackFirstTextView = (TextView) findViewById(R.id.shoutBackFirstTextView);
		shoutBackImageView = (ImageView) findViewById(R.id.shoutbackImageView);
		mBottomButtonRelativeLayout = (RelativeLayout) findViewById(R.id.bottomButtonRelativeLayout);
		favoriteButtonsLayout = (LinearLayout) findViewById(R.id.favoriteButtonsLayout);
		shoutBackButtonsLayout = (LinearLayout) findViewById(R.id.shoutBackButtonsLayout);
		repliesButtonsLayout = (LinearLayout) findViewById(R.id.moreButtonsLayout);
		// The more button is looked up inside the replies buttons layout, not the whole window,
		// and kept in a static field so the fragment can attach its click handler.
		shoutBackMoreButton = (Button) repliesButtonsLayout.findViewById(R.id.nextShoutBackListButton);
		mShoutDateTextView = (TextView) findViewById(R.id.shoutDateTextView);
		registerNow = (Button) findViewById(R.id.register_button);
		haveAccount = (Button) findViewById(R.id.have_button);
		fragCont = findViewById(R.id.shoutBackFragmentContainer);
		displayScale = Utilities.getDisplayScaleFactor(this);
		mUserName = (TextView) findViewById(R.id.userName);
		imageLocationLayout = (LinearLayout) findViewById(R.id.imageLocationLayout);

		// Built in code rather than found in the layout; finishedFetchingShout writes the shout
		// name into it.
		mShoutInformation = new TextView(this);

		// A new fragment per screen replaces the static one, so a player opened from this one gets
		// its own replies list.
		repliesStreamFragment = new RepliesShoutStreamFragment();

		fromTab = getIntent().getBooleanExtra("fromTab", false);
		fromWelcome = getIntent().getBooleanExtra("from_welcome", false);

		// Both flags start false for every new screen and are set only when a signed-in user is
		// found below.
		userIsSelf = false;
		authed = false;
		// Called before the static authenticatedUser and apiKey fields are read.
		UserAuthenticationManager.sharedManager();
		authenticatedUser = UserAuthenticationManager.authenticatedUser;
		apiKey = UserAuthenticationManager.apiKey;

		if (authenticatedUser != null) {

			authed = true;

			// When a user is signed in, the launching intent must carry "shouter_id"; matching it
			// against the signed-in identifier decides whether the viewer owns this shout.
			String shouterID = getIntent().getStringExtra("shouter_id");

			if (shouterID.equals(authenticatedUser.identifier))
				userIsSelf = true;
		}

		// The avatar's parent layout, not the image itself, takes the tap, and it does nothing
		// until mShout has loaded.
		RelativeLayout imageContainer = (RelativeLayout) profilePicture.getParent();
		imageContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mShout != null) {

					feedBack.vibrate(50);
					Intent userProfile = new Intent(PlayShoutActivity.this, UserProfileActivity.class);
					// The profile screen gets fromTab as the opposite of fromWelcome, so a screen
					// reached from the welcome flow opens the profile outside the tabs.
					if (fromWelcome)
						userProfile.putExtra("fromTab", false);
					else
						userProfile.putExtra("fromTab", true);
					userProfile.putExtra("shouter_id", mShout.getCreator().identifier);
					startActivity(userProfile);

				}
			}
		});

		// Setup the action bar for the back button.
		ab = getSupportActionBar();
		ab.setDisplayHomeAsUpEnabled(true);

		// Signed-in viewers get replies and no sign-up buttons; owners also lose follow, direct
		// and shouts and gain delete.
		if (authed) {
			 
			shoutBack.setOnClickListener(shoutBackClickListener);
			registerNow.setVisibility(View.INVISIBLE);
			haveAccount.setVisibility(View.INVISIBLE);
			if (userIsSelf) {
				followingButton.setVisibility(View.GONE);
				directButton.setVisibility(View.GONE);
				shoutsButton.setVisibility(View.GONE);
				deleteShoutButton.setVisibility(View.VISIBLE);
			} else {
				deleteShoutButton.setVisibility(View.GONE);
			}
		} else {
			deleteShoutButton.setVisibility(View.GONE);
			// Without a session the reply button only opens registration and expects no result,
			// unlike registerNow below.
			shoutBack.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					Intent signUp = new Intent(PlayShoutActivity.this, RegisterActivity.class);
					PlayShoutActivity.this.startActivity(signUp);

				}
			});

			registerNow.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					feedBack.vibrate(50);
					Intent signUp = new Intent(PlayShoutActivity.this, RegisterActivity.class);
					// Started for a result so onActivityResult can take the new API key; the
					// button is disabled to block a second registration screen.
					startActivityForResult(signUp, REGISTER_USER);
					registerNow.setEnabled(false);

				}
			});

			haveAccount.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					feedBack.vibrate(50);
					Intent signIn = new Intent(PlayShoutActivity.this, LoginActivity.class);
					startActivityForResult(signIn, LOGIN_USER);
					haveAccount.setEnabled(false);

				}
			});

		}

		// Handles both buttons of the delete confirmation. Yes stops and releases the player, then
		// sends an authorized DELETE for shouts/<id>.json; No does nothing.
		confirmDeleteClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					shutdownMediaPlayer(mediaPlayer);
					mProgressUpdater = null;
					String shoutOmaticURL = String.format("%sshouts/%s.json", Constants.API_URL, mShout.mShoutID);
					AsyncHttpClient client = new AsyncHttpClient();

					client.addHeader("AUTHORIZATION", PlayShoutActivity.apiKey);

					client.delete(shoutOmaticURL, new AsyncHttpResponseHandler() {
						// Set only by onSuccess; onFinish runs after success or failure and reads
						// it to pick the toast.
						public Boolean successFlag = false;

						@Override
						public void onSuccess(String response) {
							successFlag = true;
						}

						@Override
						public void onFailure(Throwable error, String response) {

							Utilities.debug("e", "shoutomatic", String.format("Delete Shout Failed! Response: %s", response));
						}

						@Override
						public void onFinish() {
							if (successFlag) {
								Utilities.graphicalToast(PlayShoutActivity.this, String.format("Your Shout was successfully deleted."), null, null,
										null);
							} else {
								Utilities.graphicalToast(PlayShoutActivity.this, String.format("Sorry, there was a problem deleting this Shout."),
										null, null, null);
							}
							// Leaves for the tabs screen with CLEAR_TOP whether or not the delete
							// worked.
							Intent close = new Intent(PlayShoutActivity.this, TabsActivity.class);
							close.putExtra("shouter_id", mShout.getCreator().identifier);
							close.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(close);
						}
					});

					break;

				case DialogInterface.BUTTON_NEGATIVE:
					break;
				}
			}
		};

		deleteShoutButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				feedBack.vibrate(50);

				AlertDialog.Builder builder = new AlertDialog.Builder(PlayShoutActivity.this);
				// Both buttons share one listener, which tells them apart by the which argument.
				builder.setMessage("Are you REALLY sure you want to delete this Shout?").setPositiveButton("Yes", confirmDeleteClickListener)
						.setNegativeButton("No", confirmDeleteClickListener).show();
			}
		});

		playShout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				feedBack.vibrate(50);
				// The visibility swap must come before the call, because
				// playerPauseShoutButtonClicked reads pauseButton's visibility to decide between
				// playing and pausing.
				playShout.setVisibility(View.INVISIBLE);
				pauseButton.setVisibility(View.VISIBLE);
				playerPauseShoutButtonClicked();
			}
		});

		pauseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Same ordering as the play button: showing play and hiding pause first makes
				// playerPauseShoutButtonClicked take its pause branch.
				playShout.setVisibility(View.VISIBLE);
				pauseButton.setVisibility(View.INVISIBLE);
				playerPauseShoutButtonClicked();
			}
		});

		followingButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// After toggleIsFollowing the local flag is flipped as well, and the button label
				// is taken from the flipped value.
				mShout.getCreator().toggleIsFollowing();
				mShout.getCreator().isFollowing = !(mShout.getCreator().isFollowing);
				followingButton.setText(mShout.getCreator().isFollowing ? R.string.following : R.string.follow);

			}
		});

		directButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Direct shouts are allowed only when following runs both ways; otherwise a toast
				// explains it.
				if (mShout.getCreator().isFollowing && mShout.getCreator().isFollower) {
					Intent intent = new Intent(PlayShoutActivity.this, RecordShoutActivity.class);
					intent.putExtra("targetIdentifier", mShout.getCreator().identifier);
					startActivity(intent);
				} else {
					Utilities.graphicalToast(PlayShoutActivity.this, "In order to Direct-Shout someone, the Shouter must be Following you.", null,
							null, null);
				}

			}
		});

		shoutsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {

					Intent intent = new Intent(PlayShoutActivity.this, MyShoutsActivity.class);
					intent.putExtra("shouter_id", mShout.getCreator().identifier);
					startActivity(intent);
				} catch (ActivityNotFoundException e3) {
					e3.printStackTrace();
				}
			}
		});

		// The drawable is set to the opposite of the favorite state read before the toggle; if
		// toggleIsFavorite throws, the drawable stays as it was and a toast is shown.
		favoriteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				if (authed) {

					if (mShout.mIsFavorite) {
						try {
							Shout.toggleIsFavorite(mShout);
							favoriteButton.setBackgroundResource(R.drawable.favorite_button_inactive);
						} catch (Exception e) {
							Utilities.graphicalToast(PlayShoutActivity.this, "Unable to favorite this shout.", null, null, null);
						}
					} else {
						try {
							Shout.toggleIsFavorite(mShout);
							favoriteButton.setBackgroundResource(R.drawable.favorite_button_active);
						} catch (Exception e) {
							Utilities.graphicalToast(PlayShoutActivity.this, "Unable to unfavorite this shout.", null, null, null);
						}
					}

				} else {
					Utilities.graphicalToast(PlayShoutActivity.this, "Please log in to favorite a Shout.", null, null, null);
				}

			}
		});

		shareButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				feedBack.vibrate(50);
				shareIntent();

			}
		});

		shoutPictureImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				Intent showImage = new Intent(PlayShoutActivity.this, ShoutImageActivity.class);
				showImage.putExtra("shouter_id", mShout.getCreator().identifier);
				showImage.putExtra("shout_identifier", mShout.mShoutID);
				showImage.putExtra("shout_full_image", mShout.mImage);
				startActivity(showImage);
			}
		});

		mapView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// A location counts only when the object and both coordinates are present; the map
				// screen gets the coordinates, title and shouter name.
				if (mShout.mLocation == null || mShout.mLocation.mLongitude == null || mShout.mLocation.mLatitude == null)
					Utilities.graphicalToast(PlayShoutActivity.this, "This Shout has no associated location.", null, null, null);
				else {
					Intent showMap = new Intent(PlayShoutActivity.this, ShoutMapDisplayActivity.class);
					showMap.putExtra("shouter_id", mShout.getCreator().identifier);
					showMap.putExtra("shout_identifier", mShout.mShoutID);
					showMap.putExtra("shout_longitude", mShout.mLocation.mLongitude);
					showMap.putExtra("shout_latitude", mShout.mLocation.mLatitude);
					showMap.putExtra("shout_title", mShout.mShoutName);
					showMap.putExtra("shout_shouter_name", mShout.getCreator().fullName);
					startActivity(showMap);
				}
			}
		});

		// Checked right after inflation, so the buffering toast appears only if the layout itself
		// starts with the play button invisible.
		if (playShout.getVisibility() == View.INVISIBLE) {
			Toast.makeText(PlayShoutActivity.this, "Buffering, please wait...", Toast.LENGTH_LONG).show();

		}

		// Listeners are attached before any playback can start; curContext is set last, before
		// onResume reads it.
		setUpMediaPlayer();
		curContext = this;
	} // ****** End of onCreate

	/**
	 * Gives mediaPlayer its error, prepared and completion listeners: in onCreate, and in
	 * onRestart for the player that replaces one that shutdownMediaPlayer released.
	 */
	private void setUpMediaPlayer() {
		// Marks the player as errored so the next button press resets it. Returning false lets
		// MediaPlayer go on to call the completion listener, which then records the completed
		// state.
		mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			public boolean onError(MediaPlayer mp, int what, int extra) {
				mediaPlayerState = PLAYER_ERROR_STATE;
				Utilities.graphicalToast(PlayShoutActivity.this, "There was an Error playing this Shout!", null, null, null);
				return false;
			}
		});

		// Buffer and start playback when ready. Set the seek bar to the
		// proper duration.
		mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mediaPlayer) {
				mediaPlayerState = PLAYER_PREPARED_STATE;
				mediaPlayerTries = 0;
				// mLength is in seconds; times 1000 gives milliseconds, and anything under 500 ms
				// falls back to 30 s. Example: 0.3 gives 300 and so 30000, while 12.5 gives 12500.
				float nativeLength = mShout.mLength * 1000;
				int serverLength = (int) nativeLength;
				if (serverLength < 500) {
					serverLength = 30 * 1000;
				}
					
				// The pause button is visible only when the user pressed play, so this tells a
				// user start from a prepare that happened without a press.
				if (pauseButton.getVisibility() == View.VISIBLE) { // Play started
																	// by user
					if (mProgressUpdater == null) {
						mProgressUpdater = new ProgressAsyncTask(mProgressUpdaterCommands);
						mProgressUpdater.execute((long) serverLength);
					}
					mProgress.setProgress(0);
					mediaPlayer.start();
					// The task resumes from the player's position right after start so the bar and
					// countdown match the audio.
					mProgressUpdater.resume(mediaPlayer.getCurrentPosition());
					// A listen is counted each time a prepare finishes while the user is playing.
					incrementShoutCount(mShout.mShoutID, "listen");
				} else { // automatically started due to data prefetch
					mediaPlayer.pause();
					mProgressUpdater.pause();
				}

			}
		});

		// Puts the screen back to its stopped state and records completion so the next press
		// resets the player before setting the source again.
		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				mediaPlayerState = PLAYER_COMPLETED_STATE;
				mediaPlayerTries = 0;
				mProgress.setProgress(0);

				playShout.setVisibility(View.VISIBLE);
				pauseButton.setVisibility(View.INVISIBLE);
				// The length shown is the larger of the player's duration and the server length.
				// Example: duration 9800 ms and mLength 10.2 give 10200, so 10 s is shown.
				int playerLength = mediaPlayer.getDuration();
				int shoutLength = playerLength;
				float nativeLength = mShout.mLength * 1000;
				int serverLength = (int) nativeLength;
				if (serverLength > playerLength) {
					shoutLength = serverLength;
				}
				CharSequence prevTime = Utilities.convertDurationToTime(shoutLength / 1000);
				previewTime.setText(prevTime);
				mProgress.setProgress(0);

				// The text "null" counts as no redirect; otherwise the URL opens in a browser, but
				// only for http or https schemes.
				if (mShout.mRedirectURL != null && !mShout.mRedirectURL.equals("null")) {
					Uri redirectUri = Uri.parse(mShout.mRedirectURL.trim());
					String redirectScheme = redirectUri.getScheme();
					if ("http".equalsIgnoreCase(redirectScheme) || "https".equalsIgnoreCase(redirectScheme)) {
						Intent i = new Intent(Intent.ACTION_VIEW);
						i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						i.addCategory(Intent.CATEGORY_BROWSABLE);
						i.setData(redirectUri);
						startActivity(i);
					}
				}

				// Dropping the task lets the next play build a new one in onPrepared.
				mProgressUpdater = null;
			}
		});
	}

	@Override
	public void onRestart() {
		super.onRestart();
		// A player opened from this one took the shared fields; they point at this screen again.
		curActivity = this;
		repliesButtonsLayout = (LinearLayout) findViewById(R.id.moreButtonsLayout);
		shoutBackMoreButton = (Button) repliesButtonsLayout.findViewById(R.id.nextShoutBackListButton);
		fragCont = findViewById(R.id.shoutBackFragmentContainer);
		repliesStreamFragment = new RepliesShoutStreamFragment();
		// The old replies list goes; a new one is added once this screen's shout is fetched again.
		Fragment oldReplies = getSupportFragmentManager().findFragmentById(R.id.shoutBackFragmentContainer);
		if (oldReplies != null)
			getSupportFragmentManager().beginTransaction().remove(oldReplies).commitAllowingStateLoss();
		// Coming back after shutdownMediaPlayer released the player makes a new one.
		if (mediaPlayer == null) {
			mediaPlayer = new MediaPlayer();
			mediaPlayerState = PLAYER_IDLE_STATE;
			setUpMediaPlayer();
			// A new player is idle, so the buttons go back to showing play.
			playShout.setVisibility(View.VISIBLE);
			pauseButton.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// The tracker instance is kept so playerPauseShoutButtonClicked can send play events.
		EasyTracker.getInstance(this).activityStart(this);
		mEasyTracker = EasyTracker.getInstance(this);
	}

	@Override
	public void onResume() {
		super.onResume();

		if (Utilities.isNetworkConnected(curContext)) {
			// Runs on every resume, so coming back to this screen fetches the shout again and
			// rebuilds the replies list; the intent must carry extras with "shout_identifier".
			fetchShoutDetails(getIntent().getExtras().getString("shout_identifier"));
		} else {

			Utilities.graphicalToast(curContext, "There is no valid Internet connection! Please check your connection to the Internet.", null,
					null, null);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}

	// *******************************************************************
	// If this shout is a reply, return the user to the previous screen.
	// Otherwise, go to the tabs activity, so they launch into the stream.
	// *******************************************************************
	@Override
	public void onBackPressed() {

		// The player is released and the progress task dropped before any navigation so audio does
		// not keep playing behind the next screen.
		shutdownMediaPlayer(mediaPlayer);
		mProgressUpdater = null;

		// If this shout is a reply, then go back to the previous screen...
		if (mShout == null || mShout.mReplyTo == null) {

			// Otherwise, go to the home screen, so the user can listen...
			Intent intent = null;
			if (authed) {
				intent = new Intent(this, TabsActivity.class);
			} else {
				intent = new Intent(this, MainActivity.class);
			}

			// CLEAR_TOP returns to an existing home or tabs screen in the task instead of stacking
			// another.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);

		} else {
			this.finish();
		}
	}

	/**
	 * Plays or pauses depending on pauseButton's visibility, which the click handlers set first.
	 * It first recovers from an error (up to five resets) or from completion by resetting, then
	 * sets the data source and prepares when the state is below prepared, and finally starts or
	 * pauses once the state is prepared.
	 */
	public void playerPauseShoutButtonClicked() {

		if (mediaPlayer == null || mShout == null) {
			if (mShout == null) {
				Utilities.graphicalToast(PlayShoutActivity.this, String.format("Problem playing shout - There is no Shout info to play!"), null, null,
						null);
			} else {
				Utilities.graphicalToast(PlayShoutActivity.this, String.format("Problem playing shout %s!", mShout.mShoutID), null, null, null);
			}

			return;
		}

		// If there was an error with the player, try up to five times to reset
		// it.
		// After that, just give up and figure it out later...
		if (mediaPlayerState == PLAYER_ERROR_STATE) {
			// Example: after five failed resets mediaPlayerTries is 5, so each further press only
			// shows the toast until a prepare or completion clears the count.
			if (mediaPlayerTries >= 5) {
				Utilities.graphicalToast(PlayShoutActivity.this, String.format("Problem playing shout %s!", mShout.mShoutID), null, null, null);
				return;
			}
			mediaPlayer.reset();
			mediaPlayerState = PLAYER_RESET_STATE;
			mediaPlayerTries += 1;
		}

		if (mediaPlayerState == PLAYER_COMPLETED_STATE) {
			// MediaPlayer accepts a new data source only after a reset, so a finished player is
			// reset and its retry count cleared.
			mediaPlayer.reset();
			mediaPlayerState = PLAYER_RESET_STATE;
			mediaPlayerTries = 0;
		}

		// If the file is not defined yet, then set the data.
		if (mediaPlayerState < PLAYER_PREPARED_STATE) {
			// Try to set the datasource handle.
			try {
				// A failed setDataSource only shows a toast; prepare still runs below and handles
				// the failure.
				mediaPlayer.setDataSource(mShout.mMP3URL);
			} catch (Exception e) {
				Utilities.graphicalToast(PlayShoutActivity.this, String.format(
						"We were unable to link to the data for Shout %s. This may be because there is no audio, the audio is too short, or a network problem.  Please try again later.",
						mShout.mShoutID), null, null, null);

			}
			// Try to start the shout.
			try {
				mediaPlayer.prepare();
			} catch (Exception e) {
				Utilities.graphicalToast(PlayShoutActivity.this, String.format(
						"We could not play Shout %s.  This may be because there is no audio, the audio is too short, or a network problem.  Please try again later.",
						mShout.mShoutID), null, null, null);

				// On a failed prepare the buttons return to play and the error state makes the
				// next press reset first.
				playShout.setVisibility(View.VISIBLE);
				pauseButton.setVisibility(View.INVISIBLE);
				mediaPlayerState = PLAYER_ERROR_STATE;
				return;
			}
		}
		
		// Start the mediaplayer if it is prepared.
		if (mediaPlayerState == PLAYER_PREPARED_STATE) {

			// The start branch runs only once mediaPlayerState is PLAYER_PREPARED_STATE, which
			// only onPrepared sets.
			if (pauseButton.getVisibility() == View.VISIBLE) {
				// Set the progress bar pane.
				mProgressUpdater.resume(mediaPlayer.getCurrentPosition());
				mediaPlayer.start();
				// Report this event to Google Analytics
				String eventLabel = String.format("Play Shout %s", mShout.mShoutID);
				if (mEasyTracker != null) {
					mEasyTracker.send(MapBuilder.createEvent("ui_action", "button_press", eventLabel, // Event label
							null).build());
				}

			} // Otherwise, pause the mediaPlayer.
			else {
				// Player and progress task pause together so the countdown stops where the audio
				// stops.
				mediaPlayer.pause();
				mProgressUpdater.pause();
			}
		} 
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case CONTACT_PICKER_RESULT:
			// Sends a text naming the shout and its creator's username, with a PendingIntent back
			// to this screen as the sent notice; the result code and returned data are not read.
			PendingIntent pi = PendingIntent.getActivity(this, 0, new Intent(this, PlayShoutActivity.class), 0);
			SmsManager sms = SmsManager.getDefault();
			sms.sendTextMessage(null, null, String.format("I though you might enjoy this \"Shout\" from %s: %s",
					mShout.getCreator().username, mShout.mShoutName), pi, null);
			break;

		case REGISTER_USER:
			// Registration and login both return the new key in the "apikey" extra; a cancelled
			// screen returns no key and nothing happens.
			if (resultCode == RESULT_OK) {
				String apikey = data.getStringExtra("apikey");
				fetchCurrentUserForAPIKey(apikey);
			}
			
			break;

		case LOGIN_USER:
			if (resultCode == RESULT_OK) {
				String apikey = data.getStringExtra("apikey");
				fetchCurrentUserForAPIKey(apikey);
			}
			break;

		default:
			break;
		}

	}

	/**
	 * Fetches users/current.json with the given key; on success stores the key and user in
	 * UserAuthenticationManager and opens the tabs screen, and on failure only logs the response.
	 */
	public void fetchCurrentUserForAPIKey(final String key) {

		String shoutOmaticURL = String.format("%susers/current.json", Constants.API_URL);
		AsyncHttpClient client = new AsyncHttpClient();

		client.addHeader("AUTHORIZATION", key);

		client.get(shoutOmaticURL, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONObject response) {
				User user = new User(response);
				UserAuthenticationManager.sharedManager().setAPIKeyForUser(key, user);
				startActivity(new Intent(PlayShoutActivity.this, TabsActivity.class));
			}

			@Override
			public void onFailure(Throwable error, JSONObject response) {
				Utilities.debug("d", "shoutomatic", String.format("response %s", response.toString()));
			}
		});
	}

	/**
	 * A field initializer, so it exists before onCreate attaches it; it reads mShout when tapped,
	 * so it needs a loaded shout.
	 */
	private final View.OnClickListener shoutBackClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			feedBack.vibrate(50);
			Intent shoutBack = new Intent(PlayShoutActivity.this, RecordShoutActivity.class);
			shoutBack.putExtra("replyIdentifier", mShout.mShoutID);
			startActivity(shoutBack);

		}
	};

	/**
	 * Fills the views from mShout and is called only from fetchShoutDetails' success handler. It
	 * decides which action rows show from authed, userIsSelf and fromWelcome, and switches the
	 * replies area between the "be the first" prompt and the counted list header.
	 */
	private void finishedFetchingShout() {

		ImageLoader imageLoader = ImageLoader.getInstance();
		// The image loader is set up with the default configuration on every call before use.
		imageLoader.init(ImageLoaderConfiguration.createDefault(PlayShoutActivity.this));
		imageLoader.displayImage(mShout.getCreator().avatarURL, profilePicture);

		mShoutInformation.setText(mShout.mShoutName);

		mUserName.setText(mShout.getCreator().username);

		mShoutDateTextView.setText(mShout.stringForShoutDate());

		// If this shout is a reply, then show an indicator to
		// say so.

		if (mShout.mReplyTo != null && mShout.mReplyTo.mShoutID != null) {

			Shout replyTo = mShout.mReplyTo;

			mReplyToUserView = (TextView) findViewById(R.id.replyToUserTextView);
			mReplyToShoutView = (TextView) findViewById(R.id.replyToShoutTextView);

			mReplyToUserView.setText(String.format("Reply To: %s", (Utilities.truncateString(replyTo.getCreator().fullName, 50))));
			mReplyToShoutView.setText(String.format("Shout: %s", (Utilities.truncateString(replyTo.mShoutName, 50))));

			mReplyToUserView.setVisibility(View.VISIBLE);
			mReplyToShoutView.setVisibility(View.VISIBLE);

			mReplyToShoutView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					Intent playShout = new Intent(PlayShoutActivity.this, PlayShoutActivity.class);
					playShout.putExtra("shouter_id", mShout.mReplyTo.getCreator().identifier);
					playShout.putExtra("shout_identifier", mShout.mReplyTo.mShoutID);
					startActivity(playShout);
				}
			});

			mReplyToUserView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					Intent playShout = new Intent(PlayShoutActivity.this, PlayShoutActivity.class);
					playShout.putExtra("shouter_id", mShout.mReplyTo.getCreator().identifier);
					playShout.putExtra("shout_identifier", mShout.mReplyTo.mShoutID);
					startActivity(playShout);
				}
			});

		}

		// Set up the duration
		CharSequence prevTime = Utilities.convertDurationToTime(Math.round(mShout.mLength));
		previewTime.setText(prevTime);
		// Follow and favorite buttons

		
		if (fromWelcome == false && authed) {

			if (!userIsSelf) {
				followingButton.setText(mShout.getCreator().isFollowing ? R.string.following : R.string.follow);
			}
			mBottomButtonRelativeLayout.setVisibility(View.VISIBLE);
			shoutBackButtonsLayout.setVisibility(View.VISIBLE);
			favoriteButtonsLayout.setVisibility(View.VISIBLE);
			shareButton.setVisibility(View.VISIBLE);
			
		} else {
			directButton.setVisibility(View.GONE);
			shoutsButton.setVisibility(View.GONE);
			followingButton.setVisibility(View.GONE);
			deleteShoutButton.setVisibility(View.GONE);
			shoutBackButtonsLayout.setVisibility(View.GONE);
			favoriteButtonsLayout.setVisibility(View.GONE);
			shareButton.setVisibility(View.VISIBLE);
		}

		// The favorite drawable follows the state the server sent.
		if (mShout.mIsFavorite) {
			favoriteButton.setBackgroundResource(R.drawable.favorite_button_active);
		} else {
			favoriteButton.setBackgroundResource(R.drawable.favorite_button_inactive);
		}

		favoriteButton.setVisibility(View.VISIBLE);

		// Shout picture.
		ImageView shoutPictureImageView = (ImageView) findViewById(R.id.shoutPictureImageView);
		// A thumbnail is shown by URI and then loaded through the image loader; with no thumbnail
		// the picture stops reacting to taps, and the picture and map row is hidden only when
		// there is also no location.
		if (mShout.mThumb != null) {
						
			shoutPictureImageView.setImageURI(Uri.parse(Utilities.fixShoutomaticURLs(mShout.mThumb)));
			imageLoader.displayImage(Utilities.fixShoutomaticURLs(mShout.mThumb), shoutPictureImageView);
		} else {
			shoutPictureImageView.setOnClickListener(null);
			if (mShout.mLocation == null || mShout.mLocation.mLongitude == null || mShout.mLocation.mLatitude == null) {
				imageLocationLayout.setVisibility(View.GONE);
			}
		}

		// Shout title.
		((TextView) findViewById(R.id.shoutTitleTtextView)).setText((mShout.mShoutName == null) ? "Shout Title" : mShout.mShoutName);

		// Shout replies.
		TextView shoutBackFirstTextView = (TextView) findViewById(R.id.shoutBackFirstTextView);
		ImageView shoutBackImageView = (ImageView) findViewById(R.id.shoutbackImageView);
		RelativeLayout shoutBackListHeader = (RelativeLayout) findViewById(R.id.shoutBackListHeader);

		// mReplies must not be null here. With no replies the prompt invites a reply, for
		// signed-in users through the reply screen and for others through registration.
		if (mShout.mReplies.size() == 0) {

			shoutBackFirstTextView.setVisibility(View.VISIBLE);
			shoutBackListHeader.setVisibility(View.GONE);

			if (authed) {
				shoutBackFirstTextView.setOnClickListener(shoutBackClickListener);
				shoutBackImageView.setOnClickListener(shoutBackClickListener);
			} else {
				shoutBackFirstTextView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						Intent signUp = new Intent(PlayShoutActivity.this, RegisterActivity.class);
						PlayShoutActivity.this.startActivity(signUp);

					}
				});

				shoutBackImageView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						Intent signUp = new Intent(PlayShoutActivity.this, RegisterActivity.class);
						PlayShoutActivity.this.startActivity(signUp);

					}
				});

			}

		} else {
			shoutBackFirstTextView.setVisibility(View.GONE);
			shoutBackImageView.setVisibility(View.GONE);
			shoutBackListHeader.setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.shoutBackCountTextView)).setText(String.format("(%d)", mShout.mReplies.size()));
			if (mShout.mReplies.size() > 5) {
				repliesButtonsLayout.setVisibility(RelativeLayout.VISIBLE);
				shoutBackMoreButton.setVisibility(RelativeLayout.VISIBLE);
			}
		}

	} // ****** End of finishedFetchingShout

	/**
	 * Sizes the replies container to 75 px plus 110 scaled units per reply. Example: 3 replies at
	 * scale 1.5 gives 75 + 495 = 570. It uses the container of the player screen shown last.
	 */
	public static void resizeFragmentContainer(int replySize) {
		
		int fc_height = 75 + (int) Math.round(110 * replySize * displayScale);
		fragCont.getLayoutParams().height = fc_height;
		fragCont.requestLayout();
	}

	/**
	 * Static so the fragment can call it; it acts on the layout of whichever screen last set
	 * repliesButtonsLayout.
	 */
	public static void hideMoreButton() {
		repliesButtonsLayout.setVisibility(ViewGroup.GONE);
	}

	public static void showMoreButton() {
		repliesButtonsLayout.setVisibility(ViewGroup.VISIBLE);
	}

	/**
	 * Fetches shouts/<id>.json with version "1.4" and the encoded phone model, sending the key
	 * only when one exists. Success builds mShout and fills the screen; failure retries; onFinish
	 * then adds the replies list and swaps in the no-player layout for text shouts.
	 */
	private void fetchShoutDetails(final String shoutID) {
		String verString = "1.4";
		String shoutOmaticURL = String.format("%sshouts/%s.json?version=%s&device=%s", Constants.API_URL, shoutID, verString,
				Utilities.encodeURLString(Constants.PHONE_MODEL));
		AsyncHttpsClient client = new AsyncHttpsClient();
		if (apiKey != null) 
			client.addHeader("AUTHORIZATION", PlayShoutActivity.apiKey);
		
		client.get(shoutOmaticURL, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONObject response) {
				super.onSuccess(response);

				mShout = new Shout(response);
				finishedFetchingShout();

				fetchTries = 0;
				// The map icon turns active whenever a location object exists, even if its
				// coordinates are missing.
				if (mShout.mLocation != null) {
					ImageView iv = (ImageView) findViewById(R.id.mapView);
					iv.setImageResource(R.drawable.location_active);
				
				}

				if (mShout.mReplies != null) {
					replyCount = mShout.mReplies.size();
				} else {
					replyCount = 0;
				}

				// The fragment builds its replies URL from curShoutID, and it is added only in
				// onFinish, after this is set.
				curShoutID = mShout.mShoutID;

			}

			@Override
			public void onFailure(Throwable error, JSONObject response) {
				super.onFailure(error, response);				
				
				// Example: the first five failures each retry, so up to six requests go out; the
				// sixth failure shuts down the player and closes the screen.
				if (fetchTries < 5) {

					Utilities.graphicalToast(PlayShoutActivity.this, "Problem getting Shout!  Trying again...", null, null, null);
					fetchTries++;
					fetchShoutDetails(shoutID);

				} else {
					Utilities.graphicalToast(PlayShoutActivity.this, "Failure to retrieve the Shout!  Please check your internet availablility.",
							null, null, null);
					shutdownMediaPlayer(mediaPlayer);
					mProgressUpdater = null;
					PlayShoutActivity.this.finish();
				}

			}

			@Override
			public void onFinish() {
				super.onFinish();
				// After a failure mShout may be unset, so replyCount keeps whatever value it last
				// had.
				if (mShout != null && mShout.mReplies != null) {
					replyCount = mShout.mReplies.size();
					
				}
				
				int replySize = replyCount;

				int replySizeFull = 5;
				// At most five replies load at first. Example: 8 replies load 5 and show the more
				// button.
				if (replySize > replySizeFull) {
					replySize = replySizeFull;
					showMoreButton();
				}

				// Show the replies list when there are replies.
				if (replySize > 0) {
					// Replacing puts the current static fragment into the container, whose
					// onResume then starts the reply fetch.
					FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
					ft.replace(R.id.shoutBackFragmentContainer, repliesStreamFragment).commit();
				}
				
				// Text-only shouts swap the player for the no-player layout.
				if (mShout !=null && mShout.mIsText) {
					
					shoutPlayerLayout = (RelativeLayout) findViewById(R.id.shoutPlayerLayout);
					shoutPlayerLayout.setVisibility(View.INVISIBLE);
				
					shoutNoPlayerLayout = (RelativeLayout) findViewById(R.id.shoutNoPlayerLayout);
					shoutNoPlayerLayout.setVisibility(View.VISIBLE);
					
				}
				
			}

		});
	}

	/**
	 * Callbacks for ProgressAsyncTask. Progress is drawn only while the play button is hidden,
	 * that is while playing; updates set the bar and countdown, and completion shows the time and
	 * clears the bar.
	 */
	public ProgressAsyncTaskCommands mProgressUpdaterCommands = new ProgressAsyncTaskCommands() {
		@Override
		public boolean canUpdateProgress() {

			return (playShout.getVisibility() == View.INVISIBLE);
		}

		@Override
		public void updateProgress(int currentPosition, String timeElapsed, String countDown) {
			// Set the progress bar pane.
			mProgress.setProgress(currentPosition);
			previewTime.setText(countDown);
		}

		@Override
		public void onCompleted(int currentPosition) {
			// Set the progress bar pane.
			CharSequence prevTime = Utilities.convertDurationToTime(currentPosition);
			previewTime.setText(prevTime);
			mProgress.setProgress(0);
		}

	};

	/**
	 * Shows a dialog with four share targets and a close button. Each listener dismisses the
	 * dialog first. The two network shares run on their own threads and report a code through a
	 * RefreshHandler, which hands it to updateUI; the SMS and email shares start other apps and
	 * report only failures.
	 */
	public void shareIntent() {

		LayoutInflater li = getLayoutInflater();
		String message = String.format("Share with:");
		final AlertDialog shareDialog = new AlertDialog.Builder(this).setTitle(message).setView(li.inflate(R.layout.sharing_layout, null)).show();

		ImageButton facebookShareButton = (ImageButton) shareDialog.findViewById(R.id.facebookShareButton);
		ImageButton twitterShareButton = (ImageButton) shareDialog.findViewById(R.id.twitterShareButton);
		ImageButton smsShareButton = (ImageButton) shareDialog.findViewById(R.id.smsShareButton);
		ImageButton emailShareButton = (ImageButton) shareDialog.findViewById(R.id.emailShareButton);
		sharingCloseButton = (Button) shareDialog.findViewById(R.id.sharingCloseButton);

		final class CloseclickListener implements View.OnClickListener {
			/**
			 * Code 3 means closed, which updateUI maps to no toast.
			 */
			int returnVal = 3; 
			@SuppressWarnings(value = { "unchecked" })
			public RefreshHandler localHandler = new RefreshHandler();

			public void onClick(View v) {				
				shareDialog.dismiss();
				localHandler.sendEmptyMessage(returnVal);				
				
			}
		}
		CloseclickListener myCloseListener = new CloseclickListener();
		sharingCloseButton.setOnClickListener(myCloseListener);

		final class FacebookclickListener implements View.OnClickListener {
			@SuppressWarnings(value = { "unchecked" })
			public RefreshHandler localHandler = new RefreshHandler();

			public void onClick(View v) {
				shareDialog.dismiss();
				// HttpURLConnection blocks, so the POST runs on a separate thread and reports back
				// through localHandler.
				new Thread() {
					public void run() {

						// Starts at 0 so any exception below reports failure; 2 is sent when no
						// key exists.
						int returnVal = 0;
						if (UserAuthenticationManager.apiKey != null && UserAuthenticationManager.apiKey != "null") {
							try {
								URL shoutomaticURL = new URL(String.format("%sshare/to-facebook/%s.json", Constants.API_URL,
										mShout.mShoutID));
								HttpURLConnection conn = (HttpURLConnection) shoutomaticURL.openConnection();
								conn.setRequestMethod("POST");
								conn.setDoInput(true);
								conn.setDoOutput(true);
								conn.setUseCaches(false);
								String verString = "1.4";
								// The body is a form of version and device, joined and encoded by
								// getQuery.
								List<NameValuePair> params = new ArrayList<NameValuePair>();
								params.add(new BasicNameValuePair("version", verString));
								params.add(new BasicNameValuePair("device", Utilities.encodeURLString(Constants.PHONE_MODEL)));
								conn.addRequestProperty("AUTHORIZATION", UserAuthenticationManager.apiKey);
								OutputStream os = conn.getOutputStream();
								BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
								writer.write(getQuery(params));								
								writer.flush();
								writer.close();
								os.close();
								// The response is read to the end and thrown away; success means
								// no IOException, and HttpURLConnection throws one here for error
								// statuses.
								InputStream is = conn.getInputStream();
								StringBuffer b = new StringBuffer();
								for (int ch; (ch = is.read()) != -1;) {
									b.append((char) ch);
								}
								returnVal = 1;
								localHandler.sendEmptyMessage(returnVal);
								
							} catch (MalformedURLException ex) {
								Utilities.debug("d", "shoutomatic", "URL error: " + ex.getMessage(), ex);
								localHandler.sendEmptyMessage(returnVal);
								
							} catch (IOException ioe) {
								Utilities.debug("d", "shoutomatic", "IO error: " + ioe.getMessage(), ioe);
								localHandler.sendEmptyMessage(returnVal);
								
							}
						} else { // NOT AUTHORIZED message.
							
							returnVal = 2;
							localHandler.sendEmptyMessage(returnVal);
							
						}
					}
				}.start();
			} 
		}
		FacebookclickListener myFBListener = new FacebookclickListener();
		facebookShareButton.setOnClickListener(myFBListener);

		final class TwitterclickListener implements View.OnClickListener {
			int returnVal = 0;
			@SuppressWarnings(value = { "unchecked" })
			public RefreshHandler localHandler = new RefreshHandler();

			public void onClick(View v) {

				shareDialog.dismiss();

				new Thread() {
					public void run() {
						// The key check reads this class's apiKey while the header uses
						// UserAuthenticationManager.apiKey.
						if (apiKey != null && apiKey != "null") {
							try {
								// Here the version travels in the query string and the POST has no
								// body.
								URL shoutomaticURL = new URL(String.format("%sshare/to-twitter/%s.json?version=%s", Constants.API_URL,
										mShout.mShoutID, "1.4"));
								HttpURLConnection conn = (HttpURLConnection) shoutomaticURL.openConnection();
								conn.setRequestMethod("POST");
								conn.setDoInput(true);
								conn.setUseCaches(false);
								conn.addRequestProperty("AUTHORIZATION", UserAuthenticationManager.apiKey);
								InputStream is = conn.getInputStream();
								StringBuffer b = new StringBuffer();
								for (int ch; (ch = is.read()) != -1;) {
									b.append((char) ch);
								}
								returnVal = 1;
								localHandler.sendEmptyMessage(returnVal);

							} catch (MalformedURLException ex) {
								Utilities.debug("d", "shoutomatic", "URL error: " + ex.getMessage(), ex);
								localHandler.sendEmptyMessage(returnVal);
								
							} catch (IOException ioe) {
								Utilities.debug("d", "shoutomatic", "IO error: " + ioe.getMessage(), ioe);
								localHandler.sendEmptyMessage(returnVal);
								
							}
						} else { // NOT AUTHORIZED message.
						
							returnVal = 2;
							localHandler.sendEmptyMessage(returnVal);
							
						}

					} // END RUN
				}.start(); // END THREAD

			} // END ONCLICK LISTENER
		}

		TwitterclickListener myTWListener = new TwitterclickListener();
		twitterShareButton.setOnClickListener(myTWListener);

		final class SMSclickListener implements View.OnClickListener {
			int returnVal = 0;
			@SuppressWarnings(value = { "unchecked" })
			public RefreshHandler localHandler = new RefreshHandler();

			public void onClick(View v) {
				shareDialog.dismiss();
				try {
					// Opens the messaging app with a prefilled body; if no app can take it, the
					// exception sends code 0 and the failure toast.
					Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse("sms:"));
					i.putExtra("sms_body", String.format("I though you might enjoy this \"Shout\" from %s: %s", mShout.getCreator().username,
							mShout.mShoutName));
					startActivity(i);
				} catch (Exception e) {
					localHandler.sendEmptyMessage(returnVal);
				}

			}

		}
		SMSclickListener mySMSListener = new SMSclickListener();
		smsShareButton.setOnClickListener(mySMSListener);

		final class EmailclickListener implements View.OnClickListener {
			int returnVal = 0;
			@SuppressWarnings(value = { "unchecked" })
			public RefreshHandler localHandler = new RefreshHandler();
			public void onClick(View v) {
				shareDialog.dismiss();
				try {
					// The rfc822 type narrows the chooser to email apps; the body carries the
					// shout's short URL.
					Intent email = new Intent(Intent.ACTION_SEND);
					email.putExtra(Intent.EXTRA_SUBJECT, "This \"Shout\" has been shared with you");
					email.putExtra(Intent.EXTRA_TEXT, String.format(
							"Hello: \n\n I thought you might like to check out this shout from ShoutOmatic: \n\n %s  \n\n Listen to the Shout: %s",
							mShout.mShoutName, mShout.mShortURL));
					email.setType("message/rfc822");
					startActivity(Intent.createChooser(email, "Choose an Email client: "));
				} catch (Exception e) {
					localHandler.sendEmptyMessage(returnVal);
				}
			}
		}

		EmailclickListener myEmailListener = new EmailclickListener();
		emailShareButton.setOnClickListener(myEmailListener);

		shareDialog.show();

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Signed-out users see direct shouts and profile disabled. The menu is kept so
		// onPreparePanel can tell the options menu from other panels.
		getSupportMenuInflater().inflate(R.menu.menu_w_quit, menu);

		MenuItem dir_shouts = menu.findItem(R.id.direct_shouts);
		MenuItem profile = menu.findItem(R.id.user_profile);

		myMenu = menu;

		if (!authed) {
			dir_shouts.setEnabled(false);
			profile.setEnabled(false);

		}

		return true;
	}

	@Override
	public boolean onPreparePanel(int featureId, View view, Menu menu) {

		super.onPreparePanel(featureId, view, menu);

		if (menu != null) {
			// Only the options menu for a signed-in user is updated.
			if (authed && myMenu == menu) {

				UserAuthenticationManager.sharedManager();
				User currentShouter = UserAuthenticationManager.authenticatedUser;

				if (currentShouter.notifications != null && currentShouter.notifications.has("direct_shouts")) {
					int dsNotify = 0;
					try {
						// If reading the count fails it stays 0 and the plain title is used.
						// Example: a count of 3 gives "Direct Shouts [3]".
						dsNotify = currentShouter.notifications.getInt("direct_shouts");
					} catch (JSONException e) {
						e.printStackTrace();
					}

					MenuItem item = menu.findItem(R.id.direct_shouts);
					if (dsNotify > 0) {
						item.setTitle(String.format("Direct Shouts [%s]", dsNotify));
					} else {
						item.setTitle(String.format("Direct Shouts"));
					}
				}

			}
		}

		return true;

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every item that leaves the screen first releases the player and drops the progress task.
		boolean handled = false;
		int optionID = item.getItemId();

		if (optionID == R.id.stream) {
			handled = true;
			shutdownMediaPlayer(mediaPlayer);
			mProgressUpdater = null;
			if (authed) {
				Intent shoutStream = new Intent(this, TabsActivity.class);
				startActivity(shoutStream);
			} else {
				Intent shoutStream = new Intent(this, MainActivity.class);
				startActivity(shoutStream);
			}

		} else if (optionID == R.id.direct_shouts) {
			handled = true;
			if (authed) {
				shutdownMediaPlayer(mediaPlayer);
				mProgressUpdater = null;
				Intent directShouts = new Intent(this, DirectShoutsActivity.class);
				startActivity(directShouts);
			} else {
				Utilities.graphicalToast(this, "Please sign in to see Direct Shouts.", null, null, null);
			}

		} else if (optionID == R.id.record_shout) {
			handled = true;
			if (authed) {
				shutdownMediaPlayer(mediaPlayer);
				mProgressUpdater = null;
				Intent recordShout = new Intent(this, RecordShoutActivity.class);
				startActivity(recordShout);
			} else {
				Utilities.graphicalToast(this, "Please sign in to Shout.", null, null, null);
			}

		} else if (optionID == R.id.search_shouts) {
			handled = true;

			if (authed) {
				shutdownMediaPlayer(mediaPlayer);
				mProgressUpdater = null;
				Intent searchShouts = new Intent(this, SearchShoutsActivity.class);
				startActivity(searchShouts);
			} else {
				Utilities.graphicalToast(this, "Please sign in to Search Shouters and Shouts.", null, null, null);
			}

		} else if (optionID == R.id.user_profile) {

			
			// Reads authenticatedUser without a check; onCreateOptionsMenu disables this item for
			// signed-out users.
			shutdownMediaPlayer(mediaPlayer);
			mProgressUpdater = null;
			Intent userProfile = new Intent(this, UserProfileActivity.class);
			userProfile.putExtra("fromTab", true);
			userProfile.putExtra("shouter_id", authenticatedUser.identifier);
			handled = true;

			startActivity(userProfile);

		} else if (optionID == Constants.ANDROID_HOME) {
			// Follows the same rule as onBackPressed.
			handled = true;
			shutdownMediaPlayer(mediaPlayer);
			mProgressUpdater = null;
			// If this shout is a reply, then go back to the previous screen...
			if (mShout == null || mShout.mReplyTo == null) {

				// Otherwise, go to the home screen, so the user can listen...
				Intent intent = null;
				if (authed) {
					intent = new Intent(this, TabsActivity.class);
				} else {
					intent = new Intent(this, MainActivity.class);
				}

				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			} else {

				this.finish();
			}
		} else if (optionID == R.id.quit_app) {
			shutdownMediaPlayer(mediaPlayer);
			mProgressUpdater = null;
			Utilities.exitApp(this, 0);
			handled = true;
		}

		return handled;
	}

	/**
	 * Each step has its own try, so a failing stop() still lets release() run. A released
	 * mediaPlayer becomes null, and onRestart makes a new one.
	 */
	public void shutdownMediaPlayer(MediaPlayer thisPlayer) {

		if (thisPlayer != null) {
			try {
				// Detaching the error listener first keeps the error toast and state change from
				// firing for this player during teardown.
				thisPlayer.setOnErrorListener(null);
			} catch (Exception e) {
				Utilities.debug("e", "shoutomatic", "Failed to clear media player error listener!");
			}
			try {
				thisPlayer.stop();
			} catch (Exception e) {
				Utilities.debug("e", "shoutomatic", "Failed to stop media player!");
			}
			try {
				thisPlayer.release();
			} catch (Exception e) {
				Utilities.debug("e", "shoutomatic", "Failed to release media player!");
			}
			// Only the activity's own player clears the field, so onRestart knows it must build a
			// new one.
			if (thisPlayer == mediaPlayer)
				mediaPlayer = null;
		}
	}

	/**
	 * Hands each message's what code to updateUI on the thread the handler was made on.
	 */
	class RefreshHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			updateUI(msg.what);

		}

		/**
		 * Drops pending code 0 messages and queues a new one after the delay; code 0 is the
		 * failure toast in updateUI.
		 */
		public void sleep(long delayMillis) {

			this.removeMessages(0);
			sendMessageDelayed(obtainMessage(0), delayMillis);

		}
	};

	/**
	 * Counts the loaded shout's replies, and 0 before any shout has loaded.
	 */
	public int getReplyCount() {
		int replyCount = 0;
		if (mShout != null && mShout.mReplies != null) {
			replyCount = mShout.mReplies.size();
		}
		return replyCount;
	}
	
	//Used by shareIntent
	private String getQuery(List<NameValuePair> params) throws UnsupportedEncodingException {
	    StringBuilder result = new StringBuilder();
	    boolean first = true;
	   	
	    for (NameValuePair pair : params) {
	        if (first) {
				first = false;
	        } else {
				result.append("&");
			}

	        result.append(URLEncoder.encode(pair.getName(), "UTF-8"));
	        result.append("=");
	        result.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
	    }
	   
	    return result.toString();
	}

	
	private static void incrementShoutCount(String shoutID, String countType) {
		// A null type counts as a listen; any other type must match one of COUNT_TYPES exactly, so
		// "Listen" is logged as invalid and nothing is sent.
		if (countType == null)
			countType = "listen";

		Boolean okType = false;

		for (int x = 0; x < COUNT_TYPES.length; x++) {
			if (countType.compareTo(COUNT_TYPES[x]) == 0) {
				okType = true;
				break;
			}
		}

		if (okType) {

			String verString = "1.4";
			// Sends a GET to count/<id>/<type>/android/ with version and device, with the static
			// key as the header; the handlers only call their superclass.
			String shoutOmaticURL = String.format("%scount/%s/%s/android/?version=%s&device=%s", Constants.API_URL, shoutID, countType,
					verString, Utilities.encodeURLString(Constants.PHONE_MODEL));
			AsyncHttpsClient client = new AsyncHttpsClient();
			client.addHeader("AUTHORIZATION", PlayShoutActivity.apiKey);
			client.get(shoutOmaticURL, new JsonHttpResponseHandler() {
				@Override
				public void onSuccess(JSONObject response) {
					super.onSuccess(response);
				}

				@Override
				public void onFailure(Throwable error, JSONObject response) {
					super.onFailure(error, response);
				}

				@Override
				public void onFinish() {
					super.onFinish();
				}
			});
		} else {
			Utilities.debug("e", "ShoutOmatic Play Shout", String.format("Invalid count type: %s", countType));
		}
	}

	/**
	 * Static nested fragment that lists replies to the current shout, reading the activity's
	 * static fields for the shout, the key, the sign-in state and the more button. onStart wires
	 * the more button and the adapter, onResume loads the first page, and each fetch finishes by
	 * refreshing the adapter and resizing the container.
	 */
	public static class RepliesShoutStreamFragment extends PullToRefreshListFragment {

		ImageView locationIsActive;
		ImageView pictureIsActive;
		ImageView shoutURLIsActive;

		Button reloadShoutStreamsButton;
		Constants.ShoutStreamType selectedShoutStream;
		private String shoutOmaticURL;
		public PullToRefreshListView mRepliesPullRefreshListView;
		public ArrayList<Shout> mReplies = new ArrayList<Shout>();

		@Override
		public void onStart() {
			super.onStart();

			selectedShoutStream = Constants.ShoutStreamType.kprofileListShoutStream;
			final Context curContext = getActivity().getBaseContext();

			// The more button asks for five more than are loaded, clearing the list first so the
			// new result replaces it. Example: 5 loaded gives a request for 10.
			shoutBackMoreButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) { // Act as an accumulator. Just add
												// 5 to the size of the array
												// and use that number to do the
												// call again.
					int replySize = mReplies.size();
					replySize += 5;
					mReplies.clear();
					fetchShoutsForStream(selectedShoutStream, null, null, replySize);
				}
			});

			super.setListAdapter(new BaseAdapter() {
				public View getView(int position, View convertView, ViewGroup parent) {
					// A new row is inflated for every position, and the icon fields are
					// overwritten by each row.
					View v = getActivity().getLayoutInflater().inflate(R.layout.shoutstreams_activity_item, null);

					locationIsActive = (ImageView) v.findViewById(R.id.locationIsActive);
					pictureIsActive = (ImageView) v.findViewById(R.id.pictureIsActive);
					shoutURLIsActive = (ImageView) v.findViewById(R.id.shoutURLIsActive);

					Shout reply = mReplies.get(position);

					((TextView) v.findViewById(R.id.name)).setText(reply.getCreator().username);
					((TextView) v.findViewById(R.id.title)).setText(reply.mShoutName);
					// The image loader is set up with the default configuration for every row.
					ImageLoader imageLoader = ImageLoader.getInstance();
					imageLoader.init(ImageLoaderConfiguration.createDefault(curContext));

					String avatarURL = "";
					try {
						avatarURL = URLDecoder.decode(reply.getCreator().avatarURL, "UTF-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					imageLoader.displayImage(avatarURL, (ImageView) v.findViewById(R.id.userThumbnail));

					// Icons are hidden when a reply has no location or image, or when its redirect
					// is the text "null".
					if (reply.mLocation == null) {
						locationIsActive.setVisibility(View.INVISIBLE);
					}

					if (reply.mImage == null) {

						pictureIsActive.setVisibility(View.INVISIBLE);
					}

					if ("null".equals(reply.mRedirectURL)) {
						shoutURLIsActive.setVisibility(View.INVISIBLE);
					}

					v.setVisibility(View.VISIBLE);

					return v;
				}

				@Override
				public long getItemId(int position) {
					return position;
				}

				@Override
				public Object getItem(int position) {
					return mReplies.get(position);
				}

				@Override
				public int getCount() {
					return mReplies.size();
				}
			}); // End of ListAdapter

		} // End of onStart

		@Override
		public void onResume() {
			super.onResume();
			// The list view comes through the static fragment, which is this instance when the
			// activity added it.
			mRepliesPullRefreshListView = repliesStreamFragment.getPullToRefreshListView();
			
			// Needs mShout loaded; at most five replies are requested first, and the more button
			// shows when there are more.
			int replySize = mShout.mReplies.size();
			if (replySize > 5) {
				replySize = 5;
				showMoreButton();
			}
			// Cleared before fetching so a resume replaces the list rather than adding to it.
			mReplies.clear();
			if (replySize > 0)
				fetchShoutsForStream(selectedShoutStream, null, null, replySize);

		} // End of onResume

		@Override
		public void onListItemClick(ListView l, View v, int position, long id) {
			super.onListItemClick(l, v, position, id);

			Intent playShout = new Intent(this.getActivity(), PlayShoutActivity.class);
			// The adapter's getItem returns the Shout, so the row can be cast back to open that
			// reply in a new player.
			Shout reply = (Shout) this.getListView().getItemAtPosition(position);

			playShout.putExtra("shouter_id", reply.getCreator().identifier);
			playShout.putExtra("shout_identifier", reply.mShoutID);
			startActivity(playShout);
		}

		public void fetchShoutsForStream(Constants.ShoutStreamType stream, Shout before, Shout after, int limit) {
			String beforeQuery = "";
			String afterQuery = "";

			// A limit of zero or less becomes 5; the before and after shouts add cursor
			// parameters.
			if (limit <= 0) {
				limit = 5;
			}
			final int fLimit = limit;

			if (before != null) {
				beforeQuery = String.format("&before=%s", before.mShoutID);
			}

			if (after != null) {
				afterQuery = String.format("&after=%s", after.mShoutID);
			}

			// Signed-in users read the replies endpoint with their key; others read the public
			// reply stream by shout_id with no header.
			if (PlayShoutActivity.authed) {
				shoutOmaticURL = String.format("%sshouts/replies/%s.json?limit=%d&version=%s%s%s", Constants.API_URL,
						PlayShoutActivity.curShoutID, limit, "1.4", beforeQuery, afterQuery);
			} else {

				shoutOmaticURL = String.format("%sshouts/public-reply-stream.json?shout_id=%s&limit=%d&version=%s%s%s",
						Constants.API_URL, PlayShoutActivity.curShoutID, limit, "1.4", beforeQuery, afterQuery);
			}

			final ProgressDialog progressDialog = Utilities.createProgressDialog(curContext);
			AsyncHttpsClient client = new AsyncHttpsClient();
			// If the shouter is authenticated, pass the key. Otherwise, send
			// the shout stream request unauthed.
			if (PlayShoutActivity.authed)
				client.addHeader("AUTHORIZATION", PlayShoutActivity.apiKey);
			client.get(shoutOmaticURL, new JsonHttpResponseHandler() {
				@Override
				public void onSuccess(JSONArray response) {
					// Entries that fail to parse are skipped, and the rest are appended to
					// mReplies.
					for (int i = 0; i < response.length(); i++) {
						try {
							Shout reply = new Shout((JSONObject) response.get(i));
							mReplies.add(reply);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					// mReplies was cleared before the request, so its size is the number returned;
					// fewer than asked means no more remain. Example: limit 10 with 7 returned
					// hides the more button.
					if (fLimit > mReplies.size()) {
						hideMoreButton();
					}

				}

				@Override
				public void onFailure(Throwable error, JSONObject response) {
					Utilities.debug("d", "shoutomatic", String.format("response %s", response.toString()));
					Utilities.debug("e", "shoutomatic", "Failed to retrieve Replies!");
					Utilities.graphicalToast(getActivity(), "Sorry, we were unable to retrieve the Replies!", null, null, null);

					Utilities.debug("e", "shoutomatic", String.format("To String: %s", error.toString()));
					Utilities.debug("e", "shoutomatic", String.format("get Message: %s", error.getMessage()));
					Utilities.debug("e", "shoutomatic", String.format("Throwable: %s", error.getCause()));
				}

				@Override
				public void onFinish() {
					// Runs after success or failure: ends the pull-to-refresh, dismisses the
					// progress dialog ignoring any error, refreshes the list and resizes the
					// container to the loaded count.
					super.onFinish();

					mRepliesPullRefreshListView.onRefreshComplete();
					try {
						progressDialog.dismiss();
					} catch (Exception e) {
					}
					((BaseAdapter) getListAdapter()).notifyDataSetChanged();
					// Resize the container to fit the loaded replies.
					PlayShoutActivity.resizeFragmentContainer(mReplies.size());
				}
			});

		} // End of fetchShoutsForStream()

	} // End of RepliesShoutStreamFragment

}
