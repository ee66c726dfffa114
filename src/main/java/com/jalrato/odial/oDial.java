package com.jalrato.odial;

import android.app.Application;
import android.content.Context;

/**
 * Application class; keeps the application context for code that has no context of its own.
 */
public class oDial extends Application {

	private static Context context;

	@Override
	public void onCreate() {
		super.onCreate();
		// This is null until onCreate runs, so getAppContext returns null before the application
		// is created.
		context = getApplicationContext();
	}

	public static Context getAppContext() {
		return context;
	}
}
