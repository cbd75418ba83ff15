package crc.eventreportskit.models;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.LinearRing;
import com.vividsolutions.jts.geom.MultiLineString;
import com.vividsolutions.jts.geom.MultiPoint;
import com.vividsolutions.jts.geom.MultiPolygon;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.Polygon;
import com.vividsolutions.jts.geom.impl.CoordinateArraySequence;

import crc.apikit.CrcLogger;
import crc.apikit.DistanceAndDirectionPair;
import crc.apikit.geometries.GeoJSONGeometry;
import crc.apikit.geometries.GeoUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * @description This file contains definitions for a conical sector that is
 *          discretized into a polygon (i.e. a list of (lat, lon) coordinates
 *          that are connected with line segments at adjacent indices and that
 *          correspond to the circumference of the sector cone).
 * 
 */
public class KnowledgeConeSector {

	@NotNull
	private final GeometryFactory m_geometryFactory = new GeometryFactory();

	/**
	 * Cached geometry, built lazily by getPolygon. Every setter that changes origin, radius, angle
	 * or direction nulls it to force a rebuild.
	 */
	@Nullable
    private Polygon m_polygon;

    /**
     * Defaults to a full circle until setAngle is called. Values of 2π or more always produce the
     * circle.
     */
    private double m_angle = TWO_PI; //Maximum sector angle

	/**
	 * In meters, because getWedge and getCircle divide it by meters-per-degree.
	 */
	private double m_radius;

	/**
	 * In radians, counter-clockwise, with zero pointing east.
	 */
	private double m_direction;

	private LatLng m_firstCoordinate;
	private LatLng m_secondCoordinate;

	/**
	 * Must be set before getPolygon, getDistanceAndDirectionFromGeometry or toString, since all
	 * three read it directly.
	 */
	private Location m_originLocation;

	private static final String LOG_TAG = "KnowledgeConeSector";

	private static final double TWO_PI = Math.PI * 2.0;

	/** Angle size in radians (20 degrees) that we use to discretize arcs of a sector cone */
	private static final double SUBSECTOR_ANGLE = 0.3490658503988659;

	/**
	 * Features whose priority number exceeds this are skipped by getContainedEventMapFeatures.
	 */
	private static final int EVENT_MAP_FEATURE_MAX_PRIORITY = 5;
	
	/**
	 * Getter for the origin location used to determine events & ghe size and
	 * orientation of the sector
	 * 
	 * @return the originLocation
	 */
	public Location getOriginLocation() {
		return m_originLocation;
	}

	/**
	 * Setter for origin location. Changing the origin location will also change
	 * the effective sector, thus the path
	 * 
	 * @param originLocation
	 *            the originLocation to set
	 */
	public void setOriginLocation(@NotNull Location originLocation) {
		m_originLocation = originLocation;
		m_polygon = null; // Changing the origin location means that we need to recompute the object's geometry
	}

	/**
	 * @param radius The sector's radius (0.0 is a valid value, negative numbers are not)
	 */
	public void setRadius(double radius) {
	    if (radius < 0) {
	        throw new IllegalArgumentException("Radius must be non-negative");
        }
        else {
            m_radius = radius;
            m_polygon = null; // Changing the sector's radius means that we need to recompute the object's geometry
        }

	}

	/**
	 * Set sector's angle. Must be in radians in the interval [0,2pi].
	 * 
	 * @param angle
	 *            The sector's angle
	 */
	public void setAngle(double angle) {
		// No range check is made here. Any angle of 2π or more is built as a full circle.
		m_angle = angle;
		m_polygon = null; // Changing the sector's angle means that we need to recompute the object's geometry
	}

	/**
	 * Direction must be in radians on [0,2pi). Geometric angle (i.e. id est
	 * counter-clockwise) of zero points East
	 * 
	 * @param direction
	 *            The sector's azimuth/orientation in radians
	 */
	public void setDirection(double direction) {
		// Only values of 2π or more are rejected, and 2π itself is rejected.
		if (direction >= TWO_PI) {
		    throw new IllegalArgumentException("Direction must be on the interval [0,2 PI)");
		}
		else {
			m_direction = direction;
            m_polygon = null; // Changing the sector's direction means that we need to recompute the object's geometry
        }
	}

