/*
 * Wraps a TGEventMapFeature model so it can be drawn on a Google map and kept up to date. update()
 * copies the model in and works out the ARGB line colour, fill colour and line width from the
 * geometry type and the model's representation. The geometry helpers turn the JTS geometry into
 * LatLng points, paths or anchor points, and the anchor points can be clipped to the visible map
 * bounds. Distance and direction from the user are set through a KnowledgeConeSector and reported
 * to an optional listener. State travels through a Parcel as a Bundle, and the Fetchable cycle of
 * fetch() then processJSONResponse() runs update() again with the server's copy.
 */
package crc.eventreportskit.models;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.CoordinateSequence;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.LinearRing;
import com.vividsolutions.jts.geom.MultiLineString;
import com.vividsolutions.jts.geom.MultiPoint;
import com.vividsolutions.jts.geom.MultiPolygon;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.Polygon;
import com.vividsolutions.jts.geom.TopologyException;
import com.vividsolutions.jts.geom.impl.CoordinateArraySequence;

import crc.apikit.ApiError;
import crc.apikit.ApiResponseWrapper;
import crc.apikit.CrcLogger;
import crc.apikit.DistanceAndDirectionPair;
import crc.apikit.Fetchable;
import crc.apikit.NetworkingHelper;
import crc.apikit.geometries.GeoJSONGeometry;
import crc.apikit.geometries.GeoJSONGeometryType;
import crc.eventreportskit.EventReportsController;
import crc.eventreportskit.models.json.TGEventMapFeature;
import crc.eventreportskit.models.json.TGEventRepresentation;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;


public class EventMapFeature extends Fetchable implements Parcelable {

    /**
     * Line width given to point, multi-point and unknown geometries by update(), which then writes
     * it into the model's representation.
     */
    public final static float DEFAULT_POLYLINE_WIDTH = 5;
    public final static float DEFAULT_POLYGON_OPACITY = 0.2f;
    public final static float DEFAULT_POLYLINE_OPACITY = 0.7f;

    /**
     * Called by setDistanceAndDirectionFromUserLocationWithSector only after both distance and
     * direction have been stored, so the callback can read either getter.
     */
    public interface EventMapFeatureDistanceAndDirectionListener {
        void onEventMapFeatureUpdatedDistanceAndDirection(@NotNull EventMapFeature eventMapFeature);
    }

    /**
     * Sorts first by direction and, only when directions are equal, by distance. For example,
     * directions 5 and 10 put the direction-5 feature first whatever the distances; two features
     * at direction 10 with distances 2 and 5 put the distance-2 feature first. It returns 0 only
     * when both fields match.
     */
    public static final Comparator<EventMapFeature> DISTANCE_AND_DIRECTION_COMPARATOR =
            new Comparator<EventMapFeature>() {

                @Override
                public int compare(EventMapFeature o1, EventMapFeature o2) {
                    if (o1.m_directionFromUserLocation < o2.m_directionFromUserLocation)
                        return -1;
                    else if (o1.m_directionFromUserLocation > o2.m_directionFromUserLocation)
                        return 1;
                    else if (o1.m_distanceFromUserLocation < o2.m_distanceFromUserLocation)
                        return -1;
                    else if (o1.m_distanceFromUserLocation > o2.m_distanceFromUserLocation)
                        return 1;
                    else
                        return 0;
                } // end compare()
            };

    /**
     * Rebuilds a feature through the private Parcel constructor, which reads back the single
     * Bundle that writeToParcel writes.
     */
    public static final Parcelable.Creator<EventMapFeature> CREATOR = new
            Parcelable.Creator<EventMapFeature>() {
                public EventMapFeature createFromParcel(@NotNull Parcel in) {
                    return new EventMapFeature(in);
                }

                public EventMapFeature[] newArray(int size) {
                    return new EventMapFeature[size];
                }
            };

    @SuppressWarnings("unused")
    private static final String LOG_TAG = "EventMapFeature";

    /**
     * Bundle key read by the Parcel constructor; writeToParcel writes the same text as a literal,
     * so the two must stay identical.
     */
    private static final String TG_EVENT_MAP_FEATURE_KEY = "tgEventMapFeature";
    private static final String EVENT_MAP_FEATURE_TELL_ME_LAST_PLAYED_KEY = "tellMeLastPlayedDate";

