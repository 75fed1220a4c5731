package com.calmelin.utils;

public class BcdUtils {


    /**
	 * 将整型转换成BCD编码format:yymmdd
	 */
	public static byte[] intToBcd(int value)
	{
		// Each two-digit pair becomes a plain byte value, e.g. 123456 gives {12, 34, 56}.
		// Out-of-range input gives {0, 0, 0}.
		return packDigits(toDigits(value));
	}



    /**
     * Splits a value below 1000000 into its six decimal digits (all zeros if out of range)
     */
    public static byte[] toDigits(int value)
	{
		if (value >= 1000000 || value < 0) {
            return new byte[]{ 0,0,0,0,0,0 };
        }

		byte[] bcd = new byte[6];
		byte i = 0;
		while (i < 6)
		{
			// Filled from the last index, so index 0 holds the most significant digit: 1234 gives
			// {0, 0, 1, 2, 3, 4}.
			bcd[5 - i] = (byte) (value % 10);

			value /= 10;
			++i;
		}

		return bcd;		
	}



    /**
     * 将BCD编码还原为整型，format:yymmdd
     */
    public static int bcdToInt(byte[] bcd)
    {
        int ret = 0;

        // Reverses packDigits, so {12, 34, 56} gives 123456. Any length other than 3 gives 0.
        if (bcd.length != 3) {  return ret;  }

        ret += bcd[0] / 10 * 100000;
        ret += bcd[0] % 10 * 10000;
        ret += bcd[1] / 10 * 1000;
        ret += bcd[1] % 10 * 100;
        ret += bcd[2] / 10 * 10;
        ret += bcd[2] % 10;

        return ret;
    }



	 /**
     * Packs each pair of decimal digits of a six-digit array into one byte holding their two-digit value
     * 
     * <p>
     * For instance:
     * 
     * packDigits(new byte[]{ 0, 1, 2, 3, 4, 5 })
     * </p>
     * 
     * Which results in
     * 
     * <p>
     * { 1, 23, 45 }
     * </p>
     */
    public static byte[] packDigits(byte[] digits)
    {
        if (digits.length != 6) {  return new byte[] { 0,0,0 };  }

        byte[] result = { 0, 0, 0 };

        result[0] = (byte) (digits[0] * 10 + digits[1]);
        result[1] = (byte) (digits[2] * 10 + digits[3]);
        result[2] = (byte) (digits[4] * 10 + digits[5]);

        return result;
    }


}
