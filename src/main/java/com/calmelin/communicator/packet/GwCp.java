package com.calmelin.communicator.packet;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * A gateway control point, 312 bytes (GWCP_TABLE.GwCp): magic(4) gwId(4) name(30) version(2)
 * gwType(2) userId(8) serverIp(4, the server that relays to it) key(16) nvBlock(200, the gateway's
 * settings as a Frame: alarm phones, plans and outputs) hardwareId(2, keys the firmware page with gwType)
 * irDeviceId(20, its IR chip's id at the IR code library) channels(20: count(2) and up to 9 CHNV_TABLE
 * chTypes(2), the channel types it carries: alarmTable).
 */
public class GwCp {
    public static final int SIZE = 312;
    public int magic;
    public int gwId;
    public byte[] name = new byte[30];
    public short version;
    public short gwType;
    public long userId;
    public int serverIp;
    public byte[] nvBlock = new byte[200];
    public byte[] key = new byte[16];
    public short hardwareId;
    public byte[] irDeviceId = new byte[20];
    public GwAlarmTable alarmTable = new GwAlarmTable();

    /** Returns the offset after the record, or -1 when it does not fit in buf. */
    public int parse(byte[] buf, int start) {
        if (start < 0 || start + SIZE > buf.length) return -1;
        ByteBuffer b = ByteBuffer.wrap(buf, start, SIZE).order(ByteOrder.LITTLE_ENDIAN);
        magic = b.getInt();
        gwId = b.getInt();
        b.get(name);
        version = b.getShort();
        gwType = b.getShort();
        userId = b.getLong();
        serverIp = b.getInt();
        b.get(key);
        b.get(nvBlock);
        hardwareId = b.getShort();
        b.get(irDeviceId);
        alarmTable.count = Math.max(0, Math.min(9, b.getShort()));
        alarmTable.entries = new Alarm[alarmTable.count];
        for (int i = 0; i < alarmTable.count; i++) (alarmTable.entries[i] = new Alarm()).chType = b.getShort();
        return start + SIZE;
    }

    public byte[] toBytes() {
        ByteBuffer b = ByteBuffer.allocate(SIZE).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(magic).putInt(gwId).put(name).putShort(version).putShort(gwType).putLong(userId).putInt(serverIp).put(key).put(nvBlock).putShort(hardwareId).put(irDeviceId).putShort((short) alarmTable.count);
        for (int i = 0; i < alarmTable.count; i++) b.putShort(alarmTable.entries[i].chType);
        return b.array();
    }

    public void copy(GwCp o) {
        alarmTable = new GwAlarmTable();
        parse(o.toBytes(), 0);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof GwCp && java.util.Arrays.equals(toBytes(), ((GwCp) o).toBytes());
    }
}
