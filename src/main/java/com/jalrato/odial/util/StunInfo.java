package com.jalrato.odial.util;

import java.io.Serializable;

public class StunInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    public ByteArray            HEADER;
    public ByteArray            RTP_HEADER;
    public ByteArray            FOOTER;
    public int                  OUTGOING_FRAME_PER_PACKET;
    public int                  SWITCH_PORT;
    public ByteArray            SWITCH_IP           = new ByteArray(50);
    public String               SESSION_ID          = "";
    public long                 LAST_UPDATE_TIME;
    public int                  audioSetting;
    public boolean              allowIncomingCall;
    public boolean              allowIMEISend;
    public ByteArray            IVR_EXTENSION       = new ByteArray(16);
    public ByteArray            operatorName        = new ByteArray(50);
    public ByteArray            operatorWebsite     = new ByteArray(50);
    public ByteArray            imeiNumber          = new ByteArray(20);
    public int                  byteSaver;
    public boolean              useXorEncoding;
    public ByteArray            keys                = new ByteArray(7);

    public int                  mobileTopUpServerIP;
    public int                  mobileTopUpServerPort;
    public int                  outboundServerIP;
    public int                  outboundServerPort;
    public int                  balanceServerIP;
    public int                  balanceServerPort;
    public int                  switchIPInt;
    public ByteArray            BALANCE_SERVER_IP   = new ByteArray(50);

    // SMS server IP and port number
    public int                  smsServerIP;
    public int                  smsServerPort;
    
    public boolean              useTCPforRTP;
    public boolean              useTCPforSignaling;

    public int                  jitterBufferLength;
    public boolean              randomOutgoingPacket;
    public boolean              duplicateOutgoingPacket;
    
    public ByteArray regSig;

    public StunInfo() {
        keys.arr[0] = 1;
        keys.arr[1] = 4;
        keys.arr[2] = 6;
        keys.arr[3] = 14;
        keys.arr[4] = 7;
        keys.arr[5] = 9;
        keys.arr[6] = 5;
        keys.length = 7;
        useTCPforRTP = false;
        useTCPforSignaling = false;
        jitterBufferLength = 5;
        randomOutgoingPacket = false;
        duplicateOutgoingPacket = false;

        OUTGOING_FRAME_PER_PACKET = 2;
        SWITCH_PORT = 0;
        SWITCH_IP.reset();
        audioSetting = 0;
        allowIncomingCall = false;
        allowIMEISend = false;
        IVR_EXTENSION.reset();
        mobileTopUpServerPort = 0;
        outboundServerPort = 0;
        balanceServerPort = 0;
        smsServerPort = 0;
        useXorEncoding = false;
        byteSaver = 0;
        regSig = new ByteArray("REG2U=");
        LAST_UPDATE_TIME = 0; // last updated time
    }

    public int getFooterLength() {
        return FOOTER == null ? 0 : FOOTER.length;
    }

    public int getHeaderLength() {
        return HEADER == null ? 0 : HEADER.length;
    }

    public int getRtpHeaderLength() {
        return RTP_HEADER == null ? 0 : RTP_HEADER.length;
    }

    public boolean invalidSwitchIpAndPort() {
        return isSwitchIpInvalid() && isSwitchPortInvalid();
    }
    
    public boolean isSwitchIpIntAndPortInvalid() {
        return isSwitchIpIntInvalid() && isSwitchPortInvalid();
    }
    
    public boolean isSwitchIpIntInvalid() {
        return this.switchIPInt == 0;
    }

    public boolean isSwitchIpInvalid() {
        return this.SWITCH_IP.length == 0;
    }

    public boolean isSwitchPortInvalid() {
        return this.SWITCH_PORT == 0;
    }
}
