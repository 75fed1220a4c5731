package com.calmelin.communicator.packet;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** A user bound to a gateway: userId(8) role(1) userName(30), 39 bytes. */
public class ChipSummary {
    public long userId;
    public byte role;
    public byte[] userName = new byte[30];

    public int parse(byte[] buf, int start) {
        ByteBuffer b = ByteBuffer.wrap(buf, start, 39).order(ByteOrder.LITTLE_ENDIAN);
        userId = b.getLong();
        role = b.get();
        b.get(userName);
        return start + 39;
    }
}
