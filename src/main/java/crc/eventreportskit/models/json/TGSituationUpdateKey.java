/*
 * Pairs a situation id string with an update number and keeps the id non-null. The public
 * constructor starts the id as the empty string, and the Parcel constructor reads it with an
 * empty-string default. Both fields travel as a two-entry Bundle written by writeToParcel and read
 * back through CREATOR.
 */
package crc.eventreportskit.models.json;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import org.jetbrains.annotations.NotNull;

public class TGSituationUpdateKey implements Parcelable
{
    private static final String SITUATION_ID_KEY = "situationId";
    private static final String UPDATE_NUMBER_KEY = "updateNumber";

    public static final Parcelable.Creator<TGSituationUpdateKey> CREATOR = new Parcelable.Creator<TGSituationUpdateKey>()
    {
        @Override public TGSituationUpdateKey createFromParcel(@NotNull Parcel in)
        {
            return new TGSituationUpdateKey(in);
        }

        @Override public TGSituationUpdateKey[] newArray(int size)
        {
            return new TGSituationUpdateKey[size];
        }
    };

    // private member variables
    @NotNull private String m_situationId;
    private int              m_updateNumber;

    public TGSituationUpdateKey()
    {
        m_situationId = "";
    }

    private TGSituationUpdateKey(@NotNull Parcel bundle)
    {
        Bundle data = bundle.readBundle(TGSituationUpdateKey.class.getClassLoader());
        // The default covers an entry that is absent or holds null, so m_situationId is non-null
        // after unparceling. A missing update number reads as 0.
        m_situationId = data.getString(SITUATION_ID_KEY, "");
        m_updateNumber = data.getInt(UPDATE_NUMBER_KEY);
    }

    @NotNull public String getSituationId()
    {
        return m_situationId;
    }

    public void setSituationId(@NotNull final String situationId)
    {
        m_situationId = situationId;
    }

    public int getUpdateNumber()
    {
        return m_updateNumber;
    }

    public void setUpdateNumber(final int updateNumber)
    {
        m_updateNumber = updateNumber;
    }

    @Override public int describeContents()
    {
        return 0;
    }

    @Override public void writeToParcel(@NotNull Parcel dest, int flags)
    {
        // Capacity 2 matches the id and the update number stored below.
        Bundle data = new Bundle(2);
        data.putString(SITUATION_ID_KEY, m_situationId);
        data.putInt(UPDATE_NUMBER_KEY, m_updateNumber);
        dest.writeBundle(data);
    }
}
