package com.Fenmeno.shoutomatic;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.Fenmeno.shoutomatic.server.ShoutServer;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

/** Starts a fresh replacement server for each test and points the app at it, signed out. */
public abstract class ServerTestCase {
	protected ShoutServer server;

	@Before
	public void startServer() throws Exception {
		server = new ShoutServer();
		Constants.API_URL = server.baseURL();
		UserAuthenticationManager.removeAPIKeyAndAuthenticatedUser();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Signs a user of the server's data in the way MainActivity completes a sign-in. */
	protected User signInAs(String userID) throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.fetchCurrentUserForAPIKey(server.newKey(server.users.get(userID)));
		waitForStarted(main);
		return UserAuthenticationManager.authenticatedUser;
	}

	/** Runs the main looper until the condition holds, as the app's callbacks arrive there. */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 200; i++) {
			ShadowLooper.idleMainLooper();
			if (condition.call())
				return;
			Thread.sleep(25);
		}
		assertTrue("timed out", condition.call());
	}

	/** Waits for the activity to start another one and returns that intent. */
	protected static Intent waitForStarted(final Activity activity) throws Exception {
		final Intent[] started = new Intent[1];
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				started[0] = Shadows.shadowOf(activity).getNextStartedActivity();
				return started[0] != null;
			}
		});
		return started[0];
	}
}
