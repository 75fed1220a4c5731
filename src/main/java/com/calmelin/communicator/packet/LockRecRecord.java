package com.calmelin.communicator.packet;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** A lock log entry: date(4) time(4) userName(30) operation(6, the lock's operation block), 44 bytes. */
public class LockRecRecord {
    public int date;
    public int time;
    public byte[] userName = new byte[30];
    public byte[] operation = new byte[6];

    public int parse(byte[] buf, int start) {
        ByteBuffer b = ByteBuffer.wrap(buf, start, 44).order(ByteOrder.LITTLE_ENDIAN);
        date = b.getInt();
        time = b.getInt();
        b.get(userName);
        b.get(operation);
        return start + 44;
    }
}
