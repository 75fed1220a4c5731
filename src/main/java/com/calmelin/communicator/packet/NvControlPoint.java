package com.calmelin.communicator.packet;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * A device (control point) of a gateway, 165 bytes (NVCP_TABLE.NvCp): gwId(4) nvId(2) kind(1)
 * flags(8) name(20) nvPp(1) nvType(2) subType(2) location(20) value(8) aliases(48 x 2) reserved(1).
 */
public class NvControlPoint {
    public static final int SIZE = 165;
    public int gwId;
    public short nvId;
    public byte kind;
    public long flags;
    public byte[] name = new byte[20];
    public byte nvPp;
    public short nvType;
    public short subType;
    public byte[] location = new byte[20];
    public long value;
    public short[] aliases = new short[48];

    /** Returns the offset after the record, or -1 when it does not fit in buf. */
    public int parse(byte[] buf, int start) {
        if (start < 0 || start + SIZE > buf.length) return -1;
        ByteBuffer b = ByteBuffer.wrap(buf, start, SIZE).order(ByteOrder.LITTLE_ENDIAN);
        gwId = b.getInt();
        nvId = b.getShort();
        kind = b.get();
        flags = b.getLong();
        b.get(name);
        nvPp = b.get();
        nvType = b.getShort();
        subType = b.getShort();
        b.get(location);
        value = b.getLong();
        for (int i = 0; i < aliases.length; i++) aliases[i] = b.getShort();
        return start + SIZE;
    }

    public byte[] toBytes() {
        ByteBuffer b = ByteBuffer.allocate(SIZE).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(gwId).putShort(nvId).put(kind).putLong(flags).put(name).put(nvPp).putShort(nvType).putShort(subType).put(location).putLong(value);
        for (short a : aliases) b.putShort(a);
        return b.array();
    }
}
