/*
 * Identifies a route by a numeric fips paired with a route designator, and carries the pair
 * through a Parcel inside a Bundle keyed by name. Both fields start unset, fips at 0 and the
 * designator as null, and getRouteDesignator() reports the null designator as an empty string.
 */
package crc.carsapp.models.routes;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * POD for route key -- it is contained in the {@link RouteStatisticsModel}
 * Contains a database ID (fips) a route designator unique to that fips.
 *
 */
public class RouteKey implements Parcelable {

    private static final String ROUTE_KEY_FIPS_KEY = "fips";
    private static final String ROUTE_KEY_ROUTE_DESIGNATOR_KEY = "routeDesignator";

    @Nullable
    private String m_routeDesignator;
    private int m_fips;

    public RouteKey() {
    }

    @NotNull
    public String getRouteDesignator() {
        // The designator is null only before setRouteDesignator is called, or after reading a
        // Parcel whose Bundle lacked the designator key.
        return m_routeDesignator == null ? "" : m_routeDesignator;
    }

    public void setRouteDesignator(@NotNull String routeDesignator) {
        m_routeDesignator = routeDesignator;
    }

    public int getFips() {
        return m_fips;
    }

    public void setFips(int fips) {
        m_fips = fips;
    }

    //////////////////////////////
    // Parcelable
    //////////////////////////////

    @SuppressWarnings("unused")
    public static final Creator<RouteKey> CREATOR = new Creator<RouteKey>() {

        @NotNull
        @Override
        public RouteKey createFromParcel(@NotNull final Parcel source) {
            return new RouteKey(source);
        }

        @Override
        public RouteKey[] newArray(final int size) {
            return new RouteKey[size];
        }
    };

    private RouteKey(@NotNull final Parcel source) {
        // Fields are read by key, so their order need not match writeToParcel. A missing fips key
        // yields 0.
        final Bundle bundle = source.readBundle(RouteKey.class.getClassLoader());

        m_fips = bundle.getInt(ROUTE_KEY_FIPS_KEY);
        m_routeDesignator = bundle.getString(ROUTE_KEY_ROUTE_DESIGNATOR_KEY);
    }

    @Override
    public void writeToParcel(@NotNull final Parcel dest, final int flags) {
        // 2 is an initial capacity that matches the two entries stored below.
        final Bundle bundle = new Bundle(2);

        bundle.putInt(ROUTE_KEY_FIPS_KEY, m_fips);
        bundle.putString(ROUTE_KEY_ROUTE_DESIGNATOR_KEY, m_routeDesignator);

        dest.writeBundle(bundle);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
