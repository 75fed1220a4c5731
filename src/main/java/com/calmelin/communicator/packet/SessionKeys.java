/*
 * Holds a 32-byte session key, a 64-byte signature, a flags byte and a 6-byte nonce; serialize
 * packs them in that order into 103 bytes.
 */
package com.calmelin.communicator.packet;

public class SessionKeys {
    public byte sessionKey[];
    public byte signature[];
    public byte flags = 0;
    public byte nonce[];

    public SessionKeys() {
        sessionKey = new byte[32];
        signature = new byte[64];
        flags = 0;
        nonce = new byte[6];
    }

    /**
     * Copies at most 32 bytes: longer input is cut off, and shorter input leaves the remaining key
     * bytes as they were.
     */
    public void setSessionKey(byte[] data) {
        for (int i = 0; i < data.length && i < sessionKey.length; i++) {
            sessionKey[i] = data[i];
        }
    }

    public void setSignature(byte[] data) {
        for (int i = 0; i < data.length && i < signature.length; i++) {
            signature[i] = data[i];
        }
    }

    public void setFlags(byte data) {
        flags = data;
    }

    public byte[] serialize() {
        // 103 = 32 key + 64 signature + 1 flags + 6 nonce bytes.
        byte[] data = new byte[103];
        int idx = 0;

        for (int i = 0; i < sessionKey.length && i < 32; i++) {
            data[idx++] = sessionKey[i];
        }

        for (int i = 0; i < signature.length && i < 64; i++) {
            data[idx++] = signature[i];
        }

        data[idx++] = flags;

        for (byte i = 0; i < 6; i++) {
            data[idx++] = nonce[i];
        }

        return data;
    }
}
