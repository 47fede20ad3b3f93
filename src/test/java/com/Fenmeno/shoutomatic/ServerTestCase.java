/*
 * Gives every test a new ShoutServer and a signed-out app. JUnit runs startServer before each test
 * and stopServer after it. In between, subclasses put the app into a known state with signInAs,
 * record, pictureInGallery and turnedPhoto, and read or change the server's users, shouts, files
 * and keys directly through the shared server field. waitFor and waitForStarted poll the main
 * looper, because the app's network replies arrive there.
 */
package com.Fenmeno.shoutomatic;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Window;

import com.Fenmeno.shoutomatic.server.ShoutServer;
import com.actionbarsherlock.ActionBarSherlock;
import com.actionbarsherlock.internal.view.menu.MenuBuilder;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Starts a fresh replacement server for each test and points the app at it, signed out. */
public abstract class ServerTestCase {
	/**
	 * Recreated for each test, so data a test adds or removes never reaches the next one.
	 */
	protected ShoutServer server;

	@Before
	public void startServer() throws Exception {
		server = new ShoutServer();
		// The app reads this static URL for every request, so it must be set before any activity
		// is built; it is overwritten for each test.
		Constants.API_URL = server.baseURL();
		// Clears static sign-in state that an earlier test in the same process may have left
		// behind.
		UserAuthenticationManager.removeAPIKeyAndAuthenticatedUser();
		// Marks external storage as mounted so app code that checks for it will go on to write
		// recordings and pictures.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Signs a user of the server's data in the way MainActivity completes a sign-in. */
	protected User signInAs(String userID) throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The key is minted by the server for that user, so the app's follow-up requests are
		// accepted.
		main.fetchCurrentUserForAPIKey(server.newKey(server.users.get(userID)));
		// Sign-in counts as finished once MainActivity starts its next activity; that intent is
		// consumed and discarded here.
		waitForStarted(main);
		return UserAuthenticationManager.authenticatedUser;
	}

	/** Chooses an item of the activity's own options menu. */
	protected static void selectMenuItem(Activity activity, int menuItem) {
		// The menu is filled by the activity's own onCreatePanelMenu; an activity that does not
		// implement both listener interfaces fails with a ClassCastException.
		MenuBuilder menu = new MenuBuilder(activity);
		((ActionBarSherlock.OnCreatePanelMenuListener) activity).onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		((ActionBarSherlock.OnMenuItemSelectedListener) activity).onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(menuItem));
	}

	/** Records a take; the host has no microphone, so its bytes are written where the recorder writes. */
	protected String record(RecordShoutActivity record) throws Exception {
		record.findViewById(R.id.recordButton).performClick();
		// The output path is read from the shadow recorder after the start click, because the
		// activity sets it when recording begins.
		String output = Shadows.shadowOf(record.recorder).getOutputPath();
		// The bytes must be in place before stop is clicked, so whatever the stop handler does
		// with the file sees a real take.
		Files.write(new File(output).toPath(), server.files.get("tone.wav"));
		record.findViewById(R.id.stopRecording).performClick();
		return output;
	}

	/** Puts one of the server's image files into the device's gallery and gives its entry. */
	protected Uri pictureInGallery(Activity activity, String serverFile) throws Exception {
		// Only a display name is given; the content resolver assigns the file path, which is read
		// back from the DATA column.
		ContentValues entry = new ContentValues();
		entry.put(MediaStore.Images.Media.DISPLAY_NAME, serverFile);
		Uri picked = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, entry);
		Cursor row = activity.getContentResolver().query(picked, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
		row.moveToFirst();
		File picture = new File(row.getString(0));
		row.close();
		// The assigned path's directories may not exist yet, so they are created before the
		// server's bytes are written there.
		picture.getParentFile().mkdirs();
		Files.write(picture.toPath(), server.files.get(serverFile));
		return picked;
	}

	/** Writes a small JPEG whose EXIF says the camera was held turned by 90 degrees. */
	protected static File turnedPhoto(File file) throws Exception {
		// The image is a blank 8 by 6 pixel frame; the EXIF orientation tag is added after the
		// JPEG is written.
		ImageIO.write(new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB), "jpg", file);
		ExifInterface exif = new ExifInterface(file.getAbsolutePath());
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
		exif.saveAttributes();
		return file;
	}

	/** Runs the main looper until the condition holds, as the app's callbacks arrive there. */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		// Up to 200 rounds of idling, checking and a 25 ms sleep, so about five seconds of waiting
		// in all.
		for (int i = 0; i < 200; i++) {
			ShadowLooper.idleMainLooper();
			if (condition.call())
				return;
			Thread.sleep(25);
		}
		// One last check after the loop, so a condition that became true during the final sleep
		// still passes; otherwise the test fails with "timed out".
		assertTrue("timed out", condition.call());
	}

	/** Waits for the activity to start another one and returns that intent. */
	protected static Intent waitForStarted(final Activity activity) throws Exception {
		// A one-element array lets the anonymous Callable hand its result back to this method.
		final Intent[] started = new Intent[1];
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// getNextStartedActivity removes the intent it returns, so it is kept here as soon
				// as it is found.
				started[0] = Shadows.shadowOf(activity).getNextStartedActivity();
				return started[0] != null;
			}
		});
		return started[0];
	}
}
