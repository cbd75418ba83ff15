/*
 * Holds a time as a number, a display text and a time zone name, filled by Jackson through the
 * getters and setters and carried between Android components as a Parcelable. writeToParcel packs
 * the three fields into a Bundle under fixed keys, and the private Parcel constructor, reached
 * through CREATOR, reads the same keys back, so a key renamed on one side must be renamed on the
 * other. copy() gives a separate instance for callers that will edit it.
 */
package crc.usertripskit.models.json;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.jetbrains.annotations.NotNull;

@SuppressWarnings({"unused", "CanBeFinal"})
public class GoogleTime implements Parcelable {
    // Android looks up this factory by the exact field name CREATOR when it rebuilds a GoogleTime
    // from a Parcel.
    public static final Creator<GoogleTime> CREATOR = new Creator<GoogleTime>() {
        @Override
        public GoogleTime createFromParcel(@NotNull Parcel in) {
            return new GoogleTime(in);
        }

        @Override
        public GoogleTime[] newArray(int size) {
            return new GoogleTime[size];
        }
    };

    private double m_value = 0;
    @NotNull
    private String m_text = "";
    @NotNull
    private String m_timeZone = "";

    public GoogleTime() {
    }

    private GoogleTime(@NotNull Parcel in) {
        Bundle bundle = in.readBundle(GoogleTime.class.getClassLoader());

        // The default arguments leave the fields at 0 and "" when a key is absent, so the @NotNull
        // strings stay non-null.
        m_value = bundle.getDouble("value", 0);
        m_text = bundle.getString("text", "");
        m_timeZone = bundle.getString("time_zone", "");
    }

    public double getValue() {
        return m_value;
    }

    public void setValue(double value) {
        m_value = value;
    }

    @NotNull
    public String getText() {
        return m_text;
    }

    public void setText(@NotNull String text) {
        m_text = text;
    }

    @JsonProperty("time_zone")
    @NotNull
    public String getTimeZone() {
        return m_timeZone;
    }

    public void setTimeZone(@NotNull String timeZone) {
        m_timeZone = timeZone;
    }

    @NotNull
    @SuppressWarnings("WeakerAccess")
    public GoogleTime copy() {
        GoogleTime copy = new GoogleTime();
        copy.m_value = m_value;
        copy.m_text = m_text;
        copy.m_timeZone = m_timeZone;

        return copy;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NotNull Parcel dest, int flags) {
        Bundle bundle = new Bundle(3);
        bundle.putDouble("value", this.m_value);
        bundle.putString("text", this.m_text);
        bundle.putString("time_zone", this.m_timeZone);
        dest.writeBundle(bundle);
    }
}
