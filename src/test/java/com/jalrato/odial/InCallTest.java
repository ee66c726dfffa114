package com.jalrato.odial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;

import com.jalrato.odial.media.MediaDataSend;
import com.jalrato.odial.sip.SIPManager;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

public class InCallTest extends PhoneTestBase {

	private int sentIn(double seconds) throws Exception {
		MediaDataSend sender = SIPManager.getInstance().sipProvider.iMediaDataSend;
		// seqNo counts packets sent, so the difference is the number sent in the window.
		int before = sender.seqNo;
		phone.waitFor(seconds);
		return sender.seqNo - before;
	}

	@Test
	public void dtmfMuteSpeakerAndHold() throws Exception {
		AtomicInteger micReads = new AtomicInteger();
		// Counts microphone reads and always returns a full buffer.
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			public int readInShortArray(short[] pcm, int offset, int size, boolean blocking) {
				micReads.incrementAndGet();
				return size;
			}
		});
		registered("1001");
		phone.tap("btn5");
		phone.key("call");
		assertTrue(phone.waitForText("Connected", 8));

		phone.type("call_screen_dtmf_number", "7");
		assertTrue(waitForPrinted("DTMF 7", 5));

		phone.tap("btnCallMute");
		// Lets packets already under way before the mute go out first.
		phone.waitFor(0.3);
		assertEquals(0, sentIn(0.5));
		phone.tap("btnCallMute");
		assertTrue(sentIn(0.5) > 0);

		phone.tap("btnCallSpeaker");
		AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
		assertTrue(audio.isSpeakerphoneOn());

		// A ringing phone puts the call on hold.
		phone.phone("ringing");
		assertTrue(phone.waitForText("On Hold", 3));
		phone.waitFor(0.3);
		// on hold the sequence goes on with MohProvider's music while the microphone is not read
		int heard = micReads.get();
		assertTrue(sentIn(0.5) > 0);
		// No microphone reads while on hold.
		assertEquals(heard, micReads.get());
		phone.phone("idle");
		assertTrue(phone.waitForText("Connected", 3));
		heard = micReads.get();
		assertTrue(sentIn(0.5) > 0);
		// Back from hold, the microphone is read again.
		assertTrue(micReads.get() > heard);
	}

	@Test
	public void keypadBackspaceResendsNothingAndTheEndCallKeyHangsUp() throws Exception {
		registered("1001");
		phone.tap("btn5");
		phone.key("call");
		assertTrue(phone.waitForText("Connected", 8));
		phone.tap("call_screen_dtmf_keypad");
		phone.type("call_screen_dtmf_number", "12");
		// deleting the 2 would send the 1 again
		softBackspace(R.id.call_screen_dtmf_number);
		// The text stays 12 and nothing is deleted.
		assertEquals("12", phone.text("call_screen_dtmf_number"));
		// The end-call key hangs up and returns to the dialer.
		phone.key("endcall");
		assertTrue(waitForPrinted("ended by alice", 5));
		assertEquals("MainActivity", phone.foreground().getClass().getSimpleName());
	}
}
