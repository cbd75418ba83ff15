/*
 * Walks the first-run onboarding from a fresh start of the app, then its replay from the settings.
 * The root activity starts the onboarding activity. Its tutorial button opens an album of three
 * step pages, each playing a GIF and then offering a replay button. Robolectric does not return an
 * activity's result to its caller by itself, so the test passes each result back by hand. It hands
 * the album's result to the onboarding activity, which shows a reminder dialog, and the
 * onboarding's result to the root. The root then stores the done-onboarding flag and shows its
 * disclaimer. Settings later reopen the onboarding with a homepage meant for replaying.
 */
package crc.carsapp.modules.onboarding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import crc.carsapp.AppTestSupport;
import crc.carsapp.R;
import crc.carsapp.activities.RootActivity;
import crc.stubs.server.Server;

import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

/** The first-run onboarding from the app's start, and its replay from the settings. */
@RunWith(RobolectricTestRunner.class)
public class OnboardingTest {
    /**
     * Started once for the class, since a single test uses the server throughout.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        AppTestSupport.startServer();
    }

    @AfterClass
    public static void stopServer() {
        Server.stop();
    }

    @Test
    public void firstRunOnboardingThenReplayFromSettings() throws Exception {
        // Built on a fresh start without the returning-user step; within the 500 ms settle the
        // root is expected to start the onboarding activity.
        RootActivity root = Robolectric.buildActivity(RootActivity.class).setup().get();
        AppTestSupport.settle(500);
        // The intent is peeked before the activity is launched, because receiveResult later needs
        // this same intent to route the onboarding's result back to the root.
        Intent onboardingIntent = shadowOf(root).peekNextStartedActivity();
        Activity onboarding = AppTestSupport.launchNextStarted(root);
        assertTrue(onboarding instanceof OnboardingActivity);
        assertEquals(Arrays.asList("Welcome to 511", "Start the tutorial",
                "Road reports, cameras and more for your trip. Take the short tutorial or go straight to the map.",
                "Go to the app"), AppTestSupport.visibleTexts(onboarding.findViewById(R.id.onboarding_fragment_container)));

        onboarding.findViewById(R.id.onboarding_homepage_tutorial_button).performClick();
        // Kept for the same reason, to hand the album's result back to the onboarding activity.
        Intent albumIntent = shadowOf(onboarding).peekNextStartedActivity();
        Activity album = AppTestSupport.launchNextStarted(onboarding);
        ViewPager pager = album.findViewById(R.id.onboarding_album_view_pager);
        assertEquals(3, pager.getAdapter().getCount());
        for (int step = 0; step < 3; step++) {
            // Jumps without smooth scrolling; the 200 ms settle then gives the page's fragment
            // time to attach its view.
            pager.setCurrentItem(step, false);
            AppTestSupport.settle(200);
            // Pages are found by their step number, which is 1-based while the pager index is
            // 0-based: index 0 is step 1.
            View page = pageShowing(album, step + 1);
            List<String> texts = AppTestSupport.visibleTexts(page);
            assertEquals("Step " + (step + 1), texts.get(0));
            View replay = page.findViewById(R.id.onboarding_step_replay_btn);
            // The play button starts the step's GIF and shows the tutorial layout; the replay
            // button appears only later, hence the poll.
            page.findViewById(R.id.onboarding_step_play_button).performClick();
            GifImageView gifView = page.findViewById(R.id.onboarding_tutorial_gif_view);
            assertTrue(((GifDrawable) gifView.getDrawable()).isRunning());
            assertTrue(page.findViewById(R.id.onboarding_tutorial_layout).isShown());
            assertTrue(AppTestSupport.settle(() -> replay.getVisibility() == View.VISIBLE));
            replay.performClick();
            // Replay hides its own button again with INVISIBLE rather than GONE.
            assertEquals(View.INVISIBLE, replay.getVisibility());
        }

        // Only the last page is used to exit.
        pageShowing(album, 3).findViewById(R.id.onboarding_step_exit_btn).performClick();
        assertTrue(album.isFinishing());
        // Delivers the album's result code to the onboarding activity under the album's intent, as
        // the system would.
        shadowOf(onboarding).receiveResult(albumIntent, shadowOf(album).getResultCode(), null);
        AppTestSupport.settle(200);
        // The reminder is taken as the most recently shown dialog.
        AlertDialog reminder = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(AppTestSupport.visibleTexts(reminder.getWindow().getDecorView())
                .contains("You can view the tutorial again from Settings."));
        // Confirming the reminder is what finishes the onboarding activity.
        reminder.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.settle(200);
        assertTrue(onboarding.isFinishing());

        // Passes the onboarding's result on to the root, which reacts by storing the flag and
        // showing the disclaimer.
        shadowOf(root).receiveResult(onboardingIntent, shadowOf(onboarding).getResultCode(), null);
        AppTestSupport.settle(200);
        // The flag is read from the app's named preferences file with false as default, so an
        // absent flag fails the check.
        assertTrue(root.getSharedPreferences("CARSAPPPrefs", Context.MODE_PRIVATE).getBoolean("UserDidOnboarding", false));
        assertNotNull(root.getSupportFragmentManager().findFragmentByTag("disclaimerDialog"));

        // Replay: Settings, its Tutorial entry, then the homepage as seen before.
        root.findViewById(R.id.settings_btn).performClick();
        Activity settings = AppTestSupport.launchNextStarted(root);
        ListView list = settings.findViewById(android.R.id.list);
        // The settings list mixes entries; only a Preference whose key is the onboarding key is
        // clicked.
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i) instanceof android.preference.Preference
                    && "pref_onboarding".equals(((android.preference.Preference) list.getItemAtPosition(i)).getKey())) {
                list.performItemClick(list.getChildAt(i), i, i);
            }
        }
        // Replaying uses the same onboarding activity, but its homepage offers a replay and no
        // welcome text.
        Activity replayed = AppTestSupport.launchNextStarted(settings);
        List<String> texts = AppTestSupport.visibleTexts(replayed.findViewById(R.id.onboarding_fragment_container));
        assertTrue(texts.contains("Replay the tutorial"));
        assertFalse(texts.contains("Welcome to 511"));
        replayed.findViewById(R.id.onboarding_homepage_goto_app_button).performClick();
        assertTrue(replayed.isFinishing());
        // Leaving the replayed homepage by its go-to-app button finishes it with result code 2.
        assertEquals(2, shadowOf(replayed).getResultCode());
    }

    /**
     * Matches each fragment's "onboardingStep" argument against the wanted step; every fragment of
     * the album must carry that argument, and an AssertionError reports a step with no page.
     */
    private static View pageShowing(Activity album, int step) {
        for (Fragment fragment : ((FragmentActivity) album).getSupportFragmentManager().getFragments()) {
            if (((OnboardingStep) fragment.getArguments().getParcelable("onboardingStep")).getStep() == step) {
                return fragment.getView();
            }
        }
        throw new AssertionError("no page of step " + step);
    }
}
