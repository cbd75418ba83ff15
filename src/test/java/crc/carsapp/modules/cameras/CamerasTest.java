/*
 * Robolectric tests of camera markers and clusters on the map. The server starts before each test,
 * the app is closed after each test, and the server stops once after the class. One test taps a
 * single camera marker and expects an album of the cameras in view whose title changes over time.
 * The other serves a copy of the stub data with two added cameras, restarts the server on it and
 * expects a tap on the one cluster marker to zoom in one level.
 */
package crc.carsapp.modules.cameras;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.android.gms.maps.GoogleMap;

import crc.carsapp.AppTestSupport;
import crc.carsapp.R;
import crc.carsapp.activities.RootActivity;
import crc.carsapp.modules.imageWithLocation.ImageWithLocationAlbumActivity;
import crc.stubs.server.Server;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Camera markers and clusters on the map; a camera's tap opens the album of the cameras in view. */
@RunWith(RobolectricTestRunner.class)
public class CamerasTest {
    /**
     * Set by each test so closeApp can pause, stop and destroy that activity.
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
    public void cameraTapOpensAlbumOfCamerasInViewThatCyclesViews() throws Exception {
        m_app = AppTestSupport.startOnMap("cameras", 2);
        // The predicate matches a marker within 1e-6 degrees of 39.701, -104.99; adding 104.99 to
        // the negative longitude gives 0 for an exact match.
        Activity album = AppTestSupport.tapMarker(m_app.get(), m -> Math.abs(m.getPosition().latitude - 39.701) < 1e-6
                && Math.abs(m.getPosition().longitude + 104.99) < 1e-6);

        assertTrue(album instanceof ImageWithLocationAlbumActivity);
        ViewPager pager = album.findViewById(R.id.album_view_pager);
        // Two cameras are in view, so the album has two pages.
        assertEquals(2, pager.getAdapter().getCount());
        TextView title = ((ImageWithLocationAlbumActivity) album).getCurrentItemFragment().getView().findViewById(R.id.album_view_title);
        String first = title.getText().toString();
        // Either direction is accepted, and the actual title is the failure message.
        assertTrue(first, first.matches("I-25: I-25 at 6th Avenue - I-25 at 6th Avenue (North|South)"));
        // The test passes once the title changes without any input, which shows that the album
        // cycles through the cameras.
        assertTrue(AppTestSupport.settle(() -> !title.getText().toString().equals(first)));
    }

    @Test
    public void clusterTapZoomsInOneLevel() throws Exception {
        // Two more cameras next to the sample's three make a cell of five, which the map shows as one cluster.
        ArrayNode cameras = (ArrayNode) new ObjectMapper().readTree(new File("stubs/data/cameras.json"));
        for (int id = 105; id <= 106; id++) {
            // deepCopy leaves the first camera unchanged while the copy gets a new id and
            // latitude.
            ObjectNode camera = cameras.get(0).deepCopy();
            camera.put("id", id);
            ((ObjectNode) camera.get("location")).put("latitude", 39.70 + (id - 104) * 0.01);
            cameras.add(camera);
        }
        // Each regular file of the stub data is copied to a new temporary folder, skipping
        // subfolders, and cameras.json is then overwritten there.
        File dir = Files.createTempDirectory("data").toFile();
        for (File f : new File("stubs/data").listFiles()) {
            if (f.isFile()) {
                Files.copy(f.toPath(), new File(dir, f.getName()).toPath());
            }
        }
        new ObjectMapper().writeValue(new File(dir, "cameras.json"), cameras);
        // The running server is stopped and started again on the same port, now serving the
        // temporary folder.
        Server.stop();
        Server.start(AppTestSupport.SERVER_PORT, dir);
        m_app = AppTestSupport.startOnMap("cameras", 0);
        GoogleMap map = AppTestSupport.mainMap(m_app.get());
        AppTestSupport.settle(1000);
        float zoom = map.getCameraPosition().zoom;

        // The cameras' own markers are hidden, so the one marker shown is the cluster.
        assertEquals(null, AppTestSupport.tapMarker(m_app.get(), m -> true));
        // The cluster tap opens no activity, so tapMarker returns null, and the zoom must rise by
        // one level.
        assertEquals(zoom + 1, map.getCameraPosition().zoom, 0.01);
    }
}