	/**
	 * This direction is supplied as a compass bearing in degrees (0 = north).
	 * This is a convenience method and calls {@link #setDirection(double)}
	 * 
	 * @param compassBearing
	 *            in degrees on [0, 360); Otherwise behavior I undefined
	 */
	public void setDirectionWithCompassBearing(double compassBearing) {
		// The converted angle still goes through setDirection, so its range check applies.
		double angleFromBearing = GeoUtils.getCartesianAngleFromBearing(compassBearing);
		setDirection(angleFromBearing);
	}
	
	/**
	 * @param firstCoordinate
	 * the ends of the diameter line
	 */
	public void setFirstCoordinate(@NotNull LatLng firstCoordinate) {
	    // Not used to build the polygon, so the cached geometry is not invalidated.
	    m_firstCoordinate = firstCoordinate;
	}

	@Nullable
	public LatLng getFirstCoordinate() {
		return m_firstCoordinate;
	}

    /**
     * @param secondCoordinate
     * the ends of the diameter line
     */
    public void setSecondCoordinate(@NotNull LatLng secondCoordinate) {
        m_secondCoordinate = secondCoordinate;
    }

    @Nullable
    public LatLng getSecondCoordinate() {
        return m_secondCoordinate;
    }

	
	/**
     * Checks if the provided lat/longs are contained within the sector
	 *
	 *
     * @param latitude
	 *            Latitude to check (WGS84)
     * @param longitude
	 *            Longitude to check (WGS84)
	 * @return True if the coordinate is contained within the sector's geometry,
     * otherwise false
	 */
	public boolean contains(double latitude, double longitude) {
		// JTS coordinates are (x = longitude, y = latitude), the reverse of this method's
		// parameter order.
		Coordinate[] candidateCoordinate = { new Coordinate(longitude, latitude) };
		CoordinateArraySequence coordinateArraySequence = new CoordinateArraySequence(candidateCoordinate);
		Point point = new Point(coordinateArraySequence, m_geometryFactory);

		// JTS contains is false for a point exactly on the boundary.
		return getPolygon().contains(point);
	}
	
	/**
	 * Checks if coordinates is enclosed by the sector
	 * @param coordinate
	 * 
	 * @return boolean true if the coordinate is within the sector's geometry
	 */
	public boolean contains(@NotNull LatLng coordinate) {
		return contains(coordinate.latitude, coordinate.longitude);
	}

	/**
	 * Checks if location is enclosed by the sector
	 * 
	 * @param location
	 * 
	 * @return boolean true if the coordinate is within the sector's geometry
	 */
	public boolean contains(@NotNull Location location) {
		return contains(location.getLatitude(), location.getLongitude());
	}
	
	/**
	 * @param eventMapFeatures The EventMapFeatures to filter
	 * @return A list of EventMapFeatures contained in the sector
	 */
	public List<EventMapFeature> getContainedEventMapFeatures(@NotNull List<EventMapFeature> eventMapFeatures) {
		List<EventMapFeature> filteredeventMapFeatures = new ArrayList<EventMapFeature>();

		Polygon sectorPolygon = getPolygon();

		// Duplicate the list before iterating through it
        List<EventMapFeature> eventMapFeaturesCopy = new ArrayList<EventMapFeature>(eventMapFeatures.size());
        eventMapFeaturesCopy.addAll(eventMapFeatures);

        for (EventMapFeature eventMapFeature : eventMapFeaturesCopy) {
        	// Ignore low priority event reports for now.
            if(eventMapFeature.getPriority() > EVENT_MAP_FEATURE_MAX_PRIORITY){
                continue;
            }

			//Assign the distance and direction from the sector's origin
			eventMapFeature.setDistanceAndDirectionFromUserLocationWithSector(this);

            // intersects rather than contains, so a line or polygon that only crosses the sector
            // edge is still kept. Features without geometry are dropped.
            if (eventMapFeature.getGeometry() != null && sectorPolygon.intersects(eventMapFeature.getGeometry())) {
                filteredeventMapFeatures.add(eventMapFeature);
            }
        }

		// The comparator uses the distance and direction assigned in the loop, so that assignment
		// must happen before this sort.
		Collections.sort(filteredeventMapFeatures, EventMapFeature.DISTANCE_AND_DIRECTION_COMPARATOR);

		return filteredeventMapFeatures;

	}

