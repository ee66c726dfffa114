package com.jalrato.odial.codecs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioCompressorTest {

	@Test
	public void sineFramesSurviveEncodeAndDecode() {
		// The codec needs a few frames to settle, so the last of several 1 kHz frames is checked.
		AudioCompressor codec = AudioCompressor.getInstance();
		// 80 samples are 10 ms at 8 kHz and encode to 10 bytes, 8 to 1.
		short[] lin = new short[80];
		byte[] encoded = new byte[10];
		short[] out = new short[80];
		for (int frame = 0; frame < 5; frame++) {
			for (int i = 0; i < lin.length; i++)
				lin[i] = (short) (12000 * Math.sin(2 * Math.PI * 1000 * (frame * 80 + i) / 8000.0));
			assertEquals(10, codec.encode(lin, 0, encoded, 1));
			assertEquals(80, codec.decode(encoded, 0, 10, out));
		}
		int peak = 0;
		for (short s : out)
			peak = Math.max(peak, Math.abs(s));
		assertTrue("decoded frame is silent, peak " + peak, peak > 2000);
	}
}
