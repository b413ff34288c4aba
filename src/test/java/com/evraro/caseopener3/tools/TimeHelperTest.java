/*
 * Tests that TimeHelper.daysBetween counts calendar-day boundaries rather than 24-hour spans, in
 * either argument order, and that getTimestampSync ends in SocketTimeoutException when the time
 * server never answers.
 */
package com.evraro.caseopener3.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.net.SocketTimeoutException;
import java.util.Calendar;

import org.junit.BeforeClass;
import org.junit.Test;

/** The calendar-day rule that the daily bonus rests on, and the time server's call. */
public class TimeHelperTest {

    /** TimeHelper reads its host once: here 127.0.0.2, where nothing answers (the test server listens on 127.0.0.1). */
    @BeforeClass
    public static void silentTimeServer() throws Exception {
        String host = System.getProperty("caseopener.ntp.host");
        System.setProperty("caseopener.ntp.host", "127.0.0.2");
        Class.forName(TimeHelper.class.getName());
        if (host == null) {
            System.clearProperty("caseopener.ntp.host");
        } else {
            System.setProperty("caseopener.ntp.host", host);
        }
    }

    private static long at(int year, int month, int day, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        // clear() zeroes seconds and milliseconds, which set() would leave at the current time.
        c.clear();
        c.set(year, month, day, hour, minute);
        return c.getTimeInMillis();
    }

    @Test
    public void countsCalendarDaysNotHours() {
        // 23:59 to 00:01 is two minutes but one day; 00:01 to 23:59 is almost a day but zero.
        assertEquals(1, TimeHelper.daysBetween(at(2026, Calendar.MARCH, 3, 23, 59), at(2026, Calendar.MARCH, 4, 0, 1)));
        assertEquals(0, TimeHelper.daysBetween(at(2026, Calendar.MARCH, 4, 0, 1), at(2026, Calendar.MARCH, 4, 23, 59)));
    }

    @Test
    public void crossesYearsInEitherOrder() {
        long newYearsEve = at(2019, Calendar.DECEMBER, 31, 22, 0);
        long newYear = at(2020, Calendar.JANUARY, 1, 8, 0);
        assertEquals(1, TimeHelper.daysBetween(newYearsEve, newYear));
        assertEquals(1, TimeHelper.daysBetween(newYear, newYearsEve));
        // One day to 1 January 2020, then 366 days of leap year 2020: 367.
        assertEquals(367, TimeHelper.daysBetween(at(2019, Calendar.DECEMBER, 31, 0, 0), at(2021, Calendar.JANUARY, 1, 0, 0)));
    }

    @Test(timeout = 30000)
    public void givesUpWhenTheTimeServerDoesNotAnswer() {
        assertThrows(SocketTimeoutException.class, TimeHelper::getTimestampSync);
    }
}
