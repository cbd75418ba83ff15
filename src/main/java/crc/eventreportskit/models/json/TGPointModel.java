/*
 * Holds a latitude, a longitude and a linear-reference value as doubles and moves them through
 * Parcels as a three-entry Bundle. TGLocationModel nests two of these inside its own Bundle, so
 * this CREATOR is what rebuilds its primary and secondary points.
 */
package crc.eventreportskit.models.json;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import org.jetbrains.annotations.NotNull;

public class TGPointModel implements Parcelable
{
    private static final String LATITUDE_KEY = "lat";
    private static final String LONGITUDE_KEY = "lon";
    private static final String LINEAR_REFERENCE_KEY = "linearReference";

    public static final Parcelable.Creator<TGPointModel> CREATOR = new Parcelable.Creator<TGPointModel>()
    {
        @Override public TGPointModel createFromParcel(@NotNull Parcel in)
        {
            return new TGPointModel(in);
        }

        @Override public TGPointModel[] newArray(int size)
        {
            return new TGPointModel[size];
        }
    };

    // private member variables
    private double m_lat;
    /**
     * All three fields are primitives that start at 0.0, so an unset point reads as 0.0, 0.0 with
     * a linear reference of 0.0 rather than as absent.
     */
    private double m_lon;
    private double m_linearReference;

    public TGPointModel() {}

    public double getLat()
    {
        return m_lat;
    }

    public void setLat(final double lat)
    {
        m_lat = lat;
    }

    public double getLon()
    {
        return m_lon;
    }

    public void setLon(final double lon)
    {
        m_lon = lon;
    }

    public double getLinearReference()
    {
        return m_linearReference;
    }

    public void setLinearReference(final double linearReference)
    {
        m_linearReference = linearReference;
    }

    private TGPointModel(@NotNull Parcel bundle)
    {
        // Looks values up by key, so the read order is independent of writeToParcel's order. A
        // missing key yields 0.0 from getDouble.
        Bundle data = bundle.readBundle(TGPointModel.class.getClassLoader());
        m_lat = data.getDouble(LATITUDE_KEY);
        m_lon = data.getDouble(LONGITUDE_KEY);
        m_linearReference = data.getDouble(LINEAR_REFERENCE_KEY);
    }

    @Override public int describeContents()
    {
        return 0;
    }

    @Override public void writeToParcel(@NotNull Parcel dest, int flags)
    {
        // Capacity 3 matches the three doubles stored under the key constants above.
        Bundle data = new Bundle(3);
        data.putDouble(LATITUDE_KEY, m_lat);
        data.putDouble(LONGITUDE_KEY, m_lon);
        data.putDouble(LINEAR_REFERENCE_KEY, m_linearReference);
        dest.writeBundle(data);
    }
}
