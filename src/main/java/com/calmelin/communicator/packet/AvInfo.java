package com.calmelin.communicator.packet;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * A camera panel, 354 bytes (AVCP_TABLE.AvCp): userId(8, its owner) avId(1) avName(20) avType(1)
 * loginName(20) loginPwd(20) serialNo(30) checkCode(10) channelNo(1) nvCount(1)
 * nodes(40 x [gwId(4) nvId(2)]) reserved(2).
 */
public class AvInfo {
    public static final int SIZE = 354;
    public long userId;
    public byte avId;
    public byte[] avName = new byte[20];
    public byte avType;
    public byte[] loginName = new byte[20];
    public byte[] loginPwd = new byte[20];
    public byte[] serialNo = new byte[30];
    public byte[] checkCode = new byte[10];
    public byte channelNo;
    public byte nvCount;
    public int[] gwIds = new int[40];
    public short[] nvList = new short[40];

    public int parse(byte[] buf, int start) {
        if (start < 0 || start + SIZE > buf.length) return -1;
        ByteBuffer b = ByteBuffer.wrap(buf, start, SIZE).order(ByteOrder.LITTLE_ENDIAN);
        userId = b.getLong();
        avId = b.get();
        b.get(avName);
        avType = b.get();
        b.get(loginName).get(loginPwd).get(serialNo).get(checkCode);
        channelNo = b.get();
        nvCount = b.get();
        for (int i = 0; i < 40; i++) {
            gwIds[i] = b.getInt();
            nvList[i] = b.getShort();
        }
        return start + SIZE;
    }

    public byte[] toBytes() {
        ByteBuffer b = ByteBuffer.allocate(SIZE).order(ByteOrder.LITTLE_ENDIAN);
        b.putLong(userId).put(avId).put(avName).put(avType).put(loginName).put(loginPwd).put(serialNo).put(checkCode).put(channelNo).put(nvCount);
        for (int i = 0; i < 40; i++) b.putInt(gwIds[i]).putShort(nvList[i]);
        return b.array();
    }

    public void copy(AvInfo o) {
        parse(o.toBytes(), 0);
    }
}
