/*
 * Holds the top-level Directions response, its status string and its list of routes, and is bound
 * by Jackson and passed between components as a Parcelable. It also defines the JSON key names
 * that the other model classes reuse, for example as Bundle keys. The helper methods read the
 * first route only: getFirstRoute picks it, and getDistanceMeters sums that route's leg distances.
 * wasRequestSuccessful and userErrorMessageForGoogleResult both work from the status string alone.
 */
package crc.usertripskit.models.json;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 The Directions API can return multiple trips between an origin and destination. To simplify the
 display of "Your Trip: ..." information, the app will only use the first route from the Google
 results.
 */
public class GoogleUserTrip implements Parcelable
{
    // JSON Keys - Directions & Distance Matrix
    public static final String GOOGLE_DIRECTIONS_STATUS_KEY = "status";
    /**
     * These public keys are shared across the model package; GoogleVehicleType, for one, uses the
     * name, type and icon keys as its Bundle keys, so changing a value here changes other classes'
     * parcel layouts.
     */
    public static final String GOOGLE_DIRECTIONS_ROUTES_KEY = "routes";
    public static final String GOOGLE_DIRECTIONS_BOUNDS_KEY = "bounds";
    public static final String GOOGLE_DIRECTIONS_NORTHEAST_KEY = "northeast";
    public static final String GOOGLE_DIRECTIONS_SOUTHWEST_KEY = "southwest";
    public static final String GOOGLE_DIRECTIONS_COPYRIGHTS_KEY = "copyrights";
    public static final String GOOGLE_DIRECTIONS_LEGS_KEY = "legs";
    public static final String GOOGLE_DIRECTIONS_OVERVIEW_POLYLINE_KEY = "overview_polyline";
    public static final String GOOGLE_DIRECTIONS_POLYLINE_KEY = "polyline";
    public static final String GOOGLE_DIRECTIONS_POINTS_KEY = "points";
    public static final String GOOGLE_DIRECTIONS_SUMMARY_KEY = "summary";
    public static final String GOOGLE_DIRECTIONS_FARE_KEY = "fare";
    public static final String GOOGLE_DIRECTIONS_CURRENCY_KEY = "currency";

    // JSON Keys - Routes
    public static final String GOOGLE_DIRECTIONS_DISTANCE_KEY = "distance";
    public static final String GOOGLE_DIRECTIONS_DURATION_KEY = "duration";
    public static final String GOOGLE_DIRECTIONS_DURATION_IN_TRAFFIC_KEY = "duration_in_traffic";
    public static final String GOOGLE_DIRECTIONS_START_ADDRESS_KEY = "start_address";
    public static final String GOOGLE_DIRECTIONS_START_LOCATION_KEY = "start_location";
    public static final String GOOGLE_DIRECTIONS_END_ADDRESS_KEY = "end_address";
    public static final String GOOGLE_DIRECTIONS_END_LOCATION_KEY = "end_location";
    public static final String GOOGLE_DIRECTIONS_STEPS_KEY = "steps";
    public static final String GOOGLE_DIRECTIONS_TRAVEL_MODE_KEY = "travel_mode";
    public static final String GOOGLE_DIRECTIONS_HTML_INSTRUCTIONS_KEY = "html_instructions";
    public static final String GOOGLE_DIRECTIONS_TRANSIT_DETAILS_KEY = "transit_details";
    public static final String GOOGLE_DIRECTIONS_VEHICLE_KEY = "vehicle";
    public static final String GOOGLE_DIRECTIONS_WARNINGS_KEY = "warnings";
    public static final String GOOGLE_DIRECTIONS_WAYPOINT_ORDER_KEY = "waypoint_order";

    // JSON Keys - Distance & Duration
    public static final String GOOGLE_DIRECTIONS_VALUE_KEY = "value";

    // JSON Keys - Location
    public static final String GOOGLE_DIRECTIONS_LOCATION_KEY = "location";
    public static final String GOOGLE_DIRECTIONS_LATITUDE_KEY = "lat";
    public static final String GOOGLE_DIRECTIONS_LONGITUDE_KEY = "lng";

    // JSON Keys - Transit Details
    public static final String GOOGLE_DIRECTIONS_ARRIVAL_STOP_KEY = "arrival_stop";
    public static final String GOOGLE_DIRECTIONS_DEPARTURE_STOP_KEY = "departure_stop";
    public static final String GOOGLE_DIRECTIONS_ARRIVAL_TIME_KEY = "arrival_time";
    public static final String GOOGLE_DIRECTIONS_DEPARTURE_TIME_KEY = "departure_time";
    public static final String GOOGLE_DIRECTIONS_TIME_ZONE_KEY = "time_zone";
    public static final String GOOGLE_DIRECTIONS_TRANSIT_LINE_KEY = "line";
    public static final String GOOGLE_DIRECTIONS_HEADSIGN_KEY = "headsign";
    public static final String GOOGLE_DIRECTIONS_HEADWAY_KEY = "headway";
    public static final String GOOGLE_DIRECTIONS_NUMBER_OF_STOPS_KEY = "num_stops";

