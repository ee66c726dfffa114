package com.jalrato.odial;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;

/**
 * Splash shown over the dialer at start; it closes itself after SPLASH_DELAY_MS.
 */
public class SplashActivity extends Activity {
	private static final long SPLASH_DELAY_MS = 2000;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_splash_screen);

		// The handler runs on this thread's looper, and finishing after 2 s uncovers the dialer
		// beneath.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				finish();
			}
		}, SPLASH_DELAY_MS);
	}
}
