package com.lannerix.ble;

/**
 * The lock protocol's payload codec: every byte is XORed with a one-byte key, and the result is
 * given as upper-case hex.
 */
final class KeyedStringCodec {

    private KeyedStringCodec() {
    }

    /**
     * Encodes data under key, without the key itself.
     */
    static String encryptToString(byte[] data, byte key) {
        byte[] out = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            out[i] = (byte) (data[i] ^ key);
        }
        return HexUtils.bytesToHex(out);
    }

    /**
     * Takes the key from frame[0] and decodes the rest of the frame.
     */
    static String decryptToString(byte[] frame) {
        byte[] data = new byte[frame.length - 1];
        System.arraycopy(frame, 1, data, 0, data.length);
        return encryptToString(data, frame[0]);
    }
}
