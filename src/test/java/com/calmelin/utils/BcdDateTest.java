/*
 * Tests BcdUtils, which converts between ints and three bytes of two decimal digits each. It also
 * tests DateUtils leap years, epoch milliseconds to DateInfo, day counts to date strings and
 * duration formatting. Expected dates come from java.time.
 */
package com.calmelin.utils;

import static org.junit.Assert.*;

import org.junit.Test;

import java.time.LocalDate;
import java.util.TimeZone;

public class BcdDateTest {

    @Test
    public void bcdRoundTripAndRanges() {
        // Each byte holds a digit pair as its plain value (12, not 0x12): 123456 splits into 12,
        // 34, 56.
        assertArrayEquals(new byte[]{12, 34, 56}, BcdUtils.intToBcd(123456));
        assertEquals(123456, BcdUtils.bcdToInt(BcdUtils.intToBcd(123456)));
        // leading zeros survive as zero pairs
        assertArrayEquals(new byte[]{0, 12, 34}, BcdUtils.intToBcd(1234));
        assertEquals(1234, BcdUtils.bcdToInt(new byte[]{0, 12, 34}));
        // Values above six digits, and negative values, give all zero bytes.
        assertArrayEquals(new byte[]{0, 0, 0}, BcdUtils.intToBcd(1000000));
        assertArrayEquals(new byte[]{0, 0, 0}, BcdUtils.intToBcd(-1));
        assertArrayEquals(new byte[]{0, 0, 0}, BcdUtils.packDigits(new byte[5]));
        // Only three-byte input converts; two bytes give 0.
        assertEquals(0, BcdUtils.bcdToInt(new byte[]{12, 34}));
    }

    @Test
    public void leapYearsAndCalendarDates() {
        assertEquals(0, DateUtils.isLeapYear(1900));
        assertEquals(1, DateUtils.isLeapYear(2000));
        assertEquals(1, DateUtils.isLeapYear(2024));
        assertEquals(0, DateUtils.isLeapYear(2023));
        TimeZone zone = TimeZone.getDefault();
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
            // every day from 1970 to 2030 (lock user windows are made from the current time)
            for (LocalDate d = LocalDate.of(1970, 1, 1); d.getYear() < 2030; d = d.plusDays(1)) {
                // The 3723000 ms offset is 1 h 2 min 3 s, so every day's time reads 10203 as
                // hour*10000 + minute*100 + second.
                DateInfo i = DateUtils.toDateInfo(d.toEpochDay() * 86400000L + 3723000, (short) 1970);
                assertEquals(d.toString(), d.toString(), String.format("%04d-%02d-%02d", i.year, i.month, i.day));
                assertEquals(d.toString(), 10203, i.hour * 10000 + i.minute * 100 + i.second);
            }
            TimeZone.setDefault(TimeZone.getTimeZone("GMT+08:00"));
            // 16 h after the epoch is 24:00 in GMT+8, so the result rolls to the next day at hour
            // 0; the conversion uses the default time zone.
            DateInfo i = DateUtils.toDateInfo(16 * 3600000L, (short) 1970);
            assertEquals("1970/1/2 0", i.year + "/" + i.month + "/" + i.day + " " + i.hour);
        } finally {
            // Restores the zone so later tests see the original default.
            TimeZone.setDefault(zone);
        }
        // records count days from 0001/01/01 as day 1; day 0 shows as day 1
        long first = LocalDate.of(1, 1, 1).toEpochDay();
        // Each run spans nine years, so 1896 covers the non-leap century 1900 and 1996 covers the
        // leap year 2000.
        for (int start : new int[]{1, 1896, 1996})
            for (LocalDate d = LocalDate.of(start, 1, 1); d.getYear() < start + 9; d = d.plusDays(1)) {
                String want = String.format("%d/%02d/%02d", d.getYear(), d.getMonthValue(), d.getDayOfMonth());
                assertEquals(want, DateUtils.daysToDateString((int) (d.toEpochDay() - first) + 1));
            }
        assertEquals("1/01/01", DateUtils.daysToDateString(0));
        // hours do not wrap at 24
        assertEquals("01:30", DateUtils.formatHourMinute(5400000));
        // 90000000 ms is 25 h.
        assertEquals("25:00", DateUtils.formatHourMinute(90000000));
    }
}
