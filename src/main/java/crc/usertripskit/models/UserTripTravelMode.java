/*
 * Holds the settings for one way of travelling in a trip: an icon resource id, default and enabled
 * flags, a mode name, a display name, a destination limit and whether a departure time is needed.
 * Callers either fill it through the setters after the no-argument constructor, or get it rebuilt
 * from a Parcel through CREATOR. writeToParcel packs all seven fields into one Bundle under the
 * private string keys, and the private Parcel constructor reads that Bundle back. The writer and
 * the reader must therefore agree on every key and value type.
 */
package crc.usertripskit.models;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import org.jetbrains.annotations.NotNull;

public class UserTripTravelMode implements Parcelable
{
    /**
     * Upper-case mode identifiers for callers to use; no code in this class compares m_googleName
     * with them or limits it to these four values.
     */
    public static final String GOOGLE_TRANSIT_MODE = "TRANSIT";
    public static final String GOOGLE_WALKING_MODE = "WALKING";
    public static final String GOOGLE_DRIVING_MODE = "DRIVING";
    public static final String GOOGLE_BICYCLING_MODE = "BICYCLING";

    /**
     * Bundle keys shared by writeToParcel and the Parcel constructor; renaming a key on one side
     * only makes that field come back as its fallback default.
     */
    private static final String USER_TRIP_TRAVEL_MODE_ICON_RESOURCE_KEY = "iconResourceId";
    private static final String USER_TRIP_TRAVEL_MODE_IS_DEFAULT_KEY = "isDefault";
    private static final String USER_TRIP_TRAVEL_MODE_IS_ENABLED_KEY = "enabled";
    private static final String USER_TRIP_TRAVEL_MODE_GOOGLE_NAME_KEY = "googleName";
    private static final String USER_TRIP_TRAVEL_MODE_DISPLAY_NAME_KEY = "displayName";
    private static final String USER_TRIP_TRAVEL_MODE_MAX_DESTINATIONS_KEY = "maxDestinations";
    private static final String USER_TRIP_TRAVEL_MODE_REQUIRES_DEPARTURE_TIME_KEY = "requiresDepartureTime";

    /**
     * Zero means no icon resource has been set; the getter returns the int exactly as stored.
     */
    private int m_iconResourceId = 0;
    private boolean m_isDefault = false;
    private boolean m_enabled = false;
    @NotNull private String m_googleName = "";
    @NotNull private String m_displayName = "";
    private int m_maxDestinations = 0;
    private boolean m_requiresDepartureTime = false;

    public UserTripTravelMode() { }

    /**
     * Reads the single Bundle that writeToParcel wrote, passing this class's loader so the Bundle
     * can be unpacked. For a missing key, enabled and requiresDepartureTime fall back to true, and
     * the other fields fall back to false, 0 or "".
     */
    private UserTripTravelMode(@NotNull Parcel in)
    {
        Bundle bundle = in.readBundle(UserTripTravelMode.class.getClassLoader());
        m_iconResourceId = bundle.getInt(USER_TRIP_TRAVEL_MODE_ICON_RESOURCE_KEY, 0);
        m_isDefault = bundle.getBoolean(USER_TRIP_TRAVEL_MODE_IS_DEFAULT_KEY, false);
        m_enabled = bundle.getBoolean(USER_TRIP_TRAVEL_MODE_IS_ENABLED_KEY, true);
        // getString with a default returns "" both when the key is missing and when a null was
        // stored, so the @NotNull string fields stay non-null after a Parcel round trip.
        m_googleName = bundle.getString(USER_TRIP_TRAVEL_MODE_GOOGLE_NAME_KEY, "");
        m_displayName = bundle.getString(USER_TRIP_TRAVEL_MODE_DISPLAY_NAME_KEY, "");
        // No range check is applied here or in the setter, so any int that was written comes back
        // unchanged, including zero or a negative number.
        m_maxDestinations = bundle.getInt(USER_TRIP_TRAVEL_MODE_MAX_DESTINATIONS_KEY, 0);
        m_requiresDepartureTime = bundle.getBoolean(USER_TRIP_TRAVEL_MODE_REQUIRES_DEPARTURE_TIME_KEY, true);
    }

    public int getIconResource()
    {
        return m_iconResourceId;
    }

    public void setIconResource(int iconResourceId)
    {
        m_iconResourceId = iconResourceId;
    }

    public boolean isDefault()
    {
        return m_isDefault;
    }

    public void setIsDefault(boolean value)
    {
        m_isDefault = value;
    }

    public boolean isEnabled()
    {
        return m_enabled;
    }

    public void setIsEnabled(boolean value)
    {
        m_enabled = value;
    }

    @NotNull
    public String getGoogleName()
    {
        return m_googleName;
    }

    public void setGoogleName(@NotNull String value)
    {
        m_googleName = value;
    }

    @NotNull
    public String getDisplayName()
    {
        return m_displayName;
    }

    public void setDisplayName(@NotNull String value)
    {
        m_displayName = value;
    }

    public int getMaxDestinations()
    {
        return m_maxDestinations;
    }

    public void setMaxDestinations(int max)
    {
        m_maxDestinations = max;
    }

    public boolean requiresDepartureTime()
    {
        return m_requiresDepartureTime;
    }

    public void setRequiresDepartureTime(boolean value)
    {
        m_requiresDepartureTime = value;
    }

    @Override
    public int describeContents() {
        // Returns 0 because the parcel holds only a Bundle of primitives and strings, with no file
        // descriptors.
        return 0;
    }

    /**
     * The Parcel machinery looks up this static field by name to rebuild instances; newArray only
     * allocates an array of the given size filled with nulls.
     */
    public static final Parcelable.Creator<UserTripTravelMode> CREATOR
            = new Parcelable.Creator<UserTripTravelMode>()
    {
        public UserTripTravelMode createFromParcel(@NotNull Parcel in)
        {
            return new UserTripTravelMode(in);
        }

        public UserTripTravelMode[] newArray(int size)
        {
            return new UserTripTravelMode[size];
        }
    };

    @Override
    public void writeToParcel(@NotNull Parcel dest, int flags) {
        // The capacity of 7 is only a sizing hint that matches the seven puts below; a new field
        // needs a put here and a matching get in the Parcel constructor.
        Bundle bundle = new Bundle(7);
        bundle.putInt(USER_TRIP_TRAVEL_MODE_ICON_RESOURCE_KEY, m_iconResourceId);
        bundle.putBoolean(USER_TRIP_TRAVEL_MODE_IS_DEFAULT_KEY, m_isDefault);
        bundle.putBoolean(USER_TRIP_TRAVEL_MODE_IS_ENABLED_KEY, m_enabled);
        bundle.putString(USER_TRIP_TRAVEL_MODE_GOOGLE_NAME_KEY, m_googleName);
        bundle.putString(USER_TRIP_TRAVEL_MODE_DISPLAY_NAME_KEY, m_displayName);
        bundle.putInt(USER_TRIP_TRAVEL_MODE_MAX_DESTINATIONS_KEY, m_maxDestinations);
        bundle.putBoolean(USER_TRIP_TRAVEL_MODE_REQUIRES_DEPARTURE_TIME_KEY, m_requiresDepartureTime);
        dest.writeBundle(bundle);
    }
}
