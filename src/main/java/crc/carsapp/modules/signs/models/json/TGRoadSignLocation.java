/*
 * Holds the location details of one road sign and lets Android move them between components as a
 * Parcelable. writeToParcel packs all nine fields into a single Bundle under the string keys
 * declared below and writes that Bundle. CREATOR rebuilds an instance through the private Parcel
 * constructor, which reads each field back by the same key. Any new field therefore needs both a
 * put in writeToParcel and a matching get in the Parcel constructor. Between parcelling, the
 * fields are changed only through plain setters that do no validation.
 */
package crc.carsapp.modules.signs.models.json;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This class contains the details for a road sign's location json object
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public class TGRoadSignLocation implements Parcelable {
    // region Constant Strings
    private static final String SIGN_LOCATION_FIPS_KEY = "fips";
    // These constants are the Bundle keys, and both the writer and the reading constructor use
    // them. Because values are looked up by key, a key that is absent when reading gives the
    // getter's default instead of an error.
    private static final String SIGN_LOCATION_ROUTE_ID_KEY = "routeId";
    private static final String SIGN_LOCATION_LONGITUDE_KEY = "longitude";
    private static final String SIGN_LOCATION_LATITUDE_KEY = "latitude";
    private static final String SIGN_LOCATION_LINEAR_REFERENCE_KEY = "linearReference";
    private static final String SIGN_LOCATION_CITY_REFERENCE_KEY = "cityReference";
    private static final String SIGN_LOCATION_LOCATION_DESCRIPTION_KEY = "locationDescription";
    private static final String SIGN_LOCATION_SIGN_FACING_DIRECTION_KEY = "signFacingDirection";
    // The key text matches the field name in full, so this key is far longer than the others.
    private static final String SIGN_LOCATION_PERPENDICULAR_RADIANS_KEY = "perpendicularRadiansForDirectionOfTravel";

    // endregion

    // region Member Variables
    private long m_fips; // The fips code
    // The empty-string default keeps this non-null on a fresh instance; the reading constructor
    // keeps the same rule by using "" as its fallback.
    @NotNull private String m_routeId = ""; // An identifier for the highway
    private double m_longitude = 0.0; // The longitude where the sign is located
    private double m_latitude = 0.0; // The latitude where the sign is located
    // With no initializer this starts at 0.0, just like the explicitly initialised coordinates, so
    // an unset instance sits at 0,0 with linear reference 0.
    private double m_linearReference; // The mile marker along the route where the sign is located
    @Nullable private String m_cityReference; // A nearby city where the sign is located, if applicable
    @Nullable private String m_locationDescription; // The description of where the sign is located
    @Nullable private String m_signFacingDirection; // The direction the sign faces
    private double m_perpendicularRadiansForDirectionOfTravel; // The radians for direction of travel
    // Android finds this field by its exact name CREATOR when unparcelling. createFromParcel hands
    // off to the private constructor, and newArray only allocates an array of nulls.
    public static final Creator<TGRoadSignLocation> CREATOR = new Creator<TGRoadSignLocation>() {
        @NotNull
        @Override
        public TGRoadSignLocation createFromParcel(@NotNull Parcel in) {
            return new TGRoadSignLocation(in);
        }

        @Override
        public TGRoadSignLocation[] newArray(int size) {
            return new TGRoadSignLocation[size];
        }
    };
    // endregion

    // region Getters / Setters
    public long getFips() {
        return m_fips;
    }

    public void setFips(long m_fips) {
        this.m_fips = m_fips;
    }

    @NotNull
    public String getRouteId() {
        return m_routeId;
    }

    // The @NotNull annotation is the only guard here; no runtime null check happens.
    public void setRouteId(@NotNull String m_routeId) {
        this.m_routeId = m_routeId;
    }

    public double getLongitude() {
        return m_longitude;
    }

    public void setLongitude(double m_longitude) {
        this.m_longitude = m_longitude;
    }

    public double getLatitude() {
        return m_latitude;
    }

    public void setLatitude(double m_latitude) {
        this.m_latitude = m_latitude;
    }

    public double getLinearReference() {
        return m_linearReference;
    }

    public void setLinearReference(double m_linearReference) {
        this.m_linearReference = m_linearReference;
    }

    @Nullable
    public String getCityReference() {
        return m_cityReference;
    }

    public void setCityReference(@Nullable String m_cityReference) {
        this.m_cityReference = m_cityReference;
    }

    @Nullable
    public String getLocationDescription() {
        return m_locationDescription;
    }

    public void setLocationDescription(@Nullable String m_locationDescription) {
        this.m_locationDescription = m_locationDescription;
    }

    @Nullable
    public String getSignFacingDirection() {
        return m_signFacingDirection;
    }

    public void setSignFacingDirection(@Nullable String m_signFacingDirection) {
        this.m_signFacingDirection = m_signFacingDirection;
    }

    public double getPerpendicularRadiansForDirectionOfTravel() {
        return m_perpendicularRadiansForDirectionOfTravel;
    }

    public void setPerpendicularRadiansForDirectionOfTravel(double m_perpendicularRadiansForDirectionOfTravel) {
        this.m_perpendicularRadiansForDirectionOfTravel = m_perpendicularRadiansForDirectionOfTravel;
    }
    // endregion

    // region Constructor
    public TGRoadSignLocation() {
    }

    private TGRoadSignLocation(@NotNull Parcel in) {
        // Expects the Parcel to be positioned at a Bundle written by writeToParcel. Passing this
        // class's loader lets the Bundle resolve its contents when it is unparcelled.
        Bundle bundle = in.readBundle(TGRoadSignLocation.class.getClassLoader());

        // getLong returns 0 when the key is missing, so a Bundle without this entry yields fips 0.
        m_fips = bundle.getLong(SIGN_LOCATION_FIPS_KEY);
        // The two-argument getString returns "" both when the key is missing and when it maps to
        // null, which keeps the @NotNull contract.
        m_routeId = bundle.getString(SIGN_LOCATION_ROUTE_ID_KEY, "");
        m_longitude = bundle.getDouble(SIGN_LOCATION_LONGITUDE_KEY);
        m_latitude = bundle.getDouble(SIGN_LOCATION_LATITUDE_KEY);
        m_linearReference = bundle.getDouble(SIGN_LOCATION_LINEAR_REFERENCE_KEY);
        // These three strings come back null when absent or when null was stored, matching their
        // @Nullable fields.
        m_cityReference = bundle.getString(SIGN_LOCATION_CITY_REFERENCE_KEY);
        m_locationDescription = bundle.getString(SIGN_LOCATION_LOCATION_DESCRIPTION_KEY);
        m_signFacingDirection = bundle.getString(SIGN_LOCATION_SIGN_FACING_DIRECTION_KEY);
        // Like the other doubles, a missing key reads as 0.0.
        m_perpendicularRadiansForDirectionOfTravel = bundle.getDouble(SIGN_LOCATION_PERPENDICULAR_RADIANS_KEY);


    }
    // endregion

    // region Overridden Parcelable Methods
    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(@NotNull Parcel dest, int flags) {
        // 9 is only an initial capacity hint, one slot for each field put below.
        Bundle bundle = new Bundle(9);
        bundle.putLong(SIGN_LOCATION_FIPS_KEY, m_fips);
        bundle.putString(SIGN_LOCATION_ROUTE_ID_KEY, m_routeId);
        bundle.putDouble(SIGN_LOCATION_LONGITUDE_KEY, m_longitude);
        bundle.putDouble(SIGN_LOCATION_LATITUDE_KEY, m_latitude);
        bundle.putDouble(SIGN_LOCATION_LINEAR_REFERENCE_KEY, m_linearReference);
        // Null strings are stored as null and come back as null in the reading constructor.
        bundle.putString(SIGN_LOCATION_CITY_REFERENCE_KEY, m_cityReference);
        bundle.putString(SIGN_LOCATION_LOCATION_DESCRIPTION_KEY, m_locationDescription);
        bundle.putString(SIGN_LOCATION_SIGN_FACING_DIRECTION_KEY, m_signFacingDirection);
        bundle.putDouble(SIGN_LOCATION_PERPENDICULAR_RADIANS_KEY, m_perpendicularRadiansForDirectionOfTravel);
        
        // All fields travel inside one Bundle entry, so the order of the put calls above does not
        // matter; only the keys must match.
        dest.writeBundle(bundle);
    }
    // endregion
}
