/*
 * Holds one native audio codec instance, created lazily by getInstance with the default VAD value
 * or replaced by ReInit, which closes the current one and opens a new one with the given value.
 * encode and decode pass PCM samples and encoded bytes to the library loaded in the static block.
 */
package com.jalrato.odial.codecs;

import android.os.Build;

import com.jalrato.odial.util.AppLog;

public class AudioCompressor {

	private static AudioCompressor instance;
	/**
	 * Used only when getInstance first creates the instance; ReInit does not change it.
	 */
	static int vadValue = 1;

	public static AudioCompressor getInstance() {

		// Locking on the class makes first creation and replacement by ReInit mutually exclusive.
		synchronized (AudioCompressor.class) {
			if (instance == null) {
				instance = new AudioCompressor();
				instance.open(vadValue);
				AppLog.e("AudioSettings", "Vad applied: " + vadValue);
			}
			return instance;
		}
	}

	public static void ReInit(int _vadValue) {

		synchronized (AudioCompressor.class) {
			if (instance != null)
				instance.close();
			instance = new AudioCompressor();
			instance.open(_vadValue);
			AppLog.e("AudioSettings", "Vad applied: " + _vadValue);
		}
	}

	private native void init();

	public native void close();

	public native int encode(short[] lin, int offset, byte[] encoded,
			int noof10msFrames);

	public native int decode(byte[] encoded, int offset, int length,
			short[] lin);

	public native int decode(byte[] encoded, short[] lin, int noof10msFrames);

	private native void open(int vad);

	static {
		// Load errors are logged rather than rethrown, so the class still initializes without the
		// library.
		try {
			String cpu = Build.CPU_ABI;
			AppLog.i("AudioCompressor", "Loading codec for " + cpu);
			System.loadLibrary("audio_processor");
		} catch (UnsatisfiedLinkError ule) {
			AppLog.e("AudioCompressor", ule.toString());
		} catch (Exception e) {
			AppLog.e("AudioCompressor", "Couldn't load libaudio_processor.so");
		}
	}
}
