package com.calmelin.communicator.packet;

/** One table version of a GetDataVersion reply: a 15-byte name ("nv_tp", "ch_nv" ...) and its version, 17 bytes. */
public class DataVersionEntry {
    public byte[] nameBytes = new byte[15];
    public short version;

    public int parse(byte[] buf, int start) {
        System.arraycopy(buf, start, nameBytes, 0, 15);
        version = (short) ((buf[start + 15] & 0xFF) | (buf[start + 16] & 0xFF) << 8);
        return start + 17;
    }
}
