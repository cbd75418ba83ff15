/*
 * Holds a city and state pair and passes it between Android components as a Parcelable. Both
 * strings are written into a Bundle under private keys that the Parcel constructor reads back.
 * Both fields start empty, and a missing key on read also yields an empty string, so getCity and
 * getState return non-null values on the paths shown.
 */
package crc.publicaccountskit.models;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import org.jetbrains.annotations.NotNull;

public class PublicAccountPreferredLocation implements Parcelable
{
    private static final String PREFERRED_LOCATION_CITY_KEY = "city";
    private static final String PREFERRED_LOCATION_STATE_KEY = "state";

    @NotNull
    private String m_city;
    @NotNull
    private String m_state;

    /**
     * Android calls this creator to unmarshal an instance, and it hands the work to the private
     * Parcel constructor.
     */
    public static final Creator<PublicAccountPreferredLocation> CREATOR = new Creator<PublicAccountPreferredLocation>()
    {
        @Override
        public PublicAccountPreferredLocation createFromParcel(@NotNull Parcel source)
        {
            return new PublicAccountPreferredLocation(source);
        }

        @Override
        public PublicAccountPreferredLocation[] newArray(int size)
        {
            return new PublicAccountPreferredLocation[size];
        }
    };

    public PublicAccountPreferredLocation()
    {
        m_city = "";
        m_state = "";
    }

    private PublicAccountPreferredLocation(@NotNull Parcel source)
    {
        Bundle sourceBundle = source.readBundle(PublicAccountPreferredLocation.class.getClassLoader());

        m_city = sourceBundle.getString(PREFERRED_LOCATION_CITY_KEY, "");
        m_state = sourceBundle.getString(PREFERRED_LOCATION_STATE_KEY, "");
    }

    @NotNull
    public String getCity()
    {
        return m_city;
    }

    public void setCity(@NotNull final String value)
    {
        m_city = value;
    }

    @NotNull
    public String getState()
    {
        return m_state;
    }

    public void setState(@NotNull final String value)
    {
        m_state = value;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(@NotNull Parcel dest, int flags)
    {
        // The capacity of 2 matches the two entries, and the Parcel constructor must read the same
        // two keys.
        Bundle bundle = new Bundle(2);

        bundle.putString(PREFERRED_LOCATION_CITY_KEY, m_city);
        bundle.putString(PREFERRED_LOCATION_STATE_KEY, m_state);

        dest.writeBundle(bundle);
    }
}
