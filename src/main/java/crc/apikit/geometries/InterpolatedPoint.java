/*
 * Holds one result of GeometryHelper's path walk: the screen point, the index of the path point
 * that starts its segment, and the heading in degrees from GeoUtils.computeAngle. The LatLng stays
 * null until projectPatternOnPath sets it.
 */
package crc.apikit.geometries;

import android.graphics.Point;

import com.google.android.gms.maps.model.LatLng;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class InterpolatedPoint {

    @NotNull
    private final android.graphics.Point m_point;
    /**
     * Counts within the sub-path it was computed on, not the original path.
     */
    private final int m_predecessor;
    private final double m_heading;

    @Nullable
    private LatLng m_coordinate;

    public InterpolatedPoint(@NotNull final android.graphics.Point point, final int predecessor, final double heading) {
        m_point = point;
        m_predecessor = predecessor;
        m_heading = heading;
    }

    public Point getPoint() {
        return m_point;
    }

    public LatLng getCoordinate() {
        return m_coordinate;
    }

    public void setCoordinate(@NotNull final LatLng coordinate) {
        m_coordinate = coordinate;
    }

    public int getPredecessor() {
        return m_predecessor;
    }

    public double getHeading() {
        return m_heading;
    }
}
