/*
 * Drives MainActivity's toggle through a full on and off cycle and checks the effects at each
 * step. Turning it on must start OverService, store "T" and, once the service is created, attach
 * an overlay and show a toast. Turning it off must stop the service, and only destroying it makes
 * the state "F". After each half, a fresh MainActivity shows that the toggle restores its state
 * from the preferences.
 */
package com.syterel.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void toggleStartsAndStopsTheOverlay() {
		Application app = RuntimeEnvironment.getApplication();
		SharedPreferences pref = app.getSharedPreferences("MyPref", Context.MODE_PRIVATE);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Preferences start empty, so the "F" default leaves the toggle unchecked and the first
		// click turns it on.
		assertFalse(main.serviceToggleButton.isChecked());

		main.serviceToggleButton.performClick();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(OverService.class.getName(), started.getComponent().getClassName());
		// The commit happens before startService, so the stored "T" can already be read right
		// after the click.
		assertEquals("T", pref.getString("state", null));
		// The click only records the start intent, so the service is created here from that same
		// intent.
		ServiceController<OverService> service = Robolectric.buildService(OverService.class, started).create();
		// Runs work the service posted to the main looper, so the overlay is attached before it is
		// checked.
		shadowOf(Looper.getMainLooper()).idle();
		View overlay = OverService.favAppContainer.getRootView();
		assertTrue(overlay.isAttachedToWindow());
		assertEquals(View.VISIBLE, overlay.findViewById(R.id.scrollBtn).getVisibility());
		assertEquals("Application started", ShadowToast.getTextOfLatestToast());
		// A new activity reads "T" back and opens with the toggle checked.
		assertTrue(Robolectric.buildActivity(MainActivity.class).setup().get().serviceToggleButton.isChecked());

		main.serviceToggleButton.performClick();
		assertEquals(started.getComponent(), shadowOf(app).getNextStoppedService().getComponent());
		// The off branch of the toggle only calls stopService, so the service is destroyed here by
		// hand to run its teardown.
		service.destroy();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(overlay.isAttachedToWindow());
		// "F" appears only after destroy, which shows the service's teardown writes it, not the
		// toggle.
		assertEquals("F", pref.getString("state", null));
		assertFalse(Robolectric.buildActivity(MainActivity.class).setup().get().serviceToggleButton.isChecked());
	}
}
