/*
 * Reacts to any broadcast it receives by reading the "autostart" flag from the private
 * "MobileDialer" preferences, default false, and when it is set launches MainActivity in a new
 * task, since a receiver has no task of its own.
 */
package com.jalrato.odial;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class AutoStart extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		SharedPreferences prefs = context.getSharedPreferences(
				"MobileDialer",
				Context.MODE_PRIVATE);
		boolean shouldStart = prefs.getBoolean("autostart", false);
		if (shouldStart) {
			Intent mainAppIntent = new Intent(context, MainActivity.class);
			mainAppIntent.addCategory(Intent.CATEGORY_HOME);
			mainAppIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(mainAppIntent);
		}
	}
}
