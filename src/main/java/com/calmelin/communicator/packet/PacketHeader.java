/*
 * Decodes a 17-byte record: a gateway id, a WAN address and port, a LAN address and port, and a
 * state byte, with multi-byte values low byte first. parse returns the index after the record.
 */
package com.calmelin.communicator.packet;

public class PacketHeader {
    public int gwId;
    public int wanIp;
    public short wanPort;
    public int lanIp;
    public short lanPort;
    public byte state;

    /**
     * Fields are ORed in, so only a fresh object gives correct values; there is no catch, so a
     * short payload throws.
     */
    public int parse(byte[] payload, int index) {
        int idx = index;
        for (byte i = 0; i < 4; i++) {
            gwId |= ((payload[idx++] & 0xFF)) << (i * 8);
        }
        for (byte i = 0; i < 4; i++) {
            wanIp |= ((payload[idx++] & 0xFF)) << (i * 8);
        }
        for (byte i = 0; i < 2; i++) {
            // Ports of 0x8000 or above read as negative shorts; callers need & 0xFFFF for the
            // unsigned value.
            wanPort |= ((payload[idx++] & 0xFF)) << (i * 8);
        }
        for (byte i = 0; i < 4; i++) {
            lanIp |= ((payload[idx++] & 0xFF)) << (i * 8);
        }
        for (byte i = 0; i < 2; i++) {
            lanPort |= ((payload[idx++] & 0xFF)) << (i * 8);
        }
        state = payload[idx++];
        return idx;
    }
}
