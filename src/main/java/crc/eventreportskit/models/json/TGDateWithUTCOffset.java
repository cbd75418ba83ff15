/*
 * Pairs a time value with a UTC offset, both plain longs, and moves them through Android Parcels
 * inside a two-entry Bundle keyed by "time" and "utcOffset". The private Parcel constructor,
 * called from CREATOR, reads the same keys that writeToParcel writes.
 */
package crc.eventreportskit.models.json;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import org.jetbrains.annotations.NotNull;

public class TGDateWithUTCOffset implements Parcelable {

    //**********  Private Members **********


    private static final String TIME_KEY = "time";
    private static final String UTC_OFFSET_KEY = "utcOffset";


    /**
     * Both fields are 0 after the no-argument constructor, and the code applies no unit or range
     * check to either.
     */
    private long m_time;
    private long m_utcOffset;


    //**********  Construction **********


    public TGDateWithUTCOffset() {
    }


    //**********  Accessors **********


    public long getTime() {
        return m_time;
    }

    public void setTime(long time) {
        m_time = time;
    }

    public long getUtcOffset() {
        return m_utcOffset;
    }

    public void setUtcOffset(long utcOffset) {
        m_utcOffset = utcOffset;
    }


    //**********  Parcelable **********


    private TGDateWithUTCOffset(@NotNull Parcel source) {
        Bundle bundle = source.readBundle(TGDateWithUTCOffset.class.getClassLoader());

        // getLong returns 0 for a missing key, so a Bundle lacking an entry yields the same value
        // as a fresh instance.
        m_time = bundle.getLong(TIME_KEY);
        m_utcOffset = bundle.getLong(UTC_OFFSET_KEY);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NotNull Parcel dest, int flags) {
        Bundle bundle = new Bundle(2);

        bundle.putLong(TIME_KEY, m_time);
        bundle.putLong(UTC_OFFSET_KEY, m_utcOffset);

        dest.writeBundle(bundle);
    }

    public static final Parcelable.Creator<TGDateWithUTCOffset> CREATOR = new Parcelable.Creator<TGDateWithUTCOffset>() {
        @Override
        public TGDateWithUTCOffset createFromParcel(@NotNull Parcel source) {
            return new TGDateWithUTCOffset(source);
        }

        @Override
        public TGDateWithUTCOffset[] newArray(int size) {
            return new TGDateWithUTCOffset[size];
        }
    };


}
