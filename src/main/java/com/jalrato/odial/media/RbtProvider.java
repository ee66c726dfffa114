/*
 * Plays a looping audio asset as outgoing packets on its own thread, using the same packet
 * building and pacing as MohProvider. StartRbt starts the thread and StopRbt clears running and
 * joins it. Sequence numbers start at 1 and stay local to the thread, and the thread runs at
 * urgent-audio priority.
 */
package com.jalrato.odial.media;

import android.content.Context;

import com.jalrato.odial.oDial;
import com.jalrato.odial.sip.SIPProvider;
import com.jalrato.odial.util.AppLog;
import com.jalrato.odial.util.ByteArray;

import java.io.InputStream;

public class RbtProvider extends Thread {
    public int index = 0;
    volatile boolean running;
    byte[] rbtBuffer;
    private SIPProvider sipProvider;
    private boolean byteSaver;

    public RbtProvider(SIPProvider sipProvider) {
        super();
        Context context = oDial.getAppContext();
        this.sipProvider = sipProvider;
        String rbt = "rbt.g729";
        try {
            InputStream is = context.getAssets().open(rbt);
            rbtBuffer = new byte[is.available()];
            is.read(rbtBuffer);
            is.close();
        } catch (Exception e) {
        }
    }

    public int GetNextBuffer(byte[] tmpBuffer) {
        // Restarts at 0 when fewer than ten bytes remain, so a trailing partial frame is skipped.
        if (index + 10 > rbtBuffer.length) {
            index = 0;
        }
        // The frame goes at offset 12, matching where run reads it back from the 22-byte frame
        // array.
        System.arraycopy(rbtBuffer, index, tmpBuffer, 12, 10);
        int length = 10;
        index = index + 10;
        return length;
    }

    public void StartRbt() {
        // Set before the thread starts, so a StopRbt that comes first is not undone by run.
        running = true;
        this.start();
        AppLog.e("Start RBT", "RBT Started");
    }

    public void StopRbt() {
        try {
            index = 0;
            // The interrupt thrown in sleep is swallowed in run, so the thread stops only because
            // running is already false when the loop condition is checked.
            running = false;
            this.interrupt();
            this.join();
            AppLog.e("Stop RBT", "RBT Stopped");

        } catch (InterruptedException e) {
        }
    }

    @Override
    public void run() {
        // Raises the thread's priority so the packets keep their 10 ms-per-frame pacing under
        // load.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
        long ts = System.currentTimeMillis();
        setName("RbtProvider " + ts);
        // Numbering is local and starts at 1 for each thread; it is not written back to the normal
        // sender.
        int seqNo = 1;
        int framePerPacket = sipProvider.stunInfo.OUTGOING_FRAME_PER_PACKET;
        int rtpHeaderLength = sipProvider.stunInfo.getRtpHeaderLength();
        int headerLength = 0;
        byte[] data = null;
        int payloadStart = 12;
        byte[] frame = new byte[22];
        byteSaver = sipProvider.stunInfo.getHeaderLength() > 0;
        if (byteSaver) {
            // byteSaver layout: the stored header prefix, framePerPacket*10 payload bytes, and two
            // trailing sequence bytes.
            data = new byte[framePerPacket * 10 + rtpHeaderLength + 2];
            headerLength = rtpHeaderLength;
            payloadStart = headerLength;
            if (headerLength > 0) {
                ByteArray b = sipProvider.stunInfo.RTP_HEADER;
                System.arraycopy(b.arr, b.offset, data, 0, headerLength);
            }
        } else {
            // Plain layout: a 12-byte RTP header with fixed values except the sequence bytes 2-3.
            data = new byte[(10 * framePerPacket) + 12];
            payloadStart = 12;
            data[0] = (byte) 0x80;
            data[1] = (byte) 0x12;
            data[8] = (byte) 0x19;
            data[9] = (byte) 0x2e;
            data[10] = (byte) 0x20;
            data[11] = (byte) 0x4d;
        }
        do {
            int dataIndex = 0;
            // Stops filling early once running is cleared, so the last packet may be short.
            for (int i = 0; i < framePerPacket && running; i++) {
                int frameLength = GetNextBuffer(frame);
                for (int j = payloadStart + dataIndex; j < (payloadStart + dataIndex + frameLength); j++) {
                    data[j] = frame[j - (payloadStart + dataIndex) + 12];
                }
                dataIndex = dataIndex + frameLength;
            }
            if (byteSaver) {
                // The low byte comes first, after the payload.
                data[headerLength + dataIndex] = (byte) (seqNo & 0xFF);
                data[headerLength + dataIndex + 1] = (byte) ((seqNo >> 8) & 0xFF);
                dataIndex = dataIndex + 2;
            } else {
                data[2] = (byte) ((seqNo >> 8) & 0xFF);
                data[3] = (byte) (seqNo & 0xFF);
                data[4] = (byte) 0;
                data[5] = (byte) 13;
                data[6] = (byte) 222;
                data[7] = (byte) 200;
            }
            // Send and sleep share one try block, so a failing send skips the sleep and repeats at
            // once with the same seqNo.
            try {
                ChannelSelector.getInstance().SendBytes(data, payloadStart + dataIndex,
                        sipProvider.mediaAddress, seqNo);
                seqNo++;
                Thread.sleep(framePerPacket * 10);
            } catch (Exception e) {
            }
        } while (running);

    }
}
