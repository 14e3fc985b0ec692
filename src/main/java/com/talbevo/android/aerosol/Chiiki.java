/*
 * Shows a multi-day forecast for one chosen area by reading keyed values from the "forecast"
 * preferences and painting them into the fragment's views, and refills those preferences from a
 * remote comma-separated file. onCreateView seeds and migrates the area setting in "app_settings".
 * onActivityCreated stores the host activity in a static field and draws the screen. Both
 * onActivityCreated and onResume start GetForecastTask, which downloads only when the stored date
 * is stale, writes each key,value line to "forecast", and then calls ActivityUpdate again so every
 * view is rebuilt from the preferences alone.
 */
package com.talbevo.android.aerosol;

import android.app.Activity;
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
 * All instances share the static activity field below, so whichever instance ran onActivityCreated
 * last decides which activity ActivityUpdate draws into.
 */
public class Chiiki extends Fragment {
    /**
     * Set in onActivityCreated and read by the static ActivityUpdate and by the background task;
     * it is null until the first onActivityCreated, so neither may run before then.
     */
    static Activity activity;

    @Override
    public View onCreateView(LayoutInflater inflator, ViewGroup container, Bundle savedInstanceState) {
        // Mode 0 is Context.MODE_PRIVATE; ActivityUpdate reads the same "app_settings" file, so
        // the key names used here must match there.
        final SharedPreferences settings = getContext().getSharedPreferences("app_settings", 0);
        SharedPreferences.Editor editor = settings.edit();

        // 予報地域の初期値を設定
        if(Integer.parseInt(settings.getString("area_id", "0")) == 0) {
            // A missing area, or one stored as "0", falls back to 216; parseInt throws on a stored
            // value that is not an integer.
            editor.putString("area_id", "216");
        }
        if(Integer.parseInt(settings.getString("prefecture_id", "0")) == 0) {
            editor.putString("prefecture_id", "13");
        }
        // Committed before area_id is read again below, so a first run sees 216 rather than the
        // getString default and skips the notice.
        editor.commit();
        // 都道府県単位から廃止になった地方毎の地域指定の対応
        int areaId = Integer.parseInt(settings.getString("area_id", "216"));
        // Ids below 100 are rewritten by adding 100 and a notice dialog points the user to the
        // settings tab; e.g. a stored 16 becomes 116, and because any id from 1 to 99 ends up
        // between 101 and 199, the notice appears only once.
        if ( areaId < 100) {
            new AlertDialog.Builder(getContext())
                    .setTitle("お知らせ")
                    .setMessage("予報地域を都道府県単位で選択できるようになりました。予報地域の変更は設定タブを開いて行なってください。")
                    .setPositiveButton("OK", null)
                    .show();
            // The editor obtained above can still be used after its first commit, so this second
            // commit writes just the rewritten id.
            editor.putString("area_id", String.valueOf(areaId + 100));
            editor.commit();
            // 予報ファイルの更新チェックを実行させるためlocalfileの更新日を削除
            SharedPreferences forecast = getContext().getSharedPreferences("forecast", 0);
            SharedPreferences.Editor editor_forecast = forecast.edit();
            // Removing date makes GetForecastTask fall back to its default stored day, which is
            // already past, so its next run downloads a fresh file for the new area.
            editor_forecast.remove("date");
            editor_forecast.commit();
        }

        View view = inflator.inflate(R.layout.chiiki, container, false);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Captured before ActivityUpdate runs, because ActivityUpdate finds views through this
        // activity with findViewById, not through the fragment's own view.
        activity = getActivity();

        // 画面初期化
        ActivityUpdate();

        // 予報ファイル取得
        new GetForecastTask().execute(Func.serverUrl("https://forecast.example/aerosol/forecast2.dat"));
    }

    @Override
    public void onResume() {
        // 予報ファイル取得
        super.onResume();
        // When the fragment is first shown, onActivityCreated and then onResume both start a task;
        // the default execute runs AsyncTasks one after another, so if the first download
        // refreshed the stored date, the second task finds it fresh and skips the download.
        new GetForecastTask().execute(Func.serverUrl("https://forecast.example/aerosol/forecast2.dat"));
    }

