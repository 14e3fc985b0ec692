/*
 * Settings tab inside Wid_Main that edits the same per-widget store as Wid_Init,
 * widget_settings_<id>, for the widget id Wid_Main saved in app_common. onActivityCreated reads
 * that id, wires the three setting frames to this fragment and fills their labels. onClick then
 * opens a single-choice dialog whose handler saves the new id, refreshes the label and, for area
 * and color, broadcasts an update. Unlike Wid_Init it seeds nothing, so unset values fall back to
 * area 216, prefecture 13 and color 1, and there is no confirm step.
 */
package com.talbevo.android.aerosol;

import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

public class Wid_Settei extends Fragment implements View.OnClickListener{

	/**
	 * Static, so every instance shares it. It is refreshed in each onActivityCreated and stays 0
	 * when app_common has no saved id, in which case the store named widget_settings_0 is read and
	 * written.
	 */
	static int AppWidgetId=0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.wid_settei, container, false);
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		//ウィジェットのIDの取得
		SharedPreferences preferences_common = getActivity().getSharedPreferences("app_common",0);
		// Must run before the listeners are attached, since every store name below and in onClick
		// is built from this value.
		AppWidgetId = preferences_common.getInt("appwidgetid", 0);

		super.onActivityCreated(savedInstanceState);
		// Views are found through the activity, not rootView; this relies on the fragment's layout
		// already being attached at this point. The tab being replaced may still be attached too,
		// and it has its own AreaName, so that one view is looked up in this fragment's own layout.
		getActivity().findViewById(R.id.AreaFrame).setOnClickListener(this);
		getActivity().findViewById(	R.id.PrefectureFrame).setOnClickListener(this);
		getActivity().findViewById(R.id.BackcolorFrame).setOnClickListener(this);
		//共通設定の読み込み
		SharedPreferences preferences_common2 = getActivity().getSharedPreferences("widget_settings_" + AppWidgetId,0);
		//共通設定の表示（地域）
		String[] areaList = getResources().getStringArray(R.array.area_list);
		String[] areaListValues = getResources().getStringArray(R.array.area_list_values);
		int areaId = Integer.parseInt(preferences_common2.getString("area_id", "216"));
		// Area ids are matched by value against area_list_values, and the full-width spaces the
		// dialog adds for ids above 200 are stripped from the label. An id with no match leaves
		// the label unchanged.
		TextView areaName = (TextView) getView().findViewById(R.id.AreaName);
		for(int i = 0; i < areaListValues.length; i++) {
			if (Integer.parseInt(areaListValues[i]) == areaId) {
				areaName.setText(areaList[i].replaceAll("　",""));
				break;
			}
		}

		//共通設定の表示（都道府県）
		String[] prefectureList = getResources().getStringArray(R.array.prefecture_list);
		int prefectureId = Integer.parseInt(preferences_common2.getString("prefecture_id", "13"));
		TextView prefectureName = (TextView) getActivity().findViewById(R.id.PrefectureName);
		// Prefecture and color ids are 1-based positions, so 13 reads index 12; an id outside 1 to
		// the array length throws.
		prefectureName.setText(prefectureList[prefectureId-1]);

		//共通設定の表示（配色）
		String[] backcolorList = getResources().getStringArray(R.array.backcolor_list);
		int backcolorId = Integer.parseInt(preferences_common2.getString("backcolor_id", "1"));
		TextView backcolorName = (TextView) getActivity().findViewById(R.id.BackcolorName);
		backcolorName.setText(backcolorList[backcolorId-1]);

	}

	@Override
	public void onClick(View v) {
		String areaList[], areaListValues[];

		// Only the three frames reach this listener. ButtonOK in the shared layout is not wired
		// here, so every choice takes effect as soon as it is picked.
		switch (v.getId()) {
			case R.id.AreaFrame:
				//地域の設定
				int currentAreaId;
				SharedPreferences preferences_common = getActivity().getSharedPreferences("widget_settings_" + AppWidgetId,0);
				currentAreaId = Integer.parseInt(preferences_common.getString("area_id", "216"));

				AlertDialog.Builder builder_AreaSelect = new AlertDialog.Builder(getActivity());
				builder_AreaSelect.setTitle("地域を選択");
				// Stays 0 when the stored id is not in the list, which checks the first entry.
				int area_position=0;
				areaList = getResources().getStringArray(R.array.area_list);
				areaListValues = getResources().getStringArray(R.array.area_list_values);
				for(int i = 0; i < areaListValues.length; i++) {
					// The prefix is added to this local copy for the dialog only; the label code
					// below reads a fresh, unprefixed array.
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
								// which is the list position, turned back into the stored area id
								// through the parallel area_list_values array.
								int id=Integer.parseInt(getResources().getStringArray(R.array.area_list_values)[which]);
								// 共通設定の保存
								SharedPreferences preferences_common = getActivity().getSharedPreferences("widget_settings_" + AppWidgetId,0);
								SharedPreferences.Editor ed = preferences_common.edit();
								ed.putString("area_id", String.valueOf(id));
								ed.commit();
								//共通設定の表示（地域）
								String[] areaList = getResources().getStringArray(R.array.area_list);
								TextView areaName = (TextView) getActivity().findViewById(R.id.AreaName);
								areaName.setText(areaList[which]);
								//再読み込み
								Intent data = new Intent();
								// The widget id goes under the key appWidgetIds as a single int,
								// and the broadcast is sent right after the save, without leaving
								// the tab.
								data.putExtra("appWidgetIds", AppWidgetId);
								data.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
								getActivity().sendBroadcast(data);
								dialog.dismiss();
							}
						});
				builder_AreaSelect.setNegativeButton("キャンセル",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.cancel();
							}
						});
				builder_AreaSelect.create().show();
				break;
			case R.id.PrefectureFrame:
				//都道府県の設定
				int currentPrefectureId;
				SharedPreferences preferences_common2 = getActivity().getSharedPreferences("widget_settings_" + AppWidgetId,0);
				currentPrefectureId = Integer.parseInt(preferences_common2.getString("prefecture_id", "13"));
				AlertDialog.Builder builder_PrefectureSelect = new AlertDialog.Builder(getActivity());
				builder_PrefectureSelect.setTitle("都道府県を選択");
				builder_PrefectureSelect.setSingleChoiceItems(getResources().getStringArray(R.array.prefecture_list), currentPrefectureId-1,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// Position 0 maps to id 1. The prefecture choice is saved and
								// shown but not broadcast.
								int id = which+1;
								// 共通設定の保存
								SharedPreferences preferences_common = getActivity().getSharedPreferences("widget_settings_" + AppWidgetId,0);
								SharedPreferences.Editor ed = preferences_common.edit();
								ed.putString("prefecture_id", String.valueOf(id));
								ed.commit();
								//共通設定の表示（都道府県）
								String[] prefectureList = getResources().getStringArray(R.array.prefecture_list);
								TextView prefectureName = (TextView) getActivity().findViewById(R.id.PrefectureName);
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
				SharedPreferences preferences_common3 = getActivity().getSharedPreferences("widget_settings_" + AppWidgetId,0);
				currentBackcolorId = Integer.parseInt(preferences_common3.getString("backcolor_id", "1"));
				//背景色の設定
				AlertDialog.Builder builder_BackcolorSelect = new AlertDialog.Builder(getActivity());
				builder_BackcolorSelect.setTitle("背景色を選択");
				// The dialog checks the stored id minus one, so the fallback 1 checks the first
				// color.
				builder_BackcolorSelect.setSingleChoiceItems(getResources().getStringArray(R.array.backcolor_list), currentBackcolorId-1,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								int id = which+1;
								// 共通設定の保存
								SharedPreferences preferences_common = getActivity().getSharedPreferences("widget_settings_" + AppWidgetId,0);
								SharedPreferences.Editor ed = preferences_common.edit();
								ed.putString("backcolor_id", String.valueOf(id));
								ed.commit();
								// 共通設定（配色）の表示
								String[] backcolorList = getResources().getStringArray(R.array.backcolor_list);
								TextView backcolorName = (TextView) getActivity().findViewById(R.id.BackcolorName);
								backcolorName.setText(backcolorList[id-1]);
								// 配色の変更
								Intent data = new Intent();
								data.putExtra("appWidgetIds", AppWidgetId);
								data.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
								getActivity().sendBroadcast(data);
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
			default:
				break;
		}

	}

}
