/*
 * Robolectric tests of browsing the map in RootActivity. Each test calls start, which builds the
 * activity, takes the GoogleMap from the map fragment's async callback into m_map, waits and
 * dismisses every dialog shown so far. The server is started and a returning user set before each
 * test, and the server is stopped once after the class. tap sends real touch events to the centre
 * of a view, and setHeight shrinks or restores a layout to stand in for the keyboard. m_controller
 * and m_map are shared between start and the tests, so a test that restarts the activity must call
 * start again.
 */
package crc.carsapp.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import crc.carsapp.AppTestSupport;
import crc.carsapp.R;
import crc.carsapp.activities.RootActivity;
import crc.stubs.server.Server;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Browsing the map: default and saved camera, zoom buttons, scale text, fading buttons, keyboard alert. */
@RunWith(RobolectricTestRunner.class)
public class MapBrowseTest {
    /**
     * The application object whose preferences the keyboard test reads.
     */
    private final Application m_app = RuntimeEnvironment.getApplication();
    /**
     * Holds the controller from the latest start call, so a test can drive pause, stop and destroy
     * on that same activity.
     */
    private ActivityController<RootActivity> m_controller;
    /**
     * Set only from the getMapAsync callback in start, so it stays null until that callback runs.
     */
    private GoogleMap m_map;

    @Before
    public void returningUser() throws Exception {
        AppTestSupport.startServer();
        AppTestSupport.returningUser();
    }

    @AfterClass
    public static void stopServer() {
        Server.stop();
    }

    @Test
    public void zoomScaleFadeAndTheSavedCamera() {
        RootActivity activity = start();
        LatLngBounds shown = m_map.getProjection().getVisibleRegion().latLngBounds;
        // The default camera must cover both corner points, so neither edge of the region may be
        // cut off.
        assertTrue(shown.contains(new LatLng(39.0, -105.3)) && shown.contains(new LatLng(40.0, -104.6)));
        TextView scale = activity.findViewById(R.id.map_scale_view);
        String firstScale = scale.getText().toString();
        float zoom = m_map.getCameraPosition().zoom;

        activity.findViewById(R.id.map_zoom_in_btn).performClick();
        AppTestSupport.settle(300);
        // A tap on zoom in raises the zoom by exactly one level within 0.01, e.g. 9.0 becomes
        // 10.0.
        assertEquals(zoom + 1, m_map.getCameraPosition().zoom, 0.01f);
        // The scale reads as digits, one decimal and a unit, e.g. "2.5 mi" or "800.0 ft", and must
        // change with the zoom.
        assertTrue(scale.getText().toString().matches("\\d+\\.\\d (mi|ft)"));
        assertFalse(scale.getText().toString().equals(firstScale));

        // After 5.5 s with no input the zoom button has faded to an alpha of 0.2.
        AppTestSupport.settle(5500);
        assertEquals(0.2f, activity.findViewById(R.id.map_zoom_in_btn).getAlpha(), 0.01f);

        LatLng target = m_map.getCameraPosition().target;
        zoom = m_map.getCameraPosition().zoom;
        // Pausing and stopping, then waiting, comes before destroy so the camera the test expects
        // to be saved is known before the activity goes away.
        m_controller.pause().stop();
        AppTestSupport.settle(300);
        m_controller.destroy();
        // Cleared so the asserts below read the map of the new activity; if its callback never
        // runs, they fail on null rather than reading the old map.
        m_map = null;
        start();
        // The new activity must restore the exact target and, within 0.01, the zoom of the one
        // that was destroyed.
        assertEquals(target, m_map.getCameraPosition().target);
        assertEquals(zoom, m_map.getCameraPosition().zoom, 0.01f);
    }

    @Test
    public void zoomButtonsAndLayerIconsShowBesideTheLegendAndTheAlertsBanner() {
        RootActivity activity = start();
        View legend = activity.findViewById(R.id.legend_layout);
        View banner = activity.findViewById(R.id.rl_notification);
        // Waits until both the legend and the alerts banner are on screen, so the zoom tap below
        // happens with both present.
        assertTrue(AppTestSupport.settle(() -> legend.isShown() && banner.isShown()));
        float zoom = m_map.getCameraPosition().zoom;
        // A real touch, unlike performClick, goes to whatever view lies on top at the button's
        // centre, so a view covering the button would take it and the zoom would not change.
        tap(activity.findViewById(R.id.map_zoom_in_btn));
        assertEquals(zoom + 1, m_map.getCameraPosition().zoom, 0.01f);
        assertTrue(legend.isShown());

        Rect icons = new Rect();
        Rect shownBanner = new Rect();
        assertTrue(activity.findViewById(R.id.selected_layers_icons_container).getGlobalVisibleRect(icons));
        assertTrue(banner.getGlobalVisibleRect(shownBanner));
        // The selected-layer icons and the banner must not overlap anywhere on the screen.
        assertFalse(Rect.intersects(icons, shownBanner));
    }

    @Test
    public void theKeyboardBringsASafetyAlertUntilAcknowledged() {
        RootActivity activity = start();
        View mainLayout = activity.findViewById(R.id.main_layout);
        int fullHeight = mainLayout.getHeight();
        // Shrinking the main layout by 200 px is how this test makes the keyboard appear.
        setHeight(mainLayout, fullHeight - 200);
        Dialog alert = ShadowDialog.getLatestDialog();
        // The alert shows title, message and both buttons, in this order.
        assertEquals("[Safety reminder, Do not type while driving., Hide keyboard, I am not driving]",
                AppTestSupport.visibleTexts(alert.getWindow().getDecorView()).toString());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.footer_buttons).getVisibility());
        // android.R.id.button1 is the AlertDialog's positive button, here the first action listed;
        // the acknowledgement time it stores must be above the default of 0.
        alert.findViewById(android.R.id.button1).performClick();
        AppTestSupport.settle(100);
        assertTrue(m_app.getSharedPreferences("CARSAPPPrefs", Context.MODE_PRIVATE).getLong("KeyboardAlertAck", 0) > 0);

        // With the full height back, the footer buttons return.
        setHeight(mainLayout, fullHeight);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.footer_buttons).getVisibility());
        setHeight(mainLayout, fullHeight - 200);
        // Shrinking again must open no new dialog: the latest dialog is still the one already
        // acknowledged.
        assertEquals(alert, ShadowDialog.getLatestDialog());
    }

    /** A finger's tap on the middle of the view as it lies on the screen. */
    private static void tap(View view) {
        // getLocationInWindow gives the top-left corner in window coordinates; e.g. a 60x60 view
        // at (100, 40) is tapped at (130, 70).
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        // Dispatching to the root view lets the normal hit testing choose which view gets the
        // touch.
        View window = view.getRootView();
        long now = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up event comes 50 ms after the down event at the same point, so the pair reads as
        // one short tap.
        window.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        AppTestSupport.settle(300);
    }

    private static void setHeight(View view, int height) {
        // Changing the layout params does not re-measure the view on its own: requestLayout and
        // the wait let the layout pass run and any listeners react.
        view.getLayoutParams().height = height;
        view.requestLayout();
        AppTestSupport.settle(300);
    }

    private RootActivity start() {
        m_controller = Robolectric.buildActivity(RootActivity.class).setup();
        RootActivity activity = m_controller.get();
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(map -> m_map = map);
        AppTestSupport.settle(1000);
        // Every dialog shown at start-up is dismissed, so no dialog covers the map or becomes the
        // latest dialog a test later reads.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            dialog.dismiss();
        }
        return activity;
    }
}
