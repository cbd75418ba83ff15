/*
 * Represents one stop on a trip as a latitude, a longitude, an address, a display name and a major
 * flag. It can be built empty, from a GoogleLocation plus an address, or from a Parcel through
 * CREATOR. writeToParcel and the private Parcel constructor exchange all five fields through one
 * Bundle keyed by the private constants. getCoordinate and setCoordinate convert to and from the
 * maps LatLng type, and copy makes a separate duplicate.
 */
package crc.usertripskit.models;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.google.android.gms.maps.model.LatLng;

import crc.usertripskit.models.json.GoogleLocation;

import org.jetbrains.annotations.NotNull;

public class Waypoint implements Parcelable {

    private static final String WAYPOINT_LATITUDE_KEY = "lat";
    private static final String WAYPOINT_LONGITUDE_KEY = "lon";
    private static final String WAYPOINT_ADDRESS_KEY = "address";
    private static final String WAYPOINT_DISPLAY_NAME_KEY = "display_name";
    private static final String WAYPOINT_MAJOR_KEY = "major";

    private double m_lat = 0;
    private double m_lon = 0;
    @NotNull
    private String m_address = "";
    @NotNull private String m_displayName = "";
    /**
     * A new waypoint counts as major unless told otherwise, and the Parcel constructor also falls
     * back to true when the key is missing.
     */
    private boolean m_isMajor = true;

    public Waypoint() {

    }

    private Waypoint(@NotNull Parcel in) {
        Bundle bundle = in.readBundle(Waypoint.class.getClassLoader());
        m_lat = bundle.getDouble(WAYPOINT_LATITUDE_KEY, 0);
        m_lon = bundle.getDouble(WAYPOINT_LONGITUDE_KEY, 0);
        m_address = bundle.getString(WAYPOINT_ADDRESS_KEY, "");
        m_displayName = bundle.getString(WAYPOINT_DISPLAY_NAME_KEY, "");
        m_isMajor = bundle.getBoolean(WAYPOINT_MAJOR_KEY, true);
    }

    // The display name starts out as the address
    public Waypoint(@NotNull GoogleLocation location, @NotNull String address, boolean isMajor) {
        // Only the numeric values are copied, so later changes to the GoogleLocation do not move
        // this waypoint; its lng value is stored in m_lon.
        m_lat = location.getLat();
        m_lon = location.getLng();

        m_address = address;
        m_displayName = address;
        m_isMajor = isMajor;
    }

    /**
     * Hidden from Jackson so that no extra coordinate property is written, since getLat and getLon
     * already carry the same numbers. A new LatLng is built from the stored doubles on each call.
     */
    @JsonIgnore
    @NotNull
    public LatLng getCoordinate() {
        return new LatLng(m_lat, m_lon);
    }

    public void setCoordinate(@NotNull LatLng latLng) {
        m_lat = latLng.latitude;
        m_lon = latLng.longitude;
    }

    public double getLat() {
        return m_lat;
    }

    public void setLat(double value) {
        m_lat = value;
    }

    public double getLon() {
        return m_lon;
    }

    public void setLon(double value) {
        m_lon = value;
    }

    @NotNull
    public String getAddress() {
        return m_address;
    }

    public void setAddress(@NotNull String address) {
        m_address = address;
    }

    public boolean getMajor() {
        return m_isMajor;
    }

    public void setMajor(boolean value) {
        m_isMajor = value;
    }

    /**
     * Jackson ignores this getter, so the display name is left out of JSON written from a
     * Waypoint.
     */
    @JsonIgnore
    public String getDisplayName() {
        return m_displayName;
    }

    public void setDisplayName(@NotNull String displayName) {
        m_displayName = displayName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<Waypoint> CREATOR
            = new Parcelable.Creator<Waypoint>()
    {
        public Waypoint createFromParcel(@NotNull Parcel in)
        {
            return new Waypoint(in);
        }

        public Waypoint[] newArray(int size)
        {
            return new Waypoint[size];
        }
    };

    @Override
    public void writeToParcel(@NotNull Parcel dest, int flags) {
        // The capacity of 5 matches the five entries put below.
        Bundle bundle = new Bundle(5);
        bundle.putDouble(WAYPOINT_LATITUDE_KEY, m_lat);
        bundle.putDouble(WAYPOINT_LONGITUDE_KEY, m_lon);
        bundle.putString(WAYPOINT_ADDRESS_KEY, m_address);
        bundle.putString(WAYPOINT_DISPLAY_NAME_KEY, m_displayName);
        bundle.putBoolean(WAYPOINT_MAJOR_KEY, m_isMajor);
        dest.writeBundle(bundle);
    }

    /**
     * Builds the copy through the setters from this instance's values. Every field is a primitive
     * or an immutable String, so the copy shares no mutable state with the original.
     */
    @NotNull
    public Waypoint copy() {
        Waypoint copy = new Waypoint();
        copy.setCoordinate(new LatLng(m_lat, m_lon));
        copy.setAddress(m_address);
        copy.setDisplayName(m_displayName);
        copy.setMajor(m_isMajor);
        return copy;
    }
}