    /**
     * Backing model that nearly every getter reads through; update() replaces it as a whole and
     * setLineWidth writes into its representation.
     */
    @NotNull
    private TGEventMapFeature m_tgEventMapFeature;
    /**
     * ARGB colours worked out in update(); line geometries never set the fill colour, so it keeps
     * whatever value it held before.
     */
    private int m_lineColor;
    private int m_fillColor;
    /**
     * Both stay 0.0 until a sector sets them; they are carried through the Parcel but never taken
     * from the model.
     */
    private double m_distanceFromUserLocation;
    private double m_directionFromUserLocation;
    @Nullable
    private EventMapFeatureDistanceAndDirectionListener m_distanceAndDirectionListener;
    @Nullable
    private EventReport m_eventReport;
    @Nullable
    private Date m_tellMeLastPlayedDate;

    /**
     * Builds a feature with only an id and no geometry, so getPrimaryCoordinates and getPath
     * return empty lists and haveValidLocation is false; update() is not run, so both colours stay
     * 0 until it is.
     */
    public EventMapFeature(@NotNull String id) {
        m_tgEventMapFeature = new TGEventMapFeature();
        m_tgEventMapFeature.setId(id);
        CrcLogger.LOG_INFO(LOG_TAG, "Creating event map feature with id(" + id + ") - has no " +
                "geometry");
    }

    /**
     * Goes through update() so colours and line width are derived from the model straight away.
     */
    public EventMapFeature(@NotNull TGEventMapFeature eventMapFeature) {
        update(eventMapFeature);
    }

    /**
     * Does not call update(), so line and fill colours start at 0 after unparceling; a missing
     * model is replaced by an empty one, and missing doubles read as Bundle's 0.0 default.
     */
    private EventMapFeature(Parcel parcel) {
        Bundle bundle = parcel.readBundle(EventMapFeature.class.getClassLoader());
        TGEventMapFeature eventMapFeature = bundle.getParcelable(TG_EVENT_MAP_FEATURE_KEY);
        if (eventMapFeature == null) {
            CrcLogger.LOG_WARNING(LOG_TAG, "Null event map feature in parcel. " +
                    "Constructing empty one");
            eventMapFeature = new TGEventMapFeature();
        }
        m_tgEventMapFeature = eventMapFeature;
        // Listener and event report are not in the Bundle, so a rebuilt feature has neither until
        // they are set again.
        m_tellMeLastPlayedDate = (Date) bundle.getSerializable(EVENT_MAP_FEATURE_TELL_ME_LAST_PLAYED_KEY);
        m_distanceFromUserLocation = bundle.getDouble("distanceFromUserLocation");
        m_directionFromUserLocation = bundle.getDouble("directionFromUserLocation");
    }

