package crc.usertripskit;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.android.gms.maps.model.LatLngBounds;

import crc.apikit.ApiResponseWrapper;
import crc.apikit.CrcLogger;
import crc.apikit.Fetchable;
import crc.apikit.NetworkingHelper;
import crc.publicaccountskit.models.PublicAccount;
import crc.publicaccountskit.models.PublicAccountsAuthToken;
import crc.usertripskit.collections.UserTripCollection;
import crc.usertripskit.models.AlertSchedule;
import crc.usertripskit.models.TripLeg;
import crc.usertripskit.models.UserTrip;
import crc.usertripskit.models.UserTripTravelMode;
import crc.usertripskit.models.Waypoint;
import crc.usertripskit.models.json.GoogleUserTrip;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Observable;
import java.util.concurrent.ExecutorService;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Controller for the user trips of a Your511 public account.
 */
@SuppressWarnings("WeakerAccess")
public class UserTripsController extends Observable
    implements Parcelable,
               Fetchable.FetchableListener
{
    private static final String LOG_TAG = "UserTrips";

    /** Trip identifier of a trip that has not been saved to the server yet. */
    public static final int NO_TRIP_ID = 0;

    /**
     * Also sent as the errorCode when updateUserTripUsingWaypoints rejects a waypoint list
     * locally, before any request is made.
     */
    public static final int NEW_WAYPOINT_POSITION = -1;

    /** Maximum number of waypoints that a Google directions request can handle. */
    @SuppressWarnings("unused")
    public static final int MAX_GOOGLE_WAYPOINTS = 23;

    /* Parcelable state constants */
    private static final String USER_TRIPS_CONTROLLER_USER_TRIPS_KEY = "userTrips";
    /**
     * These keys must match between writeToParcel and the Parcel constructor, or the restored
     * controller reads a null collection and a false flag.
     */
    private static final String USER_TRIPS_CONTROLLER_LOADING_FLAG_KEY = "loadingFlag";
    private static final String USER_TRIPS_CONTROLLER_BASE_URL_KEY = "baseURL";
    private static final String USER_TRIPS_CONTROLLER_TRAVEL_MODES_KEY = "travelModes";

    /* The REST base URL without authentication parameters. */
    @NotNull
    private String m_baseURL = "";

    /* A list of user trip travel modes available in the config. */
    @NotNull
    ArrayList<UserTripTravelMode> m_travelModes = new ArrayList<>();

    /* Local collection of public account's user trips. */
    @NotNull
    private final UserTripCollection m_userTrips;

    /**
     * Activities, fragments, or any view class that wants to receive notification that actions
     * on user trips are completed should implement this interface.
     */
    public interface OnUserTripActionListener
    {
        /**
         * For updateUserTripUsingWaypoints, saveUserTrip, deleteUserTrip and both alert schedule
         * methods, this is called on the controller's background executor thread, not on the
         * caller's thread. For a failed collection fetch it runs on whatever thread delivers
         * onFetchableFailure.
         */
        void onUserTripActionComplete(UserTripsControllerAction action,
                                      boolean requestSuccess,
                                      int tripId,
                                      @NotNull String errorMessage,
                                      int errorCode);
    }

    public enum UserTripsControllerAction {
        RETRIEVE_TRIPS,
        UPDATE_TRIP_TGWEB,
        UPDATE_TRIP_GOOGLE,
        DELETE_TRIP,
        SCHEDULE_ALERTS,
        TURN_ALERTS_OFF
    }

    /** Listener to execute when the controller has completed the requested actions. */
    @Nullable
    private OnUserTripActionListener m_listener;
    private boolean m_loadingUserTrips = false;

    /**
     * Constructor for the class.
     * @param parser The XML file parser that has the set of Google travel modes available in
     *                Your511.
     * @param baseURL The base REST service URL.[scheme]://[host]/[path].
     */
    public UserTripsController(@NotNull XmlResourceParser parser, @NotNull String baseURL)
    {
        // "/accounts" is appended once here. Every account, trip and alert schedule URL is built
        // on this value, e.g. base + "/accounts/7/trips/12".
        m_baseURL = baseURL + "/accounts";
        // The collection gets the same account-level base URL, so its fetch and the controller's
        // requests address the same resource tree.
        m_userTrips = new UserTripCollection(m_baseURL);
        // A malformed or unreadable travel mode XML throws a RuntimeException from here, so
        // construction fails.
        buildTravelModes(parser);
    }

    /**
     * When a user trip activity returns to its parent activity, the parcelable state of the
     * controller is restored using the keys and values from the following function.
     * @param source The source from which to pull the controller state.
     */
    private UserTripsController(@NotNull Parcel source)
    {
        Bundle inState = source.readBundle(UserTripsController.class.getClassLoader());
        m_userTrips = inState.getParcelable(USER_TRIPS_CONTROLLER_USER_TRIPS_KEY);
        m_loadingUserTrips = inState.getBoolean(USER_TRIPS_CONTROLLER_LOADING_FLAG_KEY);
        m_baseURL = inState.getString(USER_TRIPS_CONTROLLER_BASE_URL_KEY, "");
        m_travelModes = inState.getParcelableArrayList(USER_TRIPS_CONTROLLER_TRAVEL_MODES_KEY);
    }

    /** Returns a list of all user trips. */
    @NotNull
    public ArrayList<UserTrip> getUserTrips()
    {
        // The cast relies on the collection handing back an ArrayList.
        return (ArrayList<UserTrip>) m_userTrips.getAllModels();
    }

    /** Find a user trip with the provided ID.
     *
     * @param tripId Identifier of the trip to retrieve.
     * @return The user trip with the specified identifier, or nil if no such trip exists.
     */
    @Nullable
    public UserTrip findTripById(int tripId)
    {
        // A linear scan that returns the first trip whose id matches, or null when none does.
        for (UserTrip ut : m_userTrips.getAllModels()) {
            if (ut.getTripId() == tripId) {
                return ut;
            }
        }
        return null;
    }
    
    /** Create a new user trip that isn't yet connected to the Your511 server. */
    @NotNull
    public UserTrip newUserTrip()
    {
        // A new trip is ordered after the last trip in the collection. With no trips, the ordinal
        // starts at 1. With a last ordinal of 4, the new trip gets 5.
        int lastOrdinal = 0;
        if (m_userTrips.getAllModels().size() > 0) {
            lastOrdinal = m_userTrips.getAllModels().get(m_userTrips.getAllModels().size() - 1).getUserOrdinal();
        }
        // The trip starts with the default travel mode. That lookup throws when no travel modes
        // were configured.
        UserTrip ntrip = new UserTrip(defaultTravelMode().getGoogleName());
        ntrip.setUserOrdinal(lastOrdinal + 1);
        return ntrip;
    }

    /* ------------------  URL Request functions --------------- */

    /**
     * Called to pull the list of user trips for a given public account from the REST API.
     * @param publicAccount The public account for which trips will be queried.
     * @param listener The listener interested in receiving the notification once the network
     *                 request completes.
     * @param application The context used for the fetch.
     */
    public void fetchUserTrips(@NotNull PublicAccount publicAccount,
                               @NotNull OnUserTripActionListener listener,
                               @NotNull Context application)
    {
        // Guards against overlapping fetches. A call made while a fetch is in flight is ignored
        // entirely, including its listener.
        if (!m_loadingUserTrips) {
            CrcLogger.LOG_INFO(LOG_TAG, "Loading user trips for public account " + publicAccount.getId());
            m_loadingUserTrips = true;
            // Removing before adding keeps this controller registered only once, so a repeated
            // fetch does not deliver the completion callback twice.
            m_userTrips.removeListener(this);
            m_userTrips.addListener(this);
            // Local trips are cleared before the request, so callers see an empty list until the
            // fetch completes.
            m_userTrips.clearUserTrips();
            m_listener = listener;
            m_userTrips.fetch(publicAccount, application);
        }
    }

    /**
     * Receives notification from the user trips collection that its fetch of the REST API
     * results has completed and notifies the listener.
     */
    @Override
    public void onFetchableUpdate(@NotNull Fetchable result, @Nullable Object object)
    {
        // Cleared before the type check, so any update ends the loading state and lets a new fetch
        // start.
        m_loadingUserTrips = false;
        if (result instanceof UserTripCollection) {
            UserTripCollection collection = (UserTripCollection) result;
            if (m_listener != null) {
                boolean wasSuccessful = collection.didFetchSucceed();
                String errorMessage = collection.getErrorMessage();
                int errorCode = collection.getErrorCode();
                // The trip id is 0 because the result covers the whole collection, not one trip.
                m_listener.onUserTripActionComplete(UserTripsControllerAction.RETRIEVE_TRIPS, wasSuccessful, 0, errorMessage, errorCode);
            }
        }
    }

    /**
     * Receives notification from the user trips collection that it has failed to retrieve
     * the REST API results and notifies the listener.
     */
    @Override
    public void onFetchableFailure(@NotNull Fetchable result, int errorCode)
    {
        m_loadingUserTrips = false;
        if (result instanceof UserTripCollection) {
            UserTripCollection collection = (UserTripCollection) result;
            CrcLogger.LOG_ERROR(LOG_TAG, "Fetch of user trips collection failed. Error code is " + errorCode);
            if (m_listener != null) {
                String errorDescription = collection.getErrorMessage();
                m_listener.onUserTripActionComplete(UserTripsControllerAction.RETRIEVE_TRIPS, false, 0, errorDescription, errorCode);
            }

        }
    }

    /**
     * Updates the user trip with the directions returned from querying Google Maps' directions
     * API for the passed waypoints.
     * @param theUserTrip                       The user trip to update.
     * @param waypoints                         The list of waypoints forming the trip.
     * @param departureDateOrNilForDepartNow    The departure date, or null for leaving now.
     * @param listener                          The listener to let know when the trip update completes.
     * @param application                       The application using the controller.
     * @param apiKey                            The Google API key.
     * @param licenseClientID                   The channel sent with the Google request.
     */
    @SuppressWarnings("SuspiciousNameCombination")
    public void updateUserTripUsingWaypoints(@NotNull final UserTrip theUserTrip,
                                             @NotNull final ArrayList<Waypoint> waypoints,
                                             @Nullable Date departureDateOrNilForDepartNow,
                                             @NotNull final OnUserTripActionListener listener,
                                             @NotNull final Context application,
                                             @NotNull String apiKey,
                                             @SuppressWarnings("SameParameterValue") @NotNull String licenseClientID)
    {
        int tripId = theUserTrip.getTripId();
        // The limit counts every waypoint, including origin and destination. A 24-point list is
        // rejected without a request being sent.
        if (waypoints.size() > MAX_GOOGLE_WAYPOINTS) {
            listener.onUserTripActionComplete(UserTripsControllerAction.UPDATE_TRIP_GOOGLE,
                                              false, tripId, "Maximum number of waypoints exceeded", NEW_WAYPOINT_POSITION);
            return;
        }
        // Origin and destination come from the first and last entries, so fewer than two points
        // cannot form a route.
        if (waypoints.size() < 2){
            listener.onUserTripActionComplete(UserTripsControllerAction.UPDATE_TRIP_GOOGLE,
                                              false, tripId, "A trip must have at least 2 destinations", NEW_WAYPOINT_POSITION);
            return;
        }
        // The Handler is bound to the calling thread's Looper, so observers are notified on that
        // thread. The method must therefore be called from a thread that has a Looper, normally
        // the main thread.
        final Handler hdlr = new Handler();
                ObjectNode queryParams = JsonNodeFactory.instance.objectNode();
                // The origin is the first waypoint and the destination is the last, sent as
                // "lat,lng".
                queryParams.put("origin", waypoints.get(0).getCoordinate().latitude + "," + waypoints.get(0).getCoordinate().longitude);
                queryParams.put("destination", waypoints.get(waypoints.size()-1).getCoordinate().latitude + "," + waypoints.get(waypoints.size()-1).getCoordinate().longitude);
                // The loop covers only the intermediate points, indexes 1 through size-2. With two
                // waypoints it adds nothing, and the parameter is omitted.
                int startIdx = 1;
                String waypointsString = "";
                while (startIdx + 1 < waypoints.size()){
                    Waypoint wp = waypoints.get(startIdx);
                    waypointsString += wp.getCoordinate().latitude + "," + wp.getCoordinate().longitude;
                    if (startIdx + 2 < waypoints.size()){ waypointsString += "|"; }
                    startIdx += 1;
                }
                if (waypointsString.length() > 0){
                    queryParams.put("waypoints", waypointsString);
                }
                // The configured mode names are upper case elsewhere (e.g. "TRANSIT"), while the
                // directions API takes lower-case mode values.
                queryParams.put("mode", theUserTrip.getTravelMode().toLowerCase(Locale.ROOT));
                // Only one route is requested, so the trip is built from a single result.
                queryParams.put("alternatives", false);
                queryParams.put("key", apiKey);
                queryParams.put("channel", licenseClientID);
                if (departureDateOrNilForDepartNow != null) {
                    // Date.getTime() is in milliseconds and the API takes seconds, e.g. 1,500,000
                    // ms becomes 1,500. When no date is given, no departure time is sent.
                    queryParams.put("departure_time", departureDateOrNilForDepartNow.getTime() / 1000);
                }
        // All requests go through one single-thread executor, so they run one at a time in
        // submission order.
        m_executorService.execute(new Runnable() {
            public void run() {
                ApiResponseWrapper resp = NetworkingHelper.jsonGETRequest(application.getString(R.string.google_api_base) + "/maps/api/directions/json", queryParams, null, GoogleUserTrip.class);
                if (resp.wasRequestSuccessful()) {
                    Object gen_r = resp.getFirstInstance();
                    // An HTTP success with a body that is not a GoogleUserTrip is reported as a
                    // failure carrying the HTTP code.
                    if (gen_r == null || (!(gen_r instanceof GoogleUserTrip))) {
                        CrcLogger.LOG_ERROR(LOG_TAG,"Unable to cast google response to a GoogleUserTrip");
                        listener.onUserTripActionComplete(UserTripsControllerAction.UPDATE_TRIP_GOOGLE, false, tripId, "No results.", resp.getCode());
                    } else {
                        GoogleUserTrip useTrip = (GoogleUserTrip) gen_r;
                        // The HTTP request can succeed while the directions result itself reports
                        // a failure. That case is reported with the directions-specific user
                        // message instead.
                        if (useTrip.wasRequestSuccessful()) {
                            // The trip is updated in place before the listener runs, so the
                            // listener sees the new route.
                            theUserTrip.updateWithGoogleDirectionsResult(useTrip,waypoints,application);
                            // On success the error code is always 0.
                            listener.onUserTripActionComplete(UserTripsControllerAction.UPDATE_TRIP_GOOGLE, resp.wasRequestSuccessful(), theUserTrip.getTripId(), resp.getErrorMessage(), 0);
                        } else {
                            String beautifulErrorMessage = useTrip.userErrorMessageForGoogleResult();
                            listener.onUserTripActionComplete(UserTripsControllerAction.UPDATE_TRIP_GOOGLE, false, theUserTrip.getTripId(), beautifulErrorMessage, resp.getCode());
                        }
                    }
                } else {
                    //noinspection ConstantConditions
                    listener.onUserTripActionComplete(UserTripsControllerAction.UPDATE_TRIP_GOOGLE, false, theUserTrip.getTripId(), resp.getErrorMessage(), resp.getCode());
                }
                // Observers are notified after the listener, and on the Handler's thread rather
                // than the executor thread.
                hdlr.post(new Runnable() {
                    @SuppressWarnings("deprecation")
                    public void run() {
                        setChanged();
                        notifyObservers();
                    }
                });
            }
        });
    }

    /**
     * Saves a user trip and issues the POST/PUT to the REST API.
     * @param theUserTrip The user trip to update.
     * @param publicAccount The public account associated with the trip.
     * @param listener The listener waiting for the trip update to complete.
     */
    public void saveUserTrip(@NotNull final UserTrip theUserTrip,
                             @NotNull final PublicAccount publicAccount,
                             @NotNull final OnUserTripActionListener listener)
    {
        int accountId = publicAccount.getId();
        int tripId = theUserTrip.getTripId();
        // A trip id of NO_TRIP_ID means the server has not seen this trip, so it is created with
        // POST on the collection URL. Any other id is updated with PUT on that trip's URL.
        final boolean tripIsNew = tripId == NO_TRIP_ID;
        PublicAccountsAuthToken authToken = publicAccount.getAuthToken();
        String tripURL = m_baseURL + "/" + String.valueOf(accountId) + "/trips";
        if (!tripIsNew) {
            tripURL += "/" + String.valueOf(tripId);
        }
        // Example: [base]/accounts/7/trips/12?authTokenId=3&embed=alertSchedule for an existing
        // trip.
        String queryString = "?authTokenId=" + String.valueOf(authToken.getId());
        String finalURLString = tripURL + queryString;
        final boolean usePOST = tripIsNew;
        final Handler hdlr = new Handler();
        finalURLString += "&embed=alertSchedule";
        final String finalUrlString = finalURLString;
        m_executorService.execute(new Runnable() {
            public void run() {
                ApiResponseWrapper resp;
                if (usePOST) {
                    resp = NetworkingHelper.jsonPOSTRequest(finalUrlString, theUserTrip, UserTrip.class);
                } else {
                    resp = NetworkingHelper.jsonPUTRequest(finalUrlString, theUserTrip, UserTrip.class);
                }
                // The server assigns the id on POST. It is copied onto the caller's object so
                // later saves go through the PUT branch.
                if (resp.wasRequestSuccessful() && usePOST) {
                    Object gen_r = resp.getFirstInstance();
                    if (gen_r != null && (gen_r instanceof UserTrip)) {
                        UserTrip new_ut = (UserTrip) gen_r;
                        int newTripId = new_ut.getTripId();
                        theUserTrip.setTripId(newTripId);
                        // The ordinal is recomputed when the trip is added to the collection,
                        // placing it after the current last trip. It keeps its earlier ordinal
                        // when the collection is empty.
                        ArrayList<UserTrip> allAccountTrips = (ArrayList<UserTrip>) m_userTrips.getAllModels();
                        if (allAccountTrips.size() > 0) {
                            UserTrip lastTrip = allAccountTrips.get(allAccountTrips.size()-1);
                            int lastOrdinal = lastTrip.getUserOrdinal();
                            theUserTrip.setUserOrdinal(lastOrdinal+1);
                        }
                    }
                    // The caller's object, not the server's copy, is what gets stored in the
                    // collection.
                    m_userTrips.addUserTripToCollection(theUserTrip);
                } else if (resp.wasRequestSuccessful() && (!usePOST)) {
                    // After a PUT, the collection entry with the same id is swapped for the
                    // caller's object.
                    UserTrip jsonInst = findTripById(theUserTrip.getTripId());
                    m_userTrips.replaceTripInCollection(jsonInst,theUserTrip);
                }
                //noinspection ConstantConditions
                listener.onUserTripActionComplete(UserTripsControllerAction.UPDATE_TRIP_TGWEB, resp.wasRequestSuccessful(), theUserTrip.getTripId(), resp.getErrorMessage(), resp.getCode());
                hdlr.post(new Runnable() {
                    @SuppressWarnings("deprecation")
                    public void run() {
                        setChanged();
                        notifyObservers();
                    }
                });
            }
        });
    }

    /**
     * Deletes a user trip. Sends a DELETE request to the REST API.
     * @param theUserTrip The user trip to delete.
     * @param publicAccount The public account associated with the trip.
     * @param listener The listener to notify when the deletion completes.
     */
    public void deleteUserTrip(@NotNull final UserTrip theUserTrip,
                               @NotNull final PublicAccount publicAccount,
                               @NotNull final OnUserTripActionListener listener)
    {
        int accountId = publicAccount.getId();
        int tripId = theUserTrip.getTripId();
        PublicAccountsAuthToken authToken = publicAccount.getAuthToken();
        String tripURL = m_baseURL + "/" + String.valueOf(accountId) + "/trips";
        // Unlike saveUserTrip, the trip id is always part of the URL here.
        tripURL += "/" + String.valueOf(tripId);
        String queryString = "?authTokenId=" + String.valueOf(authToken.getId());
        final String urlString = tripURL + queryString;
        final Handler hdlr = new Handler();
        m_executorService.execute(new Runnable() {
            public void run() {
                final ApiResponseWrapper resp = NetworkingHelper.jsonDELETERequest(urlString, UserTrip.class);
                // The id is read after the request, on the executor thread, and is reported to the
                // listener.
                final int theTripID = theUserTrip.getTripId();
                // The local copy, which a list adapter may show, is changed on the caller's thread
                // before the listener hears of the delete.
                hdlr.post(new Runnable() {
                    @SuppressWarnings("deprecation")
                    public void run() {
                        if (resp.wasRequestSuccessful()) {
                            // The local copy is removed only when the server delete succeeded. A missing
                            // local copy is logged, but the listener still receives the server's result.
                            if (!m_userTrips.removeUserTripFromCollection(theUserTrip)) {
                                CrcLogger.LOG_ERROR(LOG_TAG, "Unable to remove trip " + theTripID + " from local collection");
                            }
                        }
                        listener.onUserTripActionComplete(UserTripsControllerAction.DELETE_TRIP, resp.wasRequestSuccessful(), theTripID, resp.getErrorMessage(), resp.getCode());
                        setChanged();
                        notifyObservers();
                    }
                });
            }
        });
    }

    /**
     * Generates a RESTful call to update the trip alert schedule associated with the trip.
     * If the TripAlertSchedule has an ID of 0, then a POST request will be generated;
     * otherwise it will send a PUT request.
     * On success the schedule is set on the user trip and the listener is notified through the
     * onUserTripActionComplete() function.
     * @param tripAlertSchedule The alert schedule to save.
     * @param userTrip The trip to save it to.
     * @param publicAccount The public account associated with the trip.
     * @param listener The listener to notify once the save operation completes.
     */
    public void updateTripAlertSchedule(@NotNull final AlertSchedule tripAlertSchedule,
                                        @NotNull final UserTrip userTrip,
                                        @NotNull final PublicAccount publicAccount,
                                        @NotNull final OnUserTripActionListener listener)
    {
        int accountId = publicAccount.getId();
        int tripId = userTrip.getTripId();
        String alertSchedulesBaseURL = m_baseURL + "/" + String.valueOf(accountId) + "/trips/" + String.valueOf(tripId) + "/alertSchedules";
        // An alert id of 0 means the schedule is not on the server yet, so it is POSTed to the
        // trip's alertSchedules URL. Otherwise it is PUT to that schedule's own URL.
        final boolean postRequest = (tripAlertSchedule.getAlertId() == 0);
        if (!postRequest) {
            alertSchedulesBaseURL += "/" + String.valueOf(tripAlertSchedule.getAlertId());
        }
        PublicAccountsAuthToken authToken = publicAccount.getAuthToken();
        final String fullUrlString = alertSchedulesBaseURL + "?authTokenId=" + String.valueOf(authToken.getId());
        final Handler hdlr = new Handler();
        m_executorService.execute(new Runnable() {
            public void run() {
                ApiResponseWrapper resp;
                if (postRequest) {
                    resp = NetworkingHelper.jsonPOSTRequest(fullUrlString, tripAlertSchedule, AlertSchedule.class);
                } else {
                    resp = NetworkingHelper.jsonPUTRequest(fullUrlString, tripAlertSchedule, AlertSchedule.class);
                }
                if (resp.wasRequestSuccessful()) {
                    Object gen_r = resp.getFirstInstance();
                    if (gen_r != null && (gen_r instanceof AlertSchedule)) {
                        AlertSchedule schedule = (AlertSchedule) gen_r;
                        // The server's id is copied back so the next save of this schedule uses
                        // PUT. The trip is updated only when the response parses as an
                        // AlertSchedule.
                        tripAlertSchedule.setAlertId(schedule.getAlertId());
                        userTrip.setTripAlertSchedule(tripAlertSchedule);
                    }
                }
                listener.onUserTripActionComplete(UserTripsControllerAction.SCHEDULE_ALERTS, resp.wasRequestSuccessful(), userTrip.getTripId(), resp.getErrorMessage(), resp.getCode());
                hdlr.post(new Runnable() {
                    @SuppressWarnings("deprecation")
                    public void run() {
                        setChanged();
                        notifyObservers();
                    }
                });
            }
        });
    }

    /**
     * Sends a DELETE request to the REST API to remove the alert schedule from the trip.
     * On success the schedule is cleared from the user trip.
     * @param alertSchedule The alert schedule to remove.
     * @param userTrip The user trip that includes the schedule.
     * @param publicAccount The public account associated with the user trip.
     * @param listener The listener to notify once the removal request completes.
     */
    public void deleteTripAlertSchedule(@NotNull final AlertSchedule alertSchedule,
                                        @NotNull final UserTrip userTrip,
                                        @NotNull final PublicAccount publicAccount,
                                        @NotNull final OnUserTripActionListener listener)
    {
        int accountId = publicAccount.getId();
        int tripId = userTrip.getTripId();
        int scheduleId = alertSchedule.getAlertId();
        PublicAccountsAuthToken authToken = publicAccount.getAuthToken();
        String urlString = m_baseURL + "/" + String.valueOf(accountId) + "/trips/" + String.valueOf(tripId);
        urlString += "/alertSchedules/" + String.valueOf(scheduleId) + "?authTokenId=" + String.valueOf(authToken.getId());
        final String finalURLString = urlString;
        final Handler hdlr = new Handler();
        m_executorService.execute(new Runnable() {
            public void run() {
                ApiResponseWrapper resp = NetworkingHelper.jsonDELETERequest(finalURLString, AlertSchedule.class);
                if (resp.wasRequestSuccessful()) {
                    // The schedule is cleared from the local trip only after a successful DELETE.
                    // On failure the trip keeps it.
                    userTrip.setTripAlertSchedule(null);
                }
                listener.onUserTripActionComplete(UserTripsControllerAction.TURN_ALERTS_OFF, resp.wasRequestSuccessful(), userTrip.getTripId(), resp.getErrorMessage(), resp.getCode());
                hdlr.post(new Runnable() {
                    @SuppressWarnings("deprecation")
                    public void run() {
                        setChanged();
                        notifyObservers();
                    }
                });
            }
        });
    }

    /* ------------------  Waypoint and user trip utilities --------------- */

    /**
     * Returns the LatLngBounds for a user trip or set of waypoints.
     * @param userTrip The user trip to return the latlng bounds for.
     * @param waypoints An array of waypoints that represents a trip. (Trip not yet established)
     * @return LatLngBounds object or NULL if trip or waypoints cannot be computed.
     */
    @Nullable
    public LatLngBounds boundsForUserTripOrWaypoints(@NotNull UserTrip userTrip,
                                                     @Nullable ArrayList<Waypoint> waypoints)
    {
        LatLngBounds tripBounds = null;
        ArrayList<TripLeg> legs = userTrip.getTripLegs();
        // A computed route's bounds take precedence over the raw waypoints.
        if (legs != null && (userTrip.getTripLegs().size() > 0)) {
            tripBounds = userTrip.getTripBounds();
        } else {
            // At least two waypoints are needed. LatLngBounds.Builder.build throws when no point
            // was included, and 0 or 1 points return null here.
            if (waypoints != null && waypoints.size() != 0 && waypoints.size() != 1) {
                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                for (Waypoint wp : waypoints) {
                    builder.include(wp.getCoordinate());
                }
                tripBounds = builder.build();
            }
        }
        return tripBounds;
    }

    /**
     * Removes all path and leg segments from the provided user trip.
     * @param theUserTrip The user trip to clear.
     */
    public void clearRouteOnUserTrip(@NotNull UserTrip theUserTrip)
    {
        // Resets the trip to a no-route state with zero distance and duration and empty display
        // strings. This makes boundsForUserTripOrWaypoints fall back to the waypoints.
        theUserTrip.setTripLegs(new ArrayList<TripLeg>(0));
        theUserTrip.setDistanceMeters(0);
        theUserTrip.setDurationSeconds(0);
        theUserTrip.setLocalizedDistance("");
        theUserTrip.setLocalizedDuration("");
        theUserTrip.setBounds(null);
        theUserTrip.clearPath();
    }

    /**
     * Validates a set of waypoints. areWaypointsValid returns an error message if:
        - More than the maximum allowed number of waypoints are present.
        - Start and end are the same.
        - Any two adjacent waypoints are equal.
     * @param waypoints The set of waypoints to validate.
     * @return A localized string with an error message if the waypoints are invalid, or NULL if they are valid.
     */
    @SuppressWarnings("StringConcatenationInLoop")
    @Nullable
    public String areWaypointsValid(@NotNull ArrayList<Waypoint> waypoints, @NotNull Context context)
    {
        // Every failed rule adds its own line, joined with "\n". Null means all rules passed.
        String errorMessages = null;
        if (waypoints.size() > MAX_GOOGLE_WAYPOINTS) {
            String fmtstr = context.getResources().getString(R.string.your511_validate_waypoints_max_waypoints_exceeded);
            errorMessages = String.format(fmtstr, MAX_GOOGLE_WAYPOINTS);
        }
        // The list must not be empty, since get(0) would throw. A single waypoint is compared with
        // itself and always produces the start-and-end error.
        if (areWaypointsSame(waypoints.get(0), waypoints.get(waypoints.size()-1))) {
            String endpointErrorString = context.getResources().getString(R.string.your511_validate_waypoints_start_and_end_different);
            if (errorMessages != null) {
                errorMessages += "\n" + endpointErrorString;
            } else {
                errorMessages = endpointErrorString;
            }
        }
        // With exactly two waypoints, the adjacent pair is the start and end pair already checked
        // above.
        if (waypoints.size() > 2) {
            // Each adjacent pair (i, i+1) is checked, so three identical points in a row produce
            // two messages.
            for (int i = 0; i < waypoints.size() - 1; i++) {
                Waypoint wp = waypoints.get(i);
                if (areWaypointsSame(wp, waypoints.get(i + 1))) {
                    String firstLetter = UserTripViewHelper.letterForWaypoint(i);
                    String secondLetter = UserTripViewHelper.letterForWaypoint(i + 1);
                    String message = context.getResources().getString(R.string.your511_validate_waypoints_adjacent_destinations_error);
                    message = String.format(message, firstLetter, secondLetter);
                    if (errorMessages != null) {
                        errorMessages += "\n" + message;
                    } else {
                        errorMessages = message;
                    }
                }
            }
        }
        return errorMessages;
    }

    /**
     * Compares two waypoints to see if they reference the same point in space.
     * @param wp1 The first waypoint to compare.
     * @param wp2 The second waypoint to compare.
     * @return TRUE if the waypoints are the same coordinate to about five decimal places.
     */
    @SuppressWarnings("UnnecessaryLocalVariable")
    public boolean areWaypointsSame(@NotNull Waypoint wp1, @NotNull Waypoint wp2)
    {
        // Check to see if one waypoint is within 1e-05 degrees of the other
        double wp1HorzUnits = wp1.getCoordinate().latitude;
        // Each axis is compared separately with an inclusive tolerance of 1e-05 degrees. For
        // example, latitudes 37.00000 and 37.000008 differ by 8e-06 and count as the same.
        double wp1VertUnits = wp1.getCoordinate().longitude;
        double wp2HorzUnits = wp2.getCoordinate().latitude;
        double wp2VertUnits = wp2.getCoordinate().longitude;
        double diffHorzUnits = wp1HorzUnits - wp2HorzUnits;
        double diffVertUnits = wp1VertUnits - wp2VertUnits;
        return (Math.abs(diffHorzUnits) <= 1e-05) && (Math.abs(diffVertUnits) <= 1e-05);
    }

    /**
     * Determines if the user trip can have one or more waypoints added to it.
     * @param waypoints The current set of waypoints
     * @param googleTravelMode The google travel mode.
     * @return TRUE if the user trip specified by it's supporting waypoints can have another
     *              one added to it.
     */
    public boolean canAddWaypointToUserTrip(@NotNull ArrayList<Waypoint> waypoints, @NotNull String googleTravelMode)
    {
        UserTripTravelMode mode = findTravelMode(googleTravelMode);
        // Strictly less than the limit: a mode with maxDestinations 2 and two current waypoints
        // cannot take another. An unknown mode name yields a fresh UserTripTravelMode and its
        // default limit.
        return waypoints.size() < mode.getMaxDestinations();
    }

    /**
     * Determines if more than one travel mode is made available in configuration.
     * @return TRUE if more than one travel mode is enabled.
     */
    @SuppressWarnings("WeakerAccess")
    public boolean multiModal()
    {
        boolean isSupportingMultiModal = false;
        int enabledModes = 0;
        for (UserTripTravelMode mode : m_travelModes) {
            if (mode.isEnabled()) {
                enabledModes += 1;
            }
        }
        // Disabled modes are ignored. Exactly one enabled mode is not multi-modal.
        if (enabledModes > 1) {
            isSupportingMultiModal = true;
        }
        return isSupportingMultiModal;
    }

    /**
     * Returns the default travel mode.
     * @return The default travel mode for the application.
     */
    @NotNull
    public UserTripTravelMode defaultTravelMode()
    {
        UserTripTravelMode defaultMode = null;
        for (UserTripTravelMode mode : m_travelModes) {
            // When several modes are flagged default, the last one in configuration order wins.
            if (mode.isDefault()) {
                defaultMode = mode;
            }
        }
        if (defaultMode == null) {
            CrcLogger.LOG_ERROR(LOG_TAG,"UserTripTravel modes has no default value in configuration!");
            // Falls back to the first configured mode. With no modes configured, this throws
            // IndexOutOfBoundsException.
            defaultMode = m_travelModes.get(0);
        }
        return defaultMode;
    }

    /**
     * Returns TRUE if the requested travel mode requires a departure time.
     * @param googleModeName The developer name of the mode sent to google.
     * @return TRUE if a departure time is required for the mode.
     */
    public boolean doesGoogleTravelModeRequireDepartureTime(@NotNull String googleModeName)
    {
        UserTripTravelMode mode = findTravelMode(googleModeName);
        return mode.requiresDepartureTime();
    }

    /**
     * Returns TRUE if this particular travel mode is enabled in config.
     * @param googleModeName The Google travel mode to check
     * @return TRUE if the mode is enabled in config; FALSE otherwise.
     */
    public boolean isGoogleTravelModeEnabled(@NotNull String googleModeName)
    {
        UserTripTravelMode mode = findTravelMode(googleModeName);
        return mode.isEnabled();
    }

    /**
     * Returns the travel mode object for a google travel mode.
     * @param googleTravelModeName The developer name of the google travel mode to look up.
     * @return UserTripTravelMode configuration information.
     */
    @NotNull
    public UserTripTravelMode findTravelMode(@NotNull String googleTravelModeName)
    {
        UserTripTravelMode useMode = null;
        for (UserTripTravelMode mode : m_travelModes) {
            // When names repeat, the last matching entry wins. Matching is case-sensitive.
            if (mode.getGoogleName().equals(googleTravelModeName)) {
                useMode = mode;
            }
        }
        if (useMode == null) {
            CrcLogger.LOG_ERROR(LOG_TAG,"Unable to find travel mode with name " + googleTravelModeName);
            // An unknown name yields a fresh UserTripTravelMode rather than null, so callers can
            // use the result without a null check.
            useMode = new UserTripTravelMode();
        }
        return useMode;
    }

    /**
     * Gets the display name of the Google travel mode.
     * @param googleTravelModeName The developer name for the Google travel mode
     * @return The display name for the travel mode
     */
    @NotNull
    public String displayNameForGoogleTravelMode(@NotNull String googleTravelModeName)
    {
        return findTravelMode(googleTravelModeName).getDisplayName();
    }

    /**
     * Returns the icon  resource identifier that represents the travel mode in the UI.
     * @param googleTravelModeName The Google travel mode for which an icon is required.
     * @return The icon resource identifier for the google travel mode.
     */
    public int getResourceIconIdForTravelMode(@NotNull String googleTravelModeName)
    {
        // 0 is returned when no mode has this name. The last matching entry wins.
        int resourceIcon = 0;
        for (UserTripTravelMode aModel : m_travelModes) {
            if (googleTravelModeName.equals(aModel.getGoogleName())) {
                resourceIcon = aModel.getIconResource();
            }
        }
        return resourceIcon;
    }

    /**
     * Switching to transit modes has some restrictions to ensure that it
     * will work … otherwise we show an error.
     * Restrictions are built to the XML configuration and not hardcoded.
     * @param newGoogleTravelMode   The travel mode to switch to.
     * @param waypoints             The current set of waypoints.
     * @param application           The application.
     * @return The error message if the change cannot be made; otherwise NULL
     */
    @SuppressWarnings("RedundantIfStatement")
    @Nullable
    public String canSwitchToTravelMode(@NotNull String newGoogleTravelMode, @NotNull ArrayList<Waypoint> waypoints, @NotNull Context application)
    {
        String errorMessage = null;
        UserTripTravelMode mode = findTravelMode(newGoogleTravelMode);
        // The check uses the target mode's limit. The message is always formatted with the display
        // name of the "TRANSIT" mode, whichever mode was requested.
        if (waypoints.size() > mode.getMaxDestinations()) {
            String transitDisplayName = displayNameForGoogleTravelMode("TRANSIT");
            String formatString = application.getResources().getString(R.string.your511_switch_to_transit_mode_not_allowed_error);
            errorMessage = String.format(formatString, transitDisplayName);
        }
        return errorMessage;
    }

    /* ------------------  Parcelable save and restore functions --------------- */

    public static final Creator<UserTripsController> CREATOR = new Creator<UserTripsController>()
    {
        public UserTripsController createFromParcel(@NotNull Parcel source) { return new UserTripsController(source); }
        public UserTripsController[] newArray(int size) { return new UserTripsController[size]; }
    };

    /**
     * The parcel holds no special objects.
     */
    @Override
    public int describeContents()
    {
        // No file descriptors are written into the parcel, so no content flags apply.
        return 0;
    }

    /**
     * When a user trip activity returns to its parent activity, the parcelable state of the
     * controller is restored using the keys and values from the following function.
     */
    @Override
    public void writeToParcel(@NotNull Parcel dest, int flags)
    {
        // The parcel carries these entries under the same keys the Parcel constructor reads.
        Bundle outState = new Bundle(4);
        outState.putParcelable(USER_TRIPS_CONTROLLER_USER_TRIPS_KEY, m_userTrips);
        outState.putBoolean(USER_TRIPS_CONTROLLER_LOADING_FLAG_KEY, m_loadingUserTrips);
        outState.putString(USER_TRIPS_CONTROLLER_BASE_URL_KEY, m_baseURL);
        outState.putParcelableArrayList(USER_TRIPS_CONTROLLER_TRAVEL_MODES_KEY, m_travelModes);
        dest.writeBundle(outState);
    }

    /**
     * Background processing serial queue.
     */
    protected final ExecutorService m_executorService = java.util.concurrent.Executors.newSingleThreadExecutor();

    /**
     * Builds the set of available travel modes from the configuration.
     * @param parser The parser of the XML resource describing the available travel modes.
     */
    private void buildTravelModes(@NotNull XmlResourceParser parser)
    {
        try {
            m_travelModes = new ArrayList<>(4);
            // Starts at a value other than END_DOCUMENT so the loop runs at least once. next()
            // then advances to the first event.
            int eventType = -1;
            while (eventType != XmlResourceParser.END_DOCUMENT) {
                eventType = parser.next();
                if (eventType == XmlResourceParser.START_TAG) {
                    String tagName = parser.getName();
                    if ("travelMode".equals(tagName)) {
                        UserTripTravelMode mode = new UserTripTravelMode();
                        // Attributes are matched by name, so their order in the XML does not
                        // matter and unknown attributes are ignored.
                        int count = parser.getAttributeCount();
                        for (int i = 0; i < count; i++) {
                            String attrName = parser.getAttributeName(i);
                            if ("icon".equals(attrName)) {
                                // A missing or non-resource icon yields 0, the same value
                                // getResourceIconIdForTravelMode returns for an unknown mode.
                                mode.setIconResource(parser.getAttributeResourceValue(i, 0));
                            }
                            if ("isDefault".equals(attrName)) {
                                // Only the exact string "true" sets the flag. Any other value,
                                // including "TRUE", leaves it false.
                                mode.setIsDefault("true".equals(parser.getAttributeValue(i)));
                            }
                            if ("enabled".equals(attrName)) {
                                mode.setIsEnabled("true".equals(parser.getAttributeValue(i)));
                            }
                            if ("googleName".equals(attrName)) {
                                mode.setGoogleName(parser.getAttributeValue(i));
                            }
                            if ("displayName".equals(attrName)) {
                                mode.setDisplayName(parser.getAttributeValue(i));
                            }
                            if ("maxDestinations".equals(attrName)) {
                                // A value that cannot be read as an int yields 0.
                                mode.setMaxDestinations(parser.getAttributeIntValue(i, 0));
                            }
                            if ("requiresDepartureTime".equals(attrName)) {
                                mode.setRequiresDepartureTime("true".equals(parser.getAttributeValue(i)));
                            }
                        }
                        // A travelMode tag with no attributes is skipped.
                        if (count > 0) {
                            m_travelModes.add(mode);
                        }
                    }
                }
            }
        }
        catch (XmlPullParserException e) {
            CrcLogger.LOG_ERROR(LOG_TAG,"Error parsing travel modes XML\n" + e);
            // Parse and read errors are rethrown unchecked, so a bad configuration fails the
            // constructor instead of leaving a partial mode list.
            throw new RuntimeException("Error parsing travel modes XML", e);
        }
        catch (IOException e) {
            CrcLogger.LOG_ERROR(LOG_TAG,"Error reading travel modes XML\n" + e);
            throw new RuntimeException("Error reading travel modes XML", e);
        }
    }

    /**
     * Each constant carries a fixed int from 1 to 20, read through getValue(). Every value is
     * distinct.
     */
    static public enum UserTripActivityRequestCode
    {
        LOGIN_TO_YOUR511_ACTIVITY(1),
        EDIT_USER_TRIP_ACTIVITY(2),
        ADD_FAVORITE_ACTIVITY(3),
        EVENTS_ALONG_ROUTE_ACTIVITY(4),
        EDIT_TRIP_VIA_WAYPOINTS(5),
        EDIT_WAYPOINT(6),
        EDIT_TRIP_VIA_MAP(7),
        PREVIEW_TRIP(8),
        USER_TRIP_SAVED(9),
        VIEW_TRIP_DETAILS(10),
        EDIT_TRIP(11),
        SCHEDULE_ALERTS(12),
        TURN_OFF_ALERTS(13),
        DELETE_TRIP(14),
        ALERTS_UPDATED(15),
        SET_DEPARTURE_TIME(16),
        DELETE_WAYPOINT(17),
        YOUR511_CLOSE_ACTIVITY(18),
        ALERT_START_TIME(19),
        ALERT_END_TIME(20);
        private final int m_value;
        UserTripActivityRequestCode(int value)
        {
            m_value = value;
        }
        public int getValue() { return m_value; }
    }
}
