/*
 * Reads a 20-byte response header: seven single-byte fields, then 13 raw bytes into data; parse
 * returns the index after them.
 */
package com.calmelin.communicator.packet;

public class ResponseHeader {
    public byte kind = 0;
    public byte major = 0;
    public byte minor = 0;
    public byte flags = 0;
    public byte code = 0;
    public byte length = 0;
    public byte crc = 0;
    public byte data[];

    public ResponseHeader() {
        data = new byte[13];
    }

    /**
     * Fields are assigned, so the object can be reparsed. length does not size data, which always
     * takes 13 bytes, and a short payload throws.
     */
    public int parse(byte[] payload, int index) {
        int idx = index;
        kind = payload[idx++];
        major = payload[idx++];
        minor = payload[idx++];
        flags = payload[idx++];
        code = payload[idx++];
        length = payload[idx++];
        crc = payload[idx++];
        for (byte i = 0; i < 13; i++) {
            data[i] = payload[idx++];
        }
        return idx;
    }
}
