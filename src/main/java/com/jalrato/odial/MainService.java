/*
 * Creating the service launches MainActivity with a "background" extra and starts a daemon thread
 * that loops once a second. Each pass updates an ongoing notification, reading "Dialer on call..."
 * while the SIP provider reports voice running and "Service is running ..." otherwise. It also
 * relaunches MainActivity when no running task has a base activity from the app's package. The
 * running flag, set before the thread starts and cleared in onDestroy, ends the loop, and
 * onDestroy also cancels the notifications.
 */
package com.jalrato.odial;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.jalrato.odial.sip.SIPManager;
import com.jalrato.odial.util.AppLog;

import java.util.List;

public class MainService extends Service {
	private static final String TAG = "MainService";
	int NOTIFICATION_ID = 0;
	/**
	 * Volatile so the loop thread sees onDestroy clearing it and stops.
	 */
	private volatile boolean running = false;
	private NotificationManager nManager;
	/**
	 * Holds the last posted text: the notification is reposted only when the text changes, so an
	 * idle service posts once and again only when a call starts or ends.
	 */
	String previousText = "";

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onCreate() {
		AppLog.d(TAG, "onCreate");

		previousText = "";

		StartMainActivity();

		nManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		Thread t = new Thread() {

			@Override
			public void run() {
				long now = System.currentTimeMillis();
				Thread.currentThread().setName("Notification Thread " + now);

				while (running) {
					String notification = "Service is running ...";

					try {
						// Any exception here, such as no provider yet, keeps the default text.
						if (SIPManager.getInstance().sipProvider.voiceRunning)
							notification = "Dialer on call...";
					} catch (Exception ex) {

					}

					if (notification.compareTo(previousText) != 0) {
						AppLog.e("NotificationService",
								"Showing Notification. Old: " + previousText
										+ " New: " + notification);
						previousText = notification;
						ShowNotification(notification);
					}

					// Checked on every pass, so MainActivity is started again within about a
					// second of its task disappearing.
					if (!isMainActivityRunning("com.jalrato.odial"))
						StartMainActivity();

					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						break;
					}
				}
			}
		};

		try {
			t.setDaemon(true);
			// Set before start so the loop's first check passes.
			running = true;
			t.start();

		} catch (Exception ex) {
		}
	}

	@Override
	public void onStart(Intent intent, int startId) {
		AppLog.d(TAG, "onStart");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Asks the system to recreate the service after it is killed.
		return START_STICKY_COMPATIBILITY;
	}

	private void StartMainActivity() {
		Intent dialogIntent = new Intent(this, MainActivity.class);
		dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		dialogIntent.putExtra("background", "true");
		startActivity(dialogIntent);
	}

	private void ShowNotification(String notification) {
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				this).setSmallIcon(R.drawable.odial_logo)
				.setContentTitle(getResources().getText(R.string.app_service_name))
				.setContentText(notification);

		Intent resultIntent = new Intent(this, MainActivity.class);

		PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0,
				resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		mBuilder.setContentIntent(resultPendingIntent);

		// Get an instance of the NotificationManager service
		nManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Builds the notification and issues it.
		Notification n = mBuilder.build();
		// Ongoing and no-clear, so the user cannot dismiss it; reusing NOTIFICATION_ID replaces
		// the previous notification.
		n.flags = Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;
		nManager.notify(NOTIFICATION_ID, n);
	}

	public boolean isForeground(String myPackage) {
		ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> runningTaskInfo = manager
				.getRunningTasks(1);

		ComponentName componentInfo = runningTaskInfo.get(0).topActivity;
		return componentInfo.getPackageName().equals(myPackage);
	}

	public boolean isServiceRunning(String service) {

		boolean isServiceFound = false;
		ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> runningTasks = manager
				.getRunningTasks(Integer.MAX_VALUE);

		for (int i = 0; i < runningTasks.size(); i++) {
			if (runningTasks.get(i).topActivity.toString().equalsIgnoreCase(
					"ComponentInfo{com.jalrato.odial/.MainActivity}"))
				isServiceFound = true;
		}

		return isServiceFound;
	}

	/**
	 * Returns true on the first task whose base activity belongs to the package, whichever
	 * activity that is.
	 */
	public boolean isMainActivityRunning(String packageName) {

		boolean isActivityFound = false;
		ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);

		List<ActivityManager.RunningTaskInfo> runningTaskInfo = activityManager
				.getRunningTasks(Integer.MAX_VALUE);

		for (int i = 0; i < runningTaskInfo.size(); i++) {
			if (runningTaskInfo.get(i).baseActivity.getPackageName()
					.equals(packageName)) {
				isActivityFound = true;
				break;
			}
		}

		return isActivityFound;
	}

	@Override
	public void onDestroy() {
		nManager.cancelAll();
		running = false;
	}

}
