/*
 * Robolectric tests of the floodgate messages banner, its new-message badge, the message list and
 * the seen ids kept in the "floodgateMessage" preference. The server starts before each test, the
 * app closes after each test, and the server stops once after the class. One test starts with some
 * ids stored and checks that new messages show the banner and an opaque badge. It then checks that
 * the banner click hides the badge and opens the list, that the same messages on resume leave the
 * badge hidden, and that an unseen id brings the badge back. The other serves an empty message
 * list and expects the stored ids to be cleared and the banner gone.
 */
package crc.carsapp.modules.floodgates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.view.View;

import crc.carsapp.AppTestSupport;
import crc.carsapp.R;
import crc.carsapp.activities.RootActivity;
import crc.stubs.server.Server;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The statewide floodgate messages banner, its badge, the message list and the seen ids. */
@RunWith(RobolectricTestRunner.class)
public class FloodgatesTest {
    /**
     * Set by each test so closeApp can pause, stop and destroy that activity.
     */
    private ActivityController<RootActivity> m_app;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.startServer();
    }

    @After
    public void closeApp() {
        m_app.pause().stop().destroy();
    }

    @AfterClass
    public static void tearDown() {
        Server.stop();
    }

    @Test
    public void bannerOpensMessagesAndSeenIdsAreRemembered() throws Exception {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("CARSAPPPrefs", Context.MODE_PRIVATE);
        AppTestSupport.returningUser();
        // Only id 1 is stored before start, so the served messages contain a new one.
        prefs.edit().putString("floodgateMessage", "[1]").commit();
        m_app = Robolectric.buildActivity(RootActivity.class).setup();
        RootActivity root = m_app.get();

        // The stored ids grow to "[1,2]" once the served messages are known.
        assertTrue(AppTestSupport.settle(() -> "[1,2]".equals(prefs.getString("floodgateMessage", ""))));
        assertEquals(View.VISIBLE, root.findViewById(R.id.tv_alert).getVisibility());
        assertEquals(View.VISIBLE, root.findViewById(R.id.tv_badge).getVisibility());
        // The new-message badge is seen: a solid, opaque shape on the screen.
        View badge = root.findViewById(R.id.tv_badge);
        assertTrue(badge.getGlobalVisibleRect(new Rect()));
        // The unsigned shift keeps only the top byte, the alpha: e.g. 0xFF336699 >>> 24 is 0xFF,
        // fully opaque.
        assertEquals(0xFF, ((GradientDrawable) badge.getBackground()).getColor().getDefaultColor() >>> 24);

        root.findViewById(R.id.rl_notification).performClick();
        // The banner click hides the badge at once, before the messages screen is launched.
        assertEquals(View.GONE, root.findViewById(R.id.tv_badge).getVisibility());
        Activity messages = AppTestSupport.launchNextStarted(root);
        assertTrue(messages instanceof FloodgateActivity);
        // The list must show both messages' texts, among any others.
        List<String> texts = AppTestSupport.visibleTexts(messages.findViewById(R.id.floodgate_list_view));
        assertTrue(texts.contains("Winter storm warning"));
        assertTrue(texts.contains("I-70 will close between Wadsworth and I-25 from 10 PM to 5 AM for road work."));

        // Back on the map, the same messages again are no longer new: the badge stays hidden.
        m_app.pause().resume();
        AppTestSupport.settle(1000);
        assertEquals(View.GONE, root.findViewById(R.id.tv_badge).getVisibility());

        // A message not seen before shows the badge again.
        prefs.edit().putString("floodgateMessage", "[1]").commit();
        m_app.pause().resume();
        // Passes once the badge returns after the next pause and resume.
        assertTrue(AppTestSupport.settle(() -> root.findViewById(R.id.tv_badge).getVisibility() == View.VISIBLE));
    }

    @Test
    public void noMessagesHideTheBannerTextsAndClearTheSeenIds() throws Exception {
        // Each regular file of the stub data is copied to a temporary folder, with floodgates.json
        // replaced by an empty array.
        File dir = Files.createTempDirectory("data").toFile();
        for (File f : new File("stubs/data").listFiles()) {
            if (f.isFile()) {
                Files.copy(f.toPath(), new File(dir, f.getName()).toPath());
            }
        }
        Files.write(new File(dir, "floodgates.json").toPath(), "[]".getBytes(StandardCharsets.UTF_8));
        // The running server is stopped and started again on the same port, serving the copy.
        Server.stop();
        Server.start(AppTestSupport.SERVER_PORT, dir);
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("CARSAPPPrefs", Context.MODE_PRIVATE);
        AppTestSupport.returningUser();
        // Both ids are stored as seen before start, so clearing them is visible.
        prefs.edit().putString("floodgateMessage", "[1,2]").commit();
        m_app = Robolectric.buildActivity(RootActivity.class).setup();

        // The null default keeps a missing key from passing: the stored value must be the empty
        // string.
        assertTrue(AppTestSupport.settle(() -> "".equals(prefs.getString("floodgateMessage", null))));
        // With no messages, the banner text and the badge are both gone.
        assertEquals(View.GONE, m_app.get().findViewById(R.id.tv_alert).getVisibility());
        assertEquals(View.GONE, m_app.get().findViewById(R.id.tv_badge).getVisibility());
        // Nothing of the banner is left on the map.
        assertTrue(AppTestSupport.settle(() -> !m_app.get().findViewById(R.id.rl_notification).getGlobalVisibleRect(new Rect())));
    }
}
