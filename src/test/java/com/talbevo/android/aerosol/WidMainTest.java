package com.talbevo.android.aerosol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class WidMainTest {
    @Before
    public void runTasksInline() {
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
    }

    @Test
    public void startsOnTheAreaTabAndOpensEachTab() {
        Wid_Main activity = Robolectric.buildActivity(Wid_Main.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(current(activity) instanceof Wid_Chiiki);
        assertEquals("東京都", ((TextView) activity.findViewById(R.id.AreaName)).getText().toString());

        BottomNavigationView navigation = activity.findViewById(R.id.navigation);
        int[] items = {R.id.navi_sokuhou, R.id.navi_zenkoku, R.id.navi_douga, R.id.navi_settei, R.id.navi_chiiki};
        Class<?>[] tabs = {Wid_Sokuhou.class, Zenkoku.class, Douga.class, Wid_Settei.class, Wid_Chiiki.class};
        for (int i = 0; i < items.length; i++) {
            navigation.setSelectedItemId(items[i]);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(tabs[i], current(activity).getClass());
        }
    }

    private static Fragment current(Wid_Main activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content);
    }
}
