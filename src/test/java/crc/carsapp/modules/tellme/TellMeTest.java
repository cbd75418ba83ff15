/*
 * Robolectric tests that drive TellMe end to end: they open the root map screen, press the TellMe
 * button or choose Driver at startup, then build TellMeSessionService by hand from the start
 * request the app recorded. Simulated GPS fixes along a polyline feed the running service, and the
 * shadow speech engine's spoken-text list is compared with the expected announcements. The
 * m_service field is shared: startService sets it, openDriverMode binds through it and tearDown
 * destroys it, so startService must come first. Each test starts the server and sets up a
 * returning user before it runs.
 */
package crc.carsapp.modules.tellme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Polygon;

import crc.carsapp.AppTestSupport;
import crc.carsapp.R;
import crc.carsapp.activities.RootActivity;
import crc.carsapp.adapters.AbstractAlbumPagerAdapter;
import crc.carsapp.modules.tellme.fragments.TellMeServiceResultReceiverFragment;
import crc.stubs.server.Server;

import java.util.ArrayList;
import java.util.Arrays;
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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

/**
 * TellMe (spoken announcements, driver-mode screen, rest-area setting), driving north on
 * I-25 in the sample data.
 */
@RunWith(RobolectricTestRunner.class)
public class TellMeTest {
    /**
     * The application whose shadow records the started and stopped services, granted permissions
     * and bind results within each test.
     */
    private final Application m_app = RuntimeEnvironment.getApplication();
    /**
     * Set only by startService, so it stays null in tests that never start the service.
     */
    private ServiceController<TellMeSessionService> m_service;

    @Before
    public void setUp() throws Exception {
        // Started afresh for every test, because some tests stop it part way through to make
        // report loading fail.
        AppTestSupport.startServer();
        AppTestSupport.returningUser();
    }

    @After
    public void tearDown() {
        // The check skips tests that never started the service, where m_service is still null, and
        // tests that already destroyed it after a stop request.
        if (TellMeSessionService.isCurrentlyRunning()) {
            m_service.destroy();
        }
    }

    @AfterClass
    public static void stopServer() {
        // Runs once after all tests and stops the server the last test left running.
        Server.stop();
    }

