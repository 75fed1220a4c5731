package com.calmelin.communicator.packet;

public class ExtendedPacket
{
    public int gwId = 0;
    public short nvId = 0;
    public short cdType;
    public long nvData = 0;
    public short size = 0;
    public DataChunk body = new DataChunk();
   
    /**
     * Header is 18 bytes: 4-byte gwId, 2-byte nvId and cdType, 8-byte nvData, 2-byte size, all
     * little-endian.
     */
    public int parse(byte[] data, int offset)
    {
        short i = 0;

        try
        {
            for (i = 0; i < 4; ++i)
            {
                gwId = gwId | (data[offset++] & 0xFF) << i * 8;
            }

            for (i = 0; i < 2; ++i)
            {
                nvId = (short)(nvId | (data[offset++] & 0xFF) << i * 8);
            }

            for (i = 0; i < 2; ++i)
            {
                cdType = (short)(cdType | (data[offset++] & 0xFF) << i * 8);
            }

            for (i = 0; i < 8; ++i)
            {
                nvData = nvData | (data[offset++] & 0xFFL) << i * 8;
            }

            for (i = 0; i < 2; ++i)
            {
                size = (short)(size | (data[offset++] & 0xFF) << i * 8);
            }

            // size counts the body's own 2-byte prefix, so 0 or 1 means there is no body.
            if (size < 2)
            {
                if (size >= 0)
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

            // size 10 copies 8 data bytes. Stopping at the buffer end avoids an exception on
            // truncated input. Beyond 1002, body.data (1000 bytes by default) overflows and the
            // catch returns the partial offset.
            for (i = (short)0; i < size - 2 && offset < data.length; ++i)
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
            scratch[j] = (byte)(gwId >> i * 8 & 0xFF);
        }

        for (i = 0; i < 2; ++i, ++j)
        {
            scratch[j] = (byte)(nvId >> i * 8 & 0xFF);
        }

        for (i = 0; i < 2; ++i, ++j)
        {
            scratch[j] = (byte)(cdType >> i * 8 & 0xFF);
        }

        for (i = 0; i < 8; ++i, ++j)
        {
            scratch[j] = (byte)(nvData >> i * 8 & 0xFF);
        }

        for (i = 0; i < 2; ++i, ++j)
        {
            scratch[j] = (byte)(size >> i * 8 & 0xFF);
        }

        if (size >= 2)
        {
            for (i = 0; i < 2; ++i, ++j)
            {
                scratch[j] = (byte)(body.length >> i * 8 & 0xFF);
            }

            // The 1000 cap matches the default DataChunk buffer size.
            for (i = (byte)0; i < size - 2 && i < 1000; ++i, ++j)
            {
                scratch[j] = body.data[i];
            }
        }

        return scratch;
    }
}
