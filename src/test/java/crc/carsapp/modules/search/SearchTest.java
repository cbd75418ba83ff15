/*
 * Robolectric tests of the map's Search screen. It can zoom to a place picked from autocomplete
 * predictions or found by geocoding the current location, and it can choose a roadway that the map
 * then highlights and frames. Before each test, startApp resets the fake geocoder, starts the stub
 * server, grants fine location and builds a fresh RootActivity. Helpers open Search from the
 * footer, drive its views, wait for dialogs and results, and returnToMap passes the finished
 * search's result back to the root so camera and polyline effects can be checked. Geocoder lookups
 * go through the DeviceGeocoder shadow, whose static address list each test controls.
 */
package crc.carsapp.modules.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Polyline;

import crc.carsapp.AppTestSupport;
import crc.carsapp.R;
import crc.carsapp.activities.RootActivity;
import crc.stubs.server.Server;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowListPopupWindow;

/** Zooming the map to a place and finding and highlighting a roadway, from the map's Search button. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SearchTest.DeviceGeocoder.class)
public class SearchTest {
    /**
     * The application, used for strings, the location service and permissions.
     */
    private Application m_app;
    /**
     * Kept so a test can recreate the map screen.
     */
    private ActivityController<RootActivity> m_rootController;
    /**
     * The map screen Search is opened from, and the one that receives its result.
     */
    private RootActivity m_root;

    @Before
    public void startApp() throws Exception {
        // The list is static, so without this reset a previous test's address would leak into the
        // next one; empty means geocoding finds nothing.
        DeviceGeocoder.s_addresses = Collections.emptyList();
        AppTestSupport.startServer();
        m_app = RuntimeEnvironment.getApplication();
        AppTestSupport.returningUser();
        // Granted before the activity is built, so the map screen starts with location allowed.
        shadowOf(m_app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        m_rootController = Robolectric.buildActivity(RootActivity.class).setup();
        m_root = m_rootController.get();
        AppTestSupport.settle(1000);
    }

    @AfterClass
    public static void stopServer() {
        Server.stop();
    }

    @Test
    public void zoomsTheMapToAChosenPlace() throws Exception {
        SearchActivity search = openZoomToPlace();
        AutoCompleteTextView place = typePlace(search, "union");
        // The adapter's first item is the prediction that pickFirst will choose.
        assertEquals("Union Station, Denver, CO, USA", place.getAdapter().getItem(0));
        pickFirst(place);
        // After this the search has finished and the root has handled its result, so the camera
        // reflects the chosen place.
        returnToMap(search);
        CameraPosition camera = map().getCameraPosition();
        assertEquals(39.7527, camera.target.latitude, 0.001);
        assertEquals(-105.0002, camera.target.longitude, 0.001);
    }

    @Test
    public void aPlaceWithoutMatchesDropsThePreviousPlaces() throws Exception {
        AutoCompleteTextView place = typePlace(openZoomToPlace(), "union");
        // Extends the earlier query, so the old predictions are still in the adapter at first.
        place.setText("union zzz");
        // The adapter empties asynchronously once the new query has no matches, so the count is
        // polled.
        assertTrue(AppTestSupport.settle(() -> place.getAdapter().getCount() == 0));
    }

    @Test
    public void aRecreatedMapDoesNotOpenTheSearchAgain() throws Exception {
        openSearch();
        m_rootController.recreate();
        AppTestSupport.settle(500);
        // Null means the recreated map screen started nothing, so Search was not reopened.
        assertNull(shadowOf(m_rootController.get()).getNextStartedActivity());
    }

    @Test
    public void zoomsTheMapToTheCurrentLocationOnceGeocoded() throws Exception {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(39.74);
        here.setLongitude(-104.99);
        shadowOf((LocationManager) m_app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        SearchActivity search = openZoomToPlace();
        // The location is known, but the geocoder still returns the empty list set in startApp.
        search.findViewById(R.id.your511_use_current_location_button).performClick();
        // So this first click ends in the no-current-location-found dialog rather than a zoom.
        assertDialogShows(m_app.getString(R.string.your511_no_current_location_found));

        Address address = new Address(Locale.ENGLISH);
        address.setAddressLine(0, "200 E Colfax Ave, Denver, CO");
        DeviceGeocoder.s_addresses = Collections.singletonList(address);
        // With one address available the second click succeeds and the search finishes.
        search.findViewById(R.id.your511_use_current_location_button).performClick();
        returnToMap(search);
        CameraPosition camera = map().getCameraPosition();
        assertEquals(39.74, camera.target.latitude, 1e-6);
        assertEquals(-104.99, camera.target.longitude, 1e-6);
        // The camera lands exactly on the simulated position at zoom 11.
        assertEquals(11.0f, camera.zoom, 0.0f);
    }

    @Test
    public void alertsWhenNoLocationOrNoPlaceDetails() throws Exception {
        SearchActivity search = openZoomToPlace();
        // No location was simulated in this test, so the click reaches a different alert, the
        // cannot-find-location dialog.
        search.findViewById(R.id.your511_use_current_location_button).performClick();
        assertDialogShows(m_app.getString(R.string.cannot_find_location_title));

        AutoCompleteTextView place = typePlace(search, "golden");
        // Stopping the server makes the place-details lookup fail; startApp starts it again before
        // the next test.
        Server.stop();
        pickFirst(place);
        assertDialogShows(m_app.getString(R.string.cannot_get_place_details_body));
    }

    @Test
    public void highlightsARoadwayChosenFromTheSearchResults() throws Exception {
        SearchActivity search = openChooseRoadway();
        ListView results = searchRoads(search, "I-");
        // Each row contributes two texts, the road name and its report count, so two rows flatten
        // to four strings.
        assertEquals(Arrays.asList("I-25", "2 reports", "I-70", "1 report"), resultTexts(results));
        // Position 1 is I-25, the first result, because row 0 is the list's header.
        results.performItemClick(results.getChildAt(1), 1, 0);
        returnToMap(search);
        // I-25 of stubs/data/routes.json
        assertHighlighted(new LatLng(39.6, -104.987), new LatLng(39.7, -104.99), new LatLng(39.78, -105.0), new LatLng(39.9, -104.995));
    }

    @Test
    public void highlightsAPredefinedRoadwayAndTogglesTheFullList() throws Exception {
        SearchActivity search = openChooseRoadway();
        TextView toggle = search.findViewById(R.id.toggle_results_btn);
        toggle.performClick();
        ListView results = search.findViewById(R.id.search_list_view);
        // Showing all results fills the list asynchronously.
        AppTestSupport.settle(() -> results.getCount() > 1);
        assertEquals(Arrays.asList("I-25", "2 reports", "I-70", "1 report"), resultTexts(results));
        assertEquals(m_app.getString(R.string.search_results_clear_prompt), toggle.getText().toString());
        toggle.performClick();
        AppTestSupport.settle(100);
        // The second toggle clears the rows and flips the prompt back.
        assertEquals(Collections.emptyList(), resultTexts(results));
        assertEquals(m_app.getString(R.string.search_results_show_all_prompt), toggle.getText().toString());

        AdapterView<?> roads = search.findViewById(R.id.predefined_areas_grid);
        // Position 2 of the predefined grid is US 6, as the points below show.
        roads.performItemClick(roads.getChildAt(2), 2, 2);
        returnToMap(search);
        // US 6 of stubs/data/routes.json
        assertHighlighted(new LatLng(39.74, -105.22), new LatLng(39.725, -105.1), new LatLng(39.72, -105.01));
    }

    @Test
    public void alertsWhenNoRoadMatchesAndTakesASingleMatchAtOnce() throws Exception {
        SearchActivity search = openChooseRoadway();
        searchRoads(search, "I-99");
        // An unmatched query shows the no-roads dialog with the query text formatted in.
        assertDialogShows(String.format(m_app.getString(R.string.no_roads_search_message_format), "I-99"));

        searchRoads(search, "I-70");
        // A single match finishes the search at once, without a results list to tap.
        AppTestSupport.settle(search::isFinishing);
        assertEquals(SearchActivity.SearchActivityResultCode.CHOOSE_ROADWAY.getValue(), shadowOf(search).getResultCode());
        assertEquals("I-70", shadowOf(search).getResultIntent().getStringExtra("routeDesignator"));
        // The int extra is read with a default of 0, so a missing extra fails the assertion.
        assertEquals(8, shadowOf(search).getResultIntent().getIntExtra("fips", 0));
    }

    private SearchActivity openSearch() throws Exception {
        ((ViewGroup) m_root.findViewById(R.id.footer_buttons)).getChildAt(0).performClick();
        return (SearchActivity) AppTestSupport.launchNextStarted(m_root);
    }

    private SearchActivity openZoomToPlace() throws Exception {
        SearchActivity search = openSearch();
        search.findViewById(R.id.search_zoom_to_place_button).performClick();
        AppTestSupport.settle(300);
        return search;
    }

    /** With accounts on, the Search page offers "Pick a route" instead, so its own action is used. */
    private SearchActivity openChooseRoadway() throws Exception {
        SearchActivity search = openSearch();
        // These visibility checks pin the accounts-on layout that this helper assumes.
        assertEquals(View.GONE, search.findViewById(R.id.search_choose_roadway_button).getVisibility());
        assertEquals(View.VISIBLE, search.findViewById(R.id.search_pick_route_button).getVisibility());
        // The choose-roadway button is hidden, so the action is invoked directly with its request
        // code.
        search.onSearchActivityAction(SearchActivity.SearchActivityRequestCode.CHOOSE_ROADWAY);
        AppTestSupport.settle(300);
        return search;
    }

    private static AutoCompleteTextView typePlace(SearchActivity search, String text) {
        AutoCompleteTextView place = search.findViewById(R.id.your511_edit_waypoint_edittext);
        place.setText(text);
        // Waits until the autocomplete adapter holds at least one prediction.
        AppTestSupport.settle(() -> place.getAdapter().getCount() > 0);
        return place;
    }

    /** Taps the first prediction in the drop-down (shown here by hand: the test window has no focus). */
    private static void pickFirst(AutoCompleteTextView place) {
        place.showDropDown();
        AppTestSupport.settle(100);
        // The latest popup is the drop-down shown just above.
        ListView list = ShadowListPopupWindow.getLatestListPopupWindow().getListView();
        list.performItemClick(list.getChildAt(0), 0, 0);
        AppTestSupport.settle(500);
    }

    private static ListView searchRoads(SearchActivity search, String text) {
        EditText road = search.findViewById(R.id.search_roadway_edittext);
        road.setText(text);
        road.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The search shows a progress dialog until its results are set.
        AppTestSupport.settle(() -> !ShadowDialog.getLatestDialog().isShowing() || !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        return search.findViewById(R.id.search_list_view);
    }

    /** The texts of the result rows, below the list's header. */
    private static List<String> resultTexts(ListView results) {
        List<String> texts = new ArrayList<>();
        // Starts at 1 to skip the header, and reads only the rows currently laid out as children.
        for (int i = 1; i < results.getChildCount(); i++) {
            texts.addAll(AppTestSupport.visibleTexts(results.getChildAt(i)));
        }
        return texts;
    }

    private static void assertDialogShows(String text) {
        // Waits for a dialog to be showing before reading its texts.
        AppTestSupport.settle(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        // On failure, the message lists every visible text of the dialog.
        assertTrue(AppTestSupport.visibleTexts(dialog.getWindow().getDecorView()).toString(),
                AppTestSupport.visibleTexts(dialog.getWindow().getDecorView()).contains(text));
        dialog.dismiss();
        // Resetting clears the latest dialog, so a later check waits for a new dialog rather than
        // matching this dismissed one.
        ShadowDialog.reset();
    }

    /** Hands the search's result to the map screen, as the system does when the search finishes. */
    private void returnToMap(Activity search) {
        // The result is read only after the search has called finish.
        AppTestSupport.settle(search::isFinishing);
        AppTestSupport.returnResult(m_root, search);
        AppTestSupport.settle(500);
    }

    private GoogleMap map() {
        return AppTestSupport.mainMap(m_root);
    }

    /** The road is drawn as one highlighted line and the map is fitted to it. */
    private void assertHighlighted(LatLng... road) throws Exception {
        int color = ContextCompat.getColor(m_app, R.color.highlighted_road);
        List<Polyline> highlighted = new ArrayList<>();
        // The list is cleared on each poll so repeated scans do not count the same line twice.
        AppTestSupport.settle(() -> {
            highlighted.clear();
            for (Object shape : AppTestSupport.mapShapes(map())) {
                if (shape instanceof Polyline && ((Polyline) shape).getColor() == color) {
                    highlighted.add((Polyline) shape);
                }
            }
            return !highlighted.isEmpty();
        });
        // Exactly one line may carry the highlight colour, so an old highlight left on the map
        // would fail the test.
        assertEquals(1, highlighted.size());
        assertEquals(Arrays.asList(road), highlighted.get(0).getPoints());
        LatLngBounds.Builder bounds = LatLngBounds.builder();
        for (LatLng point : road) {
            bounds.include(point);
        }
        LatLngBounds box = bounds.build();
        // The camera must sit at the centre of the road's bounds; for US 6 that is latitude (39.72
        // + 39.74) / 2 = 39.73 and longitude (-105.22 + -105.01) / 2 = -105.115.
        assertEquals((box.southwest.latitude + box.northeast.latitude) / 2, map().getCameraPosition().target.latitude, 0.001);
        assertEquals((box.southwest.longitude + box.northeast.longitude) / 2, map().getCameraPosition().target.longitude, 0.001);
    }

    /** The device's geocoder (Robolectric's answers only the instance a test holds): the addresses it finds anywhere. */
    @Implements(Geocoder.class)
    public static class DeviceGeocoder {
        /**
         * Static so that tests and the shadow instance the app's Geocoder uses share one list;
         * startApp resets it and single tests replace it.
         */
        static List<Address> s_addresses;

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // Ignores the coordinates and maxResults, so any position gets the same list and an
            // empty list means no address.
            return s_addresses;
        }
    }
}
