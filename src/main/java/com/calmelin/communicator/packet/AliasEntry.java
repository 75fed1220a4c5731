package com.calmelin.communicator.packet;

/** A NVAB_TABLE row: nvPp and abType (2 each), padded to the 22-byte stride. */
public class AliasEntry {
    public short nvPp;
    public short abType;

    public int parse(byte[] buf, int start) {
        nvPp = (short) ((buf[start] & 0xFF) | (buf[start + 1] & 0xFF) << 8);
        abType = (short) ((buf[start + 2] & 0xFF) | (buf[start + 3] & 0xFF) << 8);
        return start + 22;
    }
}
