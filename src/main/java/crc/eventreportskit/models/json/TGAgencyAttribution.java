/*
 * Holds the three text fields of an agency attribution and carries them across Android Parcels by
 * packing them into a Bundle under fixed string keys. writeToParcel fills the Bundle, and the
 * private Parcel constructor, reached through CREATOR, reads it back. Both sides must use the same
 * keys, but because reads go by key, the order of entries in the Bundle does not matter.
 */
package crc.eventreportskit.models.json;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import org.jetbrains.annotations.NotNull;

public class TGAgencyAttribution implements Parcelable {

    private static final String AGENCY_NAME_KEY = "agencyName";
    private static final String AGENCY_URL_KEY = "agencyURL";
    private static final String AGENCY_ICON_URL_KEY = "agencyIconURL";


    /**
     * Each field starts as an empty string, so the getters return "" until a setter runs.
     */
    @NotNull
    private String m_agencyName = "";
    @NotNull
    private String m_agencyURL = "";
    @NotNull
    private String m_agencyIconURL = "";


    public TGAgencyAttribution() {
    }

    @NotNull
    public String getAgencyName() {
        return m_agencyName;
    }

    public void setAgencyName(String agencyName) {
        m_agencyName = agencyName;
    }

    @NotNull
    public String getAgencyURL() {
        return m_agencyURL;
    }

    public void setAgencyURL(String agencyURL) {
        m_agencyURL = agencyURL;
    }

    @NotNull
    public String getAgencyIconURL() {
        return m_agencyIconURL;
    }

    public void setAgencyIconURL(String agencyIconURL) {
        m_agencyIconURL = agencyIconURL;
    }

    private TGAgencyAttribution(@NotNull Parcel source){
        Bundle bundle = source.readBundle(TGAgencyAttribution.class.getClassLoader());

        // getString with a default yields "" when the key is absent or maps to null, which keeps
        // these fields non-null after unparcelling.
        m_agencyName = bundle.getString(AGENCY_NAME_KEY, "");
        m_agencyURL = bundle.getString(AGENCY_URL_KEY, "");
        m_agencyIconURL = bundle.getString(AGENCY_ICON_URL_KEY, "");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NotNull Parcel dest, int flags) {
        // The 3 is only an initial capacity hint matching the three entries written below.
        Bundle bundle = new Bundle(3);

        bundle.putString(AGENCY_NAME_KEY, m_agencyName);
        bundle.putString(AGENCY_URL_KEY, m_agencyURL);
        bundle.putString(AGENCY_ICON_URL_KEY, m_agencyIconURL);

        dest.writeBundle(bundle);
    }

    public static final Parcelable.Creator<TGAgencyAttribution> CREATOR = new Parcelable.Creator<TGAgencyAttribution>() {
        @Override
        public TGAgencyAttribution createFromParcel(@NotNull Parcel source) {
            return new TGAgencyAttribution(source);
        }

        @Override
        public TGAgencyAttribution[] newArray(int size) {
            return new TGAgencyAttribution[size];
        }
    };
}
