/*
 * Places Chiiki, Sokuhou and About in Wid_Main's content frame through AppTestBase.host. Each test
 * first writes the preferences the fragment reads, then checks what it draws from them.
 */
package com.talbevo.android.aerosol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Chiiki, Sokuhou and About, which no screen hosts yet, in Wid_Main's content frame. */
@RunWith(RobolectricTestRunner.class)
public class HostedTest extends AppTestBase {
    @Test
    public void chiikiDrawsTheAppWideArea() {
        prefs("app_settings").edit().putString("area_id", "230").commit();
        // The forecast is dated today, so the stored codes are drawn: 3 under d23004k shows as 多い
        // in slot k14, and 1 under w2306o shows as 少ない on day 7.
        prefs("forecast").edit().putString("date", day(0, "yyyy/MM/dd")).putString("d23004k", "3").putString("w2306o", "1").commit();
        Wid_Main activity = host(new Chiiki());
        assertEquals("大阪府", text(activity, R.id.AreaName));
        assertEquals("多い", text(activity, R.id.ForecastText_k14));
        assertEquals("少ない", text(activity, R.id.ForecastText_o7));
    }

    @Test
    public void sokuhouListsTheAppWidePrefecturesReport() {
        // B9 is not in today's long report, so its pass reads the whole text before B2's.
        prefs("app_settings").edit().putString("prefecture_id", "27").putString("clip", "B9,B2").commit();
        // The clipped B2 row is drawn first even though B1 comes before it in the text. B1's 0.2
        // is formatted with three decimals as 0.200.
        prefs("preliminary").edit().putString("dat", padded("大阪府,2026/12/12 10:00\nB1,堺,堺市,,40,0.2\nB2,梅田,北区,,3,0\n")).commit();
        Wid_Main activity = host(new Sokuhou());
        assertEquals("大阪府", text(activity, R.id.AreaName));
        LinearLayout rows = activity.findViewById(R.id.RowsLinear);
        assertEquals(1004, rows.getChildCount());
        assertEquals("梅田", text(rows.getChildAt(0), R.id.Name));
        assertEquals("0.200", text(rows.getChildAt(2), R.id.Kousa));
    }

    @Test
    public void aboutInflates() {
        // About reads no stored data, so the only check is that its view was created in the frame.
        assertNotNull(host(new About()).getSupportFragmentManager().findFragmentById(R.id.content).getView());
    }
}
