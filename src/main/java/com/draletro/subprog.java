/*
 * Static helpers whose only shared state is one Random: a byte-wise CRC, a bounded random number,
 * byte-to-hex text and a string split.
 */
package com.draletro;

import java.util.List;
import java.util.Random;

/**
 * Helpers shared by the screens: the frame CRC, serial numbers, hex text and splitting.
 */
public class subprog {
    private static final Random random = new Random();

    /**
     * Modbus CRC-16 (polynomial 0xA001) over count bytes of data from offset, starting from init.
     * The frame 01 03 00 00 FF FF with init 0xFFFF gives 0x7A44, sent low byte first.
     */
    public static int CRC16(int init, byte[] data, int offset, int count) {
        int crc = init & 0xFFFF;
        for (int i = offset; i < offset + count; i++) {
            // Each byte is folded into the low eight bits, then eight right shifts XOR in 0xA001
            // whenever the bit shifted out is 1.
            crc ^= data[i] & 0xFF;
            for (int j = 0; j < 8; j++) {
                if ((crc & 1) != 0) crc = (crc >> 1) ^ 0xA001;
                else crc >>= 1;
            }
        }
        return crc;
    }

    /**
     * A random number in [min, max], used as the sn of a config write.
     */
    public static int getNum(int min, int max) {
        // Both ends are included: getNum(10, 12) draws nextInt(3), which is 0 to 2, giving 10 to
        // 12.
        return min + random.nextInt(max - min + 1);
    }

    /**
     * count bytes of data from offset as upper-case hex with no separators, the form the device
     * table keeps serials in. Mode 0 is the only one the screens use.
     */
    public static String HexToStr(byte[] data, int offset, int count, int mode) {
        StringBuilder sb = new StringBuilder();
        for (int i = offset; i < offset + count; i++) {
            // Masking gives 0 to 255, so the bytes 0x0A, 0xFF print as 0AFF.
            sb.append(String.format("%02X", data[i] & 0xFF));
        }
        return sb.toString();
    }

    /**
     * Adds the parts of text between separators to list, empty parts included.
     */
    public static void StrSplit(String text, String separator, List<String> list) {
        int start = 0;
        int end;
        while ((end = text.indexOf(separator, start)) >= 0) {
            list.add(text.substring(start, end));
            start = end + separator.length();
        }
        // The rest after the last separator is always added. "a,,b" with "," gives a, an empty
        // part and b, and an empty text gives one empty part.
        list.add(text.substring(start));
    }
}
