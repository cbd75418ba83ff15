/*
 * Pairs a numeric duration with its display text so the two can cross a Parcel together. Both are
 * written into one Bundle under "value" and "text", and the private constructor used by CREATOR
 * reads them back. A missing number becomes 0, and a missing or null text becomes "".
 */
package crc.usertripskit.models.json;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import org.jetbrains.annotations.NotNull;

public class GoogleDuration implements Parcelable
{
    /**
     * Stored as a double without validation; the class attaches no unit to it.
     */
    private double m_value = 0;
    @NotNull
    private String m_text = "";

    public GoogleDuration() { }

    private GoogleDuration(@NotNull Parcel in)
    {
        Bundle bundle = in.readBundle(GoogleDuration.class.getClassLoader());
        m_value = bundle.getDouble("value", 0);
        m_text = bundle.getString("text", "");
    }

    public double getValue()
    {
        return m_value;
    }

    public void setValue(double value)
    {
        m_value = value;
    }

    @NotNull
    public String getText()
    {
        return m_text;
    }

    public void setText(@NotNull String text)
    {
        m_text = text;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    public static final Creator<GoogleDuration> CREATOR
            = new Creator<GoogleDuration>()
    {
        public GoogleDuration createFromParcel(@NotNull Parcel in)
        {
            return new GoogleDuration(in);
        }

        public GoogleDuration[] newArray(int size)
        {
            return new GoogleDuration[size];
        }
    };

    @Override
    public void writeToParcel(@NotNull Parcel dest, int flags)
    {
        // The capacity of 2 matches the two entries put below.
        Bundle bundle = new Bundle(2);
        bundle.putDouble("value", m_value);
        bundle.putString("text", m_text);
        dest.writeBundle(bundle);
    }
}
