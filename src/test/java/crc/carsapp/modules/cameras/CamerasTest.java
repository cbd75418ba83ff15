package crc.carsapp.modules.cameras;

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

import androidx.viewpager.widget.ViewPager;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import crc.carsapp.AppTestSupport;
import crc.carsapp.R;
import crc.carsapp.activities.RootActivity;
import crc.carsapp.modules.imageWithLocation.ImageWithLocationAlbumActivity;
import crc.stubs.server.Server;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** J10: camera markers and clusters on the map; a camera's tap opens the album of the cameras in view. */
@RunWith(RobolectricTestRunner.class)
public class CamerasTest {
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
    public void cameraTapOpensAlbumOfCamerasInViewThatCyclesViews() throws Exception {
        startApp("cameras", 2);
        Activity album = tapMarker(m -> Math.abs(m.getPosition().latitude - 39.701) < 1e-6
                && Math.abs(m.getPosition().longitude + 104.99) < 1e-6);

        assertTrue(album instanceof ImageWithLocationAlbumActivity);
        ViewPager pager = album.findViewById(R.id.album_view_pager);
        assertEquals(2, pager.getAdapter().getCount());
        TextView title = ((ImageWithLocationAlbumActivity) album).getCurrentItemFragment().getView().findViewById(R.id.album_view_title);
        String first = title.getText().toString();
        assertTrue(first, first.matches("I-25: I-25 at 6th Avenue - I-25 at 6th Avenue (North|South)"));
        assertTrue(AppTestSupport.settle(() -> !title.getText().toString().equals(first)));
    }

    @Test
    public void clusterTapZoomsInOneLevel() throws Exception {
        // Two more cameras next to the sample's three make a cell of five, which the map shows as one cluster.
        ArrayNode cameras = (ArrayNode) new ObjectMapper().readTree(new File("stubs/data/cameras.json"));
        for (int id = 105; id <= 106; id++) {
            ObjectNode camera = cameras.get(0).deepCopy();
            camera.put("id", id);
            ((ObjectNode) camera.get("location")).put("latitude", 39.70 + (id - 104) * 0.01);
            cameras.add(camera);
        }
        File dir = Files.createTempDirectory("data").toFile();
        for (File f : new File("stubs/data").listFiles()) {
            if (f.isFile()) {
                Files.copy(f.toPath(), new File(dir, f.getName()).toPath());
            }
        }
        new ObjectMapper().writeValue(new File(dir, "cameras.json"), cameras);
        Server.stop();
        Server.start(AppTestSupport.SERVER_PORT, dir);
        startApp("cameras", 0);
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) m_app.get().getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        AppTestSupport.settle(1000);
        float zoom = map[0].getCameraPosition().zoom;

        // The cameras' own markers are hidden, so the one marker shown is the cluster.
        assertEquals(null, tapMarker(m -> true));
        assertEquals(zoom + 1, map[0].getCameraPosition().zoom, 0.01);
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

    /** Taps, on the map's view, the middle of a shown marker that matches; returns the activity the app starts. */
    private Activity tapMarker(Predicate<Marker> which) throws Exception {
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
                            && which.test((Marker) shape)) {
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