    /**
     * Replaces the model and then derives colour and width from the computed geometry's type; a
     * null geometry is treated as UNKNOWN and takes the default branch.
     */
    public void update(@NotNull TGEventMapFeature eventMapFeature) {

        m_tgEventMapFeature = eventMapFeature;

        GeoJSONGeometryType geoJSONGeometryType = GeoJSONGeometryType.UNKNOWN;
        if (m_tgEventMapFeature.getComputedGeometry() != null)
            geoJSONGeometryType = m_tgEventMapFeature.getComputedGeometry().getType();

        // Set default line color for both polylines and polygons here
        switch (geoJSONGeometryType) {
            // Points get dark grey and the default width; setLineWidth stores the width into the
            // representation, overwriting whatever the model held.
            case POINT:
            case MULTI_POINT:
                setLineColor(Color.DKGRAY);
                setLineWidth(DEFAULT_POLYLINE_WIDTH);
                break;
            case LINE_STRING:
            case MULTI_LINE_STRING:
            case POLYGON:
            case MULTI_POLYGON:
                TGEventRepresentation eventRep = eventMapFeature.getRepresentation();
                // The leading '#' is stripped so an alpha byte can be put in front of the six
                // colour digits.
                String lineColorHex = eventRep.getColor().replace("#", "");
                // Build a #AARRGGBB color from the line opacity and the line color
                String lineColorHexColor = "#" + String.format("%02x", (int) ((float)
                        eventRep.getLineOpacity() * 255f)) + lineColorHex;
                // Example: a line opacity of 0.7 gives (int)(0.7 * 255) = 178, which is "b2", so
                // "#FF0000" becomes "#b2FF0000". If the colour is not six hex digits, or an
                // opacity above 1 gives three hex digits, parseColor throws
                // IllegalArgumentException and the line falls back to dark grey.
                try {
                    setLineColor(Color.parseColor(lineColorHexColor));
                } catch (IllegalArgumentException e) {
                    setLineColor(Color.DKGRAY);
                }
                // The representation's width is read, cast to float and written back into the same
                // representation.
                setLineWidth((float) eventRep.getLineWidth());
                // Only polygon types set a fill colour; line strings leave m_fillColor unchanged.
                if (geoJSONGeometryType == GeoJSONGeometryType.POLYGON || geoJSONGeometryType ==
                        GeoJSONGeometryType.MULTI_POLYGON) {
                    // Example: a fill opacity of 0.5 gives alpha 127 ("7f"); an opacity of 0
                    // becomes 51, which is 51/255 = 0.2.
                    int alpha = (int) (255 * (float) eventRep.getFillOpacity());
                    if (alpha == 0)
                        alpha = 51; // about 20% opacity
                    String fillColor = eventRep.getFillColor();
                    if (fillColor != null) {
                        fillColor = fillColor.replace("#", "");
                        String fillColorPlusOpacity = "#" + String.format("%02x", alpha) + fillColor;
                        try {
                            setFillColor(Color.parseColor(fillColorPlusOpacity));
                        } catch (IllegalArgumentException e) {
                            // A fill colour that cannot be parsed falls back to RGB (51, 0, 51)
                            // with the alpha worked out above, the same colour used when no fill
                            // colour is given.
                            setFillColor(Color.argb(alpha, 51, 0, 51));
                        }

                    } else {
                        setFillColor(Color.argb(alpha, 51, 0, 51));
                    }
                }
                break;
            // UNKNOWN or any type not listed, including a feature with no computed geometry.
            default:
                setLineColor(Color.DKGRAY);
                setLineWidth(DEFAULT_POLYLINE_WIDTH);
                break;
        } // end switch

    } //end update


    @NotNull
    public String getId() {
        return m_tgEventMapFeature.getId();
    }

    @Nullable
    public String getKey() {
        return m_tgEventMapFeature.getKey();
    }

    @Nullable
    public String getIconName() {
        // Returns null when the representation has no icon properties rather than failing on them.
        if (m_tgEventMapFeature.getRepresentation().getIconProperties() != null)
            return m_tgEventMapFeature.getRepresentation().getIconProperties().getImage();
        else
            return null;
    }

    @Nullable
    public String getDelayIconName() {
        if (m_tgEventMapFeature.getRepresentation().getDelayIconProperties() != null)
            return m_tgEventMapFeature.getRepresentation().getDelayIconProperties().getImage();
        else
            return null;
    }

    @Nullable
    public LatLngBounds getBounds() {
        return m_tgEventMapFeature.getBounds().asLatLngBounds();
    }

    public float getLineWidth() {
        return (float) m_tgEventMapFeature.getRepresentation().getLineWidth();
    }

    /**
     * Writes into the model's representation, so getLineWidth and a parceled model both see the
     * new value.
     */
    public void setLineWidth(float width) {
        m_tgEventMapFeature.getRepresentation().setLineWidth(width);
    }

    public boolean getHideIcon() {
        return m_tgEventMapFeature.getRepresentation().getHideIcon();
    }

    public boolean isExtentAlwaysVisible() {
        return m_tgEventMapFeature.getRepresentation().getExtentAlwaysVisible();
    }

    /**
     * Same type lookup as in update(): UNKNOWN when no computed geometry exists.
     */
    public GeoJSONGeometryType getGeometryType() {
        GeoJSONGeometryType geoJSONGeometryType = GeoJSONGeometryType.UNKNOWN;
        if (m_tgEventMapFeature.getComputedGeometry() != null)
            geoJSONGeometryType = m_tgEventMapFeature.getComputedGeometry().getType();
        return geoJSONGeometryType;
    }


