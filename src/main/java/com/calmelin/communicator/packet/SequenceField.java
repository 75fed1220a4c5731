/*
 * Reads and writes a little-endian 2-byte version followed by a little-endian 4-byte value.
 */
package com.calmelin.communicator.packet;

public class SequenceField
{
    public short version = 0;
    public int value = 0;
    
    public int read(byte[] data, int offset)
    {
        byte i = 0;

        try
        {
            for (i = 0; i < 2; ++i)
            {
                // Bits are OR-ed in, so read expects both fields to start at zero.
                version = (short)(version | (data[offset] & 0xFF) << i * 8);
                ++offset;
            }

            for (i = 0; i < 4; ++i)
            {
                value |= (data[offset] & 0xFF) << (8 * i);
                ++offset;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // Failure reports -1 instead of an offset, even though fields read so far stay set.
            return -1;
        }

        return offset;
    }

    public void copyFrom(SequenceField other)
    {
        version = other.version;
        value = other.value;
    }

    public byte[] toBytes()
    {
        // Only the first 6 of the 10 bytes are written; the last 4 stay zero.
        byte[] scratch = new byte[10];

        byte i = 0;
        byte j = 0;

        for (i = 0; i < 2; ++i, ++j)
        {
            scratch[j] = (byte)(version >> i * 8 & 0xFF);
        }

        for (i = 0; i < 4; ++i, ++j)
        {
            scratch[j] = (byte)(value >> i * 8 & 0xFF);
        }

        return scratch;
    }
}
