/*
 * Configuration screen opened when a widget instance is added. It seeds that instance's store,
 * widget_settings_<id>, with the area and prefecture from app_settings and a fixed color id, then
 * shows the three current choices. Each choice can be changed through a single-choice dialog whose
 * handler writes straight to the per-widget store and updates the matching label; the area and
 * color handlers also broadcast an update. Only the OK button reports RESULT_OK, so any other way
 * out keeps the RESULT_CANCELED set at the start of onCreate.
 */
package com.talbevo.android.aerosol;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

public class Wid_Init extends Activity implements View.OnClickListener{
	/**
	 * Id of the widget being configured, which keys every settings store this class touches. It
	 * stays 0 when the launch intent has no extras; 0 equals INVALID_APPWIDGET_ID, so onCreate
	 * then takes the finishing branch.
	 */
	int AppWidgetId = 0;
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    // Set first so that every exit before OK reports cancellation, including the invalid-id
	    // branch and the back key; the host then does not keep the widget.
	    super.setResult(RESULT_CANCELED);

	    Bundle extras = getIntent().getExtras();
	    if (extras != null) {
	        AppWidgetId = extras.getInt(
	                AppWidgetManager.EXTRA_APPWIDGET_ID, 
	                AppWidgetManager.INVALID_APPWIDGET_ID);
	    }
	    if (AppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
	        super.onCreate(savedInstanceState);
	        finish();
	    } else {
		    // super.onCreate runs on both branches, as Android requires; on the early-exit path
		    // finish() follows it.
		    super.onCreate(savedInstanceState);
		    // This layout is shared with Wid_Settei; only here is ButtonOK made visible and wired
		    // to confirm.
		    setContentView(R.layout.wid_settei);
	        View ok = findViewById(R.id.ButtonOK);
	        ok.setVisibility(View.VISIBLE);
	        
			findViewById(R.id.AreaFrame).setOnClickListener(this);
			findViewById(R.id.PrefectureFrame).setOnClickListener(this);
			findViewById(R.id.BackcolorFrame).setOnClickListener(this);
	        findViewById(R.id.ButtonOK).setOnClickListener(this);
	        //共通設定の読み込み
			SharedPreferences preferences_common = getSharedPreferences("widget_settings_" + AppWidgetId,0);
			//共通設定の読み込み
			SharedPreferences preferences_app = getSharedPreferences("app_settings", MODE_PRIVATE);
			// Seeding runs on every creation and overwrites the per-widget values. Area and
			// prefecture come from app_settings, with 216 and 13 when absent, and the color id is
			// always reset to 4.
			SharedPreferences.Editor ed = preferences_common.edit();
			ed.putString("area_id", preferences_app.getString("area_id", "216"));
			ed.putString("prefecture_id", preferences_app.getString("prefecture_id", "13"));
			ed.putString("backcolor_id", "4");
			ed.commit();
			//共通設定の表示（地域）
			String[] areaList = getResources().getStringArray(R.array.area_list);
			String[] areaListValues = getResources().getStringArray(R.array.area_list_values);
			// Area ids are not indexes. The label is found by scanning area_list_values for the id
			// and taking the same position in area_list, so the two arrays must stay parallel. If
			// no value matches, the label keeps its layout text.
			int areaId = Integer.parseInt(preferences_common.getString("area_id", "216"));
			TextView areaName = (TextView) findViewById(R.id.AreaName);
			for(int i = 0; i < areaListValues.length; i++) {
				if (Integer.parseInt(areaListValues[i]) == areaId) {
					// Full-width spaces are stripped because the dialog prefixes ids above 200,
					// such as the default 216, with one.
					areaName.setText(areaList[i].replaceAll("　",""));
					break;
				}
			}

			//共通設定の表示（都道府県）
			String[] prefectureList = getResources().getStringArray(R.array.prefecture_list);
			int prefectureId = Integer.parseInt(preferences_common.getString("prefecture_id", "13"));
			TextView prefectureName = (TextView) findViewById(R.id.PrefectureName);
			// Prefecture and color ids are 1-based positions, so id 13 shows prefectureList[12];
			// an id of 0 or above the array length throws here.
			prefectureName.setText(prefectureList[prefectureId-1]);
			
			//共通設定の表示（配色）
			String[] backcolorList = getResources().getStringArray(R.array.backcolor_list);
			// The fallback of 1 differs from the seeded 4, but right after seeding the stored
			// value is always present.
			int backcolorId = Integer.parseInt(preferences_common.getString("backcolor_id", "1"));
			TextView backcolorName = (TextView) findViewById(R.id.BackcolorName);
			backcolorName.setText(backcolorList[backcolorId-1]);
	    }
	}

	@Override
	public void onClick(View v) {
		String areaList[], areaListValues[];
		
		// One listener serves the OK button and all three frames, branching on the clicked view's
		// id.
		switch (v.getId()) {

		case R.id.ButtonOK:
			Intent data = new Intent();
			// The result intent must carry the widget id for the host to accept RESULT_OK. The
			// same intent is also broadcast as an update, so the widget is asked to redraw with
			// the saved settings.
			data.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetId);
			data.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
			sendBroadcast(data);
			setResult(RESULT_OK, data);
			finish();
			break;
			
		case R.id.AreaFrame:
			//地域の設定
			int currentAreaId;
			SharedPreferences preferences_common = getSharedPreferences("widget_settings_" + AppWidgetId,0);
			currentAreaId = Integer.parseInt(preferences_common.getString("area_id", "216"));
			
			AlertDialog.Builder builder_AreaSelect = new AlertDialog.Builder(this);
			builder_AreaSelect.setTitle("地域を選択");
			// Stays 0, the first item, when the stored id is absent from area_list_values.
			int area_position=0;
	    	areaList = getResources().getStringArray(R.array.area_list);
	    	areaListValues = getResources().getStringArray(R.array.area_list_values);
	    	for(int i = 0; i < areaListValues.length; i++) {
	    		// Ids above 200 get a full-width space prefix, indenting them in the dialog list;
	    		// the label code strips it again.
	    		if (Integer.parseInt(areaListValues[i]) > 200) {
	    			areaList[i] ="　" + areaList[i];
	    		}
	    	}
	    	for(int i = 0; i < areaListValues.length; i++) {
	    		if (Integer.parseInt(areaListValues[i]) == currentAreaId) {
	    			area_position=i;
	    			break;
	    		}
	    	}
			builder_AreaSelect.setSingleChoiceItems(areaList, area_position,
				    new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// which is the list position. The id comes from a fresh copy of
						// area_list_values at that position, and the label from a fresh area_list,
						// so the label carries none of the indent added above.
						int id=Integer.parseInt(getResources().getStringArray(R.array.area_list_values)[which]);
						// 共通設定の保存
						SharedPreferences preferences_common = getSharedPreferences("widget_settings_" + AppWidgetId,0);
						SharedPreferences.Editor ed = preferences_common.edit();
						ed.putString("area_id", String.valueOf(id));
						ed.commit();
						//共通設定の表示（地域）
						String[] areaList = getResources().getStringArray(R.array.area_list);
						TextView areaName = (TextView) findViewById(R.id.AreaName);
						areaName.setText(areaList[which]);
						Intent data = new Intent();
						// The widget id goes under the key appWidgetIds as a single int, and the
						// broadcast is sent as soon as a choice is made, before OK.
						data.putExtra("appWidgetIds", AppWidgetId);
						data.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
						sendBroadcast(data);
						dialog.dismiss();
					}
				});
			builder_AreaSelect.setNegativeButton("キャンセル",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Cancel leaves the stored id untouched.
							dialog.cancel();
						}
					});
			builder_AreaSelect.create().show();
			break;
		case R.id.PrefectureFrame:
			//都道府県の設定
			int currentPrefectureId;
			SharedPreferences preferences_common2 = getSharedPreferences("widget_settings_" + AppWidgetId,0);
			currentPrefectureId = Integer.parseInt(preferences_common2.getString("prefecture_id", "13"));
			
			AlertDialog.Builder builder_PrefectureSelect = new AlertDialog.Builder(this);
			builder_PrefectureSelect.setTitle("都道府県を選択");
			// The checked item is the stored id minus one; with the fallback 13 that is position
			// 12.
			builder_PrefectureSelect.setSingleChoiceItems(getResources().getStringArray(R.array.prefecture_list), currentPrefectureId-1,
				    new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Positions map back to 1-based ids, so position 0 stores 1.
						int id = which+1;
						// 共通設定の保存
						SharedPreferences preferences_common = getSharedPreferences("widget_settings_" + AppWidgetId,0);
						SharedPreferences.Editor ed = preferences_common.edit();
						ed.putString("prefecture_id", String.valueOf(id));
						// Only the store and the label change here; no broadcast is sent for the
						// prefecture.
						ed.commit();
						//共通設定の表示（都道府県）
						String[] prefectureList = getResources().getStringArray(R.array.prefecture_list);
						TextView prefectureName = (TextView) findViewById(R.id.PrefectureName);
						prefectureName.setText(prefectureList[id-1]);
						dialog.dismiss();
					}
				});
			builder_PrefectureSelect.setNegativeButton("キャンセル",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					});
			builder_PrefectureSelect.create().show();
			break;

		case R.id.BackcolorFrame:
			//共通設定の読み込み
			int currentBackcolorId;
			SharedPreferences preferences_common3 = getSharedPreferences("widget_settings_" + AppWidgetId,0);
			currentBackcolorId = Integer.parseInt(preferences_common3.getString("backcolor_id", "1"));
			//背景色の設定
			AlertDialog.Builder builder_BackcolorSelect = new AlertDialog.Builder(this);
			builder_BackcolorSelect.setTitle("背景色を選択");
			// Same 1-based mapping as the prefecture; the fallback id 1 checks position 0.
			builder_BackcolorSelect.setSingleChoiceItems(getResources().getStringArray(R.array.backcolor_list), currentBackcolorId-1,
				    new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						int id = which+1;
						// 共通設定の保存
						SharedPreferences preferences_common = getSharedPreferences("widget_settings_" + AppWidgetId,0);
						SharedPreferences.Editor ed = preferences_common.edit();
						ed.putString("backcolor_id", String.valueOf(id));
						ed.commit();
						// 共通設定（配色）の表示
						String[] backcolorList = getResources().getStringArray(R.array.backcolor_list);
						TextView backcolorName = (TextView) findViewById(R.id.BackcolorName);
						backcolorName.setText(backcolorList[id-1]);
						// 配色の変更
						Intent data = new Intent();
						data.putExtra("appWidgetIds", AppWidgetId);
						data.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
						sendBroadcast(data);
						dialog.dismiss();
					}
				});
			builder_BackcolorSelect.setNegativeButton("キャンセル",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					});
			builder_BackcolorSelect.create().show();
			break;

		// Clicks from any other view do nothing.
		default:
			break;
		}
		
	}
}
