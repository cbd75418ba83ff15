/*
 * Wraps the optional alert schedule attached to a trip so it can be set, read and passed as a
 * Parcelable. The schedule is written into a one-entry Bundle under the "alertSchedule" key and
 * read back by the private constructor. The schedule may be null at every stage, and callers must
 * handle that.
 */
package crc.usertripskit.models.json;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import crc.usertripskit.models.AlertSchedule;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 Embedded data attached to a trip, currently holding its alert schedule.
 */
public class TGTripEmbeddedData implements Parcelable
{
    // JSON Keys
    private static final String ALERT_SCHEDULE_KEY = "alertSchedule";


    // Fields
    @Nullable private AlertSchedule m_alertSchedule;


    // Constructors
    public TGTripEmbeddedData() {}
    /**
     * The schedule is kept by reference, so later changes to that object show up through
     * getAlertSchedule.
     */
    public TGTripEmbeddedData(@Nullable AlertSchedule alertSchedule)
    {
        m_alertSchedule = alertSchedule;
    }


    // Accessors
    @Nullable
    public AlertSchedule getAlertSchedule()
    {
        return m_alertSchedule;
    }
    public void setAlertSchedule(@Nullable AlertSchedule alertSchedule)
    {
        m_alertSchedule = alertSchedule;
    }


    // Parcelable methods
    public static final Creator<TGTripEmbeddedData> CREATOR = new Creator<TGTripEmbeddedData>() {

        @Override public TGTripEmbeddedData createFromParcel(@NotNull Parcel source)
        {
            return new TGTripEmbeddedData(source);
        }

        @Override public TGTripEmbeddedData[] newArray(int size)
        {
            return new TGTripEmbeddedData[size];
        }
    };

    private TGTripEmbeddedData(@NotNull Parcel source)
    {
        Bundle bundle = source.readBundle(TGTripEmbeddedData.class.getClassLoader());
        // The class loader lets the Bundle create the AlertSchedule instance; a missing or null
        // entry yields null.
        m_alertSchedule = bundle.getParcelable(ALERT_SCHEDULE_KEY);
    }

    @Override public int describeContents()
    {
        return 0;
    }

    @Override public void writeToParcel(@NotNull Parcel dest, int flags)
    {
        Bundle bundle = new Bundle(1);
        // A null schedule is stored as null, so the round trip preserves the absent state.
        bundle.putParcelable(ALERT_SCHEDULE_KEY, m_alertSchedule);
        dest.writeBundle(bundle);
    }
}
