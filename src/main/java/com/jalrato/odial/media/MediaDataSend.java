package com.jalrato.odial.media;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Process;

import com.jalrato.odial.codecs.AudioCompressor;
import com.jalrato.odial.sip.SIPProvider;
import com.jalrato.odial.util.AppLog;
import com.jalrato.odial.util.ByteArray;
import com.jalrato.odial.util.StunInfo;

/**
 * Records the microphone, encodes OUTGOING_FRAME_PER_PACKET frames a packet and sends them to the
 * call's media address in the layout MohProvider writes; it waits while paused.
 */
public class MediaDataSend extends Thread {
	public volatile int seqNo = 1;
	private SIPProvider sipProvider;
	private volatile boolean running = true;
	private volatile boolean paused = true;
	private final Object lock = new Object();
	private AudioRecord audioRecord;
	private int timestamp = 0;

	public MediaDataSend(SIPProvider sipProvider) {
		super("MediaDataSend");
		this.sipProvider = sipProvider;
		// The thread starts paused, so run waits in the pause loop before it opens the recorder.
		start();
	}

	public void pause() {
		paused = true;
	}

	public void resumeMedia() {
		synchronized (lock) {
			paused = false;
			lock.notify();
		}
	}

	public void release() {
		running = false;
		// The interrupt wakes a wait or a sleep; join returns once run has released the recorder.
		interrupt();
		try {
			join();
		} catch (InterruptedException e) {
		}
	}

	@Override
	public void run() {
		Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
		StunInfo stunInfo = sipProvider.stunInfo;
		int framePerPacket = stunInfo.OUTGOING_FRAME_PER_PACKET;
		boolean byteSaver = stunInfo.getHeaderLength() > 0;
		int headerLength = byteSaver ? stunInfo.getRtpHeaderLength() : 12;
		// Room for the header, 10 bytes a frame and 2 bytes for a trailing sequence number: 12 +
		// 10 * 2 + 2 = 34 for two frames.
		byte[] data = new byte[headerLength + 10 * framePerPacket + 2];
		// 80 samples at 8000 Hz are 10 ms of audio a frame.
		short[] frame = new short[80];
		byte[] encoded = new byte[10];
		if (byteSaver) {
			ByteArray b = stunInfo.RTP_HEADER;
			if (headerLength > 0)
				System.arraycopy(b.arr, b.offset, data, 0, headerLength);
		} else {
			// Version 2 and payload type 18, the type the SDP offers; bytes 8 to 11 match those
			// sendDTMF writes.
			data[0] = (byte) 0x80;
			data[1] = (byte) 0x12;
			data[8] = (byte) 0x19;
			data[9] = (byte) 0x2e;
			data[10] = (byte) 0x20;
			data[11] = (byte) 0x4d;
		}
		long nextSend = 0;
		try {
			while (running) {
				if (paused) {
					stopRecording();
					synchronized (lock) {
						while (paused)
							lock.wait();
					}
					startRecording();
					// Pacing restarts from now, so time spent paused is not caught up in a burst.
					nextSend = System.currentTimeMillis();
				}
				int dataIndex = 0;
				int frames = 0;
				// A frame that leaves dataIndex off a multiple of 10 ends the packet early.
				while (frames < framePerPacket && dataIndex % 10 == 0) {
					for (int read = 0; read < 80;) {
						int count = audioRecord.read(frame, read, 80 - read);
						if (count <= 0)
							break;
						read += count;
					}
					int length = AudioCompressor.getInstance().encode(frame, 0, encoded, 1);
					System.arraycopy(encoded, 0, data, headerLength + dataIndex, length);
					dataIndex += length;
					frames++;
				}
				// The timestamp counts samples, so two frames add 160.
				timestamp += 80 * frames;
				if (dataIndex > 0) {
					if (byteSaver) {
						// In this layout the sequence number follows the payload, low byte first.
						data[headerLength + dataIndex] = (byte) (seqNo & 0xFF);
						data[headerLength + dataIndex + 1] = (byte) ((seqNo >> 8) & 0xFF);
						dataIndex += 2;
					} else {
						data[2] = (byte) ((seqNo >> 8) & 0xFF);
						data[3] = (byte) (seqNo & 0xFF);
						putInt(data, 4, timestamp);
					}
					ChannelSelector.getInstance().SendBytes(data, headerLength + dataIndex, sipProvider.mediaAddress, seqNo);
					seqNo++;
				}
				// A real recorder blocks in read; this keeps the pace where it does not.
				nextSend += 10 * frames;
				long wait = nextSend - System.currentTimeMillis();
				if (wait > 0)
					Thread.sleep(wait);
			}
		} catch (InterruptedException e) {
		} catch (Exception e) {
			AppLog.e("MediaDataSend", "Sending stopped", e);
		}
		stopRecording();
		if (audioRecord != null) {
			audioRecord.release();
			AEC_SDK16.aecRelease();
		}
	}

	/**
	 * Sends one RFC 2833 event: a start packet and three end packets with the same timestamp.
	 */
	public void sendDTMF(final char digit) {
		// '*' maps to 10 and '#' to 11; any other non-digit falls outside 0 to 11 and is dropped.
		final int event = digit == '*' ? 10 : digit == '#' ? 11 : digit - '0';
		if (event < 0 || event > 11 || sipProvider.mediaAddress == null)
			return;
		new Thread("DTMF") {
			public void run() {
				byte[] data = new byte[16];
				data[0] = (byte) 0x80;
				data[8] = (byte) 0x19;
				data[9] = (byte) 0x2e;
				data[10] = (byte) 0x20;
				data[11] = (byte) 0x4d;
				putInt(data, 4, timestamp);
				data[12] = (byte) event;
				for (int i = 0; i < 4; i++) {
					// 0xE5 is 0x65 (type 101) with the marker bit, which is set on the first
					// packet only.
					data[1] = (byte) (i == 0 ? 0xE5 : 0x65);
					data[2] = (byte) ((seqNo >> 8) & 0xFF);
					data[3] = (byte) (seqNo & 0xFF);
					// The low bits are volume 10; 0x80 is the end bit, set on the three end
					// packets.
					data[13] = (byte) (i == 0 ? 0x0A : 0x8A);
					// Durations are in samples at 8000 Hz: 160 is 20 ms and 800 is 100 ms.
					int duration = i == 0 ? 160 : 800;
					data[14] = (byte) (duration >> 8);
					data[15] = (byte) duration;
					ChannelSelector.getInstance().SendBytes(data, data.length, sipProvider.mediaAddress, seqNo);
					seqNo++;
				}
			}
		}.start();
	}

	private void startRecording() {
		if (audioRecord == null) {
			// At least 1600 bytes, which is 100 ms of 16-bit mono at 8000 Hz.
			int size = Math.max(AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_IN_MONO,
					AudioFormat.ENCODING_PCM_16BIT), 1600);
			audioRecord = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, 8000,
					AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size);
			AEC_SDK16.aecCreate(audioRecord);
		}
		audioRecord.startRecording();
	}

	private void stopRecording() {
		if (audioRecord != null && audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING)
			audioRecord.stop();
	}

	private static void putInt(byte[] data, int offset, int value) {
		data[offset] = (byte) (value >> 24);
		data[offset + 1] = (byte) (value >> 16);
		data[offset + 2] = (byte) (value >> 8);
		data[offset + 3] = (byte) value;
	}
}
