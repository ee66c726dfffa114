package com.jalrato.odial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class BackgroundTest extends PhoneTestBase {

	/** Waits for MainService's one notification to show this text, ongoing. */
	private boolean notified(String text) throws InterruptedException {
		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// 30 tries 0.1 seconds apart, about 3 seconds in all.
		for (int i = 0; i < 30; i++) {
			List<Notification> shown = shadowOf(manager).getAllNotifications();
			// Exactly one notification is expected, because the service updates it rather than
			// adding another.
			if (shown.size() == 1 && text.equals(shadowOf(shown.get(0)).getContentText())
					&& (shown.get(0).flags & Notification.FLAG_ONGOING_EVENT) != 0)
				return true;
			phone.waitFor(0.1);
		}
		return false;
	}

	private boolean waitForCount(String text, int count, double seconds) throws InterruptedException {
		long end = System.nanoTime() + (long) (seconds * 1e9);
		while (count(text) < count && System.nanoTime() < end)
			phone.waitFor(0.1);
		// True once the text has been printed at least count times.
		return count(text) >= count;
	}

	@Test
	public void notificationShowsTheCallUntilLosingTheNetworkEndsIt() throws Exception {
		registered("1001");
		assertTrue(notified("Service is running ..."));
		for (char c : "5550100".toCharArray())
			phone.tap("btn" + c);
		phone.key("call");
		assertTrue(phone.waitForText("Connected", 8));
		assertTrue(notified("Dialer on call..."));
		// the call ends, and back on the main screen the provider restarts
		phone.broadcastNetwork("none");
		// Losing the network ends the call.
		assertTrue(waitForPrinted("ended by alice", 5));
		assertTrue(notified("Service is running ..."));
		// The second AUTH shows the provider restarted; the first came during sign-in.
		assertTrue(waitForCount("AUTH 1001 user alice known", 2, 10));
		assertTrue(phone.waitForText("Registered", 10));
	}

	@Test
	public void onlyABackgroundStartSendsTheDialerBack() throws Exception {
		// the restart after a configuration change asks for the front
		Intent restart = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("background", "false");
		// The extra is the string "true" or "false", not a boolean.
		assertFalse(shadowOf(Robolectric.buildActivity(MainActivity.class, restart).create().get()).isTaskMovedToBack());
		Intent service = new Intent(restart).putExtra("background", "true");
		assertTrue(shadowOf(Robolectric.buildActivity(MainActivity.class, service).create().get()).isTaskMovedToBack());
	}

	@Test
	public void bootOpensTheDialerOnlyWhenAutostartIsSet() throws Exception {
		assertTrue(phone.waitForText("OK", 10));
		// With no credentials yet, boot leaves the settings screen in front.
		phone.broadcastBoot();
		assertEquals("SettingsActivity", phone.foreground().getClass().getSimpleName());
		phone.type("opcode", "1001");
		phone.type("username", "alice");
		phone.type("password", "alice123");
		phone.tap("autostart");
		phone.tap("autoservice");
		phone.tap("OK");
		assertTrue(phone.waitForText("Registered", 20));
		phone.key("back");
		// Back closes the last activity.
		assertNull(phone.foreground());
		phone.broadcastBoot();
		// With autostart set, boot opens the dialer.
		assertEquals("MainActivity", phone.foreground().getClass().getSimpleName());
	}

	@Test
	public void goingOfflineAndBackRestartsTheProvider() throws Exception {
		registered("1001");
		phone.broadcastNetwork("none");
		// Going offline restarts the provider, which authenticates a second time.
		assertTrue(waitForCount("AUTH 1001 user alice known", 2, 10));
		assertTrue(phone.waitForText("Registered", 10));
		phone.broadcastNetwork("wifi");
		// Coming back online restarts it again, for a third AUTH.
		assertTrue(waitForCount("AUTH 1001 user alice known", 3, 10));
		assertTrue(phone.waitForText("Registered", 10));
	}

	@Test
	public void changeOfNetworkTypeReRegisters() throws Exception {
		registered("1001");
		phone.broadcastNetwork("mobile");
		// expires 0 removes the old registration before the new one is made.
		assertTrue(waitForPrinted("REGISTER alice expires 0", 5));
		assertTrue(waitForCount("REGISTER alice expires 90", 3, 5));
	}
}
