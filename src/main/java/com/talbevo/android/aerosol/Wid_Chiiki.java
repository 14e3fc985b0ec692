/*
 * Shows a multi-day forecast in a Fragment for the widget whose id is stored in the "app_common"
 * preferences, and keeps a local copy of the forecast file up to date. onCreateView loads that
 * widget's settings, fills in default area ids, and converts area ids below 100 into the newer
 * numbering. onActivityCreated must run next, because it stores the Activity in the static act
 * field that ActivityUpdate and GetForecastTask both use. Every screen update reads the "forecast"
 * preferences, which GetForecastTask fills from comma-separated lines downloaded in the
 * background.
 */
package com.talbevo.android.aerosol;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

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
 * The static fields are shared by the static ActivityUpdate and the inner task, so they hold
 * whichever widget and Activity were set up last.
 */
public class Wid_Chiiki extends Fragment{

    /**
     * Set in onActivityCreated; ActivityUpdate and doInBackground dereference it without a null
     * check, so neither may run before that.
     */
    static Activity act;
    /**
     * Read from "app_common" in onCreateView; if no id was stored it is 0, and the settings file
     * becomes "widget_settings_0".
     */
    static int AppWidgetId;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The widget id has to be known before the per-widget preference file name below can be
        // built.
        final SharedPreferences Pref_app = this.getContext().getSharedPreferences("app_common", Context.MODE_PRIVATE);
        AppWidgetId = Pref_app.getInt("appwidgetid", 0);

        // One preference file per widget, e.g. id 5 gives "widget_settings_5".
        SharedPreferences Pref_widget = this.getContext().getSharedPreferences("widget_settings_" + AppWidgetId, Context.MODE_PRIVATE);
        final SharedPreferences.Editor EditPref_widget = Pref_widget.edit();

        //エリアIDの初期値
        int AreaCode = Integer.parseInt(Pref_widget.getString("area_id", "0"));
        // A missing key reads as "0", so 0 means unset; the default is staged in the editor and
        // written by the commit below together with the prefecture default.
        if(AreaCode == 0)
            EditPref_widget.putString("area_id", "216");

        //都道府県IDの初期値
        AreaCode = Integer.parseInt(Pref_widget.getString("prefecture_id", "0"));
        if(AreaCode == 0)
            EditPref_widget.putString("prefecture_id", "13");

        // The commit has to come before the re-read below, because edits staged in an Editor are
        // not visible through Pref_widget until committed.
        EditPref_widget.commit();

        AreaCode = Integer.parseInt(Pref_widget.getString("area_id", "216"));

        // Area ids below 100 belong to the older numbering, so they are shifted up by 100 (e.g. a
        // stored "16" becomes "116") and the user is told once; later runs see a value of at least
        // 100 and skip this block.
        if(AreaCode < 100) {
            //都道府県単位での選択追加されたときの処理
            new AlertDialog.Builder(this.getContext())
                    .setTitle("お知らせ")
                    .setMessage("予報地域を都道府県単位で選択できるようになりました。予報地域の変更は設定タブを開いて行なってください。")
                    .setPositiveButton("OK", null)
                    .show();
            EditPref_widget.putString("area_id", String.valueOf(100 + AreaCode));
            EditPref_widget.commit();

            //既存の予報データを消去
            SharedPreferences Pref_forecast = this.getContext().getSharedPreferences("forecast", Context.MODE_PRIVATE);
            final SharedPreferences.Editor EditPref_forecast = Pref_forecast.edit();
            // Without "date", both ActivityUpdate and the task fall back to 2000/01/01, so the old
            // data counts as stale and the next task run downloads it again.
            EditPref_forecast.remove("date");
            EditPref_forecast.commit();
        }

        return inflater.inflate(R.layout.chiiki, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // This must come before ActivityUpdate and the task, because both reach preferences and
        // views only through act.
        act = getActivity();

        // ウィジェット表示設定
        ActivityUpdate();

        //データ更新
        GetForecastTask task = new GetForecastTask();
        // onResume also starts a task, so on first display two tasks are queued; AsyncTask.execute
        // runs them one after another by default, and the second only downloads if the first did
        // not store a newer "date".
        task.execute(Func.serverUrl("https://forecast.example/aerosol/forecast2.dat"));
    }

    @Override
    public void onResume() {
        super.onResume();
        //データ更新
        GetForecastTask task = new GetForecastTask();
        // A new task is created each time, because an AsyncTask instance can be executed only
        // once.
        task.execute(Func.serverUrl("https://forecast.example/aerosol/forecast2.dat"));
    }

