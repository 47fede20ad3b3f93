/*
 * Drives the profile, follow-list and profile-editing screens under Robolectric against the
 * ShoutServer inherited from ServerTestCase. The tests check both what the screens show and what
 * reaches the server's user records. Each test signs in with signInAs, builds an activity with
 * setup(), and passes a Callable to waitFor so that assertions run only after background work has
 * changed the screen or the server. Navigation is checked through the shadow's next started
 * Intent, so each click helper takes exactly one started activity off the queue. Dialog button
 * clicks are followed by idling the main looper before the started Intent is read.
 */
package com.Fenmeno.shoutomatic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.Fenmeno.shoutomatic.server.ShoutServer;
import com.Fenmeno.shoutomatic.server.StartApp;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest extends ServerTestCase {

	/**
	 * Builds the profile for userID and returns once the name field has text or the activity is
	 * finishing. This covers both a found user and the unknown-user path that closes the screen;
	 * waiting on the name alone would never end for an unknown user.
	 */
	private UserProfileActivity profileOf(String userID) throws Exception {
		final UserProfileActivity profile = Robolectric.buildActivity(UserProfileActivity.class,
				new Intent().putExtra("shouter_id", userID)).setup().get();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ((TextView) profile.findViewById(R.id.userName)).getText().length() > 0 || profile.isFinishing();
			}
		});
		return profile;
	}

	/**
	 * Reads the current text of the view with this id, which must be a TextView or the cast
	 * throws.
	 */
	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Clicks the view and returns the next Intent the activity started, or null if the click
	 * started none. Each call takes that Intent off the shadow's queue, so a later call sees only
	 * later starts.
	 */
	private static Intent click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		return Shadows.shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void anotherUsersProfileShowsThemAndFollowsThem() throws Exception {
		signInAs("bob");
		UserProfileActivity team = profileOf("shoutteam");
		assertEquals("Shout Team", text(team, R.id.userName));
		assertEquals("We welcome every new Shouter.", text(team, R.id.bio));
		assertEquals("1 Followers", text(team, R.id.followersButton));
		assertEquals(View.GONE, team.findViewById(R.id.editProfileButton).getVisibility());
		assertEquals("Follow", text(team, R.id.followingButton));
		team.findViewById(R.id.followingButton).performClick();
		// The count goes from 1 to 2 right after the click, before the server is waited on, so the
		// screen changes without waiting for the follow to be stored.
		assertEquals("2 Followers", text(team, R.id.followersButton));
		final ShoutServer.UserRec bob = server.users.get("bob");
		// The follow reaches bob's record in the background, so the test waits until his following
		// set contains shoutteam.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return bob.following.contains("shoutteam");
			}
		});
		// shoutteam does not follow bob, so the direct button answers with a toast explaining the
		// rule.
		click(team, R.id.directButton);
		assertEquals("In order to Direct-Shout someone, the Shouter must be Following you.", ShadowToast.getTextOfLatestToast());

		UserProfileActivity alice = profileOf("alice");
		assertEquals("Harbourtown", text(alice, R.id.location));
		// Direct-shouting alice is allowed here, and the started activity gets her id as
		// targetIdentifier.
		assertEquals("alice", click(alice, R.id.directButton).getStringExtra("targetIdentifier"));
		Intent shouts = click(alice, R.id.shoutsButton);
		assertEquals(MyShoutsActivity.class.getName(), shouts.getComponent().getClassName());
		Intent followers = click(alice, R.id.followersButton);
		assertEquals(FollowActivity.class.getName(), followers.getComponent().getClassName());
		// The followers button opens FollowActivity with followers set to true, the same extra
		// used to build the followers list in the next test.
		assertTrue(followers.getBooleanExtra("followers", false));
	}

	@Test
	public void anUnknownUserIsSaidAndLeft() throws Exception {
		signInAs("bob");
		UserProfileActivity nobody = profileOf("nobody");
		// An unknown id makes the profile finish itself, which is what lets profileOf return here.
		assertTrue(nobody.isFinishing());
		assertEquals("Sorry, we were unable to find this Shouter!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void ownProfileLeadsToEditingOrdersPendingShoutsAndNotifications() throws Exception {
		signInAs("alice");
		UserProfileActivity own = profileOf("alice");
		// On one's own profile the follow button is gone, the reverse of another user's profile,
		// where the edit button is gone.
		assertEquals(View.GONE, own.findViewById(R.id.followingButton).getVisibility());
		assertEquals(EditUserAccountActivity.class.getName(), click(own, R.id.editProfileButton).getComponent().getClassName());
		Intent orders = click(own, R.id.ordersButton);
		assertEquals(OrderActivity.class.getName(), orders.getComponent().getClassName());
		assertEquals("alice", orders.getStringExtra("shouter_id"));
		assertEquals(PendingShoutActivity.class.getName(), click(own, R.id.pendingButton).getComponent().getClassName());
		assertEquals(ShoutNotificationActivity.class.getName(), click(own, R.id.notificationsButton).getComponent().getClassName());
	}

	@Test
	public void followListsShowBadgesPageByPullingAndOpenProfiles() throws Exception {
		// Twelve fans following bob are added, and alice follows only fan3, so exactly one row in
		// bob's list should differ for her.
		for (int i = 0; i < 12; i++)
			server.addUser("fan" + i, "fan" + i, "pw").following.add("bob");
		server.users.get("alice").following.add("fan3");
		signInAs("alice");
		final FollowActivity followers = Robolectric.buildActivity(FollowActivity.class,
				new Intent().putExtra("shouter_id", "bob").putExtra("followers", true)).setup().get();
		// The first load shows 10 rows. The 13 reached after one more page means bob has one
		// follower on the server besides the 12 fans, and Alice Archer is among the names shown.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return followers.getListAdapter().getCount() == 10;
			}
		});
		PullToRefreshListView pull = (PullToRefreshListView) followers.findViewById(R.id.pull_to_refresh_listview);
		assertEquals(PullToRefreshBase.Mode.BOTH, pull.getMode());
		// The pull listener is held in a private field of PullToRefreshBase, so it is read by
		// reflection. Calling its pull-up callback with null loads the next page without a touch
		// gesture.
		Field listener = PullToRefreshBase.class.getDeclaredField("mOnRefreshListener2");
		listener.setAccessible(true);
		((PullToRefreshBase.OnRefreshListener2<?>) listener.get(pull)).onPullUpToRefresh(null);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return followers.getListAdapter().getCount() == 13;
			}
		});
		assertTrue(StartApp.shownText(followers).contains("Alice Archer"));
		ListView list = followers.getListView();
		// Row 4 holds fan3, whom the signed-in alice follows, so only its badge has a background;
		// row 5 is a fan she does not follow and has none.
		assertNotNull(followers.getListAdapter().getView(4, null, list).findViewById(R.id.followBadge).getBackground());
		assertNull(followers.getListAdapter().getView(5, null, list).findViewById(R.id.followBadge).getBackground());
		// performItemClick positions count the header views that PullToRefreshListView adds, so
		// adapter row 4 is shifted by getHeaderViewsCount.
		int row = list.getHeaderViewsCount() + 4;
		list.performItemClick(null, row, row);
		Intent profile = Shadows.shadowOf(followers).getNextStartedActivity();
		assertEquals("fan3", profile.getStringExtra("shouter_id"));
		// The started profile carries follow_click set to true, so it can tell it was opened from
		// a follow list.
		assertTrue(profile.getBooleanExtra("follow_click", false));
	}

	@Test
	public void editingOnesProfileSavesTheFieldsAndANewAvatar() throws Exception {
		signInAs("alice");
		final EditUserAccountActivity edit = Robolectric.buildActivity(EditUserAccountActivity.class).setup().get();
		assertEquals("Alice", ((EditText) edit.findViewById(R.id.firstName)).getText().toString());
		assertEquals("Sings at the harbour.", ((EditText) edit.findViewById(R.id.bio)).getText().toString());
		((EditText) edit.findViewById(R.id.bio)).setText("Bakes crème brûlée.");
		((EditText) edit.findViewById(R.id.location)).setText("Łódź");

		// pictureInGallery is given a stored server file, and the Uri it returns is later handed
		// back as the gallery's choice.
		Uri picked = pictureInGallery(edit, "avatar-bob.png");
		edit.findViewById(R.id.changeImage).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// A dialog button's click reaches its listener through the main looper, so the looper is
		// idled before the started gallery Intent is read.
		ShadowLooper.idleMainLooper();
		Intent gallery = Shadows.shadowOf(edit).getNextStartedActivity();
		// Feeds RESULT_OK with the picked Uri back to the editor as the gallery's answer.
		Shadows.shadowOf(edit).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picked));

		// The old avatar name is kept so the save can be shown to have replaced it with a
		// different, non-empty stored file.
		final String oldAvatar = server.users.get("alice").avatar;
		edit.findViewById(R.id.saveProfile).performClick();
		// waitForStarted returns the Intent started once saving finishes, which here opens the
		// user's profile.
		Intent profile = waitForStarted(edit);
		assertEquals(UserProfileActivity.class.getName(), profile.getComponent().getClassName());
		ShoutServer.UserRec alice = server.users.get("alice");
		// Accented and Polish letters are compared exactly, so any loss of encoding between the
		// form and the server fails here.
		assertEquals("Bakes crème brûlée.", alice.bio);
		assertEquals("Łódź", alice.location);
		assertEquals("Alice", alice.firstName);
		assertTrue(!alice.avatar.equals(oldAvatar) && server.files.get(alice.avatar).length > 0);
		// Saving also updates the in-memory authenticated user, not only the server record.
		assertEquals("Bakes crème brûlée.", UserAuthenticationManager.authenticatedUser.bio);
	}

	@Test
	public void anUprightGalleryPhotoStaysShownAsTheAvatar() throws Exception {
		signInAs("alice");
		EditUserAccountActivity edit = Robolectric.buildActivity(EditUserAccountActivity.class).setup().get();
		// turned by 90 degrees, which the back camera's 0 degrees cancels
		server.files.put("upright.jpg", Files.readAllBytes(turnedPhoto(File.createTempFile("upright", ".jpg")).toPath()));
		Intent choose = new Intent().setData(pictureInGallery(edit, "upright.jpg"));
		edit.findViewById(R.id.changeImage).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		Shadows.shadowOf(edit).receiveResult(Shadows.shadowOf(edit).getNextStartedActivity(), Activity.RESULT_OK, choose);
		// After the chosen photo loads, the thumbnail must hold a bitmap 8 pixels wide that has
		// not been recycled.
		Bitmap shown = ((BitmapDrawable) ((ImageView) edit.findViewById(R.id.userThumbnail)).getDrawable()).getBitmap();
		assertEquals(8, shown.getWidth());
		assertFalse(shown.isRecycled());
	}

	@Test
	public void aCameraPhotoIsShownWithoutWaitingFirst() throws Exception {
		signInAs("alice");
		EditUserAccountActivity edit = Robolectric.buildActivity(EditUserAccountActivity.class).setup().get();
		edit.findViewById(R.id.changeImage).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		ShadowLooper.idleMainLooper();
		Intent camera = Shadows.shadowOf(edit).getNextStartedActivity();
		Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// No camera app runs, so the test writes a picture into that output file itself and then
		// returns the result with null data, as a camera writing to EXTRA_OUTPUT does.
		Files.write(new File(output.getPath()).toPath(), server.files.get("avatar-bob.png"));
		long start = System.currentTimeMillis();
		Shadows.shadowOf(edit).receiveResult(camera, Activity.RESULT_OK, null);
		// Handling the camera result must take under 2900 ms, and the thumbnail's tag must be left
		// null.
		assertTrue(System.currentTimeMillis() - start < 2900);
		assertTrue(((ImageView) edit.findViewById(R.id.userThumbnail)).getTag() == null);
	}

	@Test
	public void anUnchangedAvatarIsNotSentAndARefusedSaveIsSaidAndChangesNothing() throws Exception {
		signInAs("alice");
		EditUserAccountActivity edit = Robolectric.buildActivity(EditUserAccountActivity.class).setup().get();
		// Removing the image and then saving must leave the stored avatar as avatar-alice.png, so
		// no avatar is uploaded when none was picked, while the location change is still saved.
		edit.findViewById(R.id.removeImage).performClick();
		((EditText) edit.findViewById(R.id.location)).setText("Seaside");
		edit.findViewById(R.id.saveProfile).performClick();
		waitForStarted(edit);
		assertEquals("Seaside", server.users.get("alice").location);
		assertEquals("avatar-alice.png", server.users.get("alice").avatar);

		// Clearing the server's API keys makes the next save fail. Its toast, the absence of a
		// started activity and the unchanged Seaside location show that a refused save changes
		// nothing.
		server.apiKeys.clear();
		EditUserAccountActivity refused = Robolectric.buildActivity(EditUserAccountActivity.class).setup().get();
		((EditText) refused.findViewById(R.id.location)).setText("Elsewhere");
		refused.findViewById(R.id.saveProfile).performClick();
		// The error toast appears only after the server answers, so it is waited for rather than
		// read at once.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "Sorry, there was a problem saving your Profile.".equals(ShadowToast.getTextOfLatestToast());
			}
		});
		assertNull(Shadows.shadowOf(refused).getNextStartedActivity());
		assertEquals("Seaside", server.users.get("alice").location);

		EditUserAccountActivity cancelled = Robolectric.buildActivity(EditUserAccountActivity.class).setup().get();
		// Cancel finishes the editor without sending anything.
		cancelled.findViewById(R.id.cancelProfile).performClick();
		assertTrue(cancelled.isFinishing());
	}
}
