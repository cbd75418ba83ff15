/*
 * Stores one latitude and longitude pair as doubles. The pair can be converted to a maps LatLng,
 * and it is parceled through a Bundle with the keys "lat" and "lng". Both copy and the Parcel
 * round trip produce a separate instance holding the same two values.
 */
package crc.usertripskit.models.json;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

import org.jetbrains.annotations.NotNull;

public class GoogleLocation implements Parcelable
{
    private double m_lat = 0;
    private double m_lng = 0;

    public GoogleLocation() { }

    private GoogleLocation(@NotNull Parcel in)
    {
        Bundle bundle = in.readBundle(GoogleLocation.class.getClassLoader());
        m_lat = bundle.getDouble("lat", 0);
        m_lng = bundle.getDouble("lng", 0);
    }

    public double getLat()
    {
        return m_lat;
    }

    public void setLat(double value)
    {
        m_lat = value;
    }

    public double getLng()
    {
        return m_lng;
    }

    public void setLng(double value)
    {
        m_lng = value;
    }

    /**
     * LatLng clamps latitude to the range -90 to 90 and wraps longitude into the range -180 to
     * 180. For example, a stored lng of 190 gives -170 in the result, while the fields themselves
     * keep 190.
     */
    public LatLng asLatLng() {
        return new LatLng(getLat(), getLng());
    }

    @NotNull
    public GoogleLocation copy() {
        GoogleLocation copy = new GoogleLocation();
        // Java lets code inside the class reach another instance's private fields, so the copy is
        // filled without setters.
        copy.m_lat = m_lat;
        copy.m_lng = m_lng;
        return copy;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    public static final Creator<GoogleLocation> CREATOR
            = new Creator<GoogleLocation>()
    {
        public GoogleLocation createFromParcel(@NotNull Parcel in)
        {
            return new GoogleLocation(in);
        }

        public GoogleLocation[] newArray(int size)
        {
            return new GoogleLocation[size];
        }
    };

    @Override
    public void writeToParcel(@NotNull Parcel dest, int flags)
    {
        Bundle bundle = new Bundle(2);
        bundle.putDouble("lat", m_lat);
        bundle.putDouble("lng", m_lng);
        dest.writeBundle(bundle);
    }
}
