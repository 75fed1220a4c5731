/*
 * Decodes a status record into six little-endian fields and returns the index just past them, so
 * records laid back to back can be read in sequence.
 */
package com.calmelin.communicator.packet;

public class StatusRecord {
    public short nvId;
    public int gwId;
    public int date;
    public long state;
    public int time;
    public short tail;

    /**
     * Reads 24 bytes: nvId 2, gwId 4, date 4, state 8, time 4, tail 2. Fields are ORed
     * in, so it expects zeroed fields.
     */
    public int parse(byte[] buffer, int start) {
        int idx = start;
        for (byte i = 0; i < 2; i++) {
            nvId |= ((buffer[idx++] & 0xFF)) << (i * 8);
        }
        for (byte i = 0; i < 4; i++) {
            gwId |= ((buffer[idx++] & 0xFF)) << (i * 8);
        }
        for (byte i = 0; i < 4; i++) {
            date |= ((buffer[idx++] & 0xFF)) << (i * 8);
        }
        for (byte i = 0; i < 8; i++) {
            // The cast to long before shifting is needed because Java masks int shift distances to
            // 5 bits, so a shift of 32 would wrap back to 0 and put byte 4 into bits 0-7.
            state |= ((long) (buffer[idx++] & 0xFF)) << (i * 8);
        }
        for (byte i = 0; i < 4; i++) {
            time |= ((buffer[idx++] & 0xFF)) << (i * 8);
        }
        for (byte i = 0; i < 2; i++) {
            tail |= ((buffer[idx++] & 0xFF)) << (i * 8);
        }

        return idx;
    }
}
