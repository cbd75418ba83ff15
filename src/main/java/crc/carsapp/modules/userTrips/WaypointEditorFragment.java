package crc.carsapp.modules.userTrips;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;

import crc.apikit.CrcLogger;
import crc.apikit.Fetchable;
import crc.carsapp.R;
import crc.carsapp.activities.BaseActivity;
import crc.carsapp.collections.GooglePlacesSearchResultsCollection;
import crc.carsapp.listeners.ZoomToPlaceTextChangeListener;
import crc.carsapp.models.googlePlaces.GooglePlaceDetails;
import crc.carsapp.models.googlePlaces.GooglePlacePredictionResult;
import crc.carsapp.modules.search.adapters.ZoomToPlaceSearchResultsAdapter;
import crc.carsapp.util.SessionTokenManager;
import crc.uikit.DialogMessageData;
import crc.uikit.SaveableFragment;
import crc.uikit.UserMessageDialogFragment;
import crc.usertripskit.UserTripViewHelper;
import crc.usertripskit.models.Waypoint;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Fragment to allow user to edit a waypoint. It's meant to be used inside an activity,
 * and an arguments bundle must be passed in at creation time
 */
public class WaypointEditorFragment extends SaveableFragment
    implements Fetchable.FetchableListener,
               GoogleApiClient.ConnectionCallbacks,
               GoogleApiClient.OnConnectionFailedListener
               {


    /**
     * The way point to be edited, if available, as well as the request code
     */
    @Nullable
    private Waypoint m_waypoint;
    /**
     * Copied from the arguments and handed back unchanged with every result, so the host can tell
     * which request this editor answered.
     */
    private int m_requestCode;

    /**
     * Used to keep track of status of Google place results fetch
     */
    @Nullable
    private GooglePlaceDetails m_placeDetails;

    /**
     * Used to store Google places predictions
     */
    @NotNull
    private final GooglePlacesSearchResultsCollection m_placeResultsCollection
        = new GooglePlacesSearchResultsCollection();

    /**
     * Used for getting device coordinates
     */
    @Nullable
    private GoogleApiClient m_locationClient;
    @Nullable
    private LatLng m_lastLocation;

    /**
     * Request code to use when launching the Google Play service error resolution activity
     */
    private static final int CONNECTION_FAILURE_RESOLUTION_REQUEST = 9000;

    /**
     * Logging tag for the class
     */
    private static final String LOG_TAG= "WaypointEditorFragment";

    /**
     *  Key used for retrieving place details from an activity result
     */
    public static final String WAYPOINT_EDITOR_PLACE_DETAILS_KEY = "placeDetails";
    /**
     *  Key used for retrieving waypoint from an activity result
     */
    public static final String WAYPOINT_EDITOR_WAYPOINT_KEY = "waypoint";

    /**
     * Strings for arguments bundle
     */
    private static final String WAYPOINT_EDITOR_RESOLVING_GOOGLE_PLAY_ERROR_KEY = "google_play_error";
    private static final String WAYPOINT_EDITOR_REQUEST_CODE_KEY = "requestCode";

    /**
     * To track connection errors when talking to Google services
     */
    private boolean m_resolvingGoogleApiClientError;
    /**
     * The argument key shared by showErrorDialog, which writes the error code, and
     * ErrorDialogFragment, which reads it.
     */
    private static final String DIALOG_ERROR = "dialog_error";


    /**
     * Instantiates a new fragment. It should be created via this method, with the
     * associated way point and the request code passed in an arguments bundle
     * @param waypoint the associated way point
     * @param requestCode the request code
     *
     * @return a initialized way point editor fragment with instance saving turned on
     */
    public static WaypointEditorFragment newInstance(@NotNull Waypoint waypoint, int requestCode) {
        WaypointEditorFragment fragment = new WaypointEditorFragment();

        // Retained across configuration changes, so the location client, the last location and any
        // fetched place details survive a rotation, and onCreate, with its client start, runs
        // again only when the fragment itself is re-created.
        fragment.setRetainInstance(true);

        Bundle args = new Bundle(3);
        args.putParcelable(WAYPOINT_EDITOR_WAYPOINT_KEY, waypoint);
        args.putInt(WAYPOINT_EDITOR_REQUEST_CODE_KEY, requestCode);
        // The resolving flag always starts false. onCreate reads it back from the arguments, and
        // nothing here ever writes it back to them.
        args.putBoolean(WAYPOINT_EDITOR_RESOLVING_GOOGLE_PLAY_ERROR_KEY, false);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Initialization for the fragment
     * @param savedInstanceState non-null if this fragment is being re-created from a
     *                           previous saved state, as given here
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        m_waypoint = getArguments().getParcelable(WAYPOINT_EDITOR_WAYPOINT_KEY);
        m_requestCode = getArguments().getInt(WAYPOINT_EDITOR_REQUEST_CODE_KEY);
        m_resolvingGoogleApiClientError = getArguments().getBoolean(
            WAYPOINT_EDITOR_RESOLVING_GOOGLE_PLAY_ERROR_KEY);

        // Connecting is asynchronous. m_lastLocation is filled only once onConnected runs, so a
        // tap on the current-location button before then takes the "cannot find location" branch.
        startLocationClient();
    }

    /**
     * (non-Javadoc)
     *
     * @see androidx.fragment.app.Fragment#onCreateView(android.view.LayoutInflater,
     * android.view.ViewGroup, android.os.Bundle)
     */
    @Override
    public View onCreateView(@NotNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        m_view = inflater.inflate(R.layout.your511_waypoint_editor_fragment, container,
            false);

        setupFragment(
            getResources().getString(
                R.string.your511_edit_trip_destination_title), false);

        final AutoCompleteTextView waypointEditText = (AutoCompleteTextView) m_view.findViewById(
            R.id.your511_edit_waypoint_edittext);
        waypointEditText.setText(m_waypoint != null ? m_waypoint.getAddress() : "");

        showKeyboard(waypointEditText);

        /**
         * Add the listener to use Google places search text changes to search for
         * places
         */
        waypointEditText.addTextChangedListener(
                new ZoomToPlaceTextChangeListener(getActivity(), m_placeResultsCollection));

        /**
         * Attach an adapter so that the layout displays search results
         */
        waypointEditText.setAdapter(new ZoomToPlaceSearchResultsAdapter(getActivity(),
                m_placeResultsCollection));

        // Inside the anonymous listener below, "this" is the listener itself. This reference
        // registers the fragment as the FetchableListener for the place details fetch.
        final WaypointEditorFragment thisFragment = this;

        /**
         * Add a listener so that when someone selects an item from the autocomplete view,
         * we hide the keyboard and make a request to Google places for details about the
         * item selected
         */
        waypointEditText.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter, View view, int position, long idx) {

                InputMethodManager keyboard = (InputMethodManager)
                        getActivity().getSystemService(
                                Context.INPUT_METHOD_SERVICE);
                // The view can already be gone when the click arrives. The keyboard is then left
                // as it is.
                if (getView() != null) {
                    keyboard.hideSoftInputFromWindow(getView().getWindowToken(), 0);
                }

                // The cast holds because the adapter set above is always a
                // ZoomToPlaceSearchResultsAdapter.
                GooglePlacePredictionResult result = ((ZoomToPlaceSearchResultsAdapter) adapter
                        .getAdapter()).getPredictionAtIndex(position);
                String reference = result.getPlaceId();
                String description = result.getDescription();


                GooglePlaceDetails placeDetails = new GooglePlaceDetails(reference, description);

                CrcLogger.LOG_INFO(LOG_TAG, "User has picked a result. " +
                        "Asking Google for details about " + reference);

                placeDetails.addListener(thisFragment);
                placeDetails.fetch(getActivity());

                // The shared session token is cleared on each way out of the editor: picking a
                // prediction, using the current location, and cancel.
                SessionTokenManager.getSharedInstance().clear();
            }
        });

        Button currentLocationButton = (Button) m_view.findViewById(
            R.id.your511_use_current_location_button);
        currentLocationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                CrcLogger.LOG_INFO(LOG_TAG,
                    "User wants to use current location as waypoint");

                SessionTokenManager.getSharedInstance().clear();

                dismissKeyboard();

                if (m_lastLocation != null) {
                    waypointFromCoordinate(m_lastLocation);
                } else {
                    CrcLogger.LOG_INFO(LOG_TAG,
                        "Error getting user's current location");

                    String body = getResources().getString(R.string.cannot_find_location_body);
                    // From API 23 the message is a format string whose single argument is the app
                    // name. Locale.US keeps the formatting independent of the device locale.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        body = String.format(Locale.US,
                                getResources().getString(
                                        R.string.cannot_find_location_body_android_m),
                                getResources().getString(R.string.app_name));
                    }

                    DialogMessageData data = new DialogMessageData();
                    data.setTitle(
                            getActivity().getResources().getString(
                                    R.string.cannot_find_location_title));
                    data.setDetailMessage(
                        body);
                    DialogFragment dialog = UserMessageDialogFragment.newInstance(data);
                    dialog.show(getFragmentManager(), "UserMessageDialogFragment");

                }

            }
        });

        return m_view;
    }

    /**
     * General clean-up
     */
    @Override
    public void onDestroy() {

        stopLocationClient();

        super.onDestroy();
    }

    //region FetchableListener Methods

    /**
     * Handler for when the place details fetch is updated. In this case,
     * it means we have made a determination what which choice was made
     *
     * @param fetchable the object that was fetched. In this case, we
     *                  are expecting a GooglePlaceDetails instance
     * @param context the context passed along with the update
     */
    @Override
    public void onFetchableUpdate(
        @NotNull Fetchable fetchable,
        @Nullable Object context) {
        CrcLogger.LOG_INFO(LOG_TAG, "onFetchableUpdate from our waypoint editor");

        // We are expecting a GooglePlaceDetails instance
        if (fetchable instanceof GooglePlaceDetails) {
            // Store details - we need these later
            m_placeDetails = (GooglePlaceDetails) fetchable;

            // Create a new way point if needed
            if (m_waypoint == null) {
                // Needed when no waypoint came in the arguments, so that a picked place always
                // produces a waypoint in the result.
                m_waypoint = new Waypoint();
            }

            // Set up the way point using details given from Google's Place Details api
            // and setting the way point as a major way point since we assume the user
            // picked this from Google Places as opposed to just entering a random point
            // that might not be near transit
            m_waypoint.setAddress(m_placeDetails.getDescription());
            m_waypoint.setDisplayName(m_placeDetails.getDescription());
            m_waypoint.setMajor(true);

            // Without a location the result is still sent as RESULT_OK. The waypoint then keeps
            // whatever coordinate it already had, which is none for a newly created one.
            if (m_placeDetails.getLocation() != null) {
                m_waypoint.setCoordinate(m_placeDetails.getLocation());
            } else {
                CrcLogger.LOG_ERROR(LOG_TAG,
                    "GooglePlaceDetails returned with no lat/lng!");
            }

            // sendResult also disconnects the location client, so no further location updates
            // reach this editor after a result.
            sendResult(Activity.RESULT_OK);

        } else {
            CrcLogger.LOG_ERROR(LOG_TAG,
                "Fetchable is not an instance of GooglePlaceDetails!");
        }

    }

    /**
     * Handle a fetch failure. In this case, it means the place details request has not succeeded
     *
     * @param fetchable the item being fetched. In this case, this is a GooglePlaceDetails item
     *                  as far as we know
     * @param error the error from the fetch.
     */
    @Override
    public void onFetchableFailure(@NotNull Fetchable fetchable, int error) {
        if (fetchable instanceof GooglePlaceDetails) {
            CrcLogger.LOG_ERROR(LOG_TAG,
                "Fetch of google place details failed. Error code is " + error);

            // The failure can arrive after the fragment is detached. The dialog is then skipped
            // instead of dereferencing a null activity. It is posted to the UI thread because
            // fragment transactions must run there.
            if (getActivity() != null && isAdded()) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        DialogMessageData data = new DialogMessageData();
                        data.setTitle(getActivity().getResources().getString(
                            R.string.cannot_get_place_details_body));
                        data.setDetailMessage(
                            getActivity().getResources().getString(
                                R.string.cannot_get_place_details_body));
                        DialogFragment dialog = UserMessageDialogFragment.newInstance(data);
                        dialog.show(getFragmentManager(), "UserMessageDialogFragment");
                    }
                });
            }

        }
    }

    //endregion FetchableListener Methods

    //region Other Internal Methods

    /**
     * Create a way point from the device's current location and send it back, or tell
     * the user if no geocoded result could be found.
     *
     * @param coordinate the device's coordinate
     */
    private void waypointFromCoordinate(LatLng coordinate) {

        // This replaces the edited waypoint outright. A null result from the helper also leaves
        // m_waypoint null.
        m_waypoint = UserTripViewHelper.waypointFromCoordinate(coordinate,
                getActivity());

        if (m_waypoint != null) {
            m_waypoint.setDisplayName(
                getResources().getString(R.string.your511_your_location_waypoint));
            sendResult(Activity.RESULT_OK);
        } else {
            CrcLogger.LOG_INFO(LOG_TAG, "Unable to get geocoded results for lat, lng (" +
                    coordinate.latitude + ", " + coordinate.longitude + ")");
            DialogMessageData data = new DialogMessageData();
            data.setDetailMessage(getString(R.string.your511_no_current_location_found));
            DialogFragment newDialog = UserMessageDialogFragment.newInstance(data);
            // Showing a dialog fragment once the activity is finishing or the fragment is detached
            // would commit a transaction on a dying host, so the message is only logged in that
            // case.
            if (isAdded() && !getActivity().isFinishing()) {
                newDialog.show(getFragmentManager(), "UserMessageDialogFragment");
            } else {
                CrcLogger.LOG_INFO(LOG_TAG,
                        "Activity was going away, so not letting user know we "
                                + "could not get a geocoded result");
            }
        }

    }

    /**
     * Handle the user pressing the cancel button in the title bar
     */
    @Override
    protected void cancel() {

        // The base cancel runs first, then the token is cleared, and only after that is
        // RESULT_CANCELED sent.
        super.cancel();

        CrcLogger.LOG_INFO(LOG_TAG, "User pressed cancel");

        SessionTokenManager.getSharedInstance().clear();

        sendResult(Activity.RESULT_CANCELED);
     }

    /**
     * Send the result back to the activity that called this fragment.
     *
     * @param result one of Activity.RESULT_OK or Activity.RESULT_CANCELED depending
     *               on how the editor interaction ended
     */
    private void sendResult(int result) {

        // The client is only disconnected here, not released. The reference stays so that
        // onDestroy still tears it down, and a later onActivityResult or onConnectionSuspended can
        // reconnect it.
        if (m_locationClient != null) {
            m_locationClient.disconnect();
        }

        // The result goes straight to the host's onActivityResult with the original request code,
        // so the host must be a BaseActivity. The waypoint extra is null on cancel when none was
        // given. The place details extra is non-null only after a Google Places pick.
        if (getActivity() != null) {
            Intent returnedData = new Intent();
            returnedData.putExtra(WAYPOINT_EDITOR_WAYPOINT_KEY, m_waypoint);
            returnedData.putExtra(WAYPOINT_EDITOR_PLACE_DETAILS_KEY, m_placeDetails);
            ((BaseActivity) getActivity()).onActivityResult(m_requestCode,
                    result, returnedData);

        }

    }

    //endregion Other Internal Methods

    //region GoogleApiClient Callbacks

    /**
     * Creates the client used to talk to Google Play Services, if needed, and connects it
     */
    private synchronized void startLocationClient() {
        // The client is built once and reused. connect is called every time, so calling this on an
        // existing client just reconnects it.
        if (m_locationClient == null) {
            m_locationClient = new GoogleApiClient.Builder(getActivity())
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();
        }
        m_locationClient.connect();
    }

    /**
     * Disconnects from Google Play Services
     */
    private synchronized void stopLocationClient() {
        // Nulling the reference makes a later startLocationClient build a fresh client, and makes
        // the null checks in the callbacks skip a client that has been torn down.
        if (m_locationClient != null) {
            m_locationClient.disconnect();
            m_locationClient = null;
        }
    }

    /**
     * (non-Javadoc)
     *
     * @see
     * com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks
     * #onConnected(android.os.Bundle)
     */
    @Override
    public void onConnected(@Nullable Bundle connectionHint) {
        CrcLogger.LOG_INFO(LOG_TAG,
            "Location service client has connected successfully");

        Location lastKnownLocation = null;

        // getLastLocation throws SecurityException when location permission is missing.
        // m_lastLocation then keeps its previous value, null if none was ever found.
        try {
            if (m_locationClient != null) {
                lastKnownLocation = LocationServices.FusedLocationApi.getLastLocation(m_locationClient);
            }
        } catch (SecurityException e) {
            CrcLogger.LOG_ERROR(LOG_TAG,
                "Unable to determine location as user has not granted permission");
        }

        // The fused provider can return null when it has no recent fix. The previous coordinate is
        // kept in that case.
        if (lastKnownLocation != null) {
            m_lastLocation = new LatLng(lastKnownLocation.getLatitude(),
                    lastKnownLocation.getLongitude());
        }

    }

    /**
     * (non-Javadoc)
     *
     * @see
     * com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks
     * #onConnectionSuspended(int)
     */
    @Override
    public void onConnectionSuspended(int i) {
        CrcLogger.LOG_WARNING(LOG_TAG,
            "Connection to Google Play Services lost. Attempting to connect again.");
        // After a suspension the same client is reconnected. onConnected refreshes m_lastLocation
        // when the link returns.
        if (m_locationClient != null) {
            m_locationClient.connect();
        }
    }

    /**
     * Called by Play services if the connection to GooglePlayServices failed
     * some reason
     *
     * @param result A {@link ConnectionResult} object containing the error code
     */
    @Override
    public void onConnectionFailed(@NotNull ConnectionResult result) {

        // This stops a second resolution activity or error dialog from stacking on one that is
        // already showing. The flag is cleared in onActivityResult for resolutions and in
        // onDialogDismissed for the error dialog.
        if (m_resolvingGoogleApiClientError) {

            CrcLogger.LOG_DEBUG(LOG_TAG,
                "Already attempting to resolve google play services error");

        } else if (result.hasResolution()) {
            try {
                // The flag is set before launching, so a failure callback that arrives while the
                // resolution is in progress is ignored.
                m_resolvingGoogleApiClientError = true;
                // Launched from the host activity, so the outcome arrives as an activity result
                // under CONNECTION_FAILURE_RESOLUTION_REQUEST.
                result.startResolutionForResult(getActivity(),
                    CONNECTION_FAILURE_RESOLUTION_REQUEST);
            } catch (IntentSender.SendIntentException e) {
                CrcLogger.LOG_ERROR(LOG_TAG,
                    "Error connecting to Google Play Services. Reason \n" + e);
                if (m_locationClient != null) {
                    m_locationClient.connect();
                }
            }
            // If no resolution is available, display a dialog to the
            // user with the error.
        } else {
            int errorCode = result.getErrorCode();
            showErrorDialog(errorCode);
            // This stays true until the error dialog is dismissed, so repeated failures do not
            // open more dialogs.
            m_resolvingGoogleApiClientError = true;
        }
    }

     /**
      * Show error dialog to tell the user that Google Play cannot
      * help us determine our current location
      *
      * @param errorCode the error code from the GoogleApiClient connection result
      */
    private void showErrorDialog(int errorCode) {
        // Create a new DialogFragment for the error dialog
        ErrorDialogFragment errorFragment = new ErrorDialogFragment();
        errorFragment.setDismissFragment(this);
        // Pass the error code to the DialogFragment
        Bundle args = new Bundle();
        args.putInt(DIALOG_ERROR, errorCode);
        errorFragment.setArguments(args);
        // Show the error dialog in the DialogFragment

        errorFragment.show(getActivity().getSupportFragmentManager(), "ErrorDialog");

    }

    /**
     * Called when the Google Play Services error resolution returns. If it succeeded,
     * reconnect the location client.
     * <p/>
     * (non-Javadoc)
     *
     * @see androidx.fragment.app.Fragment#onActivityResult(int, int,
     * android.content.Intent)
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        // Only the Play services resolution is handled here. Other request codes are ignored.
        if (requestCode == CONNECTION_FAILURE_RESOLUTION_REQUEST) {

            m_resolvingGoogleApiClientError = false;

            if (resultCode == Activity.RESULT_OK) {

                // Connecting only when the client is neither connecting nor connected avoids a
                // duplicate connect after a successful resolution.
                if (m_locationClient != null && !m_locationClient.isConnecting()
                        && !m_locationClient.isConnected()) {
                    m_locationClient.connect();
                }
            }
        }

    }

    /**
     * Show a dialog returned by Google Play services for the connection error
     * code.
     */
    public static class ErrorDialogFragment extends DialogFragment {

        /**
         * Set only through setDismissFragment. A dialog re-created by the system has no fragment,
         * and its dismissal then clears nothing.
         */
        private WaypointEditorFragment m_fragment;

        public ErrorDialogFragment() {
            super();
        }

        public void setDismissFragment(@NotNull WaypointEditorFragment fragment) {
            m_fragment = fragment;
        }

        @NotNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            int errorCode = getArguments().getInt(DIALOG_ERROR);
            // The dialog reuses CONNECTION_FAILURE_RESOLUTION_REQUEST, so any resolution it starts
            // reports under the same code that onActivityResult checks.
            return GoogleApiAvailability.getInstance().getErrorDialog(getActivity(), errorCode,
                    CONNECTION_FAILURE_RESOLUTION_REQUEST);
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            super.onDismiss(dialog);
            if (m_fragment != null) {
                m_fragment.onDialogDismissed();
            }
        }
    }

    /**
     * Called from the dialog fragment with the error that was found from Google Play
     * when the dialog is dismissed.
     */
    public void onDialogDismissed() {
        m_resolvingGoogleApiClientError = false;
    }

    //endregion GoogleApiClient Callbacks
}
