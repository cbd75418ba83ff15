/*
 * Runs the saved-trips screen end to end under Robolectric, against a stub server that is started
 * before each test. Each test signs up an account on the server and puts its token and id in
 * shared preferences, so the app starts logged in. Trips are posted straight to the server. The
 * trips screen is then opened from the root activity and worked through taps, menu items, and
 * reflection into list, refresh and controller internals. Results are checked on screen by polling
 * with settle, and also by reading the account's trips back from the server with the same token.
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

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Parcel;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.view.ActionMode;
import android.view.Menu;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.webkit.WebView;

import androidx.core.graphics.ColorUtils;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import crc.carsapp.AppTestSupport;
import crc.carsapp.R;
import crc.carsapp.activities.RootActivity;
import crc.carsapp.util.AppModuleConfigurator;
import crc.stubs.server.Server;
import crc.usertripskit.UserTripsController;
import crc.usertripskit.models.UserTrip;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The Your 511 trip jobs from the map's "Your 511" button, on trips kept by the
 * replacement server for a logged in account.
 */
@RunWith(RobolectricTestRunner.class)
public class UserTripsTest {
    /**
     * The one address every test signs up with; the schedule screen is expected to show it.
     */
    private static final String EMAIL = "ann@example.com";

    private Application m_app;
    /**
     * Account id and session token, set by logIn; the server reads in the tests build their
     * queries from these, and a test that restarts the server replaces the token with the new
     * session's.
     */
    private int m_accountId;
    private String m_token;

    @Before
    public void setUp() throws Exception {
        // A server is started for every test but stopped only once, after the whole class has run.
        AppTestSupport.startServer();
        // Drops the app's shared accounts and trips controllers, so no test begins with controller
        // state left by the previous one.
        AppTestSupport.clearSharedControllers("SHARED_PUBLIC_ACCOUNTS_CONTROLLER", "SHARED_USER_TRIPS_CONTROLLER");
        m_app = RuntimeEnvironment.getApplication();
        AppTestSupport.returningUser();
    }

    @AfterClass
    public static void stopServer() {
        Server.stop();
    }

    // The list from the Your 511 button, pull to refresh, delete two trips at once, close.
    @Test
    public void listRefreshDeleteAndClose() throws Exception {
        logIn(true);
        saveTrip("To work");
        saveTrip("To the airport");
        Activity trips = openYour511(startApp());
        // Waiting for the last trip saved and then checking the rest at once keeps the check after
        // the list has been filled.
        assertTrue(AppTestSupport.settle(() -> screenTexts(trips).contains("To the airport")));
        assertTrue(screenTexts(trips).containsAll(Arrays.asList("Ann's favorite routes", "To work")));

        saveTrip("To Golden");
        SwipeRefreshLayout refresh = trips.findViewById(R.id.your511_user_trips_swipe_refresh_layout);
        // The refresh layout's listener is private, so it is read by reflection and called the way
        // a pull would call it; setRefreshing(true) first puts the spinner in the state a real
        // pull leaves it in.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        refresh.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        assertTrue(AppTestSupport.settle(() -> screenTexts(trips).contains("To Golden")));

        ListView list = trips.findViewById(R.id.your511_user_trips_list_view);
        // Rows 0 and 2 must hold the two trips expected to vanish below; with three trips,
        // checking two leaves one.
        deleteCheckedTrips(list, 0, 2);
        assertTrue(AppTestSupport.settle(() -> !screenTexts(trips).contains("To Golden") && !screenTexts(trips).contains("To work")));
        assertTrue(screenTexts(trips).contains("To the airport"));
        // This reads the server, not the screen, so the delete must really have reached it: one
        // trip is left of the three.
        assertEquals(1, accountsRequestOk("GET", "/accounts/" + m_accountId + "/trips?authTokenId=" + m_token, null).size());

        trips.findViewById(R.id.your511_close_button).performClick();
        assertTrue(trips.isFinishing());
    }

