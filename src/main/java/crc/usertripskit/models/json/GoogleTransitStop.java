/*
 * Names a stop and holds its GoogleLocation, bound from JSON by Jackson and passed between Android
 * components as a Parcelable. writeToParcel stores the name and the location in a two-entry
 * Bundle, and the private Parcel constructor reads them back, rebuilding the location through
 * GoogleLocation's CREATOR. copy() calls GoogleLocation.copy() for the location.
 */
package crc.usertripskit.models.json;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import org.jetbrains.annotations.NotNull;

@SuppressWarnings({"unused", "CanBeFinal"})
public class GoogleTransitStop implements Parcelable {
    public static final Creator<GoogleTransitStop> CREATOR = new Creator<GoogleTransitStop>() {
        @Override
        public GoogleTransitStop createFromParcel(@NotNull Parcel in) {
            return new GoogleTransitStop(in);
        }

        @Override
        public GoogleTransitStop[] newArray(int size) {
            return new GoogleTransitStop[size];
        }
    };

    @NotNull
    private String m_name = "";
    @NotNull
    private GoogleLocation m_location = new GoogleLocation();

    public GoogleTransitStop() {
    }

    private GoogleTransitStop(@NotNull Parcel in) {
        // Passing this class's loader lets the Bundle resolve GoogleLocation while unmarshalling.
        Bundle bundle = in.readBundle(GoogleTransitStop.class.getClassLoader());

        m_name = bundle.getString("name", "");
        // There is no default here, so an absent location key yields null, whereas a missing name
        // falls back to "".
        m_location = bundle.getParcelable("location");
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
    public GoogleLocation getLocation() {
        return m_location;
    }

    public void setLocation(@NotNull GoogleLocation location) {
        m_location = location;
    }

    @NotNull
    @SuppressWarnings("WeakerAccess")
    public GoogleTransitStop copy() {
        GoogleTransitStop copy = new GoogleTransitStop();
        copy.m_name = m_name;
        copy.m_location = m_location.copy();

        return copy;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NotNull Parcel dest, int flags) {
        Bundle bundle = new Bundle(2);
        bundle.putString("name", m_name);
        bundle.putParcelable("location", m_location);
        dest.writeBundle(bundle);
    }
}
