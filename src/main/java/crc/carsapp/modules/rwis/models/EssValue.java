/*
 * Holds one reading of a sensor field: a value type, a raw string, a valid flag and an optional
 * NTCIP type. The raw value and flag are set either by copying from an EssNtcipValue, which
 * carries its own validity, or through the string, enum and date setters, which always mark the
 * value valid. EssField.hasValidData later reads that flag. All four fields are parceled through a
 * Bundle and read back by the private Parcel constructor.
 */
package crc.carsapp.modules.rwis.models;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnore;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class EssValue 
    implements Parcelable
{
    public EssValue() {}
    
    /**
     * Only the value type has a "" default. The NTCIP type and raw value stay null when absent,
     * and the flag defaults to false.
     */
    private EssValue(@NotNull Parcel in)
    {
        Bundle data = in.readBundle(EssValue.class.getClassLoader());
        
        m_valueType = data.getString(ESS_VALUE_TYPE_KEY, "");
        m_ntcipValueType = data.getString(ESS_VALUE_NTCIP_KEY);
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
    
    /**
     * A null source resets this to an empty, invalid reading. After setNtcipValue(null),
     * getValidValue returns false, and getRawValue and getNtcipValueType return "" rather than
     * null.
     */
    public void setNtcipValue(@Nullable EssNtcipValue value)
    {
        if (value != null)
        {
            m_rawValue = value.getRawValue();
            m_valid = value.getValidValue();
            m_ntcipValueType = value.getValueType();
        }
        else
        {
            m_rawValue = "";
            m_valid = false;
            m_ntcipValueType = "";
        }
    }
    
    /**
     * The three setters setString, setEnum and setDate behave the same way: each stores the
     * string, even null, marks it valid and clears the NTCIP type to "".
     */
    public void setString(@Nullable String value)
    {
        m_rawValue = value;
        m_valid = true;
        m_ntcipValueType = "";
    }
    
    public void setEnum(@Nullable String value)
    {
        m_rawValue = value;
        m_valid = true;
        m_ntcipValueType = "";
    }
    
    public void setDate(@Nullable String value)
    {
        m_rawValue = value;
        m_valid = true;
        m_ntcipValueType = "";
    }
    
    public boolean getValidValue()
    {
        return m_valid;
    }
    
    public void setValidValue(boolean valid)
    {
        m_valid = valid;
    }
    
    /**
     * Jackson leaves the properties behind these two getters out of its JSON mapping. They are
     * filled through setNtcipValue or the typed setters instead.
     */
    @JsonIgnore
    @Nullable
    public String getNtcipValueType()
    {
        return m_ntcipValueType;
    }
    
    @JsonIgnore
    @Nullable
    public String getRawValue()
    {
        return m_rawValue;
    }
    
    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(@NotNull Parcel dest, int flags)
    {
        Bundle data = new Bundle(4);
        
        data.putString(ESS_VALUE_TYPE_KEY, m_valueType);
        // All four fields are written, including a null NTCIP type or raw value, under the keys
        // the Parcel constructor reads.
        data.putString(ESS_VALUE_NTCIP_KEY, m_ntcipValueType);
        data.putString(ESS_VALUE_RAW_KEY, m_rawValue);
        data.putBoolean(ESS_VALUE_VALID_KEY, m_valid);
        
        dest.writeBundle(data);
    }
    
    public static final Creator<EssValue> CREATOR = new Creator<EssValue>()
    {
        @Override
        public EssValue createFromParcel(@NotNull Parcel source)
        {
            return new EssValue(source);
        }

        @Override
        public EssValue[] newArray(int size)
        {
            return new EssValue[size];
        }
    };
    
    private @NotNull String  m_valueType       = "";
    private @Nullable String m_ntcipValueType;
    private @Nullable String m_rawValue;
    private boolean m_valid;
    
    private final static String ESS_VALUE_TYPE_KEY = "valueType";
    private final static String ESS_VALUE_NTCIP_KEY = "ntcipValue";
    private final static String ESS_VALUE_RAW_KEY = "rawValue";
    private final static String ESS_VALUE_VALID_KEY = "validValue";
}
