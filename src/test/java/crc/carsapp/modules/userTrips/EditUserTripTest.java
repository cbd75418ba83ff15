/*
 * Robolectric tests for the trip editor opened from the map's search screen. They build trips from
 * typed places, the current location and map long presses, delete and reorder destinations, choose
 * a travel mode, and save a trip after a login. setUp gives each test the same start: geocoder
 * answer reset, server running, a GPS fix simulated, then the root activity built. Tests reach the
 * editor through openSearch and pickRoute and drive it with helpers that tap list rows, pick place
 * predictions, send drag events and long-press the map. DeviceGeocoder's static list answers every
 * reverse-geocoding call, so tests change it between steps.
 */
package crc.carsapp.modules.userTrips;

import static crc.carsapp.AppTestSupport.accountsRequestOk;
import static crc.carsapp.AppTestSupport.clickDialogButton;
import static crc.carsapp.AppTestSupport.screenTexts;
import static crc.carsapp.AppTestSupport.shownDialogTexts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.location.Address;
import android.preference.PreferenceManager;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.content.Intent;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TimePicker;

import com.fasterxml.jackson.databind.JsonNode;

import crc.carsapp.AppTestSupport;
import crc.carsapp.R;
import crc.carsapp.activities.RootActivity;
import crc.stubs.server.Server;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowListPopupWindow;

