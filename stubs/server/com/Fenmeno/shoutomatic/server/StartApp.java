/*
 * The host's part of a start: Robolectric stands in for a device. This starts the replacement
 * server, launches SplashActivity as the launcher would, and follows the app to the screen it
 * hands on to, printing each screen's name and the texts it shows. See README.
 */
package com.Fenmeno.shoutomatic.server;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.Fenmeno.shoutomatic.Constants;
import com.Fenmeno.shoutomatic.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() throws Exception {
		ShoutServer server = new ShoutServer();
		Constants.API_URL = server.baseURL();
		System.out.println("Replacement server: " + server.baseURL());
		Activity screen = Robolectric.buildActivity(SplashActivity.class).setup().get();
		show(screen);
		Intent next = null;
		while (next == null) {
			Thread.sleep(100);
			ShadowLooper.idleMainLooper();
			next = Shadows.shadowOf(screen).getNextStartedActivity();
		}
		show(Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get());
		server.stop();
	}

	private static void show(Activity screen) {
		System.out.println("== " + screen.getClass().getSimpleName());
		System.out.print(shownText(screen));
	}

	/** Everything the activity's shown text views and buttons say, one line each. */
	public static String shownText(Activity activity) {
		StringBuilder text = new StringBuilder();
		collect(activity.getWindow().getDecorView(), text);
		return text.toString();
	}

	private static void collect(View view, StringBuilder text) {
		if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0)
			text.append(((TextView) view).getText()).append('\n');
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), text);
		}
	}
}