    /**
     * Builds the whole anchor list on each call just to check that it holds at least one entry.
     */
    public boolean haveValidLocation() {
        List<LatLng> primaryCoordinates = getPrimaryCoordinates();
        return (primaryCoordinates.size() > 0);
    }

    /**
     * Anchor points for labels or markers, in geometry order: the single point, every point of a
     * multi-point, the middle vertex of each line string, or the centroid of each polygon. It
     * returns an empty list when there is no computed geometry or the type is unsupported.
     */
    @NotNull
    public List<LatLng> getPrimaryCoordinates() {

        List<LatLng> newLocationList = new ArrayList<>();

        if (m_tgEventMapFeature.getComputedGeometry() != null) {
            List<LatLng> tempList;

            switch (getGeometryType()) {
                case POINT:
                    tempList = getPoints(m_tgEventMapFeature.getComputedGeometry());
                    // For a POINT geometry getPoints returns exactly one entry.
                    newLocationList.add(tempList.get(0)); // should be the only one
                    break;
                case MULTI_POINT:
                    tempList = getPoints(m_tgEventMapFeature.getComputedGeometry());
                    newLocationList.addAll(tempList); // all should be used
                    break;
                case LINE_STRING:
                    // Use the first line string and the center point.
                    List<List<LatLng>> lineStrings = getPath();
                    // For LINE_STRING getPath returns exactly one path, so index 0 is the whole
                    // line.
                    List<LatLng> polyline = lineStrings.get(0);
                    // get the center index and add that if available
                    newLocationList.add(polyline.get(polyline.size() / 2));
                    break;
                case MULTI_LINE_STRING:
                    List<List<LatLng>> listLineString = getPath();
                    // Go through each line string and add the center point
                    for (List<LatLng> polyline2 : listLineString) {
                        newLocationList.add(polyline2.get(polyline2.size() / 2));
                    }
                    break;
                case POLYGON:
                    Polygon polygon = (Polygon) m_tgEventMapFeature.getComputedGeometry()
                            .getGeometry();
                    Point centroid = polygon.getCentroid();
                    if (!centroid.isEmpty())
                        newLocationList.add(new LatLng(centroid.getY(), centroid.getX()));
                    else
                        CrcLogger.LOG_WARNING(LOG_TAG, "Center point is empty. Cannot determine " +
                                "centroid");
                    break;
                case MULTI_POLYGON:
                    MultiPolygon multiPolygon = (MultiPolygon)
                            m_tgEventMapFeature.getComputedGeometry().getGeometry();
                    int numPolyGroups = multiPolygon.getNumGeometries();
                    // Go through each set of polygons and find all the centers
                    for (int i = 0; i < numPolyGroups; i++) {
                        // Each member of a MULTI_POLYGON is cast to Polygon and gives at most one
                        // centroid; empty centroids are skipped with a warning.
                        polygon = (Polygon) multiPolygon.getGeometryN(i);
                        centroid = polygon.getCentroid();
                        if (!centroid.isEmpty())
                            newLocationList.add(new LatLng(centroid.getY(), centroid.getX()));
                        else
                            CrcLogger.LOG_WARNING(LOG_TAG, "Center point is empty. Cannot " +
                                    "determine centroid");
                    }
                    break;
                default:
                    CrcLogger.LOG_WARNING(LOG_TAG, "Unsupported Geometry Type " + getGeometryType
                            ());
            } // end switch

        }
        return newLocationList;
    }


