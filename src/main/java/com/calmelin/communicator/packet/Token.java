/*
 * Reads a 22-byte token: a kind byte, 20 data bytes and two flag bytes, and returns the index
 * after them; a short payload throws ArrayIndexOutOfBoundsException.
 */
package com.calmelin.communicator.packet;

public class Token {
    public byte kind = 0;
    public byte data[];
    public byte flagOne = 0;
    public byte flagTwo = 0;

    public Token() {
        data = new byte[20];
    }

    public int parse(byte[] payload, int index) {
        int idx = index;
        kind = payload[idx++];
        for (byte i = 0; i < 20; i++) {
            data[i] = payload[idx++];
        }
        flagOne = payload[idx++];
        flagTwo = payload[idx++];
        return idx;
    }
}
