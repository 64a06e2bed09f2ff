/*
 * Checks the HexUtils conversions between hex text, bytes and ints, together with zero padding and
 * the one-byte checksum.
 */
package com.lannerix.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HexUtilsTest {

    @Test
    public void conversionsAndTheirEdgeCases() {
        assertArrayEquals(new byte[] {(byte) 0xAB, 0x01}, HexUtils.hexToBytes("ab01"));
        // A trailing odd digit is dropped.
        assertArrayEquals(new byte[] {(byte) 0xAB}, HexUtils.hexToBytes("ABC"));
        assertArrayEquals(new int[] {255, 0, 16}, HexUtils.hexToInts("FF0010"));
        assertEquals("0A", HexUtils.intToHex(10));
        assertEquals("FF", HexUtils.intToHex(255));
        // A value past 255 takes two bytes, so it gets four digits.
        assertEquals("0100", HexUtils.intToHex(256));
        assertEquals("0007", HexUtils.padLeft("7", 4));
        // A string already longer than the width is left as it is.
        assertEquals("12345", HexUtils.padLeft("12345", 4));
        // The byte sum wraps modulo 256.
        assertEquals(0, HexUtils.checksum("FF01"));
        // 0x12 + 0x34 + 0x56 = 156 = 0x9C.
        assertEquals((byte) 0x9C, HexUtils.checksum("123456"));
        assertEquals("00FF0A", HexUtils.bytesToHex(new byte[] {0, -1, 10}));
    }
}
