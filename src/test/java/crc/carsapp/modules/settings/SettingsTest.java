/*
 * Robolectric tests that start RootActivity against a stub server, answer its start-up travel-mode
 * dialog, then open the settings screen to check its entries, the travel-mode and keep-screen-on
 * choices, login state and the contact page. The server is started once for the whole class and
 * stopped after the last test. Before each test, returningUser() resets the app to a returning
 * user with a flag in "CARSAPPPrefs" and no shared accounts controller. The helpers find a list
 * row by preference key or dialog choice text, click it, then settle so that the posted work runs
 * before the assertions.
 */
package crc.carsapp.modules.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;

import crc.carsapp.AppTestSupport;
import crc.carsapp.R;
import crc.carsapp.activities.RootActivity;
import crc.carsapp.modules.tellme.TellMeDriverModeAlbumActivity;
import crc.carsapp.modules.tellme.TellMeSessionService;
import crc.stubs.server.Server;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Travel mode, the settings screen, keep the screen on, contact the agency. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * The Robolectric application, fetched again before each test; its shadow records started
     * services and granted permissions, and it backs the default shared preferences read by
     * travelModeSetting().
     */
    private Application m_app;

    @BeforeClass
    public static void startServer() throws Exception {
        // Runs once per class, so every test here talks to the same stub server.
        AppTestSupport.startServer();
    }

    @AfterClass
    public static void stopServer() {
        Server.stop();
    }

    @Before
    public void returningUser() throws Exception {
        m_app = RuntimeEnvironment.getApplication();
        AppTestSupport.returningUser();
        // commit() writes synchronously, so the flag is already stored when RootActivity is built
        // in the test.
        m_app.getSharedPreferences("CARSAPPPrefs", Context.MODE_PRIVATE).edit().putBoolean("HasTellMeRunPreviously", true).commit();
        // A new app process: no accounts controller built by an earlier test.
        AppTestSupport.clearSharedControllers("SHARED_PUBLIC_ACCOUNTS_CONTROLLER");
    }

    @Test
    public void travelModeAtStartAndInSettings() throws Exception {
        // The permission is granted before start-up so that choosing Driver goes straight on
        // instead of showing the location warning checked in
        // driverWithoutLocationPermissionIsWarned.
        shadowOf(m_app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ActivityController<RootActivity> rootController = startRoot();
        RootActivity root = rootController.get();
        chooseInDialog("Driver");
        // Driver is stored as "0" under pref_travelModeSetting; Passenger is checked below as "1".
        assertEquals("0", travelModeSetting());
        // The Driver choice starts both the session service and the driver-mode album activity,
        // and each is read from its shadow queue in turn.
        assertEquals(TellMeSessionService.class.getName(), shadowOf(m_app).getNextStartedService().getComponent().getClassName());
        assertEquals(TellMeDriverModeAlbumActivity.class.getName(), shadowOf(root).getNextStartedActivity().getComponent().getClassName());

        Activity settings = openSettings(rootController);
        // The travel-mode entry in settings reopens the same Driver/Passenger choice, and its
        // summary follows the stored value.
        clickEntry(settings, "pref_travelModeSetting");
        chooseInDialog("Passenger");
        assertEquals("1", travelModeSetting());
        assertTrue(entries(settings).contains("Travel mode: Passenger"));
    }

    @Test
    public void returningDriverKeepsDriverModeAtStart() throws Exception {
        shadowOf(m_app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Prefilling "0" stands for an earlier Driver choice; the start-up dialog still appears
        // and Driver still leads to the album.
        PreferenceManager.getDefaultSharedPreferences(m_app).edit().putString("pref_travelModeSetting", "0").commit();
        RootActivity root = startRoot().get();
        chooseInDialog("Driver");
        assertEquals(TellMeDriverModeAlbumActivity.class.getName(), shadowOf(root).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void driverWithoutLocationPermissionIsWarned() throws Exception {
        // No location permission is granted here, so Driver at start-up warns about location.
        ActivityController<RootActivity> rootController = startRoot();
        chooseInDialog("Driver");
        assertTrue(dialogTexts().contains("Spoken reports need access to your location."));

        Activity settings = openSettings(rootController);
        clickEntry(settings, "pref_travelModeSetting");
        // Switching to Passenger and back to Driver in settings brings up a different dialog from
        // the start-up warning.
        chooseInDialog("Passenger");
        clickEntry(settings, "pref_travelModeSetting");
        chooseInDialog("Driver");
        assertTrue(dialogTexts().contains("Location unavailable"));
    }

    @Test
    public void settingsEntriesLoggedOutAndLoggedIn() throws Exception {
        ActivityController<RootActivity> rootController = startRoot();
        chooseInDialog("Passenger");
        Activity settings = openSettings(rootController);
        // Logged out, the list has ten rows, and the category "Settings" has no summary, so it
        // shows its title alone.
        assertEquals(Arrays.asList("Settings", "Log in to My 511: Save trips and get alerts", "Travel mode: Passenger",
                "Keep the screen on: No", "Spoken reports", "Tutorial", "Contact us", "About 511 and My 511", "About My 511",
                "Version 4.7.9 (20-05-04 08:22)"), entries(settings));
        // The screen's header is the action bar's custom view, and its back button finishes the
        // settings activity.
        View header = settings.getActionBar().getCustomView();
        assertEquals("Settings and My 511", ((TextView) header.findViewById(R.id.public_account_custom_back_header_title)).getText().toString());
        header.findViewById(R.id.public_account_custom_back_button).performClick();
        assertTrue(settings.isFinishing());

        // The auth token's id and accountId are stored under the keys the next start reads, and
        // the entries checked below show it starting logged in.
        JsonNode login = AppTestSupport.createAccount("ann@example.com", "secret123", false).get("authToken");
        PreferenceManager.getDefaultSharedPreferences(m_app).edit().putString("PublicAcctsAuthToken", login.get("id").asText())
                .putInt("PublicAcctsAccountID", login.get("accountId").asInt()).commit();
        // Called directly to reset the app as a new process would, including clearing the accounts
        // controller built during the logged-out run.
        returningUser();
        rootController = startRoot();
        chooseInDialog("Passenger");
        settings = openSettings(rootController);
        List<String> loggedIn = entries(settings);
        assertEquals(Arrays.asList("Settings", "My profile", "My alerts", "Log out", "Travel mode: Passenger"), loggedIn.subList(0, 5));
        // Only the first five rows are compared one by one; the remaining seven are checked only
        // by the total of 12.
        assertEquals(12, loggedIn.size());

        clickEntry(settings, "pref_publicAccounts_logout");
        ListView list = settings.findViewById(android.R.id.list);
        // After logging out, the last row, at index getCount() - 1, is still the version, and it
        // is disabled.
        assertEquals("Version 4.7.9 (20-05-04 08:22)", entries(settings).get(list.getCount() - 1));
        assertFalse(((Preference) list.getItemAtPosition(list.getCount() - 1)).isEnabled());
    }

    @Test
    public void keepScreenOn() throws Exception {
        ActivityController<RootActivity> rootController = startRoot();
        RootActivity root = rootController.get();
        chooseInDialog("Passenger");
        // Masking the window flags with FLAG_KEEP_SCREEN_ON gives 0 while the setting is No.
        assertEquals(0, root.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Activity settings = openSettings(rootController);
        clickEntry(settings, "pref_stayAwakeSetting");
        chooseInDialog("Yes");
        // Closing settings and restarting and resuming the root activity lets it apply the new Yes
        // value before the flag is read again.
        settings.finish();
        rootController.restart().resume();
        assertTrue((root.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    }

    @Test
    public void contactTheAgency() throws Exception {
        ActivityController<RootActivity> rootController = startRoot();
        chooseInDialog("Passenger");
        Activity settings = openSettings(rootController);
        clickEntry(settings, "pref_contact");
        Activity contact = AppTestSupport.launchNextStarted(settings);
        assertTrue(contact instanceof ContactActivity);
        WebView page = contact.findViewById(R.id.contact_web_view);
        // The contact page is loaded from the local stub server rather than from a remote site.
        assertEquals("http://localhost:8511/pages/contact", shadowOf(page).getLastLoadedUrl());
    }

    private static ActivityController<RootActivity> startRoot() {
        // setup() takes the activity through create, start and resume; the settle then lets the
        // start-up travel-mode dialog appear.
        ActivityController<RootActivity> controller = Robolectric.buildActivity(RootActivity.class).setup();
        AppTestSupport.settle(500);
        return controller;
    }

    /** Leaves the map for the settings screen, as the settings button does. */
    private static Activity openSettings(ActivityController<RootActivity> rootController) throws Exception {
        rootController.get().findViewById(R.id.settings_btn).performClick();
        // Pausing and stopping the root activity keeps its lifecycle valid for the later
        // restart().resume() in keepScreenOn.
        rootController.pause().stop();
        return AppTestSupport.launchNextStarted(rootController.get());
    }

    private static void clickEntry(Activity settings, String key) {
        ListView list = settings.findViewById(android.R.id.list);
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            // Only Preference rows carry keys, so rows of any other type are skipped; a key that
            // matches no row ends in the AssertionError below.
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
                AppTestSupport.settle(200);
                return;
            }
        }
        throw new AssertionError("no entry " + key);
    }

    /** The entries' titles and summaries, in the list's order (the screen shows the first of them). */
    private static List<String> entries(Activity settings) {
        ListView list = settings.findViewById(android.R.id.list);
        List<String> entries = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            Preference entry = (Preference) list.getItemAtPosition(i);
            // A row with title "Travel mode" and summary "Passenger" becomes "Travel mode:
            // Passenger"; a null summary leaves just the title.
            entries.add(entry.getTitle() + (entry.getSummary() == null ? "" : ": " + entry.getSummary()));
        }
        return entries;
    }

    private static void chooseInDialog(String entry) {
        // The latest dialog is taken as the one to answer, and each item's toString() is compared
        // with the wanted choice text.
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < list.getCount(); i++) {
            if (entry.equals(list.getItemAtPosition(i).toString())) {
                list.performItemClick(list.getChildAt(i), i, i);
                AppTestSupport.settle(300);
                return;
            }
        }
        throw new AssertionError("no choice " + entry);
    }

    private static List<String> dialogTexts() {
        return AppTestSupport.visibleTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    private String travelModeSetting() {
        // Returns null when no travel mode has ever been stored.
        return PreferenceManager.getDefaultSharedPreferences(m_app).getString("pref_travelModeSetting", null);
    }
}