    /**
     * Same anchors as getPrimaryCoordinates, but limited to what the given map bounds show. Points
     * must lie inside the bounds; lines use the middle of their in-bounds vertices; polygons use
     * the centroid of their overlap with the bounds rectangle. Parts entirely off-screen add
     * nothing, so the list can be empty.
     */
    @NotNull
    public List<LatLng> primaryCoordinatesUsingBounds(@NotNull LatLngBounds bounds) {

        List<LatLng> newLocationList = new ArrayList<>();

        if (m_tgEventMapFeature.getComputedGeometry() != null) {

            List<LatLng> tempList;

            switch (getGeometryType()) {
                case POINT:
                    tempList = getPoints(m_tgEventMapFeature.getComputedGeometry());
                    if (bounds.contains(tempList.get(0)))
                        newLocationList.add(tempList.get(0)); // should be the only one
                    break;
                case MULTI_POINT:
                    tempList = getPoints(m_tgEventMapFeature.getComputedGeometry());
                    // Go through each point and see if it is in the bounds
                    for (LatLng latLng : tempList) {
                        if (bounds.contains(latLng))
                            newLocationList.add(latLng);
                    }
                    break;
                case LINE_STRING:
                    List<List<LatLng>> lineStrings = getPath();
                    List<LatLng> polyline = lineStrings.get(0);
                    // Example: vertices A to E with only B, C and D inside the bounds gives index
                    // 3 / 2 = 1, so C is the anchor.
                    LatLng center = primaryCoordinateFromLineString(polyline, bounds);
                    if (center != null)
                        newLocationList.add(center);
                    break;
                case MULTI_LINE_STRING:
                    List<List<LatLng>> listLineString = getPath();
                    // Go through each line string and add the center point
                    for (List<LatLng> list : listLineString) {
                        center = primaryCoordinateFromLineString(list, bounds);
                        if (center != null)
                            newLocationList.add(center);
                    }
                    break;
                case POLYGON:
                    Polygon polygon = (Polygon) m_tgEventMapFeature.getComputedGeometry().getGeometry();
                    // The clipped centroid is computed once to test for null and again to add it.
                    if (centroidOfPolygonAndMapBounds(polygon, bounds) != null)
                        newLocationList.add(centroidOfPolygonAndMapBounds(polygon, bounds));
                    break;
                case MULTI_POLYGON:
                    MultiPolygon multiPolygon = (MultiPolygon) m_tgEventMapFeature
                            .getComputedGeometry().getGeometry();
                    int numPolyGroups = multiPolygon.getNumGeometries();
                    // Go through each set of polygons and find all the centers
                    for (int i = 0; i < numPolyGroups; i++) {
                        polygon = (Polygon) multiPolygon.getGeometryN(i);
                        if (centroidOfPolygonAndMapBounds(polygon, bounds) != null)
                            newLocationList.add(centroidOfPolygonAndMapBounds(polygon, bounds));
                    }
                    break;
                default:
                    CrcLogger.LOG_WARNING(LOG_TAG, "Unsupported Geometry Type " + getGeometryType
                            ());
            } // end switch

        }

        return newLocationList;
    }

    /**
     * Build intersection of this polygon with the visible Google maps bounds,
     * then get centroid of that intersection.
     *
     * @param polygon JTS Polygon
     * @param bounds  LatLngBounds
     * @return LatLng center point if everything is valid, null otherwise.
     */
    @Nullable
    private LatLng centroidOfPolygonAndMapBounds(@NotNull Polygon polygon, @NotNull LatLngBounds
            bounds) {
        LatLng centroidLatLng = null;
        try {
            GeometryFactory geometryFactory = new GeometryFactory();
            Geometry mapBounds = createPolygonFromMapBounds(bounds, geometryFactory);
            Geometry intersection = mapBounds.intersection(polygon);
            // Only a single Polygon result gives a centroid; a MultiPolygon, which can come from a
            // shape that leaves and re-enters the view, or any other result type gives null.
            if (intersection instanceof Polygon) {
                Point centroid = intersection.getCentroid();
                if (centroid != null && !centroid.isEmpty())
                    centroidLatLng = new LatLng(centroid.getY(), centroid.getX());
            }
        } catch (TopologyException topologyException) {
            CrcLogger.LOG_WARNING(LOG_TAG, "Topology exception when determining centroid. " +
                    "Reason is " + topologyException.toString());
        }
        return centroidLatLng;
    } // end centroidOfPolygonAndMapBounds


