/*
 * Runs the recorder, the compose screen and the related draft, sharing and pending screens under
 * Robolectric against the inherited ShoutServer. The tests check what a published shout stores on
 * the server and what a failed or abandoned one leaves behind. recordAndGoOn records through the
 * inherited record helper, previews with a registered media duration and moves on to
 * SaveShoutActivity. publish then sets a title and waits until the server holds a shout of that
 * name. Drafts travel between screens as a TempShout parcelable under temp_shout, and a failed
 * upload ends up in the Pending Shouts shared preferences that pendingShouts reads.
 */
package com.Fenmeno.shoutomatic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.Fenmeno.shoutomatic.server.ShoutServer;
import com.Fenmeno.shoutomatic.server.StartApp;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RecordPublishTest extends ServerTestCase {

	/**
	 * Records from a RecordShoutActivity built with the given extras and returns the Intent that
	 * opens SaveShoutActivity, so callers keep reply or direct extras through the record step.
	 */
	private Intent recordAndGoOn(Intent extras) throws Exception {
		RecordShoutActivity record = Robolectric.buildActivity(RecordShoutActivity.class, extras).setup().get();
		String output = record(record);
		// The path must lie under a pending_shouts directory, start with Shout and end in .3gp. It
		// is also the assertion message, so a mismatch shows the actual path.
		assertTrue(output, output.matches(".*/pending_shouts/Shout.*\\.3gp"));
		// The recorder's maximum duration must be 90 seconds, that is 90000 ms.
		assertEquals(90 * 1000, Shadows.shadowOf(record.recorder).getMaxDuration());
		// ShadowMediaPlayer can only play a data source that has media info registered, so a 1500
		// ms entry is added for the recorded path before preview.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(output), new ShadowMediaPlayer.MediaInfo(1500, 0));
		record.findViewById(R.id.previewButton).performClick();
		// Idling the main looper lets the preview's queued player steps run before isPlaying is
		// checked. On failure the message shows the activity's player state and the latest toast.
		ShadowLooper.idleMainLooper();
		assertTrue(record.mediaPlayerState + " " + ShadowToast.getTextOfLatestToast(), record.mediaPlayer.isPlaying());
		selectMenuItem(record, R.id.shout_next);
		Intent save = Shadows.shadowOf(record).getNextStartedActivity();
		assertEquals(SaveShoutActivity.class.getName(), save.getComponent().getClassName());
		return save;
	}

	/**
	 * Builds the compose screen from the given Intent, sets the title and publishes, returning
	 * only once a server shout carries that title. Titles must differ within a test for the wait
	 * to refer to this publish.
	 */
	private void publish(Intent save, final String title) throws Exception {
		SaveShoutActivity compose = Robolectric.buildActivity(SaveShoutActivity.class, save).setup().get();
		((EditText) compose.findViewById(R.id.shoutTitle)).setText(title);
		selectMenuItem(compose, R.id.publish);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shoutNamed(title) != null;
			}
		});
	}

	/**
	 * Scans all server shouts in order and returns the first whose name matches, or null when none
	 * does. It reads shout.name unguarded, so every stored shout needs a name.
	 */
	private ShoutServer.ShoutRec shoutNamed(String name) {
		for (ShoutServer.ShoutRec shout : server.shouts) {
			if (shout.name.equals(name))
				return shout;
		}
		return null;
	}

	@Test
	public void nextNeedsARecordingAndTheTitleTellsDirectAndReplyApart() throws Exception {
		signInAs("alice");
		RecordShoutActivity record = Robolectric.buildActivity(RecordShoutActivity.class).setup().get();
		record.findViewById(R.id.previewButton).performClick();
		// Preview with nothing recorded must not report a recording in progress.
		assertFalse(ShadowToast.showedToast("Recording in progress!"));
		// Next without a recording must show a toast and start no activity.
		selectMenuItem(record, R.id.shout_next);
		assertEquals("Please record a Shout first!", ShadowToast.getTextOfLatestToast());
		assertEquals(null, Shadows.shadowOf(record).getNextStartedActivity());
		// The title tells a Direct Shout, given by targetIdentifier, from a Shout-Back, given by
		// replyIdentifier.
		assertEquals("Record a Direct Shout", Robolectric.buildActivity(RecordShoutActivity.class,
				new Intent().putExtra("targetIdentifier", "bob")).setup().get().getTitle().toString());
		assertEquals("Record a Shout-Back", Robolectric.buildActivity(RecordShoutActivity.class,
				new Intent().putExtra("replyIdentifier", "s-bob-1")).setup().get().getTitle().toString());
	}

	@Test
	public void publishingWithPicturePlaceAndLinkReachesTheServerAndTheStreams() throws Exception {
		signInAs("alice");
		android.location.Location here = new android.location.Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(48.8566);
		here.setLongitude(2.3522);
		// A GPS fix in Paris is simulated on the shadow LocationManager, so the map can open at
		// the device's position.
		Shadows.shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);

		Intent save = recordAndGoOn(new Intent());
		SaveShoutActivity compose = Robolectric.buildActivity(SaveShoutActivity.class, save).setup().get();
		((EditText) compose.findViewById(R.id.shoutTitle)).setText("Paris at noon");
		// "Paris at noon" has 13 characters, and the compose screen's shown text must contain 13
		// after it is typed.
		assertTrue(StartApp.shownText(compose).contains("13"));

		// a picture in the gallery
		Uri picked = pictureInGallery(compose, "harbour.png");
		// cameraButton opens the picture choices and buttonLoadPicture starts the gallery, whose
		// result brings back the picked Uri; buttonSaveImage then keeps it for the shout.
		compose.findViewById(R.id.cameraButton).performClick();
		compose.findViewById(R.id.buttonLoadPicture).performClick();
		Intent gallery = Shadows.shadowOf(compose).getNextStartedActivity();
		Shadows.shadowOf(compose).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picked));
		compose.findViewById(R.id.buttonSaveImage).performClick();

		// a place: the map opens at the device's fix; a drag moves the marker, Save Location keeps it
		compose.findViewById(R.id.locationButton).performClick();
		GoogleMap map = ((SupportMapFragment) compose.getSupportFragmentManager().findFragmentById(R.id.save_shout_map)).getMap();
		assertEquals(48.8566, map.getCameraPosition().target.latitude, 1e-6);
		// Moving the camera to 48.86, 2.35 before the touch gives the map a new centre, and after
		// the ACTION_UP the single marker must sit at that latitude.
		map.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(new LatLng(48.86, 2.35), 15f, 0f, 0f)));
		android.view.View wrapper = (android.view.View) ((SupportMapFragment) compose.getSupportFragmentManager().findFragmentById(R.id.save_shout_map)).getView().getParent();
		long t = SystemClock.uptimeMillis();
		// Both events share one downTime and are 250 ms and 50 pixels apart on each axis, which
		// makes a drag on the view that wraps the map fragment.
		wrapper.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		SystemClock.sleep(250);
		wrapper.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 60, 60, 0));
		assertEquals(48.86, map.getMarkers().get(0).getPosition().latitude, 1e-6);
		compose.findViewById(R.id.buttonSaveLocation).performClick();

		// a link
		compose.findViewById(R.id.urlButton).performClick();
		((EditText) compose.findViewById(R.id.postShoutURL)).setText("paris.example/noon");
		compose.findViewById(R.id.postShoutURLDoneButton).performClick();

		selectMenuItem(compose, R.id.publish);
		// Publishing opens TabsActivity at once, and the upload is only waited for afterwards, so
		// publishing does not hold the screen until the server answers.
		assertEquals(TabsActivity.class.getName(), Shadows.shadowOf(compose).getNextStartedActivity().getComponent().getClassName());
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shoutNamed("Paris at noon") != null;
			}
		});
		ShoutServer.ShoutRec shout = shoutNamed("Paris at noon");
		assertNotNull(shout.image);
		assertEquals(48.86, shout.latitude, 1e-6);
		assertEquals("http://paris.example/noon", shout.redirectURL);
		assertEquals("redirect-alice", shout.redirectID);
		// The uploaded audio must exist on the server and be non-empty.
		assertTrue(server.files.get(shout.audio).length > 0);

		final MyShoutsActivity own = Robolectric.buildActivity(MyShoutsActivity.class, new Intent().putExtra("shouter_id", "alice")).setup().get();
		// alice's stream must reach two shouts with the new one at index 0, and once published the
		// shout must no longer be in the pending preference.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return own.myShoutStreamFragment.getListAdapter().getCount() == 2;
			}
		});
		assertEquals("Paris at noon", ((Shout) own.myShoutStreamFragment.getListAdapter().getItem(0)).getShoutName());
		assertFalse(pendingShouts().contains("Paris at noon"));
	}

	/**
	 * Returns the raw Pending Shouts preference string, or an empty string when nothing has been
	 * stored, so contains checks also work when nothing is pending.
	 */
	private static String pendingShouts() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("Pending Shouts", 0).getString("Pending Shouts", "");
	}

	@Test
	public void aReplyReachesItsParentAndADirectShoutItsTarget() throws Exception {
		signInAs("alice");
		// The reply extra survives record and compose and arrives as replyTo; the direct extra
		// arrives as type d with bob as target.
		publish(recordAndGoOn(new Intent().putExtra("replyIdentifier", "s-bob-1")), "Fresh bread, yes!");
		assertEquals("s-bob-1", shoutNamed("Fresh bread, yes!").replyTo);
		publish(recordAndGoOn(new Intent().putExtra("targetIdentifier", "bob")), "Just for you");
		ShoutServer.ShoutRec direct = shoutNamed("Just for you");
		assertEquals("d", direct.type);
		assertEquals("bob", direct.target);
	}

	@Test
	public void backKeepsTheDraftAndAFailedPublishIsPending() throws Exception {
		signInAs("alice");
		Intent save = recordAndGoOn(new Intent().putExtra("targetIdentifier", "bob"));
		SaveShoutActivity compose = Robolectric.buildActivity(SaveShoutActivity.class, save).setup().get();
		((EditText) compose.findViewById(R.id.shoutTitle)).setText("Draft title");
		// Going back starts the recorder again and carries the draft and the direct target with
		// it.
		compose.goBack();
		Intent back = Shadows.shadowOf(compose).getNextStartedActivity();
		// The Intent is written to a Parcel and read back so the draft is checked after real
		// marshalling. The extras class loader is set to TempShout's so the custom type can be
		// found when the extras are unparcelled.
		android.os.Parcel parcel = android.os.Parcel.obtain();
		back.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		back = Intent.CREATOR.createFromParcel(parcel);
		back.setExtrasClassLoader(TempShout.class.getClassLoader());
		assertEquals("bob", back.getStringExtra("targetIdentifier"));
		TempShout draft = back.getParcelableExtra("temp_shout");
		assertEquals("Draft title", draft.name);
		// A recorder built from the returned Intent keeps the Direct Shout title because
		// targetIdentifier survived the round trip.
		RecordShoutActivity again = Robolectric.buildActivity(RecordShoutActivity.class, back).setup().get();
		assertEquals("Record a Direct Shout", again.getTitle().toString());

		// the server refuses a shout whose recording is gone
		TempShout lost = new TempShout();
		lost.name = "Lost take";
		lost.audioFileName = "missing.3gp";
		lost.location = new android.location.Location(LocationManager.GPS_PROVIDER);
		// postShout is called directly with the draft. The draft must appear in the Pending Shouts
		// preference while no server shout of that name exists.
		TempShout.postShout(compose, lost);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return pendingShouts().contains("Lost take");
			}
		});
		assertEquals(null, shoutNamed("Lost take"));
		final PendingShoutActivity pending = Robolectric.buildActivity(PendingShoutActivity.class).setup().get();
		assertEquals(1, pending.getListAdapter().getCount());
		assertTrue(StartApp.shownText(pending).contains("Lost take"));
		// The pending row's flags match the draft: no link and no reply, so those are INVISIBLE,
		// but it has a location, so locationIsActive is VISIBLE.
		View row = pending.getListView().getChildAt(0);
		assertEquals(View.INVISIBLE, row.findViewById(R.id.shoutURLIsActive).getVisibility());
		assertEquals(View.INVISIBLE, row.findViewById(R.id.shoutReplyIsActive).getVisibility());
		assertEquals(View.VISIBLE, row.findViewById(R.id.locationIsActive).getVisibility());
	}

	@Test
	public void afterLeavingTheRecorderStopAndPreviewStillWork() throws Exception {
		signInAs("alice");
		ActivityController<RecordShoutActivity> recording = Robolectric.buildActivity(RecordShoutActivity.class).setup();
		recording.get().findViewById(R.id.recordButton).performClick();
		// Pausing and resuming mid-recording must not stop the stop button from working, and
		// afterwards the record button is shown again.
		recording.pause().resume();
		recording.get().findViewById(R.id.stopRecording).performClick();
		assertEquals(View.VISIBLE, recording.get().findViewById(R.id.recordButton).getVisibility());

		TempShout draft = new TempShout();
		// A new TempShout's default audioFileName places a real audio file in the pending_shouts
		// directory of external storage. Media info is registered for it, so preview of a saved
		// draft can play after a pause and resume.
		File audio = new File(Environment.getExternalStorageDirectory(), "pending_shouts/" + draft.audioFileName);
		audio.getParentFile().mkdirs();
		Files.write(audio.toPath(), server.files.get("tone.wav"));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(audio.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(1500, 0));
		ActivityController<RecordShoutActivity> saved = Robolectric.buildActivity(RecordShoutActivity.class, new Intent().putExtra("temp_shout", draft)).setup();
		saved.pause().resume();
		saved.get().findViewById(R.id.previewButton).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(saved.get().mediaPlayer.isPlaying());
	}

	@Test
	public void socialSharingListsTheUsersShareTargetsAndCancelReturnsTheDraft() throws Exception {
		signInAs("alice");
		TempShout draft = new TempShout();
		draft.name = "Shared draft";
		ActivityController<SocialSharingActivity> sharingController = Robolectric.buildActivity(SocialSharingActivity.class, new Intent().putExtra("temp_shout", draft)).setup();
		SocialSharingActivity sharing = sharingController.get();
		// Two share targets are listed, and the count is checked again after pause and resume so
		// that resuming does not add them a second time.
		assertEquals(2, sharing.getListAdapter().getCount());
		sharingController.pause().resume();
		assertEquals(2, sharing.getListAdapter().getCount());
		String shown = StartApp.shownText(sharing);
		// The shown text must include My Wall, @alice and not sharing; on failure the whole text
		// is the message.
		assertTrue(shown, shown.contains("My Wall") && shown.contains("@alice") && shown.contains("not sharing"));
		sharing.findViewById(R.id.buttonCancelChanges).performClick();
		// Cancel returns RESULT_CANCELED together with the unchanged draft under temp_shout.
		assertEquals(Activity.RESULT_CANCELED, Shadows.shadowOf(sharing).getResultCode());
		assertEquals("Shared draft", ((TempShout) Shadows.shadowOf(sharing).getResultIntent().getParcelableExtra("temp_shout")).name);
	}

	@Test
	public void aTurnedCameraPhotoIsShownAtOnceAndStaysShown() throws Exception {
		signInAs("alice");
		// A capture activity with an ACTION_IMAGE_CAPTURE filter in the default category is
		// registered with the shadow package manager, so the camera Intent has an activity to
		// resolve to.
		ComponentName camera = new ComponentName("org.example.camera", "org.example.camera.Capture");
		IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
		capture.addCategory(Intent.CATEGORY_DEFAULT);
		Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(camera);
		Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(camera, capture);
		SaveShoutActivity compose = Robolectric.buildActivity(SaveShoutActivity.class, recordAndGoOn(new Intent())).setup().get();
		compose.findViewById(R.id.cameraButton).performClick();
		compose.findViewById(R.id.buttonOpenCamera).performClick();
		Intent shot = Shadows.shadowOf(compose).getNextStartedActivity();
		// turnedPhoto writes a test photo into the output file the camera Intent named, and the
		// result then arrives with null data, as from a camera writing to EXTRA_OUTPUT.
		turnedPhoto(new File(((Uri) shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
		long start = System.currentTimeMillis();
		Shadows.shadowOf(compose).receiveResult(shot, Activity.RESULT_OK, null);
		// The result must be handled in under 1500 ms and leave an unrecycled bitmap in the shout
		// thumbnail.
		assertTrue(System.currentTimeMillis() - start < 1500);
		Bitmap shown = ((BitmapDrawable) ((ImageView) compose.findViewById(R.id.shoutPictureThumbnail)).getDrawable()).getBitmap();
		assertFalse(shown.isRecycled());
	}

	@Test
	public void aPlaceCanBeChosenWithoutADeviceFix() throws Exception {
		signInAs("alice");
		// No location is simulated in this test, so there is no device fix; a draft with a real
		// audio file is composed directly.
		TempShout draft = new TempShout();
		File audio = new File(Environment.getExternalStorageDirectory(), "pending_shouts/" + draft.audioFileName);
		audio.getParentFile().mkdirs();
		Files.write(audio.toPath(), server.files.get("tone.wav"));
		SaveShoutActivity compose = Robolectric.buildActivity(SaveShoutActivity.class, new Intent().putExtra("temp_shout", draft)).setup().get();
		((EditText) compose.findViewById(R.id.shoutTitle)).setText("Somewhere");
		compose.findViewById(R.id.locationButton).performClick();
		compose.findViewById(R.id.buttonSaveLocation).performClick();
		selectMenuItem(compose, R.id.publish);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shoutNamed("Somewhere") != null;
			}
		});
		// Saving a place with no fix and no map movement stores Constants.DEFAULT_LAT as the
		// shout's latitude.
		assertEquals(Constants.DEFAULT_LAT, shoutNamed("Somewhere").latitude, 1e-6);
	}
}