    // JSON Keys - Transit Line
    public static final String GOOGLE_DIRECTIONS_AGENCIES_KEY = "agencies";
    public static final String GOOGLE_DIRECTIONS_NAME_KEY = "name";
    public static final String GOOGLE_DIRECTIONS_PHONE_KEY = "phone";
    public static final String GOOGLE_DIRECTIONS_URL_KEY = "url";
    public static final String GOOGLE_DIRECTIONS_ICON_KEY = "icon";
    public static final String GOOGLE_DIRECTIONS_COLOR_KEY = "color";
    public static final String GOOGLE_DIRECTIONS_SHORT_NAME_KEY = "short_name";
    public static final String GOOGLE_DIRECTIONS_TEXT_COLOR_KEY = "text_color";
    public static final String GOOGLE_DIRECTIONS_TEXT_KEY = "text";
    public static final String GOOGLE_DIRECTIONS_TYPE_KEY = "type";

    /**
     * Negative sentinel returned by getDistanceMeters when there is no first route or it has no
     * leg list, so callers can tell it apart from a real 0.0 sum.
     */
    public static final double GOOGLE_INVALID_DISTANCE = -1.0;

    // Fields
    @NotNull private String m_status = "";
    /**
     * Null until Jackson or setRoutes fills it, or when the parcel held no list.
     */
    @Nullable private ArrayList<GoogleRoute> m_routes;


    public GoogleUserTrip() {}


    // Accessors
    @NotNull public String getStatus()
    {
        return m_status;
    }
    public void setStatus(@NotNull String status)
    {
        m_status = status;
    }

    @NotNull public ArrayList<GoogleRoute> getRoutes()
    {
        // When the field is null a new empty list is returned; anything added to that list is not
        // kept on this object.
        return m_routes != null ? m_routes : new ArrayList<>(0);
    }
    public void setRoutes(@NotNull ArrayList<GoogleRoute> routes)
    {
        m_routes = routes;
    }

    /**
     * The comparison is written with the literal first so that it is also false, not a crash, if
     * the status were null; an empty status counts as unsuccessful.
     */
    public boolean wasRequestSuccessful()
    {
        return "OK".equals(m_status);
    }

    @Nullable
    @JsonIgnore public GoogleRoute getFirstRoute()
    {
        // Returns null both when the route list is null and when it is empty.
        return ((m_routes != null) && (m_routes.size() > 0)) ? m_routes.get(0) : null;
    }

    /**
     * Example: a first route with legs of 1200 and 800 meters gives 2000.0; a route whose leg list
     * is empty gives 0.0; no routes gives GOOGLE_INVALID_DISTANCE (-1.0). Later routes are never
     * counted.
     */
    @JsonIgnore public double getDistanceMeters()
    {
        double distanceMeters = GOOGLE_INVALID_DISTANCE;
        GoogleRoute route = getFirstRoute();
        if ((route != null) && (route.getTripLegs() != null))
        {
            // Reset from the sentinel before summing, so the sentinel never leaks into the total.
            distanceMeters = 0.0;
            for (int n = 0; n < route.getTripLegs().size(); n++)
            {
                distanceMeters += route.getTripLegs().get(n).getDistance().getValue();
            }
        }

        return distanceMeters;
    }

    @NotNull public String userErrorMessageForGoogleResult()
    {
        String userErrorMessage;
        // Statuses not listed here, including "OK" and an empty status, fall to the default
        // message.
        switch (m_status)
        {
            case "NOT_FOUND":
            case "ZERO_RESULTS":
                userErrorMessage = "A route could not be calculated with the indicated destinations and " +
                                   "travel mode";
                break;

            case "MAX_WAYPOINTS_EXCEEDED":
                userErrorMessage = "Your route has too many destinations. Please limit the total destinations " +
                                   "to 23";
                break;

            case "OVER_QUERY_LIMIT":
            case "UNKNOWN_ERROR":
                userErrorMessage = "Unable to calculate the route. Please try again later";
                break;

            default:
                userErrorMessage = "Unknown error. Please try again later";
                break;
        }

        return userErrorMessage;
    }


    // Parcelable methods
    public static final Creator<GoogleUserTrip> CREATOR = new Creator<GoogleUserTrip>() {

        @Override public GoogleUserTrip createFromParcel(@NotNull Parcel source)
        {
            return new GoogleUserTrip(source);
        }

        @Override public GoogleUserTrip[] newArray(int size)
        {
            return new GoogleUserTrip[size];
        }
    };

    private GoogleUserTrip(@NotNull Parcel source)
    {
        // The class loader is needed so the Bundle can create the GoogleRoute objects in the list;
        // a missing status reads back as "" and a missing list as null.
        Bundle bundle = source.readBundle(GoogleUserTrip.class.getClassLoader());
        m_status = bundle.getString(GOOGLE_DIRECTIONS_STATUS_KEY, "");
        m_routes = bundle.getParcelableArrayList(GOOGLE_DIRECTIONS_ROUTES_KEY);
    }

    @Override public int describeContents()
    {
        return 0;
    }

    @Override public void writeToParcel(@NotNull Parcel dest, int flags)
    {
        // The Bundle is sized for its two entries; a null route list is stored as null and
        // restored as null.
        Bundle bundle = new Bundle(2);
        bundle.putString(GOOGLE_DIRECTIONS_STATUS_KEY, m_status);
        bundle.putParcelableArrayList(GOOGLE_DIRECTIONS_ROUTES_KEY, m_routes);
        dest.writeBundle(bundle);
    }


    /**
     * Ignored by Jackson so a "maneuver" key is skipped rather than bound, and not parceled.
     */
    @JsonIgnore public Object maneuver;
}
