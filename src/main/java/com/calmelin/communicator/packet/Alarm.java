package com.calmelin.communicator.packet;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** A CHNV_TABLE row: chType, nvType, subType, version (2 each), padded to the 24-byte stride. */
public class Alarm {
    public short chType;
    public short nvType;
    public short subType;
    public short version;

    public int parse(byte[] buf, int start) {
        ByteBuffer b = ByteBuffer.wrap(buf, start, 24).order(ByteOrder.LITTLE_ENDIAN);
        chType = b.getShort();
        nvType = b.getShort();
        subType = b.getShort();
        version = b.getShort();
        return start + 24;
    }
}
