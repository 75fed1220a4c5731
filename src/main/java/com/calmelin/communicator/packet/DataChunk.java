/*
 * Holds a byte buffer and a separate length; toBytes emits the length as two little-endian bytes,
 * then the buffer.
 */
package com.calmelin.communicator.packet;

/**
 * Variable-length data buffer with a two-byte length prefix.
 */
public class DataChunk
{
    public short length;
    public byte[] data;

    public DataChunk()
    {
        length = 0;
        data = new byte[1000];
    }

    public DataChunk(int size)
    {
        // Sizes outside 2 to 999 fall back to 1000 bytes, so DataChunk(5000) gets a 1000-byte
        // buffer.
        if (size < 2 || size >= 1000)
        {
            length = 0;
            data = new byte[1000];
        }
        else
        {
            length = 0;
            data = new byte[size];
        }
    }

    /**
     * Writes from data[0] and leaves length unchanged; a 10-byte source with offset 8 and count 5
     * copies 2 bytes and returns 10.
     */
    public int fill(byte[] source, int offset, int count)
    {
        short i = 0;

        for (i = 0; offset < source.length && i < count; ++i)
        {
            data[i] = source[offset];
            ++offset;
        }

        return offset;
    }

    public ResponseHeader toPacket()
    {
        ResponseHeader result = new ResponseHeader();

        result.parse(data, 0);

        return result;
    }

    public byte[] toBytes(short size)
    {
        // Out-of-range sizes become 1002; size 5 yields the two length bytes plus data[0] to
        // data[2].
        if (size < 2 || size >= 1002)
        {
            size = (short)(1000 + 2);
        }

        byte[] scratch = new byte[size];

        int i = 0;
        short j = 0;

        for (i = 0; i < 2; ++i, ++j)
        {
            scratch[j] = (byte)(length >> i * 8 & 0xFF);
        }

        for (i = 0; i < size - 2 && i < data.length; ++i, ++j)
        {
            scratch[j] = data[i];
        }

        return scratch;
    }
}
