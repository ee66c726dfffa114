package com.jalrato.odial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.security.Permission;

import org.junit.Test;

public class MenuTest extends PhoneTestBase {
	private Integer exitStatus;

	private String front() {
		return phone.foreground().getClass().getSimpleName();
	}

	/** Runs a step that ends the program; System.exit is refused and its status kept. */
	private void exitBy(Runnable step) {
		// Every other permission check is let through, including the one that restores the old
		// manager in finally. Setting a SecurityManager needs a JVM that allows it; from Java 18
		// that takes -Djava.security.manager=allow.
		SecurityManager before = System.getSecurityManager();
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkPermission(Permission perm, Object context) {
			}

			@Override
			public void checkExit(int status) {
				// The status is kept before the throw, because the throw itself is swallowed in
				// exitBy.
				exitStatus = status;
				throw new SecurityException("exit " + status);
			}
		});
		try {
			step.run();
		} catch (RuntimeException e) {
			// the refused System.exit
		} finally {
			System.setSecurityManager(before);
		}
	}

	@Test
	public void menuOpensScreensAndExitAsksFirst() throws Exception {
		registered("1001");
		phone.key("menu");
		for (String item : new String[] { "Settings", "Call Log", "About Dialer", "Exit" })
			assertTrue(item, phone.waitForText(item, 1));
		phone.tap("Settings");
		assertEquals("SettingsActivity", front());
		phone.key("back");
		phone.tap("btnOptions");
		phone.tap("Call Log");
		assertEquals("CallLogActivity", front());
		phone.key("back");
		phone.tap("btnOptions");
		phone.tap("About Dialer");
		assertEquals("AboutActivity", front());
		phone.key("back");

		phone.tap("btnOptions");
		phone.tap("Exit");
		assertTrue(phone.waitForText("Exit the dialer?", 1));
		phone.tap("No");
		// No closes the dialog and leaves the main screen in front.
		assertNull(phone.frontDialog());
		assertEquals("MainActivity", front());
		// Back on the main screen asks the same question.
		phone.key("back");
		assertTrue(phone.waitForText("Exit the dialer?", 1));
		exitBy(() -> phone.tap("Yes"));
		assertEquals(Integer.valueOf(0), exitStatus);
	}

	@Test
	public void cancellingTheOperatorCodeExits() throws Exception {
		signIn("4242", "alice", "alice123");
		assertTrue(phone.waitForText("Request Demo", 20));
		// Back on the operator-code prompt exits with status 0 without asking first.
		exitBy(() -> phone.key("back"));
		assertEquals(Integer.valueOf(0), exitStatus);
	}
}
