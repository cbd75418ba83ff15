/*
 * Starts the app with a saved login for an account that the sample server does not have, so the
 * account fetch at start fails. The test then checks that the failure shows up under the crash
 * reporter's log tags with the status and reason. It also checks that no log line anywhere holds
 * the accounts path or uses the plain networking tag.
 */
package crc.carsapp.activities;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;

import crc.carsapp.AppTestSupport;
import crc.stubs.server.Server;

import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** After the start, CrcLogger's reports go to the crash reporter, without black-listed ones. */
@RunWith(RobolectricTestRunner.class)
public class CrashReportingTest {
    @BeforeClass
    public static void startServer() throws Exception {
        AppTestSupport.startServer();
    }

    @AfterClass
    public static void stopServer() {
        Server.stop();
    }

    @Test
    public void reportsGoToCrashlyticsWithoutBlackListedOnes() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        AppTestSupport.returningUser();
        // A login the server no longer knows: the account fetch at start fails, and its error names the URL.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("PublicAcctsAuthToken", "stale")
                .putInt("PublicAcctsAccountID", 7).commit();
        // Clearing the static controller makes the app build a new one that reads the stale login;
        // otherwise one left by an earlier test in the same process could be reused.
        AppTestSupport.clearSharedControllers("SHARED_PUBLIC_ACCOUNTS_CONTROLLER");

        Robolectric.buildActivity(RootActivity.class).setup();
        // The fetch finishes in the background, so the check waits for up to ten seconds.
        assertTrue(AppTestSupport.settle(() -> hasLog("Crashlytics/NetworkingHelper", "(404) No account with id 7.")));
        assertTrue(hasLog("Crashlytics/PublicAccount", "Error retrieving public account. Reason No account with id 7."));
        // Every log line is checked, so the URL is allowed only in no line, and the networking
        // reports must appear only under the prefixed tag.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse(item.msg, item.msg.contains("/accounts"));
            assertFalse(item.msg, item.tag.equals("NetworkingHelper"));
        }
    }

    private static boolean hasLog(String tag, String message) {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(tag);
        // Messages must match exactly, status and reason included.
        return logs.stream().anyMatch(item -> item.msg.equals(message));
    }
}
