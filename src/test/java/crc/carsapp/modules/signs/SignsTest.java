package crc.carsapp.modules.signs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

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

/** J16: sign markers; an active sign opens the sign album, an inactive one its info window. */
@RunWith(RobolectricTestRunner.class)
public class SignsTest {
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
    public void activeSignTapOpensSignAlbum() throws Exception {
        startApp("signs", 2);
        Activity album = tapMarker(39.69, -104.989);

        assertTrue(album instanceof SignsAlbumActivity);
        AppTestSupport.settle(2000);
        View page = ((SignsAlbumActivity) album).getCurrentItemFragment().getView();
        assertEquals("I-25 NB at Alameda", ((TextView) page.findViewById(R.id.album_view_title)).getText().toString());
        assertTrue(((TextView) page.findViewById(R.id.sign_text)).getText().toString().startsWith("CRASH AT 6TH AVE\nRIGHT LANE CLOSED"));
    }

    @Test
    public void inactiveSignTapShowsItsInfoWindowOnly() throws Exception {
        startApp("signs", 1);
        assertEquals(null, tapMarker(39.772, -105.11));

        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) m_app.get().getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        AppTestSupport.settle(() -> map[0] != null);
        Field shown = GoogleMap.class.getDeclaredField("m_infoWindowMarker");
        shown.setAccessible(true);
        Marker marker = (Marker) shown.get(map[0]);
        assertEquals("I-70 EB at Kipling", marker.getTitle());
        assertEquals(m_app.get().getString(R.string.sign_not_active), marker.getSnippet());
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

