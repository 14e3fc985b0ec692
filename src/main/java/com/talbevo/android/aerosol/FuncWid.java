/*
 * Writes dates, weekdays, forecast words and level images into a widget's RemoteViews. It reuses
 * FuncAct's weekday formatter, word and image tables and level clamp, so a widget and a screen
 * show the same thing for each code.
 */
package com.talbevo.android.aerosol;

import android.widget.RemoteViews;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * The widgets' counterpart of FuncAct: fills the views of a widget's RemoteViews.
 */
public class FuncWid {
    static void setDate(RemoteViews views, int id, Calendar cal, String pattern) {
        // The pattern is formatted in the default locale, while the weekday is always Japanese.
        views.setTextViewText(id, new SimpleDateFormat(pattern).format(cal.getTime()));
    }

    static void setWeekDay(RemoteViews views, int id, Calendar cal) {
        views.setTextViewText(id, FuncAct.weekDay(cal));
    }

    static void setForecastText(RemoteViews views, int id, int code) {
        // Codes outside 1 to 4 fall back to entry 0, the no-data word.
        views.setTextViewText(id, FuncAct.FORECAST_TEXT[FuncAct.level(code)]);
    }

    static void setForecastImage(RemoteViews views, int id, int code) {
        views.setImageViewResource(id, FuncAct.FORECAST_IMAGE[FuncAct.level(code)]);
    }
}