    /**
     * Utility method to create a JTS Polygon object
     * from a Google Maps LatLngBounds object.
     *
     * @param bounds  Google Maps LatLngBounds
     * @param factory Geometry factory for creating JTS Polygon
     * @return Polygon JTS Polygon
     */
    @NotNull
    private Polygon createPolygonFromMapBounds(@NotNull LatLngBounds bounds,
                                               @NotNull GeometryFactory factory) {
        // Five slots, because a JTS LinearRing must be closed: the corners run NE, NW, SW, SE and
        // back to NE.
        CoordinateSequence coordinateSequence = new CoordinateArraySequence(5);
        // CoordinateArraySequence.getCoordinate returns the stored Coordinate itself, so setting x
        // and y fills the sequence in place.
        Coordinate coordinate = coordinateSequence.getCoordinate(0);
        coordinate.x = bounds.northeast.longitude;
        coordinate.y = bounds.northeast.latitude;
        coordinate = coordinateSequence.getCoordinate(1);
        coordinate.x = bounds.southwest.longitude;
        coordinate.y = bounds.northeast.latitude;
        coordinate = coordinateSequence.getCoordinate(2);
        coordinate.x = bounds.southwest.longitude;
        coordinate.y = bounds.southwest.latitude;
        coordinate = coordinateSequence.getCoordinate(3);
        coordinate.x = bounds.northeast.longitude;
        coordinate.y = bounds.southwest.latitude;
        coordinate = coordinateSequence.getCoordinate(4);
        coordinate.x = bounds.northeast.longitude;
        coordinate.y = bounds.northeast.latitude;
        LinearRing linearRing = new LinearRing(coordinateSequence, factory);
        // The null holes argument gives a plain rectangle with no interior rings.
        return new Polygon(linearRing, null, factory);
    } // end createPolygonFromMapBounds

    // Look to see if we have any points inside our bounds
    // Return the middle point inside
    @Nullable
    private LatLng primaryCoordinateFromLineString(@NotNull List<LatLng> list,
                                                   @NotNull LatLngBounds bounds) {
        // Keeps only the vertices that lie inside the bounds, in line order, so the middle one is
        // picked by position along the line. A segment crossing the view with both ends outside
        // gives null, because only vertices are tested.
        List<LatLng> pointsInBounds = new ArrayList<>();
        for (LatLng latLng : list) {
            if (bounds.contains(latLng))
                pointsInBounds.add(latLng);
        }
        if (pointsInBounds.size() > 0) {
            return pointsInBounds.get(pointsInBounds.size() / 2);
        } else
            return null;
    } // end primaryCoordinateFromLineString

    /**
     * Handles only POINT and MULTI_POINT; any other type is logged as an error and gives an empty
     * list.
     */
    @NotNull
    private List<LatLng> getPoints(GeoJSONGeometry geometry) {
        List<LatLng> pointList = new ArrayList<>();

        switch (geometry.getType()) {
            case POINT:
                pointList.add(coordinateToLatLng(geometry.getGeometry().getCoordinate()));
                break;
            case MULTI_POINT:
                MultiPoint multiPoint = (MultiPoint) geometry.getGeometry();
                Coordinate[] coordinateArray = multiPoint.getCoordinates();
                for (Coordinate coordinate : coordinateArray) {
                    pointList.add(coordinateToLatLng(coordinate));
                }
                break;
            default:
                CrcLogger.LOG_ERROR(LOG_TAG, "Incorrect type sent to getPoints() " + geometry
                        .getType());
        } // end switch
        return pointList;
    } // end getPoints

    /**
     * One LatLng list per line string, or per polygon exterior ring, in geometry order. A null
     * geometry or a point type gives an empty list, the latter with a warning.
     */
    @NotNull
    public List<List<LatLng>> getPath() {
        List<List<LatLng>> pathList = new ArrayList<>();
        GeoJSONGeometry geometry = m_tgEventMapFeature.getComputedGeometry();
        if (geometry != null) {
            switch (getGeometryType()) {

                case LINE_STRING:
                    LineString lineString = (LineString) geometry.getGeometry();
                    pathList.add(getLatLngFromLineString(lineString));
                    break;
                case MULTI_LINE_STRING:
                    MultiLineString multiLineString = (MultiLineString) geometry.getGeometry();
                    int numLines = multiLineString.getNumGeometries();
                    for (int i = 0; i < numLines; i++) {
                        pathList.add(getLatLngFromLineString((LineString) multiLineString
                                .getGeometryN(i)));
                    }
                    break;
                case POLYGON:
                    Polygon polygon = (Polygon) geometry.getGeometry();
                    pathList.add(getLatLngFromPolygon(polygon));
                    break;
                case MULTI_POLYGON:
                    MultiPolygon multiPolygon = (MultiPolygon) geometry.getGeometry();
                    int numPolygons = multiPolygon.getNumGeometries();
                    for (int i = 0; i < numPolygons; i++) {
                        pathList.add(getLatLngFromPolygon((Polygon) multiPolygon.getGeometryN(i)));
                    }
                    break;
                default:
                    CrcLogger.LOG_WARNING(LOG_TAG, "Unsupported geometry type " +
                            getGeometryType());

            } // end switch
        } // end if
        return pathList;
    } // end getPath