    /**
     * Redraws every forecast view from the "forecast" preferences; it touches views directly, so
     * it must run on the UI thread after act is set. dayIndex, derived from the stored issue date
     * and now, picks which stored keys supply each of the seven displayed days.
     */
    static void ActivityUpdate(){

        final SharedPreferences Pref_widget = act.getSharedPreferences("widget_settings_" + AppWidgetId, Context.MODE_PRIVATE);
        // These two arrays are parallel: the entry at index i in area_list_values is the id whose
        // name is at index i in area_list.
        final String prefNames[] =  act.getResources().getStringArray(R.array.area_list);
        final String prefValues[] = act.getResources().getStringArray(R.array.area_list_values);

        int AreaCode = Integer.parseInt(Pref_widget.getString("area_id", "216"));

        TextView AreaName = act.findViewById(R.id.AreaName);

        // If no value matches the area code, the AreaName text is left as it was.
        for(int i = 0; i < prefValues.length; i++){
            if(Integer.parseInt(prefValues[i]) == AreaCode){
                AreaName.setText(prefNames[i]);
                break;
            }
        }

        // If the stored date cannot be parsed, updatedDate keeps the current time.
        Calendar updatedDate = Calendar.getInstance();
        SharedPreferences Pref_forecast = act.getSharedPreferences("forecast", Context.MODE_PRIVATE);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
        String forecastDate = Pref_forecast.getString("date", "2000/01/01");
        try {
            updatedDate.setTime(sdf.parse(forecastDate));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // dayIndex is the value Func.differenceDate returns for the stored date and now, and every
        // key built below adds it to the day offset.
        int dayIndex = Func.differenceDate(updatedDate, Calendar.getInstance());

        // The issue date is shown from updatedDate, while the day columns below count from today's
        // Calendar.
        FuncAct.setDate(act, R.id.UpdatedDate, updatedDate, "yyyy年M月d日 発表");

        //1日目
        Calendar Cal = Calendar.getInstance();
        FuncAct.setDate(act, R.id.Date1, Cal, "M月d日");
        FuncAct.setWeekDay(act, R.id.WeekDay1, Cal);

        int valueO, valueK;

        // While dayIndex is below 2, the day has four slots with their own keys, built from area,
        // dayIndex, slot and letter; e.g. area 216, dayIndex 0, slot 1 gives "d21601o". A missing
        // key reads as "0".
        if(dayIndex < 2){
            //1番目の予報
            valueO = Integer.parseInt(Pref_forecast.getString("d" + AreaCode + dayIndex + "1o", "0"));
            valueK = Integer.parseInt(Pref_forecast.getString("d" + AreaCode + dayIndex + "1k", "0"));
            FuncAct.setForecastText(act, R.id.ForecastText_o11, valueO);
            FuncAct.setForecastImage(act, R.id.ForecastImage_o11, valueO);
            FuncAct.setForecastText(act, R.id.ForecastText_k11, valueK);
            FuncAct.setForecastImage(act, R.id.ForecastImage_k11, valueK);

            //2番目の予報
            valueO = Integer.parseInt(Pref_forecast.getString("d" + AreaCode + dayIndex + "2o", "0"));
            valueK = Integer.parseInt(Pref_forecast.getString("d" + AreaCode + dayIndex + "2k", "0"));
            FuncAct.setForecastText(act, R.id.ForecastText_o12, valueO);
            FuncAct.setForecastImage(act, R.id.ForecastImage_o12, valueO);
            FuncAct.setForecastText(act, R.id.ForecastText_k12, valueK);
            FuncAct.setForecastImage(act, R.id.ForecastImage_k12, valueK);

            //3番目の予報
            valueO = Integer.parseInt(Pref_forecast.getString("d" + AreaCode + dayIndex + "3o", "0"));
            valueK = Integer.parseInt(Pref_forecast.getString("d" + AreaCode + dayIndex + "3k", "0"));
            FuncAct.setForecastText(act, R.id.ForecastText_o13, valueO);
            FuncAct.setForecastImage(act, R.id.ForecastImage_o13, valueO);
            FuncAct.setForecastText(act, R.id.ForecastText_k13, valueK);
            FuncAct.setForecastImage(act, R.id.ForecastImage_k13, valueK);

            //4番目の予報
            valueO = Integer.parseInt(Pref_forecast.getString("d" + AreaCode + dayIndex + "4o", "0"));
            valueK = Integer.parseInt(Pref_forecast.getString("d" + AreaCode + dayIndex + "4k", "0"));
            FuncAct.setForecastText(act, R.id.ForecastText_o14, valueO);
            FuncAct.setForecastImage(act, R.id.ForecastImage_o14, valueO);
            FuncAct.setForecastText(act, R.id.ForecastText_k14, valueK);
            FuncAct.setForecastImage(act, R.id.ForecastImage_k14, valueK);
        }else{
            //当日の予報
            valueO = Integer.parseInt(Pref_forecast.getString("w" + AreaCode + dayIndex + "o", "0"));
            valueK = Integer.parseInt(Pref_forecast.getString("w" + AreaCode + dayIndex + "k", "0"));

            FuncAct.setForecastText(act, R.id.ForecastText_o11, valueO);
            FuncAct.setForecastImage(act, R.id.ForecastImage_o11, valueO);
            FuncAct.setForecastText(act, R.id.ForecastText_k11, valueK);
            FuncAct.setForecastImage(act, R.id.ForecastImage_k11, valueK);
            FuncAct.setForecastText(act, R.id.ForecastText_o12, valueO);
            FuncAct.setForecastImage(act, R.id.ForecastImage_o12, valueO);
            FuncAct.setForecastText(act, R.id.ForecastText_k12, valueK);
            FuncAct.setForecastImage(act, R.id.ForecastImage_k12, valueK);
            FuncAct.setForecastText(act, R.id.ForecastText_o13, valueO);
            FuncAct.setForecastImage(act, R.id.ForecastImage_o13, valueO);
            FuncAct.setForecastText(act, R.id.ForecastText_k13, valueK);
            FuncAct.setForecastImage(act, R.id.ForecastImage_k13, valueK);
            FuncAct.setForecastText(act, R.id.ForecastText_o14, valueO);
            FuncAct.setForecastImage(act, R.id.ForecastImage_o14, valueO);
            FuncAct.setForecastText(act, R.id.ForecastText_k14, valueK);
            FuncAct.setForecastImage(act, R.id.ForecastImage_k14, valueK);

        }


        //2日目
        Cal.add(Calendar.DATE, 1);
        // The Calendar and dayIndex advance together; e.g. dayIndex 1 on day one becomes 2 here,
        // so day two takes the single-value "w" branch.
        dayIndex += 1;

        FuncAct.setDate(act, R.id.Date2, Cal, "M月d日");
        FuncAct.setWeekDay(act, R.id.WeekDay2, Cal);

        // This has the same two-way choice as day one, but it writes the *2x views.
        if(dayIndex < 2){
            //1番目の予報
            valueO = Integer.parseInt(Pref_forecast.getString("d" + AreaCode + dayIndex + "1o", "0"));
            valueK = Integer.parseInt(Pref_forecast.getString("d" + AreaCode + dayIndex + "1k", "0"));
            FuncAct.setForecastText(act, R.id.ForecastText_o21, valueO);
            FuncAct.setForecastImage(act, R.id.ForecastImage_o21, valueO);
            FuncAct.setForecastText(act, R.id.ForecastText_k21, valueK);
            FuncAct.setForecastImage(act, R.id.ForecastImage_k21, valueK);

            //2番目の予報
            valueO = Integer.parseInt(Pref_forecast.getString("d" + AreaCode + dayIndex + "2o", "0"));
            valueK = Integer.parseInt(Pref_forecast.getString("d" + AreaCode + dayIndex + "2k", "0"));
            FuncAct.setForecastText(act, R.id.ForecastText_o22, valueO);
            FuncAct.setForecastImage(act, R.id.ForecastImage_o22, valueO);
            FuncAct.setForecastText(act, R.id.ForecastText_k22, valueK);
            FuncAct.setForecastImage(act, R.id.ForecastImage_k22, valueK);

            //3番目の予報
            valueO = Integer.parseInt(Pref_forecast.getString("d" + AreaCode + dayIndex + "3o", "0"));
            valueK = Integer.parseInt(Pref_forecast.getString("d" + AreaCode + dayIndex + "3k", "0"));
            FuncAct.setForecastText(act, R.id.ForecastText_o23, valueO);
            FuncAct.setForecastImage(act, R.id.ForecastImage_o23, valueO);
            FuncAct.setForecastText(act, R.id.ForecastText_k23, valueK);
            FuncAct.setForecastImage(act, R.id.ForecastImage_k23, valueK);

            //4番目の予報
            valueO = Integer.parseInt(Pref_forecast.getString("d" + AreaCode + dayIndex + "4o", "0"));
            valueK = Integer.parseInt(Pref_forecast.getString("d" + AreaCode + dayIndex + "4k", "0"));
            FuncAct.setForecastText(act, R.id.ForecastText_o24, valueO);
            FuncAct.setForecastImage(act, R.id.ForecastImage_o24, valueO);
            FuncAct.setForecastText(act, R.id.ForecastText_k24, valueK);
            FuncAct.setForecastImage(act, R.id.ForecastImage_k24, valueK);
        }else{
            //当日の予報
            valueO = Integer.parseInt(Pref_forecast.getString("w" + AreaCode + dayIndex + "o", "0"));
            valueK = Integer.parseInt(Pref_forecast.getString("w" + AreaCode + dayIndex + "k", "0"));

            FuncAct.setForecastText(act, R.id.ForecastText_o21, valueO);
            FuncAct.setForecastImage(act, R.id.ForecastImage_o21, valueO);
            FuncAct.setForecastText(act, R.id.ForecastText_k21, valueK);
            FuncAct.setForecastImage(act, R.id.ForecastImage_k21, valueK);
            FuncAct.setForecastText(act, R.id.ForecastText_o22, valueO);
            FuncAct.setForecastImage(act, R.id.ForecastImage_o22, valueO);
            FuncAct.setForecastText(act, R.id.ForecastText_k22, valueK);
            FuncAct.setForecastImage(act, R.id.ForecastImage_k22, valueK);
            FuncAct.setForecastText(act, R.id.ForecastText_o23, valueO);
            FuncAct.setForecastImage(act, R.id.ForecastImage_o23, valueO);
            FuncAct.setForecastText(act, R.id.ForecastText_k23, valueK);
            FuncAct.setForecastImage(act, R.id.ForecastImage_k23, valueK);
            FuncAct.setForecastText(act, R.id.ForecastText_o24, valueO);
            FuncAct.setForecastImage(act, R.id.ForecastImage_o24, valueO);
            FuncAct.setForecastText(act, R.id.ForecastText_k24, valueK);
            FuncAct.setForecastImage(act, R.id.ForecastImage_k24, valueK);
        }

        //3日目
        Cal.add(Calendar.DATE, 1);
        dayIndex += 1;

        // Days from three on use the short "M/d" format instead of the Japanese month/day format
        // used for days one and two.
        FuncAct.setDate(act, R.id.Date3, Cal, "M/d");
        FuncAct.setWeekDay(act, R.id.WeekDay3, Cal);

        valueO = Integer.parseInt(Pref_forecast.getString("w" + AreaCode + dayIndex + "o", "0"));
        valueK = Integer.parseInt(Pref_forecast.getString("w" + AreaCode + dayIndex + "k", "0"));
        FuncAct.setForecastText(act, R.id.ForecastText_o3, valueO);
        FuncAct.setForecastImage(act, R.id.ForecastImage_o3, valueO);
        FuncAct.setForecastText(act, R.id.ForecastText_k3, valueK);
        FuncAct.setForecastImage(act, R.id.ForecastImage_k3, valueK);

        //4日目
        Cal.add(Calendar.DATE, 1);
        dayIndex += 1;

        FuncAct.setDate(act, R.id.Date4, Cal, "M/d");
        FuncAct.setWeekDay(act, R.id.WeekDay4, Cal);

        valueO = Integer.parseInt(Pref_forecast.getString("w" + AreaCode + dayIndex + "o", "0"));
        valueK = Integer.parseInt(Pref_forecast.getString("w" + AreaCode + dayIndex + "k", "0"));
        FuncAct.setForecastText(act, R.id.ForecastText_o4, valueO);
        FuncAct.setForecastImage(act, R.id.ForecastImage_o4, valueO);
        FuncAct.setForecastText(act, R.id.ForecastText_k4, valueK);
        FuncAct.setForecastImage(act, R.id.ForecastImage_k4, valueK);

        //5日目
        Cal.add(Calendar.DATE, 1);
        dayIndex += 1;

        FuncAct.setDate(act, R.id.Date5, Cal, "M/d");
        FuncAct.setWeekDay(act, R.id.WeekDay5, Cal);

        valueO = Integer.parseInt(Pref_forecast.getString("w" + AreaCode + dayIndex + "o", "0"));
        valueK = Integer.parseInt(Pref_forecast.getString("w" + AreaCode + dayIndex + "k", "0"));
        FuncAct.setForecastText(act, R.id.ForecastText_o5, valueO);
        FuncAct.setForecastImage(act, R.id.ForecastImage_o5, valueO);
        FuncAct.setForecastText(act, R.id.ForecastText_k5, valueK);
        FuncAct.setForecastImage(act, R.id.ForecastImage_k5, valueK);

        //6日目
        Cal.add(Calendar.DATE, 1);
        dayIndex += 1;

        FuncAct.setDate(act, R.id.Date6, Cal, "M/d");
        FuncAct.setWeekDay(act, R.id.WeekDay6, Cal);

        valueO = Integer.parseInt(Pref_forecast.getString("w" + AreaCode + dayIndex + "o", "0"));
        valueK = Integer.parseInt(Pref_forecast.getString("w" + AreaCode + dayIndex + "k", "0"));
        FuncAct.setForecastText(act, R.id.ForecastText_o6, valueO);
        FuncAct.setForecastImage(act, R.id.ForecastImage_o6, valueO);
        FuncAct.setForecastText(act, R.id.ForecastText_k6, valueK);
        FuncAct.setForecastImage(act, R.id.ForecastImage_k6, valueK);

        //7日目
        Cal.add(Calendar.DATE, 1);
        dayIndex += 1;

        FuncAct.setDate(act, R.id.Date7, Cal, "M/d");
        FuncAct.setWeekDay(act, R.id.WeekDay7, Cal);

        valueO = Integer.parseInt(Pref_forecast.getString("w" + AreaCode + dayIndex + "o", "0"));
        valueK = Integer.parseInt(Pref_forecast.getString("w" + AreaCode + dayIndex + "k", "0"));
        FuncAct.setForecastText(act, R.id.ForecastText_o7, valueO);
        FuncAct.setForecastImage(act, R.id.ForecastImage_o7, valueO);
        FuncAct.setForecastText(act, R.id.ForecastText_k7, valueK);
        FuncAct.setForecastImage(act, R.id.ForecastImage_k7, valueK);
    }

    /* 予報データを読み込む */
    class GetForecastTask extends AsyncTask<String, Void, Boolean> {
        @Override
        protected Boolean doInBackground(String... params) {
            SharedPreferences Pref_forecast = act.getSharedPreferences("forecast", Context.MODE_PRIVATE); //設定の読み込み
            String TmpDate = Pref_forecast.getString("date", "2000/01/01");

            Calendar cal = Calendar.getInstance();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            Date ForecastTime = new Date(0); // an unparsable stored date counts as stale
            try {
                // For a stored date D, the data counts as stale once the current time passes 05:00
                // on the day after D.
                ForecastTime = sdf.parse(TmpDate + " 05:00:00");
                cal.setTime(ForecastTime);
                cal.add(Calendar.DATE, 1);
                ForecastTime = cal.getTime();
            } catch (ParseException e) {
                e.printStackTrace();
            }

            //更新が必要な場合
            if (ForecastTime.compareTo(new Date()) == -1) {
                HttpURLConnection con = null;
                BufferedReader reader = null;
                String encoding = "UTF-8";

                try {
                    URL url = new URL(params[0]);
                    con = (HttpURLConnection) url.openConnection();
                    // The connect and read limits are 7.5 seconds each, so one stalled phase is
                    // abandoned rather than holding the task and any task queued behind it.
                    con.setConnectTimeout(7500);
                    con.setReadTimeout(7500);
                    InputStream is = con.getInputStream();
                    reader = new BufferedReader(new InputStreamReader(is, encoding));
                    String line;

                    SharedPreferences.Editor EditPref_forecast = Pref_forecast.edit();
                    // Each line is expected as "key,value"; a line with no comma or with more than
                    // one comma gives a length other than 2 and is skipped. The stored "date" only
                    // changes if the file carries a "date" line.
                    while ((line = reader.readLine()) != null) {
                        String[] Data = line.split(",");
                        if (Data.length == 2)
                            EditPref_forecast.putString(Data[0], Data[1]);
                    }
                    // The commit is reached only after the whole body has been read, so an
                    // IOException partway through stores none of the new values.
                    EditPref_forecast.commit();
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    // The connection is released on success or failure alike; the exceptions are
                    // only printed, and the task still returns normally.
                    if (con != null) {
                        con.disconnect();
                    }
                }
            }
            // The result is always true and onPostExecute does not read it.
            return true;
        }

        /**
         * Runs on the UI thread, so ActivityUpdate can safely write the views from here.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            // The view is redrawn from the stored preferences whether or not a download took place
            // or succeeded, while this tab is still shown.
            if (isAdded()) ActivityUpdate();
        }
    }
}
