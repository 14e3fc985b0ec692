/*
 * Robolectric tests for the home-screen widgets. Each test seeds "forecast" with an issue date and
 * values keyed by area, day and o or k. It then creates a widget through ShadowAppWidgetManager
 * and lets the looper finish the provider's work. Finally it inflates the widget's views to check
 * texts, drawables, colours and the click intent. Settings live in "widget_settings_<id>", which a
 * new widget fills with defaults and deletion clears.
 */
package com.talbevo.android.aerosol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest extends AppTestBase {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));

    /**
     * Returns the resource id the ImageView's drawable was created from, so it can be compared
     * with R.drawable ids.
     */
    private static int image(View view, int id) {
        return shadowOf(((ImageView) view.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void aNewWidget1x1GetsDefaultsShowsTodayAndOpensTheApp() {
        // With the date set to today, w2160o and w2160k fill column 1 for area 216, the area a new
        // widget defaults to.
        prefs("forecast").edit().putString("date", day(0, "yyyy/MM/dd")).putString("w2160o", "3").putString("w2160k", "1").commit();
        // idle lets the update posted by creation finish before the settings and views are read.
        int id = widgets.createWidget(Widget_1x1.class, R.layout.widget_1x1);
        idle();
        assertEquals("216", prefs("widget_settings_" + id).getString("area_id", ""));
        assertEquals("13", prefs("widget_settings_" + id).getString("prefecture_id", ""));
        assertEquals("1", prefs("widget_settings_" + id).getString("backcolor_id", ""));
        View view = widgets.getViewFor(id);
        assertEquals("東京都", text(view, R.id.AreaName));
        assertEquals(day(0, "M/d"), text(view, R.id.Date1));
        assertEquals(weekDay(0), text(view, R.id.WeekDay1));
        // A value of "3" gives "多い" with forecast_3, and a value of "1" gives "少ない".
        assertEquals("多い", text(view, R.id.ForecastText_o1));
        assertEquals(R.drawable.forecast_3, image(view, R.id.ForecastImage_o1));
        assertEquals("少ない", text(view, R.id.ForecastText_k1));

        // The click must start Wid_Main and pass this widget's id in EXTRA_APPWIDGET_ID.
        view.performClick();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Wid_Main.class.getName(), started.getComponent().getClassName());
        assertEquals(id, started.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));

        // Removing the widget clears its settings.
        widgets.getAppWidgetProviderFor(id).onReceive(app,
                new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        assertFalse(prefs("widget_settings_" + id).contains("area_id"));
    }

    @Test
    public void widget2x1ShowsTodayAndTomorrowInTheChosenColours() {
        // Issued yesterday: today is day 1 of the file, tomorrow day 2.
        prefs("forecast").edit().putString("date", day(-1, "yyyy/MM/dd"))
                .putString("w2301o", "2").putString("w2302k", "4").commit();
        int id = widgets.createWidget(Widget_2x1.class, R.layout.widget_2x1);
        idle();
        // The new area is written after creation, so it appears only after an update broadcast in
        // the loop redraws the widget.
        prefs("widget_settings_" + id).edit().putString("area_id", "230").commit();
        // Indexed by colour - 1. Settings 1 and 2 give black and white backgrounds with white and
        // black text. Settings 3 and 4 share the clear background and differ only in text colour:
        // black, then white.
        int[] backgrounds = {R.drawable.w_black_2, R.drawable.w_white_2, R.drawable.w_clear_2, R.drawable.w_clear_2};
        int[] colours = {Color.WHITE, Color.BLACK, Color.BLACK, Color.WHITE};
        for (int colour = 1; colour <= 4; colour++) {
            prefs("widget_settings_" + id).edit().putString("backcolor_id", String.valueOf(colour)).commit();
            // setPackage limits the broadcast to this app. The checks after it expect the widget
            // to be redrawn with the colour just stored.
            app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(app.getPackageName()));
            idle();
            View view = widgets.getViewFor(id);
            assertEquals(backgrounds[colour - 1], image(view, R.id.BackImage));
            assertEquals(colours[colour - 1], ((TextView) view.findViewById(R.id.AreaName)).getCurrentTextColor());
            assertEquals(colours[colour - 1], ((TextView) view.findViewById(R.id.WeekDay2)).getCurrentTextColor());
        }
        View view = widgets.getViewFor(id);
        assertEquals("大阪府", text(view, R.id.AreaName));
        assertEquals(day(1, "M/d"), text(view, R.id.Date2));
        assertEquals(weekDay(1), text(view, R.id.WeekDay2));
        // Today is day 1, so "2" under w2301o fills column 1. w2301k has no value and shows "-".
        // "4" under w2302k fills column 2.
        assertEquals("やや多い", text(view, R.id.ForecastText_o1));
        assertEquals("-", text(view, R.id.ForecastText_k1));
        assertEquals("非常に多い", text(view, R.id.ForecastText_k2));
    }
}
