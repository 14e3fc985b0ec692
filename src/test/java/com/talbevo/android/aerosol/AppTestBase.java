package com.talbevo.android.aerosol;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/** What the tests share: downloads run to their end in turn, and the app is started as Android starts it. */
abstract class AppTestBase {
    /**
     * Each AsyncTask runs on the calling thread when executed, so a download has finished before
     * the test reads the screen.
     */
    @Before
    public void runTasksInline() {
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
    }

    /** Back to the build's setting: nothing listens there, so downloads fail. */
    @After
    public void serverDown() {
        // Set after every test because TestServer points the property at its own port, and that
        // server is stopped by then.
        System.setProperty("aerosol.server", "http://127.0.0.1:1");
    }

    static SharedPreferences prefs(String name) {
        // Mode 0 is MODE_PRIVATE.
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, 0);
    }

    static void idle() {
        // Runs the main looper's pending work, such as fragment transactions and posted results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The date that is the given number of days from today, in the given pattern. */
    static String day(int days, String pattern) {
        Calendar calendar = Calendar.getInstance();
        // Adding to DATE rolls over month and year, e.g. one day after Dec 31 gives Jan 1.
        calendar.add(Calendar.DATE, days);
        return new SimpleDateFormat(pattern).format(calendar.getTime());
    }

    /** The weekday of that date as the app shows it, e.g. "(月)". */
    static String weekDay(int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, days);
        // DAY_OF_WEEK runs from 1 (Sunday) to 7, hence the minus one into a string starting with
        // Sunday.
        return "(" + "日月火水木金土".charAt(calendar.get(Calendar.DAY_OF_WEEK) - 1) + ")";
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    /** Wid_Main started from the launcher, or from a widget when the intent carries its id. */
    static Wid_Main launch(Intent intent) {
        // setup() takes the activity through create, start and resume and makes its views visible.
        Wid_Main activity = Robolectric.buildActivity(Wid_Main.class, intent).setup().get();
        idle();
        return activity;
    }

    static Wid_Main launch() {
        return launch(new Intent(Intent.ACTION_MAIN));
    }

    /** Wid_Main with the tab of the given bottom-navigation item chosen. */
    static Wid_Main openTab(int item) {
        Wid_Main activity = launch();
        select(activity, item);
        return activity;
    }

    /** Taps the bottom-navigation item and lets the new tab show. */
    static void select(Wid_Main activity, int item) {
        ((BottomNavigationView) activity.findViewById(R.id.navigation)).setSelectedItemId(item);
        idle();
    }

    /** Wid_Main showing, in its content frame, a fragment that no tab hosts. */
    static Wid_Main host(Fragment fragment) {
        Wid_Main activity = openTab(R.id.navi_douga);
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.content, fragment).commit();
        // Lets the replace take effect before the activity is returned.
        idle();
        return activity;
    }

    /** The report followed by a thousand more stations, past 20000 characters in all. */
    static String padded(String report) {
        StringBuilder text = new StringBuilder(report);
        // Lines are 25 to 27 characters by the digits of i. That gives 10×25 + 90×26 + 900×27 =
        // 26890 characters added.
        for (int i = 0; i < 1000; i++) text.append("Z").append(i).append(",観測所,千代田区千代田1-1-1,,1,0\n");
        return text.toString();
    }
}
