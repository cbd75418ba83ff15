/*
 * Shows one saved or edited user trip as a map, a directions page and a list of events, cameras
 * and plow cameras found along the route. A factory method packs the trip, an edit-flow flag and a
 * departure time into the arguments. onCreate unpacks them, and onResume attaches a retained map
 * fragment and calls configureMap. That call either draws the trip as it is or asks
 * UserTripsController for a fresh route. A successful route update starts three geometry fetches,
 * and their callbacks record a per-source FetchStatus. Once every source is done, the sorted items
 * reach the list adapter and the map markers. The m_updateInProgress and m_saveInProgress flags
 * gate user actions while network work runs. In the edit flow, saving goes through a login check
 * and a name dialog before the controller stores the trip.
 */
package crc.carsapp.modules.userTrips;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import crc.apikit.CrcLogger;
import crc.apikit.FetchStatus;
import crc.apikit.Fetchable;
import crc.apikit.GeometryCollection;
import crc.apikit.ItemWithLocation;
import crc.apikit.SharedDataWrapper;
import crc.carsapp.R;
import crc.carsapp.collections.MapLayerCollection;
import crc.carsapp.modules.cameras.collections.CameraCollection;
import crc.carsapp.modules.cameras.collections.CameraGeometryCollection;
import crc.carsapp.modules.cameras.models.Camera;
import crc.carsapp.modules.eventReports.EventReportAlbumActivity;
import crc.carsapp.modules.imageWithLocation.ImageWithLocationAlbumActivity;
import crc.carsapp.modules.imageWithLocation.collections.ImageWithLocationCollection;
import crc.carsapp.modules.imageWithLocation.models.ImageWithLocation;
import crc.carsapp.modules.publicAccounts.PublicAccountsLoginActivity;
import crc.carsapp.modules.snowplows.collections.SnowplowCollection;
import crc.carsapp.modules.snowplows.collections.SnowplowGeometryCollection;
import crc.carsapp.modules.snowplows.models.Snowplow;
import crc.carsapp.util.AppModuleConfigurator;
import crc.carsapp.util.EventMapFeatureViewHelper;
import crc.carsapp.util.EventReportViewHelper;
import crc.carsapp.util.GoogleMapsMarkerWrapper;
import crc.carsapp.util.tasks.GetEventIconImageAsyncTask;
import crc.carsapp.util.tasks.GetMarkerIconImageAsyncTask;
import crc.eventreportskit.collections.EventReportCollection;
import crc.eventreportskit.collections.EventReportGeometryCollection;
import crc.eventreportskit.models.EventMapFeature;
import crc.eventreportskit.models.EventReport;
import crc.publicaccountskit.models.PublicAccount;
import crc.uikit.CustomBackButtonFragment;
import crc.uikit.DataEntryDialogData;
import crc.uikit.DataEntryDialogFragment;
import crc.uikit.DateEntryDialogFragment;
import crc.uikit.DialogMessageData;
import crc.uikit.UserMessageDialogFragment;
import crc.usertripskit.UserTripViewHelper;
import crc.usertripskit.UserTripsController;
import crc.usertripskit.models.EditedUserTrip;
import crc.usertripskit.models.TripDirections;
import crc.usertripskit.models.UserTrip;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Implements the listener interfaces so that one object receives geometry-fetch results, event map
 * feature fetches, trip update and save results, marker taps and dialog answers; each callback
 * works on the shared fields below.
 */
