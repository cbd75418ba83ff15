package crc.carsapp.models.routes;

import android.content.Context;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import crc.apikit.ApiResponseWrapper;
import crc.apikit.Fetchable;
import crc.apikit.NetworkingHelper;
import crc.carsapp.R;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.lang3.NotImplementedException;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Model for a point at a given linear reference on a route
 *
 */
public class RoutePoint extends Fetchable {

    private double m_latitude;
    private double m_longitude;
    /**
     * Only this value, never dotLinearReference, drives linearDirectionFrom.
     */
    private double m_linearReference;
    private double m_dotLinearReference;
    private int m_routeId;
    private String m_routeName;

    @JsonCreator
    public RoutePoint(@JsonProperty("latitude") final double latitude,
                      @JsonProperty("longitude") final double longitude,
                      @JsonProperty("linearReference") final double linearReference,
                      @JsonProperty("dotLinearReference") final double dotLinearReference,
                      @JsonProperty("routeId") final int routeId,
                      @JsonProperty("routeName") final String routeName) {
        m_latitude = latitude;
        m_longitude = longitude;
        m_linearReference = linearReference;
        m_dotLinearReference = dotLinearReference;
        m_routeId = routeId;
        m_routeName = routeName;
    }

    public RoutePoint() {
        /* intentionally blank */
    }

    public double getLatitude() {
        return m_latitude;
    }

    public double getLongitude() {
        return m_longitude;
    }

    public double getLinearReference() {
        return m_linearReference;
    }

    public double getDotLinearReference() {
        return m_dotLinearReference;
    }

    public int getRouteId() {
        return m_routeId;
    }

    public String getRouteName() {
        return m_routeName;
    }

    /**
     * Provides a comparison of whether a given RoutePoint is an increment greater than
     * (ASCENDING), lesser than (DESCENDING), or the same as (EQUAL) the current point.
     *
     * If the other point is a different route, or null (INDETERMINATE).
     *
     * @param otherPoint The other point of which we are comparing to.  If null (INDETERMINATE) will be returned.
     * @return The RoutePointDirectionComparison enum value indicating the relation to otherPoint
     */
    @NotNull
    public RoutePointDirectionComparison linearDirectionFrom(@Nullable RoutePoint otherPoint) {
        // Points on different route IDs have no linear order, so no difference is computed.
        if (otherPoint == null || m_routeId != otherPoint.m_routeId) {
            return RoutePointDirectionComparison.INDETERMINATE;
        }

        // For example, this point at 12.5 and the other at 10.0 gives a difference of 2.5, which
        // is ASCENDING.
        final double linearReferenceDiff = m_linearReference - otherPoint.m_linearReference;

        if (linearReferenceDiff < 0) {
            return RoutePointDirectionComparison.DESCENDING;
        } else if (linearReferenceDiff > 0) {
            return RoutePointDirectionComparison.ASCENDING;
        } else { // == 0
            return RoutePointDirectionComparison.EQUAL;
        }
    }

    public enum RoutePointDirectionComparison {
        INDETERMINATE, // different routes, or null comparisons
        EQUAL, // same linear reference
        ASCENDING, // this linear reference increased from otherPoint's reference
        DESCENDING // reference reduced from others
    }

    //////////////////////////////
    // Fetchable
    //////////////////////////////

    /**
     * Generates the URL used to query for this route point.
     * @param context the context used to fetch the string from resources
     * @return the base URL plus the snap-to-route-point path.
     */
    @Nullable
    @Override
    public String getURL(@NotNull final Context context) {
        final String baseURLString = context.getString(R.string.tglocations_api_base);
        return baseURLString + "/snapToRoutePoint";
    }

    @Nullable
    @Override
    public Object processJSONResponse(@NotNull final ApiResponseWrapper response) {
        if (response.wasRequestSuccessful()) {
            Object fetchedObject = response.getFirstInstance();

            // Copies the fetched values into this object. Any other result, or a failed request,
            // leaves the fields unchanged. The method always returns null.
            if (fetchedObject instanceof RoutePoint) {
                RoutePoint fetchedPoint = (RoutePoint) fetchedObject;

                m_latitude = fetchedPoint.m_latitude;
                m_longitude = fetchedPoint.m_longitude;
                m_linearReference = fetchedPoint.m_linearReference;
                m_dotLinearReference = fetchedPoint.m_dotLinearReference;
                m_routeId = fetchedPoint.m_routeId;
                m_routeName = fetchedPoint.m_routeName;

            }
        }

        return null;
    }

    /**
     * Not implemented for RoutePoint
     */
    @Override
    public void fetch(@NotNull final Context context) {
        // Throws instead of fetching, so callers have to go through fetchNear.
        throw new NotImplementedException("fetch(Context) not implemented. Call fetchNear(Context, double, double, double)");
    }

    /**
     * Not implemented for RoutePoint
     */
    @Override
    public void fetch(@NotNull final Context context, @Nullable final Map<String, String> queryParameters) {
        throw new NotImplementedException("fetch(Context, Map) not implemented. Call fetchNear(Context, double, double, double)");
    }

    public void fetchNear(@NotNull final Context context, final double latitude, final double longitude, final double maxDistanceMiles) {
        // The query goes in the URL and the POST body is null. For example, 39.5, -104.9 and 1.0
        // give "?latitude=39.5&longitude=-104.9&maxDistanceMiles=1.0".
        final String url = getURL(context) + "?latitude=" + latitude + "&longitude=" + longitude + "&maxDistanceMiles=" + maxDistanceMiles;

        // start new thread that does request and then notifies listeners
        final ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.submit(new Runnable() {
            @Override
            public void run() {
                // Runs on the executor thread. Listeners are notified there too, not on the
                // calling thread.
                ApiResponseWrapper response = NetworkingHelper.jsonPOSTRequest(url, null, RoutePoint.class);

                // Must run before notifying, so listeners read the newly copied fields.
                processJSONResponse(response);
                if (response.wasRequestSuccessful()) {
                    notifyListenersOfUpdate();
                } else {
                    notifyListenersOfError(response.getError().getErrorCode());
                }
            }
        });
        executor.shutdown();
    }

}
