/*
 * Converts a parsed GeoJSON geometry (a TGGeometry with a type string and a Jackson coordinate
 * array) into a GeoJSONGeometry holding the matching JTS shape.
 * createGeoJSONGeometryFromJSONObject dispatches on the type string. It builds points inline and
 * hands line strings and polygon rings to the two private helpers, which fill a
 * CoordinateArraySequence from [x, y] pairs. Only the first two numbers of each position are read,
 * so any altitude is dropped, and polygons keep only their outer ring. The private constructor
 * makes this a static-only utility.
 */
package crc.apikit.geometries;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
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
import com.vividsolutions.jts.geom.impl.CoordinateArraySequence;

import crc.apikit.CrcLogger;
import crc.apikit.json.TGGeometry;

import java.util.Arrays;

import org.jetbrains.annotations.NotNull;

public class GeoJSONGeometryFactory {

    private static final String LOG_TAG = "GeoJSONGeometryFactory";

    /**
     * Returns null when a Polygon has no rings, and throws IllegalArgumentException for any type
     * string outside the six handled; the other cases return a wrapper.
     */
    public static GeoJSONGeometry createGeoJSONGeometryFromJSONObject(@NotNull final TGGeometry geometry) {
        Geometry jtsGeometry = null;
        GeoJSONGeometryType geoJSONGeometryType = null;
        final GeometryFactory geometryFactory = new GeometryFactory();

        final ArrayNode jsonArray = geometry.getCoordinates();

        if ("Point".equals(geometry.getType())) {
            geoJSONGeometryType = GeoJSONGeometryType.POINT;
            final CoordinateSequence coordinateSequence = new CoordinateArraySequence(1);
            // getCoordinate returns the sequence's own Coordinate object, so setting x and y fills
            // the sequence in place.
            final Coordinate coordinate = coordinateSequence.getCoordinate(0);
            // GeoJSON positions are [x, y], that is longitude then latitude, and they map straight
            // onto JTS x and y.
            coordinate.x = jsonArray.get(0).asDouble();
            coordinate.y = jsonArray.get(1).asDouble();
            jtsGeometry = new Point(coordinateSequence, geometryFactory);
        } else if ("MultiPoint".equals(geometry.getType())) {
            geoJSONGeometryType = GeoJSONGeometryType.MULTI_POINT;
            final Point[] points = new Point[jsonArray.size()];

            int i = 0;
            for (final JsonNode point : jsonArray) {
                CoordinateSequence coordinateSequence = new CoordinateArraySequence(1);
                final Coordinate coordinate = coordinateSequence.getCoordinate(0);
                coordinate.x = point.get(0).asDouble();
                coordinate.y = point.get(1).asDouble();
                points[i] = new Point(coordinateSequence, geometryFactory);
                ++i;
            }
            jtsGeometry = new MultiPoint(points, geometryFactory);
        } else if ("LineString".equals(geometry.getType())) {
            geoJSONGeometryType = GeoJSONGeometryType.LINE_STRING;
            jtsGeometry = createLineStringFromJSONArray(jsonArray, geometryFactory);
        } else if ("MultiLineString".equals(geometry.getType())) {
            geoJSONGeometryType = GeoJSONGeometryType.MULTI_LINE_STRING;
            final LineString[] lineStrings = new LineString[jsonArray.size()];
            int i = 0;
            for (final JsonNode lineString : jsonArray) {
                lineStrings[i] = createLineStringFromJSONArray(lineString, geometryFactory);
                ++i;
            }
            jtsGeometry = new MultiLineString(lineStrings, new GeometryFactory());


        } else if ("Polygon".equals(geometry.getType())) {
            geoJSONGeometryType = GeoJSONGeometryType.POLYGON;
            // Index 0 is the outer ring; any further rings, which are holes, are ignored.
            if (jsonArray.size() >= 1) {
                jtsGeometry = createPolygonFromJSONArray(jsonArray.get(0), geometryFactory);
            } else {
                CrcLogger.LOG_ERROR(LOG_TAG, "No polygon coordinates. Null geometry.");
            }
        } else if ("MultiPolygon".equals(geometry.getType())) {
            geoJSONGeometryType = GeoJSONGeometryType.MULTI_POLYGON;
            // The array is sized for every entry and then trimmed by Arrays.copyOf below, because
            // empty polygons are skipped without advancing i. For three entries with the middle
            // one empty, the second valid polygon lands in slot 1, i ends at 2, and the result
            // holds two polygons.
            final Polygon[] polygons = new Polygon[jsonArray.size()];
            int i = 0;
            for (final JsonNode array : jsonArray) {
                if (array.size() >= 1) {
                    // Only the outer ring of each polygon is used
                    polygons[i] = createPolygonFromJSONArray(array.get(0), geometryFactory);
                    ++i;
                } else {
                    CrcLogger.LOG_ERROR(LOG_TAG, "Empty polygon inside our multipolygon.");
                }
            }
            jtsGeometry = new MultiPolygon(Arrays.copyOf(polygons, i), new GeometryFactory());
        } else {
            // This branch is also reached when the type string is null.
            throw new IllegalArgumentException("Trying to instantiate GeoJSONGeometry without geometry type");
        }

        if (jtsGeometry != null) {
            return new GeoJSONGeometry(jtsGeometry, geoJSONGeometryType);
        } else {
            return null;
        }

    }

    /**
     * Builds a polygon without holes from one ring of [x, y] positions. LinearRing checks that the
     * ring is closed, with the first position repeated last, so an open ring in the input makes
     * construction throw.
     */
    private static Polygon createPolygonFromJSONArray(@NotNull final JsonNode coordinateArray, @NotNull final GeometryFactory geometryFactory) {
        final CoordinateSequence coordinateSequence = new CoordinateArraySequence(coordinateArray.size());
        for (int i = 0; i < coordinateArray.size(); ++i) {
            JsonNode pointArray = coordinateArray.get(i);
            Coordinate coordinate = coordinateSequence.getCoordinate(i);
            coordinate.x = pointArray.get(0).asDouble();
            coordinate.y = pointArray.get(1).asDouble();
        }
        final LinearRing linearRing = new LinearRing(coordinateSequence, geometryFactory);
        return new Polygon(linearRing, null, geometryFactory);
    }

    /**
     * Reads each position in order, so the line keeps the input vertex order; an empty array
     * yields an empty LineString.
     */
    private static LineString createLineStringFromJSONArray(@NotNull final JsonNode coordinateArray, @NotNull final GeometryFactory geometryFactory) {
        final int size = coordinateArray.size();
        final CoordinateSequence coordinateSequence = new CoordinateArraySequence(size);
        for (int i = 0; i < size; ++i) {
            JsonNode point = coordinateArray.get(i);
            Coordinate coordinate = coordinateSequence.getCoordinate(i);
            coordinate.x = point.get(0).asDouble();
            coordinate.y = point.get(1).asDouble();
        }
        return new LineString(coordinateSequence, geometryFactory);
    }

    private GeoJSONGeometryFactory() {
    }

}
