package com.calmelin.communicator.packet;

/** Value entries of a NvData reply: count x [nvId(2) err(1) value(width)], as copied by PacketBuffer. */
public class Item {
    public byte[] data = new byte[1000];

    public Item() {
    }

    /** One entry with a 4-byte value, as parseValues(1, 4) reads it back. */
    public Item(NvValue v) {
        data[0] = (byte) v.nvId;
        data[1] = (byte) (v.nvId >> 8);
        data[2] = v.dataError;
        for (int k = 0; k < 4; k++) data[3 + k] = (byte) (v.value >> (8 * k));
    }

    /** The count entries (count read unsigned), or null when a width over 8 or the entries overrun data. */
    public NvValue[] parseValues(byte count, byte width) {
        int n = count & 0xFF;
        if (width < 0 || width > 8 || n * (width + 3) > data.length) return null;
        NvValue[] values = new NvValue[n];
        for (int i = 0, idx = 0; i < n; i++) {
            NvValue v = values[i] = new NvValue();
            v.nvId = (short) ((data[idx] & 0xFF) | (data[idx + 1] & 0xFF) << 8);
            v.dataError = data[idx + 2];
            idx += 3;
            for (int k = 0; k < width; k++) v.value |= (data[idx++] & 0xFFL) << (8 * k);
        }
        return values;
    }
}
