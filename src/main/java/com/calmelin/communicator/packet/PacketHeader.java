package com.calmelin.communicator.packet;

public class PacketHeader {
    public int id;
    public int timestamp;
    public short count;
    public int size;
    public short mode;
    public byte tag;

    /**
     * Reads 17 little-endian bytes and returns index + 17. Fields are ORed in, so parse expects
     * zeroed fields.
     */
    public int parse(byte[] payload, int index) {
        int idx = index;
        for (byte i = 0; i < 4; i++) {
            id |= ((payload[idx++] & 0xFF)) << (i * 8);
        }
        for (byte i = 0; i < 4; i++) {
            timestamp |= ((payload[idx++] & 0xFF)) << (i * 8);
        }
        for (byte i = 0; i < 2; i++) {
            count |= ((payload[idx++] & 0xFF)) << (i * 8);
        }
        for (byte i = 0; i < 4; i++) {
            size |= ((payload[idx++] & 0xFF)) << (i * 8);
        }
        for (byte i = 0; i < 2; i++) {
            mode |= ((payload[idx++] & 0xFF)) << (i * 8);
        }
        tag = payload[idx++];
        return idx;
    }
}
