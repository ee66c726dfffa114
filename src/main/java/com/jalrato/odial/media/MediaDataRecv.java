/*
 * Receives incoming voice packets, reorders them by sequence number in a ten-slot ring, and
 * decodes their payloads into 80-sample PCM blocks. Those blocks are optionally amplified and put
 * on mediaQueue. The constructor builds a voice-call AudioTrack, starts an AudioPlayer with this
 * object, and then starts this thread. The run loop waits while paused until resumeMedia, resets
 * the ring, starts the track, and then repeatedly hands itself to ChannelSelector.RecvBytes. A
 * packet enters the ring by filling the slot from getNextBuffer or setNextBuffer and then calling
 * push, while pushDirect decodes a packet at once without the ring.
 */
package com.jalrato.odial.media;

import android.app.Activity;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.util.Log;

import com.jalrato.odial.MainActivity;
import com.jalrato.odial.codecs.AudioCompressor;
import com.jalrato.odial.oDial;
import com.jalrato.odial.sip.SIPProvider;
import com.jalrato.odial.util.AppLog;
import com.jalrato.odial.util.Util;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class MediaDataRecv extends Thread {
    /**
     * Written only by calc in this file: set to muFactor*6000/5 while the smoothed level is above
     * envelopeFloor, otherwise lowered by one per checked sample until it reaches zero.
     */
    public static int nearend;
    /**
     * Size of seqList, so a number is seen as a repeat only until another number with the same
     * remainder mod 20 overwrites its slot.
     */
    private static final int DUPLICATE_CHECK_SIZE = 20;
    private static final int RECV_QUEUE_SIZE = 10;
    /**
     * Initial size of each ring slot; setNextBuffer can put in an array of another size, so the
     * decoders clamp the packet length to the array length.
     */
    private static final int RECV_MAX_BUFFER_SIZE = 212;
    public volatile boolean running;
    public SIPProvider sipProvider;
    public boolean byteSaver;
    AudioPlayer mediaPlayer;
    double envelope;
    double envelopeFloor;
    int muFactor;
    /**
     * Cleared each time the run loop enters its paused state; nothing in this file sets it true.
     */
    public static volatile boolean receiveOK = false;
    private volatile boolean paused;
    // Set by resumeMedia under lock, so a resume that comes before the wait is not lost.
    private boolean resumed;
    private Object lock;
    private Activity activity;
    /**
     * Decoded 80-sample frames; being an unbounded LinkedBlockingQueue, put in writeAudioData
     * never waits for room; it is cleared on every pause.
     */
    public BlockingQueue<short[]> mediaQueue;
    private AudioCompressor audioInterface;
    private int currentFrame;
    private int rtpHeaderLength;
    private final int FRAMES_TO_PLAY = 1;
    private boolean gainEnabled;
    public AudioTrack audioTrack;
    /**
     * One remembered sequence number per slot of seqNo % DUPLICATE_CHECK_SIZE.
     */
    private final int[] seqList;
    /**
     * receiveSeqNo and receiveLength run parallel to iBuffer, and swapQueueElement moves all three
     * together, so a slot's number, length and bytes stay matched.
     */
    private int[] receiveSeqNo;
    private int[] receiveLength;
    public byte[][] iBuffer;
    /**
     * Buffered packet count that triggers playback; push then drains exactly this many slots in
     * one call.
     */
    private int minPlayQueue = 5;
    /**
     * writePos is the slot of the newest packet and playPos the slot played last; slots playPos+1
     * through writePos, wrapping at 10, wait to be played.
     */
    private int writePos;
    private int playPos;

    public MediaDataRecv(MainActivity activity) {
        super("MediaDataRecv");
        final long ts = System.currentTimeMillis();
        setName("MediaDataRecv " + ts);
        running = false;
        byteSaver = false;
        paused = true;
        currentFrame = 0;
        lock = new Object();
        audioInterface = AudioCompressor.getInstance();
        this.activity = activity;
        sipProvider = activity.sipProvider;
        byteSaver = sipProvider.stunInfo.getHeaderLength() > 0;
        seqList = new int[DUPLICATE_CHECK_SIZE];
        receiveSeqNo = new int[RECV_QUEUE_SIZE];
        receiveLength = new int[RECV_QUEUE_SIZE];
        receiveOK = false;
        int[] samplingRates = new int[]{8000};
        iBuffer = new byte[RECV_QUEUE_SIZE][];
        for (int i = 0; i < RECV_QUEUE_SIZE; i++) {
            iBuffer[i] = new byte[RECV_MAX_BUFFER_SIZE];
        }
        float maxVolume = AudioTrack.getMaxVolume();
        rtpHeaderLength = sipProvider.stunInfo.getRtpHeaderLength();
        int tmpBufferSize = -1;
        for (int i = 0; i < samplingRates.length; i++) {
            tmpBufferSize = AudioTrack.getMinBufferSize(samplingRates[i], AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT);
            // Example: a minimum of 1600 bytes becomes 3200, while a minimum of 800 is raised to
            // 2048.
            if (tmpBufferSize > 1024) {
                tmpBufferSize = tmpBufferSize * 2;
            } else {
                tmpBufferSize = 2048;
            }
        }
        audioTrack = new AudioTrack(AudioManager.STREAM_VOICE_CALL, samplingRates[0],
                AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
                tmpBufferSize, AudioTrack.MODE_STREAM);
        audioTrack.setStereoVolume(maxVolume, maxVolume);

        mediaQueue = new LinkedBlockingQueue<short[]>();
        mediaPlayer = new AudioPlayer(this);
        mediaPlayer.start();
        // Started last, so run finds audioTrack, mediaQueue and the ring already built.
        this.start();
    }

    /**
     * The slot push will claim next; it is not reserved, so calling this twice before push returns
     * the same slot.
     */
    public byte[] getNextBuffer() {
        return iBuffer[(writePos + 1) % RECV_QUEUE_SIZE];
    }

    public void setNextBuffer(byte[] buffer) {
        iBuffer[(writePos + 1) % RECV_QUEUE_SIZE] = buffer;
    }

    /**
     * Run after each resume: both positions return to slot 0 and every sequence number to 0, and
     * the flush drops audio the track still held from before the pause.
     */
    private void init() {
        for (int i = 0; i < RECV_QUEUE_SIZE; i++) {
            receiveSeqNo[i] = 0;
            receiveLength[i] = 0;
        }
        writePos = 0;
        playPos = 0;
        currentFrame = 0;
        this.audioTrack.flush();
        System.gc();
    }

    /**
     * Example: 45 goes to slot 5, and a second 45 returns false while slot 5 still holds it; 65
     * then overwrites slot 5, so a later 45 counts as unique again.
     */
    public boolean isUniqueSequence(int seqNo) {
        int slot = seqNo % DUPLICATE_CHECK_SIZE;
        if (this.seqList[slot] == seqNo) return false;
        this.seqList[slot] = seqNo;
        return true;
    }

    /**
     * Decodes the packet straight away; with byteSaver the payload starts at rtpHeaderLength and
     * its last two bytes are dropped, otherwise 12 more header bytes are skipped. Example with
     * byteSaver, rtpHeaderLength 4 and length 26: dataLength is 20, so the frames at offsets 4 and
     * 14 are decoded, and bytes 24 and 25 are skipped.
     */
    public void pushDirect(int seqNo, int length, byte[] recvData) {
        int rtpLength = Math.min(length, recvData.length);
        int pos = rtpHeaderLength;
        int dataLength = rtpLength - pos;
        int base = 12;
        if (byteSaver) {
            dataLength = rtpLength - pos - 2;
            base = 0;
        }
        int j = base;
        // 10-byte frames first, then any remaining 2-byte frames
        while (j + 10 - 1 < dataLength) {
            writeAudioData(recvData, pos + j, 10);
            j += 10;
        }
        while (j + 2 - 1 < dataLength) {
            writeAudioData(recvData, pos + j, 2);
            j += 2;
        }
    }

    /**
     * Claims the slot after writePos for the packet already placed in it, moves it down by
     * sequence number with one insertion step, then plays five slots once five or more are
     * waiting.
     */
    public void push(int seqNo, int length) {
        this.writePos = (this.writePos + 1) % RECV_QUEUE_SIZE;
        receiveSeqNo[this.writePos] = seqNo;
        receiveLength[this.writePos] = length;
        // Unwrapped case. Example: playPos 2 and slots 3, 4 and 5 holding 10, 12 and 11: 11 swaps
        // with 12 and stops above 10. Slot playPos+1 is the lowest slot compared, so the packet
        // played last never moves.
        if (this.writePos >= playPos) {
            for (int i = this.writePos; i > playPos + 1; --i) {
                if (receiveSeqNo[i] < receiveSeqNo[i - 1]) {
                    swapQueueElement(i, i - 1);
                } else {
                    break;
                }
            }
        } else {
            // Wrapped case: first sort within slots 0..writePos; only if the packet ends up in
            // slot 0 does it have to continue across the wrap.
            int i = this.writePos;
            while (i > 0) {
                if (receiveSeqNo[i] < receiveSeqNo[i - 1]) {
                    swapQueueElement(i, i - 1);
                    --i;
                } else {
                    break;
                }
            }
            // if we lost the element, and old elements are in the queue
            if (i == 0 && playPos + 1 < RECV_QUEUE_SIZE) {
                // Slot 9 is the last slot before the wrap; after this swap the packet keeps moving
                // down toward playPos+1. The step is skipped when playPos is 9, because then no
                // slots lie between playPos and the wrap.
                if (receiveSeqNo[0] < receiveSeqNo[RECV_QUEUE_SIZE - 1]) {
                    swapQueueElement(0, RECV_QUEUE_SIZE - 1);
                    for (i = RECV_QUEUE_SIZE - 1; i > playPos + 1; --i) {
                        if (receiveSeqNo[i] < receiveSeqNo[i - 1]) {
                            swapQueueElement(i, i - 1);
                        } else {
                            break;
                        }
                    }
                }
            }
        }
        int buffered = this.writePos - playPos;
        // Example: writePos 1 and playPos 7 give -6+10 = 4, which is below five, so nothing plays;
        // the next push makes it 5 and plays slots 8, 9, 0, 1 and 2.
        if (buffered < 0) {
            buffered = buffered + RECV_QUEUE_SIZE;
        }
        if (minPlayQueue <= buffered) {
            int i;
            for (i = 0; i < minPlayQueue; i++) {
                int lastSeq = receiveSeqNo[playPos];
                playPos = (playPos + 1) % RECV_QUEUE_SIZE;
                // A gap of one plays the packet once, a gap of two plays it twice to cover one
                // lost packet, and any larger gap is capped at two plays. Example: lastSeq 7 and
                // next 10 sets lastSeq to 8, so packet 10 is decoded twice. A duplicate or older
                // number plays nothing.
                if (receiveSeqNo[playPos] - lastSeq > 2) {
                    lastSeq = receiveSeqNo[playPos] - 2;
                }
                while (lastSeq < receiveSeqNo[playPos]) {
                    int padding;
                    int base = 12;
                    int dataLength = receiveLength[playPos];
                    byte[] mediaData = iBuffer[playPos];
                    int pos = rtpHeaderLength;
                    if (dataLength > mediaData.length) {
                        dataLength = mediaData.length;
                    }
                    dataLength = dataLength - pos;
                    if (byteSaver) {
                        dataLength = dataLength - 2;
                        base = 0;
                    } else {
                        // When the RTP padding bit is set in the first header byte, the packet's
                        // last byte gives the padding count, which is trimmed off before the
                        // frames are cut.
                        if (dataLength > 0 && (mediaData[pos] & 0x20) > 0) {
                            padding = 0xFF & mediaData[pos + dataLength - 1];
                            dataLength = dataLength - padding;
                        }
                    }
                    int j = base;
                    // The payload is cut into 10-byte frames, and whatever is left is cut into
                    // 2-byte frames. Example: 12 payload bytes give one 10-byte frame and one
                    // 2-byte frame.
                    while (j + 10 - 1 < dataLength) {
                        writeAudioData(mediaData, pos + j, 10);
                        j += 10;
                    }
                    while (j + 2 - 1 < dataLength) {
                        writeAudioData(mediaData, pos + j, 2);
                        j += 2;
                    }
                    lastSeq++;
                }
            }
        }
    }

    private void swapQueueElement(int pos1, int pos2) {
        int tmpValue = receiveSeqNo[pos1];
        receiveSeqNo[pos1] = receiveSeqNo[pos2];
        receiveSeqNo[pos2] = tmpValue;

        tmpValue = receiveLength[pos1];
        receiveLength[pos1] = receiveLength[pos2];
        receiveLength[pos2] = tmpValue;

        byte[] tmpBuffer = iBuffer[pos1];
        iBuffer[pos1] = iBuffer[pos2];
        iBuffer[pos2] = tmpBuffer;
    }

    void writeAudioData (byte[] data, int offset, int length) {
        short[] frame = new short[80];
        // Each frame decodes into 80 samples; another length is only logged and the block is still
        // queued.
        int len = audioInterface.decode(data, offset, length, frame);
        if (len != 80) {
            Log.e("MobileDialer", "Got length less than or greater than 80!!!");
        }
        currentFrame++;
        // FRAMES_TO_PLAY is 1, so every decoded frame is queued and currentFrame returns to 0 each
        // time.
        if (currentFrame == FRAMES_TO_PLAY) {
            // Gain is applied to the decoded samples before they are queued.
            if (gainEnabled)
                calc(frame, 0, 80);
            try {
                mediaQueue.put(frame);
            } catch (Exception ex) {
            }
            currentFrame = 0;
        }
    }

    /**
     * Checks every fifth sample to update envelope and nearend, multiplies all samples by five
     * with clipping, then adapts envelopeFloor. envelope and envelopeFloor carry over from one
     * call to the next.
     */
    void calc(short[] samples, int offset, int length) {
        double minEnvelope = 30000;
        for (int i = 0; i < length; i = i + 5) {
            // Reading 16 bit linear audio data.
            int currentInput = Math.abs(samples[i + offset]);
            double rate = 0.03;
            // Exponential smoothing. Example: envelope 100 and input 1100 give 0.03*1100 +
            // 0.97*100 = 130.
            envelope = rate * currentInput + (1 - rate) * envelope;
            if (envelope < minEnvelope) {
                minEnvelope = envelope;
            }
            if (envelope > envelopeFloor) {
                nearend = muFactor * 6000 / 5;
            } else if (nearend > 0) {
                nearend = nearend - 1;
            }
        }
        for (int i = 0; i < length; i++) {
            int currentOutput = samples[i + offset];
            // 6550*5 = 32750, so the clipped value joins the amplified range without a step; for
            // example, 1000 becomes 5000 and 7000 becomes 32750.
            if (currentOutput > 6550) { // Clip at 32750, otherwise amplify by 5
                currentOutput = 32750;
            } else if (currentOutput < -6550) {
                currentOutput = -32750;
            } else {
                currentOutput = 5 * currentOutput;
            }
            samples[i + offset] = (short) currentOutput;
        }
        double tmpFactor = 20000 * 5 * muFactor;
        double shrinkFactor = length;
        // Example: length 80 and muFactor 1 give 80/100000 = 0.0008; with a floor of 100 and a
        // minimum of 300, the new floor is 0.0008*300 + 0.9992*100 = 100.16.
        shrinkFactor = shrinkFactor / tmpFactor;
        // The floor moves only when the block minimum is more than double or less than half the
        // floor.
        if (minEnvelope > 2 * envelopeFloor || minEnvelope < envelopeFloor / 2) {
            /*
             * The envelope floor moves towards the new minimum of the
             * envelope: shrinkFactor*newFloor + (1-shrinkFactor)*envelopeFloor.
             */
            double newFloor = minEnvelope;
            envelopeFloor = newFloor * shrinkFactor
                    + envelopeFloor * (1.0 - shrinkFactor);
        }
    }

    /**
     * Doubles each sample, clipping anything beyond ±16350 to ±32700; for example, 10000 becomes
     * 20000 and 20000 becomes 32700.
     */
    void calc2(short[] samples, int offset, int length) {
        for (int i = 0; i < length; i++) {
            // Reading 16 bit linear audio data.
            int currentOutput = samples[i + offset];
            if (currentOutput > 32700 / 2) { // Clip at 32700, otherwise amplify by 2
                currentOutput = 32700;
            } else if (currentOutput < -32700 / 2) {
                currentOutput = -32700;
            } else {
                currentOutput = 2 * currentOutput;
            }
            samples[i + offset] = (short) currentOutput;
        }
    }

    /**
     * Takes effect only when RecvBytes returns to the run loop, which checks paused before each
     * call.
     */
    public void pause() {
        paused = true;
    }

    // Force to stop the thread from any blocking operation
    public void release() {
        // Stops the AudioPlayer and this thread first, and releases the track only after the join,
        // so run can no longer use audioTrack once it is null.
        if (running) {
            running = false;
            while (true) {
                try {
                    mediaPlayer.running = false;
                    mediaPlayer.interrupt();
                    // The interrupt ends a wait in the paused state, where run returns from the
                    // InterruptedException; an InterruptedException in this thread's join repeats
                    // the whole pass.
                    this.interrupt();
                    this.join();
                    AppLog.d("MobileDialer", this.getName() + " exited successully.");

                    audioTrack.flush();
                    audioTrack.stop();
                    audioTrack.release();
                    audioTrack = null;
                    return;
                } catch (InterruptedException ex) {
                } catch (Exception ex) {
                    // Only an interrupted join is tried again; a failing teardown step would fail
                    // on every pass.
                    AppLog.e("MobileDialer", "Release failed", ex);
                    return;
                }
            }
        }
    }

    public void resumeMedia() {
        // notify wakes run if it is waiting on lock; if it is not yet waiting, the resumed flag
        // makes it skip the wait.
        synchronized (lock) {
            resumed = true;
            lock.notify();
        }
    }

    @Override
    public void run() {
        // Each outer pass either waits out a pause and sets up playback, or hands this object to
        // RecvBytes once.
        running = true;
        do {
            while (paused) {
                audioTrack.pause();
                // While paused, the volume keys control the ringing stream; after a resume they
                // are switched back to the voice-call stream.
                this.activity.setVolumeControlStream(AudioManager.STREAM_RING);
                receiveOK = false;
                synchronized (lock) {
                    try {
                        mediaQueue.clear();
                        // The finally block clears paused whichever way the wait ends, so one
                        // resumeMedia, before or during the wait, moves into playback, and init
                        // then resets the ring and flushes the track.
                        if (!resumed)
                            lock.wait();
                    } catch (InterruptedException e) {
                        return;
                    } finally {
                        paused = false;
                        resumed = false;
                    }
                }
                init();
                if (audioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
                    audioTrack.play();
                }
                this.activity.setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
                // check device android version and gainEnable in preferences menu
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && Util.isGainEnable(oDial.getAppContext()))
                    gainEnabled = true;
                else
                    gainEnabled = false;
                AppLog.e("MediaDataRecv", "Gain enabled: " + gainEnabled);
                ChannelSelector.getInstance().ResetDropSeq();
            }
            // The loop ends only when running is false after RecvBytes returns.
            ChannelSelector.getInstance().RecvBytes(this);
        } while (running);
    }
}
