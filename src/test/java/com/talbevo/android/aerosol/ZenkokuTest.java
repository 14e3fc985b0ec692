/*
 * Robolectric test of the nationwide tab. It seeds "forecast" with yesterday's date and checks the
 * header dates and a few cells of the region-by-day grid, where values show as short words.
 */
package com.talbevo.android.aerosol;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ZenkokuTest extends AppTestBase {
    @Test
    public void showsTwelveRegionsBySevenDaysFromTodaysHeaders() {
        // Issued yesterday: today is day 1 of the file.
        prefs("forecast").edit().putString("date", day(-1, "yyyy/MM/dd"))
                .putString("w1011o", "1").putString("w1011k", "2").putString("w1061o", "3")
                .putString("w1127k", "4").putString("w1010o", "4").commit();
        Wid_Main activity = openTab(R.id.navi_zenkoku);
        assertEquals(day(-1, "yyyy年M月d日 発表"), text(activity, R.id.UpdatedDate));
        assertEquals(day(0, "M月"), text(activity, R.id.Month1));
        assertEquals(day(0, "d日"), text(activity, R.id.Date1a));
        assertEquals(day(6, "d日"), text(activity, R.id.Date7d));
        // Column 1 is day 1 of the file, so "1" and "2" under w1011 show here. w1127k's "4"
        // reaches column 7, w1010o belongs to the issue day, and Text_oc7 has no value.
        assertEquals("少", text(activity, R.id.Text_o11));
        assertEquals("やや", text(activity, R.id.Text_k11));
        assertEquals("多", text(activity, R.id.Text_o61));
        assertEquals("非常", text(activity, R.id.Text_kc7));
        assertEquals("-", text(activity, R.id.Text_oc7));
    }
}
