/*
 * Robolectric test of the disclaimer shown at start-up once onboarding is marked done. It checks
 * that the disclaimer dialog cannot be cancelled and shows fixed texts, then accepts it. It then
 * checks that the acceptance time was stored in preferences and that a travel mode choice follows.
 * One stub server serves the whole class: it is started once before the tests and stopped once
 * after them.
 */
package crc.carsapp.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import crc.carsapp.AppTestSupport;
import crc.carsapp.activities.RootActivity;
import crc.stubs.server.Server;

import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Accepting the disclaimer after the onboarding. */
@RunWith(RobolectricTestRunner.class)
public class DisclaimerTest {
    @BeforeClass
    public static void startServer() throws Exception {
        // Started once per class, so every test here shares the same server.
        AppTestSupport.startServer();
    }

    @AfterClass
    public static void stopServer() {
        Server.stop();
    }

    @Test
    public void acceptTheDisclaimer() {
        // The onboarding flag is written before the activity is built, so the activity sees a
        // returning user from its first setup step.
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("CARSAPPPrefs", Context.MODE_PRIVATE);
        prefs.edit().putBoolean("UserDidOnboarding", true).commit();
        RootActivity root = Robolectric.buildActivity(RootActivity.class).setup().get();
        AppTestSupport.settle(500);
        // The cast fails if a fragment with this tag is not a DisclaimerDialogFragment, and the
        // next line throws if no fragment was added under the tag.
        DisclaimerDialogFragment disclaimer = (DisclaimerDialogFragment) root.getSupportFragmentManager().findFragmentByTag("disclaimerDialog");
        assertFalse(disclaimer.isCancelable());
        AlertDialog dialog = (AlertDialog) disclaimer.getDialog();
        // The expected list is title, message and button, in the order visibleTexts returns them.
        assertEquals(Arrays.asList("Disclaimer", "Do not use this app while driving. Road conditions can change quickly; "
                + "the information shown may not be complete or current.", "I agree"),
                AppTestSupport.visibleTexts(dialog.getWindow().getDecorView()));

        // The stored time must fall between this moment and the check, e.g. before=1000 and
        // now=1300 accept 1150; the default of -1 fails the check when nothing was stored.
        long before = System.currentTimeMillis();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.settle(300);
        long accepted = prefs.getLong("AcceptedDisclaimerDate", -1);
        assertTrue(accepted >= before && accepted <= System.currentTimeMillis());
        // containsAll lets the travel mode dialog show other texts as well; only these three must
        // be present.
        assertTrue(AppTestSupport.visibleTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .containsAll(Arrays.asList("Travel mode", "Driver", "Passenger")));
    }
}
