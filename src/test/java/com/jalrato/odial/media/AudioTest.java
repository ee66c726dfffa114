package com.jalrato.odial.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.media.AudioTrack;

import com.jalrato.odial.PhoneTestBase;
import com.jalrato.odial.sip.SIPManager;
import com.jalrato.odial.util.CallState;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * The shadow replaces AudioTrack's native write in this class, so played audio can be measured.
 */
@Config(shadows = AudioTest.PlayedPcm.class)
public class AudioTest extends PhoneTestBase {

	/**
	 * Counts the 10 ms frames the app writes to an AudioTrack that are loud, and those of them
	 * that are a 1 kHz tone (about 20 zero crossings); ShadowAudioTrack lets short writes by.
	 */
	@Implements(AudioTrack.class)
	public static class PlayedPcm extends ShadowAudioTrack {
		/**
		 * The counters are static, so every AudioTrack and every test shares them.
		 * toneIntoMicrophone resets loud and tone but not loudest.
		 */
		static final AtomicInteger loud = new AtomicInteger(), tone = new AtomicInteger(), loudest = new AtomicInteger();

		@Implementation
		protected int native_write_short(short[] pcm, int offset, int size, int format, boolean blocking) {
			int peak = 0, crossings = 0;
			for (int i = offset; i < offset + size; i++) {
				peak = Math.max(peak, Math.abs(pcm[i]));
				// A crossing is a sign change between neighbouring samples. A 10 ms write holds 10
				// cycles of 1 kHz, which is 20 crossings; 3 either way are allowed.
				if (i > offset && (pcm[i] < 0) != (pcm[i - 1] < 0))
					crossings++;
			}
			loudest.accumulateAndGet(peak, Math::max);
			if (peak > 1000) {
				loud.incrementAndGet();
				if (Math.abs(crossings - 20) <= 3)
					tone.incrementAndGet();
			}
			// Returning size makes the app see every sample as written.
			return size;
		}

