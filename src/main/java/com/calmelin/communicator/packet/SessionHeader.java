/*
 * Decodes one fixed-layout record from a byte array into public fields, numbers little-endian,
 * returning the offset after the last byte read.
 */
package com.calmelin.communicator.packet;

/**
 * Fixed 313-byte AbType record: five 2-byte fields (abType, min, max, pos, count), an 8-byte cp,
 * the 20-byte name and icon, then a 255-byte hint.
 */
public class SessionHeader
{
    public short abType = 0;
    public short min = 0;
    public short max = 0;
    public short pos = 0;
    public short count = 0;
    public long cp = 0;
    public byte[] name = new byte[20];
    public byte[] icon = new byte[20];
    public byte[] hint = new byte[255];
    
    public int parse(byte[] data, int offset)
    {
        int i = 0;

        try
        {
            for (i = 0; i < 2; ++i)
            {
                // Fields are OR-accumulated, so parse assumes a new instance whose numeric fields
                // are still zero.
                abType = (short)(abType | (data[offset++] & 0xFF) << i * 8);
            }

            for (i = 0; i < 2; ++i)
            {
                min = (short)(min | (data[offset++] & 0xFF) << i * 8);
            }

            for (i = 0; i < 2; ++i)
            {
                max = (short)(max | (data[offset++] & 0xFF) << i * 8);
            }

            for (i = 0; i < 2; ++i)
            {
                pos = (short)(pos | (data[offset++] & 0xFF) << i * 8);
            }

            for (i = 0; i < 2; ++i)
            {
                count = (short)(count | (data[offset++] & 0xFF) << i * 8);
            }

            for (i = 0; i < 8; ++i)
            {
                // 0xFFL keeps the shift in long arithmetic; an int shift of 32 or more would wrap.
                cp = cp | (data[offset++] & 0xFFL) << i * 8;
            }

            for (i = 0; i < 20; ++i)
            {
                // Read from offset 0, name starts at byte 18 (five shorts plus cp), icon at 38 and
                // hint at 58, ending at 313.
                name[i] = data[offset++];
            }

            for (i = 0; i < 20; ++i)
            {
                icon[i] = data[offset++];
            }

            for (i = 0; i < 255; ++i)
            {
                hint[i] =  data[offset++];
            }
        }
        catch (Exception e)
        {
            // The returned offset is then one past the first missing index, and earlier fields
            // keep their values.
            e.printStackTrace();
        }

        return offset;
    }
}
