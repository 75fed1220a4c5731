package com.calmelin.communicator.packet;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** A lock log entry: date(4) time(4) userName(30) operation(2) reserved(4), 44 bytes. */
public class LockRecRecord {
    public int date;
    public int time;
    public byte[] userName = new byte[30];
    public short operation;

    public int parse(byte[] buf, int start) {
        ByteBuffer b = ByteBuffer.wrap(buf, start, 44).order(ByteOrder.LITTLE_ENDIAN);
        date = b.getInt();
        time = b.getInt();
        b.get(userName);
        operation = b.getShort();
        return start + 44;
    }
}
