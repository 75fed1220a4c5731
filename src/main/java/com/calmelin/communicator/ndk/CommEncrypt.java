package com.calmelin.communicator.ndk;

/**
 * The protocol's own encodings: the body of the account frames, the lock password field and the
 * CRC-16 that names a lock user.
 */
public class CommEncrypt {
    /** XORs len bytes with a stream seeded by key; running it again restores the bytes. */
    public static void EncodeBuf(byte[] buf, short len, byte key) {
        int k = key & 0xFF;
        for (int i = 0; i < len; i++) {
            k = (k * 29 + 71 + i) & 0xFF;
            buf[i] ^= (byte) k;
        }
    }

    /** out[0] = key in clear, out[1..3] = the three BCD bytes and out[4..8] = zeros, each masked by key and position. */
    public static void LockPwEncode(byte[] out, byte[] bcdPw, byte key) {
        out[0] = key;
        for (int i = 1; i < 9; i++) {
            out[i] = (byte) ((i <= 3 ? bcdPw[i - 1] : 0) ^ (key * 29 + i * 71));
        }
    }

    public static void LockPwDecode(byte[] out, byte[] in) {
        for (int i = 0; i < 3; i++) {
            out[i] = (byte) (in[i + 1] ^ (in[0] * 29 + (i + 1) * 71));
        }
    }

    /** CRC-16 over the first len bytes, reflected polynomial 0xA001, initial value 0xFFFF. */
    public static short CRC16A001(byte[] buf, int len) {
        int crc = 0xFFFF;
        for (int i = 0; i < len && i < buf.length; i++) {
            crc ^= buf[i] & 0xFF;
            for (int j = 0; j < 8; j++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
            }
        }
        return (short) crc;
    }
}
