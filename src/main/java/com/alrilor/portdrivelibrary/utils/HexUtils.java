/*
 * Static byte and hex conversions: each half-byte is looked up in a sixteen-digit table on the way
 * out, and each two-character pair is parsed with Integer on the way in.
 */
package com.alrilor.portdrivelibrary.utils;

/**
 * Conversions between bytes and hex text. Hex text is written in upper case, two characters a
 * byte.
 */
public final class HexUtils {

    private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

    public static String bytesToHex(byte[] bytes) {
        return bytesToHexRange(bytes, 0, bytes.length);
    }

    /**
     * Reads bytes[offset] through bytes[offset + len - 1]; a range past the array's end throws,
     * and len 0 gives "".
     */
    public static String bytesToHexRange(byte[] bytes, int offset, int len) {
        StringBuilder builder = new StringBuilder(len * 2);
        for (int i = offset; i < offset + len; i++) {
            builder.append(byteToHex(bytes[i]));
        }
        return builder.toString();
    }

    public static String byteToHex(byte b) {
        // The mask drops the sign bits a negative byte carries: (byte) 0xF0 >> 4 is -1, which
        // masks to 15 and gives "F0".
        return new String(new char[]{DIGITS[(b >> 4) & 0x0F], DIGITS[b & 0x0F]});
    }

    /**
     * Two hex characters give one byte; "0A1B" gives 0A 1B.
     */
    public static byte[] hexToBytes(String hex) {
        // Odd-length text loses its last character, as "ABC" gives the single byte AB.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
