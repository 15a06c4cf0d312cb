/*
 * Exercises the OverService overlay from outside: a handle that slides a panel open and closed, a
 * grid of launchable apps for picking favourites, a strip of favourite cells, and the list saved
 * to a file. Each test installs fake apps first, then calls startOverlay, which starts the service
 * the way MainActivity does and caches the overlay's views in fields. Gestures are sent as raw
 * MotionEvents, with real sleeps to make a drag slow and a looper idle so slide animations finish.
 * The assertions read the service's static fields and the saved file directly.
 */
package com.syterel.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.text.SpannableString;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OverServiceTest {
	/**
	 * Package names of the two fake apps installed with a launcher activity.
	 */
	private static final String MAIL = "com.example.mail";
	private static final String MAPS = "com.example.maps";

	private Application app;
	private ServiceController<OverService> service;
	/**
	 * Filled by startOverlay, so every test must call it before touching these views.
	 */
	private View overlay, scrollBtn, scrollBtn2, container, gridContainer;
	private GridView appGrid;
	/**
	 * The panel's x when slid fully shut. For example, on a screen 320 pixels wide it is 30 - 320
	 * = -290.
	 */
	private int parked;

	/**
	 * Runs before each test: two apps that can appear in the grid and one package with no launcher
	 * activity.
	 */
	@Before
	public void installApps() {
		app = RuntimeEnvironment.getApplication();
		install(MAIL, "Mail", true);
		install(MAPS, "Maps", true);
		install("com.example.library", "Library", false);
	}

	/**
	 * Registers a package with the given label; when launchable, it also adds a Main activity with
	 * a MAIN/LAUNCHER filter, so queries for launcher activities find it.
	 */
	private void install(String pkg, CharSequence label, boolean launchable) {
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		info.applicationInfo.nonLocalizedLabel = label;
		shadowOf(app.getPackageManager()).installPackage(info);
		if (launchable) {
			ComponentName main = new ComponentName(pkg, pkg + ".Main");
			IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
			filter.addCategory(Intent.CATEGORY_LAUNCHER);
			shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
			shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
		}
	}

	/**
	 * Undoes install in reverse: filter, then activity, then package.
	 */
	private void uninstall(String pkg) {
		ComponentName main = new ComponentName(pkg, pkg + ".Main");
		shadowOf(app.getPackageManager()).clearIntentFilterForActivity(main);
		shadowOf(app.getPackageManager()).removeActivity(main);
		shadowOf(app.getPackageManager()).removePackage(pkg);
	}

	/** Starts the overlay as MainActivity's toggle does. */
	private void startOverlay() {
		// The click turns the toggle on only while the stored state reads "F", which holds at the
		// start of a test and after service.destroy.
		Robolectric.buildActivity(MainActivity.class).setup().get().serviceToggleButton.performClick();
		// Only create is run; the service's start command is not delivered.
		service = Robolectric.buildService(OverService.class, shadowOf(app).getNextStartedService()).create();
		idle();
		overlay = OverService.favAppContainer.getRootView();
		scrollBtn = overlay.findViewById(R.id.scrollBtn);
		scrollBtn2 = overlay.findViewById(R.id.scrollBtn2);
		container = overlay.findViewById(R.id.container);
		gridContainer = overlay.findViewById(R.id.gridContainer);
		appGrid = (GridView) overlay.findViewById(R.id.appGrid);
		// screenSize is read only after the service has been created and the looper idled.
		parked = 30 - OverService.screenSize.x;
	}

	private static void idle() {
		// Advances the paused main looper's clock by one second, long enough in these tests for a
		// slide to finish.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	private static void touch(View v, int action, float x) {
		// Both down time and event time are 0 and y is 0, so only the action and x vary between
		// events.
		MotionEvent event = MotionEvent.obtain(0, 0, action, x, 0, 0);
		v.dispatchTouchEvent(event);
		event.recycle();
	}

	/** Drags a handle from one x to another, at least waitMs from down to up, and lets the slide run. */
	private static void drag(View handle, float from, float to, long waitMs) throws InterruptedException {
		touch(handle, MotionEvent.ACTION_DOWN, from);
		touch(handle, MotionEvent.ACTION_MOVE, to);
		Thread.sleep(waitMs);
		touch(handle, MotionEvent.ACTION_UP, to);
		idle();
	}

	private void open() throws InterruptedException {
		// A quick 100-pixel drag to the right, which the first test shows opens the panel.
		drag(scrollBtn, 0, 100, 0);
	}

	/** Taps the grid cell of pkg. */
	private void tapInGrid(String pkg) {
		idle();
		AppAdapter adapter = (AppAdapter) appGrid.getAdapter();
		for (int i = 0; i < appGrid.getChildCount(); i++) {
			if (adapter.getPackage(i).equals(pkg)) {
				appGrid.getChildAt(i).performClick();
				return;
			}
		}
		throw new AssertionError(pkg + " not in the grid");
	}

	/** Opens the panel, adds each app from the grid and confirms. */
	private void addFavourites(String... pkgs) throws InterruptedException {
		open();
		overlay.findViewById(R.id.appBtn).performClick();
		for (String pkg : pkgs) {
			tapInGrid(pkg);
		}
		overlay.findViewById(R.id.confirmBtn).performClick();
	}

	private static List<String> packages(List<AppInfo> list) {
		List<String> packages = new ArrayList<String>();
		for (AppInfo info : list) {
			packages.add(info.PackageName);
		}
		return packages;
	}

	private static List<String> favourites() {
		return packages(OverService.favAppList);
	}

	@SuppressWarnings("unchecked")
	private static List<String> saved() throws Exception {
		ObjectInputStream in = new ObjectInputStream(new FileInputStream(OverService.DATA_PATH));
		try {
			return packages((List<AppInfo>) in.readObject());
		} finally {
			in.close();
		}
	}

	/** The slide has ended with the panel hidden and the open handle shown. */
	private void assertClosed() {
		assertEquals(View.GONE, container.getVisibility());
		assertEquals(View.VISIBLE, scrollBtn.getVisibility());
	}

	/**
	 * The remove mark inside strip cell i, which is shown only while editing.
	 */
	private static View cross(int i) {
		return OverService.favAppContainer.getChildAt(i).findViewById(R.id.appcross);
	}

	@Test
	public void openHandleOpensOnAFastOrLongDragAndSlidesBackOtherwise() throws InterruptedException {
		// A down alone shows the panel at the parked x and hides the handle; the up, far and
		// quick, lets the panel slide fully open.
		startOverlay();
		touch(scrollBtn, MotionEvent.ACTION_DOWN, 0);
		assertEquals(View.GONE, scrollBtn.getVisibility());
		assertEquals(View.VISIBLE, container.getVisibility());
		assertEquals(parked, container.getX(), 0);
		touch(scrollBtn, MotionEvent.ACTION_UP, 100);
		idle();
		assertEquals(0, container.getX(), 0);
		assertEquals(View.VISIBLE, container.getVisibility());
		assertEquals(View.GONE, scrollBtn.getVisibility());

		// Restarting resets the overlay to closed for the slow-drag cases.
		service.destroy();
		startOverlay();
		// Slow and short: 20 pixels over 300 ms, so the panel slides back shut.
		drag(scrollBtn, 0, 20, 300);
		assertEquals(parked, container.getX(), 0);
		assertClosed();

		// Slow but long: 140 pixels over one second still opens it.
		drag(scrollBtn, 0, 140, 1000);
		assertEquals(0, container.getX(), 0);
		assertEquals(View.VISIBLE, container.getVisibility());
	}

	@Test
	public void closeHandleFlingAndATouchOnTheOverlayClose() throws InterruptedException {
		startOverlay();
		open();
		// A quick 100-pixel drag left on the closing handle shuts the panel.
		drag(scrollBtn2, 100, 0, 0);
		assertClosed();

		open();
		// A slow, short drag back leaves the panel open, and no list file exists yet.
		drag(scrollBtn2, 30, 0, 300);
		assertEquals(0, container.getX(), 0);
		assertFalse(new File(OverService.DATA_PATH).exists());
		// A slow 170-pixel drag closes it, and closing is what writes the list file.
		drag(scrollBtn2, 170, 0, 1200);
		assertClosed();
		assertTrue(new File(OverService.DATA_PATH).exists());

		open();
		// A touch outside the overlay window closes an open panel.
		touch(overlay, MotionEvent.ACTION_OUTSIDE, 0);
		idle();
		assertClosed();
	}

	@Test
	public void editAddsFromTheGridAndRemovesFromTheStrip() throws Exception {
		startOverlay();
		open();
		// The app button opens the grid and enters edit mode.
		overlay.findViewById(R.id.appBtn).performClick();
		assertEquals(View.VISIBLE, gridContainer.getVisibility());
		idle();
		List<String> grid = new ArrayList<String>();
		for (int i = 0; i < appGrid.getChildCount(); i++) {
			grid.add(((AppAdapter) appGrid.getAdapter()).getPackage(i));
		}
		assertTrue(grid.contains(MAIL));
		// Only packages with a launcher activity are listed.
		assertFalse(grid.contains("com.example.library"));

		tapInGrid(MAIL);
		tapInGrid(MAPS);
		// Each tap appends, so the order follows the taps.
		assertEquals(List.of(MAIL, MAPS), favourites());
		assertEquals(2, OverService.favAppContainer.getChildCount());
		assertEquals(View.VISIBLE, cross(0).getVisibility());
		tapInGrid(MAIL);
		// A repeated tap shows a toast and leaves the list at two.
		assertEquals("Already in Favourite List", ShadowToast.getTextOfLatestToast());
		assertEquals(2, favourites().size());

		// In edit mode, tapping a strip cell removes that favourite instead of launching it.
		OverService.favAppContainer.getChildAt(0).performClick();
		assertEquals(List.of(MAPS), favourites());
		assertEquals(1, OverService.favAppContainer.getChildCount());

		overlay.findViewById(R.id.confirmBtn).performClick();
		assertEquals(View.GONE, gridContainer.getVisibility());
		assertEquals(View.GONE, cross(0).getVisibility());
		// Confirm hides the grid and the remove marks and puts the service back in launch mode.
		assertTrue(OverService.execMode);

		overlay.findViewById(R.id.appBtn).performClick();
		tapInGrid(MAIL);
		// An outside touch while editing also ends edit mode and saves the list, here MAPS
		// followed by MAIL.
		touch(overlay, MotionEvent.ACTION_OUTSIDE, 0);
		assertEquals(View.GONE, gridContainer.getVisibility());
		assertTrue(OverService.execMode);
		assertEquals(List.of(MAPS, MAIL), saved());
	}

	@Test
	public void aFavouriteLaunchesItsAppAndClosesThePanel() throws InterruptedException {
		startOverlay();
		addFavourites(MAPS);

		// Out of edit mode, a strip tap starts the favourite's package and then slides the panel
		// shut.
		OverService.favAppContainer.getChildAt(0).performClick();
		Intent launched = shadowOf(app).getNextStartedActivity();
		assertEquals(MAPS, launched.getComponent().getPackageName());
		idle();
		assertClosed();
	}

	@Test
	public void favouritesLastAndGoneAppsAreDropped() throws Exception {
		startOverlay();
		addFavourites(MAIL, MAPS);
		assertEquals(List.of(MAIL, MAPS), saved());
		overlay.findViewById(R.id.appBtn).performClick();
		// Removes MAPS, at index 1, in edit mode just before the service is destroyed.
		OverService.favAppContainer.getChildAt(1).performClick();
		service.destroy();

		startOverlay();
		// The second start shows the list as it was left, without MAPS.
		assertEquals(List.of(MAIL), favourites());
		assertEquals(1, OverService.favAppContainer.getChildCount());
		addFavourites(MAPS);

		uninstall(MAIL);
		uninstall(MAPS);
		// After both apps are uninstalled, a down on the open handle is enough to drop them from
		// the list and the strip.
		touch(scrollBtn, MotionEvent.ACTION_DOWN, 0);
		assertTrue(favourites().isEmpty());
		assertEquals(0, OverService.favAppContainer.getChildCount());
	}

	@Test
	public void unreadableSavedListStartsEmpty() throws Exception {
		// Clearing the static list forces the service to load from the file, as a new process
		// would.
		OverService.favAppList = null; // as in a new process
		// Bytes that are not a serialized list, written to appInfo.dat in the files directory.
		FileOutputStream out = new FileOutputStream(app.getFilesDir() + "/appInfo.dat");
		out.write("not a saved list".getBytes());
		out.close();
		startOverlay();
		// A load failure gives a toast and an empty list, and the overlay is still attached.
		assertTrue(ShadowToast.showedToast("Failed to load data"));
		assertTrue(favourites().isEmpty());
		assertTrue(overlay.isAttachedToWindow());
	}

	@Test
	public void aStyledLabelIsAddedAsItsText() throws InterruptedException {
		install("com.example.news", new SpannableString("News"), true);
		startOverlay();
		addFavourites("com.example.news");
		// assertEquals against a String passes only if the label was stored as a String, not as
		// the SpannableString.
		assertEquals("News", OverService.favAppList.get(0).AppLabel);
	}

	@Test
	public void landscapeHidesHandleAndPanelUntilPortrait() throws InterruptedException {
		startOverlay();
		open();
		RuntimeEnvironment.setQualifiers("+land");
		// Called by hand after each qualifier change, so the service sees the new orientation.
		service.get().onConfigurationChanged(app.getResources().getConfiguration());
		assertEquals(View.GONE, scrollBtn.getVisibility());
		assertEquals(View.GONE, container.getVisibility());
		RuntimeEnvironment.setQualifiers("+port");
		service.get().onConfigurationChanged(app.getResources().getConfiguration());
		// Back in portrait the handle shows again; the panel itself is not checked.
		assertEquals(View.VISIBLE, scrollBtn.getVisibility());
	}
}
