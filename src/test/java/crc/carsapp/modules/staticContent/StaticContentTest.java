/*
 * Tests a static layer marker, here a port of entry, and the distance button on its album page. A
 * tap opens the static content album; once the page loads, its first visible text is the place
 * name. Asking for the user's location first, with no permission granted, shows a "Location
 * unavailable" dialog. After granting the permission and simulating a GPS fix, the same call makes
 * the page's WebView run a JavaScript distance update. The server is started before each test and
 * stopped after the class; m_app is torn down after each test.
 */
package crc.carsapp.modules.staticContent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.webkit.WebView;

import crc.carsapp.AppTestSupport;
import crc.carsapp.R;
import crc.carsapp.activities.RootActivity;
import crc.stubs.server.Server;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** A static layer marker opens the album of that layer. */
@RunWith(RobolectricTestRunner.class)
public class StaticContentTest {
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
    public void staticMarkerTapOpensAlbumAndDistanceFromTheUser() throws Exception {
        m_app = AppTestSupport.startOnMap("portsOfEntry", 0);
        Activity album = AppTestSupport.tapMarker(m_app.get(), 39.09, -104.87);

        assertTrue(album instanceof StaticContentAlbumActivity);
        // Waits for the album page to load before its text is read.
        AppTestSupport.settle(2000);
        StaticContentAlbumItemFragment page = (StaticContentAlbumItemFragment) ((StaticContentAlbumActivity) album).getCurrentItemFragment();
        assertEquals("Port of entry I-25 Monument", AppTestSupport.visibleTexts(page.getView()).get(0));

        // The page's "distance from me" button calls Android.requestUserLocation(); without a location the user is told.
        page.requestUserLocation();
        AppTestSupport.settle(500);
        // The dialog's first visible text is its title.
        assertEquals("Location unavailable", AppTestSupport.visibleTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).get(0));

        // With location allowed and known, the same button has the page show the driving distance.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // A GPS fix at 39.5, -104.87, fed to the location manager below so that the page has a
        // known user position.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(39.5);
        here.setLongitude(-104.87);
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        page.requestUserLocation();
        WebView info = page.getView().findViewById(R.id.static_content_webview);
        // String.valueOf turns a still-null URL into "null", so the wait keeps polling instead of
        // failing on null.
        assertTrue(AppTestSupport.settle(() -> String.valueOf(shadowOf(info).getLastLoadedUrl()).startsWith("javascript:updateDistanceUI")));
        // The distance reaches the page as a quoted string argument to updateDistanceUI.
        assertEquals("javascript:updateDistanceUI(\"28.3 miles\")", shadowOf(info).getLastLoadedUrl());
    }
}
