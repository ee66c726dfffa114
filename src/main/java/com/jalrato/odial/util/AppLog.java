package com.jalrato.odial.util;

import android.util.Log;

import com.jalrato.odial.BuildConfig;

/**
 * Log wrapper; prints only in debug builds.
 */
public class AppLog {

	/**
	 * BuildConfig.DEBUG is a compile-time constant, so release builds skip the call. Callers still
	 * build the message string.
	 */
	public static void d(String tag, String msg) {
		if (BuildConfig.DEBUG)
			Log.d(tag, msg);
	}

	public static void i(String tag, String msg) {
		if (BuildConfig.DEBUG)
			Log.i(tag, msg);
	}

	public static void e(String tag, String msg) {
		if (BuildConfig.DEBUG)
			Log.e(tag, msg);
	}

	public static void e(String tag, String msg, Throwable tr) {
		if (BuildConfig.DEBUG)
			Log.e(tag, msg, tr);
	}
}
