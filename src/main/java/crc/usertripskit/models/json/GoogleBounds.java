/*
 * Holds a rectangle as two GoogleLocation corners, southwest and northeast, and converts it to a
 * maps LatLngBounds. For parceling, each corner is stored as a nested Parcelable in one Bundle
 * under the keys "southwest" and "northeast". The private constructor reads both corners back
 * using this class's loader, so the nested GoogleLocation objects can be recreated.
 */
package crc.usertripskit.models.json;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLngBounds;

import org.jetbrains.annotations.NotNull;

public class GoogleBounds implements Parcelable
{
    /**
     * Both corners start at latitude 0 and longitude 0, so a fresh instance converts to a
     * zero-size box at that point.
     */
    @NotNull
    private GoogleLocation m_southwest = new GoogleLocation();
    @NotNull
    private GoogleLocation m_northeast = new GoogleLocation();

    public GoogleBounds() { }

    private GoogleBounds(@NotNull Parcel in)
    {
        Bundle bundle = in.readBundle(GoogleBounds.class.getClassLoader());
        m_southwest = bundle.getParcelable("southwest");
        m_northeast = bundle.getParcelable("northeast");
    }

    @NotNull
    public GoogleLocation getSouthwest()
    {
        return m_southwest;
    }

    public void setSouthwest(@NotNull GoogleLocation southwest)
    {
        m_southwest = southwest;
    }

    @NotNull
    public GoogleLocation getNortheast()
    {
        return m_northeast;
    }

    public void setNortheast(@NotNull GoogleLocation northeast)
    {
        m_northeast = northeast;
    }

    /**
     * LatLngBounds throws IllegalArgumentException when the southwest latitude is greater than the
     * northeast latitude, so the two corners must not be swapped.
     */
    public LatLngBounds asLatLngBounds() {
        return new LatLngBounds(getSouthwest().asLatLng(), getNortheast().asLatLng());
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    public static final Parcelable.Creator<GoogleBounds> CREATOR
            = new Parcelable.Creator<GoogleBounds>()
    {
        public GoogleBounds createFromParcel(@NotNull Parcel in)
        {
            return new GoogleBounds(in);
        }

        public GoogleBounds[] newArray(int size)
        {
            return new GoogleBounds[size];
        }
    };

    @Override
    public void writeToParcel(@NotNull Parcel dest, int flags)
    {
        Bundle bundle = new Bundle(2);
        bundle.putParcelable("southwest", m_southwest);
        bundle.putParcelable("northeast", m_northeast);
        dest.writeBundle(bundle);
    }
}
