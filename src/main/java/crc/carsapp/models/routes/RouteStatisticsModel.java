/*
 * Carries per-route statistics (classification, name override and total count) with the RouteKey
 * that names the route, sorts by route designator, and passes through a Parcel as a Bundle. The
 * designator and fips are read from the held RouteKey rather than stored twice. @JsonIgnore keeps
 * those two derived getters out of Jackson output. Serialization nests the RouteKey as a
 * Parcelable inside the Bundle next to three int entries.
 */
package crc.carsapp.models.routes;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnore;

import crc.apikit.SortUtils;

import org.jetbrains.annotations.NotNull;

/**
 * Parcelable POJO for serializing route information.
 */
public class RouteStatisticsModel implements Comparable<RouteStatisticsModel>, Parcelable {

    private static final String ROUTE_STATISTICS_ROUTE_KEY_KEY = "routeKey";
    private static final String ROUTE_STATISTICS_ROUTE_CLASSIFICATION_KEY = "routeClassification";
    private static final String ROUTE_STATISTICS_ROUTE_NAME_OVERRIDE_KEY = "routeNameOverride";
    private static final String ROUTE_STATISTICS_ROUTE_TOTAL_COUNT_KEY = "totalCount";

    /**
     * Set through setRouteKey or the Parcel constructor. getRouteDesignator, getFips and compareTo
     * all dereference it.
     */
    @NotNull
    private RouteKey m_routeKey;

    private int m_routeClassification;

    private int m_routeNameOverride;

    /**
     * Like the other int fields, this is 0 when never set or when absent from a read Parcel.
     */
    private int m_totalCount;

    public RouteStatisticsModel() {
    }

    /**
     * <p>Comparison implementation for sorting by route designator.
     *
     * @param another the model object to be compared.
     * @return the result of comparing the route designators of <i>this</i> and <i>another</i>.
     */
    @Override
    public int compareTo(@NotNull RouteStatisticsModel another) {
        // Only the two designators are passed in, so fips, classification and counts take no part
        // in the ordering.
        return SortUtils.routeDesignatorComparison(getRouteDesignator(), another.getRouteDesignator());
    }

    @NotNull
    public RouteKey getRouteKey() {
        return m_routeKey;
    }

    public void setRouteKey(@NotNull RouteKey routeKey) {
        m_routeKey = routeKey;
    }

    public int getRouteClassification() {
        return m_routeClassification;
    }

    public void setRouteClassification(int routeClassification) {
        m_routeClassification = routeClassification;
    }

    public int getRouteNameOverride() {
        return m_routeNameOverride;
    }

    public void setRouteNameOverride(int routeNameOverride) {
        m_routeNameOverride = routeNameOverride;
    }

    public int getTotalCount() {
        return m_totalCount;
    }

    public void setTotalCount(int totalCount) {
        m_totalCount = totalCount;
    }

    @JsonIgnore
    @NotNull
    public String getRouteDesignator() {
        // Returns an empty string when the key holds no designator, because
        // RouteKey.getRouteDesignator substitutes one for null.
        return m_routeKey.getRouteDesignator();
    }

    @JsonIgnore
    public int getFips() {
        return m_routeKey.getFips();
    }

    //////////////////////////////
    // Parcelable
    //////////////////////////////

    @SuppressWarnings("unused")
    public static final Creator<RouteStatisticsModel> CREATOR = new Creator<RouteStatisticsModel>() {

        @NotNull
        @Override
        public RouteStatisticsModel createFromParcel(@NotNull final Parcel source) {
            return new RouteStatisticsModel(source);
        }

        @Override
        public RouteStatisticsModel[] newArray(final int size) {
            return new RouteStatisticsModel[size];
        }
    };

    private RouteStatisticsModel(@NotNull final Parcel source) {
        // The Bundle uses this class loader to create the nested RouteKey. Ints missing from the
        // Bundle read as 0.
        final Bundle bundle = source.readBundle(RouteStatisticsModel.class.getClassLoader());

        m_routeKey = bundle.getParcelable(ROUTE_STATISTICS_ROUTE_KEY_KEY);
        m_routeClassification = bundle.getInt(ROUTE_STATISTICS_ROUTE_CLASSIFICATION_KEY);
        m_routeNameOverride = bundle.getInt(ROUTE_STATISTICS_ROUTE_NAME_OVERRIDE_KEY);
        m_totalCount = bundle.getInt(ROUTE_STATISTICS_ROUTE_TOTAL_COUNT_KEY);
    }

    @Override
    public void writeToParcel(@NotNull final Parcel dest, final int flags) {
        // The constructor argument is only an initial capacity. The Bundle grows to hold all four
        // entries.
        final Bundle bundle = new Bundle(3);

        bundle.putParcelable(ROUTE_STATISTICS_ROUTE_KEY_KEY, m_routeKey);
        bundle.putInt(ROUTE_STATISTICS_ROUTE_CLASSIFICATION_KEY, m_routeClassification);
        bundle.putInt(ROUTE_STATISTICS_ROUTE_NAME_OVERRIDE_KEY, m_routeNameOverride);
        bundle.putInt(ROUTE_STATISTICS_ROUTE_TOTAL_COUNT_KEY, m_totalCount);

        // All fields go out in one keyed Bundle, so the read side finds each field by name and not
        // by position.
        dest.writeBundle(bundle);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
