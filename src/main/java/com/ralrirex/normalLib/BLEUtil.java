/*
 * Turns byte arrays into hex text for logs, and parses a colon-separated Bluetooth address into
 * bytes.
 */
package com.ralrirex.normalLib;

public class BLEUtil {

    // "00 09 4B ..." for the logs
    public static String byte2HexStr(byte[] data) {
        if (data == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            // Masking with 0xff keeps negative bytes positive, so -1 prints as FF rather than
            // FFFFFFFF. The trailing space is trimmed after the loop.
            sb.append(String.format("%02X ", b & 0xff));
        }
        return sb.toString().trim();
    }

    // "00094b..." for the logs
    public static String bytesToHexString(byte[] data) {
        if (data == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    /**
     * Parses "AA:BB:CC:DD:EE:FF" into the first six bytes of out in over-the-air order, last octet
     * first: out[0] is 0xFF and out[5] is 0xAA, so out[3..5] hold the vendor prefix reversed.
     */
    public static void getBtAddr(String addr, byte[] out) {
        String[] parts = addr.split(":");
        // Parts are read from the end, so only the last six are used, and fewer parts fill fewer
        // bytes. A non-hex part throws NumberFormatException.
        for (int i = 0; i < 6 && i < parts.length; i++) {
            out[i] = (byte) Integer.parseInt(parts[parts.length - 1 - i], 16);
        }
    }
}
