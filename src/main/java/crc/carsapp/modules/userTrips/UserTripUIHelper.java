package crc.carsapp.modules.userTrips;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import crc.carsapp.R;
import crc.usertripskit.UserTripViewHelper;
import crc.usertripskit.models.UserTrip;
import crc.usertripskit.models.Waypoint;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Static helpers that draw a user trip and its waypoints on a map. The lettered waypoint icons
 * come from {@link UserTripViewHelper}.
 */
public class UserTripUIHelper {

    /**
     * Width of the route line, in density-independent pixels.
     */
    private static final float ROUTE_LINE_WIDTH_DP = 5.0f;

    /**
     * Colour of a waypoint's letter in lists: the trip's destination stands out from the other
     * waypoints.
     */
    public static int colorForWaypoint(boolean isDropOffDestination, @NotNull Context context) {
        return ContextCompat.getColor(context, isDropOffDestination ? R.color.your511_button_color : R.color.black);
    }

    /**
     * Draws the trip's route, when it has one, and its waypoints.
     */
    public static void addUserTripToMap(@NotNull GoogleMap googleMap, @NotNull UserTrip userTrip, @NotNull Context context) {
        final ArrayList<LatLng> path = userTrip.getPath();
        // The path is null while the trip has no route legs.
        if (path != null && path.size() > 1) {
            final PolylineOptions polylineOptions = new PolylineOptions();
            polylineOptions.addAll(path);
            polylineOptions.color(ContextCompat.getColor(context, R.color.your511_button_color));
            polylineOptions.width(ROUTE_LINE_WIDTH_DP * context.getResources().getDisplayMetrics().density);
            googleMap.addPolyline(polylineOptions);
        }

        displayWaypointsOnMap(googleMap, userTrip.waypointsForUserTrip(), true, context);
    }

    /**
     * Draws a lettered marker for each waypoint, in trip order.
     *
     * @param lastIsEnd when true, the last of two or more waypoints gets the destination icon
     */
    public static void displayWaypointsOnMap(@NotNull GoogleMap googleMap, @NotNull List<Waypoint> waypoints, boolean lastIsEnd, @NotNull Context context) {
        final int count = waypoints.size();
        for (int position = 0; position < count; position++) {
            final boolean isEnd = lastIsEnd && count > 1 && position == count - 1;
            displayWaypointOnMap(googleMap, waypoints.get(position), position, isEnd, context);
        }
    }

    /**
     * Draws one waypoint as a marker with the letter of its position (0 is "A").
     */
    public static void displayWaypointOnMap(@NotNull GoogleMap googleMap, @NotNull Waypoint waypoint, int position, boolean isEnd, @NotNull Context context) {
        final Bitmap icon = UserTripViewHelper.getWaypointIconForPosition(position, isEnd, context);
        final MarkerOptions markerOptions = new MarkerOptions()
                .position(waypoint.getCoordinate())
                .title(waypoint.getDisplayName());
        // A missing drawable gives no bitmap; the map's default marker is used then.
        if (icon != null) {
            markerOptions.icon(BitmapDescriptorFactory.fromBitmap(icon));
        }
        googleMap.addMarker(markerOptions);
    }
}
