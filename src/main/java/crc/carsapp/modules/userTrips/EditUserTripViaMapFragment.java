/*
 * Lets the user edit a trip on a Google map. In onCreate it takes the trip, waypoint list and
 * departure time from the shared EditedUserTripController, and it draws either the computed route
 * or the bare waypoints. A long press opens AddWaypointUsingMapDialogFragment, whose result comes
 * back through onActivityResult and addWaypoint. Changes to waypoints, travel mode and departure
 * time all go through updateUserTrip, which asks UserTripsController for a new route.
 * onUserTripActionComplete then clears the busy state, records whether the route is valid and
 * redraws the map. goBack passes the edited trip to EditUserTripActivity, but only when no update
 * is pending.
 */
package crc.carsapp.modules.userTrips;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentManager;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;

import crc.apikit.CrcLogger;
import crc.carsapp.R;
import crc.carsapp.util.AppModuleConfigurator;
import crc.uikit.DialogMessageData;
import crc.uikit.UserMessageDialogFragment;
import crc.usertripskit.UserTripViewHelper;
import crc.usertripskit.UserTripsController;
import crc.usertripskit.models.EditedUserTrip;
import crc.usertripskit.models.UserTrip;
import crc.usertripskit.models.UserTripTravelMode;
import crc.usertripskit.models.Waypoint;

import java.util.ArrayList;
import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Listens for three kinds of events: route results from UserTripsController, marker taps and long
 * presses on the map.
 */
