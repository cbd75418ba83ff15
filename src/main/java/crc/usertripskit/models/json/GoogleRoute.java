package crc.usertripskit.models.json;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GoogleRoute implements Parcelable
{
    @NotNull
    private String m_summary = "";
    @Nullable private ArrayList<GoogleTripLeg> m_legs;
    @NotNull
    double[] m_waypointOrder = new double[0];
    @NotNull
    GooglePolyline m_overviewPolyline = new GooglePolyline();
    @Nullable private GoogleBounds m_bounds;
    @Nullable private String m_copyrights;
    @Nullable private ArrayList<String> m_warnings;
    @Nullable private GoogleFare m_fare;

    public GoogleRoute() { }

    private GoogleRoute(@NotNull Parcel in)
    {
        // Only summary has a fallback value; every other getter on the Bundle returns null for a
        // key that is absent.
        Bundle bundle = in.readBundle(GoogleRoute.class.getClassLoader());
        m_summary = bundle.getString("summary", "");
        m_legs = bundle.getParcelableArrayList("legs");
        m_waypointOrder = bundle.getDoubleArray("waypoint_order");
        m_overviewPolyline = bundle.getParcelable("overview_polyline");
        m_bounds = bundle.getParcelable("bounds");
        m_copyrights = bundle.getString("copyrights");
        m_warnings = bundle.getStringArrayList("warnings");
        m_fare = bundle.getParcelable("fare");
    }

    @NotNull
    public String getSummary()
    {
        return m_summary;
    }

    public void setSummary(@NotNull String summary)
    {
        m_summary = summary;
    }

    /**
     * The JSON name "legs" differs from the Java accessor name, so this annotation ties the two
     * together.
     */
    @JsonProperty("legs")
    @Nullable
    public ArrayList<GoogleTripLeg> getTripLegs()
    {
        return m_legs;
    }

    public void setTripLegs(@NotNull ArrayList<GoogleTripLeg> tripLegs)
    {
        m_legs = tripLegs;
    }

    @JsonProperty("waypoint_order")
    public double[] getWaypointOrder()
    {
        return m_waypointOrder;
    }

    public void setWaypointOrder(@NotNull double[] waypointOrder)
    {
        m_waypointOrder = waypointOrder;
    }

    @JsonProperty("overview_polyline")
    @NotNull
    public GooglePolyline getOverviewPolyline()
    {
        return m_overviewPolyline;
    }

    public void setOverviewPolyline(@NotNull GooglePolyline polyline)
    {
        m_overviewPolyline = polyline;
    }

    public GoogleBounds getBounds() { return m_bounds; }

    public void setBounds(@NotNull GoogleBounds bounds) { m_bounds = bounds; }

    @Nullable
    public String getCopyrights() { return m_copyrights; }

    public void setCopyrights(@Nullable String value) { m_copyrights = value; }

    @Nullable
    public ArrayList<String> getWarnings() { return m_warnings; }

    public void setWarnings(@Nullable ArrayList<String> value) { m_warnings = value; }

    @Nullable
    public GoogleFare getFare() { return m_fare; }

    public void setFare(@Nullable GoogleFare value) { m_fare = value; }

    @Override
    public int describeContents()
    {
        return 0;
    }

    public static final Creator<GoogleRoute> CREATOR
            = new Creator<GoogleRoute>()
    {
        public GoogleRoute createFromParcel(@NotNull Parcel in)
        {
            return new GoogleRoute(in);
        }

        public GoogleRoute[] newArray(int size)
        {
            return new GoogleRoute[size];
        }
    };

    @Override
    public void writeToParcel(@NotNull Parcel dest, int flags)
    {
        // The capacity of 8 matches the eight entries put below.
        Bundle bundle = new Bundle(8);
        bundle.putString("summary", m_summary);
        // Bundle accepts null values, so the nullable fields are written as they are and come back
        // as null.
        bundle.putParcelableArrayList("legs", m_legs);
        bundle.putDoubleArray("waypoint_order", m_waypointOrder);
        bundle.putParcelable("overview_polyline", m_overviewPolyline);
        bundle.putParcelable("bounds", m_bounds);
        bundle.putString("copyrights", m_copyrights);
        bundle.putStringArrayList("warnings", m_warnings);
        bundle.putParcelable("fare", m_fare);
        dest.writeBundle(bundle);
    }
}
