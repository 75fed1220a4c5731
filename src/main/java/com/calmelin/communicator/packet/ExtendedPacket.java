package com.calmelin.communicator.packet;

public class ExtendedPacket
{
    public int sessionKey = 0;
    public short statusCode = 0;
    public short typeCode;
    public long stamp = 0;
    public short bodyLength = 0;
    public DataChunk body = new DataChunk();
   
    /**
     * Header is 18 bytes: 4-byte key, two 2-byte codes, 8-byte stamp, 2-byte body length, all
     * little-endian.
     */
    public int parse(byte[] data, int offset)
    {
        short i = 0;

        try
        {
            for (i = 0; i < 4; ++i)
            {
                sessionKey = sessionKey | (data[offset++] & 0xFF) << i * 8;
            }

            for (i = 0; i < 2; ++i)
            {
                statusCode = (short)(statusCode | (data[offset++] & 0xFF) << i * 8);
            }

            for (i = 0; i < 2; ++i)
            {
                typeCode = (short)(typeCode | (data[offset++] & 0xFF) << i * 8);
            }

            for (i = 0; i < 8; ++i)
            {
                stamp = stamp | (data[offset++] & 0xFFL) << i * 8;
            }

            for (i = 0; i < 2; ++i)
            {
                bodyLength = (short)(bodyLength | (data[offset++] & 0xFF) << i * 8);
            }

            // bodyLength counts the body's own 2-byte prefix, so 0 or 1 means there is no body.
            if (bodyLength < 2)
            {
                if (bodyLength >= 0)
                {
                    return offset;
                }

                // A negative body length consumes the rest of the buffer.
                return data.length;
            }
            
            for (i = 0; i < 2; ++i)
            {
                body.length = (short)(body.length | (data[offset++] & 0xFF) << i * 8);
            }

            // bodyLength 10 copies 8 data bytes. Stopping at the buffer end avoids an exception on
            // truncated input. Beyond 1002, body.data (1000 bytes by default) overflows and the
            // catch returns the partial offset.
            for (i = (short)0; i < bodyLength - 2 && offset < data.length; ++i)
            {
                body.data[i] = data[offset++];
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return offset;
    }
    
    public byte[] toBytes()
    {
        // 1020 bytes: 18 header bytes, a 2-byte body prefix, and up to 1000 data bytes. Unused
        // bytes stay zero.
        byte[] scratch = new byte[1020];

        short i = 0;
        short j = 0;

        for (i = 0; i < 4; ++i, ++j)
        {
            scratch[j] = (byte)(sessionKey >> i * 8 & 0xFF);
        }

        for (i = 0; i < 2; ++i, ++j)
        {
            scratch[j] = (byte)(statusCode >> i * 8 & 0xFF);
        }

        for (i = 0; i < 2; ++i, ++j)
        {
            scratch[j] = (byte)(typeCode >> i * 8 & 0xFF);
        }

        for (i = 0; i < 8; ++i, ++j)
        {
            scratch[j] = (byte)(stamp >> i * 8 & 0xFF);
        }

        for (i = 0; i < 2; ++i, ++j)
        {
            scratch[j] = (byte)(bodyLength >> i * 8 & 0xFF);
        }

        if (bodyLength >= 2)
        {
            for (i = 0; i < 2; ++i, ++j)
            {
                scratch[j] = (byte)(body.length >> i * 8 & 0xFF);
            }

            // The 1000 cap matches the default DataChunk buffer size.
            for (i = (byte)0; i < bodyLength - 2 && i < 1000; ++i, ++j)
            {
                scratch[j] = body.data[i];
            }
        }

        return scratch;
    }
}
