/*
 * Robolectric test that taps a weather station marker and checks the album. It checks the first
 * station's name, its air temperature, the two images of a nearby camera and, after a swipe, the
 * second station's high-impact background. The stub server is started before each test and stopped
 * once after the class.
 */
package crc.carsapp.modules.rwis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import crc.carsapp.AppTestSupport;
import crc.carsapp.R;
import crc.carsapp.activities.RootActivity;
import crc.stubs.server.Server;

import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** A weather station marker opens the album of the stations in view. */
@RunWith(RobolectricTestRunner.class)
public class RwisTest {
    /**
     * Assigned by the test and dereferenced in closeApp.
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
    public void stationTapOpensAlbumWithValuesNearbyCameraAndAlerts() throws Exception {
        m_app = AppTestSupport.startOnMap("weatherStations", 2);
        // The tapped position identifies the I-25 at 6th Avenue station.
        Activity album = AppTestSupport.tapMarker(m_app.get(), 39.702, -104.991);

        assertTrue(album instanceof RwisAlbumActivity);
        AppTestSupport.settle(2000);
        View page = ((RwisAlbumActivity) album).getCurrentItemFragment().getView();
        List<String> texts = AppTestSupport.visibleTexts(page);
        assertEquals("I-25: I-25 at 6th Avenue", texts.get(0));
        assertTrue(texts.contains("Air Temperature"));
        // Index 0 is the station name and index 1 its first reading.
        assertEquals("38.3 °F", texts.get(1));
        LinearLayout cameraImages = page.findViewById(R.id.camera_image_view_container);
        // Camera images arrive asynchronously, so the child count is polled rather than read once.
        assertTrue(AppTestSupport.settle(() -> cameraImages.getChildCount() == 2)); // the nearby camera 101's two views

        // The other station in view has an alert: its page is coloured as high impact.
        ViewPager pager = album.findViewById(R.id.album_view_pager);
        assertEquals(2, pager.getAdapter().getCount());
        // With exactly two pages, 1 - current always moves to the other station.
        pager.setCurrentItem(1 - pager.getCurrentItem());
        AppTestSupport.settle(500);
        View alertPage = ((RwisAlbumActivity) album).getCurrentItemFragment().getView();
        assertEquals("US 6: US 6 at Kipling", AppTestSupport.visibleTexts(alertPage).get(0));
        // The cast requires the page background to be a plain ColorDrawable, so the check compares
        // colour values directly.
        assertEquals(ContextCompat.getColor(album, R.color.album_background_high_impact), ((ColorDrawable) alertPage.getBackground()).getColor());
    }
}
