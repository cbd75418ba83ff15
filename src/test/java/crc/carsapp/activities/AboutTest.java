/*
 * Opens settings from the main screen, taps the two about entries, and checks the HTML each one
 * loads into its WebView. Each about screen is launched by hand from the intent its entry started,
 * so the checks read the page data handed to the WebView and do not render the page.
 */
package crc.carsapp.activities;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.preference.Preference;
import android.webkit.WebView;
import android.widget.ListView;

import crc.carsapp.AppTestSupport;
import crc.carsapp.R;
import crc.stubs.server.Server;

import java.time.Year;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** About and About Your 511 from their settings entries. */
@RunWith(RobolectricTestRunner.class)
public class AboutTest {
    @BeforeClass
    public static void startServer() throws Exception {
        AppTestSupport.startServer();
    }

    @AfterClass
    public static void stopServer() {
        Server.stop();
    }

    @Test
    public void readAboutAndAboutYour511() throws Exception {
        AppTestSupport.returningUser();
        ActivityController<RootActivity> rootController = Robolectric.buildActivity(RootActivity.class).setup();
        // The wait lets the dialog that the start shows appear; getChildAt below needs its list
        // laid out.
        AppTestSupport.settle(500);
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Picks the item at position 1 of that dialog's list before settings is opened.
        choices.performItemClick(choices.getChildAt(1), 1, 1);
        rootController.get().findViewById(R.id.settings_btn).performClick();
        // The root is paused and stopped as it would be when settings covers it.
        rootController.pause().stop();
        Activity settings = AppTestSupport.launchNextStarted(rootController.get());

        String about = pageOf(settings, "pref_about");
        assertTrue(about.contains("<p>Version 4.7.9 (20-05-04 08:22)</p>"));
        // The year comes from the clock when the test runs, so the page must put in the current
        // year.
        assertTrue(about.contains("&copy; " + Year.now().getValue()));
        // A leftover "{{" would be a template placeholder that was never filled in.
        assertFalse(about.contains("{{"));
        String aboutYour511 = pageOf(settings, "pref_about_your_511");
        assertTrue(aboutYour511.contains("<h1>About My 511</h1>"));
        assertTrue(aboutYour511.contains("<p>Version 4.7.9 (20-05-04 08:22)</p>"));
        assertFalse(aboutYour511.contains("{{"));
    }

    /** Taps the settings entry and returns the HTML its about screen shows. */
    private static String pageOf(Activity settings, String key) throws Exception {
        ListView list = settings.findViewById(android.R.id.list);
        for (int i = 0; i < list.getCount(); i++) {
            // Entries are found by key, not by position; every list item must be a Preference or
            // the cast fails, and if no key matches, nothing is started and the next step gets
            // null.
            if (key.equals(((Preference) list.getItemAtPosition(i)).getKey())) {
                list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
            }
        }
        Activity about = AppTestSupport.launchNextStarted(settings);
        WebView page = about.findViewById(R.id.about_webview);
        // The last loadData call holds the HTML string itself, not a URL.
        return shadowOf(page).getLastLoadData().data;
    }
}