	/**
	 * Approximates the distance between a location and an arbitrary geometry,
	 * returning the distance and the bearing.
	 * 
	 * @param geometry geometry object to calculate against
	 * @return A decorated {@link DistanceAndDirectionPair} containing a double
	 * indicating the distance (in meters), and a double indicating the azimuth
	 * (in degrees off north) of the minimum to maximum line
	 */
	@NotNull
	public DistanceAndDirectionPair getDistanceAndDirectionFromGeometry(@NotNull GeoJSONGeometry geometry) {
		// MAX_VALUE is the starting point for the Math.min and less-than comparisons below. An
		// unsupported or empty geometry comes back with MAX_VALUE and bearing 0.
		double distance = Double.MAX_VALUE; //Set high defaults
		double bearing = 0;
		// The provider name is never read. Only latitude and longitude are set.
		Location geometryLocation = new Location("");

		switch (geometry.getType()) {

		case POINT: {
			Point point = (Point) geometry.getGeometry();
			geometryLocation.setLatitude(point.getY());
			geometryLocation.setLongitude(point.getX());

			distance = m_originLocation.distanceTo(geometryLocation);
			bearing = m_originLocation.bearingTo(geometryLocation);

			break;
		}

		case MULTI_POINT: {
			// Only the multipoint's first coordinate is measured.
			Coordinate coordinate = ((MultiPoint) geometry.getGeometry()).getCoordinate();
			geometryLocation.setLatitude(coordinate.y);
			geometryLocation.setLongitude(coordinate.x);

			distance = m_originLocation.distanceTo(geometryLocation);
			bearing = m_originLocation.bearingTo(geometryLocation);
			break;
		}

		case LINE_STRING: {
			LineString lineString = (LineString) geometry.getGeometry();
			int numPoints = lineString.getNumPoints();
			// Distance is the nearest vertex, but bearing points at the middle vertex. Five points
			// use index 2, and four points also use index 2. A line with no points leaves both
			// defaults.
			int midPointIndex = numPoints / 2;

			for (int counter = 0; counter < numPoints; counter++) {
				Point point = lineString.getPointN(counter);
				geometryLocation.setLatitude(point.getY());
				geometryLocation.setLongitude(point.getX());

				distance = Math.min(distance, m_originLocation.distanceTo(geometryLocation));

				if (counter == midPointIndex) {
					bearing = m_originLocation.bearingTo(geometryLocation);
				}
			}
			break;
		}

		case MULTI_LINE_STRING: {
			// Only the first line of the multi-line is considered.
			LineString lineString = (LineString) ((MultiLineString) geometry.getGeometry()).getGeometryN(0);
			int numPoints = lineString.getNumPoints();
			int midPointIndex = numPoints / 2;

			for (int counter = 0; counter < numPoints; counter++) {
				Point point = lineString.getPointN(counter);
				geometryLocation.setLatitude(point.getY());
				geometryLocation.setLongitude(point.getX());

				distance = Math.min(distance, m_originLocation.distanceTo(geometryLocation));

				if (counter == midPointIndex) {
					bearing = m_originLocation.bearingTo(geometryLocation);
				}
			}
			break;
		}

		case POLYGON: {
			Polygon polygon = (Polygon) geometry.getGeometry();
			// Measures to the centroid, not the nearest edge, so an origin inside a large polygon
			// still gets a non-zero distance.
			Point centroid = polygon.getCentroid();
			geometryLocation.setLatitude(centroid.getY());
			geometryLocation.setLongitude(centroid.getX());
			distance = m_originLocation.distanceTo(geometryLocation);
			bearing = m_originLocation.bearingTo(geometryLocation);

			break;
		}

		case MULTI_POLYGON: {
			MultiPolygon polygons = (MultiPolygon) geometry.getGeometry();
			int numPolygons = polygons.getNumGeometries();

			Location centroidLocation = new Location("");

			for (int counter = 0; counter < numPolygons; counter++) {
				Polygon polygon = (Polygon) polygons.getGeometryN(counter);
				Point centroid = polygon.getCentroid();

				centroidLocation.setLatitude(centroid.getY());
				centroidLocation.setLongitude(centroid.getX());

				double centroidDistance = m_originLocation.distanceTo(centroidLocation);

				// Bearing changes only together with distance, so it always points at the nearest
				// centroid found.
				if (centroidDistance < distance) {
					distance = centroidDistance;

					bearing = m_originLocation.bearingTo(centroidLocation);
				}
			}

			break;
		}

		default: {
			CrcLogger.LOG_WARNING(LOG_TAG, "Calculating distance to unsupported geometry");
			break;
		}
		}

		// This ensures that angles go from [0,360). Without this, some bearings
		// will be negative (because Location's bearingTo function returns the
		// bearing on (-180, 180]
		if (bearing < 0) {
			// For example, a bearingTo of -90 becomes 270.
			bearing += 360;
		}

		// Create and return a DistanceAndDirectionPair
		return new DistanceAndDirectionPair(distance, bearing);
	}


