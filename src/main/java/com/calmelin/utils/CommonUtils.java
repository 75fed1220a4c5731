package com.calmelin.utils;

import android.app.ActivityManager;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Pattern;

/** Collection of commonly used helper methods */
public class CommonUtils
{
    /**
     * Detects the combination of types of the characters specified
     *
     * @param text The string to check
     *
     * @return 0 if all numeric , 1 if all uppercase, 2 if all lowercase, 3 if all other characters,
     *         4 multiple types, -1 if input is null or empty
     */
    public static byte getCharType(String text)
    {
        // Null and empty input both return -1 before the loop, so a result of -1 never stands for
        // a character class.
        if (text == null || text.equals("")) {  return -1;  }

        byte charType  = -1;
        byte prevType  = -1;
        char currentChar;

        for (int i = 0; i < text.length(); i++)
        {
            currentChar = text.charAt(i);

                 // Only ASCII ranges are tested, so accented letters, full-width digits and spaces
                 // all fall into type 3. For example, "123" gives 0, "abc" gives 2 and "aB" gives
                 // 4.
                 if (currentChar >= '0' && currentChar <= '9') {  charType = 0;  }
            else if (currentChar >= 'A' && currentChar <= 'Z') {  charType = 1;  }
            else if (currentChar >= 'a' && currentChar <= 'z') {  charType = 2;  }
            else                                               {  charType = 3;  }

            // The first character only sets prevType. From the second character on, any change of
            // class returns 4 at once without scanning the rest.
            if (i != 0) {
                if (charType != prevType) {  return 4;  }
            }

            prevType = charType;
        }

        return charType;
    }


    public static int dpToPx(int dp, Resources res) {
        final float scale = res.getDisplayMetrics().density;

        // Adding 0.5 before truncating rounds a non-negative result to the nearest pixel, e.g. 3
        // dp at density 1.5 is 4.5 + 0.5 = 5 px.
        return (int) (dp * scale + 0.5f);
    }

    /**
     * Returns the number of MBs available on the external storage.
     */
    public static long getAvailableSdcardMb()
    {
        StatFs stat = new StatFs( Environment.getExternalStorageDirectory().getPath());
        // Both factors are widened to long before multiplying, so the product of two ints cannot
        // overflow.
        long bytesAvailable = (long)stat.getBlockSize() * (long)stat.getAvailableBlocks();

        // Two divisions by 1024 turn bytes into mebibytes and truncate, so 1,572,864 bytes gives
        // 1.
        long megAvailable = bytesAvailable / 1024;
             megAvailable = megAvailable / 1024;

        return megAvailable;
    }

    /**
     * Returns a bit-mask
     *
     * @param pos Bit position
     * @param length Bit length
     */
    public static long bitMask(int pos, int length)
    {
        long ret = 0;

        // A length of 0xFF or more returns 0 without setting any bit, and so does a zero or
        // negative length.
        if (length < 0xFF)
        {
            for (int i = pos; i < pos + length; ++i) {
                // Sets every bit from pos to pos + length - 1, e.g. bitMask(4, 3) is 0x70. A long
                // shift uses only the low six bits of i.
                ret |= 1l << i;
            }
        }

        return ret;
    }

    /**
     * Returns the application label (name) for the specified context
     *
     * @param context Specified context
     */
    public static String getAppLabel(Context context)
    {
        String ret;

        try
        {
            // Any failure, including a label given as literal text so that labelRes is 0, ends in
            // the catch and returns null.
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            int labelRes            = packageInfo.applicationInfo.labelRes;
            ret                     = context.getResources().getString(labelRes);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            ret = null;
        }

        return ret;
    }


    /**
     * Removes all occurances of the given substring from the given string
     *
     * @param str String to remove from
     * @param substr Substring to remove
     */
    public static String removeSubstring(String str, String substr)
    {
        if (str == null)  return null;

        int pos = -1;
        // The search restarts from the beginning after each cut, so text joined by a removal is
        // removed as well: "aabb" without "ab" becomes "ab" and then "".
        while (substr.length() > 0 && (pos = str.indexOf(substr)) != -1) {
            str = str.substring(0, pos) + str.substring(pos + substr.length());
        }

        return str;
    }

    /**
     * Returns the path where you can read and write a file
     *
     * @param allowExternal true = allow external storage (such as an SD card)
     */
    public static String getStoragePath(boolean allowExternal, Context context)
    {
        String ret;

        // External storage is used only when it was asked for and is currently mounted. Only the
        // external path gets StorageConfig.appDir appended.
        if (allowExternal && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                ret =  Environment.getExternalStorageDirectory().getPath() + StorageConfig.appDir;
        }
        else {  ret = context.getFilesDir().getPath();  }

        return ret;
    }


