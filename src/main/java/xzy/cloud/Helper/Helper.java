/*
 * Date helpers: the current instant, and a count of whole days since the epoch after shifting by
 * the default zone's offset at that instant.
 */
package xzy.cloud.Helper;

import java.util.Date;
import java.util.TimeZone;

public class Helper {
    private static final long DayMillis = 24 * 60 * 60 * 1000L;

    // A Date holds an instant, so the current time is the same in every zone.
    public static Date getUTCDate() {
        return new Date();
    }

    // Whole days since the epoch in the local time zone, so getDayCount * DayMillis is the date at
    // 00:00 UTC, which east of UTC falls on the same local day.
    public static long getDayCount(Date date) {
        // At UTC+8, an instant 20 hours after the epoch gives (72,000,000 + 28,800,000) /
        // 86,400,000 = 1, so it counts as day 1.
        return (date.getTime() + TimeZone.getDefault().getOffset(date.getTime())) / DayMillis;
    }
}
