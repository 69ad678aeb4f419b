/*
 * Small static helpers: a sleep that keeps the thread's interrupt flag, and hex-digit text to
 * bytes.
 */
package com.ixreno;

/**
 * Helpers of the BLE screens.
 */
public class subprog {
    public static void Delay_ms(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Hex text, given as its bytes (for example "01A0".getBytes()), to the bytes it spells.
     */
    public static byte[] hex2byte(byte[] hex) {
        // Two digits make one byte. An odd last digit is ignored, and a non-hex pair throws
        // NumberFormatException.
        byte[] data = new byte[hex.length / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) Integer.parseInt(new String(hex, i * 2, 2), 16);
        }
        return data;
    }
}