    public int getLineColor() {
        return m_lineColor;
    }

    public void setLineColor(int lineColor) {
        m_lineColor = lineColor;
    }

    public int getFillColor() {
        return m_fillColor;
    }

    public void setFillColor(int fillColor) {
        m_fillColor = fillColor;
    }

    public double getFillOpacity() {
        return m_tgEventMapFeature.getRepresentation().getFillOpacity();
    }

    @Nullable
    public ArrayList<DetourInfo> getDetours() {
        return m_tgEventMapFeature.getDetours();
    }

    /**
     * True when the model's bounds shrink to a single spot, as for a lone point or several
     * identical points; it reads the bounds, not the geometry type.
     */
    public boolean isPointGeometry() {
        LatLngBounds bounds = getBounds();
        return (bounds != null &&
                bounds.southwest.latitude == bounds.northeast.latitude &&
                bounds.southwest.longitude == bounds.northeast.longitude);
    } // end isPointGeometry

    public int getPriority() {
        return m_tgEventMapFeature.getPriority();
    }

    public void setDistanceAndDirectionListener(@Nullable
                                                EventMapFeatureDistanceAndDirectionListener
                                                        distanceAndDirectionListener) {
        m_distanceAndDirectionListener = distanceAndDirectionListener;
    }

    /**
     * Asks the sector for the distance and direction of the computed geometry, stores both, then
     * notifies the listener. Without a geometry the old values stay, an error is logged and no
     * callback fires.
     */
    public void setDistanceAndDirectionFromUserLocationWithSector(@NotNull KnowledgeConeSector
                                                                          sector) {
        if (m_tgEventMapFeature.getComputedGeometry() != null) {
            DistanceAndDirectionPair distanceAndDirectionPair = sector
                    .getDistanceAndDirectionFromGeometry(m_tgEventMapFeature.getComputedGeometry
                            ());
            m_distanceFromUserLocation = distanceAndDirectionPair.distance;
            m_directionFromUserLocation = distanceAndDirectionPair.direction;
            if (m_distanceAndDirectionListener != null)
                m_distanceAndDirectionListener.onEventMapFeatureUpdatedDistanceAndDirection(this);
        }
        else {
            CrcLogger.LOG_ERROR(LOG_TAG, "Computed geometry is null and we cannot set Distance and " +
                    "Direction from User Location");
        }
    } // end setDistanceAndDirectionFromUserLocationWithSector

    public double getDistanceFromUserLocation() {
        return m_distanceFromUserLocation;
    }

    public double getDirectionFromUserLocation() {
        return m_directionFromUserLocation;
    }

    @Nullable
    public EventReport getEventReport() {
        return m_eventReport;
    }

    public void setEventReport(@Nullable EventReport eventReport) {
        m_eventReport = eventReport;
    }

    @Nullable
    public Geometry getGeometry() {
        // Null when the model has no computed geometry.
        Geometry geometry = null;
        if (m_tgEventMapFeature.getComputedGeometry() != null)
            geometry = m_tgEventMapFeature.getComputedGeometry().getGeometry();
        return geometry;
    } // end getGeometry

    @Nullable
    public Date getTellMeLastPlayedDate() {
        return m_tellMeLastPlayedDate;
    }

    public void setTellMeLastPlayedDate(@Nullable Date tellMeLastPlayedDate) {
        m_tellMeLastPlayedDate = tellMeLastPlayedDate;
    }

