package crc.carsapp.modules.restAreas.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One camera image of a rest area, read from the "images" array of a rest area. The album shows
 * the images in ascending order of weight.
 */
public class RestAreaImage implements Parcelable {
    @Nullable
    private String m_imageUrl;
    private int m_weight;

    public RestAreaImage() {
    }

    private RestAreaImage(@NotNull Parcel in) {
        // Same order as writeToParcel.
        m_imageUrl = in.readString();
        m_weight = in.readInt();
    }

    @Nullable
    public String getImageUrl() {
        return m_imageUrl;
    }

    public void setImageUrl(@Nullable String imageUrl) {
        m_imageUrl = imageUrl;
    }

    /**
     * Boxed so that callers can sort with compareTo; 0 when the data gives none.
     */
    @NotNull
    public Integer getWeight() {
        return m_weight;
    }

    public void setWeight(int weight) {
        m_weight = weight;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NotNull Parcel dest, int flags) {
        dest.writeString(m_imageUrl);
        dest.writeInt(m_weight);
    }

    public static final Parcelable.Creator<RestAreaImage> CREATOR = new Parcelable.Creator<RestAreaImage>() {
        @Override
        public RestAreaImage createFromParcel(@NotNull Parcel in) {
            return new RestAreaImage(in);
        }

        @Override
        public RestAreaImage[] newArray(int size) {
            return new RestAreaImage[size];
        }
    };
}
