/*
 * Pairs an enumeration value with the text shown for it, and parcels both through a Bundle so that
 * lists of these can travel inside RwisDisplayField.
 */
package crc.carsapp.modules.rwis.models;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import org.jetbrains.annotations.NotNull;

public class RwisEnumeration 
    implements Parcelable
{
    public RwisEnumeration() {}
    
    private RwisEnumeration(@NotNull Parcel in)
    {
        Bundle data = in.readBundle(EssNtcipValue.class.getClassLoader());
        
        // Both strings default to "" when missing or null in the Bundle, so a rebuilt entry holds
        // empty strings rather than null.
        m_value = data.getString(RWIS_ENUMERATION_VALUE_KEY, "");
        m_display = data.getString(RWIS_ENUMERATION_DISPLAY_KEY, "");
    }
    
    @NotNull
    public String getValue()
    {
        return m_value;
    }

    public void setValue(@NotNull String value)
    {
        m_value = value;
    }
    
    @NotNull
    public String getDisplay()
    {
        return m_display;
    }

    public void setDisplay(@NotNull String display)
    {
        m_display = display;
    }
    
    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(@NotNull Parcel dest, int flags)
    {
        // Both strings are always written, under the two keys the Parcel constructor reads.
        Bundle data = new Bundle(2);
        
        data.putString(RWIS_ENUMERATION_VALUE_KEY, m_value);
        data.putString(RWIS_ENUMERATION_DISPLAY_KEY, m_display);
        
        dest.writeBundle(data);
    }
    
    public static final Creator<RwisEnumeration> CREATOR = new Creator<RwisEnumeration>()
    {
        @Override
        public RwisEnumeration createFromParcel(@NotNull Parcel source)
        {
            return new RwisEnumeration(source);
        }

        @Override
        public RwisEnumeration[] newArray(int size)
        {
            return new RwisEnumeration[size];
        }
    };

    private @NotNull String m_value = "";
    private @NotNull String m_display = "";
    
    /**
     * These keys must stay in step between writeToParcel and the Parcel constructor.
     */
    final private static String RWIS_ENUMERATION_VALUE_KEY = "value";
    final private static String RWIS_ENUMERATION_DISPLAY_KEY = "display";
}
