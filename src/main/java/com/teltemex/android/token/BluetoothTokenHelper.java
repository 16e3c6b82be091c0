/*
 * Static byte helpers for the Bluetooth reader: battery scaling, rounding lengths up to four-byte
 * multiples, decoding a little-endian serial, and hex dumps. They keep no state.
 */
package com.teltemex.android.token;

import java.security.InvalidParameterException;

final class BluetoothTokenHelper {
    private static final int BATTERY_LEVEL_THRESHOLD_MIN = 0x10;
    private static final int BATTERY_LEVEL_THRESHOLD_MAX = 0xd0;

    /**
     * The unsigned byte minus 16 is clamped to 0..192, divided by 192 and rounded to two decimals.
     * For example, 0x70 (112) gives 96, and 96/192 gives 0.5. 0x05 gives 0.0, and 0xFF gives 1.0.
     */
    public static double calculateBatteryLevel(final byte batteryLevelByte) {
        int batLvl = batteryLevelByte & 0xFF;

        batLvl -= BATTERY_LEVEL_THRESHOLD_MIN;

        if (batLvl < 0) {
            batLvl = 0;
        } else if (batLvl > (BATTERY_LEVEL_THRESHOLD_MAX - BATTERY_LEVEL_THRESHOLD_MIN)) {
            batLvl = (BATTERY_LEVEL_THRESHOLD_MAX - BATTERY_LEVEL_THRESHOLD_MIN);
        }

        return (Math.round(((double) batLvl / (BATTERY_LEVEL_THRESHOLD_MAX - BATTERY_LEVEL_THRESHOLD_MIN)) * 100.0) / 100.0);
    }

    /**
     * Calculate the expected length of the response
     *
     * @param arr buffer holding the length bytes at offsets 14 and 15
     * @return expected length
     */
    public static int getExpectedResponseLength(byte[] arr) {
        final int expLength;
        // Big-endian length at offsets 14 and 15, rounded up to a multiple of four, with a floor
        // of 4 and then minus 3. For example, 10 rounds to 12 and returns 9, 8 returns 5, and 2
        // returns 1.
        int i = (arr[14] << 8 | arr[15] & 0xFF);
        if (i <= 3) {
            expLength = 4;
        } else {
            final int m = 4 - (i % 4);
            if (m == 0 || m == 4) {
                expLength = i;
            } else {
                expLength = i + m;
            }
        }
        return expLength - 3;
    }

    /**
     * Calculates the length of a parameter according by SAP protocol
     *
     * @param headerBytes parameter header containing 4 bytes
     * @return parameter length
     */
    public static int getParameterLength(byte[] headerBytes) {
        if (headerBytes == null || headerBytes.length != 4) {
            throw new
                    InvalidParameterException("buffer length has to be four bytes.");
        }

        // Big-endian length from bytes 2 and 3, padded up to a multiple of four. For example, 5
        // gives 8 and 8 stays 8.
        final int length = headerBytes[2] << 8 | headerBytes[3] & 0xFF;
        final int m = 4 - (length % 4);
        if (m == 0 || m == 4) {
            return length;
        } else {
            return length + m;
        }
    }

    public static int convertToSerial(byte[] bytes) {
        // Any length other than four yields serial 0.
        if (bytes.length == 4) {
            return byteArrayToInt(bytes);
        } else {
            return 0;
        }
    }

    public static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for(byte b : bytes) {
            // Each byte becomes two uppercase hex digits followed by a space, so the result ends
            // with a space.
            sb.append(String.format("%02X ", b));
        }

        return  sb.toString();
    }
 
    private final static int byteArrayToInt(byte[] b) {
        // Little-endian, so {0x01,0x00,0x00,0x00} gives 1.
        return b[0] & 0xFF | (b[1] & 0xFF) << 8
                | (b[2] & 0xFF) << 16 | (b[3] & 0xFF) << 24;
    }
}
