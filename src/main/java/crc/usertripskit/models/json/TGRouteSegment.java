/*
 * Describes a stretch of a road by route ID and start and end mile posts, as a bean with setters
 * and as a Parcelable. writeToParcel stores the three values in a Bundle under the JSON key names,
 * and the private constructor reads them back by those keys. Nothing here checks that the start
 * lies below the end or that the route ID is non-empty.
 */
package crc.usertripskit.models.json;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import org.jetbrains.annotations.NotNull;

/**
 A route segment given by a route ID and its beginning & end measure (mile post).
 */
public class TGRouteSegment implements Parcelable
{
    // JSON Keys
    private static final String ROUTE_ID_KEY = "routeId";
    private static final String ROUTE_START_MP_KEY = "startMP";
    private static final String ROUTE_END_MP_KEY = "endMP";


    // Fields
    @NotNull private String m_routeId = "";
    /**
     * Both mile posts default to 0.0, so an unset segment and one really at post 0 look the same.
     */
    private double m_startMP = 0.0;
    private double m_endMP = 0.0;


    public TGRouteSegment() {}


    // Accessors
    @NotNull public String getRouteId()
    {
        return m_routeId;
    }
    public void setRouteId(@NotNull String routeId)
    {
        m_routeId = routeId;
    }

    public double getStartMP()
    {
        return m_startMP;
    }
    public void setStartMP(double startMP)
    {
        m_startMP = startMP;
    }

    public double getEndMP()
    {
        return m_endMP;
    }
    public void setEndMP(double endMP)
    {
        m_endMP = endMP;
    }


    // Parcelable methods
    public static final Creator<TGRouteSegment> CREATOR = new Creator<TGRouteSegment>() {

        @Override public TGRouteSegment createFromParcel(@NotNull Parcel source)
        {
            return new TGRouteSegment(source);
        }

        @Override public TGRouteSegment[] newArray(int size)
        {
            return new TGRouteSegment[size];
        }
    };

    /**
     * Missing entries fall back to "" for the route ID and 0.0 for the mile posts, matching the
     * field defaults.
     */
    private TGRouteSegment(@NotNull Parcel source)
    {
        Bundle bundle = source.readBundle(TGRouteSegment.class.getClassLoader());
        m_routeId = bundle.getString(ROUTE_ID_KEY, "");
        m_startMP = bundle.getDouble(ROUTE_START_MP_KEY, 0.0);
        m_endMP = bundle.getDouble(ROUTE_END_MP_KEY, 0.0);
    }

    @Override public int describeContents()
    {
        return 0;
    }

    @Override public void writeToParcel(@NotNull Parcel dest, int flags)
    {
        // Sized for the three entries put below; keys must match those read in the Parcel
        // constructor.
        Bundle bundle = new Bundle(3);
        bundle.putString(ROUTE_ID_KEY, m_routeId);
        bundle.putDouble(ROUTE_START_MP_KEY, m_startMP);
        bundle.putDouble(ROUTE_END_MP_KEY, m_endMP);
        dest.writeBundle(bundle);
    }
}
