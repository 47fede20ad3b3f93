/*
 * Runs the register, sign-in and sign-out flows end to end against the per-test server. signIn
 * clicks a button on MainActivity and consumes the intent it starts; submit builds that sign-in
 * screen separately from the intent and fills in its form. The screen's result is then handed back
 * to MainActivity with receiveResult, as the system would do, after which MainActivity is expected
 * to start TabsActivity. The remaining tests cover refusals: a wrong password opens PopupMessage,
 * and an empty field or a taken name leaves the server's user count at three.
 */
package com.Fenmeno.shoutomatic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.Fenmeno.shoutomatic.server.StartApp;
import com.Fenmeno.shoutomatic.util.Utilities;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SignInTest extends ServerTestCase {

	/** Fills in the form of a sign-in screen, presses its button and waits for it to finish. */
	private Intent submit(Intent started, Class<? extends LoginActivity> screen, String name, String password) throws Exception {
		// Building from the started intent gives the screen the same extras MainActivity sent.
		final LoginActivity activity = Robolectric.buildActivity(screen, started).setup().get();
		((EditText) activity.findViewById(R.id.userName)).setText(name);
		((EditText) activity.findViewById(R.id.password)).setText(password);
		activity.findViewById(R.id.signInButton).performClick();
		// Success finishes the screen, while a refusal starts another activity such as a popup;
		// either one ends the wait.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// peekNextStartedActivity leaves the intent in place for the caller to read.
				return activity.isFinishing() || Shadows.shadowOf(activity).peekNextStartedActivity() != null;
			}
		});
		// Null when the screen did not finish, for example after a refusal.
		return activity.isFinishing() ? Shadows.shadowOf(activity).getResultIntent() : null;
	}

	private TabsActivity signIn(MainActivity main, int button, Class<? extends LoginActivity> screen, String name, String password) throws Exception {
		main.findViewById(button).performClick();
		Intent started = Shadows.shadowOf(main).getNextStartedActivity();
		assertEquals(screen.getName(), started.getComponent().getClassName());
		Intent result = submit(started, screen, name, password);
		// The code is always RESULT_OK here, even when submit gave a null intent.
		Shadows.shadowOf(main).receiveResult(started, Activity.RESULT_OK, result);
		Intent next = waitForStarted(main);
		assertEquals(TabsActivity.class.getName(), next.getComponent().getClassName());
		// Passing the started intent gives TabsActivity whatever extras MainActivity put in it.
		return Robolectric.buildActivity(TabsActivity.class, next).setup().get();
	}

	@Test
	public void registerThenSignInLandsOnHomeWithTheWelcomeShout() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The register screen goes through the same helper because RegisterActivity is a
		// LoginActivity subclass.
		final TabsActivity tabs = signIn(main, R.id.register_button, RegisterActivity.class, "carol", "carol-pw");
		assertEquals("carol", UserAuthenticationManager.authenticatedUser.username);
		// The home tab's static list fills asynchronously; a newly registered user gets exactly
		// one shout.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return TabsActivity.HomeFragmentTab.mShouts != null && TabsActivity.HomeFragmentTab.mShouts.size() == 1;
			}
		});
		assertEquals(Utilities.WELCOME_SHOUT_ID, TabsActivity.HomeFragmentTab.mShouts.get(0).getShoutID());
		assertTrue(ShadowToast.showedToast("Set up your Profile and Link your Social Networks by selecting the menu"));
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return StartApp.shownText(tabs).contains("Welcome to Shouts!");
			}
		});

		// Signing out and back in with the same name and password shows that registration stored
		// the credentials on the server.
		UserAuthenticationManager.removeAPIKeyAndAuthenticatedUser();
		MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
		signIn(again, R.id.signInButton, LoginActivity.class, "carol", "carol-pw");
		assertEquals("carol", UserAuthenticationManager.authenticatedUser.username);
	}

	@Test
	public void wrongPasswordIsRefusedAndShownWithAWayBackToSignIn() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Same path as signIn, but it stops at the refusal instead of handing a result back.
		main.findViewById(R.id.signInButton).performClick();
		Intent started = Shadows.shadowOf(main).getNextStartedActivity();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, started).setup().get();
		((EditText) login.findViewById(R.id.userName)).setText("alice");
		((EditText) login.findViewById(R.id.password)).setText("wrong");
		login.findViewById(R.id.signInButton).performClick();
		// After the refusal the login screen starts the popup rather than finishing.
		Intent popup = waitForStarted(login);
		assertEquals(PopupMessage.class.getName(), popup.getComponent().getClassName());
		assertEquals("Wrong user name or password.", popup.getStringExtra("popup_message"));
		// A refused sign-in leaves no API key behind.
		assertNull(UserAuthenticationManager.apiKey);

		PopupMessage message = Robolectric.buildActivity(PopupMessage.class, popup).setup().get();
		assertTrue(StartApp.shownText(message).contains("Wrong user name or password."));
		// Closing the popup leads back to the login screen.
		message.findViewById(R.id.messageCloseButton).performClick();
		assertEquals(LoginActivity.class.getName(), Shadows.shadowOf(message).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void emptyFieldOrTakenNameIsNotSignedIn() throws Exception {
		RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		((EditText) register.findViewById(R.id.userName)).setText("dave");
		// With the password left empty, the check happens locally and the toast appears at once,
		// so no wait is needed; the server still has its three users.
		register.findViewById(R.id.signInButton).performClick();
		assertEquals("Please enter your user name and password.", ShadowToast.getTextOfLatestToast());
		assertEquals(3, server.users.size());

		((EditText) register.findViewById(R.id.userName)).setText("Alice");
		((EditText) register.findViewById(R.id.password)).setText("secret");
		register.findViewById(R.id.signInButton).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "That user name is taken.".equals(ShadowToast.getTextOfLatestToast());
			}
		});
		// The refused registration keeps the screen open and adds no user.
		assertTrue(!register.isFinishing() && server.users.size() == 3);
	}

	@Test
	public void signingOutFromOnesProfileReturnsToMainActivity() throws Exception {
		signInAs("alice");
		// A shouter_id equal to the signed-in user makes this the user's own profile, which is
		// where the sign-out button is clicked.
		Intent ownProfile = new Intent().putExtra("shouter_id", "alice");
		UserProfileActivity profile = Robolectric.buildActivity(UserProfileActivity.class, ownProfile).setup().get();
		profile.findViewById(R.id.signOutButton).performClick();
		assertNull(UserAuthenticationManager.apiKey);
		assertNull(UserAuthenticationManager.authenticatedUser);
		assertEquals(MainActivity.class.getName(), Shadows.shadowOf(profile).getNextStartedActivity().getComponent().getClassName());
	}
}
