package crc.carsapp.modules.userTrips;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.location.Address;
import android.preference.PreferenceManager;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import crc.carsapp.AppTestSupport;
import crc.carsapp.R;
import crc.carsapp.activities.RootActivity;
import crc.carsapp.util.AppModuleConfigurator;
import crc.stubs.server.Server;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowListPopupWindow;

/**
 * The trip editing jobs (J20 to J23) from the map's Search button and its "Pick a route", on the
 * replacement server's places and straight-line directions.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = EditUserTripTest.DeviceGeocoder.class)
public class EditUserTripTest {
    private static final String BASE = "http://localhost:8511/publicaccounts";
    private static final String EMAIL = "ann@example.com";
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private Application m_app;
    private RootActivity m_root;

    @Before
    public void setUp() throws Exception {
        DeviceGeocoder.s_addresses = Collections.emptyList();
        AppTestSupport.startServer();
        for (String name : new String[] {"SHARED_PUBLIC_ACCOUNTS_CONTROLLER", "SHARED_USER_TRIPS_CONTROLLER"}) {
            Field controller = AppModuleConfigurator.class.getDeclaredField(name);
            controller.setAccessible(true);
            controller.set(null, null);
        }
        m_app = RuntimeEnvironment.getApplication();
        m_app.getSharedPreferences(RootActivity.SHARED_PREFERENCES_FILENAME, Context.MODE_PRIVATE).edit()
                .putBoolean("UserDidOnboarding", true).putLong("AcceptedDisclaimerDate", System.currentTimeMillis()).commit();
        shadowOf(m_app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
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

    // J20: Pick a route from the current location to a searched place, preview it, log in when asked,
    // name it and save it; the map screen then opens the trip list.
    @Test
    public void createAndSaveTrip() throws Exception {
        request("POST", "/accounts/createAccountAndLogin?appContextId=android", "{\"firstName\":\"Ann\",\"lastName\":\"Lee\",\"email\":\""
                + EMAIL + "\",\"userId\":\"" + EMAIL + "\",\"password\":\"secret1\"}");
        Activity search = openSearch();
        Activity edit = pickRoute(search);
        assertTrue(texts(edit).containsAll(Arrays.asList("A", "Your location", "Add end point", "New trip")));
        assertFalse(edit.findViewById(R.id.your511_edit_trip_view_go_button).isEnabled());
        addPlace(edit, "airport");
        assertTrue(texts(edit).containsAll(Arrays.asList("B", "Denver International Airport, Denver, CO, USA",
                "Your location to Denver International Airport")));
        edit.findViewById(R.id.your511_edit_trip_view_go_button).performClick();
        AppTestSupport.settle(1000);
        assertTrue(texts(edit).containsAll(Arrays.asList("Save trip", "Done")));

        edit.findViewById(R.id.your511_save_this_trip_button).performClick();
        assertTrue(AppTestSupport.settle(() -> dialogTexts().contains("Log in to save this trip.")));
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        Activity login = AppTestSupport.launchNextStarted(edit);
        ((EditText) login.findViewById(R.id.public_account_account_name_text_view)).setText(EMAIL);
        ((EditText) login.findViewById(R.id.public_account_account_password_text_view)).setText("secret1");
        login.findViewById(R.id.public_account_login_or_forgot_button).performClick();
        assertTrue(AppTestSupport.settle(login::isFinishing));
        returnTo(edit, login);

        enterName("");
        assertTrue(AppTestSupport.settle(() -> dialogTexts().contains("A trip name is required.")));
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        edit.findViewById(R.id.your511_save_this_trip_button).performClick();
        enterName("To the airport");
        assertTrue(AppTestSupport.settle(edit::isFinishing));
        JsonNode saved = request("GET", "/accounts/1/trips?authTokenId=" + tokenOnDevice(), null).get(0);
        assertEquals("To the airport", saved.path("name").asText());
        assertEquals("DRIVING", saved.path("travelMode").asText());
        assertEquals(39.8561, saved.path("legs").get(0).path("endWayPoint").path("lat").asDouble(), 0.0001);

        returnTo(search, edit);
        assertTrue(search.isFinishing());
        returnTo(m_root, search);
        Activity trips = AppTestSupport.launchNextStarted(m_root);
        assertTrue(trips instanceof UserTripsActivity);
        assertTrue(AppTestSupport.settle(() -> texts(trips).contains("To the airport")));
    }

    //region helpers
    /** Types the trip's name into the shown name dialog and confirms it. */
    private static void enterName(String name) {
        assertTrue(AppTestSupport.settle(() -> dialogTexts().contains("Enter a name for this trip.")));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.data_entry_dialog_fragment_edit_text)).setText(name);
        clickDialog(AlertDialog.BUTTON_POSITIVE);
    }

    private String tokenOnDevice() {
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
        int add = list.getAdapter().getCount() - 1;
        list.performItemClick(list.getChildAt(add), add, add);
        AppTestSupport.settle(300);
        AutoCompleteTextView place = edit.findViewById(R.id.your511_edit_waypoint_edittext);
        place.setText(text);
        AppTestSupport.settle(() -> place.getAdapter() != null && place.getAdapter().getCount() > 0);
        place.showDropDown();
        AppTestSupport.settle(100);
        ListView predictions = ShadowListPopupWindow.getLatestListPopupWindow().getListView();
        predictions.performItemClick(predictions.getChildAt(0), 0, 0);
        AppTestSupport.settle(1000);
    }

    private static List<String> texts(Activity activity) {
        return AppTestSupport.visibleTexts(activity.getWindow().getDecorView());
    }

    private static void returnTo(Activity from, Activity finished) {
        shadowOf(from).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        AppTestSupport.settle(500);
    }

    /** The texts of the dialogs showing now. */
    private static List<String> dialogTexts() {
        List<String> texts = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                texts.addAll(AppTestSupport.visibleTexts(dialog.getWindow().getDecorView()));
            }
        }
        return texts;
    }

    private static void clickDialog(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        AppTestSupport.settle(300);
    }

    private static JsonNode request(String method, String path, String body) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(BASE + path).openConnection();
            connection.setRequestMethod(method);
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            try (InputStream in = connection.getInputStream()) {
                return MAPPER.readTree(in);
            }
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    /** The device's geocoder (Robolectric's answers only the instance a test holds): the addresses it finds anywhere. */
    @Implements(Geocoder.class)
    public static class DeviceGeocoder {
        static List<Address> s_addresses;

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            return s_addresses;
        }
    }
    //endregion
}
