/*
 * Static int conversions for frame fields: zero-padded upper-case hex out, and hex or any-radix
 * text back in.
 */
package com.alrilor.portdrivelibrary.utils;

/**
 * Number conversions for frame fields.
 */
public final class DigitalTrans {

    /**
     * value in upper-case hex, zero-padded to width digits: intToHex(3, 8) gives "00000003".
     */
    public static String intToHex(int value, int width) {
        String hex = Integer.toHexString(value).toUpperCase();
        // Padding only widens, so intToHex(255, 1) gives "FF", and a negative value always keeps
        // eight digits, as intToHex(-1, 4) gives "FFFFFFFF".
        while (hex.length() < width) {
            hex = "0" + hex;
        }
        return hex;
    }

    /**
     * defaultValue when text does not parse in radix.
     */
    public static int parseInt(String text, int defaultValue, int radix) {
        try {
            return Integer.parseInt(text, radix);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * Unlike parseInt, text that is not hex throws NumberFormatException here.
     */
    public static int hexToInt(String hex) {
        return Integer.parseInt(hex, 16);
    }
}