/**
 * The trip editing jobs from the map's Search button and its "Pick a route", on the
 * replacement server's places and straight-line directions.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = EditUserTripTest.DeviceGeocoder.class)
public class EditUserTripTest {
    /**
     * Used both to create the account and to log in, so the login in createAndSaveTrip matches the
     * account created.
     */
    private static final String EMAIL = "ann@example.com";

    private Application m_app;
    /**
     * Built fresh in setUp for each test; openSearch and the final return in createAndSaveTrip
     * work from it.
     */
    private RootActivity m_root;

    @Before
    public void setUp() throws Exception {
        // The list is static, so it is reset here. editTripOnMap and editDestinationsAsList change
        // it, and the next test would otherwise inherit their value.
        DeviceGeocoder.s_addresses = Collections.singletonList(address("1701 Wynkoop St"));
        AppTestSupport.startServer();
        AppTestSupport.clearSharedControllers("SHARED_PUBLIC_ACCOUNTS_CONTROLLER", "SHARED_USER_TRIPS_CONTROLLER");
        m_app = RuntimeEnvironment.getApplication();
        AppTestSupport.returningUser();
        shadowOf(m_app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The fix is simulated before the root activity is built, so the current location is
        // already known when the editor uses it.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(39.7527);
        here.setLongitude(-105.0002);
        shadowOf((LocationManager) m_app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        m_root = Robolectric.buildActivity(RootActivity.class).setup().get();
        AppTestSupport.settle(1000);
    }

    @AfterClass
    public static void stopServer() {
        Server.stop();
    }

    // Pick a route from the current location to a searched place, preview it, log in when asked,
    // name it and save it; the map screen then opens the trip list.
    @Test
    public void createAndSaveTrip() throws Exception {
        AppTestSupport.createAccount(EMAIL, "secret1", false);
        Activity search = openSearch();
        Activity edit = pickRoute(search);
        // A fresh trip has only the start, A, at the current location; Go stays disabled until a
        // second destination exists.
        assertTrue(screenTexts(edit).containsAll(Arrays.asList("A", "Your location", "Add end point", "New trip")));
        assertFalse(edit.findViewById(R.id.your511_edit_trip_view_go_button).isEnabled());
        addPlace(edit, "airport");
        assertTrue(screenTexts(edit).containsAll(Arrays.asList("B", "Denver International Airport, Denver, CO, USA",
                "Your location to Denver International Airport")));
        // Go previews the route, and the preview offers Save trip and Done.
        edit.findViewById(R.id.your511_edit_trip_view_go_button).performClick();
        AppTestSupport.settle(1000);
        assertTrue(screenTexts(edit).containsAll(Arrays.asList("Save trip", "Done")));

        // Leaving the login screen without logging in leaves the trip unsaved.
        edit.findViewById(R.id.your511_save_this_trip_button).performClick();
        assertTrue(AppTestSupport.settle(() -> shownDialogTexts().contains("Log in to save this trip.")));
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        Activity leftLogin = AppTestSupport.launchNextStarted(edit);
        leftLogin.onBackPressed();
        returnTo(edit, leftLogin);
        assertTrue(AppTestSupport.settle(() -> shownDialogTexts().contains("The trip could not be saved.")));
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);

        edit.findViewById(R.id.your511_save_this_trip_button).performClick();
        assertTrue(AppTestSupport.settle(() -> shownDialogTexts().contains("Log in to save this trip.")));
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        // The second attempt logs in with the account created above. The login screen finishes on
        // success, and its result is returned to the editor, which then goes on with the save.
        Activity login = AppTestSupport.launchNextStarted(edit);
        ((EditText) login.findViewById(R.id.public_account_account_name_text_view)).setText(EMAIL);
        ((EditText) login.findViewById(R.id.public_account_account_password_text_view)).setText("secret1");
        login.findViewById(R.id.public_account_login_or_forgot_button).performClick();
        assertTrue(AppTestSupport.settle(login::isFinishing));
        returnTo(edit, login);

        // The default name in the dialog uses the start's geocoded address, not the "Your
        // location" label.
        assertTrue(AppTestSupport.settle(() -> shownDialogTexts().contains("1701 Wynkoop St to Denver International Airport")));
        // An empty name is refused and the trip stays unsaved, so Save is pressed again to get a
        // second name dialog.
        enterName("");
        assertTrue(AppTestSupport.settle(() -> shownDialogTexts().contains("A trip name is required.")));
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        edit.findViewById(R.id.your511_save_this_trip_button).performClick();
        enterName("To the airport");
        assertTrue(AppTestSupport.settle(edit::isFinishing));
        // The saved trip is read back from the server with the token the login stored on the
        // device. The end point's latitude must match the airport's to within 0.0001.
        JsonNode saved = accountsRequestOk("GET", "/accounts/1/trips?authTokenId=" + tokenOnDevice(), null).get(0);
        assertEquals("To the airport", saved.path("name").asText());
        assertEquals("DRIVING", saved.path("travelMode").asText());
        assertEquals(39.8561, saved.path("legs").get(0).path("endWayPoint").path("lat").asDouble(), 0.0001);

        // Returning the editor's result finishes the search screen, and returning the search
        // screen's result makes the root open the trip list.
        returnTo(search, edit);
        assertTrue(search.isFinishing());
        returnTo(m_root, search);
        Activity trips = AppTestSupport.launchNextStarted(m_root);
        assertTrue(trips instanceof UserTripsActivity);
        assertTrue(AppTestSupport.settle(() -> screenTexts(trips).contains("To the airport")));
    }

    // A trip from "Your location" departs from the address the device's geocoder gives the location.
    @Test
    public void tripFromYourLocationDepartsFromItsAddress() throws Exception {
        Activity edit = pickRoute(openSearch());
        addPlace(edit, "airport");
        edit.findViewById(R.id.your511_edit_trip_view_go_button).performClick();
        AppTestSupport.settle(1000);
        edit.findViewById(R.id.your511_show_directions_button).performClick();
        WebView directions = edit.findViewById(R.id.your511_directions_webview);
        // The WebView content arrives asynchronously, so the test first waits for any "Depart
        // from" text before checking the exact heading.
        assertTrue(AppTestSupport.settle(() -> shadowOf(directions).getLastLoadData() != null
                && shadowOf(directions).getLastLoadData().data.contains("Depart from")));
        // The heading uses the geocoder's first address line for the current location.
        assertTrue(shadowOf(directions).getLastLoadData().data.contains("Depart from 1701 Wynkoop St</h2>"));
    }

    // The destinations as a list: a same-start-and-end trip is refused, a row is changed through
    // place search, one is deleted after confirmation, one is added from the current location, one is
    // dragged to the top.
    @Test
    public void editDestinationsAsList() throws Exception {
        Activity edit = pickRoute(openSearch());
        // This search resolves to a place the editor treats as the same as the start, so it is
        // refused and Go stays disabled.
        addPlace(edit, "union");
        assertTrue(AppTestSupport.settle(() -> shownDialogTexts().contains("The start and the end must be different places.")));
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertFalse(edit.findViewById(R.id.your511_edit_trip_view_go_button).isEnabled());

        ListView list = edit.findViewById(R.id.your511_edit_trip_destinations_list_view);
        // Row 1 is the refused end point; clicking it opens the waypoint editor, where the chosen
        // place replaces it.
        list.performItemClick(list.getChildAt(1), 1, 1);
        AppTestSupport.settle(300);
        choosePlace(edit, "golden");
        assertTrue(screenTexts(edit).contains("Your location to Golden"));
        assertTrue(edit.findViewById(R.id.your511_edit_trip_view_go_button).isEnabled());

        list = edit.findViewById(R.id.your511_edit_trip_destinations_list_view);
        // The left icon of row 0 deletes the start after a confirmation, leaving Golden alone, so
        // Go is disabled again.
        list.getChildAt(0).findViewById(R.id.your511_edit_waypoint_left_icon).performClick();
        assertTrue(AppTestSupport.settle(() -> shownDialogTexts().contains("Delete this destination?")));
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertFalse(screenTexts(edit).contains("Your location"));
        assertFalse(edit.findViewById(R.id.your511_edit_trip_view_go_button).isEnabled());

        // Set again before the current location is added, so it has an address to resolve to.
        DeviceGeocoder.s_addresses = Collections.singletonList(address("1701 Wynkoop St"));
        list = edit.findViewById(R.id.your511_edit_trip_destinations_list_view);
        // The add row is the adapter's last item.
        int add = list.getAdapter().getCount() - 1;
        list.performItemClick(list.getChildAt(add), add, add);
        AppTestSupport.settle(300);
        // Added from the add row, the current location becomes the end, B, after Golden, A.
        edit.findViewById(R.id.your511_use_current_location_button).performClick();
        AppTestSupport.settle(1000);
        assertTrue(screenTexts(edit).containsAll(Arrays.asList("A", "Golden, CO, USA", "B", "Your location", "Golden to Your location")));
        assertTrue(edit.findViewById(R.id.your511_edit_trip_view_go_button).isEnabled());

        // A long press picks up the last row, which is dropped on the first.
        addPlace(edit, "airport");
        // After the airport is added the rows are Golden, Your location and the airport, so
        // dragging row 2 onto row 0 moves the airport to the top.
        drag(edit.findViewById(R.id.your511_edit_trip_destinations_list_view), 2, 0);
        assertTrue(AppTestSupport.settle(() -> screenTexts(edit).contains("Denver International Airport to Your location")));
        List<String> rows = screenTexts(edit);
        assertTrue(rows.indexOf("Denver International Airport, Denver, CO, USA") < rows.indexOf("Golden, CO, USA"));
    }

    // The trip on the map: a long press offers set start / add / set end; a place the geocoder
    // can't name is reported; the end takes the geocoded address; back shows it in the list.
    @Test
    public void editTripOnMap() throws Exception {
        Activity edit = pickRoute(openSearch());
        edit.findViewById(R.id.your511_edit_trip_on_map_button).performClick();
        AppTestSupport.settle(1000);
        // With an empty geocoder answer the pressed point has no name, and the editor reports no
        // results for it.
        DeviceGeocoder.s_addresses = Collections.emptyList();
        longPressMap(edit);
        assertTrue(shownDialogTexts().containsAll(Arrays.asList("Start", "Add", "End")));
        // The end button of the long-press dialog makes the pressed point the trip's end.
        clickDialogView(R.id.add_waypoint_map_end_destination_button);
        assertTrue(shownDialogTexts().stream().anyMatch(text -> text.startsWith("No results found for lat/lng ")));
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);

        // Once an address is available, the same long press sets the end to that address.
        DeviceGeocoder.s_addresses = Collections.singletonList(address("Coors Field"));
        longPressMap(edit);
        clickDialogView(R.id.add_waypoint_map_end_destination_button);
        assertTrue(AppTestSupport.settle(() -> screenTexts(edit).contains("Your location to Coors Field")));

        // Back leaves the map for the list, which shows the end chosen on the map as B.
        edit.findViewById(R.id.public_account_custom_back_button).performClick();
        AppTestSupport.settle(1000);
        assertTrue(screenTexts(edit).containsAll(Arrays.asList("A", "Your location", "B", "Coors Field")));
        assertTrue(AppTestSupport.settle(() -> edit.findViewById(R.id.your511_edit_trip_view_go_button).isEnabled()));
    }

    // The travel modes of your511_travel_modes; Transit is refused with three destinations and
    // taken with two; it shows the departure time, which the time picker changes.
    @Test
    public void chooseTravelModeAndDepartureTime() throws Exception {
        Activity edit = pickRoute(openSearch());
        assertTrue(screenTexts(edit).containsAll(Arrays.asList("Driving", "Transit", "Bicycling", "Walking")));
        // The departure time stays hidden until Transit is selected.
        assertEquals(View.GONE, edit.findViewById(R.id.your511_edit_trip_departure_time_button).getVisibility());
        // Golden and the airport join the start, making three destinations, one more than Transit
        // allows.
        addPlace(edit, "golden");
        addPlace(edit, "airport");
        edit.findViewById(R.id.your511_edit_trip_transit_mode_button).performClick();
        assertTrue(AppTestSupport.settle(() -> shownDialogTexts().contains(
                "Transit trips can have only a start and an end destination. Remove the other destinations first.")));
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);

        ListView list = edit.findViewById(R.id.your511_edit_trip_destinations_list_view);
        // Row 1 is Golden; deleting it after the confirmation leaves the start and the airport,
        // which Transit accepts.
        list.getChildAt(1).findViewById(R.id.your511_edit_waypoint_left_icon).performClick();
        AppTestSupport.settle(300);
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        AppTestSupport.settle(1000);
        edit.findViewById(R.id.your511_edit_trip_transit_mode_button).performClick();
        AppTestSupport.settle(1000);
        assertEquals(View.VISIBLE, edit.findViewById(R.id.your511_edit_trip_departure_time_button).getVisibility());
        edit.findViewById(R.id.your511_edit_trip_departure_time_button).performClick();
        AppTestSupport.settle(300);
        TimePicker picker = ShadowDialog.getLatestDialog().findViewById(R.id.date_picker_data_field);
        // 17:15 shows as "Departing 05:15 PM" and is stored as 17 * 3600 + 15 * 60 = 62100 seconds
        // after midnight.
        picker.setHour(17);
        picker.setMinute(15);
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        AppTestSupport.settle(1000);
        assertTrue(screenTexts(edit).contains("Departing 05:15 PM"));
        // The mode and time are read back from the shared controller's trip being edited, not only
        // from the screen.
        assertEquals("TRANSIT", EditedUserTripController.getSharedInstance().getUserTripBeingEdited().getUserTrip().getTravelMode());
        assertEquals(17 * 3600 + 15 * 60, EditedUserTripController.getSharedInstance().getUserTripBeingEdited().getDepartureTimeInSecondsSinceMidnight());
        assertTrue(edit.findViewById(R.id.your511_edit_trip_view_go_button).isEnabled());
    }

    //region helpers
    /** Types the trip's name into the shown name dialog and confirms it. */
    private static void enterName(String name) {
        // Waits for the prompt text before taking the latest dialog, which must then be the name
        // dialog.
        assertTrue(AppTestSupport.settle(() -> shownDialogTexts().contains("Enter a name for this trip.")));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.data_entry_dialog_fragment_edit_text)).setText(name);
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
    }

    private String tokenOnDevice() {
        // Null when no login has stored a token.
        return PreferenceManager.getDefaultSharedPreferences(m_app).getString("PublicAcctsAuthToken", null);
    }

    private Activity openSearch() throws Exception {
        ((ViewGroup) m_root.findViewById(R.id.footer_buttons)).getChildAt(0).performClick();
        return AppTestSupport.launchNextStarted(m_root);
    }

    private static Activity pickRoute(Activity search) throws Exception {
        search.findViewById(R.id.search_pick_route_button).performClick();
        return AppTestSupport.launchNextStarted(search);
    }

    /** Taps the list's add row, types the place and picks the first prediction. */
    private static void addPlace(Activity edit, String text) {
        ListView list = edit.findViewById(R.id.your511_edit_trip_destinations_list_view);
        // getChildAt is given the adapter index, which matches the child index only while every
        // row is laid out from the top.
        int add = list.getAdapter().getCount() - 1;
        list.performItemClick(list.getChildAt(add), add, add);
        AppTestSupport.settle(300);
        choosePlace(edit, text);
    }

    /** In the waypoint editor: types the place and picks the first prediction. */
    private static void choosePlace(Activity edit, String text) {
        AutoCompleteTextView place = edit.findViewById(R.id.your511_edit_waypoint_edittext);
        place.setText(text);
        // Waits for predictions to reach the adapter. The boolean result is not checked, so the
        // drop-down is opened either way.
        AppTestSupport.settle(() -> place.getAdapter() != null && place.getAdapter().getCount() > 0);
        place.showDropDown();
        AppTestSupport.settle(100);
        // The latest popup is the drop-down just opened, and its row 0 is the first prediction.
        ListView predictions = ShadowListPopupWindow.getLatestListPopupWindow().getListView();
        predictions.performItemClick(predictions.getChildAt(0), 0, 0);
        AppTestSupport.settle(1000);
    }

    /** The list's long press, then the drag events the system sends to the list: start, over the target row, end. */
    private static void drag(ListView list, int from, int to) throws Exception {
        // The long-click listener is called directly, as the list's own long press would call it.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(from), from, from);
        // The dragged row's position travels as the drag's local state under "waypointPosition".
        Intent state = new Intent().putExtra("waypointPosition", from);
        // The list's drag listener has no public getter, so it is read through View's hidden
        // mListenerInfo holder and its mOnDragListener field.
        Field info = View.class.getDeclaredField("mListenerInfo");
        info.setAccessible(true);
        Object listeners = info.get(list);
        Field drag = listeners.getClass().getDeclaredField("mOnDragListener");
        drag.setAccessible(true);
        View.OnDragListener listener = (View.OnDragListener) drag.get(listeners);
        // One pixel below the target row's top puts the drag location inside that row.
        float y = list.getChildAt(to).getTop() + 1;
        // Started, then a location over the target, then ended, all at x = 10.
        for (int action : new int[] {DragEvent.ACTION_DRAG_STARTED, DragEvent.ACTION_DRAG_LOCATION, DragEvent.ACTION_DRAG_ENDED}) {
            listener.onDrag(list, dragEvent(action, 10, y, state));
        }
        AppTestSupport.settle(1000);
    }

    /** A DragEvent as the system makes one (its factory is hidden). */
    private static DragEvent dragEvent(int action, float x, float y, Object localState) throws Exception {
        Method obtain = null;
        for (Method method : DragEvent.class.getDeclaredMethods()) {
            // The overload with the most parameters is chosen, and its arguments are then supplied
            // by type below.
            if (method.getName().equals("obtain") && (obtain == null || method.getParameterCount() > obtain.getParameterCount())) {
                obtain = method;
            }
        }
        Object[] args = new Object[obtain.getParameterCount()];
        int floats = 0;
        boolean actionSet = false;
        // The first int is the action and later ints are 0; the first two floats are x and y and
        // later floats are 0; booleans are false; Object parameters get the local state; any other
        // type stays null. For parameters (int, float, float, Object, boolean) this passes
        // (action, x, y, localState, false).
        for (int i = 0; i < args.length; i++) {
            Class<?> type = obtain.getParameterTypes()[i];
            if (type == int.class) {
                args[i] = actionSet ? 0 : action;
                actionSet = true;
            } else if (type == float.class) {
                args[i] = floats == 0 ? x : floats == 1 ? y : 0f;
                floats++;
            } else if (type == boolean.class) {
                args[i] = false;
            } else if (type == Object.class) {
                args[i] = localState;
            }
        }
        obtain.setAccessible(true);
        return (DragEvent) obtain.invoke(null, args);
    }

    private static Address address(String line) {
        Address address = new Address(Locale.ENGLISH);
        address.setAddressLine(0, line);
        return address;
    }

    /** Holds a finger on the trip map, up and left of its middle (the start), until the long press fires. */
    private static void longPressMap(Activity edit) {
        // The map is found by the simple class name of its surface view.
        View map = find(edit.getWindow().getDecorView(), "MapSurfaceView");
        long now = SystemClock.uptimeMillis();
        // The press goes down at a quarter of the width and height, for example at (200, 300) on
        // an 800 by 1200 view. It is held for a second so the long press fires, then released with
        // the same down time.
        map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, map.getWidth() / 4f, map.getHeight() / 4f, 0));
        AppTestSupport.settle(1000);
        map.dispatchTouchEvent(MotionEvent.obtain(now, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, map.getWidth() / 4f, map.getHeight() / 4f, 0));
        AppTestSupport.settle(300);
    }

    /** The map stand-in's view (its class is the stand-in's own). */
    private static View find(View view, String type) {
        // Depth-first search in child order. The first match wins, and null means no view of that
        // class exists below this view.
        if (view.getClass().getSimpleName().equals(type)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void clickDialogView(int id) {
        // The latest dialog is the one the long press opened.
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
        AppTestSupport.settle(1000);
    }

    private static void returnTo(Activity from, Activity finished) {
        // Hands the finished activity's result back to the activity that started it, then settles
        // so the result is handled.
        AppTestSupport.returnResult(from, finished);
        AppTestSupport.settle(500);
    }

    /** The device's geocoder (Robolectric's answers only the instance a test holds): the addresses it finds anywhere. */
    @Implements(Geocoder.class)
    public static class DeviceGeocoder {
        /**
         * Read on every Geocoder call the app makes; tests set it between steps.
         */
        static List<Address> s_addresses;

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // Latitude, longitude and maxResults are ignored, so every call gets this same list,
            // which may be empty.
            return s_addresses;
        }
    }
    //endregion
}