    /**
     * Converts a null-terminated byte-array to a string
     *
     * @param b Byte-array
     *
     * @return the null-terminated byte-array as a string
     */
    public static String fromNullTerminated(byte[] b)
    {
        int i;

        // Stops at the first zero byte, and with no zero the whole array is converted. Decoding
        // uses the platform default charset.
        for (i = 0; i < b.length; ++i) {
            if (b[i] == 0x00) {  break;  }
        }

        return new String(b, 0, i);
    }

    /**
     * Fills a byte array with a single byte
     *
     * @param toFill byte-array to fill
     * @param b Byte to fill with
     * @param count Amount of times it should be filled with the byte
     */
    public static void fillBytes(byte toFill, byte[] b, int count)
    {
        // The fill byte is the first parameter. Writing stops at count or at the end of b,
        // whichever comes first, and a count of 0 or less writes nothing.
        int i = 0;

        while (i < count && i < b.length) {
            b[i++] = toFill;
        }
    }

    /**
     * Copies up to len bytes from the src byte-array to the dest byte-array and zero-fills the rest of the
     * first len bytes of dest (or of all of dest, if it is shorter than len)
     *
     * @param dest Byte-array that will hold the bytes from src
     * @param src Source byte-array to copy from
     * @param len Number of bytes to write
     */
    public static void copyBytesPadded(byte[] dest, byte[] src, int len)
    {
        int i = 0;

        // Copies min(src.length, dest.length, len) bytes, leaving i where the padding starts.
        while (i < src.length && i < dest.length && i < len) {
            dest[i] = src[i++];
        }

        // Fill empty space in the destination bytes
        if (dest.length < len)
        {
            // When dest is shorter than len, padding runs to the end of dest. Example: dest 4, src
            // 2, len 6 copies two bytes and zeroes two.
            if (dest.length > src.length)
            {
                while (i < dest.length) {
                    dest[i++] = 0;
                }
            }
        }
        else
        {
            // When len fits in dest, padding stops at len and dest beyond len is left untouched.
            // Example: dest 8, src 2, len 5 zeroes indices 2 to 4.
            if (len > src.length)
            {
                while (i < len)
                {
                    dest[i] = 0;
                    ++i;
                }
            }
        }
    }

    /**
     * Converts a hex string to bytes
     *
     * @param dest Byte-array to contain the result
     * @param str String to convert
     *
     * @return true if the hex string is valid (e.g. "31323334" is valid, "ABC" is not)
     */
    public static boolean hexStringToBytes(byte[] dest, String str)
    {
        // dest must hold at least str.length / 2 bytes. On an invalid character false is returned,
        // with the bytes before it already written.
        byte[] hex  = str.getBytes();

        if ((hex.length % 2) != 0) {  return false;  }

        byte hexByte;
        int destPos = 0;

        for (int i = 0; i < hex.length; i++)
        {
                 // 0x37 is 'A' minus 10 and 0x57 is 'a' minus 10, so 'A' or 'a' maps to 10 and 'F'
                 // or 'f' maps to 15.
                 if (hex[i] >= '0' && hex[i] <= '9') {  hexByte = (byte) (hex[i] - '0');  }       // Numbers
            else if (hex[i] >= 'A' && hex[i] <= 'F') {  hexByte = (byte) (hex[i] - 0x37);  }      // Capital letters
            else if (hex[i] >= 'a' && hex[i] <= 'f') {  hexByte = (byte) (hex[i] - 0x57);  }      // Small letters
            else {  return false;  }                                                      // Invalid data

            // An even position gives the high nibble and the next odd one the low nibble, so "1A"
            // becomes the single byte 0x1A.
            if (i % 2 == 0) {  dest[destPos] = (byte) (hexByte << 4);  }
            else            {  dest[destPos] |= hexByte;              ++destPos;   }
        }

        return true;
    }

    /**
     * Converts numeric to an array of bytes
     */
    public static byte[] longToBytes(long numeric)
    {
        byte[] ret = new byte[8];

        for (byte i = 0; i < 8; ++i)
        {
            // Little-endian: index 0 holds the lowest byte, so 0x0102 becomes {0x02, 0x01, 0, 0,
            // 0, 0, 0, 0}.
            ret[i] = (byte) (numeric >> (i * 8));
        }

        return ret;
    }

