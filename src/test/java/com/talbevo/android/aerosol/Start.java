/*
 * A single test with no asserts. It drives each tab and then each widget, and hands every
 * resulting view to show. show sizes, draws and saves the view and prints what text collects from
 * its view tree. Native graphics mode and the tall screen qualifier let a whole page render into
 * the bitmap.
 */
package com.talbevo.android.aerosol;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The start: does the host's part for the app in Robolectric. It launches Wid_Main as Android
 * would, opens each tab, places one widget of each size, and prints what each shows; a PNG of each
 * goes to target/. Run with -Dtest=Start -Daerosol.server=http://127.0.0.1:8000 (see README).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h1500dp-xhdpi")
public class Start {
    @Test
    public void start() throws IOException {
        // When the property is unset, Func.serverUrl uses the URLs as written.
        System.out.println("aerosol.server = " + System.getProperty("aerosol.server"));
        // Downloads run one at a time, each to its end, before the screen is read.
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        Activity activity = Robolectric.buildActivity(Wid_Main.class).setup().get();
        BottomNavigationView navigation = activity.findViewById(R.id.navigation);
        int[] tabs = {R.id.navi_chiiki, R.id.navi_sokuhou, R.id.navi_zenkoku, R.id.navi_douga, R.id.navi_settei};
        // After a tab is selected, the looper is drained so its fragment is created and filled
        // before the decor view is captured at the window's size.
        for (int tab : tabs) {
            navigation.setSelectedItemId(tab);
            shadowOf(Looper.getMainLooper()).idle();
            View screen = activity.getWindow().getDecorView();
            // The tab's resource entry name, such as navi_chiiki, names its PNG.
            show(activity.getResources().getResourceEntryName(tab), screen, screen.getWidth(), screen.getHeight());
        }

        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(activity));
        // Creating a widget runs its provider's update, and the idle below lets posted work finish
        // before the remote views are read.
        int id1 = widgets.createWidget(Widget_1x1.class, R.layout.widget_1x1);
        int id2 = widgets.createWidget(Widget_2x1.class, R.layout.widget_2x1);
        shadowOf(Looper.getMainLooper()).idle();
        // Widget views have no window, so fixed pixel sizes are given: 160 square, and 320 by 160.
        show("widget_1x1", widgets.getViewFor(id1), 160, 160);
        show("widget_2x1", widgets.getViewFor(id2), 320, 160);
    }

    private static void show(String name, View view, int width, int height) throws IOException {
        // EXACTLY specs force the given size whatever the layout asks for. Measure and layout must
        // come before draw, or the view has no bounds.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // The target/ directory must already exist, since FileOutputStream creates no directories
        // and throws without it.
        try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("==== " + name + " (target/" + name + ".png)\n" + text(view));
    }

    /** The texts that the view shows, a line for each row of views. */
    private static String text(View view) {
        // Hidden and gone views add nothing, and the walk does not enter their children.
        if (view.getVisibility() != View.VISIBLE) return "";
        // Each text is followed by a space so neighbours in a row stay apart. The trim below drops
        // the last one.
        if (view instanceof TextView) return ((TextView) view).getText() + " ";
        if (!(view instanceof ViewGroup)) return "";
        StringBuilder out = new StringBuilder();
        ViewGroup group = (ViewGroup) view;
        for (int i = 0; i < group.getChildCount(); i++) out.append(text(group.getChildAt(i)));
        // A line ends only after a horizontal LinearLayout that held some text. Vertical groups
        // pass their children's lines through unchanged.
        boolean row = view instanceof LinearLayout && ((LinearLayout) view).getOrientation() == LinearLayout.HORIZONTAL;
        return row && out.length() > 0 ? out.toString().trim() + "\n" : out.toString();
    }
}
