/*
 * Tests Wid_Main's frame: which fragment each bottom-navigation item hosts, and the widget id
 * stored from the launching intent. It also covers the video tab's URL with its five-day
 * interstitial spacing, and tabs replaced before their downloads run. current reads the fragment
 * in the content frame, which the tests check against.
 */
package com.talbevo.android.aerosol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WidMainTest extends AppTestBase {
    @Test
    public void startsOnTheAreaTabAndOpensEachTab() {
        Wid_Main activity = launch();
        assertTrue(current(activity) instanceof Wid_Chiiki);
        // Nothing is stored, so the area tab shows its default area.
        assertEquals("東京都", text(activity, R.id.AreaName));

        // The list ends on the area tab again, so going back to a tab that was already opened is
        // covered.
        int[] items = {R.id.navi_sokuhou, R.id.navi_zenkoku, R.id.navi_douga, R.id.navi_settei, R.id.navi_chiiki};
        Class<?>[] tabs = {Wid_Sokuhou.class, Zenkoku.class, Douga.class, Wid_Settei.class, Wid_Chiiki.class};
        for (int i = 0; i < items.length; i++) {
            select(activity, items[i]);
            assertEquals(tabs[i], current(activity).getClass());
        }
    }

    @Test
    public void savesTheIdOfTheWidgetThatOpenedItAndKeepsItWithoutOne() {
        // The id extra goes into app_common, and a later launch without it keeps 7 rather than
        // writing 0 over it.
        launch(new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7));
        assertEquals(7, prefs("app_common").getInt("appwidgetid", 0));
        launch();
        assertEquals(7, prefs("app_common").getInt("appwidgetid", 0));
    }

    @Test
    public void videoTabPlaysThePageAndShowsAnInterstitialAtMostOnceInFiveDays() {
        // Set before the tab opens, so Func.serverUrl swaps the page's scheme and host for this
        // one and keeps the path.
        System.setProperty("aerosol.server", "http://127.0.0.1:8765");
        long now = System.currentTimeMillis();
        Wid_Main activity = openTab(R.id.navi_douga);
        WebView page = activity.findViewById(R.id.DougaView);
        assertEquals("http://127.0.0.1:8765/aerosol/douga.html", shadowOf(page).getLastLoadedUrl());
        // The first visit shows one and saves when the next may show.
        long next = prefs("app_settings").getLong("interstitial_date", 0);
        long fiveDays = 5 * 24 * 60 * 60 * 1000L;
        // The saved time must fall between five days after the start less two hours and five days
        // after the end plus two hours.
        assertTrue(next >= now + fiveDays - 2 * 60 * 60 * 1000L && next <= System.currentTimeMillis() + fiveDays + 2 * 60 * 60 * 1000L);

        // Within those five days the date stays as it is.
        select(activity, R.id.navi_douga);
        assertEquals(next, prefs("app_settings").getLong("interstitial_date", 0));
    }

    @Test
    public void tabsLeftBeforeTheirDownloadsRunDoNotCrashTheApp() {
        // Each tab's downloads wait until the settings tab is shown.
        List<Runnable> downloads = new ArrayList<>();
        // Downloads are queued rather than run, so each tab below is replaced while its own
        // download is still pending.
        ShadowPausedAsyncTask.overrideExecutor(downloads::add);
        Wid_Main activity = Robolectric.buildActivity(Wid_Main.class).setup().get();
        for (Fragment tab : new Fragment[] {new Wid_Sokuhou(), new Zenkoku(), new Chiiki(), new Sokuhou(), new Wid_Settei()}) {
            activity.getSupportFragmentManager().beginTransaction().replace(R.id.content, tab).commitNow();
        }
        // Running them after the last replace delivers results to fragments no longer shown. The
        // test passes if nothing throws and the settings tab is still current.
        downloads.forEach(Runnable::run);
        idle();
        assertTrue(current(activity) instanceof Wid_Settei);
    }

    private static Fragment current(Wid_Main activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content);
    }
}
