/*
 * Walks the app from its launcher activity through each activity that the current one starts next,
 * and for every screen prints its class name, its shown texts and those of a showing dialog, then
 * saves a PNG of it. The shared support class does the looper running, activity launching and
 * screen reading; this class only chains those steps, so the walk stops as soon as a screen starts
 * nothing.
 */
package crc.carsapp;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app's start under Robolectric: the replacement server on the sample data, the launcher
 * activity from its launch intent, then each screen the app opens from there, printed and drawn
 * to target/screens/. Run with: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        AppTestSupport.startServer();
        Context context = RuntimeEnvironment.getApplication();
        // The launch intent comes from the app's own launcher declaration, so the walk begins
        // wherever the app says it begins.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        // The loop ends when launchNextStarted returns null: the screen started no activity, or
        // only an intent without a component.
        for (int screen = 1; activity != null; screen++) {
            // Two seconds of looper time lets server calls and map setup finish before the screen
            // is read.
            AppTestSupport.settle(2000);
            View root = activity.getWindow().getDecorView();
            System.out.println("== Screen " + screen + ": " + activity.getClass().getSimpleName());
            for (String text : AppTestSupport.visibleTexts(root)) {
                System.out.println("   " + text);
            }
            // Only the latest dialog is checked, so an older dialog still showing underneath is
            // not printed.
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                System.out.println("   -- dialog:");
                for (String text : AppTestSupport.visibleTexts(dialog.getWindow().getDecorView())) {
                    System.out.println("   " + text);
                }
            }
            File png = new File("target/screens/screen-" + screen + ".png");
            // A decor view not yet laid out is drawn into a 480 by 800 bitmap.
            AppTestSupport.screenshot(root, png);
            System.out.println("   (screenshot: " + png + ")");
            activity = AppTestSupport.launchNextStarted(activity);
        }
    }
}
