/*
 * Pairs two 16-bit values read from 4 little-endian bytes; each is kept unsigned in an int, so
 * bytes FF FF give 65535.
 */
package com.calmelin.communicator.packet;

/** One channel/scene pair: two 16-bit little-endian values, 4 bytes. */
public class CsInfo {
    public int first;
    public int second;

    public CsInfo() {
    }

    public CsInfo(int first, int second) {
        this.first = first;
        this.second = second;
    }

    public int parse(byte[] buf, int start) {
        first = (buf[start] & 0xFF) | (buf[start + 1] & 0xFF) << 8;
        second = (buf[start + 2] & 0xFF) | (buf[start + 3] & 0xFF) << 8;
        return start + 4;
    }
}
