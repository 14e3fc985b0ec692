/*
 * Tests the settings tab. With app_common naming widget 5, the tab shows and edits that widget's
 * prefs. Only the area and background choices broadcast a widget update.
 */
package com.talbevo.android.aerosol;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WidSetteiTest extends AppTestBase {
    /** Taps the setting row, then the item at the position in its dialog. */
    static void choose(Wid_Main activity, int row, int position) {
        // The tap opens the row's list dialog, clickOnItem picks a zero-based position, and idle
        // lets the choice be saved and shown.
        activity.findViewById(row).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(position);
        idle();
    }


    @Test
    public void choicesAreSavedForTheLastWidgetAndShown() {
        // The last widget id is 5, so choices are saved in widget_settings_5. Its stored colour id
        // 3 is named 透明（黒文字）.
        prefs("app_common").edit().putInt("appwidgetid", 5).commit();
        prefs("widget_settings_5").edit().putString("backcolor_id", "3").commit();
        Wid_Main activity = openTab(R.id.navi_settei);
        assertEquals("東京都", text(activity, R.id.AreaName));
        assertEquals("東京都", text(activity, R.id.PrefectureName));
        assertEquals("透明（黒文字）", text(activity, R.id.BackcolorName));

        // 大阪府 (230) is the 37th entry of the area list.
        choose(activity, R.id.AreaFrame, 36);
        assertEquals("230", prefs("widget_settings_5").getString("area_id", ""));
        assertEquals("大阪府", text(activity, R.id.AreaName));
        // Position 26, the 27th prefecture, is saved as id 27.
        choose(activity, R.id.PrefectureFrame, 26);
        assertEquals("27", prefs("widget_settings_5").getString("prefecture_id", ""));
        assertEquals("大阪府", text(activity, R.id.PrefectureName));
        // Here position 1 stores colour id 2, named 白.
        choose(activity, R.id.BackcolorFrame, 1);
        assertEquals("2", prefs("widget_settings_5").getString("backcolor_id", ""));
        assertEquals("白", text(activity, R.id.BackcolorName));

        // The area and the colour ask the widgets to redraw; the prefecture does not.
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // There are two broadcasts, one for each change that redraws, and each names widget 5 in
        // appWidgetIds.
        assertEquals(2, sent.size());
        for (Intent intent : sent) {
            assertEquals(AppWidgetManager.ACTION_APPWIDGET_UPDATE, intent.getAction());
            assertEquals(5, intent.getIntExtra("appWidgetIds", 0));
        }
    }
}
