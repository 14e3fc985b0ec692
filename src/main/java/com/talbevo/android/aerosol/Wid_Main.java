/*
 * Main activity that hosts a bottom-navigation bar swapping one fragment in R.id.content, with a
 * banner ad below it. When launched with extras, it records the widget id in app_common, where
 * Wid_Settei reads it to pick which widget_settings store to edit. The video tab also tries to
 * load and show an interstitial, and only a shown ad pushes the next allowed time five days ahead
 * in app_settings.
 */
package com.talbevo.android.aerosol;

import android.appwidget.AppWidgetManager;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.util.Calendar;
import java.util.Date;

public class Wid_Main extends AppCompatActivity {
	/**
	 * Banner built in code in onCreate rather than declared in the layout.
	 */
	AdView adView;
	private FragmentManager fragmentManager;
	private Fragment fragment;
	/**
	 * Each selection builds a new fragment instance, so no tab state is kept between switches; the
	 * new fragment then replaces whatever is in R.id.content.
	 */
	private BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener =
			new BottomNavigationView.OnNavigationItemSelectedListener() {
				@Override
				public boolean onNavigationItemSelected(@NonNull MenuItem item) {
					switch (item.getItemId()) {
						case R.id.navi_chiiki:
							fragment = new Wid_Chiiki();
							break;
						case R.id.navi_sokuhou:
							fragment = new Wid_Sokuhou();
							break;
						case R.id.navi_zenkoku:
							fragment = new Zenkoku();
							break;
						case R.id.navi_douga:
							fragment = new Douga();
							// An interstitial is shown at most once every 5 days when the video
							// tab is opened. With no saved date, the default is the epoch, so the
							// first visit shows one.
							Date currentTime = new Date();
							SharedPreferences preferences = getSharedPreferences("app_settings", MODE_PRIVATE);
							Date interstitialDate = new Date(preferences.getLong("interstitial_date", 0));
							// The fragment switch below happens whether or not the ad loads.
							if (currentTime.after(interstitialDate)) {
								AdRequest adRequest = new AdRequest.Builder().build();
								InterstitialAd.load(Wid_Main.this, "YOUR_INTERSTITIAL_AD_UNIT_ID", adRequest, new InterstitialAdLoadCallback() {
									@Override
									public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
										// The next allowed time is written only after a load
										// succeeds. A failed load writes nothing, so the next
										// visit to the tab tries again.
										interstitialAd.show(Wid_Main.this);
										Date currentDate = new Date();
										Calendar calendar = Calendar.getInstance();
										calendar.setTime(currentDate);
										// Calendar carries any day overflow into the next month,
										// so the gap is five calendar days from the moment the ad
										// is shown.
										calendar.add(Calendar.DAY_OF_MONTH, 5);
										Date date = calendar.getTime();
										SharedPreferences preferences = getSharedPreferences("app_settings",MODE_PRIVATE);
										SharedPreferences.Editor ed = preferences.edit();
										ed.putLong("interstitial_date", date.getTime());
										ed.commit();
									}
								});
							}
							break;
						case R.id.navi_settei:
							fragment = new Wid_Settei();
							break;
					}
					// An item id that matches no case leaves fragment at its previous value, and
					// that object is used for the replace.
					fragmentManager.beginTransaction().replace(R.id.content, fragment).commit();
					return true;
				}
			};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The id is stored before super.onCreate whenever any extras exist. If the key is missing,
		// the stored value is INVALID_APPWIDGET_ID, which is 0, the same as Wid_Settei's fallback.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			int AppWidgetId = extras.getInt(
					AppWidgetManager.EXTRA_APPWIDGET_ID,
					AppWidgetManager.INVALID_APPWIDGET_ID);
			SharedPreferences preferences_common = getSharedPreferences("app_common", MODE_PRIVATE);
			SharedPreferences.Editor ed = preferences_common.edit();
			ed.putInt("appwidgetid", AppWidgetId);
			ed.commit();
		}
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		BottomNavigationView navigation = (BottomNavigationView) findViewById(R.id.navigation);
		navigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);
		fragmentManager = getSupportFragmentManager();
		// The area tab is shown first without going through the listener, so no interstitial check
		// runs at startup.
		fragment = new Wid_Chiiki();
		fragmentManager.beginTransaction().replace(R.id.content, fragment).commit();

		// AdMobの初期化
		MobileAds.initialize(this, new OnInitializationCompleteListener() {
			@Override
			public void onInitializationComplete(InitializationStatus initializationStatus) {
			}
		});

		adView = new AdView(this);
		// アドユニットIDの設定
		adView.setAdUnitId("YOUR_BANNER_AD_UNIT_ID");
		// 広告サイズの設定
		adView.setAdSize(AdSize.BANNER);
		// The banner is inserted at index 0 of the ad_view frame, so any children declared there
		// in the layout draw over it.
		adView.setBackgroundColor(Color.WHITE);
		((FrameLayout) findViewById(R.id.ad_view)).addView(adView,0);

		AdRequest adRequest = new AdRequest.Builder().build();

		// 広告をロード
		adView.loadAd(adRequest);
	}
}
