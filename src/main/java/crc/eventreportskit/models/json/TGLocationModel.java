/*
 * Holds one road location (a name, a FIPS code, ownership, route designator, direction and bearing
 * strings, and up to two TGPointModel points) and lets it travel as a Parcelable. writeToParcel
 * packs every field into one keyed Bundle. The private Parcel constructor, reached only through
 * CREATOR, unpacks the same keys, so both sides must use the same key constants. The nested points
 * are Parcelables stored inside that Bundle, which is why reading passes this class's class
 * loader. The public no-argument constructor and the setters serve code that builds the object
 * field by field.
 */
package crc.eventreportskit.models.json;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TGLocationModel implements Parcelable
{
    /**
     * Names of the Bundle entries. Each is used once on write and once on read, so renaming one
     * changes only the inner layout and both sides stay in step.
     */
    private static final String LOCATION_NAME_KEY = "locationName";
    private static final String FIPS_CODE_KEY = "fipsCode";
    private static final String LINK_OWNERSHIP_KEY = "linkOwnership";
    private static final String ROUTE_DESIGNATOR_KEY = "routeDesignator";
    private static final String PRIMARY_POINT_KEY = "primaryPoint";
    private static final String SECONDARY_POINT_KEY = "secondaryPoint";
    private static final String LINK_DIRECTION_KEY = "linkDirection";
    private static final String ROUTE_POSITIVE_BEARING_KEY = "routePositiveBearing";

    /**
     * Android looks this field up by name when unparceling. createFromParcel delegates to the
     * private Parcel constructor, and newArray supplies typed arrays.
     */
    public static final Creator<TGLocationModel> CREATOR = new Creator<TGLocationModel>()
    {
        @Override public TGLocationModel createFromParcel(@NotNull Parcel in)
        {
            return new TGLocationModel(in);
        }

        @Override public TGLocationModel[] newArray(int size)
        {
            return new TGLocationModel[size];
        }
    };

    // private member variables
    @Nullable private String m_locationName;
    /**
     * Primitive, so it reads as 0 until set and is never null, unlike the other fields.
     */
    private int              m_fipsCode;
    @Nullable private String m_linkOwnership;
    @Nullable private String m_routeDesignator;
    /**
     * Either point may be null, and a null is stored in the Bundle and read back as null.
     */
    @Nullable private TGPointModel m_primaryPoint;
    @Nullable private TGPointModel m_secondaryPoint;
    @Nullable private String m_linkDirection;
    @Nullable private String m_routePositiveBearing;

    public TGLocationModel() {}

    @Nullable public String getLocationName()
    {
        return m_locationName;
    }

    public void setLocationName(@Nullable final String locationName)
    {
        m_locationName = locationName;
    }

    public int getFipsCode()
    {
        return m_fipsCode;
    }

    public void setFipsCode(final int fipsCode)
    {
        m_fipsCode = fipsCode;
    }

    @Nullable public String getLinkOwnership()
    {
        return m_linkOwnership;
    }

    public void setLinkOwnership(@Nullable final String linkOwnership)
    {
        m_linkOwnership = linkOwnership;
    }

    @Nullable public String getRouteDesignator()
    {
        return m_routeDesignator;
    }

    public void setRouteDesignator(@Nullable final String routeDesignator)
    {
        m_routeDesignator = routeDesignator;
    }

    @Nullable public TGPointModel getPrimaryPoint()
    {
        return m_primaryPoint;
    }

    public void setPrimaryPoint(@Nullable TGPointModel primaryPoint)
    {
        m_primaryPoint = primaryPoint;
    }

    @Nullable public TGPointModel getSecondaryPoint()
    {
        return m_secondaryPoint;
    }

    public void setSecondaryPoint(@Nullable TGPointModel secondaryPoint)
    {
        m_secondaryPoint = secondaryPoint;
    }

    @Nullable public String getLinkDirection()
    {
        return m_linkDirection;
    }

    public void setLinkDirection(@Nullable final String linkDirection)
    {
        m_linkDirection = linkDirection;
    }

    @Nullable public String getRoutePositiveBearing()
    {
        return m_routePositiveBearing;
    }

    public void setRoutePositiveBearing(@Nullable final String routePositiveBearing)
    {
        m_routePositiveBearing = routePositiveBearing;
    }

    private TGLocationModel(@NotNull Parcel bundle)
    {
        // The class loader lets the Bundle resolve TGPointModel when the nested points are
        // unmarshalled. Keyed lookups mean the read order need not match the write order. A
        // missing string or point entry yields null, and a missing FIPS entry yields 0.
        Bundle data = bundle.readBundle(TGLocationModel.class.getClassLoader());
        m_locationName = data.getString(LOCATION_NAME_KEY);
        m_fipsCode = data.getInt(FIPS_CODE_KEY);
        m_linkOwnership = data.getString(LINK_OWNERSHIP_KEY);
        m_routeDesignator = data.getString(ROUTE_DESIGNATOR_KEY);
        m_primaryPoint = data.getParcelable(PRIMARY_POINT_KEY);
        m_secondaryPoint = data.getParcelable(SECONDARY_POINT_KEY);
        m_linkDirection = data.getString(LINK_DIRECTION_KEY);
        m_routePositiveBearing = data.getString(ROUTE_POSITIVE_BEARING_KEY);
    }

    @Override public int describeContents()
    {
        return 0;
    }

    @Override public void writeToParcel(@NotNull Parcel dest, int flags)
    {
        // Initial capacity 8 matches the eight entries put below, and the whole object is written
        // as one Bundle.
        Bundle data = new Bundle(8);
        data.putString(LOCATION_NAME_KEY, m_locationName);
        data.putInt(FIPS_CODE_KEY, m_fipsCode);
        data.putString(LINK_OWNERSHIP_KEY, m_linkOwnership);
        data.putString(ROUTE_DESIGNATOR_KEY, m_routeDesignator);
        data.putParcelable(PRIMARY_POINT_KEY, m_primaryPoint);
        data.putParcelable(SECONDARY_POINT_KEY, m_secondaryPoint);
        data.putString(LINK_DIRECTION_KEY, m_linkDirection);
        data.putString(ROUTE_POSITIVE_BEARING_KEY, m_routePositiveBearing);
        dest.writeBundle(data);
    }
}