    // A delete that the server has done is laid out before the list hears of it; the trip
    // leaves the adapter's list only on the UI thread.
    @Test
    public void deletedTripLeavesTheListOnTheUiThread() throws Exception {
        logIn(true);
        saveTrip("To work");
        saveTrip("To the airport");
        Activity trips = openYour511(startApp());
        assertTrue(AppTestSupport.settle(() -> screenTexts(trips).contains("To the airport")));
        ListView list = trips.findViewById(R.id.your511_user_trips_list_view);
        // Checking one row and choosing Delete starts the removal on the controller's executor,
        // off the main thread.
        deleteCheckedTrips(list, 0);
        // The main looper waits until the controller's thread is done with the delete.
        ((ExecutorService) ReflectionHelpers.getField(AppModuleConfigurator.getSharedInstance().getUserTripsController(trips),
                "m_executorService")).submit(() -> { }).get();
        // Shifting the list down one pixel forces a layout pass while the finished delete has not
        // yet reached the adapter; the settle after it runs the posted main-thread update that
        // drops the row.
        list.layout(list.getLeft(), list.getTop() + 1, list.getRight(), list.getBottom() + 1);

        assertTrue(AppTestSupport.settle(() -> !screenTexts(trips).contains("To work")));
        assertTrue(screenTexts(trips).contains("To the airport"));
    }

    // Errors: a failed fetch and an expired session each show their alert, then close Your 511.
    @Test
    public void listFetchFailureAndSessionExpired() throws Exception {
        logIn(true);
        RootActivity root = startApp();
        // Stopping the server after the root is up makes only the trips fetch fail.
        Server.stop();
        Activity trips = openYour511(root);
        assertTrue(AppTestSupport.settle(() -> shownDialogTexts().contains("Unable to retrieve trips")));
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        // Confirming the alert must close the trips screen.
        assertTrue(trips.isFinishing());
        // Hands the finished screen's result back to the root before the root opens the trips
        // screen again.
        AppTestSupport.returnResult(root, trips);

        // A fresh server knows the same account under another session.
        AppTestSupport.startServer();
        // The new server signs up the same address afresh, so the token stored by logIn is one it
        // never issued, and the trips fetch meets an expired session.
        AppTestSupport.createAccount(EMAIL, "secret1", false);
        Activity again = openYour511(root);
        assertTrue(AppTestSupport.settle(() -> shownDialogTexts().contains("Session expired")));
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertTrue(again.isFinishing());
        // The session failure removes the stored token from preferences.
        assertEquals(null, PreferenceManager.getDefaultSharedPreferences(m_app).getString("PublicAcctsAuthToken", null));
    }

