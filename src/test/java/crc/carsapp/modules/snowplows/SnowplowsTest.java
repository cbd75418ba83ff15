/*
 * Tests the two snowplow map layers and the message shown when there are no plows. Each marker
 * test opens the map with one layer, waits for the fetches that replace its markers, taps a marker
 * at known coordinates, and checks the album that tapMarker returns. The last test makes the stub
 * server answer plows.json with an empty list, turns on Plow locations from the layer menu, and
 * waits for the dialog saying there are no current plows. The server is started before each test
 * and stopped after the class; m_app is torn down after each test.
 */
package crc.carsapp.modules.snowplows;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;
import android.widget.TextView;

import crc.carsapp.AppTestSupport;
import crc.carsapp.R;
import crc.carsapp.activities.RootActivity;
import crc.carsapp.models.mapLayer.MapLayerModel;
import crc.carsapp.modules.imageWithLocation.ImageWithLocationAlbumActivity;
import crc.carsapp.modules.snowplows.album.PlowLocationPresentationAlbumActivity;
import crc.stubs.server.Server;


import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/** Plow camera and plow location markers open their albums. */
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
        m_app = AppTestSupport.startOnMap("plowCameras", 2);
        AppTestSupport.settle(1500); // the immediate fetch and the poll timer's first fetch replace the markers
        Activity album = AppTestSupport.tapMarker(m_app.get(), 39.75, -104.993);

        assertTrue(album instanceof ImageWithLocationAlbumActivity);
        TextView title = ((ImageWithLocationAlbumActivity) album).getCurrentItemFragment().getView().findViewById(R.id.album_view_title);
        // The title begins with the camera name and a "today at" time; only that fixed prefix is
        // compared.
        assertTrue(title.getText().toString().startsWith("Plow camera I-25: today at "));
    }

    @Test
    public void plowLocationTapOpensAlbumWithPlowDetails() throws Exception {
        m_app = AppTestSupport.startOnMap("plowLocations", 2);
        AppTestSupport.settle(1500); // the immediate fetch and the poll timer's first fetch replace the markers
        Activity album = AppTestSupport.tapMarker(m_app.get(), 39.73, -105.15);

        assertTrue(album instanceof PlowLocationPresentationAlbumActivity);
        assertTrue(AppTestSupport.visibleTexts(album.getWindow().getDecorView()).contains("US 6: Plow Truck: Applying sand material"));
        // The details page is HTML loaded into a WebView, and its text is read from the last
        // loadDataWithBaseURL call.
        WebView details = ((PlowLocationPresentationAlbumActivity) album).getCurrentItemFragment().getView().findViewById(R.id.album_webview);
        String html = shadowOf(details).getLastLoadDataWithBaseURL().data;
        // The HTML is passed as the failure message, so a failed check shows what was actually
        // loaded.
        assertTrue(html, html.contains("A Plow truck is applying sand material.") && html.contains("Total Active Plow Trucks: 1."));
    }

    @Test
    public void turningOnPlowLocationsWithoutPlowsTellsTheUser() throws Exception {
        // Overrides the stub's plows.json with an empty array, so the layer has no plows to show.
        AppTestSupport.startServerWith("plows.json", "[]");
        // Starts on the map without a preselected layer, so the layer is turned on through the
        // menu below.
        m_app = AppTestSupport.startOnMap("", 0);
        m_app.get().findViewById(R.id.layer_button).performClick();
        StickyListHeadersListView menu = m_app.get().findViewById(R.id.layer_menu);
        // Scans the adapter positions until the row named "Plow locations" is found, and that
        // row's position is clicked.
        int position = 0;
        while (!((MapLayerModel) menu.getAdapter().getItem(position)).getDisplayName().equals("Plow locations")) {
            position++;
        }
        // The click goes to the list wrapped inside the sticky-header view.
        menu.getWrappedList().performItemClick(null, position, 0);

        // settle with a condition returns whether it became true; the dialog must exist, be
        // showing and contain the no-plows title.
        assertTrue(AppTestSupport.settle(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && AppTestSupport.visibleTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                        .contains(m_app.get().getString(R.string.no_current_plow_locations_title))));
    }
}