    public boolean includeTrafficDisplay() {
        return m_tgEventMapFeature.getRepresentation().getIncludeTrafficDisplay();
    }

/*######################################################################################
######## PRIVATE METHODS
######################################################################################*/

    private List<LatLng> getLatLngFromLineString(@NotNull LineString lineString) {
        // The list is sized to the vertex count, and JTS coordinates are converted one by one in
        // vertex order.
        int numCoordinates = lineString.getNumPoints();
        List<LatLng> latLngList = new ArrayList<>(numCoordinates);
        for (int i = 0; i < numCoordinates; i++) {
            latLngList.add(coordinateToLatLng(lineString.getCoordinateN(i)));
        }
        return latLngList;
    } // end getLatLngFromLineString

    // Only the outer (exterior) ring is used.
    private List<LatLng> getLatLngFromPolygon(@NotNull Polygon polygon) {
        LineString exteriorRing = polygon.getExteriorRing();
        return getLatLngFromLineString(exteriorRing);
    } // end getLatLngFromPolygon

    // Reverse to Lat Lng order
    private LatLng coordinateToLatLng(@NotNull Coordinate coordinate) {
        return new LatLng(coordinate.y, coordinate.x);
    } // end coordinateToLatLng

/*######################################################################################
######## IMPLEMENT Parcelable
######################################################################################*/

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Four entries: the model, both distance values and the last-played date. The keys here
        // must match those read in the Parcel constructor, and the listener and event report are
        // left out.
        Bundle bundle = new Bundle(4);
        bundle.putParcelable("tgEventMapFeature", m_tgEventMapFeature);
        bundle.putDouble("distanceFromUserLocation", m_distanceFromUserLocation);
        bundle.putDouble("directionFromUserLocation", m_directionFromUserLocation);
        // A null date is stored as null and read back as null by the constructor's cast.
        bundle.putSerializable(EVENT_MAP_FEATURE_TELL_ME_LAST_PLAYED_KEY, m_tellMeLastPlayedDate);
        out.writeBundle(bundle);
    } // end writeToParcel


    @Nullable
    @Override
    public String getURL(@NotNull Context context) {
        EventReportsController eventReportsController =
                EventReportsController.getSharedInstance();
        String reportUrl = eventReportsController.getURL();

        String result = reportUrl + "/eventMapFeatures/" + Uri.encode(this.getId());
        return result;
    } // end getURL

    @Override
    public void fetch(@NotNull Context context) {
        // Both overloads pass TGEventMapFeature.class as the expected type, which is the only type
        // processJSONResponse accepts.
        this.fetch(context, TGEventMapFeature.class, null, null);
    }

    @Override
    public void fetch(@NotNull Context context, @Nullable Map<String, String> parameters) {
        this.fetch(context, TGEventMapFeature.class, parameters, null);
    }

    @Override
    @Nullable
    public Object processJSONResponse(@NotNull ApiResponseWrapper response) {
        // Returns null on success after update() has refreshed the model and colours. A successful
        // response of the wrong type gives a new ApiError with UNEXPECTED_DATA_TYPE_CODE, and a
        // failed request passes on the response's own error.
        ApiError apiError = null;
        Object responseObject = response.getFirstInstance();
        if (response.wasRequestSuccessful() == true) {
            if (responseObject != null && responseObject instanceof TGEventMapFeature) {

                TGEventMapFeature eventMapFeature = (TGEventMapFeature) responseObject;
                this.update(eventMapFeature);
            }
            else {
                // Something is wrong here.
                CrcLogger.LOG_ERROR(LOG_TAG, "Response from server is not a valid " +
                        "TGEventMapFeature instance");
                apiError = new ApiError();
                apiError.setErrorCode(NetworkingHelper.UNEXPECTED_DATA_TYPE_CODE);
                apiError.setMessage("Unable to process event map feature update");
            }
        }
        else {
            CrcLogger.LOG_ERROR(LOG_TAG, "Response from server was not successful. Reason " +
                    "is " + response.getErrorMessage());
            apiError = response.getError();
        }

        return apiError;
    } // end processJSONResponse

    @Override
    public int describeContents() {
        // 0 because the Bundle written here holds no file descriptors.
        return 0;
    } // end describeContents

} // end EventMapFeature
