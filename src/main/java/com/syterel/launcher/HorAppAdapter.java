/*
 * Builds the favourites row by hand instead of through an adapter view. refreshView clears the
 * given LinearLayout and inflates one item per AppInfo. OverService.execMode decides what a tap
 * does: in launch mode it starts the app and slides the panel shut through OverService.cAnim. In
 * edit mode the cross marker shows, and a tap removes the entry and rebuilds the row. OverService
 * passes favAppList itself as the list, so removals here change the favourites that get saved.
 */
package com.syterel.launcher;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.List;

public class HorAppAdapter {
	Context c;

	List<AppInfo> applist;
	PackageManager pm;
	int id;

	public HorAppAdapter(Context context, int resource,
			List<AppInfo> objects) {
		c = context;
		applist = objects;
		this.id = resource;
		pm = context.getPackageManager();
	}
	
	public CharSequence getlabel(int i){
		// The label comes from the stored AppInfo, not the package manager, so it stays as it was
		// saved.
		return applist.get(i).AppLabel;
	}
	
	public Drawable getIcon(int i) {
		ApplicationInfo info = null;
		try {
			info = pm.getApplicationInfo(applist.get(i).PackageName, 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}	
		return pm.getApplicationIcon(info); 
	}
		
	public Intent getLaunchIntent(int i) {
		return pm.getLaunchIntentForPackage(applist.get(i).PackageName);
	}

	public LinearLayout refreshView(LinearLayout v) {
		// Clearing first keeps repeated refreshes from stacking duplicate items.
		v.removeAllViews();
		LayoutInflater vi = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		for (final AppInfo appItem: applist) {
			View item = vi.inflate(id, null);
			// Item size follows screen density: at density 2.0, hw is 120 px, so each item is 105
			// px wide and 120 px high.
			int hw = (int)(60* OverService.density);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(hw-15, hw);
			params.gravity = Gravity.CENTER_VERTICAL;
			ImageView favAppicon = (ImageView) item.findViewById(R.id.favAppicon);
			favAppicon.setFocusable(false);
			item.setLayoutParams(params);
			ImageView crossicon = (ImageView) item.findViewById(R.id.appcross);
			// The cross marker is shown only in edit mode, marking items that a tap will remove.
			if (OverService.execMode)
				crossicon.setVisibility(View.GONE);
			else 
				crossicon.setVisibility(View.VISIBLE);
			ApplicationInfo info = null;
			try {
				info = pm.getApplicationInfo(appItem.PackageName, 0);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			// a favourite may have been uninstalled in the meantime
			if (info != null) {
				favAppicon.setImageDrawable(pm.getApplicationIcon(info));
			}
			item.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (OverService.execMode) {
						c.startActivity(pm.getLaunchIntentForPackage(appItem.PackageName));
						OverService.opened = false;
						// Slides the container left to leave 30 px in view; the animator listener
						// in OverService then hides it and shows the handle again, because opened
						// is now false.
						OverService.cAnim.x(-OverService.screenSize.x+30);
					} else {
						// Removes from the shared favourites list, then rebuilds the whole row so
						// the removed item disappears.
						applist.remove(appItem);
						OverService.listadap.refreshView(OverService.favAppContainer);
					}
				}
			});
			v.addView(item);
		}
		return v;
	}
}
