/*
 * Robolectric tests that open the map on the rest-area layer and check what its markers lead to:
 * the album pages with status and driving distance, and distinct status icons. setUp starts the
 * stub server before each test. Each test assigns m_app, and closeApp winds that activity down
 * after the test; the server is stopped once after the whole class. openAlbumNearThornton grants
 * fine location and simulates a device position before the map starts, so the album can compute a
 * distance.
 */
package crc.carsapp.modules.restAreas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.webkit.WebView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import crc.carsapp.AppTestSupport;
import crc.carsapp.R;
import crc.carsapp.activities.RootActivity;
import crc.stubs.server.Server;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;

/** A rest area marker opens the album of the rest areas in view. */
@RunWith(RobolectricTestRunner.class)
public class RestAreasTest {
    /**
     * Set by every test; closeApp dereferences it, so a test that never assigns it fails in
     * teardown with a NullPointerException.
     */
    private ActivityController<RootActivity> m_app;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.startServer();
    }

    @After
    public void closeApp() {
        // Runs the lifecycle back down so the next test builds a fresh RootActivity.
        m_app.pause().stop().destroy();
    }

    @AfterClass
    public static void tearDown() {
        Server.stop();
    }

    @Test
    public void restAreaTapOpensAlbumWithStatusClosedPageAndDistance() throws Exception {
        // The tap returns the activity the marker started, which may be something other than the
        // album, hence the instanceof check.
        Activity album = openAlbumNearThornton();

        assertTrue(album instanceof RestAreaAlbumActivity);
        AppTestSupport.settle(3000);
        // This view stays in use after the pager moves away and back, which relies on ViewPager's
        // default offscreen limit of one page keeping both of the two fragments alive.
        View page = ((RestAreaAlbumActivity) album).getCurrentItemFragment().getView();
        assertEquals(Arrays.asList("Thornton Rest Area", "OPEN - 12 of 40 Truck Parking Spaces Available", "Open"),
                AppTestSupport.visibleTexts(page));

        ViewPager pager = album.findViewById(R.id.album_view_pager);
        assertEquals(2, pager.getAdapter().getCount());
        // 1 - current swaps index 0 and 1, which only works because the count is asserted to be
        // exactly 2 just above.
        pager.setCurrentItem(1 - pager.getCurrentItem());
        AppTestSupport.settle(500);
        List<String> closed = AppTestSupport.visibleTexts(((RestAreaAlbumActivity) album).getCurrentItemFragment().getView());
        assertEquals(Arrays.asList("Golden Truck Parking", "CLOSED", "CLOSED", "Closed for maintenance"), closed);

        // Shown again, the open rest area's page asks for the driving distance from the user's location.
        pager.setCurrentItem(1 - pager.getCurrentItem());
        WebView info = page.findViewById(R.id.rest_area_info_web_view);
        // The distance reaches the page as a javascript: URL; String.valueOf turns a
        // not-yet-loaded null into "null" so the poll keeps waiting instead of throwing.
        assertTrue(AppTestSupport.settle(() -> String.valueOf(shadowOf(info).getLastLoadedUrl()).startsWith("javascript:updateDistanceUI")));
        assertEquals("javascript:updateDistanceUI(\"6.9 miles\")", shadowOf(info).getLastLoadedUrl());
    }

    @Test
    public void albumFirstPageShowsTheDistanceFromTheUser() throws Exception {
        RestAreaAlbumActivity album = (RestAreaAlbumActivity) openAlbumNearThornton();
        // The album may not have attached its first fragment yet, so this waits before reading its
        // view.
        assertTrue(AppTestSupport.settle(() -> album.getCurrentItemFragment() != null));
        WebView info = album.getCurrentItemFragment().getView().findViewById(R.id.rest_area_info_web_view);
        assertTrue(AppTestSupport.settle(() -> String.valueOf(shadowOf(info).getLastLoadedUrl()).startsWith("javascript:updateDistanceUI")));
        assertEquals("javascript:updateDistanceUI(\"6.9 miles\")", shadowOf(info).getLastLoadedUrl());
    }

    // The open and the closed rest area, facing the same way, each show their own status icon.
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void restAreasFacingTheSameWayShowTheirOwnStatus() {
        // No location is granted here, because only the marker icons are compared.
        m_app = AppTestSupport.startOnMap("restAreas", 0);
        GoogleMap map = AppTestSupport.mainMap(m_app.get());
        // Keyed by latitude, since the two rest areas sit at 39.88 and 39.74; the map is rescanned
        // on each poll, so repeated puts simply overwrite.
        Map<Double, Bitmap> icons = new HashMap<>();
        AppTestSupport.settle(() -> {
            for (Object shape : AppTestSupport.mapShapes(map)) {
                // Markers whose icon is not set yet are skipped until a later poll.
                if (shape instanceof Marker && ((Marker) shape).getIcon() != null) {
                    icons.put(((Marker) shape).getPosition().latitude, ((Marker) shape).getIcon().getBitmap(m_app.get().getResources()));
                }
            }
            // Done once both rest areas have an icon bitmap.
            return icons.size() == 2;
        });
        // sameAs compares pixels, which is why the test needs NATIVE graphics mode: it makes the
        // icons real drawn bitmaps.
        assertFalse(icons.get(39.88).sameAs(icons.get(39.74)));
    }

    /** With location allowed and the device a few miles from Thornton, the map's Thornton rest area marker is tapped. */
    private Activity openAlbumNearThornton() throws Exception {
        // Permission and location are set before the activity starts, so the map screen already
        // finds a position when it starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(39.81);
        here.setLongitude(-105.09);
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        m_app = AppTestSupport.startOnMap("restAreas", 0);
        // 39.88 is the Thornton latitude, the same key the icon test uses for the open rest area.
        return AppTestSupport.tapMarker(m_app.get(), 39.88, -104.996);
    }
}
