/*
 * Checks the app's launch path: the launch intent resolves to Hoe, which at first shows a
 * TransitionDrawable splash and an animated spinner and starts nothing, then finishes itself and
 * starts MainActivity.
 */
package com.syterel.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.TransitionDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HoeTest {

	@Test
	public void splashOpensMainActivityAfterItsWait() throws InterruptedException {
		Application app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// Proves that Hoe, not MainActivity, is the activity the package manager returns for this
		// package's launch intent.
		assertEquals(Hoe.class.getName(), launch.getComponent().getClassName());

		Hoe hoe = Robolectric.buildActivity(Hoe.class, launch).setup().get();
		assertTrue(hoe.splashImage.getDrawable() instanceof TransitionDrawable);
		assertNotNull(hoe.spinnerImage.getAnimation());
		// Nothing may be started while the splash is showing; the next activity is expected only
		// after the wait.
		assertNull(shadowOf(hoe).getNextStartedActivity());

		// Polls up to 100 times with 100 ms real sleeps, so about ten seconds at most, and stops
		// as soon as Hoe is finishing.
		for (int i = 0; i < 100 && !hoe.isFinishing(); i++) {
			Thread.sleep(100);
		}
		assertTrue(hoe.isFinishing());
		Intent next = shadowOf(hoe).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
	}
}
