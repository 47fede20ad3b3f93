/*
 * Checks the crash-report round trip. An uncaught exception and an explicitly saved error each
 * write a file to Constants.ERROR_LOG_PATH. The owner's profile then offers them to
 * ReportActivity, which sends them to the test server and deletes the files. A report the server
 * refuses stays on disk. Every test first empties the directory, so file counts start at zero.
 */
package com.Fenmeno.shoutomatic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.Fenmeno.shoutomatic.excepthandler.DefaultExceptionHandler;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CrashReportTest extends ServerTestCase {

	/**
	 * listFiles gives null when the directory is missing, and this turns that into an empty array.
	 */
	private static File[] reports() {
		File[] files = new File(Constants.ERROR_LOG_PATH).listFiles();
		return files != null ? files : new File[0];
	}

	/**
	 * Signs in as the profile's owner, because the reports button shows only on one's own profile
	 * and only while files exist. The button's click then opens ReportActivity.
	 */
	private Intent sendReportsFromOwnProfile() throws Exception {
		signInAs("alice");
		UserProfileActivity own = Robolectric.buildActivity(UserProfileActivity.class, new Intent().putExtra("shouter_id", "alice")).setup().get();
		assertEquals(View.VISIBLE, own.findViewById(R.id.reportsButton).getVisibility());
		own.findViewById(R.id.reportsButton).performClick();
		Intent reports = Shadows.shadowOf(own).getNextStartedActivity();
		assertEquals(ReportActivity.class.getName(), reports.getComponent().getClassName());
		return reports;
	}

	@Test
	public void aCrashAndAnErrorAreSavedThenSentAndDeleted() throws Exception {
		for (File old : reports())
			old.delete();
		// A recording handler replaces the default here. The app installs its own handler during
		// startup and keeps this one as the next handler, which is how the crash reaches handedOn.
		final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		final Throwable[] handedOn = new Throwable[1];
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			public void uncaughtException(Thread t, Throwable e) {
				handedOn[0] = e;
			}
		});
		try {
			SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).create().get();
			// A zero delay makes the splash screen move on at once, so its startup, including the
			// handler setup, finishes before the crash is raised.
			splash.delay = 0;
			waitForStarted(splash);
			IllegalStateException crash = new IllegalStateException("boom");
			Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
			// The crash must be passed on to the earlier handler after it has been saved.
			assertEquals(crash, handedOn[0]);
		} finally {
			// The default handler is restored even when an assertion fails, so other tests are not
			// affected.
			Thread.setDefaultUncaughtExceptionHandler(previous);
		}
		DefaultExceptionHandler.saveErrorMessage("Recorder", "It broke");
		File[] saved = reports();
		// One file is expected from the crash and one from saveErrorMessage.
		assertEquals(2, saved.length);
		for (File report : saved) {
			assertTrue(report.getName(), report.getName().matches("SoMError-1\\.18-\\d+\\.stacktrace"));
			List<String> lines = Files.readAllLines(report.toPath());
			// Every report starts with the device model line.
			assertEquals(Constants.PHONE_MODEL, lines.get(0));
		}

		final ReportActivity sending = Robolectric.buildActivity(ReportActivity.class, sendReportsFromOwnProfile()).setup().get();
		Intent back = waitForStarted(sending);
		assertEquals(UserProfileActivity.class.getName(), back.getComponent().getClassName());
		assertEquals("All reports were submitted!", ShadowToast.getTextOfLatestToast());
		assertEquals(2, server.errorReports.size());
		assertTrue(server.errorReports.toString(), server.errorReports.toString().contains("boom"));
		// A report is deleted only after the server accepts it, so none are left.
		assertEquals(0, reports().length);
	}

	@Test
	public void aReportTheServerRefusesStays() throws Exception {
		for (File old : reports())
			old.delete();
		// The directory may not exist yet after the cleanup, so it is created before the empty
		// file.
		new File(Constants.ERROR_LOG_PATH).mkdirs();
		File empty = new File(Constants.ERROR_LOG_PATH, "SoMError-1.18-7.stacktrace");
		empty.createNewFile();
		final ReportActivity sending = Robolectric.buildActivity(ReportActivity.class, sendReportsFromOwnProfile()).setup().get();
		waitForStarted(sending);
		assertTrue(ShadowToast.showedToast("We were unable to send report!"));
		// The refused file is still the only report, and the server stored nothing.
		assertEquals(Arrays.asList(empty), Arrays.asList(reports()));
		assertEquals(0, server.errorReports.size());
	}
}
