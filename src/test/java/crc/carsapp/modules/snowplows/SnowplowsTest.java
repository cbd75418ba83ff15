package crc.carsapp.modules.snowplows;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import crc.carsapp.AppTestSupport;
import crc.carsapp.R;
import crc.carsapp.activities.RootActivity;
import crc.carsapp.models.mapLayer.MapLayerModel;
import crc.carsapp.modules.imageWithLocation.ImageWithLocationAlbumActivity;
import crc.carsapp.modules.snowplows.album.PlowLocationPresentationAlbumActivity;
import crc.stubs.server.Server;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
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
import org.robolectric.shadows.ShadowDialog;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/** J12: plow camera and plow location markers open their albums. */
@RunWith(RobolectricTestRunner.class)
public class SnowplowsTest {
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
    public void plowCameraTapOpensImageAlbum() throws Exception {
        startApp("plowCameras", 2);
        AppTestSupport.settle(1500); // the immediate fetch and the poll timer's first fetch replace the markers
        Activity album = tapMarker(39.75, -104.993);

        assertTrue(album instanceof ImageWithLocationAlbumActivity);
        TextView title = ((ImageWithLocationAlbumActivity) album).getCurrentItemFragment().getView().findViewById(R.id.album_view_title);
        assertTrue(title.getText().toString().startsWith("Plow camera I-25: today at "));
    }

    @Test
    public void plowLocationTapOpensAlbumWithPlowDetails() throws Exception {
        startApp("plowLocations", 2);
        AppTestSupport.settle(1500); // the immediate fetch and the poll timer's first fetch replace the markers
        Activity album = tapMarker(39.73, -105.15);

        assertTrue(album instanceof PlowLocationPresentationAlbumActivity);
        assertTrue(AppTestSupport.visibleTexts(album.getWindow().getDecorView()).contains("US 6: Plow Truck: Applying sand material"));
        WebView details = ((PlowLocationPresentationAlbumActivity) album).getCurrentItemFragment().getView().findViewById(R.id.album_webview);
        String html = shadowOf(details).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("A Plow truck is applying sand material.") && html.contains("Total Active Plow Trucks: 1."));
    }

    @Test
    public void turningOnPlowLocationsWithoutPlowsTellsTheUser() throws Exception {
        startServerWith("plows.json", "[]");
        startApp("", 0);
        m_app.get().findViewById(R.id.layer_button).performClick();
        StickyListHeadersListView menu = m_app.get().findViewById(R.id.layer_menu);
        int position = 0;
        while (!((MapLayerModel) menu.getAdapter().getItem(position)).getDisplayName().equals("Plow locations")) {
            position++;
        }
        menu.getWrappedList().performItemClick(null, position, 0);

        assertTrue(AppTestSupport.settle(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && AppTestSupport.visibleTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                        .contains(m_app.get().getString(R.string.no_current_plow_locations_title))));
    }

    /** A fresh replacement server on the sample data with one file's contents replaced. */
    private static void startServerWith(String file, String json) throws Exception {
        File dir = Files.createTempDirectory("data").toFile();
        for (File f : new File("stubs/data").listFiles()) {
            if (f.isFile()) {
                Files.copy(f.toPath(), new File(dir, f.getName()).toPath());
            }
        }
        Files.write(new File(dir, file).toPath(), json.getBytes(StandardCharsets.UTF_8));
        Server.stop();
        Server.start(AppTestSupport.SERVER_PORT, dir);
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