    /**
     * Rebuilds the whole screen from the two preference files only and never touches the network,
     * so it can run before any download and again from onPostExecute; it changes views, so it must
     * run on the main thread.
     */
    static void ActivityUpdate() {
        // 設定値を読み取る
        final SharedPreferences settings = activity.getSharedPreferences("app_settings", 0);
        // area_list and area_list_values are parallel arrays: the loop below finds the position
        // whose value equals areaId and shows the name at that same position; if no value matches,
        // AreaName keeps its previous text.
        String[] areaList = activity.getResources().getStringArray(R.array.area_list);              // 予報地域
        String[] areaListId = activity.getResources().getStringArray(R.array.area_list_values);
        // The default 216 matches the value seeded in onCreateView.
        int areaId = Integer.parseInt(settings.getString("area_id", "216"));

        // 地域名表示
        TextView AreaName = (TextView)activity.findViewById(R.id.AreaName);
        for(int i = 0; i < areaListId.length; i++) {
            if (Integer.parseInt(areaListId[i]) == areaId) {
                AreaName.setText(areaList[i]);
                break;
            }
        }

        // 予報ファイルの更新日を取得
        Calendar updatedDate = Calendar.getInstance();
        SharedPreferences forecast = activity.getSharedPreferences("forecast", 0);
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");
        // A missing date yields the default day; if the text cannot be parsed, updatedDate keeps
        // the current time from Calendar.getInstance.
        String strDateTime = forecast.getString("date", "2000/01/01");
        try {
            updatedDate.setTime(dateFormat.parse(strDateTime));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // The result of Func.differenceDate becomes the starting day offset used in every forecast
        // key below, and each later row adds one to it.
        int dayIndex = Func.differenceDate(updatedDate, Calendar.getInstance());

        // 発表日表示
        FuncAct.setDate(activity, R.id.UpdatedDate, updatedDate, "yyyy年M月d日 発表");

        // 予測テキスト表示
        Calendar date = Calendar.getInstance();
        // Rows must be filled top to bottom, because each later row depends on date and dayIndex
        // having been advanced by the rows above.
        FuncAct.setDate(activity, R.id.Date1, date, "M月d日");
        FuncAct.setWeekDay(activity, R.id.WeekDay1, date);
        // Offsets 0 and 1 have four slot entries per day, keyed d + area + offset + slot 1-4 + o
        // or k; e.g. area 216, offset 0, slot 1 builds "d" + 216 + 0 + "1o" = "d21601o". A missing
        // key reads as "0", so the views receive 0.
        if (dayIndex < 2) {
            int valueO = Integer.parseInt(forecast.getString("d" + areaId + dayIndex + "1o", "0"));
            int valueK = Integer.parseInt(forecast.getString("d" + areaId + dayIndex + "1k", "0"));
            FuncAct.setForecastText(activity, R.id.ForecastText_o11, valueO);
            FuncAct.setForecastImage(activity, R.id.ForecastImage_o11, valueO);
            FuncAct.setForecastText(activity, R.id.ForecastText_k11, valueK);
            FuncAct.setForecastImage(activity, R.id.ForecastImage_k11, valueK);
            valueO = Integer.parseInt(forecast.getString("d" + areaId + dayIndex + "2o", "0"));
            valueK = Integer.parseInt(forecast.getString("d" + areaId + dayIndex + "2k", "0"));
            FuncAct.setForecastText(activity, R.id.ForecastText_o12, valueO);
            FuncAct.setForecastImage(activity, R.id.ForecastImage_o12, valueO);
            FuncAct.setForecastText(activity, R.id.ForecastText_k12, valueK);
            FuncAct.setForecastImage(activity, R.id.ForecastImage_k12, valueK);
            valueO = Integer.parseInt(forecast.getString("d" + areaId + dayIndex + "3o", "0"));
            valueK = Integer.parseInt(forecast.getString("d" + areaId + dayIndex + "3k", "0"));
            FuncAct.setForecastText(activity, R.id.ForecastText_o13, valueO);
            FuncAct.setForecastImage(activity, R.id.ForecastImage_o13, valueO);
            FuncAct.setForecastText(activity, R.id.ForecastText_k13, valueK);
            FuncAct.setForecastImage(activity, R.id.ForecastImage_k13, valueK);
            valueO = Integer.parseInt(forecast.getString("d" + areaId + dayIndex + "4o", "0"));
            valueK = Integer.parseInt(forecast.getString("d" + areaId + dayIndex + "4k", "0"));
            FuncAct.setForecastText(activity, R.id.ForecastText_o14, valueO);
            FuncAct.setForecastImage(activity, R.id.ForecastImage_o14, valueO);
            FuncAct.setForecastText(activity, R.id.ForecastText_k14, valueK);
            FuncAct.setForecastImage(activity, R.id.ForecastImage_k14, valueK);
        } else {
            // From offset 2 on there is one entry per day, keyed w + area + offset + o or k, e.g.
            // "w2162o" for area 216 at offset 2, and that single pair is copied into all four
            // slots of the row.
            int valueO = Integer.parseInt(forecast.getString("w" + areaId + dayIndex + "o", "0"));
            int valueK = Integer.parseInt(forecast.getString("w" + areaId + dayIndex + "k", "0"));
            FuncAct.setForecastText(activity, R.id.ForecastText_o11, valueO);
            FuncAct.setForecastImage(activity, R.id.ForecastImage_o11, valueO);
            FuncAct.setForecastText(activity, R.id.ForecastText_k11, valueK);
            FuncAct.setForecastImage(activity, R.id.ForecastImage_k11, valueK);
            FuncAct.setForecastText(activity, R.id.ForecastText_o12, valueO);
            FuncAct.setForecastImage(activity, R.id.ForecastImage_o12, valueO);
            FuncAct.setForecastText(activity, R.id.ForecastText_k12, valueK);
            FuncAct.setForecastImage(activity, R.id.ForecastImage_k12, valueK);
            FuncAct.setForecastText(activity, R.id.ForecastText_o13, valueO);
            FuncAct.setForecastImage(activity, R.id.ForecastImage_o13, valueO);
            FuncAct.setForecastText(activity, R.id.ForecastText_k13, valueK);
            FuncAct.setForecastImage(activity, R.id.ForecastImage_k13, valueK);
            FuncAct.setForecastText(activity, R.id.ForecastText_o14, valueO);
            FuncAct.setForecastImage(activity, R.id.ForecastImage_o14, valueO);
            FuncAct.setForecastText(activity, R.id.ForecastText_k14, valueK);
            FuncAct.setForecastImage(activity, R.id.ForecastImage_k14, valueK);
        }

        // 同じCalendarを1日ずつ進めて各日の日付を求める
        date.add(Calendar.DATE, 1);
        dayIndex += 1;
        FuncAct.setDate(activity, R.id.Date2, date, "M月d日");
        FuncAct.setWeekDay(activity, R.id.WeekDay2, date);
        // With a starting offset of 0, this row reads d keys at offset 1; with a starting offset
        // of 1, it reads the w pair at offset 2.
        if (dayIndex < 2) {
            int valueO = Integer.parseInt(forecast.getString("d" + areaId + dayIndex + "1o", "0"));
            int valueK = Integer.parseInt(forecast.getString("d" + areaId + dayIndex + "1k", "0"));
            FuncAct.setForecastText(activity, R.id.ForecastText_o21, valueO);
            FuncAct.setForecastImage(activity, R.id.ForecastImage_o21, valueO);
            FuncAct.setForecastText(activity, R.id.ForecastText_k21, valueK);
            FuncAct.setForecastImage(activity, R.id.ForecastImage_k21, valueK);
            valueO = Integer.parseInt(forecast.getString("d" + areaId + dayIndex + "2o", "0"));
            valueK = Integer.parseInt(forecast.getString("d" + areaId + dayIndex + "2k", "0"));
            FuncAct.setForecastText(activity, R.id.ForecastText_o22, valueO);
            FuncAct.setForecastImage(activity, R.id.ForecastImage_o22, valueO);
            FuncAct.setForecastText(activity, R.id.ForecastText_k22, valueK);
            FuncAct.setForecastImage(activity, R.id.ForecastImage_k22, valueK);
            valueO = Integer.parseInt(forecast.getString("d" + areaId + dayIndex + "3o", "0"));
            valueK = Integer.parseInt(forecast.getString("d" + areaId + dayIndex + "3k", "0"));
            FuncAct.setForecastText(activity, R.id.ForecastText_o23, valueO);
            FuncAct.setForecastImage(activity, R.id.ForecastImage_o23, valueO);
            FuncAct.setForecastText(activity, R.id.ForecastText_k23, valueK);
            FuncAct.setForecastImage(activity, R.id.ForecastImage_k23, valueK);
            valueO = Integer.parseInt(forecast.getString("d" + areaId + dayIndex + "4o", "0"));
            valueK = Integer.parseInt(forecast.getString("d" + areaId + dayIndex + "4k", "0"));
            FuncAct.setForecastText(activity, R.id.ForecastText_o24, valueO);
            FuncAct.setForecastImage(activity, R.id.ForecastImage_o24, valueO);
            FuncAct.setForecastText(activity, R.id.ForecastText_k24, valueK);
            FuncAct.setForecastImage(activity, R.id.ForecastImage_k24, valueK);
        } else {
            int valueO = Integer.parseInt(forecast.getString("w" + areaId + dayIndex + "o", "0"));
            int valueK = Integer.parseInt(forecast.getString("w" + areaId + dayIndex + "k", "0"));
            FuncAct.setForecastText(activity, R.id.ForecastText_o21, valueO);
            FuncAct.setForecastImage(activity, R.id.ForecastImage_o21, valueO);
            FuncAct.setForecastText(activity, R.id.ForecastText_k21, valueK);
            FuncAct.setForecastImage(activity, R.id.ForecastImage_k21, valueK);
            FuncAct.setForecastText(activity, R.id.ForecastText_o22, valueO);
            FuncAct.setForecastImage(activity, R.id.ForecastImage_o22, valueO);
            FuncAct.setForecastText(activity, R.id.ForecastText_k22, valueK);
            FuncAct.setForecastImage(activity, R.id.ForecastImage_k22, valueK);
            FuncAct.setForecastText(activity, R.id.ForecastText_o23, valueO);
            FuncAct.setForecastImage(activity, R.id.ForecastImage_o23, valueO);
            FuncAct.setForecastText(activity, R.id.ForecastText_k23, valueK);
            FuncAct.setForecastImage(activity, R.id.ForecastImage_k23, valueK);
            FuncAct.setForecastText(activity, R.id.ForecastText_o24, valueO);
            FuncAct.setForecastImage(activity, R.id.ForecastImage_o24, valueO);
            FuncAct.setForecastText(activity, R.id.ForecastText_k24, valueK);
            FuncAct.setForecastImage(activity, R.id.ForecastImage_k24, valueK);
        }

        date.add(Calendar.DATE, 1);
        dayIndex += 1;
        // Rows three to seven have no slots and always read w keys; e.g. with a starting offset of
        // 1, this row reads "w" + 216 + 3 + "o" = "w2163o" for area 216.
        FuncAct.setDate(activity, R.id.Date3, date, "M/d");
        FuncAct.setWeekDay(activity, R.id.WeekDay3, date);
        int valueO = Integer.parseInt(forecast.getString("w" + areaId + dayIndex + "o", "0"));
        int valueK = Integer.parseInt(forecast.getString("w" + areaId + dayIndex + "k", "0"));
        FuncAct.setForecastText(activity, R.id.ForecastText_o3, valueO);
        FuncAct.setForecastImage(activity, R.id.ForecastImage_o3, valueO);
        FuncAct.setForecastText(activity, R.id.ForecastText_k3, valueK);
        FuncAct.setForecastImage(activity, R.id.ForecastImage_k3, valueK);

        date.add(Calendar.DATE, 1);
        dayIndex += 1;
        FuncAct.setDate(activity, R.id.Date4, date, "M/d");
        FuncAct.setWeekDay(activity, R.id.WeekDay4, date);
        valueO = Integer.parseInt(forecast.getString("w" + areaId + dayIndex + "o", "0"));
        valueK = Integer.parseInt(forecast.getString("w" + areaId + dayIndex + "k", "0"));
        FuncAct.setForecastText(activity, R.id.ForecastText_o4, valueO);
        FuncAct.setForecastImage(activity, R.id.ForecastImage_o4, valueO);
        FuncAct.setForecastText(activity, R.id.ForecastText_k4, valueK);
        FuncAct.setForecastImage(activity, R.id.ForecastImage_k4, valueK);

        date.add(Calendar.DATE, 1);
        dayIndex += 1;
        FuncAct.setDate(activity, R.id.Date5, date, "M/d");
        FuncAct.setWeekDay(activity, R.id.WeekDay5, date);
        valueO = Integer.parseInt(forecast.getString("w" + areaId + dayIndex + "o", "0"));
        valueK = Integer.parseInt(forecast.getString("w" + areaId + dayIndex + "k", "0"));
        FuncAct.setForecastText(activity, R.id.ForecastText_o5, valueO);
        FuncAct.setForecastImage(activity, R.id.ForecastImage_o5, valueO);
        FuncAct.setForecastText(activity, R.id.ForecastText_k5, valueK);
        FuncAct.setForecastImage(activity, R.id.ForecastImage_k5, valueK);

        date.add(Calendar.DATE, 1);
        dayIndex += 1;
        FuncAct.setDate(activity, R.id.Date6, date, "M/d");
        FuncAct.setWeekDay(activity, R.id.WeekDay6, date);
        valueO = Integer.parseInt(forecast.getString("w" + areaId + dayIndex + "o", "0"));
        valueK = Integer.parseInt(forecast.getString("w" + areaId + dayIndex + "k", "0"));
        FuncAct.setForecastText(activity, R.id.ForecastText_o6, valueO);
        FuncAct.setForecastImage(activity, R.id.ForecastImage_o6, valueO);
        FuncAct.setForecastText(activity, R.id.ForecastText_k6, valueK);
        FuncAct.setForecastImage(activity, R.id.ForecastImage_k6, valueK);

        date.add(Calendar.DATE, 1);
        dayIndex += 1;
        FuncAct.setDate(activity, R.id.Date7, date, "M/d");
        FuncAct.setWeekDay(activity, R.id.WeekDay7, date);
        // The seventh row uses the starting offset plus six, so every row shows a nonzero value
        // only if the file carries w entries up to that offset.
        valueO = Integer.parseInt(forecast.getString("w" + areaId + dayIndex + "o", "0"));
        valueK = Integer.parseInt(forecast.getString("w" + areaId + dayIndex + "k", "0"));
        FuncAct.setForecastText(activity, R.id.ForecastText_o7, valueO);
        FuncAct.setForecastImage(activity, R.id.ForecastImage_o7, valueO);
        FuncAct.setForecastText(activity, R.id.ForecastText_k7, valueK);
        FuncAct.setForecastImage(activity, R.id.ForecastImage_k7, valueK);
    }

    /**
     * An inner, non-static class, so each task keeps a reference to the fragment that started it;
     * onPostExecute relies on that reference for isAdded.
     */
    class GetForecastTask extends AsyncTask<String, Void, Boolean> {

        @Override
        protected Boolean doInBackground(String... params) {
            // This uses the static activity from a background thread, so it still works when the
            // fragment has been detached before the task runs.
            SharedPreferences forecast = activity.getSharedPreferences("forecast", 0);
            // Stored as yyyy/MM/dd text; within this class only the download loop below writes it,
            // so it changes only when the file contains a line whose first field is date.
            String strDateTime = forecast.getString("date", "2000/01/01");
            Calendar calDateTime = Calendar.getInstance();
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            Date date = new Date(0); // an unparsable stored date counts as stale
            try {
                // The threshold is 05:00 on the day after the stored day: a stored day D counts as
                // stale from 05:00 on D+1 onward.
                date = dateFormat.parse(strDateTime + " 05:00:00");
                calDateTime.setTime(date);
                calDateTime.add(Calendar.DATE, 1);
                date = calDateTime.getTime();
            } catch (ParseException e) {
                e.printStackTrace();
            }

            // 最終更新日を確認してアップデートの必要があれば予報ファイルを取得
            if(date.compareTo(new Date()) == -1) {
                // compareTo returns -1 only when the threshold is strictly earlier than now, so no
                // download happens at exactly the threshold.
                HttpURLConnection urlConnection = null;
                try {
                    urlConnection = (HttpURLConnection) (new URL(params[0])).openConnection();
                    // Each limit is 7.5 seconds; a timeout raises an IOException that is caught
                    // below, leaving the stored forecast as it was.
                    urlConnection.setConnectTimeout(7500);
                    urlConnection.setReadTimeout(7500);
                    InputStream in = urlConnection.getInputStream();

                    // Read line by line as UTF-8, where each line is expected to be a key,value
                    // pair.
                    BufferedReader inReader = new BufferedReader(new InputStreamReader(in, "UTF-8"));

                    String lineBuffer;
                    String splitData[];

                    SharedPreferences.Editor editor = forecast.edit();

                    while ((lineBuffer = inReader.readLine()) != null) {
                        splitData = lineBuffer.split(",");
                        // Only lines with exactly one comma are stored: "a,b,c" splits into three
                        // parts and "a," into one, because split drops trailing empty strings, so
                        // both are skipped. Keys that are absent from the file keep their old
                        // values, since the editor never clears.
                        if(splitData.length == 2) {
                            editor.putString(splitData[0], splitData[1]);
                        }
                    }

                    // The commit happens only after the whole stream has been read, so an
                    // IOException partway through drops every pending write instead of storing
                    // part of a file.
                    editor.commit();
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if (urlConnection != null) {
                        // Runs on both success and failure, releasing the connection.
                        urlConnection.disconnect();
                    }
                }
            }
            // The result is the same whether or not anything was downloaded.
            return true;
        }

        protected void onPostExecute(Boolean result) {
            // Redraw even if nothing was downloaded, while this tab is still shown. This runs on
            // the main thread, where changes to views are allowed.
            if (isAdded()) ActivityUpdate();
        }
    }
}