		/** A loud 1 kHz tone into every AudioRecord the app opens, and the counts from zero. */
		static void toneIntoMicrophone() {
			loud.set(0);
			tone.set(0);
			ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
				int n;

				public int readInShortArray(short[] pcm, int offset, int size, boolean blocking) {
					// sin(π n / 4) repeats every 8 samples: 1 kHz at 8 kHz, peak 16000. n runs on
					// across reads, so the tone has no phase jumps.
					for (int i = 0; i < size; i++, n++)
						pcm[offset + i] = (short) (16000 * Math.sin(Math.PI * n / 4));
					return size;
				}
			});
		}
	}

	/** Records the sequence numbers ChannelSelector hands over and the first byte of each frame push() plays. */
	private static class Probe extends MediaDataRecv {
		final List<Integer> handed = new ArrayList<>(), played = new ArrayList<>();

		Probe() {
			// Needs SIPManager's main activity, so registered() must run before a Probe is made.
			super(SIPManager.getInstance().mainActivity);
		}

		@Override
		public void pushDirect(int seqNo, int length, byte[] recvData) {
			handed.add(seqNo);
		}

		@Override
		void writeAudioData(byte[] data, int offset, int length) {
			played.add((int) data[offset]);
		}
	}

	@Test
	public void toneIsSentEchoedAndPlayedAfterTheRingback() throws Exception {
		PlayedPcm.toneIntoMicrophone();
		registered("1001");
		for (char c : "5550100".toCharArray())
			phone.tap("btn" + c);
		phone.key("call");
		assertTrue(waitForPrinted(" ringing", 5));
		phone.waitFor(1);
		// One second into ringing the state is still _180_RING, and the ringback frames are loud
		// but not the 1 kHz tone.
		assertEquals(CallState._180_RING, SIPManager.getInstance().sipProvider.callState);
		assertTrue("ringback frames " + PlayedPcm.loud, PlayedPcm.loud.get() > 20);
		assertEquals(0, PlayedPcm.tone.get());

		assertTrue(phone.waitForText("Connected", 5));
		phone.waitFor(1);
		// More than 30 tone frames in about a second, out of some 100 frames of 10 ms.
		assertTrue("tone frames " + PlayedPcm.tone, PlayedPcm.tone.get() > 30);
		// the ringback has ended itself on the first media packet
		assertNull(InternalRbt.instance);
		phone.tap("btnCallEnd");
		assertTrue(waitForPrinted("ended by alice", 5));
	}

	@Test
	public void gainAmplifiesWhatIsPlayed() throws Exception {
		PlayedPcm.toneIntoMicrophone();
		assertTrue(phone.waitForText("OK", 10));
		// Gain is switched on in Settings before signing in.
		phone.tap("enablegain");
		registered("1001");
		phone.tap("btn5");
		phone.key("call");
		assertTrue(phone.waitForText("Connected", 8));
		phone.waitFor(0.5);
		// Reset after half a second connected, so only frames from the call itself count towards
		// the peak.
		PlayedPcm.loudest.set(0);
		phone.waitFor(0.5);
		// five times the echoed tone is clipped at 32750
		assertEquals(32750, PlayedPcm.loudest.get());
	}

	@Test
	public void jitterBufferOrderAndReceivedLayouts() throws Exception {
		registered("1001");
		Probe probe = new Probe();
		try {
			// push() sorts by sequence number, also across the ring's wrap, and plays five at a
			// time; a gap is filled by playing the packet after it twice, never more
			for (int seq : new int[] { 1, 3, 2, 4, 5, 6, 10, 12, 13, 11 }) {
				// The sequence number goes at index 12, where the test expects writeAudioData's
				// offset to point.
				probe.getNextBuffer()[12] = (byte) seq;
				probe.push(seq, 22);
			}
			// Arrival 1, 3, 2 is played as 1, 2, 3. After 6 comes 10, so 10 plays twice for the
			// gap 7–9, not three times.
			assertEquals(Arrays.asList(1, 2, 3, 4, 5, 6, 10, 10, 11, 12, 13), probe.played);

			// RTP layout: big-endian at bytes 2-3, and too short a packet is skipped; compact
			// layout: little-endian in the last two bytes. Of four repeats of the last number one
			// is dropped, when the drop counter reaches its threshold (3).
			ChannelSelector.getInstance().setDiscardBuffer(false);
			ChannelSelector.getInstance().ResetDropSeq();
			// The 3-byte packet is skipped; bytes 2–3 of (1, 2) and (1, 3) give 0x102 and 0x103.
			receive(probe, new byte[3], packet(1, 2, 9, 9), packet(1, 3, 9, 9));
			probe.byteSaver = true;
			byte[] compact = packet(7, 7, 4, 1);
			// The last two bytes 4, 1 read little-endian give 0x104; five sends arrive as four.
			receive(probe, compact, compact, compact, compact, compact);
			assertEquals(Arrays.asList(0x102, 0x103, 0x104, 0x104, 0x104, 0x104), probe.handed);
		} finally {
			probe.release();
		}

		// resumed before its thread first waits, a receiver still takes the packets
		Probe early = new Probe();
		early.resumeMedia();
		try (DatagramSocket socket = new DatagramSocket()) {
			byte[] p = packet(1, 5, 9, 9);
			socket.send(new DatagramPacket(p, p.length, new InetSocketAddress("127.0.0.1", ChannelSelector.getInstance().lastPort)));
			phone.waitFor(0.5);
			// packet(1, 5) read by the RTP layout gives 0x105.
			assertEquals(Arrays.asList(0x105), early.handed);
		} finally {
			early.release();
		}
	}

	private static byte[] packet(int byte2, int byte3, int secondLast, int last) {
		byte[] p = new byte[34];
		p[2] = (byte) byte2;
		p[3] = (byte) byte3;
		p[32] = (byte) secondLast;
		p[33] = (byte) last;
		return p;
	}

	private static void receive(MediaDataRecv recv, byte[]... packets) throws Exception {
		ChannelSelector selector = ChannelSelector.getInstance();
		try (DatagramSocket socket = new DatagramSocket()) {
			for (byte[] p : packets)
				socket.send(new DatagramPacket(p, p.length, new InetSocketAddress("127.0.0.1", selector.lastPort)));
		}
		// 100 ms for the datagrams to arrive. RecvBytes is then called until it gives null, taking
		// every queued packet.
		Thread.sleep(100);
		while (selector.RecvBytes(recv) != null)
			;
	}
}
