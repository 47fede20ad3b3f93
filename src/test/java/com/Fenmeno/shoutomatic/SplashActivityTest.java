/*
 * Checks that SplashActivity starts MainActivity once its delay has passed.
 */
package com.Fenmeno.shoutomatic;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
	@Test
	public void splashHandsOnToMainActivity() throws Exception {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).create().start().resume().get();
		// The delay is set to zero after resume, then the loop polls up to 50 times at 100 ms
		// intervals for the started activity.
		splash.delay = 0;
		Intent next = null;
		for (int i = 0; i < 50 && next == null; i++) {
			Thread.sleep(100);
			ShadowLooper.idleMainLooper();
			next = Shadows.shadowOf(splash).getNextStartedActivity();
		}
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
	}
}
