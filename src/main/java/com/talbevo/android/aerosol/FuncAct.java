package com.talbevo.android.aerosol;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Fills the screens' views: dates, weekdays, forecast levels and the colours of report rows.
 */
public class FuncAct {
    // 予報コード 0:データなし 1:少ない 2:やや多い 3:多い 4:非常に多い（範囲外はデータなし）
    static final String[] FORECAST_TEXT = {"-", "少ない", "やや多い", "多い", "非常に多い"};
    /**
     * Short words for the same codes, index for index with FORECAST_TEXT.
     */
    static final String[] FORECAST_TEXT_ZENKOKU = {"-", "少", "やや", "多", "非常"};
    /**
     * Must keep the same length as both text arrays, since level() checks against this one alone.
     */
    static final int[] FORECAST_IMAGE = {
            R.drawable.forecast_0, R.drawable.forecast_1, R.drawable.forecast_2,
            R.drawable.forecast_3, R.drawable.forecast_4
    };

    /**
     * Maps any code outside 1 to 4, negative or too large, to 0, so indexing the three arrays
     * never throws.
     */
    static int level(int code) {
        return code > 0 && code < FORECAST_IMAGE.length ? code : 0;
    }

    /** The weekday in brackets, e.g. "(月)". */
    static String weekDay(Calendar cal) {
        // Locale.JAPAN gives the Japanese weekday whatever the device language is.
        return new SimpleDateFormat("(E)", Locale.JAPAN).format(cal.getTime());
    }

    /**
     * The pattern formats in the default locale and time zone, unlike weekDay.
     */
    static void setDate(Activity act, int id, Calendar cal, String pattern) {
        ((TextView) act.findViewById(id)).setText(new SimpleDateFormat(pattern).format(cal.getTime()));
    }

    static void setWeekDay(Activity act, int id, Calendar cal) {
        ((TextView) act.findViewById(id)).setText(weekDay(cal));
    }

    static void setForecastText(Activity act, int id, int code) {
        ((TextView) act.findViewById(id)).setText(FORECAST_TEXT[level(code)]);
    }

    static void setForecastTextZenkoku(Activity act, int id, int code) {
        ((TextView) act.findViewById(id)).setText(FORECAST_TEXT_ZENKOKU[level(code)]);
    }

    static void setForecastImage(Activity act, int id, int code) {
        ((ImageView) act.findViewById(id)).setImageResource(FORECAST_IMAGE[level(code)]);
    }

    /**
     * Shows a report row's values in red above the levels of concern: osen above 35, kousa above
     * 0.1. Otherwise the row keeps its default colour.
     */
    static void setPreliminaryColor(View row, int osen, double kousa) {
        // Both checks are strictly greater, so 35 and 0.1 stay plain. The colour is only ever set
        // to red and never reset, so a reused row keeps any red it had.
        if (osen > 35) ((TextView) row.findViewById(R.id.Osen)).setTextColor(Color.RED);
        if (kousa > 0.1) ((TextView) row.findViewById(R.id.Kousa)).setTextColor(Color.RED);
    }
}
