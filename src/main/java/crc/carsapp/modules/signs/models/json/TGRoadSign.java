/*
 * Holds one sign record as plain fields with getters and setters. Every field starts at a non-null
 * default: empty strings, fresh location, properties and display objects, and a zero timestamp.
 * writeToParcel puts all eleven fields into a Bundle under the public key constants, and the
 * private Parcel constructor reads them back by the same keys, defaulting missing strings to
 * empty. The nested location, properties and display objects travel as Parcelables inside that
 * Bundle.
 */
package crc.carsapp.modules.signs.models.json;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import org.jetbrains.annotations.NotNull;

public class TGRoadSign implements Parcelable {
    /**
     * These keys are used on both the write and read side of parceling. Renaming one side alone
     * would make that field come back empty, null or zero.
     */
    public final static String SIGN_ID_KEY = "id";
    public final static String SIGN_ID_FOR_DISPLAY_KEY = "idForDisplay";
    public final static String SIGN_NAME_KEY = "name";
    public final static String SIGN_AGENCY_NAME_KEY = "agencyName";
    public final static String SIGN_AGENCY_ID_KEY = "agencyId";
    public final static String SIGN_STATUS_KEY = "status";
    public final static String SIGN_LOCATION_KEY = "location";
    public final static String SIGN_PROPERTIES_KEY = "properties";

    public final static String SIGN_DISPLAY_KEY = "display";
    public final static String SIGN_RELATED_SITUATION_KEY = "relatedSituationKey";
    public final static String SIGN_LAST_UPDATED_KEY = "lastUpdated";

    /**
     * These defaults keep the getters non-null before any setter runs, and RoadSign.getStatus
     * turns the empty status into UNKNOWN.
     */
    private @NotNull String m_id = "";
    private @NotNull String m_idForDisplay = "";
    private @NotNull String m_name = "";
    private @NotNull String m_agencyId = "";
    private @NotNull String m_agencyName = "";
    private @NotNull String m_status = "";
    private @NotNull TGRoadSignLocation m_location = new TGRoadSignLocation();
    private @NotNull TGRoadSignProperties m_properties = new TGRoadSignProperties();
    private @NotNull TGRoadSignDisplay m_display = new TGRoadSignDisplay();
    private @NotNull String m_relatedSituationKey = "";
    private long m_lastUpdated = 0;

    public TGRoadSign() {}

    public @NotNull String getId() {
        return m_id;
    }

    public void setId(@NotNull String id) {
        this.m_id = id;
    }

    public @NotNull String getIdForDisplay() {
        return m_idForDisplay;
    }

    public void setIdForDisplay(@NotNull String idForDisplay) {
        this.m_idForDisplay = idForDisplay;
    }

    public @NotNull String getName() {
        return m_name;
    }

    public void setName(@NotNull String name) {
        this.m_name = name;
    }

    public @NotNull String getAgencyId() {
        return m_agencyId;
    }

    /**
     * The parameter has the field's name, so the this. prefix is what makes the assignment reach
     * the field; without it the parameter would just be assigned to itself.
     */
    public void setAgencyId(@NotNull String m_agencyId) {
        this.m_agencyId = m_agencyId;
    }

    public @NotNull String getAgencyName() {
        return m_agencyName;
    }

    public void setAgencyName(@NotNull String m_agencyName) {
        this.m_agencyName = m_agencyName;
    }

    public @NotNull String getStatus() {
        return m_status;
    }

    public void setStatus(@NotNull String m_status) {
        this.m_status = m_status;
    }

    public @NotNull TGRoadSignLocation getLocation() {
        return m_location;
    }

    public void setLocation(@NotNull TGRoadSignLocation m_location) {
        this.m_location = m_location;
    }

    public @NotNull TGRoadSignProperties getProperties() {
        return m_properties;
    }

    public void setProperties(@NotNull TGRoadSignProperties m_properties) {
        this.m_properties = m_properties;
    }

    public @NotNull TGRoadSignDisplay getDisplay() {
        return m_display;
    }

    public void setDisplay(@NotNull TGRoadSignDisplay m_display) {
        this.m_display = m_display;
    }

    public @NotNull String getRelatedSituationKey() {
        return m_relatedSituationKey;
    }

    public void setRelatedSituationKey(@NotNull String m_relatedSituationKey) {
        this.m_relatedSituationKey = m_relatedSituationKey;
    }

    public long getLastUpdated() {
        return m_lastUpdated;
    }

    public void setLastUpdated(long m_lastUpdated) {
        this.m_lastUpdated = m_lastUpdated;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The capacity of 11 matches the number of entries put below; it only sizes the initial
        // map and does not cap it.
        Bundle bundle = new Bundle(11);
        bundle.putString(SIGN_ID_KEY, m_id);
        bundle.putString(SIGN_ID_FOR_DISPLAY_KEY, m_idForDisplay);
        bundle.putString(SIGN_NAME_KEY, m_name);
        bundle.putString(SIGN_AGENCY_NAME_KEY, m_agencyName);
        bundle.putString(SIGN_AGENCY_ID_KEY, m_agencyId);
        bundle.putString(SIGN_STATUS_KEY, m_status);
        bundle.putParcelable(SIGN_LOCATION_KEY, m_location);
        bundle.putParcelable(SIGN_PROPERTIES_KEY, m_properties);
        bundle.putParcelable(SIGN_DISPLAY_KEY, m_display);
        bundle.putString(SIGN_RELATED_SITUATION_KEY, m_relatedSituationKey);
        // Put order need not match the reader, since Bundle lookups are by key, not position.
        bundle.putLong(SIGN_LAST_UPDATED_KEY, m_lastUpdated);

        out.writeBundle(bundle);
    }

    private TGRoadSign(@NotNull Parcel in) {
        // This class's loader lets the Bundle rebuild the nested Parcelable location, properties
        // and display objects.
        Bundle bundle = in.readBundle(TGRoadSign.class.getClassLoader());
        m_id = bundle.getString(SIGN_ID_KEY, "");
        m_idForDisplay = bundle.getString(SIGN_ID_FOR_DISPLAY_KEY, "");
        m_name = bundle.getString(SIGN_NAME_KEY, "");
        m_agencyId = bundle.getString(SIGN_AGENCY_ID_KEY, "");
        m_agencyName = bundle.getString(SIGN_AGENCY_NAME_KEY, "");
        m_status = bundle.getString(SIGN_STATUS_KEY, "");
        // Unlike the string reads, these three give no default, so a missing key yields null.
        m_location = bundle.getParcelable(SIGN_LOCATION_KEY);
        m_properties = bundle.getParcelable(SIGN_PROPERTIES_KEY);
        m_display = bundle.getParcelable(SIGN_DISPLAY_KEY);
        m_relatedSituationKey = bundle.getString(SIGN_RELATED_SITUATION_KEY, "");
        // A missing timestamp reads as 0, matching the field's initial value.
        m_lastUpdated = bundle.getLong(SIGN_LAST_UPDATED_KEY);
    }

    /**
     * Android looks up this static CREATOR to rebuild records, including when RoadSign unparcels
     * the record it wraps.
     */
    public static final Creator<TGRoadSign> CREATOR = new Creator<TGRoadSign>() {
        @Override
        public TGRoadSign createFromParcel(@NotNull Parcel in) {
            return new TGRoadSign(in);
        }

        @Override
        public TGRoadSign[] newArray(int size) {
            return new TGRoadSign[size];
        }
    };
}
