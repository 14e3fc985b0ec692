/*
 * Draws a two-day forecast widget, today and tomorrow, and keeps the shared cached data fresh. A
 * placement update passes through onUpdate, which seeds default settings per widget, sets the
 * static ct and launches GetForecastTask. The task may refresh the "forecast" preferences from the
 * server before calling WidgetUpdate, which renders every instance of this provider. Each widget
 * reads its own background and area from its settings file, while all widgets read the same
 * forecast store. The context must be assigned first, since WidgetUpdate and the task read it.
 */
package com.talbevo.android.aerosol;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.RemoteViews;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Implementation of App Widget functionality.
 */
public class Widget_2x1 extends AppWidgetProvider {

    /**
     * Assigned in onUpdate and onReceive; it must be non-null before WidgetUpdate or the task
     * runs, or ct.toString() throws NullPointerException.
     */
    static Context ct;

    /**
     * Renders all ids registered for this class, two day columns each, and pushes each with
     * updateAppWidget.
     */
    static void WidgetUpdate() {
        Log.d("Widget_2x1", "Context = " + ct.toString());
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(ct);
        // Looked up by class, so only this provider's instances are redrawn, not those of
        // Widget_1x1.
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(ct, Widget_2x1.class));

        for (int appWidgetId : appWidgetIds) {
            // インスタンスのRemoteViewsを作成
            RemoteViews remoteViews = new RemoteViews(ct.getPackageName(), R.layout.widget_2x1);
            // Per-widget file, created with defaults in onUpdate and cleared in onDeleted.
            SharedPreferences pref = ct.getSharedPreferences("widget_settings_" + appWidgetId, Context.MODE_PRIVATE );
            // A missing key means case 1; a non-integer value throws NumberFormatException, which
            // is not caught.
            int backcolor_id = Integer.parseInt(pref.getString("backcolor_id", "1"));
            // Each case picks a background drawable and applies one color to all nine labels,
            // including the second day's; 3 and 4 share w_clear_2 and differ only in text color,
            // and other values keep the layout defaults.
            switch (backcolor_id) {
                case 1:
                    remoteViews.setImageViewResource(R.id.BackImage, R.drawable.w_black_2);
                    remoteViews.setTextColor(R.id.Date1, Color.WHITE);
                    remoteViews.setTextColor(R.id.WeekDay1, Color.WHITE);
                    remoteViews.setTextColor(R.id.Date2, Color.WHITE);
                    remoteViews.setTextColor(R.id.WeekDay2, Color.WHITE);
                    remoteViews.setTextColor(R.id.o1, Color.WHITE);
                    remoteViews.setTextColor(R.id.o2, Color.WHITE);
                    remoteViews.setTextColor(R.id.k1, Color.WHITE);
                    remoteViews.setTextColor(R.id.k2, Color.WHITE);
                    remoteViews.setTextColor(R.id.AreaName, Color.WHITE);
                    break;
                case 2:
                    remoteViews.setImageViewResource(R.id.BackImage, R.drawable.w_white_2);
                    remoteViews.setTextColor(R.id.Date1, Color.BLACK);
                    remoteViews.setTextColor(R.id.WeekDay1, Color.BLACK);
                    remoteViews.setTextColor(R.id.Date2, Color.BLACK);
                    remoteViews.setTextColor(R.id.WeekDay2, Color.BLACK);
                    remoteViews.setTextColor(R.id.o1, Color.BLACK);
                    remoteViews.setTextColor(R.id.o2, Color.BLACK);
                    remoteViews.setTextColor(R.id.k1, Color.BLACK);
                    remoteViews.setTextColor(R.id.k2, Color.BLACK);
                    remoteViews.setTextColor(R.id.AreaName, Color.BLACK);
                    break;
                case 3:
                    remoteViews.setImageViewResource(R.id.BackImage, R.drawable.w_clear_2);
                    remoteViews.setTextColor(R.id.Date1, Color.BLACK);
                    remoteViews.setTextColor(R.id.WeekDay1, Color.BLACK);
                    remoteViews.setTextColor(R.id.Date2, Color.BLACK);
                    remoteViews.setTextColor(R.id.WeekDay2, Color.BLACK);
                    remoteViews.setTextColor(R.id.o1, Color.BLACK);
                    remoteViews.setTextColor(R.id.o2, Color.BLACK);
                    remoteViews.setTextColor(R.id.k1, Color.BLACK);
                    remoteViews.setTextColor(R.id.k2, Color.BLACK);
                    remoteViews.setTextColor(R.id.AreaName, Color.BLACK);
                    break;
                case 4:
                    remoteViews.setImageViewResource(R.id.BackImage, R.drawable.w_clear_2);
                    remoteViews.setTextColor(R.id.Date1, Color.WHITE);
                    remoteViews.setTextColor(R.id.WeekDay1, Color.WHITE);
                    remoteViews.setTextColor(R.id.Date2, Color.WHITE);
                    remoteViews.setTextColor(R.id.WeekDay2, Color.WHITE);
                    remoteViews.setTextColor(R.id.o1, Color.WHITE);
                    remoteViews.setTextColor(R.id.o2, Color.WHITE);
                    remoteViews.setTextColor(R.id.k1, Color.WHITE);
                    remoteViews.setTextColor(R.id.k2, Color.WHITE);
                    remoteViews.setTextColor(R.id.AreaName, Color.WHITE);
                    break;
            }

            // Names and ids are matched by index, so the two arrays must align entry for entry.
            String [] area_list = ct.getResources().getStringArray(R.array.area_list);
            String [] area_keys = ct.getResources().getStringArray(R.array.area_list_values);
            int area_id = Integer.parseInt(pref.getString("area_id", "216"));

            // Stops at the first matching id; without a match the area label keeps the layout's
            // text.
            for (int i = 0; i < area_keys.length; i++) {
                int key_id = Integer.parseInt(area_keys[i]);

                if (key_id == area_id) {
                    // Every ideographic space (U+3000) is removed from the shown name.
                    remoteViews.setTextViewText(R.id.AreaName, area_list[i].replaceAll("　", ""));
                    break;
                }
            }

            // Remains now if the stored date cannot be parsed.
            Calendar updateDate = Calendar.getInstance();
            SharedPreferences forecast= ct.getSharedPreferences("forecast", Context.MODE_PRIVATE);
            SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd");
            // Falls back to a fixed past date until a download has stored a "date" line.
            String date_s = forecast.getString("date", "2000/01/01");
            try {
                updateDate.setTime(format.parse(date_s));
            } catch (ParseException e) {
                e.printStackTrace();
            }
            // The day index used in the forecast keys for the first column.
            int date_diff = Func.differenceDate(updateDate, Calendar.getInstance());

            // Calendar day for the labels, advanced separately for the second column.
            Calendar date = Calendar.getInstance();

            FuncWid.setDate(remoteViews, R.id.Date1, date, "M/d");
            FuncWid.setWeekDay(remoteViews, R.id.WeekDay1, date);
            // Keys join "w", area id, day index and a suffix: area 216 at index 0 gives "w2160o"
            // and "w2160k"; an absent key reads as 0.
            int o1_size = Integer.parseInt(forecast.getString("w" + area_id + date_diff + "o", "0"));
            int k1_size = Integer.parseInt(forecast.getString("w" + area_id + date_diff + "k", "0"));
            FuncWid.setForecastText(remoteViews, R.id.ForecastText_o1, o1_size);
            FuncWid.setForecastImage(remoteViews, R.id.ForecastImage_o1, o1_size);
            FuncWid.setForecastText(remoteViews, R.id.ForecastText_k1, k1_size);
            FuncWid.setForecastImage(remoteViews, R.id.ForecastImage_k1, k1_size);

            // Moves both the label date and the day index one step, so at index 0 the second
            // column reads "w2161o" and "w2161k" and shows tomorrow.
            date.add(Calendar.DAY_OF_MONTH, 1);
            date_diff = date_diff + 1;
            FuncWid.setDate(remoteViews, R.id.Date2, date, "M/d");
            FuncWid.setWeekDay(remoteViews, R.id.WeekDay2, date);
            int o2_size = Integer.parseInt(forecast.getString("w" + area_id + date_diff + "o", "0"));
            int k2_size = Integer.parseInt(forecast.getString("w" + area_id + date_diff + "k", "0"));
            FuncWid.setForecastText(remoteViews, R.id.ForecastText_o2, o2_size);
            FuncWid.setForecastImage(remoteViews, R.id.ForecastImage_o2, o2_size);
            FuncWid.setForecastText(remoteViews, R.id.ForecastText_k2, k2_size);
            FuncWid.setForecastImage(remoteViews, R.id.ForecastImage_k2, k2_size);

            Intent intent = new Intent(ct, Wid_Main.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            // Request code is the widget id so each widget keeps a separate PendingIntent with its
            // own extra.
            PendingIntent pendingIntent = PendingIntent.getActivity(ct, appWidgetId, intent, PendingIntent.FLAG_IMMUTABLE);
            remoteViews.setOnClickPendingIntent(R.id.MainFrame, pendingIntent);

            // アプリ ウィジェットを更新
            appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
        }
    }

