/*
 * Runs a floating panel over other apps. On creation it loads saved favourites and adds an overlay
 * window holding a narrow handle and a full-width container. It also fills a grid with every
 * installed package that has a launch intent. Dragging a handle moves the container sideways; on
 * release, speed or position decides whether cAnim slides it open to x 0 or back to
 * -screenSize.x+30. animBack then sets visibility from opened. Static fields let both adapters
 * reach the shared favourites list, mode flags and animator.
 */
package com.syterel.launcher;

import android.animation.Animator;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.IBinder;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

public class OverService extends Service {

	float diffX;
	private WindowManager wm;
	private View myView;
	private WindowManager.LayoutParams params;
	static boolean isServiceRunning = false;
	static ViewPropertyAnimator cAnim;
	static public String DATA_PATH;
	static ArrayList<AppInfo> favAppList;
	protected int id = 0;
	Button scrollButton;
	LinearLayout containerLayout;
	static LinearLayout favAppContainer;
	static boolean opened;
	static boolean execMode;
	Animation animate, zoom;
	static Animation animateback;
	Animator.AnimatorListener animBack;
	float oldX;
	long startT;
	float _xDelta, _xxDelta;
	static Point screenSize;
	static float density;
	static HorAppAdapter listadap;
	Display display;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		opened = false;
		execMode = true;
		// DATA_PATH must be set before loadData runs, since loadData reads this file.
		DATA_PATH = getFilesDir() + "/appInfo.dat";
		isServiceRunning = true;
		// Runs before the favourites adapter is built, because that adapter keeps this very list
		// object.
		loadData();
		Toast.makeText(getBaseContext(), "Application started", Toast.LENGTH_LONG).show();
		// Not focusable and not touch-modal, so touches outside the window reach the apps below,
		// while FLAG_WATCH_OUTSIDE_TOUCH still reports them to the root view's touch listener.
		params = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, 
				WindowManager.LayoutParams.WRAP_CONTENT, 
				WindowManager.LayoutParams.TYPE_PHONE, 
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, 
				PixelFormat.RGBA_8888);
		params.gravity = Gravity.TOP | Gravity.LEFT;
		params.verticalMargin = 0.2f;
		wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		display = wm.getDefaultDisplay();
		density = getResources().getDisplayMetrics().density;
		screenSize = new Point();
		display.getSize(screenSize);

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		myView = inflater.inflate(R.layout.over_button, null);

		wm.addView(myView, params);

		animate = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.translate);
		animateback = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.translateback);
		zoom = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.zoom);
		// Container spans the full screen width and is 60 dp high, matching the favourite item
		// height.
		LinearLayout.LayoutParams params2=new LinearLayout.LayoutParams(screenSize.x, (int)(60* density));
		scrollButton = (Button) myView.findViewById(R.id.scrollBtn);
		Button scrollButton2 = (Button) myView.findViewById(R.id.scrollBtn2);
		containerLayout = (LinearLayout) myView.findViewById(R.id.container);
		containerLayout.setLayoutParams(params2);
		final GridView appGrid = (GridView) myView.findViewById(R.id.appGrid);//grid containing installed apps
		final LinearLayout gridContainer = (LinearLayout) myView.findViewById(R.id.gridContainer);
		favAppContainer = (LinearLayout) myView.findViewById(R.id.favAppContainer);
		Button appBtn = (Button) myView.findViewById(R.id.appBtn);
		Button confirmBtn = (Button) myView.findViewById(R.id.confirmBtn);

		// Animator set listener for view object
		animBack = new Animator.AnimatorListener() {

			public void onAnimationStart(Animator animation) {

			}

			public void onAnimationRepeat(Animator animation) {

			}

			// Runs after each cAnim slide, using the opened value set before the slide; a close
			// that happens in edit mode also leaves edit mode and saves.
			public void onAnimationEnd(Animator animation) {
				if (!opened) {
					containerLayout.setVisibility(View.GONE);
					scrollButton.setVisibility(View.VISIBLE);
					if (!execMode) {
						gridContainer.setVisibility(View.GONE);
						execMode = true;
						saveData();
						listadap.refreshView(favAppContainer);
					}
				} else {
					containerLayout.setVisibility(View.VISIBLE);
					scrollButton.setVisibility(View.GONE);
				}
			}

			public void onAnimationCancel(Animator animation) {

			}
		};

		// One animator is shared by both handles, the root touch listener and HorAppAdapter, so
		// all of them end in animBack.
		cAnim = containerLayout.animate();
		cAnim.setListener(animBack);

		PackageManager pm = getPackageManager();
		List<PackageInfo> lis=pm.getInstalledPackages(0);
		List<ApplicationInfo> applist = new ArrayList<ApplicationInfo>();
		for(PackageInfo p:lis){
			// Only packages with a launch intent are listed, so every grid cell can later be
			// started.
			if (pm.getLaunchIntentForPackage(p.packageName)!= null) {
				applist.add(p.applicationInfo);
			}
		}
		AppAdapter gridadap = new AppAdapter(getApplicationContext(), R.layout.app_grid, applist);
		listadap = new HorAppAdapter(getBaseContext(), R.layout.fav_app_list, favAppList);
		listadap.refreshView(favAppContainer);
		appGrid.setAdapter(gridadap);

		scrollButton.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					oldX = event.getRawX();
					startT = System.currentTimeMillis();
					// On each touch-down, favourites whose package no longer has a launch intent
					// are dropped; i-- keeps the index on the element that shifted into the
					// removed slot.
					for (int i = 0; i < favAppList.size(); i++) {
						if (listadap.getLaunchIntent(i) == null) {
							favAppList.remove(i);
							i--;
							listadap.refreshView(favAppContainer);
						}
					}
					scrollButton.setVisibility(View.GONE);
					// The container starts off-screen with 30 px showing; for example, on a 1080
					// px wide screen its x is -1050.
					containerLayout.setX(-screenSize.x+30);
					containerLayout.setVisibility(View.VISIBLE);
					// Records the drag origin, so moves place the container at the start x plus
					// the finger's travel.
					_xxDelta = containerLayout.getX();
					Log.e("Touch", "DOWN");
					break;
				case MotionEvent.ACTION_MOVE:
					diffX = event.getRawX() - oldX;
					containerLayout.setX(_xxDelta + diffX);
					Log.e("Touch", "MOVE");
					break;
				case MotionEvent.ACTION_UP:
					diffX = event.getRawX() - oldX;
					int diffT = (int)(System.currentTimeMillis() - startT);
					// A fast rightward flick opens even short of halfway: 200 px in 1000 ms gives
					// 0.2 px/ms, above 0.15. Otherwise the panel opens only if its x is past
					// -screenSize.x/2, which is -540 on a 1080 px screen.
					if ((diffX/diffT) > 0.15f) {
						cAnim.x(0);
						opened = true;
					} else if (containerLayout.getX() > -screenSize.x/2) {
						cAnim.x(0);
						opened = true;
					} else {
						opened = false;
						cAnim.x(-screenSize.x+30);
					}
					break;
				}
				return false;
			}
		});

		scrollButton2.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					oldX = event.getRawX();
					startT = System.currentTimeMillis();
					containerLayout.setVisibility(View.VISIBLE);
					_xxDelta = containerLayout.getX();
					Log.e("Touch", "DOWN");
					break;
				case MotionEvent.ACTION_MOVE:
					diffX = event.getRawX() - oldX;
					containerLayout.setX(_xxDelta + diffX);
					Log.e("Touch", "MOVE");
					break;
				case MotionEvent.ACTION_UP:
					diffX = event.getRawX() - oldX;
					int diffT = (int) (System.currentTimeMillis() - startT);
					// The mirror case: a leftward speed beyond 0.15 px/ms closes the panel
					// regardless of position.
					if ((diffX/diffT) <- 0.15f) {
						cAnim.x(-screenSize.x+30);
						opened = false;
					} else if (containerLayout.getX() > -screenSize.x/2) {
						opened = true;
						cAnim.x(0);
					} else {
						opened = false;
						cAnim.x(-screenSize.x+30);
						saveData();
					}
					break;
				}
				return false;
			}
		});

		appBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				gridContainer.setVisibility(View.VISIBLE);
				appGrid.startAnimation(zoom);
				// Enters edit mode and rebuilds the row so cross markers appear and taps remove
				// favourites.
				execMode = false;
				listadap.refreshView(favAppContainer);
			}
		});

		confirmBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				gridContainer.setVisibility(View.GONE);
				execMode = true;
				saveData();
				listadap.refreshView(favAppContainer);
			}
		});

		// Any touch reaching the overlay root, including outside touches, leaves edit mode and
		// saves if editing; otherwise it slides the panel shut.
		myView.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (!execMode) {
					gridContainer.setVisibility(View.GONE);
					execMode = true;
					saveData();
					listadap.refreshView(favAppContainer);
				} else {
					opened = false;
					cAnim.x(-screenSize.x+30);
				}
				return false;
			}
		});

		animateback.setAnimationListener(new Animation.AnimationListener() {

			public void onAnimationStart(Animation animation) {}

			public void onAnimationRepeat(Animation animation) {}

			public void onAnimationEnd(Animation animation) {}
		});			                                    
	}

	/**
	 * Always leaves favAppList non-null: a missing file, a null object read or any exception all
	 * give an empty list, and failures also show a toast.
	 */
	private void loadData() {
		try {
			if (!(new File(DATA_PATH)).exists())
				favAppList = new ArrayList<AppInfo>();
			else {
				FileInputStream fis = new FileInputStream(DATA_PATH);
				try {
					ObjectInputStream ois = new ObjectInputStream(fis);
					favAppList = (ArrayList<AppInfo>) ois.readObject();
					ois.close();
				} finally {
					fis.close();
				}
				if (favAppList == null) {
					favAppList = new ArrayList<AppInfo>();
				}
			}
		} catch (Exception e) {
			// If loading fails, go on with an empty list, so that listadap can still be built.
			favAppList = new ArrayList<AppInfo>();
			Toast.makeText(getApplicationContext(), "Failed to load data", Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Overwrites the whole file with the current list; a failure only shows a toast and leaves
	 * whatever the file held.
	 */
	private void saveData() {
		try {
			FileOutputStream fos = new FileOutputStream(DATA_PATH);
			try {
				ObjectOutputStream oos = new ObjectOutputStream(fos);
				oos.writeObject(favAppList);
				oos.close();
			} finally {
				fos.close();
			}
		} catch (Exception e) {
			Toast.makeText(getApplicationContext(), "Failed to save data", Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();                               
		// Removes the overlay only once and clears the reference, so a later call skips it.
		if(myView!=null){
			wm.removeView(myView);
			myView = null;
		}
		// Saves favourites again so edits made since the last save are kept.
		saveData();
		isServiceRunning = false;
		SharedPreferences pref = getBaseContext().getSharedPreferences("MyPref", MODE_PRIVATE); 
		SharedPreferences.Editor editor = pref.edit(); 
		// Stores "F" under key "state" in MyPref, committed synchronously.
		editor.putString("state", "F");
		editor.commit();

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Landscape hides both handle and panel; portrait brings back only the handle, leaving the
		// panel closed.
		if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			scrollButton.setVisibility(View.GONE);
			containerLayout.setVisibility(View.GONE);
		} else if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			scrollButton.setVisibility(View.VISIBLE);
		}
	}
}