    // A trip's details: the route on the map, the events, cameras and plow cameras along it, each
    // opening its album; the directions; the menu's items, its edit and delete; back to the list.
    @Test
    public void tripDetails() throws Exception {
        logIn(true);
        saveTrip("To work");
        Activity trips = openYour511(startApp());
        openTrip(trips, "To work");
        ListView items = trips.findViewById(R.id.your511_auxiliary_items_listview);
        assertTrue(AppTestSupport.settle(() -> screenTexts(trips).containsAll(Arrays.asList("To work", "Crash on I-25 northbound",
                "I-25: I-25 at 6th Avenue"))));
        List<Object> shapes = mapShapes(trips);
        // Exactly one route line is required, but only a floor on markers, so markers beyond the
        // ones this test knows of do not fail it.
        assertEquals(1, shapes.stream().filter(shape -> shape instanceof Polyline).count());
        assertTrue(shapes.stream().filter(shape -> shape instanceof Marker).count() >= 5);

        trips.findViewById(R.id.your511_show_directions_button).performClick();
        WebView directions = trips.findViewById(R.id.your511_directions_webview);
        assertTrue(directions.isShown());
        // The expected text is the end point's coordinates with five decimals, 39.69000 and
        // -104.99000, not the address written in the saved step's instructions.
        assertTrue(shadowOf(directions).getLastLoadData().data.contains("Head to <b>39.69000, -104.99000</b>"));

        // One entry per row in list order (the event, the camera, the plow camera), each pairing
        // the ending of the album class name with the selectedId its tap must send.
        String[][] albums = {{"EventReportAlbumActivity", "EV1001"}, {"ImageWithLocationAlbumActivity", "101"},
                {"ImageWithLocationAlbumActivity", "PLOW-11"}};
        for (int i = 0; i < 3; i++) {
            // Each tap is expected to start one album activity, which is taken off the
            // started-activity queue before the next tap.
            items.performItemClick(items.getChildAt(i), i, i);
            Intent album = shadowOf(trips).getNextStartedActivity();
            assertTrue(album.getComponent().getClassName().endsWith(albums[i][0]));
            assertEquals(albums[i][1], album.getStringExtra("selectedId"));
        }

        // For a trip saved with no alert schedule, only editing is offered among these three
        // items.
        Menu menu = shadowOf(trips).getOptionsMenu();
        assertTrue(menu.findItem(R.id.your511_menu_item_edit_route).isVisible());
        assertFalse(menu.findItem(R.id.your511_menu_item_set_departure_time).isVisible());
        assertFalse(menu.findItem(R.id.your511_menu_item_turn_off_alerts).isVisible());
        shadowOf(trips).clickMenuItem(R.id.your511_menu_item_edit_route);
        // launchNextStarted brings up the activity that the edit item started, so its texts can be
        // read.
        Activity edit = AppTestSupport.launchNextStarted(trips);
        assertTrue(edit instanceof EditUserTripActivity);
        // The edit screen must show the labels A and B as well as the trip's name.
        assertTrue(screenTexts(edit).containsAll(Arrays.asList("A", "B", "To work")));
        edit.finish();

        // The custom back button goes from the details back to the list inside the same activity.
        trips.findViewById(R.id.public_account_custom_back_button).performClick();
        assertTrue(AppTestSupport.settle(() -> screenTexts(trips).contains("Ann's favorite routes")));
        openTrip(trips, "To work");
        shadowOf(trips).clickMenuItem(R.id.your511_menu_item_delete_route);
        assertTrue(AppTestSupport.settle(() -> screenTexts(trips).contains("You have no saved trips.")));
        // After the delete from the menu, the server holds no trips for the account.
        assertEquals(0, accountsRequestOk("GET", "/accounts/" + m_accountId + "/trips?authTokenId=" + m_token, null).size());
    }