    /**
     * Seeds settings for only the ids it receives, then starts one download that ends by redrawing
     * every instance.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Log.d("Widget_2x1", "onUpdate");
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        // Stored for later use by WidgetUpdate and GetForecastTask, which take no context.
        ct = context;

        // each Widgets
        for (int appWidgetId : appWidgetIds) {
            Log.d("Widget_2x1", "onUpdate-" + appWidgetId);

            //設定ファイル読込
            SharedPreferences pref = ct.getSharedPreferences("widget_settings_" + appWidgetId, Context.MODE_PRIVATE );

            // True only when area_id has never been stored; existing keys keep their values
            // because each put reads them first.
            if (pref.getString("area_id", "") == "") {

                SharedPreferences.Editor pref_editor = pref.edit();

                // Default area 216, prefecture 13 and background 1.
                pref_editor.putString("area_id", pref.getString("area_id", "216"));
                pref_editor.putString("prefecture_id", pref.getString("prefecture_id", "13"));
                pref_editor.putString("backcolor_id", pref.getString("backcolor_id", "1"));
                // Synchronous write, so the defaults are stored before the redraw after the
                // download reads them.
                pref_editor.commit();
            }
        }

        // Func.serverUrl turns the base address into the URL the task receives as arg0[0].
        String url = Func.serverUrl("https://www.forecast-data.example/aerosol/forecast2.dat");
        GetForecastTask getForecastTask = new GetForecastTask();
        // Background work and the follow-up redraw on the main thread are both driven by this one
        // execute call.
        getForecastTask.execute(url);
    }

    /**
     * Clears the content of each removed widget's settings file; the file stays behind, empty.
     */
    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        Log.d("Widget_2x1", "onDeleted");
        super.onDeleted(context, appWidgetIds);
        // ウィジェット削除時に設定ファイルを削除
        for (int appWidgetId : appWidgetIds) {
            String filename = "widget_settings_" + appWidgetId;
            SharedPreferences.Editor preferences = context.getSharedPreferences(filename, Context.MODE_PRIVATE).edit();
            preferences.clear();
            preferences.commit();
        }
    }

    @Override
    public void onDisabled(Context context) {
        Log.d("Widget_2x1", "onDisabled");
        super.onDisabled(context);
    }

    /**
     * super.onReceive routes update broadcasts to onUpdate, which starts a download; the direct
     * WidgetUpdate call then draws cached data before that download completes.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("Widget_2x1", "onReceive intent.getAction()=" + intent.getAction());
        super.onReceive(context, intent);
        // Only the update action triggers an immediate redraw; every other action is left to the
        // superclass.
        switch (intent.getAction()) {
            case AppWidgetManager.ACTION_APPWIDGET_UPDATE:
                ct = context;
                WidgetUpdate();
                break;
        }
    }

    /**
     * Inner task that reads the static ct, not the outer instance's state.
     */
    class GetForecastTask extends AsyncTask<String, Void, Boolean> {
        @Override
        protected Boolean doInBackground(String... arg0) {
            //現在の時間が5:00以前はURLにアクセスしない
            SharedPreferences forecast= ct.getSharedPreferences("forecast", Context.MODE_PRIVATE);
            // A stored date D makes D+1 at 05:00 local time the earliest time for the next
            // download.
            String date_s = forecast.getString("date", "2000/01/01");
            Calendar date = Calendar.getInstance();
            SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            // The epoch stays in d if parsing fails.
            Date d = new Date(0);
            try {
                d = format.parse(date_s + " 05:00:00");
                date.setTime(d);
                date.add(Calendar.DAY_OF_MONTH, 1);
                d = date.getTime();
            } catch (ParseException e) {
                e.printStackTrace();
            }

            // If parsing failed, d is the epoch, so it fetches. If the threshold is not yet past,
            // no request is made and the cached data is redrawn.
            if (d.compareTo(new Date(System.currentTimeMillis())) == -1) {
                HttpURLConnection connection = null;
                try {
                    URL url = new URL(arg0[0]);
                    connection = (HttpURLConnection) url.openConnection();
                    // Each timeout is 7.5 seconds; hitting one raises an IOException, which is
                    // caught with nothing saved.
                    connection.setConnectTimeout(7500);
                    connection.setReadTimeout(7500);

                    InputStream iStream = connection.getInputStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(iStream, "UTF-8"));

                    String str_line;
                    SharedPreferences.Editor forecast_editor = forecast.edit();
                    // Only lines split into exactly two comma parts are stored; keys the file
                    // omits keep their old values, since the store is not cleared.
                    while ((str_line = reader.readLine()) != null) {
                        String[] temp = str_line.split(",");
                        if (temp.length == 2) {
                            forecast_editor.putString(temp[0], temp[1]);
                        }
                    }
                    // Skipped if reading fails partway, so the uncommitted edits are discarded.
                    forecast_editor.commit();

                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
            // The result is ignored; the redraw happens either way.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean flag) {
            // Back on the main thread, redraws every instance from whatever the store now holds.
            WidgetUpdate();
        }
    }
}
