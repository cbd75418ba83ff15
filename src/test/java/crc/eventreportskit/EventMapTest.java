/*
 * Robolectric tests that run the app's root activity against a local test server and check the
 * traffic events drawn on its map and the album that a tap on one opens. Before each test,
 * startApp starts the server as a returning user, grants fine location and builds the activity. It
 * then takes the map from the map fragment's async callback, waits for four event shapes and
 * dismisses the latest dialog. tap turns a LatLng into screen pixels through the map's projection,
 * sends a down and an up touch to the map view, and launches the album that this starts.
 * currentPage and find then dig into the album's ViewPager page for its texts, WebView and
 * RecyclerView.
 */
package crc.eventreportskit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import crc.carsapp.AppTestSupport;
import crc.carsapp.R;
import crc.carsapp.activities.RootActivity;
import crc.carsapp.fragments.MapManagerFragment;
import crc.carsapp.util.EventReportViewHelper;
import crc.carsapp.util.ImageCache;
import crc.stubs.server.Server;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** Traffic events on the map, and an event's details album opened by a marker or line tap. */
@RunWith(RobolectricTestRunner.class)
public class EventMapTest {
    /**
     * Rebuilt by startApp before every test, so no test sees another's activity or its started
     * intents.
     */
    private RootActivity m_activity;
    /**
     * Set only by the getMapAsync callback, so it can still be null while startApp waits;
     * eventShapes checks for that.
     */
    private GoogleMap m_map;

    @Before
    public void startApp() throws Exception {
        // The server comes up before the activity is built, so the four shapes awaited below have
        // data to come from.
        AppTestSupport.startServer();
        Application app = RuntimeEnvironment.getApplication();
        AppTestSupport.returningUser();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        m_activity = Robolectric.buildActivity(RootActivity.class).setup().get();
        ((SupportMapFragment) m_activity.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(map -> m_map = map);
        // Four shapes: three markers and one polyline, as the first test lists them.
        AppTestSupport.settle(() -> eventShapes().size() == 4);
        // Expects a dialog to have been shown by now; getLatestDialog gives null otherwise, and
        // this line throws.
        ShadowDialog.getLatestDialog().dismiss();
    }

    @AfterClass
    public static void stopServer() {
        // Runs once after all tests, while startApp starts the server again before each one, which
        // also undoes the stop inside anAlbumWithoutEventsSaysSoAndCloses.
        Server.stop();
    }

    @Test
    public void eventsShowOnTheMapAndOpenTheirAlbum() throws Exception {
        // Incidents and construction (the fallback of the unavailable closures layer); no winter driving.
        List<String> shapes = new ArrayList<>();
        // eventShapes yields only markers and polylines, so anything that is not a Marker can be
        // cast to Polyline.
        for (Object shape : eventShapes()) {
            shapes.add(shape instanceof Marker ? ((Marker) shape).getPosition().toString() : ((Polyline) shape).getPoints().toString());
        }
        // The order is the map's shape list order. The third entry is the polyline with its two
        // points.
        assertEquals("[lat/lng: (39.7,-104.99), lat/lng: (39.78,-105.0), [lat/lng: (39.77,-105.08), lat/lng: (39.78,-105.0)],"
                + " lat/lng: (39.85,-104.997)]", shapes.toString());
        assertNotNull(ImageCache.getSharedInstance().getImage("/eventIcons/crash-delay.png"));

        // The position of the first marker, so the tap lands on its icon.
        Activity album = tap(new LatLng(39.7, -104.99));
        assertEquals("Crash on I-25 northbound", currentPageTexts(album).get(0));
        String html = shadowOf(currentPageWebView(album)).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("Google reported a 12 minute delay northbound."));
        assertTrue(html.contains("<p>Crash on I-25 northbound at 6th Avenue. Right lane closed.</p>"));
        // (?s) lets .* run across line breaks in the HTML.
        assertTrue(html.matches("(?s).*Last updated today at .* by <a href=\"http://localhost:8511/pages/agency\">Sample Department of"
                + " Transportation</a>.*"));
        assertEquals(1, find(currentPage(album), RecyclerView.class).getAdapter().getItemCount()); // camera 101 nearby
        // The first album is finished before the second tap.
        album.finish();

        // The midpoint of the polyline from (39.77, -105.08) to (39.78, -105.0): (39.77+39.78)/2 =
        // 39.775 and (-105.08-105.0)/2 = -105.04.
        album = tap(new LatLng(39.775, -105.04));
        assertEquals("Road work on I-70", currentPageTexts(album).get(0));
    }

    @Test
    public void anAlbumWithoutEventsSaysSoAndCloses() throws Exception {
        // Stopped after setup has drawn the events, so only the album's report fetch fails.
        Server.stop();
        Activity album = tap(new LatLng(39.7, -104.99));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog's title, message and button, in view order.
        assertEquals("[Cannot load reports, The event reports could not be loaded. Please try again., OK]",
                AppTestSupport.visibleTexts(dialog.getWindow().getDecorView()).toString());
        // button1 is the dialog's positive button.
        dialog.findViewById(android.R.id.button1).performClick();
        AppTestSupport.settle(200);
        assertTrue(album.isFinishing());
    }

