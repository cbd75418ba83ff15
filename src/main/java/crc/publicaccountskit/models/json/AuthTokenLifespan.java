/*
 * Describes how long a requested auth token should live, as a count plus a unit string that
 * defaults to 365 "DAYS". Both values are parcelled in a two-entry Bundle.
 */
package crc.publicaccountskit.models.json;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import org.jetbrains.annotations.NotNull;

public class AuthTokenLifespan implements Parcelable
{
    private static final String AUTH_TOKEN_LIFESPAN_TIME_KEY = "time";
    private static final String AUTH_TOKEN_LIFESPAN_UNITS_KEY = "units";

    /**
     * These defaults apply only to objects built with the no-argument constructor; the parcel
     * constructor replaces both values with what the bundle holds.
     */
    private int m_time = 365;
    private @NotNull String m_units = "DAYS";

    public AuthTokenLifespan() {}

    private AuthTokenLifespan(@NotNull Parcel in)
    {
        Bundle bundle = in.readBundle(AuthTokenLifespan.class.getClassLoader());

        // A bundle without these keys gives 0 and an empty string, not the 365 and "DAYS" defaults
        // above.
        m_time = bundle.getInt("time", 0);
        m_units = bundle.getString("units", "");
    }

    public int getTime() {
        return m_time;
    }

    public void setTime(int time) {
        m_time = time;
    }

    public @NotNull String getUnits() {
        return m_units;
    }

    public void setUnits(@NotNull String units) {
        m_units = units;
    }

    public static final Creator<AuthTokenLifespan> CREATOR = new Creator<AuthTokenLifespan>() {
        @Override
        public AuthTokenLifespan createFromParcel(@NotNull Parcel in) {
            return new AuthTokenLifespan(in);
        }

        @Override
        public AuthTokenLifespan[] newArray(int size) {
            return new AuthTokenLifespan[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NotNull Parcel dest, int flags) {
        Bundle bundle = new Bundle(2);
        // The "time" and "units" keys must match the reads in the parcel constructor.
        bundle.putInt("time", m_time);
        bundle.putString("units", m_units);
        dest.writeBundle(bundle);
    }
}
