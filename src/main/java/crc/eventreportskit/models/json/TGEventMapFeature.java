/*
 * Models one event feature for a map: identifiers, bounds, priority, start time, tooltip, detours,
 * a display representation and a geometry converted from its raw form. setGeometry turns a
 * TGGeometry into a GeoJSONGeometry through GeoJSONGeometryFactory and keeps only the converted
 * result. getComputedGeometry exposes that result, and Jackson ignores it. For Parcels,
 * writeToParcel puts all nine values into one Bundle, nesting the Parcelable ones. The private
 * constructor reached via CREATOR reads them back by the same keys, relying on the class loader
 * given to readBundle to find each nested CREATOR.
 */
package crc.eventreportskit.models.json;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnore;

import crc.apikit.CrcLogger;
import crc.apikit.geometries.GeoJSONGeometry;
import crc.apikit.geometries.GeoJSONGeometryFactory;
import crc.apikit.json.TGGeometry;
import crc.apikit.json.TGLatLngRect;
import crc.eventreportskit.models.DetourInfo;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TGEventMapFeature implements Parcelable {

    // *********** Private Members ***********


    private static final String LOG_TAG = "TGEventMapFeature";

    /**
     * These Bundle keys are shared by writeToParcel and the Parcel constructor; each must be
     * unique and identical on both sides, or its field is lost on unparcelling.
     */
    private static final String EVENT_MAP_FEATURE_ID_KEY = "id";
    private static final String EVENT_MAP_FEATURE_KEY_KEY = "key";
    private static final String EVENT_MAP_FEATURE_PRIORITY_KEY = "priority";
    private static final String EVENT_MAP_FEATURE_BOUNDS_KEY = "bounds";
    private static final String EVENT_MAP_FEATURE_GEOMETRY_KEY = "geometry";
    private static final String EVENT_MAP_FEATURE_REPRESENTATION_KEY = "representation";
    private static final String EVENT_MAP_FEATURE_TOOLTIP_KEY = "tooltip";
    private static final String EVENT_MAP_FEATURE_DETOURS_KEY = "detours";
    private static final String EVENT_MAP_FEATURE_START_TIME_KEY = "startTime";



    @NotNull
    private TGLatLngRect m_bounds = new TGLatLngRect();
    @NotNull
    private String m_id = "";
    @NotNull
    private String m_key = "";
    /**
     * Null means no detour list; the Bundle stores and returns null as is, so that absence
     * survives a Parcel round trip.
     */
    @Nullable
    private ArrayList<DetourInfo> m_detours;
    @NotNull
    private TGEventRepresentation m_evenRepresentation = new TGEventRepresentation();
    /**
     * Defaults to 5 for a fresh instance; unparcelled instances take the written value instead,
     * since writeToParcel always stores the priority.
     */
    private int m_priority = 5;

    /**
     * Set only by setGeometry or by unparcelling, so it stays null until a conversion succeeds.
     */
    @Nullable
    private GeoJSONGeometry m_geoJSONGeometry;

    @NotNull
    private TGDateWithUTCOffset m_startTime = new TGDateWithUTCOffset();
    @NotNull
    private String m_tooltip = "";


    // *************** Construction ****************


    public TGEventMapFeature() {}


    // *************** Public Interface ****************


    @NotNull
    public String getId() {
        return m_id;
    }

    public void setId(@NotNull String id) {
        m_id = id;
    }

    @NotNull
    public String getKey() {
        return m_key;
    }

    public void setKey(@NotNull String key) {
        m_key = key;
    }

    @NotNull
    public TGLatLngRect getBounds() {
        return m_bounds;
    }

    public void setBounds(@NotNull TGLatLngRect bounds) {
        m_bounds = bounds;
    }

    /**
     * Converts the raw geometry when it is set. If the factory throws IllegalArgumentException,
     * only a warning is logged and the previously stored geometry (null at first) is kept. Other
     * exception types propagate to the caller.
     */
    public void setGeometry(@NotNull TGGeometry geometry) {
        try {
            m_geoJSONGeometry = GeoJSONGeometryFactory.createGeoJSONGeometryFromJSONObject(geometry);
        } catch (IllegalArgumentException e) {
            CrcLogger.LOG_WARNING(LOG_TAG, "No valid geometry could be created");
        }
    }

    @NotNull
    public TGEventRepresentation getRepresentation() {
        return m_evenRepresentation;
    }

    public void setRepresentation(@NotNull TGEventRepresentation eventRepresentation) {
        m_evenRepresentation = eventRepresentation;
    }

    @NotNull
    public String getTooltip() {
        return m_tooltip;
    }

    public void setTooltip(@NotNull String tooltip) {
        m_tooltip = tooltip;
    }

    @SuppressWarnings("unchecked")
    @Nullable
    public ArrayList<DetourInfo> getDetours() {
        return m_detours;
    }

    public void setDetours(@Nullable ArrayList<DetourInfo> detours) {
        m_detours = detours;
    }

    public int getPriority() {
        return m_priority;
    }

    public void setPriority(int priority) {
        m_priority = priority;
    }

    @NotNull
    public TGDateWithUTCOffset getStartTime() {
        return m_startTime;
    }

    public void setStartTime(@NotNull TGDateWithUTCOffset startTime) {
        m_startTime = startTime;
    }

    @Nullable
    @JsonIgnore
    public GeoJSONGeometry getComputedGeometry() {
        return m_geoJSONGeometry;
    }


    // *************** Methods Required For Parcelable ****************


    private TGEventMapFeature(@NotNull Parcel source){
        Bundle bundle = source.readBundle(TGEventMapFeature.class.getClassLoader());

        m_id = bundle.getString(EVENT_MAP_FEATURE_ID_KEY, "");
        m_key = bundle.getString(EVENT_MAP_FEATURE_KEY_KEY, "");
        // getParcelable relies on the loader given to readBundle to rebuild TGLatLngRect,
        // GeoJSONGeometry, TGEventRepresentation and TGDateWithUTCOffset through their own
        // CREATORs.
        m_bounds = bundle.getParcelable(EVENT_MAP_FEATURE_BOUNDS_KEY);
        m_geoJSONGeometry = bundle.getParcelable(EVENT_MAP_FEATURE_GEOMETRY_KEY);
        m_evenRepresentation = bundle.getParcelable(EVENT_MAP_FEATURE_REPRESENTATION_KEY);
        m_tooltip = bundle.getString(EVENT_MAP_FEATURE_TOOLTIP_KEY, "");
        // The detour list comes back as an ArrayList of DetourInfo, or as null if null was
        // written.
        m_detours = bundle.getParcelableArrayList(EVENT_MAP_FEATURE_DETOURS_KEY);
        m_priority = bundle.getInt(EVENT_MAP_FEATURE_PRIORITY_KEY);
        m_startTime = bundle.getParcelable(EVENT_MAP_FEATURE_START_TIME_KEY);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NotNull Parcel dest, int flags) {
        // The 9 matches the count of puts below and is only a capacity hint.
        Bundle bundle = new Bundle(9);

        bundle.putString(EVENT_MAP_FEATURE_ID_KEY, m_id);
        bundle.putString(EVENT_MAP_FEATURE_KEY_KEY, m_key);
        bundle.putParcelable(EVENT_MAP_FEATURE_BOUNDS_KEY, m_bounds);
        // putParcelable accepts null, so a feature without a computed geometry is written as null
        // and reads back as null.
        bundle.putParcelable(EVENT_MAP_FEATURE_GEOMETRY_KEY, m_geoJSONGeometry);
        bundle.putParcelable(EVENT_MAP_FEATURE_REPRESENTATION_KEY, m_evenRepresentation);
        bundle.putString(EVENT_MAP_FEATURE_TOOLTIP_KEY, m_tooltip);
        bundle.putParcelableArrayList(EVENT_MAP_FEATURE_DETOURS_KEY, m_detours);
        bundle.putInt(EVENT_MAP_FEATURE_PRIORITY_KEY, m_priority);
        bundle.putParcelable(EVENT_MAP_FEATURE_START_TIME_KEY, m_startTime);

        dest.writeBundle(bundle);
    }

    public static final Parcelable.Creator<TGEventMapFeature> CREATOR = new Parcelable.Creator<TGEventMapFeature>() {
        @Override
        public TGEventMapFeature createFromParcel(@NotNull Parcel source) {
            return new TGEventMapFeature(source);
        }

        @Override
        public TGEventMapFeature[] newArray(int size) {
            return new TGEventMapFeature[size];
        }
    };
}
