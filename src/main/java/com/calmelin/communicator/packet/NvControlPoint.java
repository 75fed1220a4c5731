package com.calmelin.communicator.packet;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * A device (control point) of a gateway, 165 bytes (NVCP_TABLE.NvCp): gwId(4) nvId(2) kind(1)
 * flags(8) name(20) nvPp(1) nvType(2) subType(2) location(20) value(8) nvData(8) matchNvId(2) linkedNvId(2)
 * addr(1) mainFlag(1) mainCount(1) aliases(5 x 2) extFlag(1) extCount(1) extAliases(30 x 2) reserved(10);
 * desc is kept in memory only.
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
    public long nvData;
    public short matchNvId = -1;
    public short linkedNvId = -1;
    public byte addr;
    public byte mainFlag;
    public byte mainCount;
    public short[] aliases = new short[5];
    public byte extFlag;
    public byte extCount;
    public short[] extAliases = new short[30];
    public byte[] desc = new byte[20];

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
        nvData = b.getLong();
        matchNvId = b.getShort();
        linkedNvId = b.getShort();
        addr = b.get();
        mainFlag = b.get();
        mainCount = b.get();
        for (int i = 0; i < aliases.length; i++) aliases[i] = b.getShort();
        extFlag = b.get();
        extCount = b.get();
        for (int i = 0; i < extAliases.length; i++) extAliases[i] = b.getShort();
        return start + SIZE;
    }

    public byte[] toBytes() {
        ByteBuffer b = ByteBuffer.allocate(SIZE).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(gwId).putShort(nvId).put(kind).putLong(flags).put(name).put(nvPp).putShort(nvType).putShort(subType).put(location).putLong(value).putLong(nvData)
                .putShort(matchNvId).putShort(linkedNvId).put(addr).put(mainFlag).put(mainCount);
        for (short a : aliases) b.putShort(a);
        b.put(extFlag).put(extCount);
        for (short a : extAliases) b.putShort(a);
        return b.array();
    }

    public void copy(NvControlPoint o) {
        parse(o.toBytes(), 0);
        desc = o.desc.clone();
    }
}