public class EditUserTripViaMapFragment extends UserTripTravelModesFragment
        implements UserTripsController.OnUserTripActionListener,
        GoogleMap.OnMarkerClickListener, GoogleMap.OnMapLongClickListener {

    private static final String LOG_TAG = "EditUserTripViaMapFragment";
    private static final String MAP_FRAGMENT_TAG = "USER_TRIP_MAP_FRAGMENT_TAG";

    /**
     * Ordered list in which index 0 is the origin and the last index is the destination, as
     * addWaypoint relies on.
     */
    @NotNull
    private ArrayList<Waypoint> m_waypoints; /** Stored on EditedUserTripController */

    private static final int MAP_TOP_BOTTOM_PADDING = 24; // map padding, scaled by display density
    @Nullable
    private SupportMapFragment m_mapFragment;

    /**
     * Working copy of the trip; its travel mode and route are changed in place here and returned
     * from goBack.
     */
    @NotNull
    private UserTrip m_localUserTrip;

    /**
     * Decides how addUserTripToMap draws: true draws the trip's route, false draws only the
     * waypoint markers.
     */
    private boolean m_waypointsValid;

    /**
     Used to create the Edit Trip View
     */
    public static EditUserTripViaMapFragment newInstance() {
        // A retained instance keeps m_mapFragment and the other fields across configuration
        // changes, so onResume does not build a second map.
        EditUserTripViaMapFragment fragment = new EditUserTripViaMapFragment();
        fragment.setRetainInstance(true);
        return fragment;
    }

    public EditUserTripViaMapFragment() {
        m_waypoints = new ArrayList<>();
        m_localUserTrip = new UserTrip();
    }

    // region Lifecycle Methods
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // startEditedUserTrip must have run before this fragment is created, because
        // getUserTripBeingEdited returns null until then.
        EditedUserTrip editedUserTrip = EditedUserTripController.getSharedInstance().getUserTripBeingEdited();
        /** Important: set instance variables first for transitions between views */
        m_localUserTrip = editedUserTrip.getUserTrip();
        m_waypoints = editedUserTrip.getWaypoints();
        // Stored as seconds since midnight, so it is rebuilt as a Date on today's date.
        m_departureTime = UserTripViewHelper.todayAtTimeOfDay(editedUserTrip.getDepartureTimeInSecondsSinceMidnight());
        // if non-zero trip legs -> must have valid trip legs and therefore valid waypoints
        m_waypointsValid = (m_localUserTrip.getTripLegs() != null && m_localUserTrip.getTripLegs().size() > 0);
        // A freshly created fragment starts idle, so goBack is not blocked by a flag left over
        // from an earlier instance.
        m_updateInProgress = false;
    }

    @Override
    public View onCreateView(@NotNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        m_view = inflater.inflate(R.layout.your511_edit_user_trip_via_map_fragment,
                container, false);
        // The title is built from the trip and its waypoints.
        setupFragment(UserTripViewHelper.determineTripName(m_localUserTrip, m_waypoints, true,
                getActivity()));

        // to avoid the flash of the white map, we hide this view here
        final View view = m_view.findViewById(R.id.your511_user_trip_mapview_container);
        // Stays invisible until onMapReady in configureMap makes it visible.
        view.setVisibility(View.INVISIBLE);

        UserTripsController userTripsController = AppModuleConfigurator.getSharedInstance().getUserTripsController(getActivity());
        UserTripTravelMode travelMode = userTripsController.findTravelMode(m_localUserTrip.getTravelMode());

        setupTravelModes(m_view, travelMode);
        setupDepartureTime(m_view, travelMode, this);

        // A route request that never completed leaves the shared flag set, so a recreated view
        // asks for the route again.
        if (EditedUserTripController.getSharedInstance().getUserTripBeingEdited().getTripNeedsUpdating())  {
            updateUserTrip();
        }
        return m_view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Because getMapFragment stores the new fragment before setMapFragment runs,
        // setMapFragment finds it not yet added and skips the removal step.
        if (m_mapFragment == null) {
            setMapFragment(getMapFragment());
        }
        // Runs on every resume, so the map is redrawn from the current trip and waypoints.
        configureMap();
    }
    // endregion

    // region GoogleMap Configuration & Delegates
    private void configureMap() {
        // Nothing can be drawn without a map fragment or while this fragment is detached from its
        // activity.
        if (m_mapFragment == null || !isAdded()) {
            return;
        }

        // Inside the anonymous callback `this` refers to the callback, so the fragment is captured
        // for the listener registration.
        final EditUserTripViaMapFragment localThis = this;
        m_mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                // the map is ready, so show the container hidden in onCreateView
                final View view = m_view.findViewById(R.id.your511_user_trip_mapview_container);
                view.setVisibility(View.VISIBLE);
                try {
                    // Clears all overlays first, because addUserTripToMap redraws everything and
                    // earlier markers would otherwise remain.
                    googleMap.clear();
                    LatLngBounds bounds = AppModuleConfigurator.getSharedInstance().getUserTripsController(getActivity())
                            .boundsForUserTripOrWaypoints(m_localUserTrip, m_waypoints);
                    if (bounds != null) {
                        // Converts density-independent padding to pixels; for example, with a
                        // scaledDensity of 2.0 the padding is 24 × 2.0 = 48 px.
                        int padding = (int) (MAP_TOP_BOTTOM_PADDING * getResources().getDisplayMetrics().scaledDensity);
                        CrcLogger.LOG_INFO(LOG_TAG, "Padding is set to " + padding);
                        CrcLogger.LOG_INFO(LOG_TAG, "Bounds are set to " + bounds.toString());
                        googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, padding));
                    } else if (m_waypoints.size() == 1) {
                        float map_zoom = googleMap.getCameraPosition().zoom;
                        if (map_zoom < 8)  {
                            map_zoom = 8.0F;
                        }
                        CrcLogger.LOG_INFO(LOG_TAG, "Zoom is set to " + map_zoom);
                        LatLng loc  = m_waypoints.get(0).getCoordinate();
                        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(loc, map_zoom));
                    } else {
                        // With no bounds and zero or several waypoints, the camera shows the app's
                        // default region.
                        LatLngBounds defaultBounds = AppModuleConfigurator.getSharedInstance().defaultMapBounds(getActivity());
                        int padding = (int) (MAP_TOP_BOTTOM_PADDING * getResources().getDisplayMetrics().scaledDensity);
                        CrcLogger.LOG_INFO(LOG_TAG, "Padding is set to " + padding);
                        CrcLogger.LOG_INFO(LOG_TAG, "Bounds are set to " + defaultBounds.toString());
                        googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(defaultBounds, padding));
                    }
                    addUserTripToMap(googleMap);
                    // Listeners are registered again after each redraw; a NullPointerException
                    // while drawing is caught inside addUserTripToMap, so this still runs.
                    googleMap.setOnMarkerClickListener(localThis);
                    googleMap.setOnMapLongClickListener(localThis);
                }
                catch (IllegalStateException e) {
                    // A camera move to bounds can throw this before the map view has a size, so
                    // the whole configuration is tried again later.
                    CrcLogger.LOG_ERROR(LOG_TAG, "Illegal state exception configuring user trip view details fragment\n" + e);
                    // retry configuring the map after a short delay
                    configureAfterDelay();
                }
            }
        });
    }

    /**
     * Posts configureMap 100 ms later; each new IllegalStateException schedules another attempt.
     */
    private void configureAfterDelay() {
        int MAX_DELAY = 100; // number of milliseconds to wait before configure map
        Runnable runnable = new Runnable() {
            public void run() {
                configureMap();
            }
        };

        // A Handler created with no arguments uses the calling thread's looper, so the retry runs
        // on the same (UI) thread.
        Handler handler = new Handler();
        handler.postDelayed(runnable, MAX_DELAY);
    }

    @NotNull
    public SupportMapFragment getMapFragment() {
        // Builds the map once; the options turn off the compass, rotation, tilt and zoom buttons
        // but keep panning and pinch zoom.
        if (m_mapFragment == null) {
            GoogleMapOptions options = new GoogleMapOptions();
            options.compassEnabled(false).rotateGesturesEnabled(false).scrollGesturesEnabled(true).
                    tiltGesturesEnabled(false).zoomControlsEnabled(false).zoomGesturesEnabled(true);

            m_mapFragment = SupportMapFragment.newInstance(options);
            m_mapFragment.setRetainInstance(true);
        }
        return m_mapFragment;
    }

    // Called when configuring the map (after clearing it)
    private void addUserTripToMap(GoogleMap googleMap) {
        // The route is drawn only after a successful update; otherwise the waypoints are shown as
        // numbered markers.
        try {
            if (m_waypointsValid) {
                UserTripUIHelper.addUserTripToMap(googleMap, m_localUserTrip, getActivity());
            } else  {
                UserTripUIHelper.displayWaypointsOnMap(googleMap, m_waypoints, true,
                        getActivity());
            }
        }
        catch (NullPointerException ex) {
            CrcLogger.LOG_ERROR(LOG_TAG, "Error displaying user trip on map. Reason\n" + ex);
        }
    }

    /**
     * Swaps the child map fragment; passing null only removes the current one.
     */
    public void setMapFragment(@Nullable SupportMapFragment mapFragment) {
        FragmentManager fm = getChildFragmentManager();

        // An old map that is still attached is removed first, so the container never holds two
        // maps.
        if (m_mapFragment != null && m_mapFragment.isAdded()) {
            fm.beginTransaction().remove(m_mapFragment).commit();
        }

        if (mapFragment != null) {
            fm.beginTransaction().add(R.id.your511_user_trip_mapview_container, mapFragment,
                    MAP_FRAGMENT_TAG).commit();
        }

        // Forces the commits to run now, so the fragment is attached before configureMap calls
        // getMapAsync.
        fm.executePendingTransactions();
        m_mapFragment = mapFragment;
    }

    // region GoogleMap.OnMarkerClickListener Protocol
    @Override
    public boolean onMarkerClick(Marker marker) {
        CrcLogger.LOG_INFO(LOG_TAG, "User did tap on marker. Not responding to these clicks in the edit screen");
        // do not consume the click so the map's default behaviour applies
        return false;
    }
    // endregion

    @Override
    protected void switchTravelMode(@NotNull UserTripTravelMode travelMode) {
        // Asks the controller whether the current waypoints allow the mode; a non-null string is
        // the reason it does not.
        UserTripsController userTripsController = AppModuleConfigurator.getSharedInstance().getUserTripsController(getActivity());
        String gTravelMode = travelMode.getGoogleName();
        String error = userTripsController.canSwitchToTravelMode(gTravelMode, m_waypoints, getActivity());
        if (error != null) {
            CrcLogger.LOG_INFO(LOG_TAG, "Unable to switch to " + gTravelMode +
                    " mode. Reason is " + error);
            // show error message, do not switch mode
            DialogMessageData data = new DialogMessageData();
            data.setDetailMessage(error);
            UserMessageDialogFragment.newInstance(data).show(getFragmentManager(),
                    "UserMessageDialogFragment");
        }
        else {
            // Choosing the mode that is already set does nothing, which avoids a needless route
            // request.
            if (!m_localUserTrip.getTravelMode().equals(gTravelMode))  {
                CrcLogger.LOG_INFO(LOG_TAG, "Switching to " + gTravelMode + " mode");
                // The mode is set before updateUserTrip because that method reads it to decide
                // whether a departure time is sent.
                m_localUserTrip.setTravelMode(travelMode.getGoogleName());
                updateUserTrip();

                updateTravelModeUI(travelMode);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results with any other result code, such as a cancelled picker, are ignored.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == UserTripsController.UserTripActivityRequestCode.SET_DEPARTURE_TIME.getValue()) {
                // The extra holds seconds since midnight; if it is missing, 0 (midnight) is used.
                long departureTimeSeconds = data.getLongExtra("date", 0);
                CrcLogger.LOG_INFO(LOG_TAG, "Update departure time callback -- departure time in seconds " +
                        departureTimeSeconds);
                // Writing to the shared edited trip keeps the chosen time when the view is
                // recreated, because onCreate reads it from there.
                EditedUserTripController.getSharedInstance().getUserTripBeingEdited().
                        setDepartureTimeInSecondsSinceMidnight(departureTimeSeconds);
                m_departureTime = UserTripViewHelper.todayAtTimeOfDay(departureTimeSeconds);
                UserTripTravelMode userTravelMode = AppModuleConfigurator.getSharedInstance().getUserTripsController(getActivity()).findTravelMode(m_localUserTrip.getTravelMode());
                updateDepartureTimeButton(userTravelMode);
                updateUserTrip();
            }
            else if (requestCode == UserTripsController.UserTripActivityRequestCode
                    .EDIT_WAYPOINT.getValue()) {
                // This result comes from the long-press dialog, which was given this fragment as
                // its target in onMapLongClick; a missing type becomes -1 and falls into the
                // unrecognized branch.
                int waypointType = data.getIntExtra("type", -1);
                LatLng coordinate = data.getParcelableExtra("coordinates");
                addWaypoint(waypointType, coordinate);
            }
        }
    }

    private void addWaypoint(int waypointType, LatLng waypointCoordinates) {
        CrcLogger.LOG_INFO(LOG_TAG, "A waypoint is being added to the trip. Type is  " + waypointType + " with coordinates (" + waypointCoordinates.latitude + "," + waypointCoordinates.longitude + ")");
        // The coordinate is looked up first; no waypoint list or map change happens unless it
        // resolves.
        final Waypoint waypoint = waypointFromCoordinate(waypointCoordinates);
        // just return if no waypoint was found for the coordinate
        if (waypoint == null) {
            return;
        }

        // waypointPosition and isEnd tell displayWaypointOnMap which slot and which end-marker
        // style to draw.
        int waypointPosition = 0;
        boolean isEnd = true;
        // Type 1 sets the origin: with [A] it inserts to give [W, A]; with [A, B, C] it replaces A
        // to give [W, B, C].
        if (waypointType == 1) {
            if (m_waypoints.size() > 1) m_waypoints.set(0, waypoint);
            else m_waypoints.add(0, waypoint);
            isEnd = false;
        } else if (waypointType == 2) {
            // Type 2 always appends, so with [A, B] the list becomes [A, B, W] and W is drawn at
            // index 2.
            m_waypoints.add(waypoint);
            waypointPosition = m_waypoints.size() - 1;
        } else if (waypointType == 3) {
            // Type 3 sets the destination: [A, B] becomes [A, W], while [] becomes [W] and [A]
            // becomes [A, W].
            if (m_waypoints.size() > 1) {
                m_waypoints.set(m_waypoints.size() - 1, waypoint);
                waypointPosition = m_waypoints.size() - 1;
            }
            else {
                m_waypoints.add(waypoint);
                waypointPosition = m_waypoints.size() - 1;
            }
        } else {
            CrcLogger.LOG_ERROR(LOG_TAG, "Unrecognized type for adding waypoint (" + waypointType + ")");
            isEnd = false;
        }

        // add waypoint to map
        if (m_mapFragment != null) {
            final int finalWaypointPosition = waypointPosition;
            final boolean finalIsEnd = isEnd;
            // The route request runs inside the map callback, after the new marker is drawn; with
            // no map fragment the list still changes but no request is made.
            m_mapFragment.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    UserTripUIHelper.displayWaypointOnMap(googleMap, waypoint,
                            finalWaypointPosition, finalIsEnd, getActivity());
                    updateUserTrip();
                }
            });
        } else  {
            CrcLogger.LOG_ERROR(LOG_TAG, "Null Map Fragment. Cannot display the user trip");
        }
    }

    @Nullable
    private Waypoint waypointFromCoordinate(LatLng coordinate) {
        // Resolves the coordinate to a waypoint and uses its address as the display name; if
        // nothing is found it shows a dialog and returns null.
        Waypoint waypoint = UserTripViewHelper.waypointFromCoordinate(coordinate, getActivity());
        if (waypoint != null) {
            waypoint.setDisplayName(waypoint.getAddress());
        } else  {
            CrcLogger.LOG_INFO(LOG_TAG, "No results found for lat/lng " +
                    coordinate.latitude + "/" + coordinate.longitude);
            DialogMessageData data = new DialogMessageData();
            data.setDetailMessage("No results found for lat/lng " +
                    coordinate.latitude + "/" + coordinate.longitude);
            UserMessageDialogFragment.newInstance(data).show(getFragmentManager(),
                    "UserMessageDialogFragment");
        }
        return waypoint;
    }

    private void updateUserTrip() {
        UserTripsController userTripsController = AppModuleConfigurator.getSharedInstance().getUserTripsController(getActivity());
        // The old route is dropped and the shared flag is set before any checks, so the trip is
        // marked stale even when no request follows.
        userTripsController.clearRouteOnUserTrip(m_localUserTrip);
        EditedUserTripController.getSharedInstance().getUserTripBeingEdited().setTripNeedsUpdating(true);

        updateTitle();

        // With fewer than two waypoints only the title changes; the route stays cleared and no
        // request is made.
        if (m_waypoints.size() > 1)  {
            String errorMessage = userTripsController.areWaypointsValid(m_waypoints,
                    getActivity());
            if (errorMessage == null) {
                CrcLogger.LOG_INFO(LOG_TAG, "Trip (" + m_localUserTrip.getName() + ") is being updated");
                // try to add route here
                Date departureTime = userTripsController.doesGoogleTravelModeRequireDepartureTime(m_localUserTrip.getTravelMode()) ? m_departureTime : null;
                // Setting the flag before the request makes goBack ignore presses until
                // onUserTripActionComplete clears it.
                m_updateInProgress = true;
                showProgressDialog(getString(R.string.your511_updating_message));
                Context activity = getActivity();
                String googleAPIKey = activity.getString(R.string.google_maps_places_api_key);
                String channelName = activity.getString(R.string.google_channel_id);
                // This fragment is passed as the listener, so the result arrives in
                // onUserTripActionComplete.
                userTripsController.updateUserTripUsingWaypoints(m_localUserTrip, m_waypoints,
                        departureTime, this, activity, googleAPIKey, channelName);
            }
            else  {
                CrcLogger.LOG_WARNING(LOG_TAG, "Trip (" + m_localUserTrip.getName() + ") is invalid. Reason(s): " + errorMessage);
                DialogMessageData data = new DialogMessageData();
                data.setTitle(getString(R.string.your511_invalid_trip_title));
                data.setDetailMessage(errorMessage);
                UserMessageDialogFragment.newInstance(data).show(getFragmentManager(),
                        "UserMessageDialogFragment");
            }
        }
    }

    private void updateTitle() {
        setScreenTitle(UserTripViewHelper.determineTripName(m_localUserTrip, m_waypoints,
                true, getActivity()));
    }

    // region UserTripActionListener Protocol
    @Override
    public void onUserTripActionComplete(final UserTripsController.UserTripsControllerAction action, final boolean success, int requestId,
                                         @Nullable final String errorMessage, int extraErrorCode) {
        // A result that arrives after the fragment has left its activity is dropped.
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        // Moves the UI work to the main thread, whichever thread delivered the result.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only route-update results are handled; every other action is ignored.
                if (action == UserTripsController.UserTripsControllerAction.UPDATE_TRIP_GOOGLE) {
                    m_updateInProgress = false;
                    closeProgressDialog();
                    // The flag is cleared on both success and failure, so onCreateView does not
                    // resend a request that has already answered.
                    EditedUserTripController.getSharedInstance().getUserTripBeingEdited().setTripNeedsUpdating(false);
                    if (success) {
                        CrcLogger.LOG_INFO(LOG_TAG, "User trip successfully updated");
                        m_waypointsValid = true;
                    } else {
                        CrcLogger.LOG_INFO(LOG_TAG, "User trip did not update. Reason is " +
                                ((errorMessage != null) ? errorMessage : getString(R.string.your511_unknown_error_message)));
                        // show only the waypoints on the map
                        m_waypointsValid = false;
                        // show error message
                        DialogMessageData data = new DialogMessageData();
                        data.setDetailMessage((errorMessage != null) ? errorMessage
                                : getString(R.string.your511_unknown_error_message));

                        UserMessageDialogFragment.newInstance(data).show(getFragmentManager(),
                                "UserMessageDialogFragment");
                    }
                    // reconfigure map so correct overlays will be added successfully
                    configureMap();
                }
            }
        });
    }
    // endregion

    // region GoogleMaps Delegate Callbacks
    @Override
    public void onMapLongClick(LatLng latLng) {
        CrcLogger.LOG_INFO(LOG_TAG, "Long click detected at lat/lng " +
                latLng.latitude + "/" + latLng.longitude);

        // Offered only when the controller allows another waypoint for this mode and an origin
        // already exists.
        boolean canAddIntermediateStop = (AppModuleConfigurator.getSharedInstance()
                .getUserTripsController(getActivity()).canAddWaypointToUserTrip(m_waypoints,
                        m_localUserTrip.getTravelMode()) && m_waypoints.size() > 0);
        // The same at-least-one-waypoint rule is applied to offering a destination.
        boolean canAddDestination = m_waypoints.size() >= 1;
        // case m_waypoints.size() == 0 -> it is true that we can add intermediate stops BUT user MUST have origin first

        AddWaypointUsingMapDialogFragment dialogFragment = AddWaypointUsingMapDialogFragment.
                newInstance(latLng, canAddIntermediateStop, canAddDestination);
        // The request code routes the dialog's result to the EDIT_WAYPOINT branch of
        // onActivityResult.
        dialogFragment.setTargetFragment(this, UserTripsController.UserTripActivityRequestCode.
                EDIT_WAYPOINT.getValue());
        dialogFragment.show(getFragmentManager(), "AddWaypointUsingMapDialogFragment");
    }
    // endregion

    @Override
    protected void goBack()  {
        super.goBack();

        // While a route request is pending the result is not returned, so a half-updated trip is
        // never handed back.
        if (!m_updateInProgress) {
            Intent intent = new Intent();
            intent.putExtra("userTrip", m_localUserTrip);
            intent.putParcelableArrayListExtra("waypoints",
                    m_waypoints);
            // The departure time is sent as epoch milliseconds of today's date.
            intent.putExtra("departureTime", m_departureTime
                    .getTime());

            // The host activity must be EditUserTripActivity, or this cast fails; the result is
            // given to it directly instead of through a finished activity.
            EditUserTripActivity activity = (EditUserTripActivity) getActivity();
            activity.onActivityResult(UserTripsController.UserTripActivityRequestCode.
                    EDIT_TRIP_VIA_MAP.getValue(), Activity.RESULT_OK, intent);
        }
        else  {
            CrcLogger.LOG_INFO(LOG_TAG, "Update in progress -- ignoring request to go back");
        }
    }
}
