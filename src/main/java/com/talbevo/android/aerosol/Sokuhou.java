/*
 * Shows an aerosol report for the chosen prefecture, with stations the user has clipped listed
 * first and every station after them. The static act field holds the host activity so the static
 * ActivityUpdate and the shared long-press listeners can reach views and preferences. When the
 * fragment appears, it first redraws from the text cached in the "preliminary" preferences and
 * then starts GetPreliminaryTask. That task downloads the report, replaces the cache, and calls
 * ActivityUpdate again. The clip list is a comma-separated string of station IDs under "clip" in
 * "app_settings", and it is changed only through the two confirmation dialogs.
 */
package com.talbevo.android.aerosol;

import android.app.Activity;
import android.content.Context;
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

public class Sokuhou extends Fragment{
	
	static Activity act;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) { //画面作成時に呼び出される
		return inflater.inflate(R.layout.sokuhou, container, false);
    }

	@Override
	public void onActivityCreated(Bundle savedInstanceState) { //アクティビティ作成時
		super.onActivityCreated(savedInstanceState); //親クラスの処理呼び出し
		// ActivityUpdate and both listeners read act, so it must be set before any of them runs.
		act = getActivity(); //Lifecycleに属するActivity
		// Draws the previous download right away, so the screen is filled while the new download
		// is running.
		ActivityUpdate(); //アクティビティ更新処理
		// The stored prefecture ID is zero-padded to two digits, so "5" gives report05.dat and the
		// default "13" gives report13.dat.
		String url = Func.serverUrl("https://www.aerosol-data.example/aerosol_report/report" + String.format("%02d", Integer.parseInt(act.getSharedPreferences("app_settings", Context.MODE_PRIVATE).getString("prefecture_id", "13"))) + ".dat"); //ダウンロードするURL
        new GetPreliminaryTask().execute(url); //非同期タスク起動
	}
	
	@Override
	public void onResume() { //画面復帰時に呼び出される	
		super.onResume(); //親クラスの処理呼び出し
		// On the first display this runs right after onActivityCreated, so two downloads are
		// started; each later return to the fragment starts one more.
		String url = Func.serverUrl("https://www.aerosol-data.example/aerosol_report/report" + String.format("%02d", Integer.parseInt(act.getSharedPreferences("app_settings", Context.MODE_PRIVATE).getString("prefecture_id", "13"))) + ".dat"); //ダウンロードするURL
        new GetPreliminaryTask().execute(url); //非同期タスク起動
    }

	/**
	 * Rebuilds the whole list from the cached text. Clip rows come first, then a guide row if no
	 * clip matched, then a spacer, then the update date and every station row in file order.
	 */
	static void ActivityUpdate() {
		SharedPreferences pref = act.getSharedPreferences("app_settings", Context.MODE_PRIVATE);
		String[] splist = act.getResources().getStringArray(R.array.prefecture_list);
		int prefid_position = Integer.parseInt(pref.getString("prefecture_id", "13"));
		TextView AreaName = (TextView)act.findViewById(R.id.AreaName);
		// Prefecture IDs start at 1, so ID 13 shows splist[12].
		AreaName.setText(splist[prefid_position - 1]); //都道府県名を背景にセット
		StringReader sr;
		try {
			SharedPreferences preliminary_pref = act.getSharedPreferences("preliminary", Context.MODE_PRIVATE); //非同期タスクで保存したデータを読み込み
			// If nothing has been downloaded yet, the text is empty and readLine returns null at
			// once, so only the guide row and the spacer appear.
			sr = new StringReader(preliminary_pref.getString("dat", ""));
			BufferedReader br = new BufferedReader(sr);
			// The mark lets each clip pass and the full pass re-read the cached text from the
			// start; its limit covers the whole text, so reset never fails however long it is.
			br.mark(preliminary_pref.getString("dat", "").length() + 1); //マーク位置設定
			//クリップ設定
			LinearLayout rows_linearlayout = (LinearLayout)act.findViewById(R.id.RowsLinear);
			// Clearing first keeps repeated calls, after each download or clip change, from
			// stacking duplicate rows.
			rows_linearlayout.removeAllViews();
			int clip_count = 0;
			String str = pref.getString("clip", "");
			if(str.length() > 0){
				// The cache is scanned once per clip ID, so clip rows follow the order of the clip
				// list. An ID with no matching station line adds no row.
				for(String clip_text : str.split(",")){
					br.reset(); //マークに戻る
					String line;
					while((line = br.readLine()) != null){
						String[] items = line.split(",");
						// Station lines have six fields: ID, name, address, an unused fourth
						// field, the pollution value and the dust value.
						if(items.length == 6){
							if(items[0].equals(clip_text)){ //クリップの観測所IDと登録しているデータのIDが一致したら
								int osen = 0;
								try{
									// A blank or non-numeric field leaves the value at 0, which is
									// then shown as "-".
									osen = Integer.parseInt(items[4]);
								}catch(NumberFormatException e){
									
								}
								double kousa = 0.0D;
								try{
									kousa = Double.parseDouble(items[5]);
								}catch(NumberFormatException e){
									
								}
								LinearLayout row_linearlayout = (LinearLayout)act.getLayoutInflater().inflate(R.layout.sokuhou_row, null);
								// Rows in the clip section get the delete handler; rows in the
								// full list get the add handler.
								row_linearlayout.setOnLongClickListener(deleteClip);
								TextView row_Name = (TextView)row_linearlayout.findViewById(R.id.Name);
								TextView row_Address = (TextView)row_linearlayout.findViewById(R.id.Address);
								TextView row_Osen = (TextView)row_linearlayout.findViewById(R.id.Osen);
								TextView row_Kousa = (TextView)row_linearlayout.findViewById(R.id.Kousa);
								// The station ID is kept in the name view's tag so the dialog
								// handlers can read it back.
								row_Name.setTag(items[0]);
								row_Name.setText(items[1]);
								row_Address.setText(items[2]);
								if(osen > 0)row_Osen.setText(Integer.toString(osen)); //整数値はそのまま
								else row_Osen.setText("-"); //0値の場合ハイフンをセット
								// With pattern "0" and exactly three decimals, 1.5 shows as
								// "1.500" and 0.0456 rounds to "0.046".
								if(kousa > 0.0D){ //黄砂値は小数点以下3桁で表示
									DecimalFormat kousa_format = new DecimalFormat();
									kousa_format.applyPattern("0");
									kousa_format.setMaximumFractionDigits(3);
									kousa_format.setMinimumFractionDigits(3);
									row_Kousa.setText(kousa_format.format(kousa));
								}
								else row_Kousa.setText("-"); //0値の場合ハイフンをセット
								FuncAct.setPreliminaryColor(row_linearlayout, osen, kousa); //値によって文字色を指定
								rows_linearlayout.addView(row_linearlayout);
								clip_count++;
								// Only the first matching line per clip ID is used.
								break;
							}
						}
					}
				}
			}
			// This also covers a non-empty clip list whose IDs are all missing from the current
			// data.
			if(clip_count == 0) rows_linearlayout.addView((LinearLayout)act.getLayoutInflater().inflate(R.layout.sokuhou_clip, null)); //クリップが１個も取得できなければ、案内行追加
			LinearLayout space = (LinearLayout)act.getLayoutInflater().inflate(R.layout.sokuhou_spacer, null); //間隔をあけるために空の行を追加
			rows_linearlayout.addView(space);
			//データ表示
			br.reset();
			String line;
			while((line = br.readLine()) != null){
				String[] items = line.split(",");
				// A two-field line holds the release time in items[1].
				if(items.length == 2){ //更新日時処理
					Calendar cal = Calendar.getInstance(); //取得した更新日時をCalendarに変換
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");
					try {
						// If parsing fails, cal keeps the current time, so the screen shows the
						// time of this refresh.
						cal.setTime(sdf.parse(items[1]));
					} catch (ParseException e) {
						e.printStackTrace();
					}
					FuncAct.setDate(act, R.id.UpdatedDate, cal, "yyyy年M月d日 H時 発表"); //画面に更新日時をセット
				}
				else if(items.length == 6){ //データ行処理
					int osen = 0;
					try{
						osen = Integer.parseInt(items[4]);
					}catch(NumberFormatException e){
						
					}
					double kousa = 0.0D;
					try{
						kousa = Double.parseDouble(items[5]);
					}catch(NumberFormatException e){
						
					}
					LinearLayout row_linearlayout = (LinearLayout)act.getLayoutInflater().inflate(R.layout.sokuhou_row, null);
					// Long-pressing a row in the full list offers to clip that station, even if it
					// is already clipped.
					row_linearlayout.setOnLongClickListener(addClip);
					TextView row_Name = (TextView)row_linearlayout.findViewById(R.id.Name);
					TextView row_Address = (TextView)row_linearlayout.findViewById(R.id.Address);
					TextView row_Osen = (TextView)row_linearlayout.findViewById(R.id.Osen);
					TextView row_Kousa = (TextView)row_linearlayout.findViewById(R.id.Kousa);
					row_Name.setTag(items[0]);
					row_Name.setText(items[1]);
					row_Address.setText(items[2]);
					if(osen > 0)row_Osen.setText(Integer.toString(osen)); //整数値はそのまま
					else row_Osen.setText("-"); //0値の場合ハイフンをセット
					if(kousa > 0.0D){ //黄砂値は小数点以下3桁で表示
						DecimalFormat kousa_format = new DecimalFormat();
						kousa_format.applyPattern("0");
						kousa_format.setMaximumFractionDigits(3);
						kousa_format.setMinimumFractionDigits(3);
						row_Kousa.setText(kousa_format.format(kousa));
					}
					else row_Kousa.setText("-"); //0値の場合ハイフンをセット
					FuncAct.setPreliminaryColor(row_linearlayout, osen, kousa); //値によって文字色を指定
					rows_linearlayout.addView(row_linearlayout);
				}
			}
		} catch (IOException e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * One static listener serves every full-list row. The row_Name field carries the pressed row's
	 * name view from the long press to the "yes" handler, which reads it when tapped.
	 */
	private static final View.OnLongClickListener addClip = new View.OnLongClickListener(){ //行を長押しした時
		TextView row_Name;
		@Override
		public boolean onLongClick(View v) { //クリップを追加しますか？
			row_Name = (TextView)v.findViewById(R.id.Name); //長押しされた観測地点の名前を取得
			AlertDialog.Builder alert = new AlertDialog.Builder(act);
			alert.setTitle("登録の確認"); //「登録の確認」
			alert.setMessage("「" + row_Name.getText() + "」をクリップリストに登録しますか？");
			alert.setPositiveButton("はい", new DialogInterface.OnClickListener() { //ボタン「はい」をタップした時に追加
				public void onClick(DialogInterface dialog, int which) {
					String id = (String)row_Name.getTag(); //登録する観測所ID
					SharedPreferences pref = act.getSharedPreferences("app_settings", Context.MODE_PRIVATE);
					String new_clip = id; //改変したクリップリスト
					final String str = pref.getString("clip", ""); //現状のクリップリスト
					if(str.length() > 0){ //クリップリストが空ではなければ
						for(String clip_text : str.split(",")){ //ここで登録するIDが既に登録されていれば中断
							// An already clipped ID ends the handler without saving or redrawing.
							if(clip_text.equals(id)) return;
						}
						// Appends with a comma, so "A1" becomes "A1,B2"; from an empty list the
						// result is just the new ID.
						new_clip = str + "," + id; //カンマ区切りで改変したIDリストに保存
					}
					SharedPreferences.Editor editor = pref.edit();
					editor.putString("clip", new_clip);
					// commit writes synchronously, so the ActivityUpdate call after it already
					// sees the new list.
					editor.commit();
					ActivityUpdate();
				}
			});
			alert.setNegativeButton("いいえ", new DialogInterface.OnClickListener() { //「いいえ」ボタン動作（何も処理を行わない）
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			alert.show();
			return true;
		}
	};

	/**
	 * Mirrors addClip for rows in the clip section, keeping the pressed row's name view in
	 * row_Name until "yes" is tapped.
	 */
	private static final View.OnLongClickListener deleteClip = new View.OnLongClickListener(){ //クリップ行を長押しした時
		TextView row_Name;
		@Override
		public boolean onLongClick(View v) { //クリップを削除しますか？
			row_Name = (TextView)v.findViewById(R.id.Name); //長押しされた観測地点の名前を取得
			AlertDialog.Builder alert = new AlertDialog.Builder(act);
			alert.setTitle("削除の確認");
			alert.setMessage("「" + row_Name.getText() + "」をクリップリストから削除しますか？");
			alert.setPositiveButton("はい", new DialogInterface.OnClickListener() { //ボタン「はい」をタップした時に削除
				public void onClick(DialogInterface dialog, int which) {
					String id = (String)row_Name.getTag(); //削除する観測所ID
					SharedPreferences pref = act.getSharedPreferences("app_settings", Context.MODE_PRIVATE);
					String[] clips = pref.getString("clip", "").split(","); //クリップリストをカンマをもとに配列化
					String new_clip = ""; //変更後のクリップリスト
					// Rebuilds the list without the ID, adding commas only between kept entries:
					// removing B2 from "A1,B2,C3" gives "A1,C3", and removing the only ID gives
					// "".
					for(String clip : clips){
						if(!clip.equals(id)){ //変更後のリストには、IDが一致しないものを登録する
							if(new_clip.length() > 0) new_clip += ",";
							new_clip += clip;
						}
					}
					SharedPreferences.Editor editor = pref.edit();
					editor.putString("clip", new_clip);
					editor.commit();
					ActivityUpdate();
				}
			});
			alert.setNegativeButton("いいえ", new DialogInterface.OnClickListener() { //「いいえ」ボタン動作（何も処理を行わない）
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			alert.show();
			return true;
		}
	};

	/**
	 * Runs the download off the UI thread and hands control back to ActivityUpdate when done.
	 */
	class GetPreliminaryTask extends AsyncTask<String, Void, Boolean> { //速報データをダウンロードする
	    protected Boolean doInBackground(String... url){ //非同期タスク中に動作する処理
	    	HttpURLConnection con = null;
	        try {
	        	SharedPreferences preliminary_pref = act.getSharedPreferences("preliminary", Context.MODE_PRIVATE);
	            URL _url = new URL(url[0]); //タスクに渡されたURLを取得
	            con = (HttpURLConnection) _url.openConnection(); //ここでURLに接続（HTTPでダウンロード準備）
	            con.setConnectTimeout(7500); //接続タイムアウトを7.5秒に設定
	            con.setReadTimeout(7500);  //7.5秒以上応答がなければtimeout
	            InputStream in = con.getInputStream();
	            BufferedReader br = new BufferedReader(new InputStreamReader(in, "UTF-8"));
	            StringBuilder sb = new StringBuilder();
	            String _line;
	            while ((_line = br.readLine()) != null) { //ダウンロードした内容を行ごとにsbへ追加
	                // Rejoining the lines with "\n" lets ActivityUpdate split the cached text into
	                // lines again.
	                sb.append(_line + "\n"); //行末に改行を加筆（読み込むときに使う）
	            }
	            SharedPreferences.Editor editor = preliminary_pref.edit(); //非同期タスクで取得した全文を保存
	            // The cache is replaced only after the whole body has been read; any exception
	            // above skips this step and leaves the old text in place.
	            editor.clear();
	            editor.putString("dat", sb.toString()); //sbをエディタにputして保存
	            editor.commit();
	        } catch (MalformedURLException e) { //エラー種類ごとに処理を分けている
	            e.printStackTrace();
	        } catch (IOException e) {
	            e.printStackTrace();
	        } finally { //接続が開いているなら終了させる
	            if (con != null) {
	                con.disconnect();
	            }
	        }
	        // Returns true whether or not the download succeeded, and onPostExecute ignores the
	        // value.
	        return true;
	    }
	    
	    protected void onPostExecute(Boolean result) { //非同期処理返答後の処理
	    	// The list is redrawn even after a failed download, from whatever the cache still
	    	// holds.
	    	if (isAdded()) ActivityUpdate(); // only while this tab is still shown
        }

	}
	
	
}