    // A tap while the cameras are still loading opens the album once.
    @Test
    public void aTapWhileTheCamerasLoadOpensOneAlbum() throws Exception {
        // The map fragment's m_cameraCollection is cleared through reflection, so the tap arrives
        // while that collection is unset.
        ReflectionHelpers.setField(m_activity.getSupportFragmentManager().findFragmentById(R.id.map), "m_cameraCollection", null);
        tap(new LatLng(39.7, -104.99));
        AppTestSupport.settle(1000);
        // After the tap's own album was launched, any second start would be returned here.
        assertNull(shadowOf(m_activity).getNextStartedActivity());
    }

    // An event over two areas: its album draws each area as a polygon of its own.
    @Test
    public void eachAreaOfAnEventIsItsOwnPolygonInTheAlbum() throws Exception {
        AppTestSupport.startServerWithAnEventOfTwoAreas();
        ((MapManagerFragment) m_activity.getSupportFragmentManager().findFragmentById(R.id.map)).updateMapOverlays(false);
        // Two shapes more than at startup, once the new event is drawn.
        assertTrue(AppTestSupport.settle(() -> eventShapes().size() == 6));
        Activity album = tap(new LatLng(39.74, -104.99));
        assertEquals("Road work in two areas", currentPageTexts(album).get(0));
        // Two polygons of five points each, one per area of the event.
        assertEquals(Arrays.asList(5, 5), AppTestSupport.albumPagePolygonSizes(album));
    }

    /** Taps the map at the point and returns the album activity it opens, or null. */
    private Activity tap(LatLng latLng) throws Exception {
        // Uses the current camera and view size, so the pixel matches where the shape was drawn.
        Point point = m_map.getProjection().toScreenLocation(latLng);
        View view = m_activity.getSupportFragmentManager().findFragmentById(R.id.map).getView();
        // A busy machine can hold the fetches past one settle: the user taps again.
        for (int attempt = 0; attempt < 2 && shadowOf(m_activity).peekNextStartedActivity() == null; attempt++) {
            long now = SystemClock.uptimeMillis();
            view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, point.x, point.y, 0));
            // Same point, 50 ms after the down, so the pair reads as a tap.
            view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, point.x, point.y, 0));
            AppTestSupport.settle(() -> shadowOf(m_activity).peekNextStartedActivity() != null);
        }
        Activity album = AppTestSupport.launchNextStarted(m_activity);
        ViewPager pager = album.findViewById(R.id.album_view_pager);
        // Waits for either an empty pager (the failed-load case) or a page whose WebView exists,
        // so callers can read it at once.
        AppTestSupport.settle(() -> pager.getAdapter().getCount() == 0 || currentPageWebView(album) != null);
        return album;
    }

    private static View currentPage(Activity album) {
        ViewPager pager = album.findViewById(R.id.album_view_pager);
        // The cast assumes the pager's pages are support fragments.
        return ((androidx.fragment.app.Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem())).getView();
    }

    private static List<String> currentPageTexts(Activity album) {
        return AppTestSupport.visibleTexts(currentPage(album));
    }

    private static WebView currentPageWebView(Activity album) {
        return find(currentPage(album), WebView.class);
    }

    /**
     * Depth-first in child order; it returns the view itself if it matches, the first match below
     * it otherwise, and null if there is none.
     */
    private static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The event markers (above the event z-index base) and the lines on the map. */
    private List<Object> eventShapes() {
        List<Object> shapes = new ArrayList<>();
        if (m_map != null) {
            for (Object shape : AppTestSupport.mapShapes(m_map)) {
                // && binds tighter than ||, so polylines count whatever their z-index, while
                // markers need to be visible and at z-index 100 or above.
                if (shape instanceof Marker && ((Marker) shape).isVisible() && ((Marker) shape).getZIndex() >= 100 || shape instanceof Polyline) {
                    shapes.add(shape);
                }
            }
        }
        return shapes;
    }

    @Test
    public void aTimeAtMidnightReadsAsTodayOrYesterday() {
        // Today's midnight in that zone: the Calendar keeps the date and only the time fields are
        // zeroed.
        Calendar midnight = Calendar.getInstance(TimeZone.getTimeZone("America/Denver"));
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        assertEquals("Today at 12:00 AM", EventReportViewHelper.getStringForDate(midnight.getTimeInMillis(), "America/Denver", true, false));
        // 24 hours earlier falls on the day before, which must read as yesterday.
        assertTrue(EventReportViewHelper.getStringForDate(midnight.getTimeInMillis() - 24 * 60 * 60 * 1000L, "America/Denver", true, false).startsWith("Yesterday, at "));
    }

}
