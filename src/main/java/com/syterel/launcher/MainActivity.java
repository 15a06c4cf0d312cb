package com.syterel.launcher;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

/**
 * Main screen: its toggle starts and stops OverService. "state" in the "MyPref" preferences says
 * whether the overlay is on; OverService sets it to "F" when it stops.
 */
public class MainActivity extends Activity {
	ToggleButton serviceToggleButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		final SharedPreferences pref = getSharedPreferences("MyPref", MODE_PRIVATE);
		serviceToggleButton = (ToggleButton) findViewById(R.id.serviceToggleButton);
		// Set before the listener, so showing the saved state starts nothing.
		serviceToggleButton.setChecked("T".equals(pref.getString("state", "F")));
		serviceToggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				Intent service = new Intent(MainActivity.this, OverService.class);
				if (isChecked) {
					SharedPreferences.Editor editor = pref.edit();
					editor.putString("state", "T");
					// commit writes synchronously, so "state" is already "T" when the service
					// starts, and a MainActivity created meanwhile shows the toggle on.
					editor.commit();
					startService(service);
				} else {
					// "state" is not reset here. It stays "T" until OverService writes "F" as it
					// stops.
					stopService(service);
				}
			}
		});
	}
}
