package com.talbevo.android.aerosol;

import java.util.Calendar;

/**
 * Rules shared by the screens and the widgets.
 */
public class Func {
    private static final long DAY = 24 * 60 * 60 * 1000L;

    /**
     * Whole calendar days from the forecast's issue date to today, whatever the time of day of
     * either: a file dated yesterday gives 1, one dated today 0.
     */
    static int differenceDate(Calendar issue, Calendar now) {
        // An issue date later than now gives a negative count, e.g. issued the 11th at 00:00, now
        // the 10th at 23:00 gives -1.
        return (int) (Math.floorDiv(localMillis(now), DAY) - Math.floorDiv(localMillis(issue), DAY));
    }

    private static long localMillis(Calendar cal) {
        // Adding the zone and daylight-saving offsets makes the division by DAY split at local
        // midnight, not UTC midnight.
        return cal.getTimeInMillis() + cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET);
    }

    /**
     * The URL to download: when the system property "aerosol.server" is set (for example
     * "http://127.0.0.1:8000"), it takes the place of the URL's scheme and host and the path stays.
     * Unset, as on a phone, the URL is returned as written.
     */
    static String serverUrl(String url) {
        String server = System.getProperty("aerosol.server");
        return server == null ? url : server + url.replaceFirst("^[a-z]+://[^/]+", "");
    }
}
