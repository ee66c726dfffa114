/*
 * Sends a looping audio asset as outgoing packets of ten-byte frames on its own thread. StartMoh
 * sets running and starts the thread. run builds one packet buffer, fills it with framePerPacket
 * frames from GetNextBuffer, stamps a sequence number, sends it through ChannelSelector, and
 * sleeps 10 ms per frame. This repeats until StopMoh clears running and interrupts the sleep.
 * Numbering is shared with sipProvider.iMediaDataSend.seqNo: it is read at start and written back
 * after each successful send.
 */
package com.jalrato.odial.media;

import android.content.Context;
import android.util.Log;

import com.jalrato.odial.oDial;
import com.jalrato.odial.sip.SIPProvider;
import com.jalrato.odial.util.AppLog;
import com.jalrato.odial.util.ByteArray;

import java.io.InputStream;

public class MohProvider extends Thread {
    public int index = 0;
    volatile boolean running;
    byte[] mohBuffer;
    private boolean byteSaver;
    private SIPProvider sipProvider;

    public MohProvider(SIPProvider sipProvider) {
        super();
        Context context = oDial.getAppContext();
        this.sipProvider = sipProvider;
        String moh = "moh.g729";
        try {
            InputStream is = context.getAssets().open(moh);
            // available() sizes the array and a single read fills it; if the asset cannot be
            // opened, the exception is swallowed and mohBuffer stays null.
            mohBuffer = new byte[is.available()];
            is.read(mohBuffer);
            is.close();
            Log.e("Moh Buffer", "Length in Bytes: " + mohBuffer.length);
        } catch (Exception e) {
        }
    }

    public int GetNextBuffer(byte[] tmpBuffer) {
        // Restarts when fewer than ten bytes remain, so a trailing partial frame is never sent.
        // Example: with 25 bytes, the frames start at 0, 10 and then 0 again.
        if (index + 10 > mohBuffer.length) {
            index = 0;
        }
        // The frame goes at offset 12 and run reads it back from there, so tmpBuffer needs 22
        // bytes.
        System.arraycopy(mohBuffer, index, tmpBuffer, 12, 10);
        int length = 10;
        index += 10;
        return length;
    }

    public void StartMoh() {
        // Set before the thread starts, so a StopMoh that comes first is not undone by run.
        running = true;
        this.start();
        AppLog.e("Start MOH", "MOH Started");
    }

    public void StopMoh() {
        try {
            index = 0;
            // Clearing running before the interrupt makes run leave both its frame loop and its
            // do-while; join then waits until the thread has exited.
            running = false;
            this.interrupt();
            this.join();
            AppLog.e("Stop MOH", "MOH Stopped");

        } catch (InterruptedException e) {
        }
    }


    @Override
    public void run() {
        long ts = System.currentTimeMillis();
        setName("MohProvider " + ts);
        // Continuing from the normal sender's number and writing it back after each send keeps one
        // sequence across both senders.
        int seqNo = sipProvider.iMediaDataSend.seqNo;
        int framePerPacket = sipProvider.stunInfo.OUTGOING_FRAME_PER_PACKET;
        int rtpHeaderLength = sipProvider.stunInfo.getRtpHeaderLength();
        int headerLength = 0;
        byte[] data = null;
        int payloadStart = 0;
        byte[] frame = new byte[22];
        byteSaver = sipProvider.stunInfo.getHeaderLength() > 0;
        // byteSaver layout: the stored header prefix, the payload, then two trailing sequence
        // bytes, which MediaDataRecv drops before decoding.
        if (byteSaver) {
            data = new byte[(10 * framePerPacket) + rtpHeaderLength + 2];
            headerLength = rtpHeaderLength;
            payloadStart = headerLength;
            if (headerLength > 0) {
                ByteArray b = sipProvider.stunInfo.RTP_HEADER;
                System.arraycopy(b.arr, b.offset, data, 0, headerLength);
            }
        } else {
            // Plain layout: a 12-byte RTP header whose sequence number goes in bytes 2-3, with the
            // other bytes set to fixed values.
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
            // If running is cleared part way through, a shorter packet holding only the frames
            // already copied is still sent.
            for (int i = 0; i < framePerPacket && running; i++) {
                int frameLength = GetNextBuffer(frame);
                for (int j = payloadStart + dataIndex; j < (payloadStart + dataIndex + frameLength); j++) {
                    data[j] = frame[j - (payloadStart + dataIndex) + 12];
                }
                dataIndex = dataIndex + frameLength;
            }
            if (byteSaver) {
                // The low byte goes first, placed right after the payload.
                data[headerLength + dataIndex] = (byte) (seqNo & 0xFF);
                data[headerLength + dataIndex + 1] = (byte) ((seqNo >> 8) & 0xFF);
                dataIndex = dataIndex + 2;
            } else {
                // The sequence number is written big-endian in bytes 2-3; bytes 4-7 get the same
                // constants in every packet.
                data[2] = (byte) ((seqNo >> 8) & 0xFF);
                data[3] = (byte) (seqNo & 0xFF);
                data[4] = (byte) 0;
                data[5] = (byte) 13;
                data[6] = (byte) 222;
                data[7] = (byte) 200;
            }
            try {
                ChannelSelector.getInstance().SendBytes(data, payloadStart + dataIndex,
                        sipProvider.mediaAddress, seqNo);
                seqNo++;
                sipProvider.iMediaDataSend.seqNo = seqNo;
            } catch (Exception e) {
                // A failed send is logged and retried with the same seqNo after the sleep.
                AppLog.e("MohProvider", "Send failed", e);
            }
            // Paced at 10 ms per frame: for example, framePerPacket 2 sends a 20-byte payload
            // every 20 ms.
            long sleepTime = 10 * framePerPacket;
            try {
                Thread.sleep(sleepTime);
            } catch (InterruptedException e) {
                break;
            }
        } while (running);

    }
}
