/*
 * Pairs a JTS Geometry with its GeoJSONGeometryType so both travel together, including across
 * Android Parcel boundaries. Instances come from the package-private constructor, which
 * GeoJSONGeometryFactory uses, or from CREATOR when unparcelling. writeToParcel packs both fields
 * into one Bundle as Serializable entries under fixed keys. The private Parcel constructor reads
 * them back by the same keys, so the two keys must stay in step.
 */
package crc.apikit.geometries;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.vividsolutions.jts.geom.Geometry;

import org.jetbrains.annotations.NotNull;

/**
 * This class wrap itself around jts Geometries to add metadata information to the geometry
 */
public class GeoJSONGeometry implements Parcelable {

    private static final String GEO_JSON_GEOMETRY_GEOMETRY_KEY = "geometry";
    private static final String GEO_JSON_GEOMETRY_TYPE_KEY     = "type";

    @NotNull
    private final GeoJSONGeometryType m_type;

    @NotNull
    private final Geometry m_geometry;

    GeoJSONGeometry(@NotNull final Geometry geometry, @NotNull final GeoJSONGeometryType geoJSONGeometryType) {
        m_geometry = geometry;
        m_type = geoJSONGeometryType;
    }

    private GeoJSONGeometry(@NotNull Parcel parcel) {
        // Passing this class's loader lets the Bundle resolve the JTS and type classes when it
        // unmarshals its Serializable values.
        final Bundle bundle = parcel.readBundle(GeoJSONGeometry.class.getClassLoader());
        m_geometry = (Geometry)bundle.getSerializable(GEO_JSON_GEOMETRY_GEOMETRY_KEY);
        m_type = (GeoJSONGeometryType)bundle.getSerializable(GEO_JSON_GEOMETRY_TYPE_KEY);
    }


    @NotNull
    public Geometry getGeometry() {
        return m_geometry;
    }

    @NotNull
    public GeoJSONGeometryType getType() {
        return m_type;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The Bundle is sized for exactly the two entries written below.
        final Bundle bundle = new Bundle(2);
        bundle.putSerializable(GEO_JSON_GEOMETRY_GEOMETRY_KEY, m_geometry);
        bundle.putSerializable(GEO_JSON_GEOMETRY_TYPE_KEY, m_type);
        dest.writeBundle(bundle);
    }

    public static final Creator<GeoJSONGeometry> CREATOR = new Creator<GeoJSONGeometry>() {
        @Override
        public GeoJSONGeometry createFromParcel(@NotNull Parcel source) {
            return new GeoJSONGeometry(source);
        }

        @Override
        public GeoJSONGeometry[] newArray(int size) {
            return new GeoJSONGeometry[size];
        }
    };
}
