package crc.apikit.geometries;

/**
 * The GeoJSON geometry types, from the TGGeometry type strings; UNKNOWN where no geometry was read.
 */
public enum GeoJSONGeometryType {
    POINT, MULTI_POINT, LINE_STRING, MULTI_LINE_STRING, POLYGON, MULTI_POLYGON, UNKNOWN
}