    @Test
    public void announcesEventsAndRestAreasAheadThenStops() throws Exception {
        // The permission is granted before the press; without it the button only shows the
        // location-access dialog, as the second test checks.
        shadowOf(m_app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        RootActivity root = startAsPassenger();

        // First use: the explanation, then Start.
        root.findViewById(R.id.tellme_button).performClick();
        AppTestSupport.settle(200);
        // The positive button is Start in the first-use explanation; the other tests skip this
        // dialog through ranBefore.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppTestSupport.settle(200);
        ShadowTextToSpeech tts = startService();
        // The button text takes the active color only once the service is running.
        assertEquals(ContextCompat.getColor(root, R.color.tellme_active_button),
                ((TextView) root.findViewById(R.id.tellme_button_text)).getCurrentTextColor());

        // Heading north on I-25: nothing within the first cone (5 miles), then the crash at 6th Avenue
        // 3 miles ahead, the roadside report near 84th Avenue 1.5 miles ahead, the rest area at mile 226.
        driveTo(39.62);
        driveTo(39.66);
        // The spoken count grows with each new announcement. The first fix gives the no-reports
        // line, this fix brings the crash (2), and 39.83 brings the roadside report (3). At 39.865
        // the rest area adds three lines at once (approach, parking and no more rest areas), for
        // 6.
        assertTrue(AppTestSupport.settle(() -> tts.getSpokenTextList().size() >= 2));
        driveTo(39.83);
        assertTrue(AppTestSupport.settle(() -> tts.getSpokenTextList().size() >= 3));
        driveTo(39.865);
        assertTrue(AppTestSupport.settle(() -> tts.getSpokenTextList().size() >= 6));
        assertEquals(Arrays.asList("There are no reports ahead.",
                "Interstate 25North. 3 miles north. Crash on Interstate 25 northbound at 6th Avenue. Right lane closed.",
                "Interstate 25South. 1.5 miles north. A driver reported a stopped vehicle on the shoulder of Interstate 25.",
                "Approaching rest area near Thornton, 4.6 miles ahead.",
                "12 parking spaces available.",
                "There are no more rest areas ahead."), tts.getSpokenTextList());
        // While the session runs, exactly one knowledge-cone polygon is drawn on the main map.
        assertEquals(1, conePolygons(root).size());

        // A second press requests the stop, which the runner only records. The test destroys the
        // service itself, and that destroy is what shuts the speech engine down and removes the
        // cone.
        root.findViewById(R.id.tellme_button).performClick();
        assertEquals(TellMeSessionService.class.getName(), shadowOf(m_app).getNextStoppedService().getComponent().getClassName());
        m_service.destroy();
        assertTrue(tts.isShutdown());
        assertEquals(0, conePolygons(root).size());
        // 0xFFFFFFFF is opaque white in ARGB, the button text color while TellMe is idle.
        assertEquals(0xFFFFFFFF, ((TextView) root.findViewById(R.id.tellme_button_text)).getCurrentTextColor());
    }

    @Test
    public void refusesWithoutPermissionOrLocationServicesAndSaysWhenReportsFail() throws Exception {
        // ranBefore skips the first-use explanation, so each press here either shows a refusal
        // dialog or starts the service directly.
        ranBefore();
        RootActivity root = startAsPassenger();
        root.findViewById(R.id.tellme_button).performClick();
        // No permission has been granted yet, so this message appears before the location
        // providers are checked.
        assertEquals("Spoken reports need access to your location.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        shadowOf(m_app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager manager = (LocationManager) m_app.getSystemService(Context.LOCATION_SERVICE);
        // Both providers are off, leaving no source of location, and the service is then never
        // requested.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        root.findViewById(R.id.tellme_button).performClick();
        assertEquals("Locations Services must be enabled to use Tell Me features.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertNull(shadowOf(m_app).getNextStartedService());

        // Enabling GPS alone is enough for the press to start the service.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        root.findViewById(R.id.tellme_button).performClick();
        ShadowTextToSpeech tts = startService();
        // Stopping the server after the start makes the first report fetch fail, and that failure
        // is announced instead of any reports.
        Server.stop();
        driveTo(39.83);
        assertTrue(AppTestSupport.settle(() -> tts.getSpokenTextList().size() >= 1));
        assertEquals(Arrays.asList("Reports could not be loaded."), tts.getSpokenTextList());
    }

    @Test
    public void aReportThatFailsToLoadDoesNotSilenceTheNext() throws Exception {
        ranBefore();
        shadowOf(m_app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        RootActivity root = startAsPassenger();
        root.findViewById(R.id.tellme_button).performClick();
        ShadowTextToSpeech tts = startService();
        // This fix happens while the server is still up.
        driveTo(39.62);
        // The crash enters the cone while its report can't be loaded.
        Server.stop();
        driveTo(39.66);
        // The server is restarted before the next fix, so the roadside report at 39.83 loads
        // normally. The second spoken line must be that report, meaning the failed crash report
        // did not keep later reports from being spoken.
        AppTestSupport.startServer();
        driveTo(39.83);
        assertTrue(AppTestSupport.settle(() -> tts.getSpokenTextList().size() >= 2));
        assertTrue(tts.getSpokenTextList().get(1).contains("stopped vehicle"));
    }

    @Test
    public void driverModeShowsTheSpokenReportsAndReturnsToTheMapOrCloses() throws Exception {
        ranBefore();
        // The stay-awake preference is written and committed before the activity is built, so it
        // is already set when the driver screen opens.
        PreferenceManager.getDefaultSharedPreferences(m_app).edit().putString("pref_stayAwakeSetting", "YES").commit();
        shadowOf(m_app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        RootActivity root = Robolectric.buildActivity(RootActivity.class).setup().get();
        AppTestSupport.settle(500);
        // Choosing Driver starts TellMe and opens the driver-mode screen.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        AppTestSupport.settle(200);
        ShadowTextToSpeech tts = startService();
        // The driver screen is started for a result, and the same intent is used later to hand
        // that result back to the root.
        ShadowActivity.IntentForResult opened = shadowOf(root).getNextStartedActivityForResult();
        TellMeDriverModeAlbumActivity driver = openDriverMode(opened);
        View screen = driver.getWindow().getDecorView();
        // "Keep the screen on" set to Yes keeps this screen on too.
        assertTrue((driver.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertTrue(AppTestSupport.visibleTexts(screen).contains(driver.getString(R.string.layout_tellme_instructions)));

        driveTo(39.62);
        driveTo(39.66);
        assertTrue(AppTestSupport.settle(() -> tts.getSpokenTextList().size() >= 2));
        // The label shows the crash with the road abbreviated and a blank line before the
        // description, unlike the spoken form.
        String shown = "I-25 N - 3 miles north\n\nCrash on I-25 northbound at 6th Avenue. Right lane closed.";
        assertEquals(shown, ((TextView) driver.findViewById(R.id.speaking_fragment).findViewById(R.id.large_text_label)).getText().toString());
        // Done speaking: the pager holds the instructions and the announced report.
        driver.findViewById(R.id.album_next_btn).performClick();
        AppTestSupport.settle(200);
        assertTrue(AppTestSupport.visibleTexts(screen).contains(shown));
        assertEquals(View.INVISIBLE, driver.findViewById(R.id.album_next_btn).getVisibility());
        ViewPager pager = driver.findViewById(R.id.album_view_pager);
        ((AbstractAlbumPagerAdapter) pager.getAdapter()).getRegisteredFragment(1).getView().performClick();
        AppTestSupport.settle(200);
        assertEquals(3, tts.getSpokenTextList().size());
        assertEquals(tts.getSpokenTextList().get(1), tts.getLastSpokenText());
        driver.findViewById(R.id.album_previous_btn).performClick();
        AppTestSupport.settle(200);
        assertTrue(AppTestSupport.visibleTexts(screen).contains(driver.getString(R.string.layout_tellme_instructions)));

        driver.findViewById(R.id.tellme_album_map_btn).performClick();
        // The map button returns 102; after receiving it the root keeps the session running and
        // the button active.
        assertEquals(102, shadowOf(driver).getResultCode());
        shadowOf(root).receiveResult(opened.intent, 102, null);
        assertTrue(TellMeSessionService.isCurrentlyRunning());
        assertEquals(ContextCompat.getColor(root, R.color.tellme_active_button),
                ((TextView) root.findViewById(R.id.tellme_button_text)).getCurrentTextColor());

        // Stopped and started again from the map, then closed on the driver-mode screen.
        root.findViewById(R.id.tellme_button).performClick();
        m_service.destroy();
        root.findViewById(R.id.tellme_button).performClick();
        startService();
        opened = shadowOf(root).getNextStartedActivityForResult();
        driver = openDriverMode(opened);
        driver.findViewById(R.id.album_close_btn).performClick();
        // The close button returns 101, after which the root stops the service and the button text
        // returns to white.
        assertEquals(101, shadowOf(driver).getResultCode());
        shadowOf(root).receiveResult(opened.intent, 101, null);
        assertEquals(TellMeSessionService.class.getName(), shadowOf(m_app).getNextStoppedService().getComponent().getClassName());
        assertEquals(0xFFFFFFFF, ((TextView) root.findViewById(R.id.tellme_button_text)).getCurrentTextColor());
    }

    @Test
    public void restAreaAnnouncementsAreSetInTheirSettingsScreen() throws Exception {
        RootActivity root = startAsPassenger();
        root.findViewById(R.id.settings_btn).performClick();
        Activity settings = AppTestSupport.launchNextStarted(root);
        ListView list = settings.findViewById(android.R.id.list);
        // The settings list holds Preference rows. The loop clicks every row whose key matches,
        // and the next started activity is the one that click opened.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Preference && "pref_tellme_restareas_available".equals(((Preference) item).getKey())) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            }
        }
        Activity tellMeSettings = AppTestSupport.launchNextStarted(settings);
        assertTrue(tellMeSettings instanceof TellMeSettingsActivity);
        Switch restAreas = tellMeSettings.findViewById(R.id.tellme_settings_restareas_switch);
        // The rest-area switch starts checked. Clicking it must write false, and because true is
        // the default passed to getBoolean, reading false proves the value was stored.
        assertTrue(restAreas.isChecked());
        restAreas.performClick();
        assertFalse(PreferenceManager.getDefaultSharedPreferences(m_app).getBoolean("pref_tellme_restareas_enabled", true));

        // The back button lives in the action bar's custom view, not in the activity's own layout.
        tellMeSettings.getActionBar().getCustomView().findViewById(R.id.public_account_custom_back_button).performClick();
        assertTrue(tellMeSettings.isFinishing());
    }

    /** A returning user who has accepted the TellMe explanation before. */
    private void ranBefore() {
        // commit writes synchronously, so the flag is in place before any activity reads it.
        m_app.getSharedPreferences("CARSAPPPrefs", Context.MODE_PRIVATE).edit().putBoolean("HasTellMeRunPreviously", true).commit();
    }

    /**
     * Launches the driver-mode screen; as the system would, the bind hands the screen's intent
     * (with its result receiver) to the running service and the service's binder to the screen.
     */
    private TellMeDriverModeAlbumActivity openDriverMode(ShadowActivity.IntentForResult opened) {
        // Fails at once if the root opened a screen other than driver mode.
        assertEquals(TellMeDriverModeAlbumActivity.class.getName(), opened.intent.getComponent().getClassName());
        ActivityController<TellMeDriverModeAlbumActivity> controller =
                Robolectric.buildActivity(TellMeDriverModeAlbumActivity.class, opened.intent).create().start();
        TellMeDriverModeAlbumActivity driver = controller.get();
        // The fragment tagged "RRF_TAG" holds the receiver the service reports through, and it is
        // passed in the bind intent under "receiver".
        ResultReceiver receiver = ((TellMeServiceResultReceiverFragment) driver.getSupportFragmentManager()
                .findFragmentByTag("RRF_TAG")).getResultReceiver();
        Intent bind = new Intent(driver, TellMeSessionService.class).putExtra("receiver", receiver);
        // onBind is called directly on the running service, and its binder is registered for the
        // service's component so the screen's bindService call receives it. This is done before
        // postCreate and resume.
        shadowOf(m_app).setComponentNameAndServiceForBindService(
                new ComponentName(m_app, TellMeSessionService.class), m_service.get().onBind(bind));
        controller.postCreate(null).resume().visible();
        AppTestSupport.settle(300);
        return driver;
    }

    private RootActivity startAsPassenger() {
        RootActivity root = Robolectric.buildActivity(RootActivity.class).setup().get();
        AppTestSupport.settle(500);
        // Item 1 of the startup choice dialog is the passenger choice.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        AppTestSupport.settle(200);
        return root;
    }

    /** What the system does with the start request; then the speech engine reports it is ready and the service connects. */
    private ShadowTextToSpeech startService() {
        // This is the intent the app asked to start; the runner does not create the service on its
        // own.
        Intent intent = shadowOf(m_app).getNextStartedService();
        assertEquals(TellMeSessionService.class.getName(), intent.getComponent().getClassName());
        // startCommand(0, 1) passes no flags and start id 1.
        m_service = Robolectric.buildService(TellMeSessionService.class, intent).create().startCommand(0, 1);
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // The shadow engine never calls its init listener, so success is reported by hand.
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // The service's location client connects a moment later.
        AppTestSupport.settle(100);
        return tts;
    }

    /** A GPS fix on I-25 as the sample routes draw it (south to north). */
    static void driveTo(double latitude) {
        // Points of the road from south to north. A latitude is placed on the first segment whose
        // end lies at or north of it, so it must be at most 39.9 or the loop steps past the last
        // point.
        double[][] road = {{39.6, -104.987}, {39.7, -104.99}, {39.78, -105.0}, {39.9, -104.995}};
        int i = 0;
        while (latitude > road[i + 1][0]) {
            i++;
        }
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        // The longitude is interpolated linearly on that segment. For 39.83 the loop stops at i =
        // 2 (39.78 to 39.9), giving -105.0 + 0.005 * 0.05 / 0.12, about -104.99792; for 39.66, i =
        // 0 gives about -104.9888.
        location.setLongitude(road[i][1] + (road[i + 1][1] - road[i][1]) * (latitude - road[i][0]) / (road[i + 1][0] - road[i][0]));
        location.setAccuracy(5);
        // The fix carries current wall-clock and elapsed-realtime times and a 5 m accuracy, like a
        // fresh GPS reading.
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).simulateLocation(location);
        AppTestSupport.settle(1100);
    }

    /** The knowledge-cone polygons on the main map. */
    static List<Polygon> conePolygons(RootActivity root) {
        List<Polygon> cones = new ArrayList<>();
        // Cones are recognized only by this fill color.
        int color = ContextCompat.getColor(root, R.color.knowledge_cone_color);
        ((com.google.android.gms.maps.SupportMapFragment) root.getSupportFragmentManager().findFragmentById(R.id.map))
                .getMapAsync((GoogleMap map) -> {
                    for (Object shape : AppTestSupport.mapShapes(map)) {
                        if (shape instanceof Polygon && ((Polygon) shape).getFillColor() == color) {
                            cones.add((Polygon) shape);
                        }
                    }
                });
        AppTestSupport.settle(100);
        return cones;
    }
}
