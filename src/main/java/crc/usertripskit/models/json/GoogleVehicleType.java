/*
 * Holds a transit vehicle's name, type and icon strings, bound by Jackson through its getters and
 * setters and passed between components as a Parcelable. Parceling puts the three strings in a
 * Bundle under key constants borrowed from GoogleUserTrip, and the private constructor reads them
 * back by the same keys, falling back to "". copy gives callers a separate instance they can
 * change without touching the original.
 */
package crc.usertripskit.models.json;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import org.jetbrains.annotations.NotNull;

public class GoogleVehicleType implements Parcelable
{
    // Fields
    @NotNull private String m_name = "";
    @NotNull private String m_type = "";
    @NotNull private String m_icon = "";


    public GoogleVehicleType() {}


    // Accessors
    @NotNull public String getName()
    {
        return m_name;
    }
    public void setName(@NotNull String name)
    {
        m_name = name;
    }

    @NotNull public String getType()
    {
        return m_type;
    }
    public void setType(@NotNull String type)
    {
        m_type = type;
    }

    @NotNull public String getIcon()
    {
        return m_icon;
    }
    public void setIcon(@NotNull String icon)
    {
        m_icon = icon;
    }

    /**
     * Field values are copied straight across; since Strings are immutable, setting a field on the
     * copy never affects this object.
     */
    @NotNull public GoogleVehicleType copy()
    {
        GoogleVehicleType copy = new GoogleVehicleType();
        copy.m_name = m_name;
        copy.m_type = m_type;
        copy.m_icon = m_icon;

        return copy;
    }


    // Parcelable methods
    public static final Creator<GoogleVehicleType> CREATOR = new Creator<GoogleVehicleType>() {

        @Override public GoogleVehicleType createFromParcel(@NotNull Parcel source)
        {
            return new GoogleVehicleType(source);
        }

        @Override public GoogleVehicleType[] newArray(int size)
        {
            return new GoogleVehicleType[size];
        }
    };

    private GoogleVehicleType(@NotNull Parcel source)
    {
        // Any missing entry falls back to "", which keeps the @NotNull fields non-null after
        // unparceling.
        Bundle bundle = source.readBundle(GoogleVehicleType.class.getClassLoader());
        m_name = bundle.getString(GoogleUserTrip.GOOGLE_DIRECTIONS_NAME_KEY, "");
        m_type = bundle.getString(GoogleUserTrip.GOOGLE_DIRECTIONS_TYPE_KEY, "");
        m_icon = bundle.getString(GoogleUserTrip.GOOGLE_DIRECTIONS_ICON_KEY, "");
    }

    @Override public int describeContents()
    {
        return 0;
    }

    @Override public void writeToParcel(@NotNull Parcel dest, int flags)
    {
        Bundle bundle = new Bundle(3);
        bundle.putString(GoogleUserTrip.GOOGLE_DIRECTIONS_NAME_KEY, m_name);
        bundle.putString(GoogleUserTrip.GOOGLE_DIRECTIONS_TYPE_KEY, m_type);
        bundle.putString(GoogleUserTrip.GOOGLE_DIRECTIONS_ICON_KEY, m_icon);
        dest.writeBundle(bundle);
    }
}
