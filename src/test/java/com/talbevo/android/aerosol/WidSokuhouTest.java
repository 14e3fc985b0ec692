/*
 * Robolectric tests for the station list tab. Each test feeds a report into Wid_Main, either
 * through a local test server or stored under "dat" in "preliminary0", and then reads the rows of
 * RowsLinear. Clips are a comma-joined station-id string under "clip" in "widget_settings_0".
 * While clips exist, their rows replace the guide row at the head of the list, followed by the
 * spacer and every station.
 */
package com.talbevo.android.aerosol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class WidSokuhouTest extends AppTestBase {
    /**
     * The first line gives the area and the issue time. Each later line holds id, name, address,
     * an empty field, Osen and Kousa, so A4 has no Osen and a Kousa of 0.
     */
    private static final String REPORT = "東京都,2026/12/12 09:00\n"
            + "A1,千代田,千代田区1-1,,12,0.05\n"
            + "A2,晴海,中央区4-6,,36,0.1\n"
            + "A3,台場,港区1-3,,35,0.101\n"
            + "A4,新宿,新宿区5-18,,,0\n";

    /** The texts of row i of the list: name, address, osen and kousa. */
    private static String row(LinearLayout rows, int i) {
        View row = rows.getChildAt(i);
        return text(row, R.id.Name) + "|" + text(row, R.id.Address) + "|" + text(row, R.id.Osen) + "|" + text(row, R.id.Kousa);
    }

    /**
     * Runs the looper after the long click so the dialog exists. It runs the looper again after
     * accepting so the list is rebuilt before the caller asserts.
     */
    private static void longPressAndSayYes(View row) {
        row.performLongClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void downloadsThePrefecturesReportAndListsEveryStation() throws Exception {
        // The report path must be registered before openTab, because opening the tab is what
        // requests it.
        try (TestServer server = new TestServer()) {
            server.files.put("/aerosol_report/report13.dat", REPORT);
            Wid_Main activity = openTab(R.id.navi_sokuhou);
            assertTrue(server.requests.contains("/aerosol_report/report13.dat"));
            assertEquals("東京都", text(activity, R.id.AreaName));
            // The hour loses its leading zero: 09:00 becomes 9時.
            assertEquals("2026年12月12日 9時 発表", text(activity, R.id.UpdatedDate));
            LinearLayout rows = activity.findViewById(R.id.RowsLinear);
            // The guide row, the spacer, then the stations in file order.
            assertEquals(6, rows.getChildCount());
            assertNull(rows.getChildAt(0).findViewById(R.id.Name));
            // Kousa shows three decimals, so 0.05 becomes 0.050. An empty Osen and a Kousa of 0
            // both show as "-".
            assertEquals("千代田|千代田区1-1|12|0.050", row(rows, 2));
            assertEquals("晴海|中央区4-6|36|0.100", row(rows, 3));
            assertEquals("新宿|新宿区5-18|-|-", row(rows, 5));
            // Red above 35 and above 0.1.
            assertEquals(Color.RED, ((TextView) rows.getChildAt(3).findViewById(R.id.Osen)).getCurrentTextColor());
            assertEquals(Color.RED, ((TextView) rows.getChildAt(4).findViewById(R.id.Kousa)).getCurrentTextColor());
        }
    }

    @Test
    public void aReportPast20000CharactersKeepsEveryStationWhenAClipIsMissingFromIt() {
        prefs("preliminary0").edit().putString("dat", padded(REPORT)).commit();
        // B9 matches no report line, so it gets no row: the count is one clip row, the spacer and
        // the stations, with A4 at child 5.
        prefs("widget_settings_0").edit().putString("clip", "A3,B9").commit();
        Wid_Main activity = openTab(R.id.navi_sokuhou);
        LinearLayout rows = activity.findViewById(R.id.RowsLinear);
        // The clip, the spacer and all 1004 stations.
        assertEquals(1006, rows.getChildCount());
        assertEquals("台場|港区1-3|35|0.101", row(rows, 0));
        assertEquals("新宿|新宿区5-18|-|-", row(rows, 5));
    }

    @Test
    public void aLongPressClipsAStationOnceAndAnotherRemovesIt() {
        prefs("preliminary0").edit().putString("dat", REPORT).commit();
        Wid_Main activity = openTab(R.id.navi_sokuhou);
        LinearLayout rows = activity.findViewById(R.id.RowsLinear);

        // The children are guide, spacer, then A1 to A4, so child 4 is A3. Clipping it swaps the
        // guide row for the A3 clip row, and the count stays 6.
        longPressAndSayYes(rows.getChildAt(4));
        assertEquals("A3", prefs("widget_settings_0").getString("clip", ""));
        assertEquals("台場|港区1-3|35|0.101", row(rows, 0));
        assertEquals(6, rows.getChildCount());

        // Child 4 is still A3, and clipping it again adds no duplicate. Child 2 is A1, which is
        // appended after A3.
        longPressAndSayYes(rows.getChildAt(4));
        assertEquals("A3", prefs("widget_settings_0").getString("clip", ""));
        longPressAndSayYes(rows.getChildAt(2));
        assertEquals("A3,A1", prefs("widget_settings_0").getString("clip", ""));
        assertEquals("千代田|千代田区1-1|12|0.050", row(rows, 1));

        // Each press on child 0 removes the first clip, A3 and then A1. The "x" default shows the
        // key stays as an empty string, and the guide row returns.
        longPressAndSayYes(rows.getChildAt(0));
        longPressAndSayYes(rows.getChildAt(0));
        assertEquals("", prefs("widget_settings_0").getString("clip", "x"));
        assertNull(rows.getChildAt(0).findViewById(R.id.Name));
    }
}
