package com.jalrato.odial.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.jalrato.odial.PhoneTestBase;
import com.jalrato.odial.sip.SIPManager;
import com.jalrato.odial.sip.SipSelector;

import java.net.SocketAddress;
import java.nio.channels.SelectionKey;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

@Config(shadows = AudioTest.PlayedPcm.class)
public class SocialModeTest extends PhoneTestBase {

	/** SipSelector keeps social mode's keep-alive switched on, and the tests after this one share it. */
	@After
	public void leaveSocialMode() {
		// The fields are set by name, so renaming them in SipSelector breaks this cleanup.
		ReflectionHelpers.setField(SipSelector.getInstance(), "isSocialEnable", false);
		ReflectionHelpers.setField(SipSelector.getInstance(), "sendRegMsg", false);
	}

	@Test
	public void registersCallsAndHearsTheEchoOverRotatingChannels() throws Exception {
		AudioTest.PlayedPcm.toneIntoMicrophone();
		assertTrue(phone.waitForText("OK", 10));
		phone.type("opcode", "1002");
		phone.type("username", "alice");
		phone.type("password", "alice123");
		// Social mode is ticked before OK, so the first registration already uses it.
		phone.tap("getsocial");
		phone.tap("OK");
		assertTrue(phone.waitForText("Registered", 20));
		List<SelectionKey> keys = ReflectionHelpers.getField(SipSelector.getInstance(), "sipKeys");
		// The SIP side starts with 100 channels.
		assertEquals(100, keys.size());
		// sending on past the 75th channel replaces the oldest 25, and their sockets are closed
		SelectionKey oldest = keys.get(0);
		SocketAddress sipSwitch = ReflectionHelpers.getField(SIPManager.getInstance().sipProvider, "switchAddress");
		// Each send is a double CRLF, the SIP keep-alive. Up to 200 sends are allowed for the
		// oldest channel to be replaced.
		for (int i = 0; i < 200 && keys.contains(oldest); i++)
			SipSelector.getInstance().SendBytes("\r\n\r\n".getBytes(), 4, sipSwitch);
		assertFalse(keys.contains(oldest));
		// The replaced channel's socket is closed, not only dropped from the list.
		assertFalse(oldest.channel().isOpen());
		ChannelSelector media = ChannelSelector.getInstance();
		// The media side keeps 150 channels.
		assertEquals(150, media.rtpKeys.size());
		int lastPort = media.lastPort;

		for (char c : "5550100".toCharArray())
			phone.tap("btn" + c);
		phone.key("call");
		assertTrue(phone.waitForText("Connected", 8));
		// two packets a channel: at the 125th channel, after about 5 s, the oldest 75 are replaced
		for (int i = 0; i < 80 && media.lastPort == lastPort; i++)
			phone.waitFor(0.1);
		// The loop allows up to 8 s. A new lastPort shows the media channels were replaced during
		// the call.
		assertNotEquals(lastPort, media.lastPort);
		int heard = AudioTest.PlayedPcm.tone.get();
		phone.waitFor(1);
		// More than 30 tone frames in the next second show audio carried on over the new channels.
		assertTrue("tone frames " + heard + " then " + AudioTest.PlayedPcm.tone, AudioTest.PlayedPcm.tone.get() - heard > 30);
		phone.tap("btnCallEnd");
		assertTrue(waitForPrinted("ended by alice", 5));
	}
}
