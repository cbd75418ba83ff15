/*
 * Describes how one sensor field is shown: its field name, display label, format string, priority,
 * units and units label, plus optional lists of enumeration entries and value ranges. Jackson maps
 * it from JSON, binding the label to the "display" key and the field name to "name". getDataType
 * derives the kind of data from the format and the enumeration list, and EssField.hasValidData
 * uses that kind to decide whether a value must be marked valid. The whole description is parceled
 * through a Bundle.
 */
package crc.carsapp.modules.rwis.models;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RwisDisplayField 
    implements Parcelable
{
    public RwisDisplayField() {}
    
    private RwisDisplayField(@NotNull Parcel in)
    {
        // The class loader lets the Bundle rebuild the RwisEnumeration and RwisFieldRange lists.
        // The display label and name default to "" when missing; the other strings and both lists
        // stay null.
        Bundle data = in.readBundle(RwisFieldRange.class.getClassLoader());
        
        m_displayName = data.getString(ESS_FIELD_DISPLAY_KEY, "");
        m_format = data.getString(ESS_FIELD_FORMAT_KEY);
        m_priority = data.getString(ESS_FIELD_PRIORITY_KEY);
        m_units = data.getString(ESS_FIELD_UNITS_KEY);
        m_unitsDisplay = data.getString(ESS_FIELD_UNITS_DISPLAY_KEY);
        m_enumerations = data.getParcelableArrayList(ESS_FIELD_ENUMERATION_KEY);
        m_ranges = data.getParcelableArrayList(ESS_FIELD_RANGE_KEY);
        m_name = data.getString(ESS_FIELD_NAME_KEY, "");
    }
    
    @JsonProperty("display")
    @NotNull
    public String getDisplayName()
    {
        return m_displayName;
    }

    public void setDisplayName(@NotNull String displayName)
    {
        m_displayName = displayName;
    }
    
    @Nullable
    public String getFormat()
    {
        return m_format;
    }
    
    public void setFormat(@Nullable String format)
    {
        m_format = format;
    }
    
    @JsonProperty("name")
    @NotNull
    public String getFieldName()
    {
        return m_name;
    }
    
    public void setFieldName(@NotNull String name)
    {
        m_name = name;
    }
    
    @Nullable
    public String getPriority()
    {
        return m_priority;
    }
    
    public void setPriority(@Nullable String priority)
    {
        m_priority = priority;
    }
    
    @Nullable
    public String getUnits()
    {
        return m_units;
    }
    
    public void setUnits(@Nullable String units)
    {
        m_units = units;
    }
    
    @Nullable
    public String getUnitsDisplay()
    {
        return m_unitsDisplay;
    }
    
    public void setUnitsDisplay(@Nullable String unitsDisplay)
    {
        m_unitsDisplay = unitsDisplay;
    }
    
    @Nullable
    public ArrayList<RwisEnumeration> getEnumerations()
    {
        return m_enumerations;
    }
    
    public void setEnumeration(@Nullable ArrayList<RwisEnumeration> enumerations)
    {
        m_enumerations = enumerations;
    }
    
    @Nullable
    public ArrayList<RwisFieldRange> getRange()
    {
        return m_ranges;
    }
    
    public void setRange(@Nullable ArrayList<RwisFieldRange> ranges)
    {
        m_ranges = ranges;
    }
    
    /**
     * Excluded from Jackson's mapping because the value is derived from the format and
     * enumerations rather than stored.
     */
    @JsonIgnore
    @NotNull
    public RwisFieldDataType getDataType()
    {
        // DATE is the fallback when no rule matches, for example a null format with no
        // enumerations. The rules are tried in order, with exact, case-sensitive matches on
        // "RANGES" and "WIND_DIRECTION". A format of "RANGES" gives RANGE even when enumerations
        // are present. A format of "#.##" gives ENUMERATION when the enumeration list is
        // non-empty, and NTCIP_VALUE only when that list is null or empty.
        RwisFieldDataType dataType = RwisFieldDataType.DATE;
        
        if (m_format != null && m_format.equals("RANGES"))
        {
            dataType = RwisFieldDataType.RANGE;
        }
        else if (m_format != null && m_format.equals("WIND_DIRECTION"))
        {
              dataType = RwisFieldDataType.WIND_DIRECTION;
        }
        // Enumerations take precedence over a "#" format.
        else if (m_enumerations != null && m_enumerations.size() > 0)
        {
            dataType = RwisFieldDataType.ENUMERATION;
        }
        else if (m_format != null && m_format.contains("#"))
        {
            dataType = RwisFieldDataType.NTCIP_VALUE;
        }
        
        return dataType;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(@NotNull Parcel dest, int flags)
    {
        // Writes all eight fields under the keys the Parcel constructor reads, with the two lists
        // stored as parcelable lists.
        Bundle data = new Bundle(8);
        
        data.putString(ESS_FIELD_DISPLAY_KEY, m_displayName);
        data.putString(ESS_FIELD_FORMAT_KEY, m_format);
        data.putString(ESS_FIELD_PRIORITY_KEY, m_priority);
        data.putString(ESS_FIELD_UNITS_KEY, m_units);
        data.putString(ESS_FIELD_UNITS_DISPLAY_KEY, m_unitsDisplay);
        data.putParcelableArrayList(ESS_FIELD_ENUMERATION_KEY, m_enumerations);
        data.putParcelableArrayList(ESS_FIELD_RANGE_KEY, m_ranges);
        data.putString(ESS_FIELD_NAME_KEY, m_name);
        
        dest.writeBundle(data);
    }
    
    public static final Creator<RwisDisplayField> CREATOR = new Creator<RwisDisplayField>()
    {

        @Override
        public RwisDisplayField createFromParcel(@NotNull Parcel source)
        {
            return new RwisDisplayField(source);
        }

        @Override
        public RwisDisplayField[] newArray(int size)
        {
            return new RwisDisplayField[size];
        }
    };
    
    private @NotNull String m_displayName = "";
    private @Nullable String m_format;
    private @NotNull String m_name = "";
    private @Nullable String m_priority;
    private @Nullable String m_units;
    private @Nullable String m_unitsDisplay;
    private @Nullable ArrayList<RwisEnumeration> m_enumerations;
    private @Nullable ArrayList<RwisFieldRange> m_ranges;
    
    private final static String ESS_FIELD_DISPLAY_KEY = "display";
    private final static String ESS_FIELD_FORMAT_KEY = "format";
    private final static String ESS_FIELD_PRIORITY_KEY = "priority";
    private final static String ESS_FIELD_UNITS_KEY = "units";
    private final static String ESS_FIELD_UNITS_DISPLAY_KEY = "unitsDisplay";
    private final static String ESS_FIELD_ENUMERATION_KEY = "enumeration";
    private final static String ESS_FIELD_RANGE_KEY = "range";
    private final static String ESS_FIELD_NAME_KEY = "name";
    
    /**
     * These are the kinds getDataType returns. ENUMERATION is the only one EssField.hasValidData
     * accepts without a valid flag.
     */
    public enum RwisFieldDataType
    {
        NTCIP_VALUE,
        
        ENUMERATION,
        
        RANGE,
        
        DATE,
        
        WIND_DIRECTION
    }
}
