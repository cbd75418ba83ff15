package crc.eventreportskit.models;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.google.android.gms.maps.model.LatLng;

import crc.apikit.json.TGLineString;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;

/**
 * A model that stores data about a detour route.
 */
public class DetourInfo implements Parcelable {
    private static final String DETOUR_INFO_GEOMETRY_KEY = "geometry";
    private static final String DETOUR_INFO_IS_ONE_WAY_KEY = "isOneWay";

    /**
     * The detour route's coordinates.
     */
    @NotNull
    private ArrayList<LatLng> m_coordinates = new ArrayList<>();

    /**
     * True if the detour allows one way traffic, false if it is a two way road.
     */
    private boolean m_isOneWay;

    /**
     * Basic Constructor; the detour defaults to one way.
     */
    public DetourInfo() {
        // Only new instances default to one way; a parcelled instance keeps the stored flag.
        m_isOneWay = true;
    }

    /**
     * Reads the single Bundle written by writeToParcel, using the same keys. The class loader is
     * passed so the LatLng entries can be unmarshalled.
     */
    private DetourInfo(@NotNull Parcel in) {
        Bundle bundle = in.readBundle(DetourInfo.class.getClassLoader());

        m_coordinates = bundle.getParcelableArrayList(DETOUR_INFO_GEOMETRY_KEY);
        m_isOneWay = bundle.getBoolean(DETOUR_INFO_IS_ONE_WAY_KEY);
    }

    /**
     * Allows a user to set if the road is one way
     * @param isOneWay : true if the road is one way, false otherwise
     */
    public void setIsOneWay(boolean isOneWay) {
        this.m_isOneWay = isOneWay;
    }

    /**
     * Get whether the detour is one way.
     * @return true if the road is one way, false otherwise
     */
    public boolean getIsOneWay(){
        return m_isOneWay;
    }

    /**
     * Get the detour route as a LineString.
     * @return A line string built from the detour coordinates.
     */
    @NotNull
    public TGLineString getGeometry() {
        return new TGLineString(m_coordinates);
    }

    /**
     * Set the detour route from a LineString.
     * @param geometry The detour route.
     */
    public void setGeometry(@NotNull TGLineString geometry) {
        m_coordinates = geometry.asLatLngArray();
    }

    /**
     * Get the detour coordinates.
     * @return A list of LatLng points of the detour.
     */
    @JsonIgnore
    @NotNull
    public ArrayList<LatLng> getCoordinates() {
        // Excluded from JSON so the route is carried only by the geometry getter and setter. This
        // returns the live list, so changes made by a caller alter this detour.
        return m_coordinates;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Sized for the two entries below.
        Bundle bundle = new Bundle(2);

        bundle.putParcelableArrayList(DETOUR_INFO_GEOMETRY_KEY, m_coordinates);
        bundle.putBoolean(DETOUR_INFO_IS_ONE_WAY_KEY, m_isOneWay);
        // All state travels in one Bundle, so reading order matters only for that Bundle.
        dest.writeBundle(bundle);
    }

    /**
     * Creator object for {@link DetourInfo}.
     */
    public static final Parcelable.Creator<DetourInfo> CREATOR = new Parcelable.Creator<DetourInfo>() {

        @Override
        public DetourInfo createFromParcel(@NotNull Parcel source) {
            return new DetourInfo(source);
        }

        @Override
        public DetourInfo[] newArray(int size) {
            return new DetourInfo[size];
        }
    };
}
