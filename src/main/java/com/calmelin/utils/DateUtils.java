package com.calmelin.utils;

import java.util.Calendar;
import java.util.TimeZone;

public class DateUtils {


    /**
     * Checks if the given year is a leap year
     *
     * @param year Year to check
     * @return 1 if a leap year, else 0
     */
    public static byte isLeapYear(int year) {

        // A century year is a leap year only when divisible by 400, so 1900 gives 0 and 2000 gives
        // 1.
        if (year % 100 == 0){
            return (byte) (((year % 400) == 0) ? 1 : 0);
        }

        return (byte) ((year % 4) == 0 ? 1 : 0);
    }



    /**
     * 时间转换为DateInfo
     *
     * @param time Time in milliseconds since the start of baseYear
     * @param baseYear Year the time is counted from
     */
    public static DateInfo toDateInfo(long time, short baseYear)
    {
        DateInfo d = new DateInfo();

        // Add the time zone offset
        time += TimeZone.getDefault().getRawOffset();

        // The raw offset does not include daylight saving time. The remainder within the day
        // splits into fields, e.g. 3,723,000 ms gives 01:02:03.
        int tmpTime = (int) (time % (24 * 60 * 60 * 1000));
        d.hour      = (byte) (tmpTime / (60 * 60 * 1000));
        d.minute    = (byte) ((tmpTime % (60 * 60 * 1000)) / 1000 / 60);
        d.second    = (byte) (((tmpTime % (60 * 60 * 1000)) % (60 * 1000)) / 1000);

        // Day count
        int dayCount = (int) (time / (24 * 60 * 60 * 1000));

        final int daysPerYear  = 365;
        final int minMonth     = 1;
        final int minDay       = 1;

        d.year = baseYear;

        byte tmpYear  = DateUtils.isLeapYear(d.year);

        while (dayCount >= daysPerYear + tmpYear)
        {
            dayCount -= daysPerYear + tmpYear;

            tmpYear = DateUtils.isLeapYear(++d.year);
        }

        d.month = minMonth;

        // Days in January
        byte days = 31;

        while (dayCount >= days)
        {
            dayCount -= days;
            ++d.month;

            if (d.month == 4 || d.month == 6 || d.month == 9 || d.month == 11) {
                days  = 30;
            }
            else if (d.month == 2) {
                // February's length follows the year reached by the year loop above.
                days = (byte) (DateUtils.isLeapYear(d.year) + 28);
            }
            else {
                days = 31;
            }
        }

        // The remaining day count is zero-based, hence the added 1.
        d.day = (byte) (dayCount + minDay);

        return d;
    }

    /**
     * 获取当前时间
     *
     * @return The current time in HH:mm format
     */
    public static String getCurrentHourMinute () {

        Calendar calendar = Calendar.getInstance();
        int h = calendar.get(Calendar.HOUR_OF_DAY);
        int m = calendar.get(Calendar.MINUTE);
        StringBuilder sb = new StringBuilder();
        // Hour and minute are padded to two digits, e.g. 9:05 gives "09:05".
        if(h < 10){
            sb.append("0");
        }
        sb.append(h).append(":");

        if(m < 10){
            sb.append("0");
        }
        sb.append(m);
        return sb.toString();
    }



    /**
     * Returns the current unix time
     *
     * @return The current unix time, in milliseconds
     */
    public static long currentTimeMillis()
    {
        return System.currentTimeMillis();
    }

    /**
     * Converts a total amount of days to a date-string(YYYY/mm/dd format)
     *
     * @param days Total number of days, counted from year 1
     *
     * @return Date string in YYYY/MM/DD format
     */
    public static String daysToDateString(int days)
    {
        final int minYear = 1;
        final int minMonth = 1;

        final int daysPerYear = 365;

        int year = minYear;

        byte tmpYear = DateUtils.isLeapYear(year);

        while (days > daysPerYear + tmpYear)
        {
            days -= daysPerYear + tmpYear;

            tmpYear = DateUtils.isLeapYear(++year);
        }

        int month = minMonth;

        byte dayCount = 31;

        while (days > dayCount)
        {
            days -= dayCount;
            ++month;

                 if (month == 4 || month == 6 || month == 9 || month == 11) {  dayCount = 30;
                }                                                             // 4, 6, 9 and 11 have 30 days
            else if (month == 2)                                               { dayCount = (byte) (DateUtils.isLeapYear(year) + 28);   }
            else                                                               { dayCount = 31;              }
        }

        // A day count of 0 is shown as day 1.
        if (days == 0) {  days = 1;  }

        return year + "/" + CommonUtils.zeroPad(month, 2) + "/" + CommonUtils.zeroPad(days, 2);
    }

    /**
     * Formats time in milliseconds to a hh:mm format
     *
     * @param millis Time in milliseconds
     *
     * @return Formatted string
     */
    public static String formatHourMinute(int millis)
    {
        final int ONE_HOUR_IN_MILLIS   = 3600000;
        final int ONE_MINUTE_IN_MILLIS = 60000;

        // Hours do not wrap at 24: 5,400,000 ms gives "01:30" and 90,000,000 ms gives "25:00".
        int hour = millis / ONE_HOUR_IN_MILLIS;
        int min  = (millis % ONE_HOUR_IN_MILLIS) / ONE_MINUTE_IN_MILLIS;

        StringBuffer sb = new StringBuffer()
                .append(CommonUtils.zeroPad(hour, 2))
                .append(":")
                .append(CommonUtils.zeroPad(min, 2));

        return sb.toString();
    }
}
