/*
 * Drives the device location through Robolectric's LocationManager and reads where the main map's
 * camera ends up. Each test starts the root activity, keeps its map in a field, then moves the
 * device and waits until the camera target matches. The tests cover following the user, how a
 * manual zoom stops the following, how the my-location button resumes it, and the permission
 * request, its rationale dialog and the alert when location is missing.
 */
package crc.carsapp.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import androidx.fragment.app.DialogFragment;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import crc.carsapp.AppTestSupport;
import crc.carsapp.R;
import crc.stubs.server.Server;

import java.time.Duration;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** My position on the map, follow-me and the my-location button. */
@RunWith(RobolectricTestRunner.class)
public class LocationTest {
    /**
     * Permissions are granted on this application object, and its location manager is the one that
     * takes simulated fixes.
     */
    private final Application m_app = RuntimeEnvironment.getApplication();
    /**
     * Set by start() or by the test itself; isCentredOn reads it, so it must be set before any
     * check.
     */
    private GoogleMap m_map;

    /**
     * Each test gets a fresh server and returning-user preferences; the server is stopped only
     * once, after the class.
     */
    @Before
    public void returningUser() throws Exception {
        AppTestSupport.startServer();
        AppTestSupport.returningUser();
    }

    @AfterClass
    public static void stopServer() {
        Server.stop();
    }

    @Test
    public void mapFollowsTheUserAndRecentres() {
        // The grant comes before the start so the app can follow the user from its first fix.
        shadowOf(m_app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        moveDevice(39.70, -104.99);
        RootActivity activity = start();
        assertTrue(AppTestSupport.settle(() -> isCentredOn(39.70, -104.99)));
        // The first fix centres the map at zoom 10.
        assertEquals(10f, m_map.getCameraPosition().zoom, 0.01f);
        assertTrue(m_map.isMyLocationEnabled());

        moveDevice(39.75, -105.00);
        assertTrue(AppTestSupport.settle(() -> isCentredOn(39.75, -105.00)));

        // Zooming in by hand stops the following: the fix at 39.80 is not applied, so the camera
        // stays at 39.75 and the zoom is now 11.
        activity.findViewById(R.id.map_zoom_in_btn).performClick();
        moveDevice(39.80, -105.10);
        AppTestSupport.settle(500);
        assertTrue(isCentredOn(39.75, -105.00));
        assertEquals(11f, m_map.getCameraPosition().zoom, 0.01f);

        // The button moves the camera to the latest fix and turns following back on, as the next
        // move shows.
        activity.findViewById(R.id.my_location_btn).performClick();
        assertTrue(AppTestSupport.settle(() -> isCentredOn(39.80, -105.10)));
        moveDevice(39.85, -105.00);
        assertTrue(AppTestSupport.settle(() -> isCentredOn(39.85, -105.00)));
    }

    @Test
    public void mapFollowsTheUserAfterAGrantInTheFirstStartPrompt() {
        ActivityController<RootActivity> app = Robolectric.buildActivity(RootActivity.class).setup();
        m_map = AppTestSupport.mainMap(app.get());
        // The system prompt pauses the app; the user allows location; the app gets the answer and resumes.
        app.pause();
        shadowOf(m_app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // 147 is the request code the app asks with, as the next test checks.
        app.get().onRequestPermissionsResult(147, new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                new int[] {PackageManager.PERMISSION_GRANTED});
        app.resume();

        moveDevice(39.75, -105.00);
        assertTrue(AppTestSupport.settle(() -> isCentredOn(39.75, -105.00)));
    }

    @Test
    public void withoutPermissionTheAppAsksAndAlerts() {
        RootActivity activity = start();
        // Without a grant, the app asks for location at start with request code 147.
        assertEquals(147, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(activity).clearNextStartedActivities();
        // The dialog from the start is dismissed so the alert read next is a new one.
        ShadowDialog.getLatestDialog().dismiss();

        activity.findViewById(R.id.my_location_btn).performClick();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Location unavailable", shadowOf(alert).getTitle().toString());
        assertEquals("511 cannot find your location. Turn on location services and allow 511 to use your location in the app"
                + " settings.", shadowOf(alert).getMessage().toString());
        alert.dismiss();

        // With the rationale flag set, the next start shows the app's own explanation dialog
        // instead of asking straight away.
        shadowOf(m_app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        RootActivity again = start();
        Dialog rationale = ((DialogFragment) again.getSupportFragmentManager().findFragmentByTag("UserMessageDialogFragment")).getDialog();
        assertEquals("[Location access, Allow access to your location to see where you are on the map and to hear reports ahead of"
                + " you., Cancel, OK]", AppTestSupport.visibleTexts(rationale.getWindow().getDecorView()).toString());
        shadowOf(again).clearNextStartedActivities();
        // button1 is the dialog's positive button, here OK; it leads to a new request with the
        // same code.
        rationale.findViewById(android.R.id.button1).performClick();
        AppTestSupport.settle(100);
        assertEquals(147, shadowOf(again).getLastRequestedPermission().requestCode);
    }

    private RootActivity start() {
        RootActivity activity = Robolectric.buildActivity(RootActivity.class).setup().get();
        m_map = AppTestSupport.mainMap(activity);
        return activity;
    }

    /** A new device location, over a second after the last one (the app asks for updates every second). */
    private void moveDevice(double latitude, double longitude) {
        // Idling the looper moves its clock forward and also runs any work that is waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // Both the wall time and the elapsed time are set so that the fix counts as current.
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) m_app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
    }

    private boolean isCentredOn(double latitude, double longitude) {
        LatLng target = m_map.getCameraPosition().target;
        // 1e-6 degrees is far below the 0.05 degree steps between the test's positions.
        return Math.abs(target.latitude - latitude) < 1e-6 && Math.abs(target.longitude - longitude) < 1e-6;
    }
}
