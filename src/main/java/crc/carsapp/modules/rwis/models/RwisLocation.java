/*
 * Holds a road weather station's position (fips, route id, local-road flag, latitude, longitude,
 * linear reference and city reference) and passes it between Android components. writeToParcel
 * packs every field into one Bundle under fixed string keys, and the private Parcel constructor
 * reads them back with the same keys. The Bundle getters and their defaults decide what a missing
 * or null entry becomes after unparcelling.
 */
package crc.carsapp.modules.rwis.models;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.google.android.gms.maps.model.LatLng;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings("unused")
public class RwisLocation implements Parcelable {


    private int m_fips;
    @NotNull
    private String m_routeId = "";
    private boolean m_localRoad;
    private double m_latitude;
    private double m_longitude;
    private double m_linearReference;
    /**
     * It can be null when set in memory, but a null written to the parcel reads back as "" because
     * the constructor passes that default.
     */
    @Nullable
    private String m_cityReference;

    //region Constants

    private static final String RWIS_LOCATION_FIPS_KEY = "fips";
    /**
     * The writer and the reader share these keys. If one side renames a key, the reader silently
     * gets its default (0, false or "") instead of failing.
     */
    private static final String RWIS_LOCATION_ROUTE_ID_KEY = "routeId";
    private static final String RWIS_LOCATION_LOCAL_ROAD_KEY = "localRoad";
    private static final String RWIS_LOCATION_LATITUDE_KEY = "latitude";
    private static final String RWIS_LOCATION_LONGITUDE_KEY = "longitude";
    private static final String RWIS_LOCATION_LINEAR_REFERENCE_KEY = "linearReference";
    private static final String RWIS_LOCATION_CITY_REFERENCE_KEY = "cityReference";

    //endregion

    //region Parcelable implementation

    public static final Creator<RwisLocation> CREATOR = new Creator<RwisLocation>() {
        @Override
        public RwisLocation createFromParcel(@NotNull Parcel in) {
            // Delegates to the private constructor, which expects one Bundle at the parcel's
            // current position in the shape writeToParcel produces.
            return new RwisLocation(in);
        }

        @Override
        public RwisLocation[] newArray(int size) {
            return new RwisLocation[size];
        }
    };

    private RwisLocation(@NotNull Parcel in){
        // For absent keys, getInt, getBoolean and getDouble return 0, false and 0.0.
        Bundle parcelBundle = in.readBundle(RwisLocation.class.getClassLoader());
        m_fips = parcelBundle.getInt(RWIS_LOCATION_FIPS_KEY);
        // getString with a default returns "" both when the key is absent and when null was
        // stored, which keeps m_routeId non-null.
        m_routeId = parcelBundle.getString(RWIS_LOCATION_ROUTE_ID_KEY, "");
        m_localRoad = parcelBundle.getBoolean(RWIS_LOCATION_LOCAL_ROAD_KEY);
        m_latitude = parcelBundle.getDouble(RWIS_LOCATION_LATITUDE_KEY);
        m_longitude = parcelBundle.getDouble(RWIS_LOCATION_LONGITUDE_KEY);
        m_linearReference = parcelBundle.getDouble(RWIS_LOCATION_LINEAR_REFERENCE_KEY, 0);
        m_cityReference = parcelBundle.getString(RWIS_LOCATION_CITY_REFERENCE_KEY, "");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NotNull Parcel dest, int flags) {
        // The 8 is only a capacity hint; seven entries are stored.
        Bundle b = new Bundle(8);
        b.putInt(RWIS_LOCATION_FIPS_KEY, m_fips);
        b.putString(RWIS_LOCATION_ROUTE_ID_KEY, m_routeId);
        b.putBoolean(RWIS_LOCATION_LOCAL_ROAD_KEY, m_localRoad);
        b.putDouble(RWIS_LOCATION_LATITUDE_KEY, m_latitude);
        b.putDouble(RWIS_LOCATION_LONGITUDE_KEY, m_longitude);
        b.putDouble(RWIS_LOCATION_LINEAR_REFERENCE_KEY, m_linearReference);
        b.putString(RWIS_LOCATION_CITY_REFERENCE_KEY, m_cityReference);
        dest.writeBundle(b);
    }

    /**
     * Leaves the numbers at zero, the flag false, the route "" and the city null. StationReport
     * uses it as its default location.
     */
    public RwisLocation(){

    }

    //endregion

    //region Getters & Setters

    public int getFips() {
        return m_fips;
    }

    public void setFips(int fips) {
        m_fips = fips;
    }

    @NotNull
    public String getRouteId() {
        return m_routeId;
    }

    public void setRouteId(@NotNull String routeId) {
        m_routeId = routeId;
    }

    public boolean getLocalRoad() {
        return m_localRoad;
    }

    public void setLocalRoad(boolean localRoad) {
        m_localRoad = localRoad;
    }

    public double getLatitude() {
        return m_latitude;
    }

    public void setLatitude(double latitude) {
        m_latitude = latitude;
    }

    public double getLongitude() {
        return m_longitude;
    }

    public void setLongitude(double longitude) {
        m_longitude = longitude;
    }

    public double getLinearReference() {
        return m_linearReference;
    }

    public void setLinearReference(double linearReference) {
        m_linearReference = linearReference;
    }

    @Nullable
    public String getCityReference() {
        return m_cityReference;
    }

    public void setCityReference(@Nullable String cityReference) {
        m_cityReference = cityReference;
    }

    @JsonIgnore
    @NotNull
    public LatLng getPosition(){
        return new LatLng(m_latitude, m_longitude);
    }

    //endregion
}