    /**
     * Returns the current date and time in a simple format
     */
    public static String getNowSimple()
    {
        Calendar calendar = Calendar.getInstance();

        int year          = calendar.get(Calendar.YEAR);
        // Calendar.MONTH counts from 0, so 1 is added to make January 1.
        int month         = calendar.get(Calendar.MONTH) + 1;
        int day           = calendar.get(Calendar.DAY_OF_MONTH);
        int hour          = calendar.get(Calendar.HOUR_OF_DAY);
        int min           = calendar.get(Calendar.MINUTE);
        int sec           = calendar.get(Calendar.SECOND);

        StringBuffer buffer = new StringBuffer();
        buffer.append(year);
        buffer.append('-');
        buffer.append(month);
        buffer.append('-');
        buffer.append(day);
        buffer.append('_');
        buffer.append(zeroPad(hour, 2));
        buffer.append(zeroPad(min, 2));
        buffer.append(zeroPad(sec, 2));

        return buffer.toString();
    }

    /**
     * Left-pads a value with zeros up to the given number of digits
     *
     * @param value Value to add zeros to (only zeros are returned if it is not positive)
     * @param zeroPad Minimum number of digits
     *
     * @return The zero-padded value
     */
    public static String zeroPad(int value, int zeroPad)
    {
        int digits = 0;

        if (value > 0)
        {
            int temp = value;

            do
            {
                ++digits;
                temp /= 10;

            } while (temp > 0);
        }

        // zeroPad(7, 2) gives "07". A value with more digits than zeroPad is returned whole, e.g.
        // zeroPad(123, 2) gives "123".
        StringBuilder builder = new StringBuilder();

        // Pad with 0's
        while (digits < zeroPad) {  builder.append("0");  ++digits;  }

        if (value > 0) {  builder.append(value);  }

        return builder.toString();
    }

    /**
     * Gets the launcher activity name (fully-qualified class name) of the application with the specified context
     *
     * @param context Context of the application to get the activity name of
     *
     * @return The launcher activity name if found, otherwise it returns null
     */
    public static String getLauncherActivityName(Context context)
    {
        String ret                    = null;
        PackageManager pkgManager     = context.getPackageManager();
        Intent fetchIntent            = new Intent(Intent.ACTION_MAIN);
        fetchIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        List<ResolveInfo> resolveInfo = pkgManager.queryIntentActivities(fetchIntent, 0);

        for (ResolveInfo ri : resolveInfo)
        {
            // Package names are compared ignoring case, and the first launcher activity of this
            // package wins if there are several.
            if (ri.activityInfo.applicationInfo.packageName.equalsIgnoreCase(context.getPackageName()))
            {
                ret = ri.activityInfo.name;
                break;
            }
        }

        return ret;
    }

    /**
     * Checks if the given value is blank
     *
     * @param value String to check
     *
     * @return true if the string is null or contains only spaces, false otherwise
     */
    public static boolean isBlank(String value)
    {
        // Only the space character is stripped, so a string of tabs or newlines is not blank,
        // while "" is blank.
        if (value == null) {  return value == null;  }

        return value.replace(" ", "").equals("");
    }

    /**
     * Returns the current date and time, where every separate value (e.g. year, month, day) is
     * zero-padded (e.g. 2015 01 05) and the days and hours seperated by an underscore
     *
     * @return A string in the following format: YYYYMMDD_HHMMSS
     */
    public static String getNowPadded()
    {
        Calendar calendar = Calendar.getInstance();

        int year          = calendar.get(Calendar.YEAR);
        // The year is appended as is. Month, day, hour, minute and second get a leading zero below
        // 10, so month 1, day 5 at 9:05:03 gives "0105_090503" after the year.
        int month         = calendar.get(Calendar.MONTH) + 1;
        int day           = calendar.get(Calendar.DAY_OF_MONTH);
        int hour          = calendar.get(Calendar.HOUR_OF_DAY);
        int min           = calendar.get(Calendar.MINUTE);
        int sec           = calendar.get(Calendar.SECOND);

        StringBuffer buffer = new StringBuffer();
        buffer.append(year);

        if (month < 10) {  buffer.append('0');  }
        buffer.append(month);
        if (day   < 10) {  buffer.append('0');  }
        buffer.append(day);

        buffer.append('_');

        if (hour < 10) {  buffer.append('0');  }
        buffer.append(hour);
        if (min  < 10) {  buffer.append('0');  }
        buffer.append(min);
        if (sec  < 10) {  buffer.append('0');  }
        buffer.append(sec);

        String ret = buffer.toString();
        return buffer.toString();
    }

