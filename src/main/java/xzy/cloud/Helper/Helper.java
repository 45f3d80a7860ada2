package xzy.cloud.Helper;

import java.util.Date;

public class Helper {
    private static final long DayMillis = 24 * 60 * 60 * 1000L;

    // A Date holds an instant, so the current time is the same in every zone.
    public static Date getUTCDate() {
        return new Date();
    }

    // Whole UTC days since the epoch, so getDayCount * DayMillis is the start of the day.
    public static long getDayCount(Date date) {
        return date.getTime() / DayMillis;
    }
}
