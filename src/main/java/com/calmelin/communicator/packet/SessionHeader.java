package com.calmelin.communicator.packet;

/**
 * Fixed 313-byte record: five 2-byte fields, an 8-byte timestamp, two 20-byte digests, then a
 * 255-byte payload.
 */
public class SessionHeader
{
    public short versionA = 0;
    public short versionB = 0;
    public short flagsA = 0;
    public short flagsB = 0;
    public short countA = 0;
    public long timestamp = 0;
    public byte[] digestOne = new byte[20];
    public byte[] digestTwo = new byte[20];
    public byte[] payload = new byte[255];
    
    /**
     * Numbers are little-endian and ORed into the current field values, so parsing expects fresh
     * zeroed fields. A short buffer prints the exception and returns the offset reached, never -1.
     */
    public int parse(byte[] data, int offset)
    {
        int i = 0;

        try
        {
            for (i = 0; i < 2; ++i)
            {
                // Bytes 0x34, 0x12 give 0x1234.
                versionA = (short)(versionA | (data[offset++] & 0xFF) << i * 8);
            }

            for (i = 0; i < 2; ++i)
            {
                versionB = (short)(versionB | (data[offset++] & 0xFF) << i * 8);
            }

            for (i = 0; i < 2; ++i)
            {
                flagsA = (short)(flagsA | (data[offset++] & 0xFF) << i * 8);
            }

            for (i = 0; i < 2; ++i)
            {
                flagsB = (short)(flagsB | (data[offset++] & 0xFF) << i * 8);
            }

            for (i = 0; i < 2; ++i)
            {
                countA = (short)(countA | (data[offset++] & 0xFF) << i * 8);
            }

            for (i = 0; i < 8; ++i)
            {
                timestamp = timestamp | (data[offset++] & 0xFFL) << i * 8;
            }

            for (i = 0; i < 20; ++i)
            {
                digestOne[i] = data[offset++];
            }

            for (i = 0; i < 20; ++i)
            {
                digestTwo[i] = data[offset++];
            }

            for (i = 0; i < 255; ++i)
            {
                payload[i] =  data[offset++];
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return offset;
    }
}