    /**
     * Checks if the currently running application is visible to the user
     *
     * @param context Context of the current application
     *
     * @return true if the application is visible to the user, false otherwise
     */
    public static boolean isAppInForeground(Context context)
    {
        ActivityManager activityManager =
                (ActivityManager) context.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);

        // A null process list counts as not being in the foreground.
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        if (appProcesses == null)
        {
            return false;
        }

        final String packageName = context.getApplicationContext().getPackageName();

        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses)
        {
            // Only the process whose name equals the package name can match, so other processes of
            // the app are ignored. Its importance must be exactly IMPORTANCE_FOREGROUND.
            if (appProcess.processName.equals(packageName)
                    && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Checks if the specified email is valid.
     * It checks for a valid format (xxxxx@xxxx.xxx)
     *
     * @param email Email to check
     *
     * @return true if the specified email is valid, false otherwise
     */
    public static boolean isValidEmail(String email)
    {
        if (isBlank(email)) {  return false;  }

        String check = "^(([a-zA-Z0-9_-]+)|([a-zA-Z0-9_-]+(\\.[a-zA-Z0-9_-]+))" +
                ")@[a-zA-Z0-9_-]+(\\.[a-zA-Z0-9_-]+)" +
                "+$";

        Pattern regex = Pattern.compile(check);

        return regex.matcher(email).matches();
    }

    /**
     * Gets the device's current language
     *
     * @param context Context of the application
     */
    public static String getLanguage(Context context)
    {
        return context.getResources().getConfiguration().locale.getLanguage();
    }

    /**
     * Checks if a specified phone number is valid
     *
     * @param phone Phone number to check
     *
     * @return true if the phone number is valid, false otherwise
     */
    public static boolean isValidPhone(String phone)
    {
        if (isBlank(phone)) {  return false;  }

        // Exactly 11 digits are required: a leading 1, then one of 3, 4, 5, 7 or 8, then nine more
        // digits. Any surrounding space makes the match fail.
        String check = "^((1[34578]))\\d{9}$";

        Pattern regex = Pattern.compile(check);

        return regex.matcher(phone).matches();
    }

    /**
     * Checks if the device runs in television UI mode
     */
    public static boolean isTelevision(Context context)
    {
        UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        return uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
    }

    /**
     * Converts a string to a byte-array
     *
     * @param value String to convert
     *
     * @return Byte-array of the string (if the string is null, it is empty)
     */
    public static byte[] stringToBytes(String value)
    {
        if (value == null) {  value = "";  }

        // Encodes with the platform default charset, and null gives an empty array.
        return value.getBytes();
    }

    /**
     * Parses a hexadecimal value (e.g. "CCDDEEFF") to an integer; other characters count as a zero digit
     *
     * @param value 32-bit hexadecimal value
     *
     * @return 32-bit integer value, or 0 if the hexadecimal string is null or empty
     */
    public static int hexToInt(String value) {

        if (value == null) {  return 0;  }

        int out = 0;
        int temp;

        for (int i = 0; i < value.length(); i++)
        {
            // The shift happens before every character, so a non-hex character still takes a digit
            // position as 0, e.g. "1G" gives 0x10. Past eight characters the earliest digits are
            // shifted out of the int.
            out <<= 4;
            temp = (int) value.charAt(i);

                 if (temp >= '0' && temp <= '9') {  out |= (temp - '0');  }
            else if (temp >= 'A' && temp <= 'F') {  out |= ((temp - 'A') + 0x0A);  }
            else if (temp >= 'a' && temp <= 'f') {  out |= ((temp - 'a') + 0x0A);  }
        }

        return out;
    }

    /**
     * Computes and returns an MD5 hash-digest
     *
     * @param value String to digest
     *
     * @return 128-bit MD5 digest as a lowercase hex string
     */
    public static String md5(final String value) {

        // Null and empty input both return "" without hashing.
        if (TextUtils.isEmpty(value)) {  return "";  }

        // Computes the MD5 hash-digest
        try {
            byte[] hashBytes = MessageDigest.getInstance("MD5").digest(value.getBytes());
            int byteSize     = hashBytes.length;
            String ret       = "";

            for (int i = 0; i < byteSize; i++)
            {
                // Masking with 0xFF stops negative bytes from sign-extending. A single hex digit
                // gets a leading zero, so every byte yields two characters: 0x0A becomes "0a".
                String b = Integer.toHexString(hashBytes[i] & 0xFF);
                if (b.length() == 1) {  b = "0" + b;  }
                ret += b;
            }

            return ret;
        }
        catch (NoSuchAlgorithmException ex) {  ex.printStackTrace();  }

        return "";
    }
}
