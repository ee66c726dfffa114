/*
 * Attaches the platform echo canceler and noise suppressor to an AudioRecord's audio session and
 * keeps them in shared static fields. aecCreate must run first; aecEnable toggles whichever
 * effects exist, and aecRelease frees both and nulls them.
 */
package com.jalrato.odial.media;

import android.media.AudioRecord;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.NoiseSuppressor;

import com.jalrato.odial.util.AppLog;

public class AEC_SDK16
{

	public final static int NO_AEC = 0;
	public final static int HAS_AEC = 1;
	public final static int HAS_NOISE = 2;
	/**
	 * Bit flags combine by addition, so a result of 3 means both effects were switched on.
	 */
	public final static int HAS_AEC_NOISE = HAS_AEC + HAS_NOISE;
	private static AcousticEchoCanceler aec = null;
	private static NoiseSuppressor noise = null;

	public static int aecCreate(AudioRecord ar)
	{
		int ret = 0;

		if(AcousticEchoCanceler.isAvailable())
		{
			aec = AcousticEchoCanceler.create(ar.getAudioSessionId());

			// An effect that is already enabled is not counted, so the result reports only effects
			// this call switched on.
			if(aec != null && !aec.getEnabled())
			{
				aec.setEnabled(true);
				// Adds HAS_AEC, which is 1.
				++ret;
			}
		}
		AppLog.i("AEC", "AcousticEchoCanceler available: " + AcousticEchoCanceler.isAvailable());
		if(NoiseSuppressor.isAvailable())
		{
			noise = NoiseSuppressor.create(ar.getAudioSessionId());

			if (noise != null && !noise.getEnabled())
			{
				noise.setEnabled(true);
				ret += HAS_NOISE;
			}
		}
		AppLog.i("AEC", "AEC has been created with "+ret);
		return ret;
	}

	public static void aecEnable(boolean flag)
	{
		if(aec != null)
		{
			aec.setEnabled(flag);
		}
		if(noise != null)
		{
			noise.setEnabled(flag);
		}
	}

	public static void aecRelease()
	{
		if(aec != null)
		{
			aec.release();
			aec = null;
		}
		if(noise != null)
		{
			noise.release();
			noise = null;
		}
	}
}
