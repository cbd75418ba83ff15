package crc.carsapp.modules.restAreas.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One amenity of a rest area: its label and the file name of its icon, which lives under
 * icon_base_path + "/restAreas/amenities/". Read from the "amenities" array of a rest area.
 */
public class RestAreaAmenity implements Parcelable {
    @Nullable
    private String m_label;
    @Nullable
    private String m_iconFilename;

    public RestAreaAmenity() {
    }

    private RestAreaAmenity(@NotNull Parcel in) {
        // Same order as writeToParcel.
        m_label = in.readString();
        m_iconFilename = in.readString();
    }

    @Nullable
    public String getLabel() {
        return m_label;
    }

    public void setLabel(@Nullable String label) {
        m_label = label;
    }

    @Nullable
    public String getIconFilename() {
        return m_iconFilename;
    }

    public void setIconFilename(@Nullable String iconFilename) {
        m_iconFilename = iconFilename;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NotNull Parcel dest, int flags) {
        dest.writeString(m_label);
        dest.writeString(m_iconFilename);
    }

    public static final Parcelable.Creator<RestAreaAmenity> CREATOR = new Parcelable.Creator<RestAreaAmenity>() {
        @Override
        public RestAreaAmenity createFromParcel(@NotNull Parcel in) {
            return new RestAreaAmenity(in);
        }

        @Override
        public RestAreaAmenity[] newArray(int size) {
            return new RestAreaAmenity[size];
        }
    };
}
