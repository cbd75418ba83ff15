/*
 * Holds one named sensor field with its EssValue readings and two display strings, and passes
 * between Android components as a Parcelable. A field is filled through setters and then checked
 * by hasValidData against the RwisDisplayField that describes it. The data type from that
 * description decides whether the first reading must be marked valid. Parceling packs the name and
 * value list into a Bundle, and the private Parcel constructor, reached through CREATOR, reads
 * them back under the same keys.
 */
package crc.carsapp.modules.rwis.models;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import crc.apikit.CrcLogger;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class EssField
    implements Parcelable
{
    public EssField() {}
    
    /**
     * Passing this class's loader lets the Bundle rebuild the EssValue entries in the list. The
     * name falls back to "" when its key is missing or null, while the list stays null if absent.
     */
    private EssField(@NotNull Parcel in)
    {
        Bundle data = in.readBundle(EssField.class.getClassLoader());
        
        m_name = data.getString(ESS_FIELD_NAME_KEY, "");
        m_fieldValues = data.getParcelableArrayList(ESS_FIELD_VALUES_KEY);
    }
    
    @NotNull
    public String getName()
    {
        return m_name;
    }

    public void setName(@NotNull String name)
    {
        m_name = name;
    }
    
    @NotNull
    public String getDisplayName()
    {
        return m_displayName;
    }
    
    public void setDisplayName(@NotNull String display)
    {
        m_displayName = display;
    }
    
    @NotNull
    public String getConvertedDisplayValue()
    {
        return m_convertedDisplayValue;
    }
    
    public void setConvertedDisplayValue(@NotNull String convertedValue)
    {
        m_convertedDisplayValue = convertedValue;
    }
    
    @Nullable
    public ArrayList<EssValue> getFieldValues()
    {
        return m_fieldValues;
    }

    public void setFieldValues(@Nullable ArrayList<EssValue> values)
    {
        m_fieldValues = values;
    }
    
    /**
     * Returns true only when the value list is non-empty and its first entry passes. A null or
     * empty list gives false without touching displayField; otherwise displayField must not be
     * null. For example, an ENUMERATION field whose first value is marked invalid still returns
     * true, while a RANGE field with the same value returns false and is logged.
     */
    public boolean hasValidData(RwisDisplayField displayField)
    {
        boolean hasValidData = false;
        ArrayList<EssValue> values = this.getFieldValues();
        if (values != null && !values.isEmpty())
        {
            // Only the first value is checked.
            EssValue value = values.get(0);
            RwisDisplayField.RwisFieldDataType dataType = displayField.getDataType();
            
            // Enumerations are always kept; other types need a valid value.
            if (dataType == RwisDisplayField.RwisFieldDataType.ENUMERATION || value.getValidValue())
            {
                hasValidData = true;
            }
            else
            {
                CrcLogger.LOG_INFO(LOG_TAG,"Field " +
                                   this.getName() +
                                   " does not have a valid value and is not an enumeration. Not including it");
            }
        }
        
        return hasValidData;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(@NotNull Parcel dest, int flags)
    {
        // Only the name and the value list are stored, so a copy rebuilt from a parcel has an
        // empty display name and converted display value until they are set again.
        Bundle data = new Bundle(2);
        
        data.putString(ESS_FIELD_NAME_KEY, m_name);
        data.putParcelableArrayList(ESS_FIELD_VALUES_KEY, m_fieldValues);
        
        dest.writeBundle(data);
    }
    
    public static final Creator<EssField> CREATOR = new Creator<EssField>()
    {
        @Override
        public EssField createFromParcel(@NotNull Parcel source)
        {
            return new EssField(source);
        }

        @Override
        public EssField[] newArray(int size)
        {
            return new EssField[size];
        }
    };

    private @NotNull String   m_name                   = "";
    private @NotNull String   m_displayName            = "";
    private @NotNull String   m_convertedDisplayValue  = "";
    private @Nullable ArrayList<EssValue> m_fieldValues;
    
    private final static String LOG_TAG = "EssField";
    /**
     * These keys are shared by writeToParcel and the Parcel constructor, so changing one side
     * alone breaks the round trip.
     */
    private final static String ESS_FIELD_NAME_KEY = "name";
    private final static String ESS_FIELD_VALUES_KEY = "fieldValues";
}
