/*
 * Describes an agency by name, url and phone, with Jackson binding the three strings through the
 * accessors and Android passing it between components as a Parcelable. writeToParcel writes the
 * keys "name", "url" and "phone" into a Bundle, and the private Parcel constructor reads them
 * back. Renaming a key on only one side makes that field come back as "".
 */
package crc.usertripskit.models.json;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import org.jetbrains.annotations.NotNull;

@SuppressWarnings({"unused", "CanBeFinal"})
public class GoogleTransitAgency implements Parcelable {
    public static final Creator<GoogleTransitAgency> CREATOR = new Creator<GoogleTransitAgency>() {
        @Override
        public GoogleTransitAgency createFromParcel(@NotNull Parcel in) {
            return new GoogleTransitAgency(in);
        }

        @Override
        public GoogleTransitAgency[] newArray(int size) {
            return new GoogleTransitAgency[size];
        }
    };

    @NotNull
    private String m_name = "";
    @NotNull
    private String m_url = "";
    @NotNull
    private String m_phone = "";

    public GoogleTransitAgency() {
    }

    private GoogleTransitAgency(@NotNull Parcel in) {
        Bundle bundle = in.readBundle(GoogleTransitAgency.class.getClassLoader());

        // Values are read by key rather than by position, so the order of the puts in
        // writeToParcel does not matter, and a missing key falls back to "".
        m_name = bundle.getString("name", "");
        m_url = bundle.getString("url", "");
        m_phone = bundle.getString("phone", "");
    }

    @NotNull
    public String getName() {
        return m_name;
    }

    public void setName(@NotNull String name) {
        m_name = name;
    }

    @NotNull
    @SuppressWarnings("WeakerAccess")
    public String getUrl() {
        return m_url;
    }

    public void setUrl(@NotNull String url) {
        m_url = url;
    }

    @NotNull
    public String getPhone() {
        return m_phone;
    }

    public void setPhone(@NotNull String phone) {
        m_phone = phone;
    }

    // Assigning the String references is enough to make the copy separate, because Strings are
    // immutable.
    @SuppressWarnings({"WeakerAccess", "unused"})
    @NotNull
    public GoogleTransitAgency copy() {
        GoogleTransitAgency copy = new GoogleTransitAgency();
        copy.m_name = m_name;
        copy.m_url = m_url;
        copy.m_phone = m_phone;

        return copy;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NotNull Parcel dest, int flags) {
        Bundle bundle = new Bundle(3);
        bundle.putString("name", this.m_name);
        bundle.putString("url", this.m_url);
        bundle.putString("phone", this.m_phone);
        dest.writeBundle(bundle);
    }
}
