/*
 * Places evenly spaced markers, such as direction arrows, along a map path by doing the geometry
 * in screen pixels. getDirectionPoints can first turn pixel distances into fractions of the path.
 * projectPatternOnPath then projects every LatLng to a screen point with the map's current
 * Projection, and projectPatternOnPointPath walks that point list with interpolateOnPointPath.
 * Each result gets its LatLng back through fromScreenLocation, so results depend on the camera at
 * call time. The other public helpers turn a Polyline into a pixel-space JTS LineString and
 * GeoJSON [x, y] arrays into LatLng lists.
 */
package crc.apikit.geometries;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LineString;

import crc.apikit.CrcLogger;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONArray;

public class GeometryHelper {

    private static final String LOG_TAG = "GeometryHelper";

    @NotNull
    public static LineString createLinestringFromPolyline(@NotNull final Polyline polyline, @NotNull final Projection projection, @NotNull final GeometryFactory geometryFactory) {
        final List<LatLng> latLngPointList = polyline.getPoints();
        Coordinate[] coordinates = new Coordinate[latLngPointList.size()];

        // GIS systems use in x and y axis, while Google uses latitude and longitude.
        // We need to translate this to pixels since the whole arrow stuff is done in pixels
        for (int i = 0; i < coordinates.length; ++i) {
            final android.graphics.Point pointInPixels = projection.toScreenLocation(latLngPointList.get(i));
            coordinates[i] = new Coordinate(pointInPixels.x, pointInPixels.y);
        }
        return geometryFactory.createLineString(coordinates);
    }

    @NotNull
    public static ArrayList<InterpolatedPoint> getDirectionPoints(final ArrayList<LatLng> path, final GoogleMap map,
                                                                  double offset, double end_offset, double arrow_spacing,
                                                                  boolean use_meters) {
        // Distances are divided by the path's on-screen pixel length, which turns them into
        // fractions: on a 400-pixel path, a spacing of 100 becomes 0.25. Without use_meters the
        // caller must pass fractions already.
        if (use_meters) {
            double len = getPixelLength(path, map);
            arrow_spacing /= len;
            offset /= len;
            end_offset /= len;
        }
        return projectPatternOnPath(path, offset, end_offset, arrow_spacing, map);
    }

    @NotNull
    public static ArrayList<LatLng> getPathFromGeoJSONCoordinates(@NotNull final JSONArray coordinates) {
        final int len = coordinates.length();
        final ArrayList<LatLng> path = new ArrayList<LatLng>(len);
        for (int index = 0; index < len; ++index) {
            // coordinates are x and y, but google maps LatLng wants lat then lng which is y and x. So
            // the indices change
            final JSONArray point = coordinates.optJSONArray(index);
            // optDouble gives NaN when a position has no value at that index.
            path.add(new LatLng(point.optDouble(1), point.optDouble(0)));
        }
        return path;
    }

    /**
     * Sums the straight segment lengths in pixels; a path with fewer than two points measures 0.
     */
    private static double getPointPathPixelLength(final List<android.graphics.Point> path) {
        double len = 0;
        if (path.size() >= 2) {
            // Init the variable with first point
            android.graphics.Point current_point = path.get(0);
            android.graphics.Point previous_point;
            // Sum the distances between consecutive points
            for (int i = 1;  i  <  path.size();  i++) {
                previous_point = current_point;
                current_point  = path.get(i);
                len += GeoUtils.distanceTo(previous_point, current_point);
            }
        }
        return len;
    }

    /**
     * Computes the same sum as getPointPathPixelLength, projecting each LatLng with the map's
     * current projection first.
     */
    private static double getPixelLength(final ArrayList<LatLng> path, final GoogleMap map) {
        double len = 0;
        if (path.size() >= 2) {
            final Projection projection = map.getProjection();
            // Init the variable with first point
            android.graphics.Point current_point = projection.toScreenLocation(path.get(0));
            android.graphics.Point previous_point;
            // Sum the distances between consecutive points
            for (int i = 1; i < path.size(); i++) {
                previous_point = current_point;
                current_point = projection.toScreenLocation(path.get(i));
                len += GeoUtils.distanceTo(previous_point, current_point);
            }
        }
        return len;
    }

    @NotNull
    private static android.graphics.Point interpolateBetweenPoints(final android.graphics.Point start, final android.graphics.Point end, final double fraction) {
        final android.graphics.Point interpolatedPoint;

        // If points don't share the same x, we interpolate normally
        if (end.x != start.x) {
            interpolatedPoint = new android.graphics.Point(
                    (int)(start.x * (1 - fraction) + end.x * fraction),
                    (int)(start.y * (1 - fraction) + end.y * fraction)
            );// otherwise just use the x of points and interpolate only the y
        } else {
            interpolatedPoint = new android.graphics.Point(
                    (int)(start.x),
                    (int)(start.y + (end.y - start.y) * fraction)
            );
        }
        return interpolatedPoint;
    }