    // The items along the route come in off the main thread; a layout before the list is told of them must not fail.
    @Test
    public void itemsAlongTheRouteArriveWhileTheListIsLaidOut() throws Exception {
        logIn(true);
        saveTrip("To work");
        Activity trips = openYour511(startApp());
        assertTrue(AppTestSupport.settle(() -> screenTexts(trips).contains("To work")));
        ListView list = trips.findViewById(R.id.your511_user_trips_list_view);
        ListView items;
        // The server answers only once the details are on screen; then the main looper waits until all fetches are done.
        synchronized (Server.class) {
            // Tapping while the lock is held opens the details, whose fetches can't get an answer
            // from the server until the block ends.
            list.performItemClick(list.getChildAt(0), 0, 0);
            // Waiting for the items list inside the block makes sure the list exists before any
            // fetched item can reach it.
            assertTrue(AppTestSupport.settle(() -> trips.findViewById(R.id.your511_auxiliary_items_listview) != null));
            items = trips.findViewById(R.id.your511_auxiliary_items_listview);
        }
        // The details fragment is found by type among the activity's fragments, so its private
        // status fields can be read.
        Fragment details = ((FragmentActivity) trips).getSupportFragmentManager().getFragments().stream()
                .filter(fragment -> fragment instanceof UserTripDetailsFragment).findFirst().get();
        // Polls every 50 ms for up to 10 s until the event, camera and plow statuses all read
        // COMPLETED. If time runs out the loop simply ends, and the final assertion decides the
        // test.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            if (Arrays.asList("m_eventCollectionStatus", "m_cameraCollectionStatus", "m_snowplowCollectionStatus").stream()
                    .allMatch(status -> "COMPLETED".equals(ReflectionHelpers.getField(details, status).toString()))) {
                break;
            }
        }
        Thread.sleep(200);
        // The list is moved, as when the map above it shows, before the posted updates run.
        items.layout(items.getLeft(), items.getTop() + 1, items.getRight(), items.getBottom() + 1);

        // Settle runs the posted updates, and the crash row must still appear after the layout.
        assertTrue(AppTestSupport.settle(() -> screenTexts(trips).contains("Crash on I-25 northbound")));
    }

    // Errors with the server gone after the list is shown: the delete fails with its
    // message; the trip details can't update the route.
    @Test
    public void deleteAndDetailsFailWithoutServer() throws Exception {
        logIn(true);
        saveTrip("To work");
        Activity trips = openYour511(startApp());
        assertTrue(AppTestSupport.settle(() -> screenTexts(trips).contains("To work")));
        // The server goes down only once the list is shown, so the fetch has succeeded and only
        // later calls fail.
        Server.stop();
        ListView list = trips.findViewById(R.id.your511_user_trips_list_view);
        deleteCheckedTrips(list, 0);
        assertTrue(AppTestSupport.settle(() -> shownDialogTexts().contains("Unknown Error")));
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        // A failed delete leaves the row in place.
        assertTrue(screenTexts(trips).contains("To work"));

        openTrip(trips, "To work");
        // Opening the trip with no server shows the same generic error, this time for the route
        // update.
        assertTrue(AppTestSupport.settle(() -> shownDialogTexts().contains("Unknown Error")));
        trips.findViewById(R.id.your511_show_directions_button).performClick();
        WebView directions = trips.findViewById(R.id.your511_directions_webview);
        // With no route fetched, the directions view loads exactly the app's no-directions string
        // and nothing else.
        assertEquals(m_app.getString(R.string.your511_directions_no_directions_available), shadowOf(directions).getLastLoadData().data);
    }

    // Schedule alerts from the details menu (times, days), save, then turn them off.
    @Test
    public void scheduleAndTurnOffAlerts() throws Exception {
        logIn(true);
        int tripId = saveTrip("To work");
        Activity trips = openYour511(startApp());
        openTrip(trips, "To work");
        // The details header title is checked for contrast here; the schedule screen's title is
        // checked after the menu item opens that screen.
        assertReadableTitle(trips, R.id.public_account_custom_back_header_title);
        shadowOf(trips).clickMenuItem(R.id.your511_menu_item_schedule_alerts);
        // A fixed wait, not a condition, gives the schedule screen time to come up.
        AppTestSupport.settle(300);
        // A new schedule is expected to show the account's address and a window from 06:00 to
        // 08:00 AM.
        assertTrue(screenTexts(trips).containsAll(Arrays.asList(EMAIL, "06:00 AM", "08:00 AM")));
        assertReadableTitle(trips, R.id.your511_screen_title);

        trips.findViewById(R.id.your511_schedule_alerts_end).performClick();
        // An end of 5:00 falls before the 06:00 start, so Save is disabled; picking 9:30 next
        // turns it back on.
        setTime(5, 0);
        assertFalse(trips.findViewById(R.id.your511_save_button).isEnabled());
        trips.findViewById(R.id.your511_schedule_alerts_end).performClick();
        // setHour takes 0 to 23, so hour 9 and minute 30 show as 09:30 AM.
        setTime(9, 30);
        assertTrue(screenTexts(trips).contains("09:30 AM"));
        // The email tap turns sendEmail on and the Monday tap drops Monday, as the saved flag and
        // the days Tuesday to Friday below confirm.
        trips.findViewById(R.id.your511_schedule_alerts_email).performClick();
        trips.findViewById(R.id.your511_schedule_alerts_monday).performClick();
        trips.findViewById(R.id.your511_save_button).performClick();
        // Seeing the details text again means the save finished and the screen went back.
        assertTrue(AppTestSupport.settle(() -> screenTexts(trips).contains("Along route")));
        JsonNode schedule = accountsRequestOk("GET", "/accounts/" + m_accountId + "/trips?authTokenId=" + m_token + "&embed=alertSchedule", null)
                .get(0).path("embedded").path("alertSchedule");
        assertTrue(schedule.path("sendEmail").asBoolean());
        assertEquals("[\"TUESDAY\",\"WEDNESDAY\",\"THURSDAY\",\"FRIDAY\"]", schedule.path("daysOfWeek").toString());
        // The end time is milliseconds since midnight: 9.5 h × 3,600,000 = 34,200,000, compared
        // with zero tolerance.
        assertEquals(9.5 * 3600000, schedule.path("alertingTimeInterval").path("endMillis").asDouble(), 0);

        shadowOf(trips).clickMenuItem(R.id.your511_menu_item_turn_off_alerts);
        // Polls the server until the trip has no embedded node at all, meaning the schedule is
        // gone.
        assertTrue(AppTestSupport.settle(() -> accountsRequestOk("GET", "/accounts/" + m_accountId + "/trips?authTokenId=" + m_token
                + "&embed=alertSchedule", null).get(0).path("embedded").isMissingNode()));
    }

    // Errors: an inactive account is told alerts wait for activation (the schedule is still saved);
    // an expired session shows its text.
    @Test
    public void scheduleAlertsInactiveAccountAndSessionExpired() throws Exception {
        // An account that is not activated, so saving the schedule brings up the activation
        // notice.
        logIn(false);
        saveTrip("To work");
        Activity trips = openYour511(startApp());
        openTrip(trips, "To work");
        shadowOf(trips).clickMenuItem(R.id.your511_menu_item_schedule_alerts);
        AppTestSupport.settle(300);
        trips.findViewById(R.id.your511_save_button).performClick();
        assertTrue(AppTestSupport.settle(() -> shownDialogTexts().contains("Alerts are not sent until your account is activated.")));
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        // After the notice the app returns to the details just as it does on a good save, and the
        // server read shows the schedule was stored.
        assertTrue(AppTestSupport.settle(() -> screenTexts(trips).contains("Along route")));
        assertTrue(accountsRequestOk("GET", "/accounts/" + m_accountId + "/trips?authTokenId=" + m_token + "&embed=alertSchedule", null)
                .get(0).path("embedded").has("alertSchedule"));

        // A fresh server knows the same account and trip under another session.
        AppTestSupport.startServer();
        // The new session's token goes only into m_token for the server calls; the app still holds
        // the older token in preferences, which this server never issued.
        m_token = AppTestSupport.createAccount(EMAIL, "secret1", false).path("authToken").path("id").asText();
        saveTrip("To work");
        shadowOf(trips).clickMenuItem(R.id.your511_menu_item_schedule_alerts);
        AppTestSupport.settle(300);
        trips.findViewById(R.id.your511_save_button).performClick();
        assertTrue(AppTestSupport.settle(() -> shownDialogTexts().contains("Your session has expired. Please log in again.")));
        // As with the trips fetch, the session failure clears the stored token.
        assertEquals(null, PreferenceManager.getDefaultSharedPreferences(m_app).getString("PublicAcctsAuthToken", null));
    }

    // An event over two areas along the route: its album draws each area as a polygon of its own.
    @Test
    public void eachAreaOfAnEventAlongTheRouteIsItsOwnPolygonInTheAlbum() throws Exception {
        // Starts the server with data holding an event that covers two areas along the route.
        AppTestSupport.startServerWithAnEventOfTwoAreas();
        logIn(true);
        saveTrip("To work");
        Activity trips = openYour511(startApp());
        openTrip(trips, "To work");
        assertTrue(AppTestSupport.settle(() -> screenTexts(trips).contains("Road work in two areas")));
        ListView items = trips.findViewById(R.id.your511_auxiliary_items_listview);
        // Only rows whose visible texts include the event's title are tapped, whatever their
        // position in the list.
        for (int i = 0; i < items.getChildCount(); i++) {
            if (AppTestSupport.visibleTexts(items.getChildAt(i)).contains("Road work in two areas")) {
                items.performItemClick(items.getChildAt(i), i, i);
            }
        }
        Activity album = AppTestSupport.launchNextStarted(trips);
        // The album must draw two polygons of five points each, one per area, rather than a single
        // shape.
        assertEquals(Arrays.asList(5, 5), AppTestSupport.albumPagePolygonSizes(album));
    }

    // A controller restored from its parcel fetches the account's trips and makes new ones.
    @Test
    public void aControllerRestoredFromItsParcelFetchesAndMakesTrips() throws Exception {
        logIn(true);
        saveTrip("To work");
        RootActivity root = startApp();
        // Writing the shared controller to a parcel and reading it back gives a second controller
        // built only from the parcel's data.
        Parcel parcel = Parcel.obtain();
        AppModuleConfigurator.getSharedInstance().getUserTripsController(root).writeToParcel(parcel, 0);
        // Rewinding is required: createFromParcel reads from the current position, which sits at
        // the end after writing.
        parcel.setDataPosition(0);
        UserTripsController restored = UserTripsController.CREATOR.createFromParcel(parcel);
        // A one-element array lets the callback record the outcome, since a local captured by a
        // lambda must be effectively final.
        boolean[] fetched = new boolean[1];
        restored.fetchUserTrips(AppModuleConfigurator.getSharedInstance().getPublicAccountsController(root).getPublicAccount(),
                (action, success, tripId, error, code) -> fetched[0] = success, m_app);
        assertTrue(AppTestSupport.settle(() -> fetched[0]));
        assertEquals("To work", restored.getUserTrips().get(0).getName());
        // A new trip made by the restored controller defaults to driving.
        assertEquals("DRIVING", restored.newUserTrip().getTravelMode());
    }

    //region helpers
    /** Taps the trip's row in the list; the details show in the same activity. */
    // Checks the rows at the positions and chooses Delete in the list's action mode.
    private static void deleteCheckedTrips(ListView list, int... positions) throws Exception {
        // Checking the first row in the list's modal multiple-choice mode starts the action mode
        // that holds the delete item.
        for (int position : positions) {
            list.setItemChecked(position, true);
        }
        // The action mode is private to AbsListView, so reflection reaches its menu and runs the
        // delete item as a tap would.
        Field mode = AbsListView.class.getDeclaredField("mChoiceActionMode");
        mode.setAccessible(true);
        ((ActionMode) mode.get(list)).getMenu().performIdentifierAction(R.id.menu_item_delete_trip, 0);
    }

    private static Activity openTrip(Activity trips, String name) {
        // Waits for the name to appear before scanning the adapter, so the list already has its
        // data.
        assertTrue(AppTestSupport.settle(() -> screenTexts(trips).contains(name)));
        ListView list = trips.findViewById(R.id.your511_user_trips_list_view);
        // Every adapter item whose trip name matches is tapped; getChildAt uses the same index, so
        // the row has to be laid out on screen.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (name.equals(((UserTrip) list.getAdapter().getItem(i)).getName())) {
                list.performItemClick(list.getChildAt(i), i, i);
            }
        }
        // A fixed second lets the details come up; callers then poll for their own texts.
        AppTestSupport.settle(1000);
        return trips;
    }

    /** The header's title stands out from the action bar behind it at least 4.5:1, as readable text must. */
    private static void assertReadableTitle(Activity activity, int titleId) {
        TextView title = activity.getActionBar().getCustomView().findViewById(titleId);
        // Walks up from the title to the first view that has a background, and takes that view as
        // the bar the title is drawn on.
        View bar = title;
        while (bar.getBackground() == null) {
            bar = (View) bar.getParent();
        }
        // The background must be a plain color; that color and the title's text color give the
        // contrast ratio.
        int background = ((ColorDrawable) ReflectionHelpers.getField(bar, "mBackground")).getColor();
        assertTrue(ColorUtils.calculateContrast(title.getCurrentTextColor(), background) >= 4.5);
    }

    /** Sets the time picker of the shown time dialog and confirms it. */
    private static void setTime(int hour, int minute) {
        // Waits for the time dialog to show, then sets its picker through the id that the dialog's
        // layout uses.
        AppTestSupport.settle(300);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        TimePicker picker = dialog.findViewById(R.id.date_picker_data_field);
        picker.setHour(hour);
        picker.setMinute(minute);
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
    }

    /** The markers and lines on the trip map. */
    private static List<Object> mapShapes(Activity activity) throws Exception {
        // The details fragment sits in the trips container and holds the map fragment as its
        // child.
        Fragment details = ((FragmentActivity) activity).getSupportFragmentManager().findFragmentById(R.id.user_trips_fragment_container);
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) details.getChildFragmentManager().findFragmentById(R.id.your511_user_trip_mapview_container))
                .getMapAsync(m -> map[0] = m);
        // getMapAsync answers through a callback, so the map is caught in a one-element array and
        // polled for.
        AppTestSupport.settle(() -> map[0] != null);
        return AppTestSupport.mapShapes(map[0]);
    }

    private RootActivity startApp() {
        // Starts the root through the package's launch intent, the same intent a home-screen
        // launch uses.
        Intent launch = m_app.getPackageManager().getLaunchIntentForPackage(m_app.getPackageName());
        RootActivity root = Robolectric.buildActivity(RootActivity.class, launch).setup().get();
        AppTestSupport.settle(1000);
        return root;
    }

    private Activity openYour511(RootActivity root) throws Exception {
        root.findViewById(R.id.your511_button).performClick();
        // The tap only queues the start; launchNextStarted builds the started activity and returns
        // it.
        return AppTestSupport.launchNextStarted(root);
    }

    /** An account made by sign-up on the server, optionally activated, logged in on this device. */
    private void logIn(boolean activate) throws IOException {
        // activate decides whether the account is activated; the alert-schedule tests pass false
        // to get the inactive-account notice.
        JsonNode created = AppTestSupport.createAccount(EMAIL, "secret1", activate);
        m_accountId = created.path("userAccount").path("id").asInt();
        m_token = created.path("authToken").path("id").asText();
        // commit writes synchronously, so the token and id are in preferences before the app
        // starts and reads them.
        PreferenceManager.getDefaultSharedPreferences(m_app).edit().putString("PublicAcctsAuthToken", m_token)
                .putInt("PublicAcctsAccountID", m_accountId).commit();
    }

    /** A driving trip south on I-25 past a crash, a camera and a plow, stored as the app stores one; returns its id. */
    private int saveTrip(String name) throws IOException {
        // The trip's bounds below are the minimum and maximum of these two points' latitudes and
        // longitudes.
        String start = "{\"lat\":39.75,\"lon\":-104.993,\"address\":\"20th Street\",\"major\":true}";
        String end = "{\"lat\":39.69,\"lon\":-104.99,\"address\":\"I-25 at Evans\",\"major\":true}";
        // The line lists longitude before latitude, the reverse of the waypoints' lat and lon
        // fields.
        String line = "{\"type\":\"LineString\",\"coordinates\":[[-104.993,39.75],[-104.99,39.69]]}";
        // One leg with one step; 6000 m is given as 3.7 mi and 240 s as 4 mins, and the name is
        // placed into the JSON as it is.
        String trip = "{\"id\":0,\"name\":\"" + name + "\",\"travelMode\":\"DRIVING\",\"distanceMeters\":6000,"
                + "\"localizedDistance\":\"3.7 mi\",\"durationSeconds\":240,\"localizedDuration\":\"4 mins\",\"bounds\":{\"minLat\":39.69,"
                + "\"minLon\":-104.993,\"maxLat\":39.75,\"maxLon\":-104.99},\"legs\":["
                + "{\"legSequence\":0,\"startWayPoint\":" + start + ",\"endWayPoint\":" + end
                + ",\"distanceMeters\":6000,\"durationSeconds\":240,\"steps\":[{\"stepSequence\":0,"
                + "\"instructions\":\"Head to <b>I-25 at Evans</b>\",\"distanceMeters\":6000,\"localizedDistance\":\"3.7 mi\","
                + "\"durationSeconds\":240,\"localizedDuration\":\"4 mins\",\"lineString\":" + line + "}]}]}";
        // The trip is posted to the server directly, and the id the server assigns is read from
        // its reply.
        return accountsRequestOk("POST", "/accounts/" + m_accountId + "/trips?authTokenId=" + m_token + "&embed=alertSchedule", trip)
                .path("id").asInt();
    }
    //endregion
}
