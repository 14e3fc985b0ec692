/*
 * Tests Wid_Init, the activity started with ACTION_APPWIDGET_CONFIGURE. Without a widget id it
 * cancels and finishes in onCreate. With an id it seeds that widget's prefs from the app-wide
 * settings and edits them through the settings tab's dialogs. On OK it returns RESULT_OK with the
 * id and redraws the widget.
 */
package com.talbevo.android.aerosol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class WidInitTest extends AppTestBase {
    /**
     * Runs the whole create, start and resume sequence and returns the shown activity.
     */
    private static Wid_Init configure(Intent intent) {
        return Robolectric.buildActivity(Wid_Init.class, intent).setup().get();
    }

    @Test
    public void withoutAWidgetIdItClosesAtOnce() {
        // Only onCreate is driven, which is where a missing id is handled.
        Wid_Init activity = Robolectric.buildActivity(Wid_Init.class, new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)).create().get();
        // Android checks this after onCreate and throws SuperNotCalledException when it is unset.
        assertTrue(ReflectionHelpers.<Boolean>getField(activity, "mCalled"));
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void seedsTheWidgetFromTheAppSettingsAndOkRedrawsIt() {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
        // A real widget id from the shadow manager, so the widget's views can be read back after
        // OK.
        int id = widgets.createWidget(Widget_1x1.class, R.layout.widget_1x1);
        idle();
        // These values are written before configure opens, and the new widget's prefs start from
        // them.
        prefs("app_settings").edit().putString("area_id", "230").putString("prefecture_id", "27").commit();
        Wid_Init activity = configure(new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ButtonOK).getVisibility());
        assertEquals("大阪府", text(activity, R.id.AreaName));
        assertEquals("大阪府", text(activity, R.id.PrefectureName));
        // No background colour is stored, so the default one is named.
        assertEquals("透明（白文字）", text(activity, R.id.BackcolorName));

        // The same dialogs as the settings tab: 京都府 (229) is the 36th entry of the area list.
        activity.findViewById(R.id.AreaFrame).performClick();
        // Position 35 is zero-based, so it is the 36th entry. The choice is saved under
        // widget_settings_ followed by this widget's id.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(35);
        assertEquals("229", prefs("widget_settings_" + id).getString("area_id", ""));
        assertEquals("京都府", text(activity, R.id.AreaName));

        activity.findViewById(R.id.ButtonOK).performClick();
        idle();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(id, shadowOf(activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        // The widget itself now names the new area, which shows that OK redrew it.
        assertEquals("京都府", text(widgets.getViewFor(id), R.id.AreaName));
    }
}
