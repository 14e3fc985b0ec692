/*
 * Shows, for the widget id last saved in the "app_common" preferences, the prefecture name, a clip
 * section of chosen stations and a full station list, all parsed from a dat text stored in
 * SharedPreferences. GetPreliminaryTask downloads the prefecture's dat into the "preliminary"+id
 * file under key "dat", and then ActivityUpdate parses that text and rebuilds the rows. Long
 * presses on rows edit the comma-separated "clip" setting and redraw. The static fields
 * AppWidgetId and act are shared by the static redraw and the listeners, so onCreateView and
 * onActivityCreated must set them before either runs.
 */
package com.talbevo.android.aerosol;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * 観測所の速報（汚染・黄砂）の一覧と、クリップリストに登録した地点を表示するFragment。
 *
 * Sokuhou 速報
 */
public class Wid_Sokuhou extends Fragment {
    //for callback class
    static int AppWidgetId;
    /**
     * Activity used by the static ActivityUpdate and the static listeners; it is assigned in
     * onActivityCreated, so nothing here may run before that.
     */
    static Activity act;

    //保存済みの速報datからクリップ一覧と速報一覧を描画する
    static void ActivityUpdate(){

        //ウィジェット設定
        final SharedPreferences prefSettings = act.getSharedPreferences("widget_settings_" + AppWidgetId, 0);

        //所在地を表示
        String[] prefectures = act.getResources().getStringArray(R.array.prefecture_list);
        // The setting is a 1-based prefecture number kept as a string, so the default "13" selects
        // index 12 of prefecture_list.
        int prefectureId = Integer.parseInt(prefSettings.getString("prefecture_id", "13"));
        ((TextView) act.findViewById(R.id.AreaName)).setText(prefectures[prefectureId - 1]);

        //基準観測所速報dat
        try {
            // Each dat line splits on commas: six fields form a station row (id, name, address,
            // then the values read from fields 4 and 5), and two fields form the header whose
            // second field is the announcement time.
            final SharedPreferences prefZenjitu = act.getSharedPreferences("preliminary" + AppWidgetId, 0);
            StringReader streamString = new StringReader(prefZenjitu.getString("dat", ""));
            BufferedReader br = new BufferedReader(streamString);
            // The read-ahead limit covers the whole stored dat, so each clip pass and the
            // full-list pass below can rewind to its start with reset().
            br.mark(prefZenjitu.getString("dat", "").length() + 1);

            String buffer;

            LinearLayout zenjituList = (LinearLayout) act.findViewById(R.id.RowsLinear);
            // Clearing first keeps repeated redraws, after a clip edit or a download, from
            // appending a second copy of every row.
            zenjituList.removeAllViews();

            int rowCount = 0;

            // "clip" holds station ids joined by commas, and its order sets the order of the clip
            // rows; an id with no matching dat row adds nothing.
            String key = prefSettings.getString("clip", "");
            if(key.length()>0) {
                for (String k : key.split(",")) {
                    // Each clip id rescans the dat from the start, and the break below stops at
                    // the first matching row, so each id yields at most one row.
                    br.reset();
                    while ((buffer = br.readLine()) != null) {
                        String[] field = buffer.split(",");
                        if (field.length == 6)
                            if(field[0].equals(k)) {
                                int osen_counttemp = 0;
                                try {
                                    // A missing or non-numeric value leaves 0, which the display
                                    // below turns into "-".
                                    osen_counttemp = Integer.parseInt(field[4]);
                                } catch (NumberFormatException e) {}

                                double kousa_countTemp = 0;
                                try {
                                    kousa_countTemp = Double.parseDouble(field[5]);
                                } catch (NumberFormatException e) {}

                                final LinearLayout zenjitu = (LinearLayout) act.getLayoutInflater().inflate(R.layout.sokuhou_row, null);
                                // Clip rows get the delete listener; the tag set on the Name view
                                // carries the station id that the listener reads.
                                zenjitu.setOnLongClickListener(deleteClip);

                                TextView zenjitu_Name = (TextView) zenjitu.findViewById(R.id.Name);
                                TextView zenjitu_Address = (TextView) zenjitu.findViewById(R.id.Address);
                                TextView zenjitu_Osen = (TextView) zenjitu.findViewById(R.id.Osen);
                                TextView zenjitu_Kousa = (TextView) zenjitu.findViewById(R.id.Kousa);

                                zenjitu_Name.setTag(field[0]);
                                zenjitu_Name.setText(field[1]);
                                zenjitu_Address.setText(field[2]);
                                if (osen_counttemp > 0) zenjitu_Osen.setText(Integer.toString(osen_counttemp));
                                else zenjitu_Osen.setText("-");
                                if (kousa_countTemp > 0) {
                                    // Pattern "0" with exactly three fraction digits turns 0.1234
                                    // into "0.123" and 2 into "2.000".
                                    DecimalFormat df = new DecimalFormat();
                                    df.applyPattern("0");
                                    df.setMaximumFractionDigits(3);
                                    df.setMinimumFractionDigits(3);
                                    zenjitu_Kousa.setText(df.format(kousa_countTemp));
                                } else zenjitu_Kousa.setText("-");

                                // The same parsed numbers that were displayed are passed on for
                                // the row colouring.
                                FuncAct.setPreliminaryColor(zenjitu, osen_counttemp, kousa_countTemp);

                                zenjituList.addView(zenjitu);
                                rowCount++;
                                break;
                            }
                        }
                    }
                }
            // When no clip id matched a row, including when the clip setting is empty, a
            // placeholder layout fills the clip section instead.
            if(rowCount==0){
                final LinearLayout zenjitu = (LinearLayout) act.getLayoutInflater().inflate(R.layout.sokuhou_clip, null);
                zenjituList.addView(zenjitu);
            }

            // The spacer separates the clip section from the full list added next.
            final LinearLayout row_spacer = (LinearLayout) act.getLayoutInflater().inflate(R.layout.sokuhou_spacer, null);
            zenjituList.addView(row_spacer);

            // Rewinds to the marked start so the whole dat is read again for the header and the
            // full list; lines with neither two nor six fields are skipped.
            br.reset();
            while ((buffer = br.readLine()) != null){
                String[] field = buffer.split(",");
                if(field.length == 2){
                    Calendar date = Calendar.getInstance();
                    // Expected input looks like "yyyy/MM/dd HH:mm"; on a parse failure the
                    // Calendar keeps the current time, and that is what gets shown.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");
                    try {
                        date.setTime(sdf.parse(field[1]));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    FuncAct.setDate(act, R.id.UpdatedDate, date, "yyyy年M月d日 H時 発表");
                    continue;
                }
                if(field.length == 6){
                    int osen_counttemp = 0;
                    try {
                        osen_counttemp = Integer.parseInt(field[4]);
                    } catch (NumberFormatException e) {}

                    double kousa_countTemp = 0;
                    try {
                        kousa_countTemp = Double.parseDouble(field[5]);
                    } catch (NumberFormatException e) {}

                    final LinearLayout zenjitu = (LinearLayout) act.getLayoutInflater().inflate(R.layout.sokuhou_row, null);
                    // Rows in the full list get the add listener instead, so a long press offers
                    // to clip the station.
                    zenjitu.setOnLongClickListener(addClip);

                    TextView zenjitu_Name = (TextView) zenjitu.findViewById(R.id.Name);
                    TextView zenjitu_Address = (TextView) zenjitu.findViewById(R.id.Address);
                    TextView zenjitu_Osen = (TextView) zenjitu.findViewById(R.id.Osen);
                    TextView zenjitu_Kousa = (TextView) zenjitu.findViewById(R.id.Kousa);

                    zenjitu_Name.setTag(field[0]);
                    zenjitu_Name.setText(field[1]);
                    zenjitu_Address.setText(field[2]);
                    if (osen_counttemp > 0) zenjitu_Osen.setText(Integer.toString(osen_counttemp));
                    else zenjitu_Osen.setText("-");
                    if (kousa_countTemp > 0) {
                        DecimalFormat df = new DecimalFormat();
                        df.applyPattern("0");
                        df.setMaximumFractionDigits(3);
                        df.setMinimumFractionDigits(3);
                        zenjitu_Kousa.setText(df.format(kousa_countTemp));
                    } else zenjitu_Kousa.setText("-");

                    FuncAct.setPreliminaryColor(zenjitu, osen_counttemp, kousa_countTemp);

                    zenjituList.addView(zenjitu);
                }
            }
        }catch(IOException e){
                e.printStackTrace();
        }
    }

    /**
     * Reads the widget id stored last in "app_common", which falls back to 0 when none was saved;
     * ActivityUpdate and the task build their preference file names from it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        //別に保存したウィジェットIDのうち、最後に設定したものを app_common から取得
        AppWidgetId = getContext().getSharedPreferences("app_common", 0).getInt("appwidgetid", 0);

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.sokuhou, container, false);
    }

    @Override
    public void onActivityCreated(Bundle Save){
        super.onActivityCreated(Save);
        // Must be set before the redraw below, since ActivityUpdate reads everything through act.
        act = getActivity();

        //帳票更新

                //画面を更新
                ActivityUpdate();

                //観測所速報dat
                final SharedPreferences prefSettings = act.getSharedPreferences("widget_settings_" + AppWidgetId, 0);
                // Formatted with %02d, so prefecture 13 gives "report13.dat" and 5 gives
                // "report05.dat"; the string then goes through Func.serverUrl.
                int prefecture_id = Integer.parseInt(prefSettings.getString("prefecture_id", "13"));
                String preliminary_url = Func.serverUrl("https://reports.example/aerosol_report/report" + String.format("%02d", prefecture_id) + ".dat");

                // Page の情報をスレッドで更新　非同期に実行する場合
                new GetPreliminaryTask().execute(preliminary_url);

    }

    @Override
    public void onResume() {
        // On first display this also runs after onActivityCreated, so two downloads are started;
        // later resumes start one each.
        super.onResume();

        //基準観測所速報dat
        final SharedPreferences prefSettings = act.getSharedPreferences("widget_settings_" + AppWidgetId, 0);
        int prefecture_id = Integer.parseInt(prefSettings.getString("prefecture_id", "13"));
        String preliminary_url = Func.serverUrl("https://reports.example/aerosol_report/report" + String.format("%02d", prefecture_id) + ".dat");

        // Page の情報をスレッドで更新　非同期に実行する場合
        new GetPreliminaryTask().execute(preliminary_url);
    }

    //速報一覧の地点をクリップリストに登録
    private static final View.OnLongClickListener addClip = new View.OnLongClickListener() {
        // Holds the row from the latest long press; the dialog's "はい" handler reads its tag when
        // clicked, not when the dialog opens.
        TextView row_Name;

        @Override
        public boolean onLongClick(View v) {
            row_Name = (TextView) v.findViewById(R.id.Name);

            final AlertDialog.Builder alert = new AlertDialog.Builder(act);
            alert.setTitle("登録の確認");
            alert.setMessage("「"+row_Name.getText()+"」をクリップリストに登録しますか？");
            alert.setPositiveButton("はい", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {

                    String send_id = (String)row_Name.getTag();

                    final SharedPreferences prefSettings = act.getSharedPreferences("widget_settings_" + AppWidgetId, 0);
                    String buffer = prefSettings.getString("clip", "");
                    // An id already in the list returns without saving or redrawing; otherwise it
                    // is appended, so "a,b" plus c becomes "a,b,c", and an empty list becomes just
                    // the id.
                    if(buffer.length()>0) {
                        for(String row : buffer.split(",")){
                            if(row.equals(send_id)) return;
                        }
                        buffer += "," + send_id;
                    }else
                        buffer = send_id;

                    final SharedPreferences.Editor ed = prefSettings.edit();

                    // commit writes before the redraw below, which reads "clip" again to rebuild
                    // the clip section.
                    ed.putString("clip", buffer);

                    //設定保存
                    ed.commit();

                    //画面を更新
                    ActivityUpdate();

                }
            });
            alert.setNegativeButton("いいえ", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            });

            alert.show();

            return true;
        }
    };

    //クリップリストから地点を削除
    private static final View.OnLongClickListener deleteClip = new View.OnLongClickListener() {
        TextView row_Name;
        @Override
        public boolean onLongClick(View v) {
            row_Name = (TextView) v.findViewById(R.id.Name);
            final AlertDialog.Builder alert = new AlertDialog.Builder(act);
            alert.setTitle("削除の確認");
            alert.setMessage("「" + row_Name.getText() + "」をクリップリストから削除しますか？");
            alert.setPositiveButton("はい", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {

                    String send_id = (String)row_Name.getTag();

                    final SharedPreferences prefSettings = act.getSharedPreferences("widget_settings_" + AppWidgetId, 0);
                    // Rebuilds the list without the chosen id, adding commas only between kept
                    // ids: removing b from "a,b,c" gives "a,c", and removing the only id stores
                    // "".
                    String buffer = "";
                    String key = prefSettings.getString("clip", "");
                    if(key.length()>0) {
                        for (String k : key.split(","))
                            if(!k.equals(send_id)) {
                                if(buffer.length()>0) buffer+=",";
                                buffer += k;
                            }
                    }

                    final SharedPreferences.Editor ed = prefSettings.edit();

                    ed.putString("clip", buffer);

                    //設定保存
                    ed.commit();

                    //画面を更新
                    ActivityUpdate();
                }
            });
            alert.setNegativeButton("いいえ", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            });

            alert.show();

            return true;
        }
    };

    //Preliminaryを更新するスレッド
    //スレッドでネットからリソースを
    //取得する
    class GetPreliminaryTask extends AsyncTask<String, Void, Boolean> {

        @Override
        protected Boolean doInBackground(String... params){

            //取得したdatの保存先
            final SharedPreferences pref = act.getSharedPreferences("preliminary" + AppWidgetId, 0);

            // The value is in milliseconds and is used for both the connect and the read timeout.
            int DISCONNTECT_TIME = 7500;
            HttpURLConnection con = null;
            InputStream inputStream = null;

            try{
                URL url = new URL(params[0]);
                con = (HttpURLConnection)url.openConnection();
                con.setConnectTimeout(DISCONNTECT_TIME);
                con.setReadTimeout(DISCONNTECT_TIME);

                inputStream = con.getInputStream();
                String encoding = "UTF-8";
                BufferedReader dataFile = new BufferedReader(new InputStreamReader(inputStream, encoding));
                String readAll = "";
                String buffer;

                // Each line gets "\n" appended again, so the stored text can be split back into
                // lines by readLine in ActivityUpdate.
                while ( (buffer = dataFile.readLine()) != null){ readAll += buffer+"\n";  }

                //読み取ったDATをキー"dat"で保存
                final SharedPreferences.Editor ed = pref.edit();
                // clear drops any other keys in this preference file before "dat" is stored; it is
                // reached only after the whole response was read, so a failed download keeps the
                // previous dat.
                ed.clear();
                ed.putString("dat", readAll);
                ed.commit();

                return true;
            }catch (MalformedURLException e){
                e.printStackTrace();
            }catch (IOException e){
                e.printStackTrace();
            }
            finally{
                // Runs on success and on failure, so the connection is closed on both paths.
                if (con != null) con.disconnect();
            }
            // Both paths return true, so the result passed to onPostExecute does not tell success
            // from failure.
            return true;	//読み取りに失敗した場合も true を返す
        }

        @Override
        protected void onPostExecute(Boolean result){
            // Runs on the UI thread after the download so the list shows the newly saved dat,
            // while this tab is still shown.
            if (isAdded()) ActivityUpdate();
        }
    }

}
