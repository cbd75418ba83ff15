package crc.carsapp.modules.rwis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import crc.carsapp.AppTestSupport;
import crc.carsapp.R;
import crc.carsapp.activities.RootActivity;
import crc.stubs.server.Server;

import java.lang.reflect.Field;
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

/** J13: a weather station marker opens the album of the stations in view. */
@RunWith(RobolectricTestRunner.class)
public class RwisTest {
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
        startApp("weatherStations", 2);
        Activity album = tapMarker(39.702, -104.991);

        assertTrue(album instanceof RwisAlbumActivity);
        AppTestSupport.settle(2000);
        View page = ((RwisAlbumActivity) album).getCurrentItemFragment().getView();
        List<String> texts = AppTestSupport.visibleTexts(page);
        assertEquals("I-25: I-25 at 6th Avenue", texts.get(0));
        assertTrue(texts.contains("Air Temperature"));
        assertEquals("38.3 °F", texts.get(1));
        LinearLayout cameraImages = page.findViewById(R.id.camera_image_view_container);
        assertTrue(AppTestSupport.settle(() -> cameraImages.getChildCount() == 2)); // the nearby camera 101's two views

        // The other station in view has an alert: its page is coloured as high impact.
        ViewPager pager = album.findViewById(R.id.album_view_pager);
        assertEquals(2, pager.getAdapter().getCount());
        pager.setCurrentItem(1 - pager.getCurrentItem());
        AppTestSupport.settle(500);
        View alertPage = ((RwisAlbumActivity) album).getCurrentItemFragment().getView();
        assertEquals("US 6: US 6 at Kipling", AppTestSupport.visibleTexts(alertPage).get(0));
        assertEquals(ContextCompat.getColor(album, R.color.album_background_high_impact), ((ColorDrawable) alertPage.getBackground()).getColor());
    }

    /** Starts the app as a returning user with the given layers selected, zoomed in by the zoom button's clicks. */
    private void startApp(String layerIds, int zoomInClicks) {
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences("CARSAPPPrefs", Context.MODE_PRIVATE).edit().putBoolean("UserDidOnboarding", true)
                .putLong("AcceptedDisclaimerDate", System.currentTimeMillis()).commit();
        context.getSharedPreferences("MapLayerCollectionPrefs", Context.MODE_PRIVATE).edit().putString("selectedIds", layerIds).commit();
        m_app = Robolectric.buildActivity(RootActivity.class).setup();
        for (int i = 0; i < zoomInClicks; i++) {
            m_app.get().findViewById(R.id.map_zoom_in_btn).performClick();
        }
        AppTestSupport.settle(1000);
    }

    /** Taps, on the map's view, the middle of the marker shown at the place; returns the activity the app starts. */
    private Activity tapMarker(double latitude, double longitude) throws Exception {
        View view = m_app.get().getSupportFragmentManager().findFragmentById(R.id.map).getView();
        GoogleMap[] map = new GoogleMap[1];
        Marker[] marker = new Marker[1];
        ((SupportMapFragment) m_app.get().getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        Field shapes = GoogleMap.class.getDeclaredField("m_shapes");
        shapes.setAccessible(true);
        assertTrue(AppTestSupport.settle(() -> {
            try {
                for (Object shape : (List<?>) shapes.get(map[0])) {
                    if (shape instanceof Marker && ((Marker) shape).isVisible() && ((Marker) shape).getIcon() != null
                            && Math.abs(((Marker) shape).getPosition().latitude - latitude) < 1e-6
                            && Math.abs(((Marker) shape).getPosition().longitude - longitude) < 1e-6) {
                        marker[0] = (Marker) shape;
                    }
                }
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
            return marker[0] != null;
        }));
        Point point = map[0].getProjection().toScreenLocation(marker[0].getPosition());
        Bitmap icon = marker[0].getIcon().getBitmap(view.getResources());
        float x = point.x + (0.5f - marker[0].getAnchorU()) * icon.getWidth();
        float y = point.y + (0.5f - marker[0].getAnchorV()) * icon.getHeight();
        assertTrue("marker off screen", x >= 0 && y >= 0 && x < view.getWidth() && y < view.getHeight());
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        AppTestSupport.settle(500);
        return AppTestSupport.launchNextStarted(m_app.get());
    }
}

