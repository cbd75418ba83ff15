/*
 * Holds one range entry: a display value and up to four optional integer bounds. The bounds are
 * boxed Integers so that an unset bound stays null instead of zero. writeToParcel stores only the
 * bounds that are set, and the Parcel constructor restores only the keys present, so a round trip
 * keeps the same set of bounds. RwisDisplayField carries a list of these.
 */
package crc.carsapp.modules.rwis.models;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RwisFieldRange 
    implements Parcelable
{
    public RwisFieldRange() {}
    
    private RwisFieldRange(@NotNull Parcel in)
    {
        Bundle data = in.readBundle(RwisFieldRange.class.getClassLoader());
        
        m_displayValue = data.getString(RWIS_RANGE_DISPLAY_VALUE_KEY, "");
        // containsKey is checked first because Bundle.getInt returns 0 for a missing key, which
        // would turn an absent bound into a real zero. For example, an entry written with only a
        // minimum inclusive bound of 10 reads back with that bound at 10 and the other three null.
        if (data.containsKey(RWIS_RANGE_MIN_INCLUSIVE_KEY))
        {
            m_minInclusive = data.getInt(RWIS_RANGE_MIN_INCLUSIVE_KEY);
        }
        if (data.containsKey(RWIS_RANGE_MAX_INCLUSIVE_KEY))
        {
            m_maxInclusive = data.getInt(RWIS_RANGE_MAX_INCLUSIVE_KEY);
        }
        if (data.containsKey(RWIS_RANGE_MIN_EXCLUSIVE_KEY))
        {
            m_minExclusive = data.getInt(RWIS_RANGE_MIN_EXCLUSIVE_KEY);
        }
        if (data.containsKey(RWIS_RANGE_MAX_EXCLUSIVE_KEY))
        {
            m_maxExclusive = data.getInt(RWIS_RANGE_MAX_EXCLUSIVE_KEY);
        }
    }
    
    @NotNull
    public String getDisplayValue()
    {
        return m_displayValue;
    }

    public void setDisplayValue(@NotNull String displayValue)
    {
        m_displayValue = displayValue;
    }
    
    /**
     * Null means the bound was never set. Callers must check for null before unboxing, or they get
     * a NullPointerException.
     */
    @Nullable
    public Integer getMinInclusive()
    {
        return m_minInclusive;
    }

    public void setMinInclusive(@Nullable Integer min)
    {
        m_minInclusive = min;
    }
    
    @Nullable
    public Integer getMaxInclusive()
    {
        return m_maxInclusive;
    }

    public void setMaxInclusive(@Nullable Integer max)
    {
        m_maxInclusive = max;
    }
    
    @Nullable
    public Integer getMinExclusive()
    {
        return m_minExclusive;
    }

    public void setMinExclusive(@Nullable Integer min)
    {
        m_minExclusive = min;
    }
    
    @Nullable
    public Integer getMaxExclusive()
    {
        return m_maxExclusive;
    }

    public void setMaxExclusive(@Nullable Integer max)
    {
        m_maxExclusive = max;
    }
    
    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(@NotNull Parcel dest, int flags)
    {
        Bundle data = new Bundle(5);
        
        // The display value is always written. Each bound is unboxed into an int only when
        // non-null, since unboxing null would throw.
        data.putString(RWIS_RANGE_DISPLAY_VALUE_KEY, m_displayValue);
        if (m_minInclusive != null)
        {
            data.putInt(RWIS_RANGE_MIN_INCLUSIVE_KEY, m_minInclusive);
        }
        if (m_maxInclusive != null)
        {
            data.putInt(RWIS_RANGE_MAX_INCLUSIVE_KEY, m_maxInclusive);
        }
        if (m_minExclusive != null)
        {
            data.putInt(RWIS_RANGE_MIN_EXCLUSIVE_KEY, m_minExclusive);
        }
        if (m_maxExclusive != null)
        {
            data.putInt(RWIS_RANGE_MAX_EXCLUSIVE_KEY, m_maxExclusive);
        }
        
        dest.writeBundle(data);
    }
    
    public static final Creator<RwisFieldRange> CREATOR = new Creator<RwisFieldRange>()
    {
        @Override
        public RwisFieldRange createFromParcel(@NotNull Parcel source)
        {
            return new RwisFieldRange(source);
        }

        @Override
        public RwisFieldRange[] newArray(int size)
        {
            return new RwisFieldRange[size];
        }
    };
    
    private @NotNull String m_displayValue = "";
    private @Nullable Integer m_minInclusive;
    private @Nullable Integer m_maxInclusive;
    private @Nullable Integer m_minExclusive;
    private @Nullable Integer m_maxExclusive;
    
    /**
     * These keys are shared by both parcel directions. A bound's key is present in the Bundle only
     * when that bound was set.
     */
    final private static String RWIS_RANGE_DISPLAY_VALUE_KEY = "displayValue";
    final private static String RWIS_RANGE_MIN_INCLUSIVE_KEY = "minInclusive";
    final private static String RWIS_RANGE_MAX_INCLUSIVE_KEY = "maxInclusive";
    final private static String RWIS_RANGE_MIN_EXCLUSIVE_KEY = "minExclusive";
    final private static String RWIS_RANGE_MAX_EXCLUSIVE_KEY = "maxExclusive";
}
