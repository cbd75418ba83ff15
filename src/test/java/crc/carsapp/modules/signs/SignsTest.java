/*
 * Tests tapping sign markers that the stub server provides on the main map. The server is started
 * before each test and stopped after the class, and each test opens the map with the signs layer
 * and stores the controller in m_app for closeApp to tear down. A tap on an active sign opens the
 * sign album, whose page shows the sign's name and message. A tap on an inactive sign starts no
 * activity, and the marker whose info window is shown is read from the map by reflection to check
 * its title and "not active" snippet.
 */
package crc.carsapp.modules.signs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import crc.carsapp.AppTestSupport;
import crc.carsapp.R;
import crc.carsapp.activities.RootActivity;
import crc.stubs.server.Server;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Sign markers; an active sign opens the sign album, an inactive one its info window. */
@RunWith(RobolectricTestRunner.class)
public class SignsTest {
    private ActivityController<RootActivity> m_app;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.startServer();
    }

    @After
    public void closeApp() {
        // Relies on each test having assigned m_app before it ends.
        m_app.pause().stop().destroy();
    }

    @AfterClass
    public static void tearDown() {
        Server.stop();
    }

    @Test
    public void activeSignTapOpensSignAlbum() throws Exception {
        m_app = AppTestSupport.startOnMap("signs", 2);
        Activity album = AppTestSupport.tapMarker(m_app.get(), 39.69, -104.989);

        assertTrue(album instanceof SignsAlbumActivity);
        // Waits for the album page to load before its views are read.
        AppTestSupport.settle(2000);
        View page = ((SignsAlbumActivity) album).getCurrentItemFragment().getView();
        assertEquals("I-25 NB at Alameda", ((TextView) page.findViewById(R.id.album_view_title)).getText().toString());
        // The sign's message lines are joined with newlines, and only its start is compared.
        assertTrue(((TextView) page.findViewById(R.id.sign_text)).getText().toString().startsWith("CRASH AT 6TH AVE\nRIGHT LANE CLOSED"));
    }

    @Test
    public void inactiveSignTapShowsItsInfoWindowOnly() throws Exception {
        m_app = AppTestSupport.startOnMap("signs", 1);
        assertEquals(null, AppTestSupport.tapMarker(m_app.get(), 39.772, -105.11));

        GoogleMap map = AppTestSupport.mainMap(m_app.get());
        // The map keeps the marker whose info window is open in a private field, so reflection is
        // needed to read it.
        Field shown = GoogleMap.class.getDeclaredField("m_infoWindowMarker");
        shown.setAccessible(true);
        Marker marker = (Marker) shown.get(map);
        assertEquals("I-70 EB at Kipling", marker.getTitle());
        assertEquals(m_app.get().getString(R.string.sign_not_active), marker.getSnippet());
    }
}
