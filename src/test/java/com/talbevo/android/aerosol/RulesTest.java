/*
 * Checks rules shared by screens and widgets. A stored forecast date that does not parse forces a
 * download on every screen and widget. Func.differenceDate counts local calendar days. Forecast
 * codes map to words and images, and unknown codes show as no data. Report values turn red only
 * above their thresholds.
 */
package com.talbevo.android.aerosol;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.graphics.Color;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class RulesTest extends AppTestBase {
    /**
     * Builds a time in the default zone from a 1-based month. clear() zeroes the seconds and
     * milliseconds, so only the given fields count.
     */
    private static Calendar at(int year, int month, int day, int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month - 1, day, hour, minute);
        return calendar;
    }

    @Test
    public void aStoredForecastDateThatDoesNotParseCountsAsStaleOnEveryScreenAndWidget() throws Exception {
        try (TestServer server = new TestServer()) {
            String today = day(0, "yyyy/MM/dd");
            // The server offers a forecast dated today, so a download that succeeds stores today's
            // date.
            server.files.put("/aerosol/forecast2.dat", "date," + today + "\n");
            ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
            Wid_Main activity = launch();
            // Five readers of the forecast: two tabs, Chiiki placed directly, and one widget of
            // each size.
            Runnable[] screens = {
                    () -> select(activity, R.id.navi_chiiki),
                    () -> select(activity, R.id.navi_zenkoku),
                    () -> activity.getSupportFragmentManager().beginTransaction().replace(R.id.content, new Chiiki()).commitNow(),
                    () -> widgets.createWidget(Widget_1x1.class, R.layout.widget_1x1),
                    () -> widgets.createWidget(Widget_2x1.class, R.layout.widget_2x1)};
            for (Runnable screen : screens) {
                // Each pass resets the date to one that is not in yyyy/MM/dd form, so the assert
                // proves that this reader alone treated it as stale and downloaded.
                prefs("forecast").edit().putString("date", "2026-12-12").commit();
                screen.run();
                // Downloads run inline, but work they post to the main looper runs only when it is
                // drained.
                idle();
                assertEquals(today, prefs("forecast").getString("date", ""));
            }
        }
    }

    @Test
    public void differenceDateCountsCalendarDaysWhateverTheTime() {
        // differenceDate adds each calendar's zone and DST offsets before dividing by a day, so
        // times are compared by local date. Midnight and 23:59 of one day give 0, and one minute
        // either side of midnight gives 1.
        assertEquals(0, Func.differenceDate(at(2026, 5, 10, 0, 0), at(2026, 5, 10, 23, 59)));
        assertEquals(1, Func.differenceDate(at(2026, 5, 10, 23, 59), at(2026, 5, 11, 0, 1)));
        // Across a month end with no leap day, and across a year end, the count follows the
        // calendar. An issue date after today gives a negative count.
        assertEquals(2, Func.differenceDate(at(2026, 2, 27, 12, 0), at(2026, 3, 1, 6, 0)));
        assertEquals(3, Func.differenceDate(at(2026, 12, 30, 5, 0), at(2027, 1, 2, 4, 0)));
        assertEquals(-1, Func.differenceDate(at(2026, 5, 11, 0, 0), at(2026, 5, 10, 23, 0)));
    }

    @Test
    public void eachForecastCodeHasItsWordAndImageAndAnUnknownOneShowsNoData() {
        Wid_Main activity = launch();
        String[] words = {"-", "少ない", "やや多い", "多い", "非常に多い", "-", "-"};
        String[] shortWords = {"-", "少", "やや", "多", "非常", "-", "-"};
        int[] images = {R.drawable.forecast_0, R.drawable.forecast_1, R.drawable.forecast_2,
                R.drawable.forecast_3, R.drawable.forecast_4, R.drawable.forecast_0, R.drawable.forecast_0};
        // Codes 5 and -1 lie outside 1 to 4, so level() maps them to 0 and all three views show
        // the no-data entry.
        int[] codes = {0, 1, 2, 3, 4, 5, -1};
        for (int i = 0; i < codes.length; i++) {
            FuncAct.setForecastText(activity, R.id.ForecastText_o11, codes[i]);
            FuncAct.setForecastTextZenkoku(activity, R.id.ForecastText_k11, codes[i]);
            FuncAct.setForecastImage(activity, R.id.ForecastImage_o11, codes[i]);
            assertEquals(words[i], text(activity, R.id.ForecastText_o11));
            assertEquals(shortWords[i], text(activity, R.id.ForecastText_k11));
            ImageView image = activity.findViewById(R.id.ForecastImage_o11);
            // The drawable's shadow records the resource it was created from, so ids are compared
            // instead of pixels.
            assertEquals(images[i], shadowOf(image.getDrawable()).getCreatedFromResId());
        }
    }

    @Test
    public void reportValuesTurnRedOnlyAboveTheirThresholds() {
        Wid_Main activity = launch();
        // A row inflated on its own gives the default colour to compare against.
        LinearLayout row = (LinearLayout) activity.getLayoutInflater().inflate(R.layout.sokuhou_row, null);
        TextView osen = row.findViewById(R.id.Osen);
        TextView kousa = row.findViewById(R.id.Kousa);
        int plain = osen.getCurrentTextColor();
        // The thresholds are strict: exactly 35 and exactly 0.1 stay plain, while 36 and 0.1001,
        // just above them, both turn red.
        FuncAct.setPreliminaryColor(row, 35, 0.1);
        assertEquals(plain, osen.getCurrentTextColor());
        assertEquals(plain, kousa.getCurrentTextColor());
        FuncAct.setPreliminaryColor(row, 36, 0.1001);
        assertEquals(Color.RED, osen.getCurrentTextColor());
        assertEquals(Color.RED, kousa.getCurrentTextColor());
    }
}
