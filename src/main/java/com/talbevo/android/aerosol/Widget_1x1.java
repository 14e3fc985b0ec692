/*
 * Draws a one-day forecast widget and keeps its cached data fresh. onUpdate seeds each new
 * widget's settings, stores the context in the static ct and starts GetForecastTask. That task may
 * download "key,value" lines into the shared "forecast" preferences, then calls WidgetUpdate.
 * WidgetUpdate redraws every placed instance of this provider from its own settings (background,
 * area) and the cached value for the current day index. onReceive also redraws at once on update
 * broadcasts, and onDeleted empties the settings of removed widgets; ct must be assigned before
 * WidgetUpdate or the task runs.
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
public class Widget_1x1 extends AppWidgetProvider {

    /**
     * Shared by every instance and by the task. onUpdate and onReceive assign it, and WidgetUpdate
     * and GetForecastTask read it, so while it is still null the first ct.toString() throws
     * NullPointerException.
     */
    static Context ct;

    /**
     * Rebuilds the views of every widget id registered for this provider, not only the ids passed
     * to onUpdate, and pushes each with updateAppWidget.
     */
    static void WidgetUpdate() {
        Log.d("Widget_1x1", "Context = " + ct.toString());
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(ct);
        // The ids are looked up by this class, so instances of Widget_2x1 are not redrawn here.
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(ct, Widget_1x1.class));

        for (int appWidgetId : appWidgetIds) {
            // インスタンスのRemoteViewsを作成
            RemoteViews remoteViews = new RemoteViews(ct.getPackageName(), R.layout.widget_1x1);
            // The same file name scheme that onUpdate seeds and onDeleted clears.
            SharedPreferences pref = ct.getSharedPreferences("widget_settings_" + appWidgetId, Context.MODE_PRIVATE );
            // Falls back to "1", the first case below, when the key is absent; a stored value that
            // is not an integer throws NumberFormatException, which nothing here catches.
            int backcolor_id = Integer.parseInt(pref.getString("backcolor_id", "1"));
            // Cases 1 to 4 each set a background drawable and one text color for all labels; 3 and
            // 4 share a drawable and differ only in text color, and any other value leaves the
            // layout's own look.
            switch (backcolor_id) {
                case 1:
                    remoteViews.setImageViewResource(R.id.BackImage, R.drawable.w_black_1);
                    remoteViews.setTextColor(R.id.Date1, Color.WHITE);
                    remoteViews.setTextColor(R.id.WeekDay1, Color.WHITE);
                    remoteViews.setTextColor(R.id.o1, Color.WHITE);
                    remoteViews.setTextColor(R.id.o2, Color.WHITE);
                    remoteViews.setTextColor(R.id.k1, Color.WHITE);
                    remoteViews.setTextColor(R.id.k2, Color.WHITE);
                    remoteViews.setTextColor(R.id.AreaName, Color.WHITE);
                    break;
                case 2:
                    remoteViews.setImageViewResource(R.id.BackImage, R.drawable.w_white_1);
                    remoteViews.setTextColor(R.id.Date1, Color.BLACK);
                    remoteViews.setTextColor(R.id.WeekDay1, Color.BLACK);
                    remoteViews.setTextColor(R.id.o1, Color.BLACK);
                    remoteViews.setTextColor(R.id.o2, Color.BLACK);
                    remoteViews.setTextColor(R.id.k1, Color.BLACK);
                    remoteViews.setTextColor(R.id.k2, Color.BLACK);
                    remoteViews.setTextColor(R.id.AreaName, Color.BLACK);
                    break;
                case 3:
                    remoteViews.setImageViewResource(R.id.BackImage, R.drawable.w_clear_1);
                    remoteViews.setTextColor(R.id.Date1, Color.BLACK);
                    remoteViews.setTextColor(R.id.WeekDay1, Color.BLACK);
                    remoteViews.setTextColor(R.id.o1, Color.BLACK);
                    remoteViews.setTextColor(R.id.o2, Color.BLACK);
                    remoteViews.setTextColor(R.id.k1, Color.BLACK);
                    remoteViews.setTextColor(R.id.k2, Color.BLACK);
                    remoteViews.setTextColor(R.id.AreaName, Color.BLACK);
                    break;
                case 4:
                    remoteViews.setImageViewResource(R.id.BackImage, R.drawable.w_clear_1);
                    remoteViews.setTextColor(R.id.Date1, Color.WHITE);
                    remoteViews.setTextColor(R.id.WeekDay1, Color.WHITE);
                    remoteViews.setTextColor(R.id.o1, Color.WHITE);
                    remoteViews.setTextColor(R.id.o2, Color.WHITE);
                    remoteViews.setTextColor(R.id.k1, Color.WHITE);
                    remoteViews.setTextColor(R.id.k2, Color.WHITE);
                    remoteViews.setTextColor(R.id.AreaName, Color.WHITE);
                    break;
            }

            // Parallel resource arrays: area_keys[i] is the numeric id whose display name is
            // area_list[i], so both must keep the same order and length.
            String [] area_list = ct.getResources().getStringArray(R.array.area_list);
            String [] area_keys = ct.getResources().getStringArray(R.array.area_list_values);
            int area_id = Integer.parseInt(pref.getString("area_id", "216"));

            // Linear search for the saved area id; with no match AreaName keeps the layout's text,
            // and a key entry that is not a number throws NumberFormatException.
            for (int i = 0; i < area_keys.length; i++) {
                int key_id = Integer.parseInt(area_keys[i]);

                if (key_id == area_id) {
                    // Removes every ideographic space (U+3000) from the name before it is shown.
                    remoteViews.setTextViewText(R.id.AreaName, area_list[i].replaceAll("　", ""));
                    break;
                }
            }

            // Starts as now, so if the stored date fails to parse the offset is taken from the
            // current moment.
            Calendar updateDate = Calendar.getInstance();
            SharedPreferences forecast= ct.getSharedPreferences("forecast", Context.MODE_PRIVATE);
            SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd");
            String date_s = forecast.getString("date", "2000/01/01");
            try {
                updateDate.setTime(format.parse(date_s));
            } catch (ParseException e) {
                e.printStackTrace();
            }
            // The result serves as the day index in the keys below, so the same cached data is
            // read at a later index as days pass.
            int date_diff = Func.differenceDate(updateDate, Calendar.getInstance());

            // Today's date for the labels, kept apart from updateDate.
            Calendar date = Calendar.getInstance();

            FuncWid.setDate(remoteViews, R.id.Date1, date, "M/d");
            FuncWid.setWeekDay(remoteViews, R.id.WeekDay1, date);
            // Keys are "w" + area id + day index + suffix; for area 216 and index 0 they are
            // "w2160o" and "w2160k", and a missing key reads as 0.
            int o_size = Integer.parseInt(forecast.getString("w" + area_id + date_diff + "o", "0"));
            int k_size = Integer.parseInt(forecast.getString("w" + area_id + date_diff + "k", "0"));
            FuncWid.setForecastText(remoteViews, R.id.ForecastText_o1, o_size);
            FuncWid.setForecastImage(remoteViews, R.id.ForecastImage_o1, o_size);
            FuncWid.setForecastText(remoteViews, R.id.ForecastText_k1, k_size);
            FuncWid.setForecastImage(remoteViews, R.id.ForecastImage_k1, k_size);

            Intent intent = new Intent(ct, Wid_Main.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            // The widget id as request code gives each widget its own PendingIntent; intents that
            // differ only in extras would otherwise match one PendingIntent and every widget would
            // open with the same id.
            PendingIntent pendingIntent = PendingIntent.getActivity(ct, appWidgetId, intent, PendingIntent.FLAG_IMMUTABLE);
            remoteViews.setOnClickPendingIntent(R.id.MainFrame, pendingIntent);

            // アプリ ウィジェットを更新
            appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
        }
    }

    /**
     * Handles only the ids the system passes, seeding settings for new ones, then starts one
     * download whose completion redraws all instances.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Log.d("Widget_1x1", "onUpdate");
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        // Kept for WidgetUpdate and the task, which later run without a context parameter.
        ct = context;

        // each Widgets
        for (int appWidgetId : appWidgetIds) {
            Log.d("Widget_1x1", "onUpdate-" + appWidgetId);

            //設定ファイル読込
            SharedPreferences pref = ct.getSharedPreferences("widget_settings_" + appWidgetId, Context.MODE_PRIVATE );

            // Seeds only when area_id is not yet stored; each put reads the current value first,
            // so keys already present keep their values.
            if (pref.getString("area_id", "") == "") {

                SharedPreferences.Editor pref_editor = pref.edit();

                // Defaults are area 216, prefecture 13 and background 1.
                pref_editor.putString("area_id", pref.getString("area_id", "216"));
                pref_editor.putString("prefecture_id", pref.getString("prefecture_id", "13"));
                pref_editor.putString("backcolor_id", pref.getString("backcolor_id", "1"));
                // commit writes synchronously, so the defaults are stored before WidgetUpdate
                // reads them.
                pref_editor.commit();
            }
        }

        // Func.serverUrl derives the request address from this base; the result is the task's
        // single argument.
        String url = Func.serverUrl("https://www.forecast-data.example/aerosol/forecast2.dat");
        GetForecastTask getForecastTask = new GetForecastTask();
        // doInBackground runs off the main thread and onPostExecute back on it, where the redraw
        // happens.
        getForecastTask.execute(url);
    }

    /**
     * Empties each removed widget's settings file; the file itself is not deleted.
     */
    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        Log.d("Widget_1x1", "onDeleted");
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
        // ウィジェットが最後に削除されるときに呼び出される
        Log.d("Widget_1x1", "onDisabled");
        super.onDisabled(context);
    }

    /**
     * For update broadcasts, super.onReceive dispatches to onUpdate, which starts the download;
     * WidgetUpdate then redraws at once from cached data, and again when the task finishes.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("Widget_1x1", "onReceive intent.getAction()=" + intent.getAction());
        super.onReceive(context, intent);
        switch (intent.getAction()) {
            case AppWidgetManager.ACTION_APPWIDGET_UPDATE:
                ct = context;
                WidgetUpdate();
                break;
        }
    }

    /**
     * Non-static inner class, yet it uses the static ct rather than any state of the outer
     * instance.
     */
    class GetForecastTask extends AsyncTask<String, Void, Boolean> {
        @Override
        protected Boolean doInBackground(String... arg0) {
            //現在の時間が5:00以前はURLにアクセスしない
            SharedPreferences forecast= ct.getSharedPreferences("forecast", Context.MODE_PRIVATE);
            // The stored date plus one day at 05:00 local time is the earliest moment a new
            // download is tried: a stored date D gives D+1 at 05:00.
            String date_s = forecast.getString("date", "2000/01/01");
            Calendar date = Calendar.getInstance();
            SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            Date d = new Date(0);
            try {
                d = format.parse(date_s + " 05:00:00");
                date.setTime(d);
                date.add(Calendar.DAY_OF_MONTH, 1);
                d = date.getTime();
            } catch (ParseException e) {
                e.printStackTrace();
            }

            // Downloads only when that threshold is already past. If parsing failed, d is still
            // the epoch here, so the stored data counts as stale.
            if (d.compareTo(new Date(System.currentTimeMillis())) == -1) {
                HttpURLConnection connection = null;
                try {
                    URL url = new URL(arg0[0]);
                    connection = (HttpURLConnection) url.openConnection();
                    // Connect and read each time out after 7.5 seconds; a timeout is an
                    // IOException, caught below with nothing written.
                    connection.setConnectTimeout(7500);
                    connection.setReadTimeout(7500);

                    InputStream iStream = connection.getInputStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(iStream, "UTF-8"));

                    String str_line;
                    SharedPreferences.Editor forecast_editor = forecast.edit();
                    // A line with exactly one comma is stored as key and value; lines with none or
                    // several are skipped. Keys absent from the file keep their old values, since
                    // the editor is never cleared.
                    while ((str_line = reader.readLine()) != null) {
                        String[] temp = str_line.split(",");
                        if (temp.length == 2) {
                            forecast_editor.putString(temp[0], temp[1]);
                        }
                    }
                    // Reached only after the whole stream is read; an IOException partway skips
                    // commit, so no partial data is saved.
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
            // Always true; onPostExecute ignores it and redraws whether or not a download ran or
            // succeeded.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean flag) {
            // Runs on the main thread after doInBackground and redraws every instance from the
            // store as it now stands.
            WidgetUpdate();
        }
    }
}
