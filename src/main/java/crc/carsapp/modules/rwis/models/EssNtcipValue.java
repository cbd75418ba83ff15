/*
 * Carries one NTCIP reading as a type string, a raw string value and a valid flag, and parcels
 * them through a Bundle. EssValue.setNtcipValue copies all three into its own fields.
 */
package crc.carsapp.modules.rwis.models;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class EssNtcipValue 
    implements Parcelable
{
    public EssNtcipValue() {}
    
    /**
     * A missing value type reads back as "" and a missing flag as false. The raw value has no
     * default and stays null when absent, which matches its nullable getter.
     */
    private EssNtcipValue(@NotNull Parcel in)
    {
        Bundle data = in.readBundle(EssNtcipValue.class.getClassLoader());
        
        m_valueType = data.getString(ESS_VALUE_TYPE_KEY, "");
        m_rawValue = data.getString(ESS_VALUE_RAW_KEY);
        m_valid = data.getBoolean(ESS_VALUE_VALID_KEY, false);
    }
    
    @NotNull
    public String getValueType()
    {
        return m_valueType;
    }

    public void setValueType(@NotNull String valueType)
    {
        m_valueType = valueType;
    }
    
    @Nullable
    public String getRawValue()
    {
        return m_rawValue;
    }

    public void setRawValue(@Nullable String rawValue)
    {
        m_rawValue = rawValue;
    }
    
    public boolean getValidValue()
    {
        return m_valid;
    }

    public void setValidValue(boolean valid)
    {
        m_valid = valid;
    }
    
    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(@NotNull Parcel dest, int flags)
    {
        // The three fields go in under the same keys the Parcel constructor reads, and a null raw
        // value is stored as null.
        Bundle data = new Bundle(4);
        
        data.putString(ESS_VALUE_TYPE_KEY, m_valueType);
        data.putString(ESS_VALUE_RAW_KEY, m_rawValue);
        data.putBoolean(ESS_VALUE_VALID_KEY, m_valid);
        
        dest.writeBundle(data);
    }
    
    public static final Creator<EssNtcipValue> CREATOR = new Creator<EssNtcipValue>()
    {
        @Override
        public EssNtcipValue createFromParcel(@NotNull Parcel source)
        {
            return new EssNtcipValue(source);
        }

        @Override
        public EssNtcipValue[] newArray(int size)
        {
            return new EssNtcipValue[size];
        }
    };
    
    private @NotNull String  m_valueType  = "";
    private @Nullable String m_rawValue;
    private boolean m_valid;
    
    /**
     * These keys must match between writeToParcel and the Parcel constructor. A key renamed on one
     * side reads back as its default.
     */
    private final static String ESS_VALUE_TYPE_KEY = "valueType";
    private final static String ESS_VALUE_RAW_KEY = "rawValue";
    private final static String ESS_VALUE_VALID_KEY = "validValue";
}
