/*
 * Describes a mobile carrier (name, SMS email template, message length limit and numeric id) and
 * moves it through Parcels as a four-entry Bundle. The two strings are kept non-null: their fields
 * start as "" and the Parcel constructor reads them with "" defaults. toString returns only the
 * name, so any text rendering of the object shows the carrier name.
 */
package crc.publicaccountskit.models;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import org.jetbrains.annotations.NotNull;

public class MobileCarrier implements Parcelable
{
    private static final String MOBILE_CARRIER_NAME_KEY                 = "name";
    private static final String MOBILE_CARRIER_SMS_TEMPLATE_KEY         = "smsEmailTemplate";
    /**
     * Key strings for the Bundle entries. The Parcel constructor and writeToParcel must use the
     * same constant for each field, or a value reads back as its default.
     */
    private static final String MOBILE_CARRIER_ID_KEY                   = "id";
    private static final String MOBILE_CARRIER_MESSAGE_LENGTH_LIMIT_KEY = "messageLengthLimit";

    public static final Creator<MobileCarrier> CREATOR = new Creator<MobileCarrier>()
    {
        @Override public MobileCarrier createFromParcel(@NotNull Parcel source)
        {
            return new MobileCarrier(source);
        }

        @Override public MobileCarrier[] newArray(int size)
        {
            return new MobileCarrier[size];
        }
    };

    ///////////////////////
    //Private Member Vars
    ///////////////////////
    @NotNull
    private String m_name = "";
    @NotNull
    private String m_smsEmailTemplate = "";
    /**
     * Both ints start at 0 until set or read from a parcel, and a missing Bundle entry also reads
     * as 0.
     */
    private int m_messageLengthLimit;
    private int m_id;

    ///////////////////////
    //Public Constructor
    ///////////////////////
    public MobileCarrier()
    {

    }

    ///////////////////////
    //Private Constructor
    ///////////////////////
    private MobileCarrier(@NotNull Parcel inData)
    {
        Bundle data = inData.readBundle(MobileCarrier.class.getClassLoader());

        // The "" defaults apply when an entry is absent or holds null, so the @NotNull string
        // fields stay non-null after unparceling.
        m_name               = data.getString(MOBILE_CARRIER_NAME_KEY, "");
        m_smsEmailTemplate   = data.getString(MOBILE_CARRIER_SMS_TEMPLATE_KEY, "");
        m_messageLengthLimit = data.getInt(MOBILE_CARRIER_MESSAGE_LENGTH_LIMIT_KEY);
        m_id                 = data.getInt(MOBILE_CARRIER_ID_KEY);
    }

    ///////////////////////
    //Public Methods
    ///////////////////////

    @Override
    @NotNull
    public String toString()
    {
        // Returning the bare name means string conversion, such as concatenation or
        // String.valueOf, shows the carrier by name.
        return m_name;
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

    public int getId()
    {
        return m_id;
    }

    public void setId(int id)
    {
        m_id = id;
    }

    @NotNull
    public String getSmsEmailTemplate()
    {
        return m_smsEmailTemplate;
    }

    public void setSmsEmailTemplate(@NotNull String smsEmailTemplate)
    {
        m_smsEmailTemplate = smsEmailTemplate;
    }

    public int getMessageLengthLimit()
    {
        return m_messageLengthLimit;
    }

    public void setMessageLengthLimit(int messageLengthLimit)
    {
        m_messageLengthLimit = messageLengthLimit;
    }

    /////////////////////////////////////////
    //Interface Parcelable
    /////////////////////////////////////////
    @Override public int describeContents()
    {
        return 0;
    }

    @Override public void writeToParcel(@NotNull Parcel dest, int flags)
    {
        // Capacity 4 matches the four entries written below, and each is stored under the same key
        // the Parcel constructor reads.
        Bundle data = new Bundle(4);

        data.putString(MOBILE_CARRIER_NAME_KEY,                 m_name);
        data.putString(MOBILE_CARRIER_SMS_TEMPLATE_KEY,         m_smsEmailTemplate);
        data.putInt(MOBILE_CARRIER_MESSAGE_LENGTH_LIMIT_KEY,    m_messageLengthLimit);
        data.putInt(MOBILE_CARRIER_ID_KEY,                      m_id);

        dest.writeBundle(data);
    }
}
