/*
 * Opens PlayShoutActivity against the test server and checks what one shout screen does. It loads
 * the shout and its paged replies, and plays the audio, counting each listen and opening the link
 * when playback ends. It also covers favouriting, following, deleting, sharing through the server
 * or through intents, picture and map screens, and signing in from a signed-out player. The
 * controller field always holds the most recently opened player, so a test that opens a second
 * player must save the first controller before doing so. The replies fragment is reached through a
 * static field on PlayShoutActivity, so it belongs to whichever player created it last.
 */
package com.Fenmeno.shoutomatic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.Fenmeno.shoutomatic.server.ShoutServer;
import com.Fenmeno.shoutomatic.server.StartApp;
import com.google.android.gms.maps.model.Marker;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PlayShoutTest extends ServerTestCase {

	/**
	 * Each call to open replaces this, so it refers to the latest player only.
	 */
	private ActivityController<PlayShoutActivity> controller;

	private PlayShoutActivity open(String shouterID, String shoutID) throws Exception {
		Intent intent = new Intent().putExtra("shouter_id", shouterID).putExtra("shout_identifier", shoutID);
		controller = Robolectric.buildActivity(PlayShoutActivity.class, intent).setup();
		final PlayShoutActivity player = controller.get();
		// The shout arrives asynchronously; a non-empty title means the screen has been filled in.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ((TextView) player.findViewById(R.id.shoutTitleTtextView)).getText().length() > 0;
			}
		});
		return player;
	}

	private static String started(Activity activity) {
		return Shadows.shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void showsTheShoutItsRepliesAndWhatItRepliesTo() throws Exception {
		signInAs("alice");
		final PlayShoutActivity player = open("alice", "s-alice-1");
		String shown = StartApp.shownText(player);
		// "(1)" is the reply count expected for this shout.
		assertTrue(shown, shown.contains("Alice Archer") && shown.contains("Morning at the harbour") && shown.contains("(1)"));
		// A shout that has replies shows the reply count, not the first-shout label.
		assertTrue(player.findViewById(R.id.shoutBackCountTextView).isShown());
		assertFalse(player.findViewById(R.id.shoutBackFirstTextView).isShown());
		assertEquals(View.GONE, player.findViewById(R.id.moreButtonsLayout).getVisibility());
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The replies load separately from the shout, so the test waits for them.
				return PlayShoutActivity.repliesStreamFragment.mReplies.size() == 1;
			}
		});
		assertEquals("Re: Morning at the harbour", PlayShoutActivity.repliesStreamFragment.mReplies.get(0).getShoutName());
		ListView replies = PlayShoutActivity.repliesStreamFragment.getListView();
		// Idling the main looper lets the list create its rows before a child is read.
		ShadowLooper.idleMainLooper();
		// Header views come before the rows, so the first reply sits at index
		// getHeaderViewsCount().
		View row = replies.getChildAt(replies.getHeaderViewsCount());
		assertEquals(View.INVISIBLE, row.findViewById(R.id.shoutURLIsActive).getVisibility());

		PlayShoutActivity reply = open("bob", "s-bob-2");
		// A reply shows the first-shout label instead of a count, and names the shout it answers.
		assertTrue(reply.findViewById(R.id.shoutBackFirstTextView).isShown());
		assertFalse(reply.findViewById(R.id.shoutBackCountTextView).isShown());
		TextView replyTo = (TextView) reply.findViewById(R.id.replyToShoutTextView);
		assertEquals("Shout: Morning at the harbour", replyTo.getText().toString());
		replyTo.performClick();
		Intent parent = Shadows.shadowOf(reply).getNextStartedActivity();
		// Tapping the reply-to label opens the parent shout.
		assertEquals("s-alice-1", parent.getStringExtra("shout_identifier"));
	}

	@Test
	public void comingBackFromAReplySizesThisScreensReplies() throws Exception {
		signInAs("alice");
		final PlayShoutActivity shout = open("alice", "s-alice-1");
		// The first player's controller is saved here because open replaces controller.
		ActivityController<PlayShoutActivity> shoutController = controller;
		shoutController.pause().stop();
		open("bob", "s-bob-2");
		ShoutServer.ShoutRec another = new ShoutServer.ShoutRec();
		another.id = "r-late";
		another.creator = "bob";
		another.name = "Late reply";
		another.replyTo = "s-alice-1";
		another.created = System.currentTimeMillis();
		// The reply is added while the first screen is stopped, so only a reload on return can
		// count it.
		server.shouts.add(another);
		controller.pause().stop().destroy();
		shoutController.restart().start().resume();
		// The reply area's height is 75 plus 110 scaled pixels per reply. For example, with
		// displayScale 1.5, two replies give 75 + round(110 × 2 × 1.5) = 75 + 330 = 405.
		final int twoRows = 75 + Math.round(110 * 2 * PlayShoutActivity.displayScale);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shout.findViewById(R.id.shoutBackFragmentContainer).getLayoutParams().height == twoRows;
			}
		});
	}

	@Test
	public void aShoutThatDoesNotExistIsRetriedThenLeft() throws Exception {
		signInAs("alice");
		final PlayShoutActivity player = Robolectric.buildActivity(PlayShoutActivity.class,
				new Intent().putExtra("shouter_id", "bob").putExtra("shout_identifier", "nope")).setup().get();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return player.isFinishing();
			}
		});
		// After the failed retries the screen finishes and shows this toast.
		assertTrue(ShadowToast.showedToast("Failure to retrieve the Shout!  Please check your internet availablility."));
	}

	@Test
	public void playingCountsAListenAndTheEndOpensTheLink() throws Exception {
		signInAs("alice");
		PlayShoutActivity player = open("alice", "s-alice-1");
		// The media URL is derived from the API base by swapping in the media path, and it is
		// given a 2000 ms duration with no preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(server.baseURL().replace("/api/private/", "/media/tone.wav")),
				new ShadowMediaPlayer.MediaInfo(2000, 0));
		final ShoutServer.ShoutRec shout = server.shout("s-alice-1");
		player.findViewById(R.id.playShoutButton).performClick();
		assertEquals(View.VISIBLE, player.findViewById(R.id.pauseButton).getVisibility());
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Starting playback records exactly one listen on the server, bringing the count
				// to 13.
				return shout.counts.get("listen") == 13;
			}
		});
		assertTrue(player.mediaPlayer.isPlaying());
		// a menu choice releases the player; coming back, Play plays again
		selectMenuItem(player, R.id.search_shouts);
		// The menu choice releases the player. After coming back, Play prepares it again and
		// records a second listen, bringing the count to 14.
		controller.pause().stop().restart().resume();
		player.findViewById(R.id.playShoutButton).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shout.counts.get("listen") == 14;
			}
		});
		assertTrue(player.mediaPlayer.isPlaying());
		player.findViewById(R.id.pauseButton).performClick();
		assertFalse(player.mediaPlayer.isPlaying());
		player.findViewById(R.id.playShoutButton).performClick();
		// Advancing three seconds passes the 2000 ms clip, so playback completes.
		ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
		assertEquals(PlayShoutActivity.PLAYER_COMPLETED_STATE, player.mediaPlayerState);
		Intent browser = Shadows.shadowOf(player).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		// When playback completes, the shout's link opens with ACTION_VIEW.
		assertEquals("http://alice.example/harbour", browser.getDataString());
	}

	@Test
	public void favouritingTwiceTurnsItOnAndOff() throws Exception {
		signInAs("alice");
		PlayShoutActivity player = open("bob", "s-bob-1");
		final ShoutServer.ShoutRec shout = server.shout("s-bob-1");
		player.findViewById(R.id.shoutFavoriteButton).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The first tap favourites the shout on the server and the second removes it
				// again.
				return shout.favoritedBy.contains("alice");
			}
		});
		player.findViewById(R.id.shoutFavoriteButton).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shout.favoritedBy.isEmpty();
			}
		});
	}

	@Test
	public void followingTheCreatorTogglesOnTheServer() throws Exception {
		signInAs("alice");
		PlayShoutActivity player = open("bob", "s-bob-1");
		final ShoutServer.UserRec alice = server.users.get("alice");
		TextView follow = (TextView) player.findViewById(R.id.followingButton);
		// The label starts as "Following" because the viewer already follows the creator on the
		// server.
		assertEquals("Following", follow.getText().toString());
		follow.performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !alice.following.contains("bob");
			}
		});
		// The label flips only after the server has been updated.
		assertEquals("Follow", follow.getText().toString());
		follow.performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return alice.following.contains("bob");
			}
		});
	}

	@Test
	public void deletingOnesOwnShoutAfterConfirmingGoesBackToTheStream() throws Exception {
		signInAs("alice");
		final PlayShoutActivity player = open("alice", "s-alice-1");
		player.findViewById(R.id.deleteShoutButton).performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// The shout is deleted only after the positive button of the confirmation dialog is
		// pressed.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Intent back = waitForStarted(player);
		assertEquals(TabsActivity.class.getName(), back.getComponent().getClassName());
		// After deleting, the app returns to the stream tabs and the server no longer has the
		// shout.
		assertEquals(null, server.shout("s-alice-1"));
	}

	@Test
	public void repliesPageByFiveAndLeadToShoutBacksAndDirectShouts() throws Exception {
		for (int i = 0; i < 6; i++) {
			ShoutServer.ShoutRec reply = new ShoutServer.ShoutRec();
			reply.id = "r" + i;
			reply.creator = "bob";
			reply.name = "Reply " + i;
			reply.replyTo = "s-alice-1";
			// Each reply's created time is one millisecond later than the last, so the order of
			// the replies is fixed.
			reply.created = System.currentTimeMillis() + i;
			server.shouts.add(reply);
		}
		signInAs("alice");
		PlayShoutActivity player = open("alice", "s-alice-1");
		final PlayShoutActivity.RepliesShoutStreamFragment replies = PlayShoutActivity.repliesStreamFragment;
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The first page holds five replies.
				return replies.mReplies.size() == 5;
			}
		});
		player.findViewById(R.id.nextShoutBackListButton).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The next page brings the total to 7, which is the six added replies plus the one
				// the shout already had.
				return replies.mReplies.size() == 7;
			}
		});
		assertEquals(View.GONE, player.findViewById(R.id.moreButtonsLayout).getVisibility());
		ListView list = replies.getListView();
		int row = list.getHeaderViewsCount();
		list.performItemClick(list.getChildAt(row), row, row);
		// The top row is r5, the reply with the latest created time.
		assertEquals("r5", Shadows.shadowOf(replies.getActivity()).getNextStartedActivity().getStringExtra("shout_identifier"));

		player.findViewById(R.id.shoutBackButton).performClick();
		// A shout-back opens the recorder with this shout as the one being replied to.
		assertEquals("s-alice-1", Shadows.shadowOf(player).getNextStartedActivity().getStringExtra("replyIdentifier"));

		PlayShoutActivity bobs = open("bob", "s-bob-1");
		bobs.findViewById(R.id.directButton).performClick();
		// The creator follows the viewer back, so the direct button opens the recorder for them.
		assertEquals("bob", Shadows.shadowOf(bobs).getNextStartedActivity().getStringExtra("targetIdentifier"));
		PlayShoutActivity teams = open("shoutteam", "4dTNyqAtEeGxsgAwSH5HYAeqeq");
		teams.findViewById(R.id.directButton).performClick();
		// This shouter does not follow the viewer, so a direct shout is refused with a toast.
		assertEquals("In order to Direct-Shout someone, the Shouter must be Following you.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void sharingGoesThroughTheServerOrAnIntentAndNeedsASignIn() throws Exception {
		signInAs("alice");
		PlayShoutActivity player = open("bob", "s-bob-1");
		final ShoutServer.ShoutRec shout = server.shout("s-bob-1");
		player.findViewById(R.id.shareButton).performClick();
		ShadowAlertDialog.getLatestDialog().findViewById(R.id.facebookShareButton).performClick();
		player.findViewById(R.id.shareButton).performClick();
		ShadowAlertDialog.getLatestDialog().findViewById(R.id.twitterShareButton).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shout.sharedTo.size() == 2;
			}
		});
		// Server-side shares are recorded as "site:id", the format SiteInformation.toString
		// builds.
		assertTrue(shout.sharedTo.contains("facebook:alice") && shout.sharedTo.contains("twitter:alice"));

		player.findViewById(R.id.shareButton).performClick();
		ShadowAlertDialog.getLatestDialog().findViewById(R.id.emailShareButton).performClick();
		// The email share goes through a chooser; the real intent is in its EXTRA_INTENT.
		Intent email = Shadows.shadowOf(player).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		String text = email.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text, text.contains("Bread is ready") && text.contains("/s/s-bob-1"));
		// a messaging app takes "send to" an sms: address, as the platform's do
		ComponentName messages = new ComponentName("org.example.messages", "org.example.messages.Compose");
		IntentFilter sendTo = new IntentFilter(Intent.ACTION_SENDTO);
		sendTo.addCategory(Intent.CATEGORY_DEFAULT);
		sendTo.addDataScheme("sms");
		Shadows.shadowOf(player.getPackageManager()).addActivityIfNotPresent(messages);
		Shadows.shadowOf(player.getPackageManager()).addIntentFilterForActivity(messages, sendTo);
		// With checkActivities on, an intent that no activity can handle fails. The SMS share
		// therefore works only because the messaging activity above was registered with a matching
		// filter.
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		player.findViewById(R.id.shareButton).performClick();
		ShadowAlertDialog.getLatestDialog().findViewById(R.id.smsShareButton).performClick();
		Intent sms = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// The SMS intent is read from the application, because the shadow records it there.
		assertTrue(sms != null && sms.getStringExtra("sms_body").contains("Bread is ready"));

		UserAuthenticationManager.removeAPIKeyAndAuthenticatedUser();
		PlayShoutActivity signedOut = open("bob", "s-bob-1");
		signedOut.findViewById(R.id.shareButton).performClick();
		ShadowAlertDialog.getLatestDialog().findViewById(R.id.facebookShareButton).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// A signed-out viewer is asked to log in, and nothing new is shared.
				return "Please log in to access this feature.".equals(ShadowToast.getTextOfLatestToast());
			}
		});
		// The count stays at the two earlier shares.
		assertEquals(2, shout.sharedTo.size());
	}

	@Test
	public void thePictureAndThePlaceOpenTheirOwnScreens() throws Exception {
		signInAs("alice");
		PlayShoutActivity player = open("alice", "s-alice-1");
		player.findViewById(R.id.shoutPictureImageView).performClick();
		Intent picture = Shadows.shadowOf(player).getNextStartedActivity();
		// The full-size picture is passed as a media URL, and closing it returns to the player.
		assertTrue(picture.getStringExtra("shout_full_image").endsWith("/media/harbour.png"));
		ShoutImageActivity image = Robolectric.buildActivity(ShoutImageActivity.class, picture).setup().get();
		image.findViewById(R.id.imageCloseButton).performClick();
		assertEquals(PlayShoutActivity.class.getName(), started(image));

		player.findViewById(R.id.mapView).performClick();
		Intent place = Shadows.shadowOf(player).getNextStartedActivity();
		ShoutMapDisplayActivity map = Robolectric.buildActivity(ShoutMapDisplayActivity.class, place).setup().get();
		Marker marker = map.shoutMarker;
		// The marker is placed at the shout's stored latitude, with the shout's title and its
		// creator as the snippet.
		assertEquals(51.5074, marker.getPosition().latitude, 1e-6);
		assertEquals("Morning at the harbour", marker.getTitle());
		assertEquals("Shouter: Alice Archer", marker.getSnippet());
		map.findViewById(R.id.mapCloseButton).performClick();
		assertEquals(PlayShoutActivity.class.getName(), started(map));

		PlayShoutActivity noPlace = open("bob", "s-bob-1");
		noPlace.findViewById(R.id.mapView).performClick();
		// A shout without a location shows this toast instead of opening a map.
		assertEquals("This Shout has no associated location.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void signedOutTheScreenOffersRegisteringAndSigningIn() throws Exception {
		// The screen is opened without signing in, so it shows the register and sign-in buttons.
		PlayShoutActivity player = open("bob", "s-bob-1");
		player.findViewById(R.id.register_button).performClick();
		assertEquals(RegisterActivity.class.getName(), started(player));
		player.findViewById(R.id.have_button).performClick();
		Intent login = Shadows.shadowOf(player).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		Intent result = new Intent().putExtra("apikey", server.newKey(server.users.get("alice")));
		// The sign-in screen's result is faked with a key the server will accept, which triggers
		// the same current-user fetch MainActivity uses.
		Shadows.shadowOf(player).receiveResult(login, Activity.RESULT_OK, result);
		assertEquals(TabsActivity.class.getName(), waitForStarted(player).getComponent().getClassName());
		// The player then stores the signed-in user and moves on to the stream tabs.
		assertEquals("alice", UserAuthenticationManager.authenticatedUser.identifier);
	}

	@Test
	public void theCreatorAndTheShoutsButtonLeadToTheShouter() throws Exception {
		signInAs("alice");
		PlayShoutActivity player = open("bob", "s-bob-1");
		((View) player.findViewById(R.id.userThumbnail).getParent()).performClick();
		Intent profile = Shadows.shadowOf(player).getNextStartedActivity();
		assertEquals(UserProfileActivity.class.getName(), profile.getComponent().getClassName());
		assertEquals("bob", profile.getStringExtra("shouter_id"));
		player.findViewById(R.id.shoutsButton).performClick();
		Intent shouts = Shadows.shadowOf(player).getNextStartedActivity();
		assertEquals(MyShoutsActivity.class.getName(), shouts.getComponent().getClassName());
		// Both the profile and the shouts list receive the creator's id as "shouter_id".
		assertEquals("bob", shouts.getStringExtra("shouter_id"));
	}
}
