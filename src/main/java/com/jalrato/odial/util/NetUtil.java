package com.jalrato.odial.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a connected network.
 */
public class NetUtil {

	private static NetUtil instance;
	private Context context;

	private NetUtil(Context context) {
		// Keeps the application context, so the singleton holds no Activity.
		this.context = context.getApplicationContext();
	}

	/**
	 * Only the first caller's context is kept; later contexts are ignored.
	 */
	public static NetUtil getInstance(Context context) {
		if (instance == null)
			instance = new NetUtil(context);
		return instance;
	}

	public boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		// getActiveNetworkInfo returns null when no network is active.
		return activeNetwork != null && activeNetwork.isConnected();
	}
}
