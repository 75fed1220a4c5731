package com.calmelin.communicator.packet;

public class UserRecord
{
    public byte typeByte;
    public byte flagByte;
    public byte checksum;
    public byte[] magic = new byte[2];
    public byte[] nameField = new byte[20];
    public byte[] addressField = new byte[9];
    public byte[] macFirst = new byte[6];
    public byte[] macSecond = new byte[6];
    
    /**
     * Wire order is magic(2), type, name(20), flag, address(9), macFirst(6), macSecond(6),
     * checksum: 46 bytes, not declaration order. Returns -1 if the buffer is short.
     */
    public int parse(byte[] data, int offset)
    {
        byte i = 0;

        try
        {
            for (i = 0; i < 2; ++i)
            {
                magic[i] = data[offset];
                ++offset;
            }

            typeByte = data[offset];
            ++offset;

            for (i = 0; i < 20; ++i)
            {
                nameField[i] = data[offset];
                ++offset;
            }

            flagByte = data[offset];
            ++offset;

            for (i = 0; i < 9; ++i)
            {
                addressField[i] = data[offset];
                ++offset;
            }

            for (i = 0; i < 6; ++i)
            {
                macFirst[i] = data[offset];
                ++offset;
            }

            for (i = 0; i < 6; ++i)
            {
                macSecond[i] = data[offset];
                ++offset;
            }

            checksum = data[offset];
            ++offset;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            offset = -1;
        }

        return offset;
    }

    public byte[] toBytes()
    {
        // 46 matches the parsed layout. The checksum is copied as stored, not computed.
        byte[] scratch = new byte[46];

        byte i = 0;
        int j = 0;

        for (i = 0; i < 2; ++i, ++j)
        {
            scratch[j] = magic[i];
        }

        scratch[j] = typeByte;
        ++j;

        for (i = 0; i < 20; ++i)
        {
            // A replaced name array shorter than 20 is zero-padded, and a longer one is cut, so
            // the layout keeps its size.
            if (i < nameField.length)
            {
                scratch[j] = nameField[i];
                ++j;
            }
            else
            {
                scratch[j] = 0;
                ++j;
            }
        }

        scratch[j] = flagByte;
        ++j;

        for (i = 0; i < 9; ++i)
        {
            if (i < addressField.length)
            {
                scratch[j] = addressField[i];
                ++j;
            }
            else
            {
                scratch[j] = 0;
                ++j;
            }
        }

        // The MAC arrays have no padding, so each must hold at least 6 bytes.
        for (i = (byte)0; i < 6; ++i, ++j)
        {
            scratch[j] = macFirst[i];
        }

        for (i = 0; i < 6; ++i, ++j)
        {
            scratch[j] = macSecond[i];
        }

        // The checksum fills the final slot, index 45, so j is not advanced.
        scratch[j] = checksum;

        return scratch;
    }
}