	@Override
	public String toString() {
		return this.getClass().getName() + " angle:" + m_angle + " radius:" + m_radius + " direction:" + m_direction + " originLocation:(" + m_originLocation.getLatitude() + "," + m_originLocation.getLongitude() + ")";
	}
	
	/**
	 * Returns the polygon JTS polygon representation, useful only for doing geometric operations
	 * @return polygon
	 */
	@NotNull
	public Polygon getPolygon() {
		if (m_polygon == null) {
		    // An angle of exactly 2π or more takes the circle branch.
		    if (m_angle < TWO_PI) { //Partial sector
			    m_polygon = getWedge();
        }
        else { //Full circle
           m_polygon = getCircle();
       }
    }


		return m_polygon;
	}
	

	/**
	 * Builds the polygon for the effective sector (i.e. a wedge). The boundary
	 * includes the origin, then two symmetric segments anchored on the origin,
	 * spanning the central angle m_angle, and then lastly, the origin again.
	 * 
	 * @return A Polygon object representing the wedge
	 */
	@NotNull
	private Polygon getWedge() {
		double latitude = m_originLocation.getLatitude();
		double longitude = m_originLocation.getLongitude();
		// For a 90° wedge (π/2), floor(π/2 ÷ 20°) = 4. The sequence then holds 7 coordinates:
		// origin, left edge, three 20° steps, right edge, origin.
		int numberBoundaryPoints = Math.max(1, (int) Math.floor(m_angle / SUBSECTOR_ANGLE));

		CoordinateArraySequence boundaryCoordinateSequence = new CoordinateArraySequence(numberBoundaryPoints + 3);
		// Converts the radius from meters to degrees at the origin's latitude. The longitudinal
		// delta grows with latitude, so the shape stays round on the ground.
		double latitudinalDelta = m_radius / GeoUtils.getLatitudinalMetersPerDegreeAtLatitude(latitude);
		double longitudinalDelta = m_radius / GeoUtils.getLongitudinalMetersPerDegreeAtLatitude(latitude);
		int counter = 0;

		// Set the origin, i.e. the beginning point in the wedge
		Coordinate boundaryCoordinate = boundaryCoordinateSequence.getCoordinate(counter++);
		boundaryCoordinate.x = longitude;
		boundaryCoordinate.y = latitude;

		// Start with the leftmost arc segment in the sector. Set the point at
		// phi - alpha/2
		double firstArcSegmentCoefficient = m_direction - (m_angle / 2.0D);

		boundaryCoordinate = boundaryCoordinateSequence.getCoordinate(counter++);
		boundaryCoordinate.x = longitude + (Math.cos(firstArcSegmentCoefficient) * longitudinalDelta);
		boundaryCoordinate.y = latitude + (Math.sin(firstArcSegmentCoefficient) * latitudinalDelta);

		// Set the boundary coordinates. The first & last points have already
		// been set, so we need to make sure we take those into account
		for (counter = 2; counter < numberBoundaryPoints + 1; counter++) {
			// Steps 20° from the left edge. With the 90° example the steps land at -25°, -5° and
			// +15° around the direction, leaving a shorter gap to the +45° edge.
			double boundaryPointAzimuth = firstArcSegmentCoefficient + SUBSECTOR_ANGLE * (counter - 1);
			boundaryCoordinate = boundaryCoordinateSequence.getCoordinate(counter);
			boundaryCoordinate.x = longitude + (Math.cos(boundaryPointAzimuth) * longitudinalDelta);
			boundaryCoordinate.y = latitude + (Math.sin(boundaryPointAzimuth) * latitudinalDelta);
		}

		// Lastly, set the point at phi + alpha/2
		double lastPointAzimuth = m_direction + (m_angle / 2.0);

		boundaryCoordinate = boundaryCoordinateSequence.getCoordinate(numberBoundaryPoints + 1);
		boundaryCoordinate.x = longitude + (Math.cos(lastPointAzimuth) * longitudinalDelta);
		boundaryCoordinate.y = latitude + (Math.sin(lastPointAzimuth) * latitudinalDelta);

		// Repeating the origin closes the ring, which LinearRing requires.
		boundaryCoordinate = boundaryCoordinateSequence.getCoordinate(numberBoundaryPoints + 2);
		boundaryCoordinate.x = longitude;
		boundaryCoordinate.y = latitude;

		// Build and return the polygon
		LinearRing boundaryRing = new LinearRing(boundaryCoordinateSequence, m_geometryFactory);
		return new Polygon(boundaryRing, null, m_geometryFactory);
	}



