package com.jalrato.odial.media;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Process;

import com.jalrato.odial.oDial;

import java.io.InputStream;

//Plays the bundled ringback tone until media packets are received.
public class InternalRbt extends Thread {
	/**
	 * One ringback thread per process. Stop() clears this so the next call gets a new thread.
	 */
	public static volatile InternalRbt instance = null;
	
	private volatile boolean running;
    private Object lock = new Object();
    private volatile boolean paused = false;
    MediaDataRecv mediaDataRecv;

    int index = 0;
	
	byte[] rbtBuffer;
	private InternalRbt(MediaDataRecv mediaDataRecv){
		Context context = oDial.getAppContext();
		try {
		    AssetManager assetManager = context.getAssets();
		    InputStream is = assetManager.open("ring.g729");
		    // available() is used as the full asset size, and a single read() fills the buffer.
		    int size = is.available();

		    // Read the entire asset into a byte buffer.
		    rbtBuffer = new byte[size];
		    is.read(rbtBuffer);
		    is.close();
		    this.mediaDataRecv = mediaDataRecv;
		} catch (Exception e) {}
	    
	}

	public static InternalRbt getInstance(MediaDataRecv mediaDataRecv) {
		if(instance == null)
			instance = new InternalRbt(mediaDataRecv);
		return instance;
	}

	private void Pause() {
		paused = true;
		// Resets to the start of the tone. Resume only notifies the lock and never clears paused.
		index = 0;
	}

	private void Resume() {
		synchronized (lock) {
			lock.notify();
		}
	}

	public void Start() {
		if(!running) {
			index = 0;
			// Set before the thread starts, so a Stop() that comes first is not undone by run().
			running = true;
			start();
		}
	}

	public void Stop() {
		running = false;
		try {
			// Interrupt wakes the sleep so join can return promptly. When the thread calls Stop()
			// on itself it does not join itself.
			this.interrupt();
			if (currentThread() != this)
				this.join();
			instance = null;
		}
		catch (Exception e) {}
	}

	@Override
	public void run() {
		Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
		while (running) {
			while (paused) {
				try {
					sleep(10);
				} catch (InterruptedException ignored) {
				}
			}
			if(MediaDataRecv.receiveOK) {
					running = false;
					Stop();
			}
			else {
				byte[] readBuffer = new byte[10];
				// Wraps before the next 10-byte slice would run past the end, so a final partial
				// frame is dropped.
				if(rbtBuffer.length < index + 10) {

					index = 0;
				}
				System.arraycopy(rbtBuffer, index, readBuffer, 0, 10);
				index+=10;
				// Sends a 10-byte chunk every 10 ms until the first media packet sets receiveOK.
				mediaDataRecv.writeAudioData(readBuffer, 0, 10);
				try {
					sleep(10);
				} catch (InterruptedException ignored) {
				}
			}
		}
	}
}
