/*
 * Shows one grid cell per ApplicationInfo in the given list, with the label and icon from the
 * package manager. A tap on a cell adds that app to the shared favourites list in OverService,
 * unless a favourite with the same package name is already there. After an add, it asks
 * OverService.listadap to rebuild the favourites row so the new entry shows at once. The position
 * getters read label, package, icon and launch intent through the same PackageManager.
 */
package com.syterel.launcher;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

public class AppAdapter extends ArrayAdapter<ApplicationInfo>{
	/**
	 * Context used both to inflate new cells and to show the duplicate toast.
	 */
	Context c;

	List<ApplicationInfo> applist;
	PackageManager pm;
	/**
	 * Layout resource inflated for every cell that is not recycled.
	 */
	int id;

	public AppAdapter(Context context, int resource,
			List<ApplicationInfo> objects) {
		super(context, resource, objects);
		c = context;
		applist = objects;
		this.id = resource;
		pm = context.getPackageManager();
	}
	
	public CharSequence getlabel(int i){
		return pm.getApplicationLabel(applist.get(i));
	}
	
	public String getPackage(int i){
		return applist.get(i).packageName;
	}
	
	public Drawable getIcon(int i){
		return pm.getApplicationIcon(applist.get(i));
	}
		
	public Intent getLaunchIntent(int i) {
		return pm.getLaunchIntentForPackage(applist.get(i).packageName);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// A recycled cell is reused as is, so inflation happens only when the grid has none to
		// offer.
		View v = convertView;
		if (v == null) {
			LayoutInflater vi = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(this.id, null);
		}
		// The listener is set again on every call because a recycled cell still carries the
		// listener bound to its old position.
		v.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				boolean found = false;
				String pkgNm = getPackage(position);
				// Duplicates are found by package name alone, so an app cannot be added twice even
				// if its label has changed.
				for (AppInfo n:OverService.favAppList) {
					if (n.PackageName.equals(pkgNm)) {
						found = true;
						Toast.makeText(c, "Already in Favourite List", Toast.LENGTH_SHORT).show();
						break;
					}
				}
				if (!found) {
					// The label's text is taken, since a label may be a CharSequence of another type.
					OverService.favAppList.add(new AppInfo(pkgNm, getlabel(position).toString()));
					OverService.listadap.refreshView(OverService.favAppContainer);
				}
			}
		});
		ApplicationInfo info = applist.get(position);
		if (info != null) {
			TextView appText = (TextView) v.findViewById(R.id.appText);
			ImageView appicon = (ImageView) v.findViewById(R.id.appicon);
			appText.setText(pm.getApplicationLabel(info));
			appicon.setImageDrawable(pm.getApplicationIcon(info));
		}
		return v;
	}
}
