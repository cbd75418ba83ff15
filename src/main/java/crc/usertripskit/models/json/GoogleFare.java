/*
 * Pairs a numeric fare amount with a currency string and carries them through a Parcel.
 * writeToParcel puts the amount under "value" and the currency under "currency" in one Bundle. The
 * private constructor behind CREATOR reads both back, falling back to 0 and "".
 */
package crc.usertripskit.models.json;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import org.jetbrains.annotations.NotNull;

public class GoogleFare implements Parcelable
{
    /**
     * The amount is a double, so the class does no rounding or currency-specific scaling.
     */
    private double m_value = 0;
    @NotNull
    private String m_currency = "";

    public GoogleFare() { }

    private GoogleFare(@NotNull Parcel in)
    {
        Bundle bundle = in.readBundle(GoogleFare.class.getClassLoader());
        m_value = bundle.getDouble("value", 0);
        // A missing or null currency becomes "", which keeps getCurrency non-null.
        m_currency = bundle.getString("currency", "");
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
    public String getCurrency()
    {
        return m_currency;
    }

    public void setCurrency(@NotNull String currency)
    {
        m_currency = currency;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    public static final Creator<GoogleFare> CREATOR
            = new Creator<GoogleFare>()
    {
        public GoogleFare createFromParcel(@NotNull Parcel in)
        {
            return new GoogleFare(in);
        }

        public GoogleFare[] newArray(int size)
        {
            return new GoogleFare[size];
        }
    };

    @Override
    public void writeToParcel(@NotNull Parcel dest, int flags)
    {
        Bundle bundle = new Bundle(2);
        bundle.putDouble("value", m_value);
        bundle.putString("currency", m_currency);
        dest.writeBundle(bundle);
    }
}
