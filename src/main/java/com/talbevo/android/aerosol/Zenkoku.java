/*
 * Shows a nationwide forecast grid of seven columns by twelve rows from values cached in the
 * "forecast" SharedPreferences, and refreshes that cache from a comma-separated download. When the
 * fragment's activity is created, the static act field is set, ActivityUpdate draws the grid from
 * whatever is cached, and a GetForecastTask is started; onResume starts another. The task checks
 * the stored date on a worker thread and downloads and stores key/value lines only when the cache
 * is stale. Back on the UI thread, it redraws through ActivityUpdate if the fragment is still
 * added. ActivityUpdate and the task both depend on act having been set first.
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

public class Zenkoku extends Fragment {
    /**
     * Static so that the static ActivityUpdate and the task can reach the activity. Every instance
     * of this fragment shares it, and it holds the activity from the latest onActivityCreated,
     * which must run before either of them uses it.
     */
    static Activity act;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to container
        // itself, and a view that already has a parent cannot be added again.
        return inflater.inflate(R.layout.zenkoku, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Must be assigned before ActivityUpdate on the next line and before the task reads
        // preferences through it.
        act = getActivity();

        // Draws the cached data at once, so the grid is filled while any download is pending. With
        // an empty cache every cell gets code 0.
        ActivityUpdate();

        GetForecastTask task = new GetForecastTask();
        // The URL returned by Func.serverUrl arrives in doInBackground as params[0].
        task.execute(Func.serverUrl("https://forecast-data.example/aerosol/forecast2.dat"));
    }

    @Override
    public void onResume() {
        super.onResume();

        GetForecastTask task = new GetForecastTask();
        // onResume also follows onActivityCreated when the fragment first appears, so two tasks
        // start then. With the platform's default serial AsyncTask executor, the second runs after
        // the first has committed, and it fetches again only if the stored date is still stale.
        task.execute(Func.serverUrl("https://forecast-data.example/aerosol/forecast2.dat"));
    }

    /**
     * Downloads off the UI thread and then redraws on it. It never clears the cache, so a failed
     * fetch leaves the previous values in place.
     */
    class GetForecastTask extends AsyncTask<String, Void, Boolean> {
        @Override
        protected Boolean doInBackground(String... params) {
            HttpURLConnection con = null;
            final SharedPreferences pref = act.getSharedPreferences("forecast", Context.MODE_PRIVATE);

            // With nothing stored, this default makes the check below come out stale, so the first
            // run always tries to download.
            String date_str = pref.getString("date", "2000/01/01");

            //FORECASTファイルの更新が必要か判断する
            Calendar calendar = Calendar.getInstance();
            // Parses in the device's default time zone, so the 05:00 cut-off below is local time.
            SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

            Date date = new Date(0); // an unparsable stored date counts as stale
            try {
                // If the stored date is day D, the threshold becomes 05:00 on day D+1. At 04:59 on
                // D+1 no fetch happens, and at 05:01 one does.
                date = format.parse(date_str + " 05:00:00");
                calendar.setTime(date);
                calendar.add(Calendar.DATE, 1);
                date = calendar.getTime();
            } catch (ParseException e) {
                e.printStackTrace();
            }

            // Fetches only when the threshold lies strictly before now. An exactly equal instant
            // skips the download.
            if(date.compareTo(new Date()) == -1) {
                //更新が必要
                try {
                    URL url = new URL(params[0]);
                    con = (HttpURLConnection) url.openConnection();
                    // Both limits are in milliseconds. A timeout raises SocketTimeoutException,
                    // which the IOException branch below catches.
                    con.setConnectTimeout(7500);
                    con.setReadTimeout(7500);
                    InputStream is = con.getInputStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                    String line;
                    // Edits become visible only at commit, so an exception partway through reading
                    // leaves the stored values unchanged.
                    SharedPreferences.Editor editor = pref.edit();
                    while ((line = reader.readLine()) != null) {
                        // A line such as "w1010o,3" stores key "w1010o" with value "3". Blank
                        // lines and lines with more than one separator are skipped. Because split
                        // drops trailing empty strings, "k,v," still gives two fields.
                        String[] split = line.split(",");
                        if (split.length == 2) {
                            // Overwrites existing keys, while keys missing from the download keep
                            // their old values. The freshness check reads "date", so the stored
                            // date changes only if the download contains a line whose key is date.
                            editor.putString(split[0], split[1]);
                        }
                    }
                    // commit writes synchronously, which is acceptable here because this runs on
                    // the worker thread.
                    editor.commit();
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if (con != null) {
                        con.disconnect();
                    }
                }
            }

            // The result is constant and onPostExecute ignores it.
            return true;
        }

        /**
         * Also runs after a skipped or failed download, so the redraw then repeats the cached
         * data.
         */
        @Override
        protected void onPostExecute(Boolean success) {
            // Runs on the UI thread, so touching views here is allowed, while this tab is still shown.
            if (isAdded()) ActivityUpdate();
        }
    }

    /**
     * Redraws every label and cell from the cached preferences. It reads the stored date, turns it
     * into a day offset, writes the date header and seven column labels, then fills seven blocks
     * of twelve rows, raising the offset by one per block.
     */
    static void ActivityUpdate() {
        final SharedPreferences prefForecast = act.getSharedPreferences("forecast", Context.MODE_PRIVATE);

        Calendar updatedDate = Calendar.getInstance();
        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd");
        String date_str = prefForecast.getString("date", "2000/01/01");
        try {
            // If parsing fails, updatedDate keeps the current time from getInstance, so the header
            // shows today.
            updatedDate.setTime(format.parse(date_str));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // The offset between the stored date and now, as computed by Func.differenceDate, selects
        // which stored day fills the first column. Each later block adds one to it.
        int dayIndex = Func.differenceDate(updatedDate, Calendar.getInstance());

        //画面更新
        FuncAct.setDate(act, R.id.UpdatedDate, updatedDate, "yyyy年M月d日 発表");

        // Each label array holds one id per column, read with the loop index 0 to 6.
        int[] IDs_month = {
                R.id.Month1, R.id.Month2, R.id.Month3, R.id.Month4, R.id.Month5, R.id.Month6, R.id.Month7
        };
        int[] IDs_date_a = {
                R.id.Date1a, R.id.Date2a, R.id.Date3a, R.id.Date4a, R.id.Date5a, R.id.Date6a, R.id.Date7a
        };
        int[] IDs_date_b = {
                R.id.Date1b, R.id.Date2b, R.id.Date3b, R.id.Date4b, R.id.Date5b, R.id.Date6b, R.id.Date7b
        };
        int[] IDs_date_c = {
                R.id.Date1c, R.id.Date2c, R.id.Date3c, R.id.Date4c, R.id.Date5c, R.id.Date6c, R.id.Date7c
        };
        int[] IDs_date_d = {
                R.id.Date1d, R.id.Date2d, R.id.Date3d, R.id.Date4d, R.id.Date5d, R.id.Date6d, R.id.Date7d
        };

        // The labels count from the device's today whatever the stored date is. The forecast
        // blocks below choose their data by dayIndex instead.
        Calendar cal = Calendar.getInstance();
        for(int i = 0; i < 7; i++) {
            // The same calendar value feeds all five labels, so the four date rows of a column
            // show the same day.
            FuncAct.setDate(act, IDs_month[i], cal, "M月");
            FuncAct.setDate(act, IDs_date_a[i], cal, "d日");
            FuncAct.setDate(act, IDs_date_b[i], cal, "d日");
            FuncAct.setDate(act, IDs_date_c[i], cal, "d日");
            FuncAct.setDate(act, IDs_date_d[i], cal, "d日");
            // Calendar.add carries into the next month. A column following the 31st shows 1 with
            // the next month's label.
            cal.add(Calendar.DATE, 1);
        }

        // Twelve row ids for the first column. The character after the kind letter runs 1 to 9 and
        // then a to c for rows 10 to 12, and the final digit is the column. The array length must
        // match the loop bound of 12.
        int[] IDs_oTextView = {
                R.id.Text_o11, R.id.Text_o21, R.id.Text_o31, R.id.Text_o41, R.id.Text_o51, R.id.Text_o61,
                R.id.Text_o71, R.id.Text_o81, R.id.Text_o91, R.id.Text_oa1, R.id.Text_ob1, R.id.Text_oc1
        };
        int[] IDs_oImageView = {
                R.id.Image_o11, R.id.Image_o21, R.id.Image_o31, R.id.Image_o41, R.id.Image_o51, R.id.Image_o61,
                R.id.Image_o71, R.id.Image_o81, R.id.Image_o91, R.id.Image_oa1, R.id.Image_ob1, R.id.Image_oc1
        };

        int[] IDs_kTextView = {
                R.id.Text_k11, R.id.Text_k21, R.id.Text_k31, R.id.Text_k41, R.id.Text_k51, R.id.Text_k61,
                R.id.Text_k71, R.id.Text_k81, R.id.Text_k91, R.id.Text_ka1, R.id.Text_kb1, R.id.Text_kc1
        };
        int[] IDs_kImageView = {
                R.id.Image_k11, R.id.Image_k21, R.id.Image_k31, R.id.Image_k41, R.id.Image_k51, R.id.Image_k61,
                R.id.Image_k71, R.id.Image_k81, R.id.Image_k91, R.id.Image_ka1, R.id.Image_kb1, R.id.Image_kc1
        };

        // Keys have the form "w" + (100 + row) + column index + kind. For row 1 with dayIndex 0
        // the kind "o" key is "w1010o", and for row 12 with dayIndex 3 it is "w1123o". Once
        // dayIndex reaches 10 the index takes two digits, for example "w10110o".
        String key = "";
        // i runs from 1 to 12 for the key's row number, and i - 1 indexes the id arrays.
        for(int i = 1; i <= 12; i++) {
            key = "w" + (100 + i) + dayIndex + "o";
            // A missing key yields "0". A stored value that is not an integer makes parseInt throw
            // NumberFormatException, which nothing here catches, so the redraw stops at that row.
            int oWeatherCode = Integer.parseInt(prefForecast.getString(key, "0"));
            key = "w" + (100 + i) + dayIndex + "k";
            int kWeatherCode = Integer.parseInt(prefForecast.getString(key, "0"));

            // The "o" and "k" codes of a row each drive one text view and one image view of their
            // own.
            FuncAct.setForecastTextZenkoku(act, IDs_oTextView[i - 1], oWeatherCode);
            FuncAct.setForecastImage(act, IDs_oImageView[i - 1], oWeatherCode);
            FuncAct.setForecastTextZenkoku(act, IDs_kTextView[i - 1], kWeatherCode);
            FuncAct.setForecastImage(act, IDs_kImageView[i - 1], kWeatherCode);
        }

        //day1
        dayIndex++;

        // Ids for the second column, ending in 2, filled with data one day past the first column.
        int[] IDs_oTextView1 = {
                R.id.Text_o12, R.id.Text_o22, R.id.Text_o32, R.id.Text_o42, R.id.Text_o52, R.id.Text_o62,
                R.id.Text_o72, R.id.Text_o82, R.id.Text_o92, R.id.Text_oa2, R.id.Text_ob2, R.id.Text_oc2
        };
        int[] IDs_oImageView1 = {
                R.id.Image_o12, R.id.Image_o22, R.id.Image_o32, R.id.Image_o42, R.id.Image_o52, R.id.Image_o62,
                R.id.Image_o72, R.id.Image_o82, R.id.Image_o92, R.id.Image_oa2, R.id.Image_ob2, R.id.Image_oc2
        };

        int[] IDs_kTextView1 = {
                R.id.Text_k12, R.id.Text_k22, R.id.Text_k32, R.id.Text_k42, R.id.Text_k52, R.id.Text_k62,
                R.id.Text_k72, R.id.Text_k82, R.id.Text_k92, R.id.Text_ka2, R.id.Text_kb2, R.id.Text_kc2
        };
        int[] IDs_kImageView1 = {
                R.id.Image_k12, R.id.Image_k22, R.id.Image_k32, R.id.Image_k42, R.id.Image_k52, R.id.Image_k62,
                R.id.Image_k72, R.id.Image_k82, R.id.Image_k92, R.id.Image_ka2, R.id.Image_kb2, R.id.Image_kc2
        };

        // Same key scheme as the first block, with dayIndex one higher. For row 1 with dayIndex 1
        // the kind "o" key is "w1011o".
        for(int i = 1; i <= 12; i++) {
            key = "w" + (100 + i) + dayIndex + "o";
            int oWeatherCode = Integer.parseInt(prefForecast.getString(key, "0"));
            key = "w" + (100 + i) + dayIndex + "k";
            int kWeatherCode = Integer.parseInt(prefForecast.getString(key, "0"));
            FuncAct.setForecastTextZenkoku(act, IDs_oTextView1[i - 1], oWeatherCode);
            FuncAct.setForecastImage(act, IDs_oImageView1[i - 1], oWeatherCode);
            FuncAct.setForecastTextZenkoku(act, IDs_kTextView1[i - 1], kWeatherCode);
            FuncAct.setForecastImage(act, IDs_kImageView1[i - 1], kWeatherCode);
        }

        //day2
        dayIndex++;

        // Ids for the third column, ending in 3.
        int[] IDs_oTextView2 = {
                R.id.Text_o13, R.id.Text_o23, R.id.Text_o33, R.id.Text_o43, R.id.Text_o53, R.id.Text_o63,
                R.id.Text_o73, R.id.Text_o83, R.id.Text_o93, R.id.Text_oa3, R.id.Text_ob3, R.id.Text_oc3
        };
        int[] IDs_oImageView2 = {
                R.id.Image_o13, R.id.Image_o23, R.id.Image_o33, R.id.Image_o43, R.id.Image_o53, R.id.Image_o63,
                R.id.Image_o73, R.id.Image_o83, R.id.Image_o93, R.id.Image_oa3, R.id.Image_ob3, R.id.Image_oc3
        };

        int[] IDs_kTextView2 = {
                R.id.Text_k13, R.id.Text_k23, R.id.Text_k33, R.id.Text_k43, R.id.Text_k53, R.id.Text_k63,
                R.id.Text_k73, R.id.Text_k83, R.id.Text_k93, R.id.Text_ka3, R.id.Text_kb3, R.id.Text_kc3
        };
        int[] IDs_kImageView2 = {
                R.id.Image_k13, R.id.Image_k23, R.id.Image_k33, R.id.Image_k43, R.id.Image_k53, R.id.Image_k63,
                R.id.Image_k73, R.id.Image_k83, R.id.Image_k93, R.id.Image_ka3, R.id.Image_kb3, R.id.Image_kc3
        };

        // With a starting dayIndex of 0, this block reads "w1012o" and "w1012k" for row 1.
        for(int i = 1; i <= 12; i++) {
            key = "w" + (100 + i) + dayIndex + "o";
            int oWeatherCode = Integer.parseInt(prefForecast.getString(key, "0"));
            key = "w" + (100 + i) + dayIndex + "k";
            int kWeatherCode = Integer.parseInt(prefForecast.getString(key, "0"));
            FuncAct.setForecastTextZenkoku(act, IDs_oTextView2[i - 1], oWeatherCode);
            FuncAct.setForecastImage(act, IDs_oImageView2[i - 1], oWeatherCode);
            FuncAct.setForecastTextZenkoku(act, IDs_kTextView2[i - 1], kWeatherCode);
            FuncAct.setForecastImage(act, IDs_kImageView2[i - 1], kWeatherCode);
        }

        //day3
        dayIndex++;

        // Ids for the fourth column, ending in 4.
        int[] IDs_oTextView3 = {
                R.id.Text_o14, R.id.Text_o24, R.id.Text_o34, R.id.Text_o44, R.id.Text_o54, R.id.Text_o64,
                R.id.Text_o74, R.id.Text_o84, R.id.Text_o94, R.id.Text_oa4, R.id.Text_ob4, R.id.Text_oc4
        };
        int[] IDs_oImageView3 = {
                R.id.Image_o14, R.id.Image_o24, R.id.Image_o34, R.id.Image_o44, R.id.Image_o54, R.id.Image_o64,
                R.id.Image_o74, R.id.Image_o84, R.id.Image_o94, R.id.Image_oa4, R.id.Image_ob4, R.id.Image_oc4
        };

        int[] IDs_kTextView3 = {
                R.id.Text_k14, R.id.Text_k24, R.id.Text_k34, R.id.Text_k44, R.id.Text_k54, R.id.Text_k64,
                R.id.Text_k74, R.id.Text_k84, R.id.Text_k94, R.id.Text_ka4, R.id.Text_kb4, R.id.Text_kc4
        };
        int[] IDs_kImageView3 = {
                R.id.Image_k14, R.id.Image_k24, R.id.Image_k34, R.id.Image_k44, R.id.Image_k54, R.id.Image_k64,
                R.id.Image_k74, R.id.Image_k84, R.id.Image_k94, R.id.Image_ka4, R.id.Image_kb4, R.id.Image_kc4
        };

        // With a starting dayIndex of 0, row 12 here reads "w1123o".
        for(int i = 1; i <= 12; i++) {
            key = "w" + (100 + i) + dayIndex + "o";
            int oWeatherCode = Integer.parseInt(prefForecast.getString(key, "0"));
            key = "w" + (100 + i) + dayIndex + "k";
            int kWeatherCode = Integer.parseInt(prefForecast.getString(key, "0"));
            FuncAct.setForecastTextZenkoku(act, IDs_oTextView3[i - 1], oWeatherCode);
            FuncAct.setForecastImage(act, IDs_oImageView3[i - 1], oWeatherCode);
            FuncAct.setForecastTextZenkoku(act, IDs_kTextView3[i - 1], kWeatherCode);
            FuncAct.setForecastImage(act, IDs_kImageView3[i - 1], kWeatherCode);
        }

        //day4
        dayIndex++;

        // Ids for the fifth column, ending in 5.
        int[] IDs_oTextView4 = {
                R.id.Text_o15, R.id.Text_o25, R.id.Text_o35, R.id.Text_o45, R.id.Text_o55, R.id.Text_o65,
                R.id.Text_o75, R.id.Text_o85, R.id.Text_o95, R.id.Text_oa5, R.id.Text_ob5, R.id.Text_oc5
        };
        int[] IDs_oImageView4 = {
                R.id.Image_o15, R.id.Image_o25, R.id.Image_o35, R.id.Image_o45, R.id.Image_o55, R.id.Image_o65,
                R.id.Image_o75, R.id.Image_o85, R.id.Image_o95, R.id.Image_oa5, R.id.Image_ob5, R.id.Image_oc5
        };

        int[] IDs_kTextView4 = {
                R.id.Text_k15, R.id.Text_k25, R.id.Text_k35, R.id.Text_k45, R.id.Text_k55, R.id.Text_k65,
                R.id.Text_k75, R.id.Text_k85, R.id.Text_k95, R.id.Text_ka5, R.id.Text_kb5, R.id.Text_kc5
        };
        int[] IDs_kImageView4 = {
                R.id.Image_k15, R.id.Image_k25, R.id.Image_k35, R.id.Image_k45, R.id.Image_k55, R.id.Image_k65,
                R.id.Image_k75, R.id.Image_k85, R.id.Image_k95, R.id.Image_ka5, R.id.Image_kb5, R.id.Image_kc5
        };

        // The offset is now the starting dayIndex plus 4. From a start of 0, row 5 reads "w1054k".
        for(int i = 1; i <= 12; i++) {
            key = "w" + (100 + i) + dayIndex + "o";
            int oWeatherCode = Integer.parseInt(prefForecast.getString(key, "0"));
            key = "w" + (100 + i) + dayIndex + "k";
            int kWeatherCode = Integer.parseInt(prefForecast.getString(key, "0"));
            FuncAct.setForecastTextZenkoku(act, IDs_oTextView4[i - 1], oWeatherCode);
            FuncAct.setForecastImage(act, IDs_oImageView4[i - 1], oWeatherCode);
            FuncAct.setForecastTextZenkoku(act, IDs_kTextView4[i - 1], kWeatherCode);
            FuncAct.setForecastImage(act, IDs_kImageView4[i - 1], kWeatherCode);
        }

        //day5
        dayIndex++;

        // Ids for the sixth column, ending in 6.
        int[] IDs_oTextView5 = {
                R.id.Text_o16, R.id.Text_o26, R.id.Text_o36, R.id.Text_o46, R.id.Text_o56, R.id.Text_o66,
                R.id.Text_o76, R.id.Text_o86, R.id.Text_o96, R.id.Text_oa6, R.id.Text_ob6, R.id.Text_oc6
        };
        int[] IDs_oImageView5 = {
                R.id.Image_o16, R.id.Image_o26, R.id.Image_o36, R.id.Image_o46, R.id.Image_o56, R.id.Image_o66,
                R.id.Image_o76, R.id.Image_o86, R.id.Image_o96, R.id.Image_oa6, R.id.Image_ob6, R.id.Image_oc6
        };

        int[] IDs_kTextView5 = {
                R.id.Text_k16, R.id.Text_k26, R.id.Text_k36, R.id.Text_k46, R.id.Text_k56, R.id.Text_k66,
                R.id.Text_k76, R.id.Text_k86, R.id.Text_k96, R.id.Text_ka6, R.id.Text_kb6, R.id.Text_kc6
        };
        int[] IDs_kImageView5 = {
                R.id.Image_k16, R.id.Image_k26, R.id.Image_k36, R.id.Image_k46, R.id.Image_k56, R.id.Image_k66,
                R.id.Image_k76, R.id.Image_k86, R.id.Image_k96, R.id.Image_ka6, R.id.Image_kb6, R.id.Image_kc6
        };

        // The offset is now the starting dayIndex plus 5. From a start of 0, row 1 reads "w1015o".
        for(int i = 1; i <= 12; i++) {
            key = "w" + (100 + i) + dayIndex + "o";
            int oWeatherCode = Integer.parseInt(prefForecast.getString(key, "0"));
            key = "w" + (100 + i) + dayIndex + "k";
            int kWeatherCode = Integer.parseInt(prefForecast.getString(key, "0"));
            FuncAct.setForecastTextZenkoku(act, IDs_oTextView5[i - 1], oWeatherCode);
            FuncAct.setForecastImage(act, IDs_oImageView5[i - 1], oWeatherCode);
            FuncAct.setForecastTextZenkoku(act, IDs_kTextView5[i - 1], kWeatherCode);
            FuncAct.setForecastImage(act, IDs_kImageView5[i - 1], kWeatherCode);
        }

        //day6
        dayIndex++;

        // Ids for the seventh and last column, ending in 7.
        int[] IDs_oTextView6 = {
                R.id.Text_o17, R.id.Text_o27, R.id.Text_o37, R.id.Text_o47, R.id.Text_o57, R.id.Text_o67,
                R.id.Text_o77, R.id.Text_o87, R.id.Text_o97, R.id.Text_oa7, R.id.Text_ob7, R.id.Text_oc7
        };
        int[] IDs_oImageView6 = {
                R.id.Image_o17, R.id.Image_o27, R.id.Image_o37, R.id.Image_o47, R.id.Image_o57, R.id.Image_o67,
                R.id.Image_o77, R.id.Image_o87, R.id.Image_o97, R.id.Image_oa7, R.id.Image_ob7, R.id.Image_oc7
        };

        int[] IDs_kTextView6 = {
                R.id.Text_k17, R.id.Text_k27, R.id.Text_k37, R.id.Text_k47, R.id.Text_k57, R.id.Text_k67,
                R.id.Text_k77, R.id.Text_k87, R.id.Text_k97, R.id.Text_ka7, R.id.Text_kb7, R.id.Text_kc7
        };
        int[] IDs_kImageView6 = {
                R.id.Image_k17, R.id.Image_k27, R.id.Image_k37, R.id.Image_k47, R.id.Image_k57, R.id.Image_k67,
                R.id.Image_k77, R.id.Image_k87, R.id.Image_k97, R.id.Image_ka7, R.id.Image_kb7, R.id.Image_kc7
        };

        // The last block uses the starting dayIndex plus 6, so the seven blocks read seven
        // consecutive stored days. From a start of 0, row 12 here reads "w1126k".
        for(int i = 1; i <= 12; i++) {
            key = "w" + (100 + i) + dayIndex + "o";
            int oWeatherCode = Integer.parseInt(prefForecast.getString(key, "0"));
            key = "w" + (100 + i) + dayIndex + "k";
            int kWeatherCode = Integer.parseInt(prefForecast.getString(key, "0"));
            FuncAct.setForecastTextZenkoku(act, IDs_oTextView6[i - 1], oWeatherCode);
            FuncAct.setForecastImage(act, IDs_oImageView6[i - 1], oWeatherCode);
            FuncAct.setForecastTextZenkoku(act, IDs_kTextView6[i - 1], kWeatherCode);
            FuncAct.setForecastImage(act, IDs_kImageView6[i - 1], kWeatherCode);
        }
    }
}
