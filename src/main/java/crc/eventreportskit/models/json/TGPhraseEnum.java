/*
 * Carries a pair of integers, a category and a code, and parcels them as a two-entry Bundle keyed
 * "category" and "code". CREATOR rebuilds the object through the private Parcel constructor.
 */
package crc.eventreportskit.models.json;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import org.jetbrains.annotations.NotNull;

public class TGPhraseEnum implements Parcelable
{
    private static final String CATEGORY_KEY = "category";
    private static final String CODE_KEY = "code";

    public static final Creator<TGPhraseEnum> CREATOR = new Creator<TGPhraseEnum>()
    {
        @Override public TGPhraseEnum createFromParcel(@NotNull Parcel in)
        {
            return new TGPhraseEnum(in);
        }

        @Override public TGPhraseEnum[] newArray(int size)
        {
            return new TGPhraseEnum[size];
        }
    };

    // private member variables
    private int m_category;
    private int m_code;

    public TGPhraseEnum() {}

    public int getCategory()
    {
        return m_category;
    }

    public void setCategory(final int category)
    {
        m_category = category;
    }

    public int getCode()
    {
        return m_code;
    }

    public void setCode(final int code)
    {
        m_code = code;
    }

    /**
     * Reads the same two keys that writeToParcel writes. A key absent from the Bundle reads as 0,
     * as does any field never set.
     */
    private TGPhraseEnum(@NotNull Parcel bundle)
    {
        Bundle data = bundle.readBundle(TGPhraseEnum.class.getClassLoader());
        m_category = data.getInt(CATEGORY_KEY);
        m_code = data.getInt(CODE_KEY);
    }

    @Override public int describeContents()
    {
        return 0;
    }

    @Override public void writeToParcel(@NotNull Parcel dest, int flags)
    {
        // Capacity 2 matches the two ints put. Writer and reader agree by key rather than by
        // position.
        Bundle data = new Bundle(2);
        data.putInt(CATEGORY_KEY, m_category);
        data.putInt(CODE_KEY, m_code);
        dest.writeBundle(data);
    }
}
