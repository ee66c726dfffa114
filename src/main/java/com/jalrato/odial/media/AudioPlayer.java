package com.jalrato.odial.media;

import android.media.AudioTrack;
import android.os.Process;

import com.jalrato.odial.util.Util;

import java.util.concurrent.BlockingQueue;

public class AudioPlayer extends Thread 
{
	MediaDataRecv mediaDataRecv;
	int framePerPacket;
	boolean running;
	
	public AudioPlayer(MediaDataRecv _mediaDataRecv) 
	{
		mediaDataRecv = _mediaDataRecv;
		framePerPacket = mediaDataRecv.sipProvider.stunInfo.OUTGOING_FRAME_PER_PACKET;
		running = false;
	}
	
	@Override
	public void run() 
	{
		Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
		setName("MediaPlayer " + Util.random());
		// take() blocks until a frame arrives, so running is checked only after each frame.
		BlockingQueue<short[]> mediaQueue = mediaDataRecv.mediaQueue;

		running = true;
		
		while(running)
		{
			short[] playBuffer = null;
			
			try
			{
				playBuffer = mediaQueue.take();
				if(playBuffer == null) 
					continue;
			}
			catch (Exception e) 
			{
				continue;
			}
			
			// Writes exactly 80 samples whatever the buffer length, so every queued frame must
			// hold at least 80 shorts.
			mediaDataRecv.audioTrack.write(playBuffer, 0, 80);
			
			try
			{
				// The first frame starts playback. After that, each frame is followed by a flush.
				if(mediaDataRecv.audioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING)
				{
					mediaDataRecv.audioTrack.play();
				}
				else
				{
					mediaDataRecv.audioTrack.flush();
				}
			}
			catch (IllegalStateException e) 
			{
				// we don't care. move on
			}
		}
	}
	
	private void playGainMultipy(short[] playBuffer, double gain) 
	{
		for (int i = 0; i < playBuffer.length; i++) 
		{
			// Clamps only the upper bound. Negative products below Short.MIN_VALUE wrap when cast
			// to short.
			playBuffer[i] = (short) Math.min((int) (playBuffer[i] * gain), Short.MAX_VALUE);
		}
	}
	
    /**
     * Converts a monophonic frame to a stereo one.
     * 
     * @param audioBuffer The stereo frame. Assumed to be initialized.
     * @param playBuffer The mono frame. Assumed to be initialized.
     * @param monoLength The length of the mono frame.
     */
    private void mono2stereo(short[] audioBuffer, short[] playBuffer, int monoLength) 
    {
        // audioBuffer must hold at least 2 * monoLength samples. For example, mono {a,b} becomes
        // {a,a,b,b}.
        for (int i = 0; i < monoLength; i++) 
        {
        	audioBuffer[i * 2 + 0] = playBuffer[i];
        	audioBuffer[i * 2 + 1] = playBuffer[i];
        }
    }
}