    @Nullable
    private static InterpolatedPoint interpolateOnPointPath(final List<android.graphics.Point> path, final double fraction) {
        if (path.size() >= 2) {
            android.graphics.Point interpolated_point;
            double heading;
            int predecessor;
            if (fraction <= 0.0) {
                interpolated_point = path.get(0);
                heading = GeoUtils.computeAngle(path.get(0), path.get(1));
                predecessor = 0;
            } else if (fraction >= 1.0) {
                interpolated_point = path.get(path.size() - 1);
                heading = GeoUtils.computeAngle(path.get(path.size() - 2), path.get(path.size() - 1));
                predecessor = path.size() - 2;
            } else if (path.size() == 2) {
                // If there is only two points, interpolate between them
                interpolated_point = interpolateBetweenPoints(path.get(0), path.get(1), fraction);
                heading = GeoUtils.computeAngle(path.get(0), path.get(1));
                predecessor = 0;
            } else {
                // If path has more than two points we need to walk the path until we find the point
                // with fraction to travel
                final double target_len = getPointPathPixelLength(path);
                double walked_len = 0;
                double walked_fraction = 0;
                double prev_fraction = 0;
                android.graphics.Point prev_point;
                android.graphics.Point current_point;
                prev_point = current_point = path.get(0);
                int i = 1;
                // Walks segments until the covered fraction reaches the target. For (0,0), (10,0),
                // (10,10) and fraction 0.75 the total is 20, and the first segment reaches 0.5 and
                // the second 1.0. The local fraction is then (0.75 − 0.5)/(1.0 − 0.5) = 0.5,
                // giving (10,5), heading 180 and predecessor 3 − 2 = 1.
                while (i < path.size() && walked_fraction < fraction ) {
                    prev_fraction = walked_fraction;
                    prev_point = current_point;
                    current_point = path.get(i++);
                    walked_len += GeoUtils.distanceTo(prev_point, current_point);
                    walked_fraction = walked_len / target_len;
                }

                interpolated_point = interpolateBetweenPoints(prev_point, current_point, (fraction - prev_fraction) / (walked_fraction - prev_fraction));
                heading = GeoUtils.computeAngle(prev_point, current_point);
                predecessor = i-2;
            }
            return new InterpolatedPoint(interpolated_point, predecessor, heading);

        }
        return null;
    }

    @NotNull
    private static ArrayList<InterpolatedPoint> projectPatternOnPointPath(final List<android.graphics.Point> path, final double offset, double end_offset, final double pattern_space_ratio) {
        final ArrayList<InterpolatedPoint> points = new ArrayList<InterpolatedPoint>();

        final double spacing = pattern_space_ratio * getPointPathPixelLength(path);
        InterpolatedPoint pattern_origin = GeometryHelper.interpolateOnPointPath(path, offset);
        // end_offset is a fraction as well; zero or a negative value reserves no tail.
        double end_offset_meters = end_offset > 0 ? end_offset * getPointPathPixelLength(path) : 0;

        if (pattern_space_ratio <= 0 || pattern_origin == null) {
            return points;
        }
        points.add(pattern_origin);

        // subList is a view, so set replaces the entry in the underlying list, which
        // projectPatternOnPath builds fresh for each call. Each step then measures from the last
        // placed point.
        List<android.graphics.Point> sub_path = path.subList(pattern_origin.getPredecessor(), path.size());
        sub_path.set(0, pattern_origin.getPoint());
        double sub_path_len = getPointPathPixelLength(sub_path);
        while (spacing <= sub_path_len - end_offset_meters && pattern_origin != null) {
            pattern_origin = GeometryHelper.interpolateOnPointPath(sub_path, spacing / sub_path_len);
            if (pattern_origin != null) {
                // A point that lands back on the sub-path's start means the walk made no progress,
                // for example when truncation to int leaves it in place, and going on would loop
                // without end.
                if (pattern_origin.getPredecessor() == 0 && pattern_origin.getPoint().equals(sub_path.get(0))) {
                    break;
                }
                points.add(pattern_origin);
                int start = pattern_origin.getPredecessor();
                final int end = sub_path.size();
                // The predecessor index counts within the current sub-path, so re-slicing from it
                // keeps the walk moving forward.
                if (start >= 0) {
                    sub_path = sub_path.subList(start, end);
                    sub_path.set(0, pattern_origin.getPoint());
                    sub_path_len = getPointPathPixelLength(sub_path);
                } else {
                    CrcLogger.LOG_WARNING(LOG_TAG, "Start is negative, breaking out of loop");
                    break;
                }
            }
        }
        return points;
    }

    @NotNull
    private static ArrayList<InterpolatedPoint> projectPatternOnPath(final ArrayList<LatLng> gps_path, final double offset, double end_offset, final double pattern_space_ratio, final GoogleMap map) {
        // The same projection converts both ways, so the returned coordinates match the screen
        // points only for this camera state.
        final Projection projection = map.getProjection();
        final ArrayList<android.graphics.Point> point_path = new ArrayList<android.graphics.Point>(gps_path.size());
        for (int i = 0;  i  <  gps_path.size(); i++) {
            point_path.add(projection.toScreenLocation(gps_path.get(i)));
        }

        ArrayList<InterpolatedPoint> points = projectPatternOnPointPath(point_path, offset, end_offset, pattern_space_ratio);
        for (int i = 0;  i  <  points.size(); i++) {
            InterpolatedPoint point = points.get(i);
            point.setCoordinate(projection.fromScreenLocation(point.getPoint()));
        }
        return points;
    }
}
