/*
 * Models one plow status record that Jackson parses from JSON and that is shown as an
 * ImageWithLocationView. It holds the vehicle name, position, image reference, route, linear
 * reference, timezone, nearby description, icon name and active material. Several getters carry
 * JsonProperty names that differ from their field names, and getId, getFullURL and getVideoURL are
 * kept out of JSON. The vehicle name doubles as the id, and a relative image reference is expanded
 * to a full URL against the API base. Each field goes into a Bundle for Parcel transfer and is
 * read back with empty or zero defaults.
 */
package crc.carsapp.modules.snowplows.models;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import crc.carsapp.R;
import crc.carsapp.modules.imageWithLocation.models.ImageWithLocationView;

import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class PlowStatusEntity extends ImageWithLocationView implements Parcelable {
    /**
     * Every field starts with a non-null default, so any value absent from the JSON leaves an
     * empty string, zero or the creation time in place.
     */
    @NotNull
    private Date m_timestamp = new Date();

    @NotNull
    private String m_vehicleName = "";

    private double m_longitude = 0.0;

    private double m_latitude = 0.0;

    @NotNull
    private String m_imageRef = "";

    @NotNull
    private String m_routeId = "";

    private double m_linearReference = 0.0;

    @NotNull
    private String m_timezoneId = "";

    @NotNull
    private String m_locationDescription = "";

    @NotNull
    private String m_locationIcon = "";

    @NotNull
    private String m_activeMaterial = "";

    PlowStatusEntity() {
    }

    /**
     * The JSON field vehicleName maps to this getter, and the same value also serves as the id.
     */
    @JsonProperty("vehicleName")
    @NotNull
    public String getName() {
        return m_vehicleName;
    }

    public void setName(@NotNull String name) {
        m_vehicleName = name;
    }

    public double getLongitude() {
        return m_longitude;
    }

    public void setLongitude(double longitude) {
        m_longitude = longitude;
    }

    public double getLatitude() {
        return m_latitude;
    }

    public void setLatitude(double latitude) {
        m_latitude = latitude;
    }

    @JsonProperty("imageRef")
    @NotNull
    public String getUrl() {
        return m_imageRef;
    }

    public void setUrl(@NotNull String url) {
        m_imageRef = url;
    }

    /**
     * The timestamp is exposed as epoch milliseconds from Date.getTime, and the setter builds a
     * new Date from such a value.
     */
    @JsonProperty("timestamp")
    public long getImageTimestamp() {
        return m_timestamp.getTime();
    }

    public void setImageTimestamp(long date) {
        m_timestamp = new Date(date);
    }

    @JsonProperty("routeDesignator")
    @NotNull
    public String getRouteId() { return m_routeId; }

    public void setRouteId(@NotNull String routeId) { m_routeId = routeId; }

    public double getLinearReference() {
        return m_linearReference;
    }

    public void setLinearReference(double linearReference) {
        m_linearReference = linearReference;
    }

    @NotNull
    public String getTimezoneId() {
        return m_timezoneId;
    }

    public void setTimezoneId(@NotNull String timezoneId) {
        m_timezoneId = timezoneId;
    }

    @JsonProperty("nearbyPointsDescription")
    @NotNull
    public String getLocationDescription() {
        return m_locationDescription;
    }

    public void setLocationDescription(@NotNull String locationDescription) {
        m_locationDescription = locationDescription;
    }

    @JsonProperty("plowIconName")
    @NotNull
    public String getLocationIcon() {
        return m_locationIcon;
    }

    public void setLocationIcon(@NotNull String locationIcon) {
        m_locationIcon = locationIcon;
    }

    @NotNull
    public String getActiveMaterial() {
        return m_activeMaterial;
    }

    public void setActiveMaterial(@NotNull String activeMaterial) {
        m_activeMaterial = activeMaterial;
    }

    @JsonIgnore
    @NotNull
    @Override
    public String getId() {
        // The id equals the vehicle name, so an empty name makes isValidImage return false.
        return m_vehicleName;
    }

    @JsonIgnore
    @NotNull
    @Override
    public String getFullURL(@NotNull Context context) {
        // A reference that begins with http, which includes https, is returned as is. Any other
        // reference is treated as a file name; for example, cam1.jpg becomes the API base followed
        // by /images/cam1.jpg.
        if (getUrl().indexOf("http") == 0) {
            return getUrl();
        } else {
            return(context.getString(R.string.tgsnowplows_api_base) + "/images/" + getUrl());
        }
    }

    @Nullable
    @Override
    public String getAuxiliaryLabel() {
        // Fixed label returned for every instance.
        return "PLOW CAM";
    }

    @JsonIgnore
    @Override
    public String getVideoURL() {
        // A plow status has no video, so this always returns null.
        return null;
    }

    @Override
    public boolean isCurrent(int maxAgeThresholdInMinutes) {
        // Every status reports as current, whatever threshold is passed in.
        return true;
    }

    @Override
    public boolean isValidImage() {
        // The image is valid only when both the image reference and the vehicle name are
        // non-empty.
        return !(m_imageRef.isEmpty() || getId().isEmpty());
    }

    //Parcelable support
    //=================
    private PlowStatusEntity(@NotNull Parcel in) {
        final Bundle bundle = in.readBundle(PlowStatusEntity.class.getClassLoader());

        final long time = bundle.getLong(TIMESTAMP_KEY);

        // A stored time of 0 or below, including a missing key (which Bundle.getLong reads as 0),
        // falls back to the current time.
        if(time > 0) {
            m_timestamp = new Date(time);
        } else {
            m_timestamp = new Date();
        }

        // Missing strings default to empty, so every NotNull field stays non-null after a parcel
        // read.
        m_vehicleName = bundle.getString(VEHICLE_NAME_KEY, "");

        m_longitude = bundle.getDouble(LATITUDE_KEY, 0.0d);

        m_latitude = bundle.getDouble(LONGITUDE_KEY, 0.0d);

        m_imageRef = bundle.getString(IMAGE_REF_KEY, "");

        m_routeId = bundle.getString(ROUTE_ID_KEY, "");

        m_linearReference = bundle.getDouble(LINEAR_REFERENCE_KEY, 0.0d);

        m_timezoneId = bundle.getString(TIMEZONE_KEY, "");

        m_locationDescription = bundle.getString(LOCATION_DESCRIPTION_KEY, "");

        m_locationIcon = bundle.getString(LOCATION_ICON_KEY, "");

        m_activeMaterial = bundle.getString(ACTIVE_MATERIAL_KEY, "");
    }

    private static final String TIMESTAMP_KEY = "timestamp";

    private static final String VEHICLE_NAME_KEY = "vehicleName";

    private static final String LATITUDE_KEY = "latitude";

    private static final String LONGITUDE_KEY = "longitude";

    private static final String IMAGE_REF_KEY = "imageRef";

    private static final String ROUTE_ID_KEY = "routeDesignator";

    private static final String LINEAR_REFERENCE_KEY = "linearReference";

    private static final String TIMEZONE_KEY = "timezoneId";

    private static final String LOCATION_DESCRIPTION_KEY = "nearbyPointsDescription";

    private static final String LOCATION_ICON_KEY = "plowIconName";

    private static final String ACTIVE_MATERIAL_KEY = "activeMaterial";

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        final Bundle saveBundle = new Bundle(10);

        // The Date is stored as epoch milliseconds, and the Parcel constructor turns it back into
        // a Date.
        saveBundle.putLong(TIMESTAMP_KEY, m_timestamp.getTime());

        saveBundle.putString(VEHICLE_NAME_KEY, m_vehicleName);

        saveBundle.putDouble(LATITUDE_KEY, m_longitude);

        saveBundle.putDouble(LONGITUDE_KEY, m_latitude);

        saveBundle.putString(IMAGE_REF_KEY, m_imageRef);

        saveBundle.putString(ROUTE_ID_KEY, m_routeId);

        saveBundle.putDouble(LINEAR_REFERENCE_KEY, m_linearReference);

        saveBundle.putString(TIMEZONE_KEY, m_timezoneId);

        saveBundle.putString(LOCATION_DESCRIPTION_KEY, m_locationDescription);

        saveBundle.putString(LOCATION_ICON_KEY, m_locationIcon);

        saveBundle.putString(ACTIVE_MATERIAL_KEY, m_activeMaterial);

        out.writeBundle(saveBundle);
    }

    /**
     * Android calls this creator to rebuild a status through the private Parcel constructor.
     */
    public static final Parcelable.Creator<PlowStatusEntity> CREATOR = new Parcelable.Creator<PlowStatusEntity>() {
        @Override
        public PlowStatusEntity createFromParcel(@NotNull Parcel in) {
            return new PlowStatusEntity(in);
        }

        @Override
        public PlowStatusEntity[] newArray(int size) {
            return new PlowStatusEntity[size];
        }
    };
}
