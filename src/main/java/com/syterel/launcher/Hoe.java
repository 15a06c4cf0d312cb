/*
 * Shows a splash screen that rotates the spinner image and cross-fades the splash image over 3000
 * ms. A background thread waits up to splashtime ms in 100 ms steps, then opens MainActivity and
 * finishes this activity. The finally block opens MainActivity even when the wait ends early,
 * either because active turns false or because the thread is interrupted.
 */
package com.syterel.launcher;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;

public class Hoe extends Activity {
	ImageView splashImage, spinnerImage;
	ImageButton firstButton, secondButton;
	ImageView secondImage;
	protected boolean active = true;
	protected int splashtime = 3500; // time to display the splash screen in ms

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);
		
		splashImage = (ImageView) findViewById(R.id.imageView1);
		spinnerImage = (ImageView) findViewById(R.id.crcl);
		TransitionDrawable myTransitionDrawable = (TransitionDrawable) splashImage.getDrawable();
		Animation animrotate = AnimationUtils.loadAnimation(this, R.anim.rotate);
		
		spinnerImage.startAnimation(animrotate);
		
		Thread splashTread = new Thread() {
			@Override
			public void run() {
				int waited = 0;
				try {
					while (active && (waited < splashtime)) {
						sleep(100);
						// Time is counted only while still active, so 35 sleeps of 100 ms reach
						// the 3500 ms limit.
						if (active) {
							waited += 100;
						}
					}
				} catch (InterruptedException e) {
					// do nothing
				} finally {
					startActivity(new Intent(Hoe.this, MainActivity.class));
					finish();
				}
			}
		};
		splashTread.start();			
		myTransitionDrawable.startTransition(3000);
	}
}