public class UserTripDetailsFragment extends CustomBackButtonFragment implements Fetchable.FetchableListener,
        UserTripsController.OnUserTripActionListener, GeometryCollection.GeometryCollectionListener,
        GoogleMap.OnMarkerClickListener, DataEntryDialogFragment.DataEntryDialogFragmentListener,
        UserMessageDialogFragment.UserMessageDialogFragmentListener {


    private static final String LOG_TAG = "UserTripDetailsFragment";

    /**
     * Callback id put on the login prompt dialog; onUserMessageDialogResult acts only on results
     * carrying this id, so other message dialogs that share the listener do nothing.
     */
    private static final int LOGIN_DIALOG_FRAGMENT_CODE = 5;

    /**
     * Tag used to identify the map fragment in the getChildFragmentManager()
     */
    private static final String MAP_FRAGMENT_TAG = "USER_TRIP_MAP_FRAGMENT_TAG";
    /**
     * Argument key for the parcelled trip; goBack also uses it as the Intent extra name when it
     * returns the trip to the edit screen.
     */
    private static final String USER_TRIP_DETAILS_TRIP_KEY = "userTrip";
    /**
     * Argument key for the edit-flow flag: the EditedUserTrip overload of newInstance stores true
     * and the UserTrip overload stores false.
     */
    private static final String USER_TRIP_DETAILS_EDIT_FLOW_KEY = "editFlow";

    /**
     * Argument key for the departure time, stored as a long count of seconds since midnight.
     */
    private static final String USER_TRIP_DETAILS_DEPARTURE_TIME_KEY = "departureTime";

    /**
     * Chooses between the edit-flow UI (save and Done buttons, no options menu,
     * EditUserTripActivity as host) and the viewing UI (options menu, UserTripsActivity as host);
     * the casts in goBack and the click handlers depend on this pairing.
     */
    private boolean m_isPartOfEditFlow;


    /**
     * Root of the inflated layout; replaced every time onCreateView runs, because the fragment
     * instance is retained across activity recreation but its views are not.
     */
    private View m_view;
    /**
     * Created in onCreate with no Looper argument, so it posts to the thread that ran onCreate,
     * the main thread; adapter updates that follow fetch callbacks are posted through it.
     */
    private Handler m_uiThreadHandler;

    /**
     * Stays null until onResume calls setMapFragment; every method that draws on the map checks it
     * first and gets the GoogleMap through getMapAsync.
     */
    @Nullable
    private SupportMapFragment m_mapFragment;
    /**
     * Child fragment manager captured on the first attach and written back on later attaches, so
     * the map fragment added to it survives activity recreation along with this retained fragment.
     */
    private FragmentManager mRetainedChildFragmentManager;

    /**
     * The trip being shown; read from the arguments in onCreate, renamed in
     * onDataEntryDialogResult before a save, and passed to the controller for route updates.
     */
    private UserTrip m_userTrip;

    /**
     * The three collections are created lazily by the getters below; code reads them through those
     * getters so that a first use never sees null.
     */
    private EventReportGeometryCollection m_eventReportCollection;
    private CameraGeometryCollection m_cameraCollection;
    private SnowplowGeometryCollection m_snowplowCollection;
    /**
     * Each source moves from NEVER_STARTED to IN_PROGRESS when its fetch starts, then to COMPLETED
     * or FAILURE in the fetch callbacks; a disabled camera or plow source is set straight to
     * COMPLETED so the all-done check does not wait for it.
     */
    private FetchStatus m_eventCollectionStatus = FetchStatus.NEVER_STARTED;
    private FetchStatus m_cameraCollectionStatus = FetchStatus.NEVER_STARTED;
    private FetchStatus m_snowplowCollectionStatus = FetchStatus.NEVER_STARTED;

    @NotNull
    private List<ItemWithLocation> m_sortedAuxiliaryItems = new ArrayList<>();

    /**
     * Set true in onCreate so the first map configuration asks for a fresh route; cleared when the
     * update result arrives, and set again if that result comes while the fragment is detached.
     */
    private boolean m_tripNeedsUpdating;
    /**
     * True from the start of a route update until its result is handled on the UI thread; while
     * set, list taps, tab switches, Done and Back are ignored.
     */
    private boolean m_updateInProgress;
    /**
     * True from the moment the save request is sent until its result arrives; setupUIFlow reopens
     * the saving dialog if the view is rebuilt in between.
     */
    private boolean m_saveInProgress;

    @NotNull
    private WebView m_webView;
    @NotNull
    private ListView m_auxiliaryInfoListView;
    /**
     * Created once in onCreate and reattached to each new ListView, so the items it holds outlive
     * view recreation.
     */
    private InfoAlongRouteListAdapter m_infoAlongRouteListAdapter;

    @NotNull
    private Button m_showAuxiliaryItemsButton;
    @NotNull
    private Button m_showDirectionsButton;

    /**
     * Remembers the last tab shown so onCreateView can restore it after the view is rebuilt, once
     * the trip no longer needs updating.
     */
    private boolean m_showingAuxiliaryItems;

    /**
     * Stays false until a route update succeeds; while false the map shows only the waypoints and
     * the directions pane shows the no-directions message instead of instructions.
     */
    private boolean m_waypointsValid;


    /**
     * Markers displayed on the map for the auxiliary items along the route, keyed by the item they represent
     */

    @NotNull
    private final Map<Object, List<GoogleMapsMarkerWrapper>> m_auxiliaryMapMarkers = new HashMap<>();

    /**
     * Seconds after midnight of the chosen departure; for example 08:30 is 8 × 3600 + 30 × 60 =
     * 30600. updateUserTripBasedOnDepartureTime turns it into a Date for today at that time.
     */
    private long m_departureTimeInSecondsSinceMidnight;

    /**
     * Lazily creates the event collection on first use and returns the same instance afterwards,
     * so listeners added during fetches stay attached to one object.
     */
    @NotNull
    private EventReportGeometryCollection getEventReportCollection() {
        if (m_eventReportCollection == null) {
            m_eventReportCollection = new EventReportGeometryCollection();
        }
        return m_eventReportCollection;
    }

    /**
     * Lazily creates the camera collection with the context that is current at the first call;
     * later calls return that instance.
     */
    @NotNull
    private CameraGeometryCollection getCameraCollection() {
        if (m_cameraCollection == null) {
            m_cameraCollection = new CameraGeometryCollection(getContext());
        }
        return m_cameraCollection;
    }

    /**
     * Lazily creates the snowplow collection with the context that is current at the first call;
     * later calls return that instance.
     */
    @NotNull
    private SnowplowGeometryCollection getSnowplowCollection() {
        if (m_snowplowCollection == null) {
            m_snowplowCollection = new SnowplowGeometryCollection(getContext());
        }
        return m_snowplowCollection;
    }

    // Required empty constructor
    public UserTripDetailsFragment() {
    }

    /**
     * Builds a viewing-mode fragment for a stored trip. The departure time is taken from the
     * current clock, so a fragment made at 14:05:00 starts with 14 × 3600 + 5 × 60 = 50700
     * seconds.
     */
    public static UserTripDetailsFragment newInstance(@NotNull UserTrip userTrip) {
        UserTripDetailsFragment fragment = new UserTripDetailsFragment();

        // this will allow the fragment to be retained (as opposed to being recreated) when the parent activity is
        // recreated (due to orientation change for example) The layout view will be recreated by this new onCreateView
        // will not.
        fragment.setRetainInstance(true);

        // The capacity of three matches the three keys stored: the trip, the edit-flow flag and
        // the departure time.
        Bundle bundle = new Bundle(3);
        bundle.putParcelable(USER_TRIP_DETAILS_TRIP_KEY, userTrip);
        bundle.putBoolean(USER_TRIP_DETAILS_EDIT_FLOW_KEY, false);
        long now = UserTripViewHelper.secondsSinceMidnight(new Date());
        bundle.putLong(USER_TRIP_DETAILS_DEPARTURE_TIME_KEY, now);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Builds an edit-flow fragment from an edited trip, keeping the departure time the user picked
     * on the edit screen instead of the current time.
     */
    public static UserTripDetailsFragment newInstance(@NotNull EditedUserTrip editedUserTrip) {
        UserTripDetailsFragment fragment = new UserTripDetailsFragment();

        // this will allow the fragment to be retained (as opposed to being recreated) when the parent activity is
        // recreated (due to orientation change for example) The layout view will be recreated by this new onCreateView
        // will not.
        fragment.setRetainInstance(true);

        Bundle bundle = new Bundle(3);
        bundle.putParcelable(USER_TRIP_DETAILS_TRIP_KEY, editedUserTrip.getUserTrip());
        bundle.putBoolean(USER_TRIP_DETAILS_EDIT_FLOW_KEY, true);
        bundle.putLong(USER_TRIP_DETAILS_DEPARTURE_TIME_KEY, editedUserTrip.getDepartureTimeInSecondsSinceMidnight());
        fragment.setArguments(bundle);
        return fragment;
    }


    /**
     * Runs once per retained instance. It restores the trip, mode and departure time from the
     * arguments and creates the handler and adapter that later view rebuilds reuse. The arguments
     * must already have been set, as both newInstance overloads do.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        final UserTrip userTrip = getArguments().getParcelable(USER_TRIP_DETAILS_TRIP_KEY);
        if (userTrip != null) {
            m_userTrip = userTrip;
        } else {
            // A missing trip is replaced by an empty UserTrip so later calls such as getName and
            // getTravelMode have an object to work on.
            CrcLogger.LOG_ERROR(LOG_TAG, "No user trip in parcel. Creating a blank one for safety.");
            m_userTrip = new UserTrip();
        }

        m_isPartOfEditFlow = getArguments().getBoolean(USER_TRIP_DETAILS_EDIT_FLOW_KEY);
        m_departureTimeInSecondsSinceMidnight = getArguments().getLong(USER_TRIP_DETAILS_DEPARTURE_TIME_KEY);

        // Forces the first configureMap to request a fresh route for the departure time instead of
        // drawing stored geometry.
        m_tripNeedsUpdating = true;
        m_uiThreadHandler = new Handler();
        // The adapter gets the list only on the UI thread, once the fetches that fill it off that
        // thread are done.
        m_sortedAuxiliaryItems = new ArrayList<>();
        // Starts the adapter with an empty list; the real items arrive later through setItems in
        // checkForFetchComplete.
        m_infoAlongRouteListAdapter = new InfoAlongRouteListAdapter(new ArrayList<ItemWithLocation>());
    }


    /**
     * Called on every view rebuild, including after rotation while the instance is retained. It
     * rebinds the views, the click handlers and the existing adapter, picks which tab to show,
     * then sets up the edit or viewing controls.
     */
    @Override
    public View onCreateView(@NotNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        m_view = inflater.inflate(R.layout.your511_user_trip_details_fragment, container, false);
        setupFragment(getTripName(true));
        final View mapContainer = m_view.findViewById(R.id.your511_user_trip_mapview_container);
        // Kept hidden until configureMap has a ready map and has moved the camera to the trip
        // bounds.
        mapContainer.setVisibility(View.INVISIBLE);

        m_webView = (WebView) m_view.findViewById(R.id.your511_directions_webview);
        // Directions are loaded as HTML produced locally by TripDirections, so no scripting is
        // turned on for them.
        m_webView.getSettings().setJavaScriptEnabled(false);

        // Keep link navigation from leaving the directions view
        m_webView.setWebViewClient(new DirectionsWebviewClient());

        m_auxiliaryInfoListView = (ListView) m_view.findViewById(R.id.your511_auxiliary_items_listview);
        m_auxiliaryInfoListView.setAdapter(m_infoAlongRouteListAdapter);

        // Opens the album for the tapped row. getItem returns null for the status or error row at
        // the top, and a tap there is only logged.
        m_auxiliaryInfoListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Taps are refused while a route update or save runs, because the album would show
                // models that are about to be replaced.
                if (!m_updateInProgress && !m_saveInProgress) {
                    ItemWithLocation item = m_infoAlongRouteListAdapter.getItem(position);
                    if (item != null) {
                        // Only the three item types the fetches produce are handled; any other
                        // ItemWithLocation is ignored silently.
                        if (item instanceof EventReport) {
                            String eventId = ((EventReport) item).getId();
                            CrcLogger.LOG_INFO(LOG_TAG, "User wants to view event report with id " + eventId + " for user " +
                                    "trip " + m_userTrip.getName());
                            displayEventAlbum(eventId);
                        } else if (item instanceof Camera) {
                            CrcLogger.LOG_INFO(LOG_TAG, "User wants to view camera " + item.getShortDescription() + " " +
                                    "for user trip " + m_userTrip.getName());
                            displayCameraAlbum((Camera) item);
                        } else if (item instanceof Snowplow) {
                            CrcLogger.LOG_INFO(LOG_TAG, "User wants to view plow camera " +
                                    item.getShortDescription() + " for user trip " + m_userTrip.getName());
                            displaySnowplowAlbum((Snowplow) item);
                        }
                    } else {
                        CrcLogger.LOG_WARNING(LOG_TAG, "No item found at position " + position);
                    }
                } else {
                    CrcLogger.LOG_INFO(LOG_TAG, "Update or save in progress. Ignoring request to view auxiliary item");
                }
            }
        });

        m_showAuxiliaryItemsButton = (Button) m_view.findViewById(R.id.your511_show_auxiliary_items_button);
        // Switches to the list tab only when it is hidden; a second tap on the selected tab does
        // nothing.
        m_showAuxiliaryItemsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!m_updateInProgress && !m_saveInProgress) {
                    if (m_auxiliaryInfoListView.getVisibility() == View.GONE) {
                        showAuxiliaryItems();
                    }
                } else {
                    CrcLogger.LOG_INFO(LOG_TAG, "Save or update in progress. Ignoring request to show auxiliary items");
                }

            }
        });

        m_showDirectionsButton = (Button) m_view.findViewById(R.id.your511_show_directions_button);
        // Switches to the directions tab only when it is hidden; a second tap on the selected tab
        // does nothing.
        m_showDirectionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!m_updateInProgress && !m_saveInProgress) {
                    if (m_webView.getVisibility() == View.GONE) {
                        showDirections();
                    }
                } else {
                    CrcLogger.LOG_INFO(LOG_TAG, "Save or update in progress. Ignoring request to show directions");
                }
            }
        });

        // When the trip still needs updating, the travel mode picks the first tab: "transit" in
        // any letter case opens directions and every other mode opens the list. Otherwise the tab
        // recorded in m_showingAuxiliaryItems is restored.
        if (m_tripNeedsUpdating) {
            if (m_userTrip.getTravelMode().toUpperCase().equals("TRANSIT")) {
                showDirections();
            } else {
                showAuxiliaryItems();
            }
        } else if (m_showingAuxiliaryItems) {
            // toggle button display by forcing the display of auxiliary items or directions
            showAuxiliaryItems();
        } else {
            showDirections();
        }
        // Must run after m_view is inflated, because it looks up the save button inside that view.
        setupUIFlow();

        return m_view;
    }


    /**
     * isForDisplay is true for the screen title and false when the name is offered as the default
     * in the save dialog; both come from UserTripViewHelper.determineTripName.
     */
    @NotNull
    String getTripName(boolean isForDisplay) {
        return UserTripViewHelper.determineTripName(m_userTrip, null, isForDisplay, getActivity());
    }

    /**
     * In the edit flow it wires the save button and turns the inherited right button into Done. In
     * viewing mode it hides both and enables the options menu instead.
     */
    private void setupUIFlow() {
        Button saveTripButton = (Button) m_view.findViewById(R.id.your511_save_this_trip_button);
        if (m_isPartOfEditFlow) {
            setHasOptionsMenu(false);
            saveTripButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    CrcLogger.LOG_INFO(LOG_TAG, "User wants to save this trip.");
                    saveUserTrip();
                }
            });
            m_optionalRightButton.setText(R.string.your511_done_button);
            m_optionalRightButton.setVisibility(View.VISIBLE);
            m_optionalRightButton.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Done is refused while saving or updating. Otherwise it closes the
                            // flow by calling the host's onActivityResult directly with
                            // YOUR511_CLOSE_ACTIVITY and RESULT_CANCELED.
                            if (!m_saveInProgress && !m_updateInProgress) {
                                CrcLogger.LOG_INFO(LOG_TAG, "User is done. Close the screen and go to map");
                                ((EditUserTripActivity) getActivity()).onActivityResult(UserTripsController.UserTripActivityRequestCode.YOUR511_CLOSE_ACTIVITY.getValue(), Activity.RESULT_CANCELED, null);
                            } else {
                                CrcLogger.LOG_INFO(LOG_TAG, "Update or save in progress. Ignoring Done request");
                            }
                        }
                    });
            // If a save started before the view was rebuilt, its result has not arrived yet, so
            // the saving dialog is shown again on the new view.
            if (m_saveInProgress) {
                showProgressDialog(getString(R.string.your511_saving_dialog));
            }
        } else {
            setHasOptionsMenu(true);
            saveTripButton.setVisibility(View.GONE);
            m_optionalRightButton.setVisibility(View.GONE);
        }
    }

    /**
     * Inflates the menu only in viewing mode and hides items that do not fit the trip. The
     * departure-time item appears only for modes that need a departure time, turn-off-alerts only
     * when the trip has alerts, and edit-route only for enabled travel modes.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        if (!m_isPartOfEditFlow) {
            inflater.inflate(R.menu.your511_user_trip_details_fragment, menu);
            final UserTripsController userTripsController = AppModuleConfigurator.getSharedInstance().getUserTripsController(getActivity());
            if (!userTripsController.doesGoogleTravelModeRequireDepartureTime(m_userTrip.getTravelMode())) {
                menu.findItem(R.id.your511_menu_item_set_departure_time).setVisible(false);
            }
            if (!m_userTrip.hasAlerts()) {
                menu.findItem(R.id.your511_menu_item_turn_off_alerts).setVisible(false);
            }
            if (!userTripsController.isGoogleTravelModeEnabled(m_userTrip.getTravelMode())) {
                menu.findItem(R.id.your511_menu_item_edit_route).setVisible(false);
            }
        }
    }

    /**
     * Reachable only in viewing mode, since the edit flow never inflates the menu, which is why
     * the host is cast to UserTripsActivity. Every action except the departure time is passed to
     * the activity with the trip id.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean success;
        final UserTripsActivity activity = (UserTripsActivity) getActivity();

        switch (item.getItemId()) {
            case R.id.your511_menu_item_schedule_alerts:
                CrcLogger.LOG_INFO(LOG_TAG, "User wants to schedule alerts for user trip " + m_userTrip.getName());
                activity.onUserTripActivityAction(UserTripsController.UserTripActivityRequestCode.SCHEDULE_ALERTS, m_userTrip.getTripId());
                success = true;
                break;

            // The departure time is handled inside this fragment through a picker dialog whose
            // result comes back in onActivityResult.
            case R.id.your511_menu_item_set_departure_time:
                CrcLogger.LOG_INFO(LOG_TAG, "User wants to set departure time for user trip " + m_userTrip.getName());
                setDepartureTime();
                success = true;
                break;

            case R.id.your511_menu_item_edit_route:
                CrcLogger.LOG_INFO(LOG_TAG, "User wants to edit the user trip " + m_userTrip.getName());
                activity.onUserTripActivityAction(UserTripsController.UserTripActivityRequestCode.EDIT_TRIP, m_userTrip.getTripId());
                success = true;
                break;

            case R.id.your511_menu_item_turn_off_alerts:
                CrcLogger.LOG_INFO(LOG_TAG, "User wants to turn off alerts for user trip " + m_userTrip.getName());
                activity.onUserTripActivityAction(UserTripsController.UserTripActivityRequestCode.TURN_OFF_ALERTS, m_userTrip.getTripId());
                success = true;
                break;

            case R.id.your511_menu_item_delete_route:
                CrcLogger.LOG_INFO(LOG_TAG, "User wants to delete user trip " + m_userTrip.getName());
                activity.onUserTripActivityAction(UserTripsController.UserTripActivityRequestCode.DELETE_TRIP, m_userTrip.getTripId());
                success = true;
                break;

            default:
                // Menu items this fragment does not know are left to the superclass, and its
                // return value decides whether the item counts as handled.
                success = super.onOptionsItemSelected(item);
        }
        return success;
    }

    /**
     * Attaches the map fragment on the first resume only, then reconfigures the map on every
     * resume and refreshes the list so status rows reflect the current fetch states.
     */
    @Override
    public void onResume() {

        super.onResume();
        // The map fragment is retained too, so after the first attach later resumes reuse it and
        // do not add a second one.
        if (m_mapFragment == null) {
            setMapFragment(getMapFragment());
        }

        configureMap();

        m_infoAlongRouteListAdapter.notifyDataSetChanged();
    }


    /**
     * Removes this fragment as a listener from the three collections and from every event's map
     * feature, so none of them keeps a reference to a fragment that has lost its activity.
     */
    @Override
    public void onDetach() {

        super.onDetach();

        // Features created by retrieveEventMapFeature registered this fragment as a listener, so
        // each one attached to a report is released here.
        for (EventReport eventReport : getEventReportCollection().getAllModels()) {
            EventMapFeature eventMapFeature = eventReport.getEventMapFeature();
            if (eventMapFeature != null) {
                eventMapFeature.removeListener(this);
            }
        }
        getEventReportCollection().removeListener(this);
        getCameraCollection().removeListener(this);
        getSnowplowCollection().removeListener(this);
    }


    /**
     * Restores the retained child fragment manager when the fragment is attached again, so the map fragment is kept
     *
     * @param activity activity currently holding the fragment
     */
    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);

        // On the first attach the child manager is simply remembered. On later attaches it is
        // written back into Fragment's private field by reflection, so the map fragment added to
        // it stays reachable.
        if (mRetainedChildFragmentManager != null) {

            // child FragmentManager field is not allowed to be set directly by the application
            // reflection is used to workaround that
            try {
                // The field is looked up by name on Fragment; if no field has that name, or access
                // is refused, the error is logged and the fragment keeps the child manager it was
                // given.
                Field childFragmentManager = Fragment.class
                        .getDeclaredField("mChildFragmentManager");
                childFragmentManager.setAccessible(true);
                childFragmentManager.set(this, mRetainedChildFragmentManager);
            } catch (NoSuchFieldException nsfe) {
                CrcLogger.LOG_ERROR(LOG_TAG, "mChildFragmentManager field is not found." + nsfe);
            } catch (IllegalAccessException iae) {
                CrcLogger.LOG_ERROR(LOG_TAG, "Illegal access exception." + iae);
            }

        } else {
            mRetainedChildFragmentManager = getChildFragmentManager();
        }
    }


    /**
     * In the edit flow Back is refused while saving or updating; otherwise the trip goes back
     * under the "userTrip" extra with PREVIEW_TRIP. In viewing mode the host gets
     * VIEW_TRIP_DETAILS with no data.
     */
    @Override
    protected void goBack() {
        if (m_isPartOfEditFlow) {
            if (!m_saveInProgress && !m_updateInProgress) {
                CrcLogger.LOG_INFO(LOG_TAG, "User wants to go back to the edit screen");
                Intent intent = new Intent();
                UserTrip userTrip = m_userTrip;
                intent.putExtra(USER_TRIP_DETAILS_TRIP_KEY, userTrip);
                ((EditUserTripActivity) getActivity()).onActivityResult(UserTripsController.UserTripActivityRequestCode.PREVIEW_TRIP.getValue(), Activity.RESULT_CANCELED, intent);
            } else {
                CrcLogger.LOG_INFO(LOG_TAG, "Update or save in progress. Ignoring Back request");
            }
        } else {
            CrcLogger.LOG_INFO(LOG_TAG, "User wants to go back to list of trips");
            ((UserTripsActivity) getActivity()).onActivityResult(UserTripsController.UserTripActivityRequestCode.VIEW_TRIP_DETAILS.getValue(), Activity.RESULT_CANCELED, null);
        }
    }


    /****************************************************/
    /*******************************
     * Methods related to directions handling
     */
    /****************************************************/
    private void showDirections() {
        // Only switches tabs and button colours; the page content is filled by loadDirections,
        // which runs after the map draws the trip.
        CrcLogger.LOG_INFO(LOG_TAG, "User wants to view directions for user trip " + m_userTrip.getName());
        m_showingAuxiliaryItems = false;
        m_auxiliaryInfoListView.setVisibility(View.GONE);
        m_webView.setVisibility(View.VISIBLE);

        // manually toggle buttons states to indicate currently selected tab
        m_showDirectionsButton.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.your511_button_color));
        m_showDirectionsButton.setTextColor(ContextCompat.getColor(getActivity(), R.color.white));
        m_showAuxiliaryItemsButton.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.white));
        m_showAuxiliaryItemsButton.setTextColor(ContextCompat.getColor(getActivity(), R.color.your511_button_color));
    }


    /**
     * Builds full HTML instructions from the trip. It uses the no-directions string when
     * TripDirections returns null or the last route update did not succeed, so outdated
     * instructions are not shown.
     */
    private void loadDirections() {
        String instructions = (new TripDirections(m_userTrip, getActivity())).getFullInstructions();
        if (instructions == null || !m_waypointsValid) {
            instructions = getActivity().getResources().getString
                    (R.string.your511_directions_no_directions_available);
        }
        m_webView.loadData(instructions, "text/html", "UTF-8");
    }


    /**
     * Only switches tabs and button colours; the list content comes from the adapter, which
     * checkForFetchComplete fills.
     */
    private void showAuxiliaryItems() {
        CrcLogger.LOG_INFO(LOG_TAG, "User wants to view auxiliary information for user trip " + m_userTrip.getName());
        m_showingAuxiliaryItems = true;
        m_webView.setVisibility(View.GONE);
        m_auxiliaryInfoListView.setVisibility(View.VISIBLE);

        // manually toggle buttons states to indicate currently selected tab
        m_showAuxiliaryItemsButton.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.your511_button_color));
        m_showAuxiliaryItemsButton.setTextColor(ContextCompat.getColor(getActivity(), R.color.white));
        m_showDirectionsButton.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.white));
        m_showDirectionsButton.setTextColor(ContextCompat.getColor(getActivity(), R.color.your511_button_color));
    }


    /*************************************************/
    /*******************************
     * Methods related to retrieval of auxiliary items along the selected route
     */
    /*************************************************/


    /**
     * Retrieve all the information along the route from various sources
     */
    private void getAuxiliaryInformation() {

        // Reset the views to indicate that info is being loaded. The list is cleared here, before
        // the fetches start, so a fetch finishing before the posted reset keeps its items.
        m_sortedAuxiliaryItems.clear();
        // The adapter may still hold m_sortedAuxiliaryItems itself, which was just cleared, so it
        // is given a fresh empty list and redrawn on the UI thread.
        m_uiThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                m_infoAlongRouteListAdapter.setItems(new ArrayList<ItemWithLocation>());
                m_infoAlongRouteListAdapter.notifyDataSetChanged();
            }
        });
        // Without a multi-line shape no fetch starts and the three statuses keep their earlier
        // values.
        ObjectNode shape = m_userTrip.getMultiLineTripRepresentation();
        if (shape != null) {
            // The three fetches start in turn; a disabled camera or plow source is marked complete
            // on the spot, so the all-done check depends only on the callbacks of sources that
            // really run.
            getEventsAlongRoute(shape);

            getCamerasAlongRoute(shape);

            getSnowplowsAlongRoute(shape);

        } else {
            CrcLogger.LOG_ERROR(LOG_TAG, "Trip does not have a multi-line trip representation. " +
                    "Cannot retrieve auxiliary information along route.");
        }
    }


    /**
     * Retrieve the events along the route geometry, restricted to the classifications of the event layers
     *
     * @param shapePayload the multi-line representation of the trip
     */
    private void getEventsAlongRoute(@NotNull ObjectNode shapePayload) {

        // Registers this fragment as the listener and resets the collection before fetching, so
        // its results come back through onFetchComplete or onFetchFailed.
        EventReportGeometryCollection collection = getEventReportCollection();
        collection.setListener(this);
        collection.reset();
        // Marked in progress before the request goes out, so areAllFetchesDone keeps waiting for
        // events until a callback reports them.
        m_eventCollectionStatus = FetchStatus.IN_PROGRESS;

        // Only events whose classifications belong to the configured event map layers are
        // requested.
        ArrayList<String> classifications =
                MapLayerCollection.getSharedInstance(getContext()).getClassificationsForEventLayers();

        collection.fetchEventsAlongGeometry(shapePayload, classifications);
    }


    /**
     * Cameras are fetched only when the camera module is enabled and the trip-details setting
     * allows them; otherwise the source counts as finished and successful, and whatFetchesFailed
     * never names it.
     */
    private void getCamerasAlongRoute(ObjectNode shapePayload) {

        if (AppModuleConfigurator.areCamerasEnabled(getContext()) &&
                AppModuleConfigurator.showCamerasInTripDetails(getContext())) {
            CameraGeometryCollection cameraCollection = getCameraCollection();
            cameraCollection.setListener(this);
            cameraCollection.reset();
            m_cameraCollectionStatus = FetchStatus.IN_PROGRESS;
            cameraCollection.fetchAlongGeometry(shapePayload);
        } else {
            CrcLogger.LOG_DEBUG(LOG_TAG, "Cameras are not enabled for this instance. Not fetching");
            m_cameraCollectionStatus = FetchStatus.COMPLETED;
        }
    }


    /**
     * Plows are fetched only when the plow module is enabled and the trip-details setting allows
     * them; otherwise the source counts as finished and successful.
     */
    private void getSnowplowsAlongRoute(ObjectNode shapePayload) {

        if (AppModuleConfigurator.areSnowplowsEnabled(getContext()) &&
                AppModuleConfigurator.showSnowplowsInTripDetails(getContext())) {
            SnowplowGeometryCollection snowplowCollection = getSnowplowCollection();
            snowplowCollection.setListener(this);
            snowplowCollection.reset();
            m_snowplowCollectionStatus = FetchStatus.IN_PROGRESS;
            snowplowCollection.fetchAlongGeometry(shapePayload);
        } else {
            CrcLogger.LOG_DEBUG(LOG_TAG, "Snowplows are not enabled for this instance. Not fetching");
            m_snowplowCollectionStatus = FetchStatus.COMPLETED;
        }
    }


    /**
     * Ignored once the fragment is no longer added. Otherwise it marks the source complete,
     * appends its models to the unsorted list and checks whether every source is now done.
     */
    @Override
    public void onFetchComplete(@NotNull GeometryCollection collection) {
        if (isAdded()) {
            if (collection instanceof EventReportGeometryCollection) {
                m_eventCollectionStatus = FetchStatus.COMPLETED;
                m_sortedAuxiliaryItems.addAll(getEventReportCollection().getAllModels());
            } else if (collection instanceof CameraGeometryCollection) {
                m_cameraCollectionStatus = FetchStatus.COMPLETED;
                m_sortedAuxiliaryItems.addAll(getCameraCollection().getAllModels());
            } else if (collection instanceof SnowplowGeometryCollection) {
                m_snowplowCollectionStatus = FetchStatus.COMPLETED;
                // Only plows of the CAMERA display type are listed; the map markers and the plow
                // album apply the same filter, so list, map and album match.
                SnowplowGeometryCollection filteredCollection =
                        getSnowplowCollection().filterCollectionByType(Snowplow.PLOW_DISPLAY_TYPE.CAMERA, getContext());
                m_sortedAuxiliaryItems.addAll(filteredCollection.getAllModels());
            } else {
                CrcLogger.LOG_WARNING(LOG_TAG, "Unknown geometry collection returned");
            }
            checkForFetchComplete();
        }
    }


    /**
     * A failure also counts as done, so the list still appears with the other sources' items,
     * headed by an error row built by whatFetchesFailed.
     */
    @Override
    public void onFetchFailed(@NotNull GeometryCollection collection, @NotNull String errorMessage) {
        if (isAdded()) {
            if (collection instanceof EventReportGeometryCollection) {
                CrcLogger.LOG_ERROR(LOG_TAG, "Fetch of events along route failed. Reason " + errorMessage);
                m_eventCollectionStatus = FetchStatus.FAILURE;
            } else if (collection instanceof CameraGeometryCollection) {
                CrcLogger.LOG_ERROR(LOG_TAG, "Fetch of cameras along route failed. Reason " + errorMessage);
                m_cameraCollectionStatus = FetchStatus.FAILURE;
            } else if (collection instanceof SnowplowGeometryCollection) {
                CrcLogger.LOG_ERROR(LOG_TAG, "Fetch of snowplows along route failed. Reason " + errorMessage);
                m_snowplowCollectionStatus = FetchStatus.FAILURE;
            } else {
                CrcLogger.LOG_WARNING(LOG_TAG, "Unknown geometry collection returned");
            }
            checkForFetchComplete();
        }
    }


    /**
     * Waits until every source has completed or failed. Then it sorts the items with their natural
     * ordering and posts the adapter update and the marker drawing to the UI thread.
     */
    private void checkForFetchComplete() {
        if (areAllFetchesDone()) {
            Collections.sort(m_sortedAuxiliaryItems);
            m_uiThreadHandler.post(new Runnable() {
                @Override
                public void run() {

                    // pass all events to adapter.
                    m_infoAlongRouteListAdapter.setItems(m_sortedAuxiliaryItems);
                    m_infoAlongRouteListAdapter.notifyDataSetChanged();

                    // Markers are drawn only if a map fragment exists; without one the list still
                    // updates.
                    if (m_mapFragment != null) {
                        m_mapFragment.getMapAsync(new OnMapReadyCallback() {
                            @Override
                            public void onMapReady(GoogleMap map) {
                                addAuxiliaryInformationToMap(map);
                            }
                        });
                    }
                }
            });
        } else {
            // Not ready to display anything yet
            CrcLogger.LOG_DEBUG(LOG_TAG, "Still waiting for all auxiliary information fetches to complete.");

        }

    }


    /**
     * Determines whether every auxiliary fetch has either completed or failed
     *
     * @return a boolean
     */
    private boolean areAllFetchesDone() {
        // Done means each source is COMPLETED or FAILURE. For example events COMPLETED, cameras
        // FAILURE and plows IN_PROGRESS gives false; once plows reach COMPLETED it gives true.
        boolean shouldShowItems = false;
        if ((m_eventCollectionStatus == FetchStatus.COMPLETED || m_eventCollectionStatus == FetchStatus.FAILURE) &&
                (m_cameraCollectionStatus == FetchStatus.COMPLETED || m_cameraCollectionStatus == FetchStatus
                        .FAILURE)) {
            shouldShowItems = m_snowplowCollectionStatus == FetchStatus.COMPLETED ||
                    m_snowplowCollectionStatus == FetchStatus.FAILURE;
        }
        return shouldShowItems;
    }


    /**
     * Disabled camera and plow sources are stored as COMPLETED, so with both disabled this depends
     * only on the events fetch.
     */
    private boolean didAllFetchesSucceed() {
        return m_eventCollectionStatus == FetchStatus.COMPLETED && m_cameraCollectionStatus == FetchStatus.COMPLETED &&
                m_snowplowCollectionStatus == FetchStatus.COMPLETED;
    }


    /**
     * NEVER_STARTED counts as in progress, so before the first route update finishes the list
     * shows the loading message and not the no-items message.
     */
    private boolean areAnyFetchesInProgress() {
        return m_eventCollectionStatus == FetchStatus.IN_PROGRESS ||
                m_eventCollectionStatus == FetchStatus.NEVER_STARTED ||
                m_cameraCollectionStatus == FetchStatus.IN_PROGRESS ||
                m_cameraCollectionStatus == FetchStatus.NEVER_STARTED ||
                m_snowplowCollectionStatus == FetchStatus.IN_PROGRESS ||
                m_snowplowCollectionStatus == FetchStatus.NEVER_STARTED;
    }


    /**
     * Decides whether the adapter adds an error row at the top; getCount and getItem both shift
     * positions by one when it returns true.
     */
    private boolean didAnyFetchFail() {
        return m_eventCollectionStatus == FetchStatus.FAILURE ||
                m_cameraCollectionStatus == FetchStatus.FAILURE ||
                m_snowplowCollectionStatus == FetchStatus.FAILURE;
    }


    /**
     * Joins the failed source names with ", " and puts them into the error template. If events and
     * plows failed and cameras succeeded, the text is "events, plow images". Cameras and plows are
     * named only when their module is enabled, and with no failure the result is the empty string.
     */
    @NotNull
    private String whatFetchesFailed() {

        String failedItemsCSV = "";
        if (m_eventCollectionStatus == FetchStatus.FAILURE) {
            failedItemsCSV += "events";
        }

        if (AppModuleConfigurator.areCamerasEnabled(getContext())) {
            if (m_cameraCollectionStatus == FetchStatus.FAILURE) {
                if (failedItemsCSV.length() > 0) {
                    failedItemsCSV += ", ";
                }
                failedItemsCSV += "cameras";
            }
        }

        if (AppModuleConfigurator.areSnowplowsEnabled(getContext())) {
            if (m_snowplowCollectionStatus == FetchStatus.FAILURE) {
                if (failedItemsCSV.length() > 0) {
                    failedItemsCSV += ", ";
                }
                failedItemsCSV += "plow images";
            }
        }
        if (failedItemsCSV.length() > 0) {
            return String.format(getString(R.string.your511_loading_items_along_route_error_message),
                    failedItemsCSV);
        }
        return "";
    }


    /**
     * Upon event map feature updates
     *
     * @param fetchable the event map feature that was fetched
     * @param job       an object describing the details of the finished job
     */
    @Override
    public void onFetchableUpdate(@NotNull final Fetchable fetchable, @Nullable Object job) {
        // Runs when a feature requested by retrieveEventMapFeature has been fetched, and draws it
        // once the map is ready; nothing is drawn if the fragment is not added or has no map
        // fragment.
        if (isAdded()) {
            if (fetchable instanceof EventMapFeature) {

                if (m_mapFragment != null) {

                    // Do we have the map fragment? If so, add the event map feature to the map
                    m_mapFragment.getMapAsync(new OnMapReadyCallback() {
                        @Override
                        public void onMapReady(GoogleMap map) {
                            EventMapFeature eventMapFeature = (EventMapFeature) fetchable;

                            addEventMapFeatureToMap(eventMapFeature, map);
                        }
                    });
                }
            }
        }
    }


    @Override
    public void onFetchableFailure(@NotNull Fetchable fetchable, int errorId) {
        // A failed feature fetch is only logged, so that event keeps its list row but gets no
        // shape or marker on the map.
        if (fetchable instanceof EventMapFeature) {
            CrcLogger.LOG_ERROR(LOG_TAG, "Fetch of event map feature failed. Error code is " + errorId);
        }
    }


    /**
     * Prepare the map so that it displays the user trip, zoomed to the trip bounds, and update the trip if needed.
     */
    protected void configureMap() {
        // Runs on each resume and each retry. Once the map is ready it reads the container size,
        // shows the container, clears the map and fits the camera to the trip bounds. It then
        // either requests a route update or draws the trip as stored.
        if (m_mapFragment != null && isAdded()) {
            final UserTripDetailsFragment localThis = this;
            m_mapFragment.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap map) {
                    // Width and height are read before the container is made visible; an 800 × 600
                    // container gives a padding of 800 / 8 = 100 pixels around the trip bounds.
                    final View mapContainer = m_view.findViewById(R.id.your511_user_trip_mapview_container);
                    int mapWidth = mapContainer.getWidth();
                    int mapHeight = mapContainer.getHeight();
                    mapContainer.setVisibility(View.VISIBLE);
                    try {
                        // Clearing removes every earlier polyline, polygon and marker, so what
                        // follows redraws the whole map; addAuxiliaryInformationToMap also
                        // rebuilds the tap lookup table.
                        map.clear();
                        map.moveCamera(CameraUpdateFactory.newLatLngBounds(
                                m_userTrip.getTripBounds(),
                                mapWidth, mapHeight, mapWidth / 8));
                        // The update path draws nothing here; the route and markers are drawn
                        // later from onUserTripActionComplete and checkForFetchComplete.
                        if (m_tripNeedsUpdating) {
                            CrcLogger.LOG_INFO(LOG_TAG, "Trip is not up to date. Updating trip based on a " +
                                    "departure time");
                            updateUserTripBasedOnDepartureTime();
                        } else {
                            CrcLogger.LOG_INFO(LOG_TAG, "Trip is considered up to date. Showing what we have");
                            displayUserTripOnMap(map);
                        }
                        map.setOnMarkerClickListener(localThis);
                    } catch (IllegalStateException ex) {
                        CrcLogger.LOG_ERROR(LOG_TAG, "Error configuring user trip view details fragment\n" + ex);
                        configureAfterDelay();
                    }
                }
            });
        }
    }


    /**
     * Retries the map configuration after a short delay
     */
    protected void configureAfterDelay() {
        // Re-runs configureMap after 100 ms on the thread that calls it; each failed attempt
        // schedules one more retry.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                configureMap();
            }
        };

        // Wait 100 ms until trying again
        Handler handler = new Handler();
        handler.postDelayed(runnable, 100);
    }


    /**
     * Returns a reference to the Google Maps object. If the object is currently null, we create a new map fragment instance and
     * return it.
     *
     * @return an instance of the Google Maps fragment object held in an activity
     */
    @NotNull
    public SupportMapFragment getMapFragment() {
        // Builds the map fragment on first use with compass, rotation, tilt and zoom buttons off,
        // leaving pan and pinch zoom on, and retains it so it outlives activity recreation.
        if (m_mapFragment == null) {

            // Need to set the default options for the map fragment to make sure it is not cluttered
            final GoogleMapOptions options = new GoogleMapOptions();
            options.compassEnabled(false);
            options.rotateGesturesEnabled(false);
            options.scrollGesturesEnabled(true);
            options.tiltGesturesEnabled(false);
            options.zoomControlsEnabled(false);
            options.zoomGesturesEnabled(true);
            m_mapFragment = SupportMapFragment.newInstance(options);
            m_mapFragment.setRetainInstance(true);
        }

        return m_mapFragment;
    }


    /**
     * Draws the full route after a successful update; otherwise it draws only the trip's
     * waypoints. A NullPointerException from the helpers is logged, and the map is left as it is.
     */
    private void addUserTripToMap(@NotNull GoogleMap googleMap) {
        try {
            if (m_waypointsValid) {
                CrcLogger.LOG_INFO(LOG_TAG, "Adding user trip " + m_userTrip.getName() + " to map");
                UserTripUIHelper.addUserTripToMap(googleMap, m_userTrip, getActivity());
            } else {
                CrcLogger.LOG_INFO(LOG_TAG, "Adding current waypoints to map for " + m_userTrip.getName());
                UserTripUIHelper.displayWaypointsOnMap(googleMap, m_userTrip.waypointsForUserTrip(), true, getActivity());
            }
        } catch (NullPointerException ex) {
            CrcLogger.LOG_ERROR(LOG_TAG, "Error displaying user trip on map. Reason\n" + ex);
        }
    }


    /**
     * Empties the tap lookup table and rebuilds it while adding markers for events, every camera,
     * and the plows of CAMERA type.
     */
    private void addAuxiliaryInformationToMap(@NotNull GoogleMap googleMap) {
        m_auxiliaryMapMarkers.clear();
        // Place the events along the route on the map
        addEventsAlongRoute(googleMap);

        // Add all the cameras along route to the map
        for (Camera item : getCameraCollection().getAllModels()) {
            addImageWithLocationMarkerToMap(item, googleMap);
        }

        // Add only the plows with cameras along route to the map
        SnowplowGeometryCollection filteredCollection =
                getSnowplowCollection().filterCollectionByType(Snowplow.PLOW_DISPLAY_TYPE.CAMERA, getContext());
        for (Snowplow item : filteredCollection.getAllModels()) {
            addImageWithLocationMarkerToMap(item, googleMap);
        }
    }


    /**
     * Draws each event whose map feature is already loaded; the rest are fetched, and
     * onFetchableUpdate draws them when they arrive.
     */
    private void addEventsAlongRoute(@NotNull GoogleMap googleMap) {
        CrcLogger.LOG_INFO(LOG_TAG, "Adding events along route to map for user trip " + m_userTrip.getName());
        for (EventReport eventReport : getEventReportCollection().getAllModels()) {
            final EventMapFeature eventMapFeature = eventReport.getEventMapFeature();
            if (eventMapFeature != null) {
                addEventMapFeatureToMap(eventMapFeature, googleMap);
            } else {
                // If the event map feature is not present, retrieve it
                retrieveEventMapFeature(eventReport);
            }
        }
    }


    /**
     * Points always get markers. Lines and polygons draw their shape only when the extent is
     * always visible, and add markers only when the feature has a non-empty icon name. Geometry
     * types outside these six draw nothing.
     */
    private void addEventMapFeatureToMap(@NotNull final EventMapFeature eventMapFeature,
                                         @NotNull final GoogleMap googleMap) {
        switch (eventMapFeature.getGeometryType()) {
            case POINT:
            case MULTI_POINT:
                addMarkersToMap(eventMapFeature, googleMap);
                break;
            case LINE_STRING:
            case MULTI_LINE_STRING:

                // For lines, show the line extent if always visible, plus markers when the feature has an icon
                if (eventMapFeature.isExtentAlwaysVisible()) {
                    addPolylinesToMap(eventMapFeature);
                } else {
                    CrcLogger.LOG_INFO(LOG_TAG, "Extent is not always visible for " + eventMapFeature.getId());
                }
                final String markerIconName =
                        EventMapFeatureViewHelper.getIconNameForEventMapFeature(eventMapFeature);
                if (markerIconName != null && markerIconName.length() > 0) {
                    addMarkersToMap(eventMapFeature, googleMap);
                }
                break;
            case POLYGON:
            case MULTI_POLYGON:

                // For polygons, show the polygon if always visible, plus markers when the feature has an icon
                if (eventMapFeature.isExtentAlwaysVisible()) {
                    addPolygonsToMap(eventMapFeature);
                } else {
                    CrcLogger.LOG_INFO(LOG_TAG, "Extent is not always visible for " + eventMapFeature.getId());
                }
                final String markerIconNameForPolygon =
                        EventMapFeatureViewHelper.getIconNameForEventMapFeature(eventMapFeature);
                if (markerIconNameForPolygon != null && markerIconNameForPolygon.length() > 0) {
                    addMarkersToMap(eventMapFeature, googleMap);
                }
                break;
        }
    }


    /**
     * Adds one hidden marker per primary coordinate and starts a remote icon load for each. The
     * markers are stored under the feature so onMarkerClick can map a tapped marker back to its
     * event.
     */
    private void addMarkersToMap(@NotNull final EventMapFeature eventMapFeature, @NotNull GoogleMap googleMap) {
        if (m_mapFragment == null) {
            CrcLogger.LOG_WARNING(LOG_TAG, "Map fragment is unexpectedly null.");
            return;
        }

        // Need the markers for when the user taps on one of them
        List<LatLng> coordinates = eventMapFeature.getPrimaryCoordinates();
        final ArrayList<GoogleMapsMarkerWrapper> markerArrayList = new ArrayList<>(coordinates.size());

        for (LatLng location : coordinates) {
            MarkerOptions markerOptions = new MarkerOptions();
            markerOptions.anchor(0.5f, 0.5f);
            markerOptions.position(location);
            // Kept hidden until getRemoteIcon or its icon task decides how the marker should look.
            markerOptions.visible(false);
            GoogleMapsMarkerWrapper markerWrapper = new GoogleMapsMarkerWrapper(markerOptions, true, googleMap);
            markerArrayList.add(markerWrapper);
            final String iconName = EventMapFeatureViewHelper.getIconNameForEventMapFeature(eventMapFeature);
            getRemoteIcon(markerWrapper, iconName);
        }

        // Save this so event handling can find which event map feature was tapped
        m_auxiliaryMapMarkers.put(eventMapFeature, markerArrayList);
    }


    /**
     * An item with a bundled icon shows at once with that resource; other items stay hidden until
     * their remote icon loads. Each item is stored with a one-element marker list for tap lookup.
     */
    private void addImageWithLocationMarkerToMap(@NotNull ImageWithLocation item, @NotNull GoogleMap googleMap) {
        MarkerOptions options = new MarkerOptions();
        options.anchor(0.5f, 0.5f);
        options.position(item.getLocation());
        options.visible(false);
        GoogleMapsMarkerWrapper markerWrapper = new GoogleMapsMarkerWrapper(options, googleMap);
        if (item.hasLocalIcon()) {
            markerWrapper.setVisible(true);
            BitmapDescriptor icon = BitmapDescriptorFactory.fromResource(item.getIconImageResource());
            markerWrapper.setIcon(icon);
        } else {
            final String iconName = item.getIconName();
            getRemoteIcon(markerWrapper, iconName);
        }

        // Save this so a tapped marker can be matched to its item
        List<GoogleMapsMarkerWrapper> markerWrappers = new ArrayList<>(1);
        markerWrappers.add(markerWrapper);
        m_auxiliaryMapMarkers.put(item, markerWrappers);
    }


    /**
     * Icons are loaded on the shared thread pool, so several markers can load in parallel. With no
     * icon name the marker is shown at once with the map's default icon, if the wrapper already
     * has a marker.
     */
    private void getRemoteIcon(@NotNull GoogleMapsMarkerWrapper markerWrapper, @Nullable final String iconName) {
        if (iconName != null) {
            CrcLogger.LOG_INFO(LOG_TAG, "Retrieving remote icon. Icon name is  " + iconName);
            new GetMarkerIconImageAsyncTask(getActivity(), markerWrapper)
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{iconName});
        } else {
            CrcLogger.LOG_ERROR(LOG_TAG, "No icon name for item. Using default Google icon");
            Marker marker = markerWrapper.getMarker();
            if (marker != null) {
                marker.setVisible(true);
            }
        }
    }


    /**
     * Adds one polyline per path of the feature. Widths are scaled by scaledDensity, so a width of
     * 4 on a 2.0-density screen becomes 8 pixels.
     */
    private void addPolylinesToMap(@NotNull final EventMapFeature eventMapFeature) {
        if (m_mapFragment == null) {
            CrcLogger.LOG_WARNING(LOG_TAG, "Map fragment is unexpectedly null.");
            return;
        }
        float displayDensity = getResources().getDisplayMetrics().scaledDensity;
        for (List<LatLng> coordinates : eventMapFeature.getPath()) {
            final PolylineOptions polylineOptions = new PolylineOptions();
            polylineOptions.addAll(coordinates);
            polylineOptions.color(eventMapFeature.getLineColor());
            polylineOptions.width(eventMapFeature.getLineWidth() * displayDensity);
            m_mapFragment.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap map) {
                    map.addPolyline(polylineOptions);
                }
            });
        }
    }


    /**
     * Builds polygons from the feature's paths inside the map callback, with stroke width scaled
     * by scaledDensity as in addPolylinesToMap.
     */
    private void addPolygonsToMap(@NotNull final EventMapFeature eventMapFeature) {
        if (m_mapFragment == null) {
            CrcLogger.LOG_WARNING(LOG_TAG, "Map fragment is unexpectedly null.");
            return;
        }
        m_mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap map) {
                final PolygonOptions polygonOptions = new PolygonOptions();
                float displayDensity = getResources().getDisplayMetrics().scaledDensity;
                for (List<LatLng> coordinates : eventMapFeature.getPath()) {
                    polygonOptions.addAll(coordinates);
                    polygonOptions.fillColor(eventMapFeature.getFillColor());
                    polygonOptions.strokeWidth(eventMapFeature.getLineWidth() * displayDensity);
                    polygonOptions.strokeColor(eventMapFeature.getLineColor());
                    map.addPolygon(polygonOptions);
                }
            }
        });
    }


    /**
     * Creates a feature with the report's id, listens for its result, and fetches it restricted to
     * the event layer classifications, joined into one comma-separated string. It is attached to
     * the report at once, so a later redraw finds it and does not fetch again.
     */
    private void retrieveEventMapFeature(@NotNull EventReport eventReport) {

        if (isAdded()) {
            final String id = eventReport.getId();
            CrcLogger.LOG_INFO(LOG_TAG, "Retrieving event map feature with id  " + id);
            final EventMapFeature eventMapFeature = new EventMapFeature(id);
            eventMapFeature.addListener(this);

            // Restrict the event map feature to the classifications of the event layers
            ArrayList<String> classifications =
                    MapLayerCollection.getSharedInstance(getContext()).getClassificationsForEventLayers();
            HashMap<String, String> extraParams = new HashMap<>(1);
            extraParams.put("eventClassifications", TextUtils.join(",", classifications));
            eventMapFeature.fetch(getActivity(), extraParams);
            eventReport.setEventMapFeature(eventMapFeature);
        }
    }


    /*************************************************/
    /*******************************
     * Methods related to updates for trips so that the auxiliary information displayed and the route shown on map is
     * up to date
     */
    /*************************************************/
    private void displayUserTripOnMap(GoogleMap googleMap) {
        // Used when the trip is already up to date; draws the route, adds markers for items
        // already fetched and refreshes the directions page.
        addUserTripToMap(googleMap);
        addAuxiliaryInformationToMap(googleMap);
        loadDirections();
    }


    /**
     * Marks an update in progress, shows the progress dialog and asks the controller to re-route
     * through the trip's waypoints for today at the chosen time. The answer arrives as
     * UPDATE_TRIP_GOOGLE in onUserTripActionComplete.
     */
    private void updateUserTripBasedOnDepartureTime() {
        m_updateInProgress = true;
        showProgressDialog();

        final UserTripsController userTripsController = AppModuleConfigurator.getSharedInstance().getUserTripsController(getActivity());
        Date departureTime = UserTripViewHelper.todayAtTimeOfDay(m_departureTimeInSecondsSinceMidnight);
        CrcLogger.LOG_INFO(LOG_TAG, "Updating user trip with departure time of " + departureTime.toString());
        final Context context = getActivity();
        // The Places key and channel id are read from string resources and passed to the
        // controller with the request.
        String placesAPIKey = context.getString(R.string.google_maps_places_api_key);
        String googleChannelID = context.getString(R.string.google_channel_id);
        userTripsController.updateUserTripUsingWaypoints(m_userTrip,
                m_userTrip.waypointsForUserTrip(),
                departureTime,
                this,
                context,
                placesAPIKey,
                googleChannelID);
    }


    /**
     * Handles two results: UPDATE_TRIP_GOOGLE, a re-route for the departure time, and
     * UPDATE_TRIP_TGWEB, a save of the trip. Any other action is ignored.
     */
    @Override
    public void onUserTripActionComplete(final UserTripsController.UserTripsControllerAction userTripsControllerAction,
                                         final boolean success, int resultCode, @NotNull String errorMessage,
                                         int statusCode) {
        if (userTripsControllerAction == UserTripsController.UserTripsControllerAction.UPDATE_TRIP_GOOGLE) {
            CrcLogger.LOG_INFO(LOG_TAG, "Update received for user trip (" + m_userTrip.getName() + "). " +
                    "Update was " + (success ? "" : "NOT") + " successful");
            // Cleared whether or not the update succeeded, so later resumes do not ask for a new
            // route again on their own, unless the result arrives while detached.
            m_tripNeedsUpdating = false;
            // A successful route starts the three along-route fetches; a failed one marks the
            // waypoints invalid, so only waypoints and the no-directions text are shown.
            if (success) {
                m_waypointsValid = true;
                getAuxiliaryInformation();
            } else {
                m_waypointsValid = false;
            }
            if (isAdded()) {
                if (m_mapFragment != null) {
                    final String updateErrorMessage = errorMessage;
                    // View and map work for the result is run on the UI thread through the host
                    // activity.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The update flag is cleared here when the fragment is added and a
                            // map fragment exists.
                            m_updateInProgress = false;
                            closeProgressDialog();

                            // Redraw the trip on the map
                            m_mapFragment.getMapAsync(new OnMapReadyCallback() {
                                @Override
                                public void onMapReady(GoogleMap map) {
                                    // On success the route and directions are redrawn here, and
                                    // markers follow when the fetches finish. On failure the list
                                    // is emptied, the error is shown, and the map is drawn from
                                    // whatever data exists.
                                    if (success) {
                                        // Need to regenerate the map display after removing the progress dialog
                                        addUserTripToMap(map);
                                        loadDirections();
                                    } else {
                                        // No information is available since the update was not successful
                                        List<ItemWithLocation> emptyList = new ArrayList<>();
                                        m_infoAlongRouteListAdapter.setItems(emptyList);
                                        m_infoAlongRouteListAdapter.notifyDataSetChanged();

                                        DialogMessageData dialogMessageData = new DialogMessageData();
                                        dialogMessageData.setDetailMessage(updateErrorMessage);
                                        UserMessageDialogFragment.newInstance(dialogMessageData).show(getFragmentManager(), "UserMessageDialogFragment");

                                        // Display what is possible even though it isn't correct in relation to real life
                                        // information
                                        addUserTripToMap(map);
                                        loadDirections();
                                        addAuxiliaryInformationToMap(map);
                                    }
                                }
                            });
                        }
                    });
                }
            } else {
                // Not attached: the update is asked for again when the map is configured on resume.
                m_updateInProgress = false;
                m_tripNeedsUpdating = true;
            }
        } else if (userTripsControllerAction == UserTripsController.UserTripsControllerAction.UPDATE_TRIP_TGWEB) {
            // The save result ends the saving state first, so the dialog closes whether or not the
            // save worked.
            m_saveInProgress = false;
            closeProgressDialog();
            if (success) {
                CrcLogger.LOG_INFO(LOG_TAG, "User trip (" + m_userTrip.getName() + ") successfully saved on the server");
                ((EditUserTripActivity) getActivity()).onActivityResult(UserTripsController.UserTripActivityRequestCode.USER_TRIP_SAVED.getValue(), Activity.RESULT_OK, null);
            } else {
                CrcLogger.LOG_INFO(LOG_TAG, "Error while saving user trip (" + m_userTrip.getName() + ") Reason is " + errorMessage);
                // A 401 invalidates the stored auth token, so the next save goes through login
                // again, and the server message is replaced by the session-expired text.
                if (statusCode == 401) {
                    // token has expired or credentials have changed, need to login again
                    AppModuleConfigurator.getSharedInstance().getPublicAccountsController(getContext()).getPublicAccount().getAuthToken().invalidate(getContext());
                    errorMessage = getString(R.string.your511_session_expired_details);
                }
                DialogMessageData dialogMessageData = new DialogMessageData();
                dialogMessageData.setDetailMessage(errorMessage);
                UserMessageDialogFragment.newInstance(dialogMessageData).show(getFragmentManager(), "UserMessageDialogFragment");
            }
        }
    }


    /**
     * Creates and places the Google Map Fragment in the inner frame where the user trips will be displayed. If the map fragment is null,
     * it is not attached to the user trips list view layout.
     *
     * @param mapFragment an instance of a Google Maps Fragment object or null
     */
    public void setMapFragment(@Nullable SupportMapFragment mapFragment) {
        // Removes the current map fragment if it is added, adds the new one under MAP_FRAGMENT_TAG
        // in the map container, and runs the pending transactions before storing the field.
        // Passing null removes the map only.
        FragmentManager childFragmentManager = getChildFragmentManager();
        if (m_mapFragment != null && m_mapFragment.isAdded()) {
            childFragmentManager.beginTransaction().remove(m_mapFragment).commit();
        }
        if (mapFragment != null) {
            childFragmentManager.beginTransaction().add(R.id.your511_user_trip_mapview_container, mapFragment, MAP_FRAGMENT_TAG).commit();
        }
        childFragmentManager.executePendingTransactions();

        m_mapFragment = mapFragment;
    }


    /**
     * Take action depending on the marker tapped by the user.
     *
     * @param marker The marker tapped by the user.
     * @return boolean set to true if we handled the touch event, false, if we want Google Maps to perform additional handling and UI updates
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        // Searches every stored marker list for the tapped marker. Events take priority over
        // cameras, and cameras over plows. Returning false for an unknown marker lets the map
        // apply its own default tap handling.
        boolean isSelectionHandled = false;
        EventMapFeature selectedEventMapFeature = null;
        Camera cameraWithLocation = null;
        Snowplow plowWithCamera = null;

        for (Map.Entry<Object, List<GoogleMapsMarkerWrapper>> entry : m_auxiliaryMapMarkers.entrySet()) {
            List<GoogleMapsMarkerWrapper> markerWrappers = entry.getValue();
            for (GoogleMapsMarkerWrapper markerWrapper : markerWrappers) {
                final Marker eventMapFeatureMarker = markerWrapper.getMarker();
                // Markers whose icon task has not yet produced a Marker are skipped.
                if (eventMapFeatureMarker != null && eventMapFeatureMarker.equals(marker)) {
                    Object markerHolder = entry.getKey();
                    if (markerHolder instanceof EventMapFeature) {
                        selectedEventMapFeature = (EventMapFeature) markerHolder;
                    } else if (markerHolder instanceof Camera) {
                        cameraWithLocation = (Camera) markerHolder;
                    } else if (markerHolder instanceof Snowplow) {
                        plowWithCamera = (Snowplow) markerHolder;
                    }
                }
            }
        }

        if (selectedEventMapFeature != null) {
            CrcLogger.LOG_INFO(LOG_TAG, "User tapped on event with id " + selectedEventMapFeature.getId());
            displayEventAlbum(selectedEventMapFeature.getId());
            isSelectionHandled = true;
        } else if (cameraWithLocation != null) {
            CrcLogger.LOG_INFO(LOG_TAG, "User tapped on camera with id " + cameraWithLocation.getId());
            displayCameraAlbum(cameraWithLocation);
            isSelectionHandled = true;
        } else if (plowWithCamera != null) {
            CrcLogger.LOG_INFO(LOG_TAG, "User tapped on snowplow with id " + plowWithCamera.getId());
            displaySnowplowAlbum(plowWithCamera);
            isSelectionHandled = true;
        }

        return isSelectionHandled;
    }


    /**
     * Copies every event model into a new collection, stores it in SharedDataWrapper under the
     * album activity's class name and starts the album. The album opens at the tapped id and
     * receives the trip id and layer classifications.
     */
    private void displayEventAlbum(@NotNull String id) {
        CrcLogger.LOG_INFO(LOG_TAG, "Displaying events for user trip " + m_userTrip.getName());

        final EventReportCollection eventReports = new EventReportCollection();
        eventReports.setAllModels(getEventReportCollection().getAllModels());

        // Place the data in the data wrapper prior to opening the album
        final SharedDataWrapper dataWrapper = SharedDataWrapper.getInstance();
        dataWrapper.setData(eventReports, EventReportAlbumActivity.class.getName());
        Intent intent = new Intent(getActivity(), EventReportAlbumActivity.class);
        intent.putExtra("selectedId", id);
        intent.putExtra("userTripId", m_userTrip.getTripId());
        intent.putStringArrayListExtra("eventClassifications",
                MapLayerCollection.getSharedInstance(getActivity()).getClassificationsForEventLayers());

        startActivityForResult(intent, UserTripsController.UserTripActivityRequestCode.EVENTS_ALONG_ROUTE_ACTIVITY.getValue());
    }


    /**
     * Stores every camera along the route for the album under ImageWithLocationAlbumActivity's
     * class name and opens it at the tapped camera.
     */
    private void displayCameraAlbum(@NotNull Camera camera) {
        ImageWithLocationCollection cameras = new ImageWithLocationCollection();
        CameraCollection cameraCollection = new CameraCollection();
        cameraCollection.setAllModels(getCameraCollection().getAllModels());
        cameras.addCollection(cameraCollection);

        // Place the data in the data wrapper prior to opening the album
        final SharedDataWrapper dataWrapper = SharedDataWrapper.getInstance();
        dataWrapper.setData(cameras, ImageWithLocationAlbumActivity.class.getName());

        final FragmentActivity activity = getActivity();
        Intent intent = new Intent(activity, ImageWithLocationAlbumActivity.class);
        intent.putExtra("selectedId", camera.getId());

        startActivityForResult(intent, UserTripsController.UserTripActivityRequestCode.EVENTS_ALONG_ROUTE_ACTIVITY.getValue());
    }


    /**
     * Shares only the CAMERA-type plows, the same set the list and map show, so the album's
     * contents match what the user tapped.
     */
    private void displaySnowplowAlbum(@NotNull Snowplow snowplow) {
        ImageWithLocationCollection cameras = new ImageWithLocationCollection();
        SnowplowCollection snowplowCollection = new SnowplowCollection();
        final Context context = getContext();
        SnowplowGeometryCollection filteredCollection =
                getSnowplowCollection().filterCollectionByType(Snowplow.PLOW_DISPLAY_TYPE.CAMERA, context);
        snowplowCollection.setAllModels(filteredCollection.getAllModels());
        cameras.addCollection(snowplowCollection);

        // Place the data in the data wrapper prior to opening the album
        final SharedDataWrapper dataWrapper = SharedDataWrapper.getInstance();
        dataWrapper.setData(cameras, ImageWithLocationAlbumActivity.class.getName());

        final FragmentActivity activity = getActivity();
        Intent intent = new Intent(activity, ImageWithLocationAlbumActivity.class);
        intent.putExtra("selectedId", snowplow.getId());

        startActivityForResult(intent, UserTripsController.UserTripActivityRequestCode.EVENTS_ALONG_ROUTE_ACTIVITY.getValue());
    }


    /**
     * Opens the time picker preset to the current departure time. The SET_DEPARTURE_TIME code lets
     * onActivityResult recognise the answer and read it from the "date" extra.
     */
    private void setDepartureTime() {
        // Bring up date picker with departure time
        final DateEntryDialogFragment dateEntryDialogFragment = DateEntryDialogFragment
                .newInstance(getString(R.string.your511_departure_time_date_picker_title),
                        m_departureTimeInSecondsSinceMidnight,
                        UserTripsController.UserTripActivityRequestCode.SET_DEPARTURE_TIME.getValue());
        dateEntryDialogFragment.setTargetFragment(this, 0);
        dateEntryDialogFragment.show(getFragmentManager(), "DateEntryDialogFragment");
    }


    /**
     * Handles the return from login, the departure-time picker and the album screens; other
     * request codes are left to the superclass alone.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        CrcLogger.LOG_INFO(LOG_TAG, "Request Code = " + requestCode);
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == UserTripsController.UserTripActivityRequestCode.LOGIN_TO_YOUR511_ACTIVITY.getValue()) {
            final PublicAccount publicAccount = AppModuleConfigurator.getSharedInstance().getPublicAccountsController(getActivity()).getPublicAccount();
            // The login state is checked again rather than trusting the result code, so a
            // cancelled login leads to the save-failed message.
            if (AppModuleConfigurator.getSharedInstance().getPublicAccountsController(getActivity()).isLoggedIn(publicAccount)) {
                CrcLogger.LOG_INFO(LOG_TAG, "Login successful. Proceeding with save of user trip " + m_userTrip.getName());
                proceedWithSaveUserTrip();
            } else {
                CrcLogger.LOG_ERROR(LOG_TAG, "Login failed. Unable to allow user to save user trip " + m_userTrip.getName());
                final DialogMessageData dialogMessageData = new DialogMessageData();
                dialogMessageData.setTitle(getString(R.string.your511_save_trip_failed_message));
                UserMessageDialogFragment.newInstance(dialogMessageData).show(getFragmentManager(), "UserMessageDialogFragment");
            }
        } else if (requestCode == UserTripsController.UserTripActivityRequestCode.SET_DEPARTURE_TIME.getValue()) {
            if (resultCode == Activity.RESULT_OK) {
                // A missing "date" extra gives 0, which todayAtTimeOfDay treats as midnight; the
                // trip is then re-routed at once for the new time.
                m_departureTimeInSecondsSinceMidnight = data.getLongExtra("date", 0);
                CrcLogger.LOG_INFO(LOG_TAG, "Updating user trip (" + m_userTrip.getName() + ") departure time");
                updateUserTripBasedOnDepartureTime();
            }
        } else if (requestCode == UserTripsController.UserTripActivityRequestCode.EVENTS_ALONG_ROUTE_ACTIVITY.getValue()) {
            CrcLogger.LOG_INFO(LOG_TAG, "User came back from viewing events. No need to do anything");
        }
    }


    /**
     * A logged-in user goes straight to the name prompt. Otherwise a dialog offers login, and its
     * answer comes back to onUserMessageDialogResult through LOGIN_DIALOG_FRAGMENT_CODE.
     */
    private void saveUserTrip() {
        final PublicAccount publicAccount = AppModuleConfigurator.getSharedInstance().getPublicAccountsController(getActivity()).getPublicAccount();
        if (AppModuleConfigurator.getSharedInstance().getPublicAccountsController(getActivity()).isLoggedIn(publicAccount)) {
            CrcLogger.LOG_INFO(LOG_TAG, "User is already logged in. Proceeding with save of user trip " + m_userTrip.getName());
            proceedWithSaveUserTrip();
        } else {
            CrcLogger.LOG_INFO(LOG_TAG, "User needs to log in before being able to save user trip " + m_userTrip.getName());
            final DialogMessageData dialogMessageData = new DialogMessageData();
            dialogMessageData.setCallbackId(LOGIN_DIALOG_FRAGMENT_CODE);
            dialogMessageData.setTitle(getString(R.string.your511_cannot_save_trip_message_title));
            dialogMessageData.setDetailMessage(getString(R.string.your511_cannot_save_trip_message_detail));
            dialogMessageData.setOKTitle(getString(R.string.your511_cannot_save_trip_login_message));
            dialogMessageData.setShouldHaveCancelOption(true);
            UserMessageDialogFragment userMessageDialogFragment =
                    UserMessageDialogFragment.newInstance(dialogMessageData);
            userMessageDialogFragment.setListener(this);
            userMessageDialogFragment.show(getFragmentManager(), "UserMessageDialogFragment");
        }
    }


    /**
     * Only the login prompt is handled. Accepting starts the login activity, whose result returns
     * to onActivityResult as LOGIN_TO_YOUR511_ACTIVITY; cancelling leaves the user on this screen.
     */
    @Override
    public void onUserMessageDialogResult(int callbackId, boolean wasCancelled) {
        if (callbackId == LOGIN_DIALOG_FRAGMENT_CODE) {
            if (!wasCancelled) {
                CrcLogger.LOG_INFO(LOG_TAG, "Asking user to login to their account to save user trip "
                        + m_userTrip.getName());
                Intent loginIntent = new Intent(getActivity(), PublicAccountsLoginActivity.class);
                startActivityForResult(loginIntent,
                        UserTripsController.UserTripActivityRequestCode.LOGIN_TO_YOUR511_ACTIVITY.getValue());
            } else {
                CrcLogger.LOG_INFO(LOG_TAG, "User does not want to log in. Staying here");
            }
        }
    }


    /**
     * Asks for the trip name, prefilled with the non-display trip name; the answer arrives in
     * onDataEntryDialogResult.
     */
    private void proceedWithSaveUserTrip() {
        DataEntryDialogData dataEntryDialogData = new DataEntryDialogData();
        dataEntryDialogData.setTitle(getResources().getString(R.string.your511_save_this_trip_button));
        dataEntryDialogData.setDetailMessage(getResources().getString(R.string.your511_save_trip_enter_name));
        dataEntryDialogData.setDefaultValue(getTripName(false));
        dataEntryDialogData.setShouldHaveCancelOption(true);
        dataEntryDialogData.setIsSecureText(false);
        DataEntryDialogFragment dataEntryDialogFragment = DataEntryDialogFragment.newInstance(dataEntryDialogData);
        dataEntryDialogFragment.setListener(this);
        dataEntryDialogFragment.show(getFragmentManager(), "DataEntryDialogFragment");
    }


    /**
     * A blank or whitespace-only name shows the name-required message and saves nothing. Otherwise
     * the trip is renamed, the saving state and dialog start, and the controller saves it; the
     * outcome returns as UPDATE_TRIP_TGWEB.
     */
    @Override
    public void onDataEntryDialogResult(boolean wasCancelled, @NotNull String userEntry, @Nullable Intent userData) {
        if (!wasCancelled) {
            if (!StringUtils.isBlank(userEntry)) {
                m_userTrip.setName(userEntry);
                m_saveInProgress = true;
                showProgressDialog(getString(R.string.your511_saving_dialog));
                CrcLogger.LOG_INFO(LOG_TAG, "Saving user trip (" + m_userTrip.getName() + ") to server");
                final PublicAccount publicAccount = AppModuleConfigurator.getSharedInstance().getPublicAccountsController(getActivity()).getPublicAccount();
                AppModuleConfigurator.getSharedInstance().getUserTripsController(
                        getActivity()).saveUserTrip(m_userTrip, publicAccount, this);
            } else {
                final DialogMessageData dialogMessageData = new DialogMessageData();
                dialogMessageData.setDetailMessage(getString(R.string.your511_trip_name_required));
                UserMessageDialogFragment.newInstance(dialogMessageData).show(getFragmentManager(), "UserMessageDialogFragment");
            }
        } else {
            CrcLogger.LOG_INFO(LOG_TAG, "User cancelled save");
        }
    }


    /**
     * This class extends the Webview client to override URL loading to ignore external requests to
     * load urls and silently fail.
     */
    private class DirectionsWebviewClient extends WebViewClient {
        /**
         * Returning true keeps the WebView from loading any link the user taps, so the directions
         * page stays in place.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return true;
        }
    }


    /**
     * An adapter used to show messages and other events occurring along the route. It provides specialized row view
     * and behaviour depending on the type of information it is holding.
     */
    private class InfoAlongRouteListAdapter extends ArrayAdapter<ItemWithLocation> {

        /**
         * The list that getCount, getItem and getView actually read; setItems swaps it, while the
         * list given to the superclass is the constructor's list.
         */
        @NotNull
        private List<ItemWithLocation> m_dataFields = new ArrayList<>(0);


        InfoAlongRouteListAdapter(@NotNull List<ItemWithLocation> eventReportArrayList) {
            super(getActivity(), 0, eventReportArrayList);
            m_dataFields = eventReportArrayList;
        }


        /**
         * Stores the given list by reference with no copy, and the caller must call
         * notifyDataSetChanged afterwards. checkForFetchComplete passes m_sortedAuxiliaryItems
         * itself, so clearing that list also empties what the adapter holds.
         */
        public void setItems(List<ItemWithLocation> dataFields) {
            m_dataFields = dataFields;
        }


        /**
         * Draws one of three row kinds: the error row at position 0 when a fetch failed, an item
         * row with its description and icon, or a single status row when the list is empty. Reused
         * rows have their text and icon overwritten here.
         */
        @Override
        @NotNull
        public View getView(int position, View convertView, @NotNull ViewGroup parent) {
            final View view;
            if (convertView == null) {
                view = getActivity().getLayoutInflater().inflate(R.layout.your511_events_along_route_list_item, parent, false);
            } else {
                view = convertView;
            }

            final TextView eventName = (TextView) view.findViewById(R.id.your_511_event_along_route_name);
            final ImageView eventIcon = (ImageView) view.findViewById(R.id.your511_event_along_route_icon);
            if (m_dataFields.size() > 0) { // we have event(s)
                // The error row takes the first position whenever any source failed, pushing real
                // items down by one.
                if (didAnyFetchFail() && position == 0) {
                    eventName.setText(whatFetchesFailed());
                    eventIcon.setImageDrawable(null);
                } else {
                    ItemWithLocation itemWithLocation = getItem(position);
                    if (itemWithLocation != null) {
                        eventName.setText(itemWithLocation.getShortDescription());
                        // Bundled icons are set directly. A remote icon is loaded in the
                        // background only for event reports, and any other item without a bundled
                        // icon keeps whatever image the recycled row had.
                        if (itemWithLocation.hasLocalIcon()) {
                            eventIcon.setImageResource(itemWithLocation.getIconImageResource());
                        } else {
                            if (itemWithLocation instanceof EventReport) {
                                // Get the image resource associated with the event
                                final String iconName =
                                        EventReportViewHelper.getIconNameForEventReport((EventReport) itemWithLocation);
                                if (iconName != null) {
                                    CrcLogger.LOG_INFO(LOG_TAG, "Attempting to get icon named " + iconName);
                                    new GetEventIconImageAsyncTask(getActivity(), eventIcon)
                                            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{iconName});
                                } else {
                                    CrcLogger.LOG_ERROR(LOG_TAG, "No icon name for event report " +
                                            itemWithLocation.getShortDescription());
                                }
                            }
                        }
                    }
                }
            } else if (position == 0) {  // we do not have event but there is potential for them to be here
                if (areAnyFetchesInProgress()) {
                    eventName.setText(getString(R.string.your511_loading_items_along_route_message));
                } else {
                    if (didAllFetchesSucceed()) {
                        eventName.setText(getString(R.string.your511_no_items_along_route_message));
                    } else {
                        // whatFetchesFailed() already returns the formatted error message
                        final String errorMessage = whatFetchesFailed();
                        eventName.setText(errorMessage);
                    }
                }
            }
            return view;
        }


        @Override
        public int getCount() {
            // Adds one row for the status or error line. Five items and no failure give 5 rows,
            // five items with a failure give 6, and no items give 1.
            int size = m_dataFields.size();

            // we have nothing to show or at least one fetch has failed
            return size == 0 || didAnyFetchFail() ? size + 1 : size;
        }


        @Override
        public ItemWithLocation getItem(int pos) {
            // Maps a row back to an item. With a failure, row 0 is the error line and returns
            // null, and row 3 reads index 2. A row past the end of the list, such as the status
            // row, also returns null.
            if (didAnyFetchFail()) {
                if (pos == 0) {
                    return null;
                }
                pos -= 1;
            }
            return pos < m_dataFields.size() ? m_dataFields.get(pos) : null;
        }

    }
}
