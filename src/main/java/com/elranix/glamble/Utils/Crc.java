/*
 * Computes a CRC-16 over the first length bytes of data; length must not exceed data.length, and a
 * length of 0 returns 0xFFFF.
 */
package com.elranix.glamble.Utils;

/**
 * The CCITT CRC-16 of HDLC/PPP frames: start 0xFFFF, reflected polynomial 0x8408, no final
 * inversion. Run over a frame with its own two CRC bytes, it gives the good-frame residue 0xF0B8.
 */
public class Crc {
    public int ccitt_crc16(byte[] data, int length) {
        int crc = 0xFFFF;
        for (int i = 0; i < length; i++) {
            // The mask stops sign extension: byte 0x80 is -128 and becomes 128.
            crc ^= data[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++)
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0x8408 : crc >>> 1;
        }
        return crc;
    }
}
