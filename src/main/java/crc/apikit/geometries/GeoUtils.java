/*
 * Static helpers for map geometry: converting between metres and zoom levels or screen points,
 * turning compass bearings into Cartesian angles, measuring metres per degree, working with screen
 * Points, and growing LatLngBounds by a distance. The zoom formulas use 2^(zoom+8), so 256 pixels
 * span EQUATOR_LENGTH at zoom 0, and they shrink the ground scale by cos(latitude).
 */
package crc.apikit.geometries;

import android.graphics.Point;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import org.jetbrains.annotations.NotNull;

public class GeoUtils {
    public static final double EARTH_RADIUS_KM = 6371;
    public static final double METERS_PER_MILE = 1609.34;
    public static final double EQUATOR_LENGTH = 40075016.0; // On the Equator

    /**
     * Inverse of getScreenPointsForDistanceAtLatitudeAndZoom: zoom =
     * log2(EQUATOR_LENGTH·pixels·cos(lat)/metres) − 8. With metres equal to EQUATOR_LENGTH, 256
     * pixels and latitude 0, this gives log2(256) − 8 = 0.
     */
    public static double getZoomForMetersWide(double meters_wide, double viewport_width_pixels, double latitude_degrees) {
        meters_wide = EQUATOR_LENGTH * viewport_width_pixels * Math.cos(latitude_degrees * Math.PI / 180) / meters_wide;
        return Math.log(meters_wide)/Math.log(2) - 8;
    }

    public static double getScreenPointsForDistanceAtLatitudeAndZoom(double distance_meters, double latitude_degrees, double zoom) {
        final double cos = Math.cos(latitude_degrees * Math.PI / 180);
        return distance_meters * Math.pow(2, zoom + 8) / EQUATOR_LENGTH / cos;
    }

    /**
     * Converts a bearing measured clockwise from north, in degrees, into an angle measured
     * counter-clockwise from east, in radians, after one wrap into [0, 360). Bearing 0 gives 90°
     * (π/2), and bearing 180 gives −90, which wraps to 270°.
     */
    public static double getCartesianAngleFromBearing(double bearing) {
        double cartesian = 90.0 - bearing;
        if (cartesian >= 360) {
            cartesian -= 360;
        } else if (cartesian < 0) {
            cartesian += 360;
        }
        return Math.toRadians(cartesian);
    }

    public static double getLatitudinalMetersPerDegreeAtLatitude(double latitude) {
        latitude = Math.toRadians(latitude);
        return 111132.954 - 559.822 * Math.cos( 2 * latitude ) + 1.175 * Math.cos( 4 * latitude);
    }

    public static double getLongitudinalMetersPerDegreeAtLatitude(double latitude) {
        latitude = Math.toRadians(latitude);
        return Math.cos(latitude) * 2.0003931000507675E07 / 180;
    }

    /**
     * Returns an angle in degrees where 0 points up the screen and 90 points right, since screen y
     * grows downward. From (0,0) to (0,−5) it gives −90 + 90 = 0, and results fall in (−90, 270].
     */
    public static double computeAngle(@NotNull final Point from, @NotNull final Point to) {
        return Math.atan2(to.y - from.y, to.x - from.x) * 180.0 / Math.PI + 90.0;
    }

    public static double distanceTo(@NotNull final Point a, @NotNull final Point b) {
        final double dx = b.x - a.x;
        final double dy = b.y - a.y;
        return Math.sqrt(dx*dx + dy*dy);
    }

    @NotNull
    public static LatLngBounds padBounds(@NotNull final LatLngBounds bounds, double meters) {
        LatLng sw = bounds.southwest;
        LatLng ne = bounds.northeast;
        // Each side moves by meters turned into an arc angle of meters/1000/EARTH_RADIUS_KM
        // radians. East and west divide by the cosine of that corner's latitude because longitude
        // degrees narrow toward the poles. 1000 m adds about 0.009 degrees of latitude.
        double east_lng = ne.longitude + Math.toDegrees(meters/1000/EARTH_RADIUS_KM / Math.cos(Math.toRadians(ne.latitude)));
        double west_lng = sw.longitude - Math.toDegrees(meters/1000/EARTH_RADIUS_KM / Math.cos(Math.toRadians(sw.latitude)));
        double north_lat = ne.latitude + Math.toDegrees(meters/1000/EARTH_RADIUS_KM);
        double south_lat = sw.latitude - Math.toDegrees(meters/1000/EARTH_RADIUS_KM);
        ne = new LatLng(north_lat, east_lng);
        sw = new LatLng(south_lat, west_lng);
        return new LatLngBounds(sw, ne);
    }

    @NotNull
    public static LatLngBounds calculateBounds(LatLng center, double radius) {
        double lat = center.latitude;
        double lng = center.longitude;
        double east_lng = lng + Math.toDegrees(radius/1000/EARTH_RADIUS_KM / Math.cos(Math.toRadians(lat)));
        double west_lng = lng - Math.toDegrees(radius/1000/EARTH_RADIUS_KM / Math.cos(Math.toRadians(lat)));
        double north_lat = lat + Math.toDegrees(radius/1000/EARTH_RADIUS_KM);
        double south_lat = lat - Math.toDegrees(radius/1000/EARTH_RADIUS_KM);

        // min and max keep sw south-west of ne even when radius is negative and the offsets flip
        // sign.
        double left = Math.min(east_lng, west_lng);
        double right = Math.max(east_lng, west_lng);
        double top = Math.min(north_lat, south_lat);
        double bottom = Math.max(north_lat, south_lat);

        LatLng ne = new LatLng(bottom, right);
        LatLng sw = new LatLng(top, left);

        return new LatLngBounds(sw, ne);
    }

    public static double getMilesFromMeters(double meters) {
        return meters / METERS_PER_MILE;
    }

}
