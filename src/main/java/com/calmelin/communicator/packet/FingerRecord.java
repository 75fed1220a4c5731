package com.calmelin.communicator.packet;

/** A lock fingerprint user: header(2, the user's CRC16 low byte first) type(1) hijack(1) name(20), 24 bytes. */
public class FingerRecord {
    public byte[] header = new byte[2];
    public byte type;
    public byte hijack;
    public byte[] name = new byte[20];

    public int parse(byte[] buf, int start) {
        System.arraycopy(buf, start, header, 0, 2);
        type = buf[start + 2];
        hijack = buf[start + 3];
        System.arraycopy(buf, start + 4, name, 0, 20);
        return start + 24;
    }

    public byte[] toBytes() {
        byte[] out = new byte[24];
        System.arraycopy(header, 0, out, 0, 2);
        out[2] = type;
        out[3] = hijack;
        System.arraycopy(name, 0, out, 4, 20);
        return out;
    }
}
