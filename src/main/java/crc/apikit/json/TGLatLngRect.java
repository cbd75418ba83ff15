/*
 * Stores an axis-aligned latitude/longitude box as four doubles. It converts to and from Google
 * Maps LatLngBounds and travels through parcels as a keyed Bundle. Building from LatLngBounds
 * takes the minimums from the southwest corner and the maximums from the northeast corner, and
 * asLatLngBounds rebuilds those corners the same way. writeToParcel and the private Parcel
 * constructor share four keys, and CREATOR sends reading through that constructor.
 */
package crc.apikit.json;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import org.jetbrains.annotations.NotNull;

/**
 * Latitude Longitude Rectangle
 */

public class TGLatLngRect implements Parcelable {
    /**
     * With the no-arg constructor, all four fields start at 0.0.
     */
    private double  m_minLon;
    private double  m_minLat;
    private double  m_maxLon;
    private double  m_maxLat;

    private static final String MIN_LONGITUDE_KEY   = "minLon";
    private static final String MIN_LATITUDE_KEY    = "minLat";
    private static final String MAX_LONGITUDE_KEY   = "maxLon";
    private static final String MAX_LATITUDE_KEY    = "maxLat";

    public TGLatLngRect() {
    }

    /**
     * For example, southwest (10, 20) and northeast (30, 40) give minLat 10, minLon 20, maxLat 30
     * and maxLon 40.
     */
    public TGLatLngRect(@NotNull final LatLngBounds latLngBounds) {
        m_minLon = latLngBounds.southwest.longitude;
        m_minLat = latLngBounds.southwest.latitude;
        m_maxLon = latLngBounds.northeast.longitude;
        m_maxLat = latLngBounds.northeast.latitude;
    }

    public double getMinLon() {
        return m_minLon;
    }
    public void setMinLon(double minLon) {
        this.m_minLon = minLon;
    }

    public double getMinLat() {
        return m_minLat;
    }
    public void setMinLat(double minLat) {
        this.m_minLat = minLat;
    }

    public double getMaxLon() {
        return m_maxLon;
    }
    public void setMaxLon(double maxLon) {
        this.m_maxLon = maxLon;
    }

    public double getMaxLat() {
        return m_maxLat;
    }
    public void setMaxLat(double maxLat) {
        this.m_maxLat = maxLat;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    private TGLatLngRect(@NotNull final Parcel in) {
        // Any key missing from the Bundle reads as 0.0, the same value as a field that was never
        // set.
        Bundle b = in.readBundle(TGLatLngRect.class.getClassLoader());

        //  Grab the key value pairs
        m_minLon = b.getDouble(MIN_LONGITUDE_KEY, 0.0);
        m_minLat = b.getDouble(MIN_LATITUDE_KEY, 0.0);
        m_maxLon = b.getDouble(MAX_LONGITUDE_KEY, 0.0);
        m_maxLat = b.getDouble(MAX_LATITUDE_KEY, 0.0);
    }

    /**
     * LatLng takes latitude first, so each corner pairs a lat field with a lon field in that
     * order. With the example above, this gives southwest (10, 20) again.
     */
    public LatLngBounds asLatLngBounds() {
        LatLng  southWest = new LatLng(m_minLat, m_minLon);
        LatLng  northEast = new LatLng(m_maxLat, m_maxLon);

        return new LatLngBounds(southWest, northEast);
    }

    /**
     * Every field is a primitive double, so the copy shares no state with this instance.
     */
    public TGLatLngRect copy() {
        TGLatLngRect    latLngRect = new TGLatLngRect();

        latLngRect.m_minLon = m_minLon;
        latLngRect.m_minLat = m_minLat;
        latLngRect.m_maxLon = m_maxLon;
        latLngRect.m_maxLat = m_maxLat;

        return latLngRect;
    }

    @Override
    public void writeToParcel(@NotNull final Parcel parcel, int i) {
        // A capacity of 4 matches the four entries written below.
        final Bundle outBundle = new Bundle(4);
        outBundle.putDouble(MIN_LONGITUDE_KEY, m_minLon);
        outBundle.putDouble(MIN_LATITUDE_KEY, m_minLat);
        outBundle.putDouble(MAX_LONGITUDE_KEY, m_maxLon);
        outBundle.putDouble(MAX_LATITUDE_KEY, m_maxLat);
        parcel.writeBundle(outBundle);
    }

    public static final Parcelable.Creator<TGLatLngRect> CREATOR = new Parcelable.Creator<TGLatLngRect>() {
        @Override
        public TGLatLngRect createFromParcel(@NotNull final Parcel in) {
            return new TGLatLngRect(in);
        }

        @Override
        public TGLatLngRect[] newArray(int size) {
            return new TGLatLngRect[size];
        }
    };
}
