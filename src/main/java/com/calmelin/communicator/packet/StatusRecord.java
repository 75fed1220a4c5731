package com.calmelin.communicator.packet;

public class StatusRecord {
    public short code;
    public int sessionId;
    public int counter;
    public long stamp;
    public int extra;
    public short tail;

    /**
     * Reads 24 bytes: code 2, sessionId 4, counter 4, stamp 8, extra 4, tail 2. Fields are ORed
     * in, so it expects zeroed fields.
     */
    public int parse(byte[] buffer, int start) {
        int idx = start;
        for (byte i = 0; i < 2; i++) {
            code |= ((buffer[idx++] & 0xFF)) << (i * 8);
        }
        for (byte i = 0; i < 4; i++) {
            sessionId |= ((buffer[idx++] & 0xFF)) << (i * 8);
        }
        for (byte i = 0; i < 4; i++) {
            counter |= ((buffer[idx++] & 0xFF)) << (i * 8);
        }
        for (byte i = 0; i < 8; i++) {
            stamp |= ((long) (buffer[idx++] & 0xFF)) << (i * 8);
        }
        for (byte i = 0; i < 4; i++) {
            extra |= ((buffer[idx++] & 0xFF)) << (i * 8);
        }
        for (byte i = 0; i < 2; i++) {
            tail |= ((buffer[idx++] & 0xFF)) << (i * 8);
        }

        return idx;
    }
}
