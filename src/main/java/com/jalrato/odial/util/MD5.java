package com.jalrato.odial.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5 {
    /**
     * MD5 Is Not Thread Safe
     */
    static MessageDigest md5 = null;
    // The Hex String
    private static byte[] hex;

    static {
        while (true) {
            try {
                md5 = MessageDigest.getInstance("MD5");
                hex = new byte[]{0x30, 0x31, 0x32, 0x33, 0x34, 0x35, 0x36, 0x37, 0x38, 0x39, 0x61, 0x62, 0x63, 0x64, 0x65, 0x66};
                break;
            } catch (NoSuchAlgorithmException e) {
                // retry until the MD5 digest is available
            }
        }
    }
    /**
     * Digests the Arr and MD5 and Stores Hex String at Digest
     */
    public static void hash(ByteArray digest, ByteArray arr) {
        synchronized (MD5.class) {
            md5.reset();
            md5.update(arr.arr, arr.offset, arr.length);
            MD5.toHex(md5.digest(), digest);
            AppLog.e("MD5", "MD5 " + arr.toString());
            AppLog.e("MD5", "MD5 " + digest.toString());
        }

    }
    /**
     * Converts the Bytes Arr to Hex String and Stores it at digest
     */
    public static void toHex(byte[] arr, ByteArray digest) {
        int off = digest.offset + digest.length;
        for (int i = 0; i < arr.length; i++) {
            digest.arr[(i << 1) + off] = hex[0xf & arr[i] >>> 4];
            digest.arr[(i << 1) + off + 1] = hex[0xf & arr[i]];
        }
        digest.length += arr.length << 1;
    }

}
