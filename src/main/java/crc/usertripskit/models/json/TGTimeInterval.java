/*
 * Stores a start and end time in milliseconds, with a copy method and Parcelable support.
 * writeToParcel puts both longs in a Bundle keyed by the JSON names and the private constructor
 * reads them back by the same keys. No ordering between start and end is enforced.
 */
package crc.usertripskit.models.json;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import org.jetbrains.annotations.NotNull;

/**
 A time interval given by its start and end time in milliseconds.
 */
public class TGTimeInterval implements Parcelable
{
    // JSON Keys
    private static final String START_TIME_KEY = "startMillis";
    private static final String END_TIME_KEY = "endMillis";


    // Fields
    private long m_startMillis = 0;
    /**
     * Both times default to 0, so a new interval starts and ends at the same instant until set.
     */
    private long m_endMillis = 0;


    public TGTimeInterval() {}


    // Accessors
    public long getStartMillis()
    {
        return m_startMillis;
    }
    public void setStartMillis(long startMillis)
    {
        m_startMillis = startMillis;
    }

    public long getEndMillis()
    {
        return m_endMillis;
    }
    public void setEndMillis(long endMillis)
    {
        m_endMillis = endMillis;
    }

    /**
     * Both values are primitives, so the copy shares no state with this object.
     */
    @NotNull public TGTimeInterval copy()
    {
        TGTimeInterval copy = new TGTimeInterval();
        copy.m_startMillis = m_startMillis;
        copy.m_endMillis = m_endMillis;

        return copy;
    }


    // Parcelable methods
    public static final Creator<TGTimeInterval> CREATOR = new Creator<TGTimeInterval>() {

        @Override public TGTimeInterval createFromParcel(@NotNull Parcel source)
        {
            return new TGTimeInterval(source);
        }

        @Override public TGTimeInterval[] newArray(int size)
        {
            return new TGTimeInterval[size];
        }
    };

    /**
     * A missing entry reads back as 0, the same as the field default.
     */
    private TGTimeInterval(@NotNull Parcel source)
    {
        Bundle bundle = source.readBundle(TGTimeInterval.class.getClassLoader());
        m_startMillis = bundle.getLong(START_TIME_KEY, 0);
        m_endMillis = bundle.getLong(END_TIME_KEY, 0);
    }

    @Override public int describeContents()
    {
        return 0;
    }

    @Override public void writeToParcel(@NotNull Parcel dest, int flags)
    {
        Bundle bundle = new Bundle(2);
        bundle.putLong(START_TIME_KEY, m_startMillis);
        bundle.putLong(END_TIME_KEY, m_endMillis);
        dest.writeBundle(bundle);
    }
}
