/*
 * Gets the geometry of one route, named by a fips and a route designator, as map paths and bounds.
 * getURL builds the request path from the key, and both fetch overloads pass TGRouteShape.class to
 * the inherited fetch as the expected response type. processJSONResponse, given a successful
 * TGRouteShape reply, replaces the stored paths and bounds. A LineString adds one path and a
 * MultiLineString adds one path per line. Paths stay empty and bounds stay null until such a reply
 * is processed.
 */
package crc.carsapp.models.routes;

import android.content.Context;
import android.net.Uri;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import crc.apikit.ApiResponseWrapper;
import crc.apikit.CrcLogger;
import crc.apikit.Fetchable;
import crc.apikit.json.TGGeometry;
import crc.carsapp.R;
import crc.carsapp.models.routes.json.TGRouteShape;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Model object holding the paths and bounds of a route's shape.
 */
public class RouteShape extends Fetchable {
    private static final String LOG_TAG = "RouteShape";
    @NotNull
    private String m_routeKey = "";
    @NotNull
    private final ArrayList<ArrayList<LatLng>> m_paths = new ArrayList<>();
    @Nullable
    private LatLngBounds m_bounds;

    public RouteShape(int fips, @NotNull String routeDesignator) {
        // Locale.US keeps the fips digits ASCII. Example: fips 12 with designator I-25 gives the
        // key 12:I-25.
        m_routeKey = String.format(Locale.US, "%d:%s", fips, routeDesignator);
    }

    //////////////////////////////
    // Fetchable
    //////////////////////////////

    /**
     * Generates the URL used to query for this route shape.
     * @param context the context used to fetch the string from resources
     * @return the base URL plus the encoded route key.
     */
    @Nullable
    @Override
    public String getURL(@NotNull final Context context) {
        final String baseURLString = context.getString(R.string.tglocations_api_base);
        // Uri.encode escapes the colon and other reserved characters, so 12:I-25 becomes 12%3AI-25
        // in the path.
        return baseURLString + "/shapes/routes/" + Uri.encode(m_routeKey);
    }

    @Override
    public void fetch(@NotNull final Context context) {
        fetch(context, TGRouteShape.class, null, null);
    }

    @Override
    public void fetch(@NotNull final Context context, @Nullable final Map<String, String> queryParameters) {
        fetch(context, TGRouteShape.class, queryParameters, null);
    }

    @Nullable
    @Override
    public Object processJSONResponse(@NotNull final ApiResponseWrapper responseWrapper) {
        if (responseWrapper.wasRequestSuccessful()) {
            final Object singleObject = responseWrapper.getFirstInstance();
            if (singleObject != null && singleObject instanceof TGRouteShape) {
                final TGRouteShape routeShape = (TGRouteShape) singleObject;

                // Clears m_paths first, so each successful fetch replaces the paths already
                // held.
                m_paths.clear();
                addPathFromTGGeometry(routeShape.getGeometry());

                // Bounds are taken from the reply and replace any earlier value.
                m_bounds = routeShape.getBounds().asLatLngBounds();

            } else {
                // not a TG Shape?
                CrcLogger.LOG_ERROR(LOG_TAG, "Response object was not a TGRouteShape as expected");
            }

        } else {
            // handle a non-successful return here
            CrcLogger.LOG_ERROR(LOG_TAG, "Response from server was " + responseWrapper.getErrorMessage());
        }

        return null;
    }

    /**
     * A geometry type other than the two handled here adds nothing, so m_paths stays empty after
     * the clear in processJSONResponse.
     */
    private void addPathFromTGGeometry(@NotNull final TGGeometry tgGeometry) {
        @NotNull final ArrayNode coordinates = tgGeometry.getCoordinates();
        if ("LineString".equals(tgGeometry.getType())) {
            addPathFromArrayNode(coordinates);
        } else if ("MultiLineString".equals(tgGeometry.getType())) {
            final int numPaths = coordinates.size();

            for (int i = 0; i < numPaths; i++) {
                // Each element of a MultiLineString is itself an array of points and becomes a
                // separate path.
                ArrayNode nodePaths = (ArrayNode) coordinates.get(i);
                addPathFromArrayNode(nodePaths);
            }
        }

    }

    private void addPathFromArrayNode(@NotNull final ArrayNode arrayNode) {
        int size = arrayNode.size();
        final ArrayList<LatLng> subPath = new ArrayList<>(size);

        for (int i = 0; i < size; i++) {
            final ArrayNode singlePoint = (ArrayNode) arrayNode.get(i);

            // coordinates are stored as [longitude, latitude]
            final double lat = singlePoint.get(1).asDouble();
            // Example: the point [-105.0, 39.7] becomes LatLng(39.7, -105.0).
            final double lng = singlePoint.get(0).asDouble();

            subPath.add(new LatLng(lat, lng));
        }

        // Each call appends a new path, so paths build up across calls until the next clear.
        m_paths.add(subPath);
    }

    @Nullable
    public LatLngBounds getBounds() {
        return m_bounds;
    }

    @NotNull
    public ArrayList<ArrayList<LatLng>> getPaths() {
        // Returns the live list, not a copy, so a later successful fetch clears and refills the
        // list that callers hold.
        return m_paths;
    }
}
