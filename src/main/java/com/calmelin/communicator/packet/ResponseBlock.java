/*
 * Decodes one fixed-size record from a byte array into public fields, advancing the offset as it
 * reads.
 */
package com.calmelin.communicator.packet;

public class ResponseBlock
{
    public short nvType = 0;
    public short nvPp = 0;
    public byte[] name = new byte[20];
    public byte[] icon = new byte[20];
    public byte[] hint = new byte[255];
    public long nvData = 0;
    
    /**
     * 307-byte NvType record: nvType, name(20), nvPp, icon(20), hint(255), then nvData(8) last.
     * Numeric fields are little-endian. Errors are printed and the reached offset returned.
     */
    public int parse(byte[] data, int offset)
    {
        int i = 0;

        try
        {
            for (i = 0; i < 2; ++i)
            {
                // Values are OR-ed into the existing fields, so parse expects a fresh instance
                // whose numeric fields are still zero.
                nvType = (short)(nvType | (data[offset++] & 0xFF) << i * 8);
            }

            for (i = 0; i < 20; ++i)
            {
                name[i] = data[offset++];
            }

            for (i = 0; i < 2; ++i)
            {
                nvPp = (short)(nvPp | (data[offset++] & 0xFF) << i * 8);
            }

            for (i = 0; i < 20; ++i)
            {
                icon[i] = data[offset++];
            }

            for (i = 0; i < 255; ++i)
            {
                hint[i] = data[offset++];
            }

            for (i = 0; i < 8; ++i)
            {
                // 0xFFL keeps the shift in long arithmetic; an int shift of 32 or more would wrap.
                nvData = nvData | (data[offset++] & 0xFFL) << i * 8;
            }
        }
        catch (Exception e)
        {
            // The offset was already incremented before the failing access, so a 10-byte buffer
            // read from 0 returns 11.
            e.printStackTrace();
        }

        return offset;
    }
}
