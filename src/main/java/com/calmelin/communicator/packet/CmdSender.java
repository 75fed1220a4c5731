package com.calmelin.communicator.packet;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * A scene (macro command), 360 bytes (MCMDCP_TABLE.McmdCp): userId(8, its owner) mcmdId(1)
 * name(20) bindGwId(4) bindNvId(2) stepCount(1) steps(23 x [gwId(4) nvId(2) value(8)]) reserved(2).
 */
public class CmdSender {
    public static final int SIZE = 360;
    public long userId;
    public byte mcmdId;
    public byte[] name = new byte[20];
    public int bindGwId;
    public short bindNvId;
    public byte stepCount;
    public McmdStep[] steps = new McmdStep[23];

    public CmdSender() {
        for (int i = 0; i < steps.length; i++) steps[i] = new McmdStep();
    }

    public int parse(byte[] buf, int start) {
        if (start < 0 || start + SIZE > buf.length) return -1;
        ByteBuffer b = ByteBuffer.wrap(buf, start, SIZE).order(ByteOrder.LITTLE_ENDIAN);
        userId = b.getLong();
        mcmdId = b.get();
        b.get(name);
        bindGwId = b.getInt();
        bindNvId = b.getShort();
        stepCount = b.get();
        for (McmdStep s : steps) {
            s.gwId = b.getInt();
            s.nvId = b.getShort();
            s.value = b.getLong();
        }
        return start + SIZE;
    }

    public byte[] toBytes() {
        ByteBuffer b = ByteBuffer.allocate(SIZE).order(ByteOrder.LITTLE_ENDIAN);
        b.putLong(userId).put(mcmdId).put(name).putInt(bindGwId).putShort(bindNvId).put(stepCount);
        for (McmdStep s : steps) b.putInt(s.gwId).putShort(s.nvId).putLong(s.value);
        return b.array();
    }

    public void copy(CmdSender o) {
        parse(o.toBytes(), 0);
    }
}
