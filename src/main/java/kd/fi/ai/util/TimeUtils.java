/*
 * Gives the first day of last month, this month or next month as yyyy-MM-dd text. Each public
 * method passes a month offset from today to one shared helper.
 */
package kd.fi.ai.util;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

/**
 * Month boundaries as yyyy-MM-dd text, for date parameters of queries.
 */
public class TimeUtils {
    private static final DateTimeFormatter FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd");

    public static String getFirstDayOfLastMonth() {
        return firstDayOfMonth(-1);
    }

    public static String getFirstDayOfMonth() {
        return firstDayOfMonth(0);
    }

    public static String getFirstDayOfNextMonth() {
        return firstDayOfMonth(1);
    }

    private static String firstDayOfMonth(int monthsFromNow) {
        // Day 1 is set before months are added, so the shift is exact: starting on a 31st,
        // plusMonths alone would clamp the day instead.
        return LocalDate.now().withDayOfMonth(1).plusMonths(monthsFromNow).format(FORMAT);
    }
}
