package com.calmelin.communicator.packet;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * A device (control point) of a gateway, 165 bytes (NVCP_TABLE.NvCp), in the order CommHelper.buildNvCp
 * fills it: gwId(4) nvId(2) nvType(2) nvPp(1) subType(2) name(20) nvData(8) flags(8) linkedNvId(2)
 * desc(20) addr(1) location(20) mainFlag(1) mainCount(1) mainAliases(5 x 2) extFlag(1) extCount(1)
 * extAliases(30 x 2) reserved(1). The aliases are AbType ids; linkedNvId is the parent device, -1 for none.
 */
public class NvControlPoint {
    public static final int SIZE = 165;
    public int gwId;
    public short nvId;
    public short nvType;
    public byte nvPp;
    public short subType;
    public byte[] name = new byte[20];
    public long nvData;
    public long flags;
    public short linkedNvId = -1;
    public byte[] desc = new byte[20];
    public byte addr;
    public byte[] location = new byte[20];
    public byte mainFlag;
    public byte mainCount;
    public short[] mainAliases = new short[5];
    public byte extFlag;
    public byte extCount;
    public short[] extAliases = new short[30];

    /** Returns the offset after the record, or -1 when it does not fit in buf. */
    public int parse(byte[] buf, int start) {
        if (start < 0 || start + SIZE > buf.length) return -1;
        ByteBuffer b = ByteBuffer.wrap(buf, start, SIZE).order(ByteOrder.LITTLE_ENDIAN);
        gwId = b.getInt();
        nvId = b.getShort();
        nvType = b.getShort();
        nvPp = b.get();
        subType = b.getShort();
        b.get(name);
        nvData = b.getLong();
        flags = b.getLong();
        linkedNvId = b.getShort();
        b.get(desc);
        addr = b.get();
        b.get(location);
        mainFlag = b.get();
        mainCount = b.get();
        for (int i = 0; i < mainAliases.length; i++) mainAliases[i] = b.getShort();
        extFlag = b.get();
        extCount = b.get();
        for (int i = 0; i < extAliases.length; i++) extAliases[i] = b.getShort();
        return start + SIZE;
    }

    public byte[] toBytes() {
        ByteBuffer b = ByteBuffer.allocate(SIZE).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(gwId).putShort(nvId).putShort(nvType).put(nvPp).putShort(subType).put(name).putLong(nvData).putLong(flags)
                .putShort(linkedNvId).put(desc).put(addr).put(location).put(mainFlag).put(mainCount);
        for (short a : mainAliases) b.putShort(a);
        b.put(extFlag).put(extCount);
        for (short a : extAliases) b.putShort(a);
        return b.array();
    }

    public void copyFrom(NvControlPoint o) {
        parse(o.toBytes(), 0);
    }
}
