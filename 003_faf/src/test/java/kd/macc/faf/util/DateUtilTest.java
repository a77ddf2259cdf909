package kd.macc.faf.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Calendar;
import java.util.Date;

import org.junit.jupiter.api.Test;

/** Date shifts, year/quarter/month of a date and the same-month/quarter/half-year rules of DateUtil. */
class DateUtilTest {

    private static Date date(int year, int month, int day) {
        return dateTime(year, month, day, 0, 0, 0, 0);
    }

    private static Date dateTime(int year, int month, int day, int hour, int minute, int second, int millis) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month - 1, day, hour, minute, second);
        c.set(Calendar.MILLISECOND, millis);
        return c.getTime();
    }

    @Test
    void dayShiftsCrossMonthAndYearEndsAndKeepTheTime() {
        assertEquals(date(2024, 1, 1), DateUtil.getNextDay(date(2023, 12, 31), 1));
        assertEquals(date(2024, 2, 29), DateUtil.getLastDay(date(2024, 3, 1), 1));
        assertEquals(dateTime(2023, 3, 1, 10, 30, 0, 0), DateUtil.getNextDay(dateTime(2023, 2, 27, 10, 30, 0, 0), 2));
        assertNull(DateUtil.getNextDay(null, 1));
    }

    @Test
    void monthQuarterAndYearShiftsClampToTheTargetMonthsLastDay() {
        assertEquals(date(2023, 2, 28), DateUtil.getLastMonth(date(2023, 3, 31), 1));
        assertEquals(date(2023, 12, 15), DateUtil.getLastMonth(date(2024, 1, 15), 1));
        assertEquals(date(2024, 2, 29), DateUtil.getLastQuarter(date(2024, 5, 31), 1));
        assertEquals(date(2023, 8, 10), DateUtil.getLastQuarter(date(2024, 2, 10), 2));
        assertEquals(date(2023, 2, 28), DateUtil.getLastYear(date(2024, 2, 29), 1));
    }

    @Test
    void yearQuarterAndMonthAreOneBasedAtQuarterEdges() {
        Date[] dates = {date(2024, 1, 1), date(2024, 3, 31), date(2024, 4, 1), date(2024, 9, 30), date(2024, 10, 1), date(2024, 12, 31)};
        int[] quarters = {1, 1, 2, 3, 4, 4};
        int[] months = {1, 3, 4, 9, 10, 12};
        for (int i = 0; i < dates.length; i++) {
            assertEquals(2024, DateUtil.getYear(dates[i]));
            assertEquals(quarters[i], DateUtil.getQuarter(dates[i]));
            assertEquals(months[i], DateUtil.getMonth(dates[i]));
        }
    }

    @Test
    void dayFormatGivesTheDaysFirstOrLastInstant() {
        Date noon = dateTime(2024, 2, 29, 12, 34, 56, 789);
        assertEquals(date(2024, 2, 29), DateUtil.getDataFormat(noon, true));
        assertEquals(dateTime(2024, 2, 29, 23, 59, 59, 999), DateUtil.getDataFormat(noon, false));
        assertNull(DateUtil.getDataFormat(null, true));
        assertEquals(DateUtil.getDataFormat(new Date(), true), DateUtil.getCurrentDate());
    }

    @Test
    void sameMonthQuarterAndHalfYearNeedTheSameYear() {
        assertTrue(DateUtil.isSameMonth(date(2024, 2, 1), date(2024, 2, 29)));
        assertFalse(DateUtil.isSameMonth(date(2023, 2, 1), date(2024, 2, 1)));
        assertTrue(DateUtil.isSameQuarter(date(2024, 4, 1), date(2024, 6, 30)));
        assertFalse(DateUtil.isSameQuarter(date(2024, 3, 31), date(2024, 4, 1)));
        assertFalse(DateUtil.isSameQuarter(date(2023, 4, 1), date(2024, 4, 1)));
        assertFalse(DateUtil.isSameMonth(null, date(2024, 2, 1)));
    }

    @Test
    void halfYearsSplitAfterJune() {
        assertTrue(DateUtil.isSameHalfYear1(date(2024, 1, 1), date(2024, 6, 30)));
        assertFalse(DateUtil.isSameHalfYear2(date(2024, 1, 1), date(2024, 6, 30)));
        assertTrue(DateUtil.isSameHalfYear2(date(2024, 7, 1), date(2024, 12, 31)));
        assertFalse(DateUtil.isSameHalfYear1(date(2024, 7, 1), date(2024, 12, 31)));
        // a period across June/July lies in neither half; the same half of two years is not the same half-year
        assertFalse(DateUtil.isSameHalfYear1(date(2024, 6, 1), date(2024, 7, 31)));
        assertFalse(DateUtil.isSameHalfYear2(date(2024, 6, 1), date(2024, 7, 31)));
        assertFalse(DateUtil.isSameHalfYear1(date(2023, 1, 1), date(2024, 6, 30)));
    }
}
