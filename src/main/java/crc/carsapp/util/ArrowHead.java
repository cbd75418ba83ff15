/*
 * Draws detour arrowheads and marker circles onto a GoogleMap at an InterpolatedPoint. Both arrow
 * builders share buildLeftRightCoordinates, which projects the point to screen pixels, places two
 * corners 40 pixels away at 45 degrees either side of the heading, and projects them back to
 * LatLng. The closed arrow joins tip and corners into a filled polygon; the open arrow draws two
 * lines from the tip. Corners are fixed in LatLng at draw time, so an arrow's on-screen size
 * follows later zoom changes.
 */
package crc.carsapp.util;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import crc.apikit.geometries.InterpolatedPoint;
import crc.carsapp.R;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class ArrowHead {

    /**
     * Multiplied by the display's scaledDensity before use, so at a density of 2.0 the stroke is 6
     * pixels wide.
     */
    private static final float DETOUR_ARROW_WIDTH = 3;

    @NotNull
    public static Polygon buildClosedArrowWithPoint(InterpolatedPoint point, GoogleMap map, boolean currPoint, Context context) {
        List<LatLng> arrowCorners = ArrowHead.buildLeftRightCoordinates(point, map, currPoint);

        PolygonOptions arrowPolygon = new PolygonOptions();
        // The tip is added first and last so the ring is closed: tip, left corner, right corner,
        // tip.
        arrowPolygon.add(point.getCoordinate());
        arrowPolygon.add(arrowCorners.get(0));
        arrowPolygon.add(arrowCorners.get(1));
        arrowPolygon.add(point.getCoordinate());

        float displayScaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
        arrowPolygon.strokeColor(ContextCompat.getColor(context, R.color.detour_polyline));
        arrowPolygon.strokeWidth(displayScaledDensity * DETOUR_ARROW_WIDTH);
        arrowPolygon.fillColor(ContextCompat.getColor(context, R.color.detour_polyline));

        return map.addPolygon(arrowPolygon);
    }


    @NotNull
    public static ArrayList<Polyline> buildOpenArrowWithPoint(InterpolatedPoint point, GoogleMap googleMap, boolean currPoint, Context context) {

        List<LatLng> arrowCorners = ArrowHead.buildLeftRightCoordinates(point, googleMap, currPoint);

        // Index 0 holds the line to the left corner and index 1 the line to the right corner.
        ArrayList<Polyline> arrowLines = new ArrayList<>(2);

        // Draw first arrow line
        List<LatLng> arrowCornersSegment = new ArrayList<>(2);
        arrowCornersSegment.add(point.getCoordinate());
        arrowCornersSegment.add(arrowCorners.get(0));

        PolylineOptions polylineOptionsSegment = new PolylineOptions();
        polylineOptionsSegment.addAll(arrowCornersSegment);

        int polylineColor = ContextCompat.getColor(context, R.color.detour_polyline);
        polylineOptionsSegment.color(polylineColor);
        float displayScaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
        polylineOptionsSegment.width(DETOUR_ARROW_WIDTH * displayScaledDensity);

        Polyline polyline = googleMap.addPolyline(polylineOptionsSegment);
        arrowLines.add(polyline);

        // Draw second arrow line
        arrowCornersSegment = new ArrayList<>(2);
        arrowCornersSegment.add(point.getCoordinate());
        arrowCornersSegment.add(arrowCorners.get(1));

        polylineOptionsSegment = new PolylineOptions();
        polylineOptionsSegment.addAll(arrowCornersSegment);

        polylineOptionsSegment.color(polylineColor);
        polylineOptionsSegment.width(DETOUR_ARROW_WIDTH * displayScaledDensity);

        polyline  = googleMap.addPolyline(polylineOptionsSegment);
        arrowLines.add(polyline);

        return arrowLines;
    }

    @NotNull
    private static ArrayList<LatLng> buildLeftRightCoordinates(InterpolatedPoint point, GoogleMap googleMap, boolean currPoint) {
        Projection projection = googleMap.getProjection();
        // Uses the projection of the map's camera at this moment, so the corners depend on the
        // zoom when the arrow is built.
        Point centerPoint = projection.toScreenLocation(point.getCoordinate());

        // Turns h into 90 - h degrees: a heading of 0 becomes 90 and a heading of 90 becomes 0.
        double heading = -(point.getHeading() - 90);
        // Convert heading from -180 to 180 to -pi to +pi
        double headingInRadians = heading * (Math.PI/180);
        // Turn by -45 degrees for the right arrow coordinate
        double rightArrowCoordinateHeading = headingInRadians - (Math.PI/4);
        // ...and by 45 degrees for the left
        double leftArrowCoordinateHeading = headingInRadians + (Math.PI/4);

        // Arm length in raw screen pixels, not scaled by density.
        double arrowPointLength = 40.0;

        // Convert polar coordinates to cartesian ((r, theta) to (x, y)).
        // However, CORE graphics uses a mirrored Y axis, so we need to multiply the Y coordinates by -1 to get Y pointing up
        Point arrowRightCorner;
        // Traced for heading 90 (angle 0) with the tip at (100, 100): without currPoint the
        // corners come out at (71, 71) and (71, 128), behind a tip pointing toward increasing x;
        // with currPoint the signs flip to (128, 128) and (128, 71), turning the arrow around by
        // 180 degrees. The int casts truncate, so 71.72 becomes 71.
        if(!currPoint) {
            arrowRightCorner = new Point((int)(centerPoint.x - arrowPointLength * Math.cos(rightArrowCoordinateHeading)), (int)(centerPoint.y + arrowPointLength * Math.sin(rightArrowCoordinateHeading)));
        } else {
            arrowRightCorner = new Point((int)(centerPoint.x + arrowPointLength * Math.cos(rightArrowCoordinateHeading)), (int)(centerPoint.y - arrowPointLength * Math.sin(rightArrowCoordinateHeading)));
        }
        LatLng rightCornerLatLng = projection.fromScreenLocation(arrowRightCorner);

        // Convert polar coordinates to cartesian ((r, theta) to (x, y)).
        // However, CORE graphics uses a mirrored Y axis, so we need to multiply the Y coordinates by -1 to get Y pointing up
        Point arrowLeftCorner;
        if(!currPoint) {
            arrowLeftCorner = new Point((int)(centerPoint.x - arrowPointLength * Math.cos(leftArrowCoordinateHeading)), (int)(centerPoint.y + arrowPointLength * Math.sin(leftArrowCoordinateHeading)));
        } else {
            arrowLeftCorner = new Point((int)(centerPoint.x + arrowPointLength * Math.cos(leftArrowCoordinateHeading)), (int)(centerPoint.y - arrowPointLength * Math.sin(leftArrowCoordinateHeading)));
        }
        LatLng leftCornerLatLng = projection.fromScreenLocation(arrowLeftCorner);

        ArrayList<LatLng> arrowCoordinates = new ArrayList<>(2);
        // Left is stored before right; both arrow builders read the corners by this order.
        arrowCoordinates.add(leftCornerLatLng);
        arrowCoordinates.add(rightCornerLatLng);

        return arrowCoordinates;
    }

    @NotNull
    public static Circle buildCircleWithPoint(InterpolatedPoint point, GoogleMap googleMap, boolean currPoint) {

        int polylineColor;

        // currPoint true gives red, false gives green.
        if (currPoint) {
            polylineColor = Color.RED;
        } else {
            polylineColor = Color.GREEN;
        }


        CircleOptions circleOptions = new CircleOptions();
        circleOptions.center(point.getCoordinate());
        // Radius is a fixed distance on the ground, so unlike the arrows the circle's screen size
        // shrinks as the map zooms out.
        circleOptions.radius(160); // Meters
        circleOptions.strokeColor(polylineColor);
        circleOptions.fillColor(polylineColor);
        // Stroke width is 3 raw pixels, not multiplied by density as the arrow widths are.
        circleOptions.strokeWidth(3);
        return googleMap.addCircle(circleOptions);
    }
}
