package com.jalrato.odial;

import static org.junit.Assert.assertTrue;

import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.jalrato.odial.sip.SIPManager;
import com.jalrato.odial.sip.SIPProvider;
import com.jalrato.odial.stubs.PhoneHost;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowViewRootImpl;

/**
 * Starts the stand-ins and the app as the start command does, and records what the stand-ins print.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public abstract class PhoneTestBase {
	protected PhoneHost phone;
	private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
	private PrintStream out;

	@Before
	public void startPhone() throws Exception {
		out = System.out;
		// Every byte goes both to the real output and to the buffer. The lock is needed because
		// app and server threads print while the test reads the buffer.
		System.setOut(new PrintStream(new OutputStream() {
			public void write(int b) {
				out.write(b);
				synchronized (printed) {
					printed.write(b);
				}
			}
		}, true));
		phone = new PhoneHost();
		phone.setup();
		phone.launch();
	}

	@After
	public void stopPhone() {
		// SIPManager is a singleton, so its provider is shut down and its fields are cleared to
		// keep one test's objects out of the next.
		SIPProvider provider = SIPManager.getInstance().sipProvider;
		if (provider != null) {
			provider.bye();
			provider.exit();
			provider.stop();
		}
		SIPManager.getInstance().sipProvider = null;
		SIPManager.getInstance().callScreen = null;
		SIPManager.getInstance().mainActivity = null;
		phone.close();
		System.setOut(out);
	}

	/** What the stand-ins have printed so far. */
	protected String printed() {
		synchronized (printed) {
			return printed.toString();
		}
	}

	/** How many times the stand-ins have printed this text. */
	protected int count(String text) {
		// The text is a regex. Limit -1 keeps trailing empty strings, so a match at the very end
		// still counts: "ab" in "abxab" splits into "", "x", "" and gives 2.
		return printed().split(text, -1).length - 1;
	}

	protected boolean waitForPrinted(String text, double seconds) throws InterruptedException {
		long end = System.nanoTime() + (long) (seconds * 1e9);
		while (!printed().contains(text) && System.nanoTime() < end)
			phone.waitFor(0.1);
		// Checked once more after the deadline, so text printed during the last wait still counts.
		return printed().contains(text);
	}

	/** What the soft keyboard's backspace does to the field with this id in the front window. */
	protected void softBackspace(int id) throws InterruptedException {
		EditText field = phone.foreground().findViewById(id);
		field.requestFocus();
		((ShadowViewRootImpl) Shadow.extract(field.getViewRootImpl())).callWindowFocusChanged(true);
		// deleteSurroundingText(1, 0) removes the one character before the cursor.
		field.onCreateInputConnection(new EditorInfo()).deleteSurroundingText(1, 0);
		phone.waitFor(0.2);
	}

	/** First start: fills in Settings and taps OK. */
	protected void signIn(String opCode, String username, String password) throws Exception {
		assertTrue(phone.waitForText("OK", 10));
		phone.type("opcode", opCode);
		phone.type("username", username);
		phone.type("password", password);
		phone.tap("OK");
	}

	protected void registered(String opCode) throws Exception {
		signIn(opCode, "alice", "alice123");
		assertTrue(phone.waitForText("Registered", 20));
	}
}