	/**
	 * Builds the polygon for a full-TWO_PI circle by the discretizing the rotation
	 * into N sub-angles discretized by the number of segments calculated from
	 * ${@value #SUBSECTOR_ANGLE}. Points are in WGS84 (lat, lon).
	 *
	 * @return A circle-like polygon with the indicated radius
	 */
	@NotNull
	private Polygon getCircle() {
		double latitude = m_originLocation.getLatitude();
		double longitude = m_originLocation.getLongitude();
		// Uses the fixed 20° step, independent of m_angle.
		int numberOfBoundaryPoints = (int) Math.floor(TWO_PI / SUBSECTOR_ANGLE);

		// One extra slot holds the copy of the first point that closes the ring.
		CoordinateArraySequence boundaryCoordinateSequence = new CoordinateArraySequence(numberOfBoundaryPoints + 1);
		double latitudinalDelta = m_radius / GeoUtils.getLatitudinalMetersPerDegreeAtLatitude(latitude);
		double longitudinalDelta = m_radius / GeoUtils.getLongitudinalMetersPerDegreeAtLatitude(latitude);

		for (int counter = 0; counter < numberOfBoundaryPoints; counter++) {
			Coordinate boundaryCoordinate = boundaryCoordinateSequence.getCoordinate(counter);

			boundaryCoordinate.x = longitude + (longitudinalDelta * Math.cos((double) counter * SUBSECTOR_ANGLE));
			boundaryCoordinate.y = latitude + (latitudinalDelta * Math.sin((double) counter * SUBSECTOR_ANGLE));
		}

		Coordinate firstCoordinate = boundaryCoordinateSequence.getCoordinate(0);
		Coordinate lastCoordinate = boundaryCoordinateSequence.getCoordinate(numberOfBoundaryPoints);
		
		// Copies the first point's values into the last slot so the ring is closed.
		lastCoordinate.setCoordinate(firstCoordinate);
		
		LinearRing circleRing = new LinearRing(boundaryCoordinateSequence, m_geometryFactory);
		return new Polygon(circleRing, null, m_geometryFactory);
	}
}
