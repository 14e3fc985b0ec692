/*
 * Tests the area tab that Wid_Main opens first. A forecast older than today is downloaded, stored
 * line by line, and drawn as a week. One issued today is drawn from prefs with no request. A
 * two-day-old one still shows, shifted by two days, when the download fails. An old area id in a
 * widget's settings is replaced, the forecast date is cleared and a notice is shown.
 */
package com.talbevo.android.aerosol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class WidChiikiTest extends AppTestBase {
    @Test
    public void downloadsAStaleForecastAndDrawsSevenDays() throws Exception {
        try (TestServer server = new TestServer()) {
            server.files.put("/aerosol/forecast2.dat", "date," + day(0, "yyyy/MM/dd") + "\n"
                    + "d21601o,4\nd21604k,2\nd21611o,3\nd21614k,1\nw2162o,1\nw2166k,4\n"
                    // Malformed lines are skipped.
                    + "d21602o,2,9\nd21603o\n\n");
            Wid_Main activity = launch();
            // Nothing is stored yet, so launching alone fetches the file.
            assertTrue(server.requests.contains("/aerosol/forecast2.dat"));
            assertEquals(day(0, "yyyy年M月d日 発表"), text(activity, R.id.UpdatedDate));
            // Days 1 and 2 use the pattern M月d日, while day 7 uses the shorter M/d.
            assertEquals(day(0, "M月d日"), text(activity, R.id.Date1));
            assertEquals(weekDay(0), text(activity, R.id.WeekDay1));
            assertEquals(day(1, "M月d日"), text(activity, R.id.Date2));
            assertEquals(day(6, "M/d"), text(activity, R.id.Date7));
            assertEquals(weekDay(6), text(activity, R.id.WeekDay7));
            // Days 1 and 2 in four slots from the "d" keys, then a value a day from the "w" keys.
            assertEquals("非常に多い", text(activity, R.id.ForecastText_o11));
            assertEquals("やや多い", text(activity, R.id.ForecastText_k14));
            assertEquals("多い", text(activity, R.id.ForecastText_o21));
            assertEquals("少ない", text(activity, R.id.ForecastText_k24));
            assertEquals("少ない", text(activity, R.id.ForecastText_o3));
            assertEquals("非常に多い", text(activity, R.id.ForecastText_k7));
            // The three-field line for d21602o and the line for d21603o, which has no value, were
            // skipped, so those slots show the no-data word.
            assertEquals("-", text(activity, R.id.ForecastText_o12));
            assertEquals("-", text(activity, R.id.ForecastText_o13));
            assertFalse(prefs("forecast").contains("d21603o"));
        }
    }

    @Test
    public void aForecastTwoDaysOldShowsDailyValuesAndStaysWhenTheServerIsDown() {
        // Two days old, day 1's four slots all take the daily value 3 from w2162o, and the stored
        // d21621o is not shown. w2162o fills day 3 for a forecast issued today and day 1 here, so
        // each daily value moves as many days earlier as the forecast is old.
        prefs("forecast").edit().putString("date", day(-2, "yyyy/MM/dd")).putString("d21621o", "4")
                .putString("w2162o", "3").putString("w2162k", "1").putString("w2163o", "2").putString("w2168k", "4").commit();
        Wid_Main activity = launch();
        for (int id : new int[]{R.id.ForecastText_o11, R.id.ForecastText_o12, R.id.ForecastText_o13, R.id.ForecastText_o14}) {
            assertEquals("多い", text(activity, id));
        }
        assertEquals("少ない", text(activity, R.id.ForecastText_k11));
        assertEquals("やや多い", text(activity, R.id.ForecastText_o24));
        assertEquals("非常に多い", text(activity, R.id.ForecastText_k7));
        // No TestServer runs, so the download fails and the stored date stays as it was.
        assertEquals(day(-2, "yyyy/MM/dd"), prefs("forecast").getString("date", ""));
    }

    @Test
    public void aForecastIssuedTodayIsNotFetchedAgain() throws Exception {
        try (TestServer server = new TestServer()) {
            server.files.put("/aerosol/forecast2.dat", "date," + day(0, "yyyy/MM/dd") + "\nd21601o,4\n");
            prefs("forecast").edit().putString("date", day(0, "yyyy/MM/dd")).putString("d21601o", "2").commit();
            Wid_Main activity = launch();
            assertEquals("やや多い", text(activity, R.id.ForecastText_o11));
            // The stored date is today, so no request is made and the stored code 2 is shown
            // rather than the server's 4.
            assertTrue(server.requests.isEmpty());
        }
    }

    @Test
    public void anOldAreaIdMovesToItsNewIdWithANotice() {
        // The old id 16 is replaced by 116. The stored forecast date is removed, so the next read
        // downloads again.
        prefs("widget_settings_0").edit().putString("area_id", "16").commit();
        prefs("forecast").edit().putString("date", day(0, "yyyy/MM/dd")).commit();
        launch();
        assertEquals("116", prefs("widget_settings_0").getString("area_id", ""));
        assertFalse(prefs("forecast").contains("date"));
        Dialog notice = ShadowDialog.getLatestDialog();
        assertTrue(notice.isShowing());
        assertTrue(((TextView) notice.findViewById(android.R.id.message)).getText().toString().contains("都道府県単位"));
    }
}
