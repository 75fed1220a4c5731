/*
 * Converts one fixed 46-byte record between a byte array and public fields; parse and toBytes use
 * the same field order, so a successfully parsed record serialises back to the same bytes while
 * the arrays keep their default sizes.
 */
package com.calmelin.communicator.packet;

public class UserRecord
{
    public byte typeByte;
    public byte flagByte;
    public byte unlockCount;
    public byte[] magic = new byte[2];
    public byte[] name = new byte[20];
    public byte[] password = new byte[9];
    public byte[] startTime = new byte[6];
    public byte[] endTime = new byte[6];
    
    /**
     * Wire order is magic(2), type, name(20), flag, password(9), startTime(6), endTime(6),
     * unlockCount: 46 bytes, not declaration order. Returns -1 if the buffer is short.
     */
    public int parse(byte[] data, int offset)
    {
        byte i = 0;

        try
        {
            // Bytes are assigned rather than OR-ed, so parsing into a reused instance overwrites
            // each field it reaches.
            for (i = 0; i < 2; ++i)
            {
                magic[i] = data[offset];
                ++offset;
            }

            typeByte = data[offset];
            ++offset;

            for (i = 0; i < 20; ++i)
            {
                name[i] = data[offset];
                ++offset;
            }

            flagByte = data[offset];
            ++offset;

            for (i = 0; i < 9; ++i)
            {
                password[i] = data[offset];
                ++offset;
            }

            for (i = 0; i < 6; ++i)
            {
                startTime[i] = data[offset];
                ++offset;
            }

            for (i = 0; i < 6; ++i)
            {
                endTime[i] = data[offset];
                ++offset;
            }

            unlockCount = data[offset];
            ++offset;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // Fields read before the failure keep their new values; only the return value signals
            // the error.
            offset = -1;
        }

        return offset;
    }

    public byte[] toBytes()
    {
        // 46 matches the parsed layout.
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
            // The arrays are public and may be replaced; a 5-byte name fills indices 3 to 7 and
            // zeros 8 to 22, and anything past 20 bytes is dropped.
            if (i < name.length)
            {
                scratch[j] = name[i];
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
            // Password gets the same treatment: padded with zeros to 9 bytes at indices 24 to 32,
            // extra bytes ignored.
            if (i < password.length)
            {
                scratch[j] = password[i];
                ++j;
            }
            else
            {
                scratch[j] = 0;
                ++j;
            }
        }

        // The time arrays have no padding, so each must hold at least 6 bytes.
        for (i = (byte)0; i < 6; ++i, ++j)
        {
            // startTime lands at indices 33 to 38 and endTime at 39 to 44.
            scratch[j] = startTime[i];
        }

        for (i = 0; i < 6; ++i, ++j)
        {
            scratch[j] = endTime[i];
        }

        // unlockCount fills the final slot, index 45, so j is not advanced.
        scratch[j] = unlockCount;

        return scratch;
    }
}
