/*
 * Models one static content entry: text fields, an icon name, a linear reference, info sections
 * and a GeoJSON geometry. setGeometry derives m_latLng from a Point geometry. Other types leave
 * the earlier coordinate in place, which is (0,0) after construction. compareTo orders items by
 * route designator and then by linear reference; the collection relies on this when it sorts.
 * Parceling writes all eight values to a Bundle, including the derived coordinate, so it comes
 * back without being recomputed.
 */
package crc.carsapp.modules.staticContent.models;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.google.android.gms.maps.model.LatLng;

import crc.apikit.SortUtils;
import crc.apikit.json.TGGeometry;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class StaticContentItem implements Comparable<StaticContentItem>, Parcelable {

    /**
     * These keys name the Bundle entries in writeToParcel and in the Parcel constructor, so both
     * must use the same strings.
     */
    private static final String STATIC_CONTENT_ITEM_ID_KEY = "id";
    private static final String STATIC_CONTENT_ITEM_GEOMETRY_KEY = "geometry";
    private static final String STATIC_CONTENT_ITEM_TITLE_KEY = "title";
    private static final String STATIC_CONTENT_ITEM_ROUTE_DESIGNATOR_KEY = "routeDesignator";
    private static final String STATIC_CONTENT_ITEM_ICON_NAME_KEY = "iconName";
    private static final String STATIC_CONTENT_ITEM_LINEAR_REFERENCE_KEY = "linearReference";
    private static final String STATIC_CONTENT_ITEM_INFO_SECTIONS_KEY = "info";
    private static final String STATIC_CONTENT_ITEM_LAT_LNG_KEY = "latLng";

    @NotNull
    private String m_id;
    @Nullable
    private String m_title;
    @Nullable
    private String m_routeDesignator;
    @Nullable
    private String m_iconName;
    /**
     * Defaults to 0.0 when never set, and serves as the tie-breaker in compareTo.
     */
    private double m_linearReference;
    @NotNull
    private ArrayList<StaticContentItemInfoSection> m_infoSections;
    @Nullable
    private TGGeometry m_geometry;
    @NotNull
    private LatLng m_latLng;

    /**
     * Title, route designator, icon name and geometry start as null, and the coordinate starts at
     * (0,0).
     */
    public StaticContentItem() {
        m_id = "";
        m_infoSections = new ArrayList<>();
        m_latLng = new LatLng(0.0d, 0.0d);
    }

    /**
     * Restores m_latLng directly from the Bundle rather than calling determinePrimaryCoordinate.
     */
    private StaticContentItem(@NotNull Parcel in) {
        Bundle bundle = in.readBundle(StaticContentItem.class.getClassLoader());
        m_id = bundle.getString(STATIC_CONTENT_ITEM_ID_KEY, "");
        m_geometry = bundle.getParcelable(STATIC_CONTENT_ITEM_GEOMETRY_KEY);
        m_title = bundle.getString(STATIC_CONTENT_ITEM_TITLE_KEY);
        m_routeDesignator = bundle.getString(STATIC_CONTENT_ITEM_ROUTE_DESIGNATOR_KEY);
        m_iconName = bundle.getString(STATIC_CONTENT_ITEM_ICON_NAME_KEY);
        m_linearReference = bundle.getDouble(STATIC_CONTENT_ITEM_LINEAR_REFERENCE_KEY);
        m_infoSections = bundle.getParcelableArrayList(STATIC_CONTENT_ITEM_INFO_SECTIONS_KEY);
        m_latLng = bundle.getParcelable(STATIC_CONTENT_ITEM_LAT_LNG_KEY);
    }

    /**
     * The linear reference decides only when the route designator comparison returns 0. Two items
     * on the same route are ordered by linearReferenceComparator on their references, for example
     * 3.0 against 12.5.
     */
    @Override
    public int compareTo(@NotNull StaticContentItem other) {
        int order = SortUtils.routeDesignatorComparison(m_routeDesignator, other.m_routeDesignator);
        if (order == 0) {
            order = SortUtils.linearReferenceComparator(m_linearReference, other.m_linearReference);
        }
        return order;
    }

    @NotNull
    public String getId() {
        return m_id;
    }

    public void setId(@NotNull String id) {
        m_id = id;
    }

    @Nullable
    public String getTitle() {
        return m_title;
    }

    public void setTitle(@Nullable String title) {
        m_title = title;
    }

    @Nullable
    public String getRouteDesignator() {
        return m_routeDesignator;
    }

    public void setRouteDesignator(@Nullable String routeDesignator) {
        m_routeDesignator = routeDesignator;
    }

    @Nullable
    public String getIconName() {
        return m_iconName;
    }

    public void setIconName(@Nullable String iconName) {
        m_iconName = iconName;
    }

    public double getLinearReference() {
        return m_linearReference;
    }

    public void setLinearReference(double linearReference) {
        m_linearReference = linearReference;
    }

    /**
     * Binds the JSON key "info" to these sections.
     */
    @JsonProperty("info")
    @NotNull
    public ArrayList<StaticContentItemInfoSection> getInfoSections() {
        return m_infoSections;
    }

    public void setInfoSections(ArrayList<StaticContentItemInfoSection> infoSection) {
        m_infoSections = infoSection;
    }

    @Nullable
    public TGGeometry getGeometry() {
        return m_geometry;
    }

    /**
     * Recomputes the coordinate on every call. Passing null or a non-Point geometry keeps the
     * previous m_latLng.
     */
    public void setGeometry(@Nullable TGGeometry geometry) {
        m_geometry = geometry;
        determinePrimaryCoordinate();
    }

    @JsonIgnore
    @NotNull
    public LatLng getLatLng() {
        return m_latLng;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The capacity of 8 matches the eight entries put below.
        Bundle bundle = new Bundle(8);
        bundle.putString(STATIC_CONTENT_ITEM_ID_KEY, m_id);
        bundle.putParcelable(STATIC_CONTENT_ITEM_GEOMETRY_KEY, m_geometry);
        bundle.putString(STATIC_CONTENT_ITEM_TITLE_KEY, m_title);
        bundle.putString(STATIC_CONTENT_ITEM_ROUTE_DESIGNATOR_KEY, m_routeDesignator);
        bundle.putString(STATIC_CONTENT_ITEM_ICON_NAME_KEY, m_iconName);
        bundle.putDouble(STATIC_CONTENT_ITEM_LINEAR_REFERENCE_KEY, m_linearReference);
        bundle.putParcelableArrayList(STATIC_CONTENT_ITEM_INFO_SECTIONS_KEY, m_infoSections);
        bundle.putParcelable(STATIC_CONTENT_ITEM_LAT_LNG_KEY, m_latLng);

        out.writeBundle(bundle);
    }

    public static final Creator<StaticContentItem> CREATOR = new Creator<StaticContentItem>() {
        public StaticContentItem createFromParcel(@NotNull Parcel in) {
            return new StaticContentItem(in);
        }

        public StaticContentItem[] newArray(int size) {
            return new StaticContentItem[size];
        }
    };

    // GeoJSON points store coordinates as [lng, lat]
    private void determinePrimaryCoordinate() {
        // Only a Point gives a single coordinate pair to use; any other type changes nothing.
        if (m_geometry != null && "Point".equals(m_geometry.getType())) {
            ArrayNode coordinates = m_geometry.getCoordinates();
            JsonNode lat = coordinates.get(1);
            JsonNode lng = coordinates.get(0);
            // asDouble returns its argument when a node can't be read as a number. A non-numeric
            // pair therefore gives latitude 1 and longitude 0.
            m_latLng = new LatLng(lat.asDouble(1), lng.asDouble(0));
        }
    }
}
