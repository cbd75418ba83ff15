/*
 * Holds a user's SMS alert preferences (text and statewide alert flags, a numeric priority
 * threshold, phone number, carrier id, an optional alternative SMS email address and a phone
 * verification status) and moves them through Parcels and JSON. The nested SMSReportLevel enum
 * maps the threshold to named levels valued 1, 3, 5 and 10. PhoneVerificationStatus maps a stored
 * int to a verification state, and both enums fall back to a fixed constant for unknown values.
 * writeToParcel and the private Parcel constructor exchange one seven-entry Bundle keyed by the
 * public constants. copy and equals work through the report level rather than the raw threshold.
 */
package crc.publicaccountskit.models;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import crc.apikit.CrcLogger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Wraps the settings from an alerts tab.
 */

public class AlertSettings implements Parcelable
{
    ///////////////////////////////////
    //Constants
    ///////////////////////////////////
    private static final String LOG_TAG = "PublicAccountPhone";

    /**
     * Sentinel that the public constructor stores in m_mobileCarrierId until setMobileCarrierId is
     * called. A parcel round trip keeps it, because the id is always written, this value included.
     */
    public static final int NO_CARRIER_ID = -999;

    /**
     * These keys name the Bundle entries in writeToParcel and the Parcel constructor.
     * SEND_SMS_TEXT_ALERTS_KEY and SEND_STATEWIDE_MESSAGES_KEY also name the JSON properties of
     * their getters. SMS_REPORT_LEVEL_KEY holds the raw m_priorityThreshold.
     */
    public static final String PHONE_NUMBER_KEY             = "phoneNumber";
    public static final String MOBILE_CARRIER_ID_KEY        = "mobileCarrierId";
    public static final String ALTERNATIVE_SMS_EMAIL_KEY    = "alternativeSmsEmailAddress";
    public static final String SEND_SMS_TEXT_ALERTS_KEY     = "smsAlertEnabled";
    public static final String SMS_REPORT_LEVEL_KEY         = "priorityThreshold";
    public static final String SEND_STATEWIDE_MESSAGES_KEY  = "statewideEmergencyAlertsEnabled";
    public static final String PHONE_VERIFICATION_STATUS_KEY = "verificationStatus";


    ///////////////////////////////////
    //Public Factory
    ///////////////////////////////////
    public static final Creator<AlertSettings> CREATOR  = new Creator<AlertSettings>()
    {
        @Override public AlertSettings createFromParcel(@NotNull Parcel source)
        {
            return new AlertSettings(source);
        }

        @Override public AlertSettings[] newArray(int size)
        {
            return new AlertSettings[size];
        }
    };

    ///////////////////////
    //Nested Enum SMSReportLevel
    ///////////////////////
    public enum SMSReportLevel
    {
        /**
         * Each level pairs a display label with a threshold value. The values are not contiguous,
         * so a threshold such as 4 matches no level.
         */
        CRITICAL ("Critical",1),
        URGENT ("Urgent",3),
        ROUTINE ("Routine",5),
        ALL ("All",10);

        ///////////////////////
        //Private Member Vars
        ///////////////////////
        @NotNull
        private String m_label = "";

        private final int m_value;

        ///////////////////////
        //Private Constructor
        ///////////////////////

        SMSReportLevel(@NotNull String label, int code)
        {
            m_label = label;
            m_value = code;
        }

        ///////////////////////
        //Public Methods
        ///////////////////////

        public int getValue()
        {
            return m_value;
        }

        public String getLabel()
        {
            return m_label;
        }

        /**
         * Exact, case-sensitive label match that returns null when nothing matches, e.g. "urgent"
         * finds nothing because URGENT's label is "Urgent".
         */
        public static SMSReportLevel byLabel(@NotNull String input)
        {
            for (SMSReportLevel level : SMSReportLevel.values())
            {
                if (level.m_label.equals(input))
                {
                    return level;
                }
            }
            return null;
        }

        /**
         * Unlike byLabel, this falls back to ALL for an unmatched value: 3 gives URGENT, while 4
         * or 0 gives ALL.
         */
        public static SMSReportLevel byValue(int input)
        {
            for (SMSReportLevel level : SMSReportLevel.values())
            {
                if (level.m_value == input)
                {
                    return level;
                }
            }

            return ALL;
        }
    }

    public enum PhoneVerificationStatus
    {
        INVALID_PHONE_NUMBER     (0),
        VERIFICATION_CODE_NEEDED (1),
        VERIFICATION_CODE_SENT   (2),
        VERIFIED                 (3);


        ///////////////////////
        //Private Member Vars
        ///////////////////////
        private final int m_status;



        ///////////////////////
        //Public Methods
        ///////////////////////
        public int getStatus()
        {
            return m_status;
        }

        /**
         * Linear search over the four states. An unknown int such as 7 gives
         * VERIFICATION_CODE_NEEDED, not INVALID_PHONE_NUMBER, which is the field's initial value.
         */
        @NotNull public static PhoneVerificationStatus byStatus(int status)
        {
            PhoneVerificationStatus foundStatus = VERIFICATION_CODE_NEEDED;

            for(PhoneVerificationStatus currentPhoneVerificationStatus : values())
            {
                if(currentPhoneVerificationStatus.m_status == status)
                {
                    foundStatus = currentPhoneVerificationStatus;
                    break;
                }
            }
            return foundStatus;
        }

        ///////////////////////
        //Private Constructor
        ///////////////////////
        PhoneVerificationStatus(int status)
        {
            m_status = status;
        }
    }


    ///////////////////////
    //Private Member Vars
    ///////////////////////
    private boolean      m_sendSMSTextAlerts;
    /**
     * Raw threshold as stored and parcelled. getSMSReportLevel interprets it through
     * SMSReportLevel.byValue, so the initial 0 reads as ALL.
     */
    private int          m_priorityThreshold;
    private boolean      m_sendStatewideMessages;
    @NotNull
    private String       m_phoneNumber = "";
    private int          m_mobileCarrierId;
    @Nullable
    private String       m_alternativeSmsEmailAddress;
    @JsonIgnore
    @NotNull
    private PhoneVerificationStatus m_verificationStatus = PhoneVerificationStatus.INVALID_PHONE_NUMBER;



    ///////////////////////
    //Public Constructor
    ///////////////////////
    public AlertSettings()
    {
        m_mobileCarrierId    = NO_CARRIER_ID;
    }

    ///////////////////////
    //Private Constructor
    ///////////////////////
    private AlertSettings(@NotNull Parcel in)
    {
        Bundle data = in.readBundle(AlertSettings.class.getClassLoader());

        m_sendSMSTextAlerts     = data.getBoolean(SEND_SMS_TEXT_ALERTS_KEY);
        m_sendStatewideMessages = data.getBoolean(SEND_STATEWIDE_MESSAGES_KEY);
        // The "" default keeps m_phoneNumber non-null even if the entry is absent or null. The
        // alternative address below defaults to null instead.
        m_phoneNumber           = data.getString(PHONE_NUMBER_KEY, "");
        m_mobileCarrierId       = data.getInt(MOBILE_CARRIER_ID_KEY);
        m_alternativeSmsEmailAddress = data.getString(ALTERNATIVE_SMS_EMAIL_KEY, null);
        m_priorityThreshold     = data.getInt(SMS_REPORT_LEVEL_KEY);
        // The status crosses the parcel as its int code, and byStatus turns it back into a state.
        // Any code without a matching state becomes VERIFICATION_CODE_NEEDED.
        m_verificationStatus    = PhoneVerificationStatus.byStatus(data.getInt(PHONE_VERIFICATION_STATUS_KEY));
    }

    ///////////////////////
    //Public Methods
    ///////////////////////
    @JsonProperty(SEND_SMS_TEXT_ALERTS_KEY)
    public boolean getSendSMSTextAlerts()
    {
        return m_sendSMSTextAlerts;
    }

    public void setSendSMSTextAlerts(boolean sendSMSTextAlerts)
    {
        m_sendSMSTextAlerts = sendSMSTextAlerts;
    }

    public int getPriorityThreshold()
    {
        return m_priorityThreshold;
    }

    public void setPriorityThreshold(int priorityThreshold)
    {
        m_priorityThreshold = priorityThreshold;
    }

    /**
     * Derived on each call, e.g. a threshold of 5 gives ROUTINE and 7 gives ALL.
     */
    public SMSReportLevel getSMSReportLevel()
    {
        return SMSReportLevel.byValue(m_priorityThreshold);
    }

    /**
     * Stores the level's number, so setSMSReportLevel(CRITICAL) sets the threshold to 1.
     */
    public void setSMSReportLevel(SMSReportLevel newLevel)
    {
        m_priorityThreshold = newLevel.getValue();
    }

    @JsonProperty(SEND_STATEWIDE_MESSAGES_KEY)
    public boolean getSendStatewideMessages()
    {
        return m_sendStatewideMessages;
    }

    public void setSendStatewideMessages(boolean sendStatewideMessages)
    {
        m_sendStatewideMessages = sendStatewideMessages;
    }

    @NotNull
    public String getPhoneNumber()
    {
        return m_phoneNumber;
    }

    public void setPhoneNumber(@NotNull String phoneNumber)
    {
        m_phoneNumber = phoneNumber;
    }

    public int getMobileCarrierId()
    {
        return m_mobileCarrierId;
    }

    public void setMobileCarrierId(int carrierId)
    {
        m_mobileCarrierId = carrierId;
    }

    @NotNull
    public PhoneVerificationStatus getVerificationStatus()
    {
        return m_verificationStatus;
    }

    public void setPhoneVerificationStatus(@NotNull PhoneVerificationStatus verificationStatus)
    {
        m_verificationStatus = verificationStatus;
    }

    @NotNull
    public String formattedPhoneNumber()
    {
        String formattedPhoneNumber = "";
        if (getPhoneNumber().length() == 10)
        {
            // Only a 10-character number is formatted, e.g. "1234567890" becomes "(123) 456-7890".
            // Any other length takes the else branch, which logs and returns "".
            formattedPhoneNumber = "(" + getPhoneNumber().substring(0, 3) + ") " + getPhoneNumber().substring(3, 6) + "-" + getPhoneNumber().substring(6, 10);
        }
        else
        {
            CrcLogger.LOG_ERROR(LOG_TAG, "Phone number is not 10 digits as expected. Cannot format it");
        }

        return formattedPhoneNumber;
    }

    public AlertSettings copy()
    {
        // The report level is copied through getSMSReportLevel and setSMSReportLevel, so a
        // threshold of 4 arrives in the copy as 10 (ALL).
        AlertSettings newCopy = new AlertSettings();

        newCopy.setSendSMSTextAlerts(getSendSMSTextAlerts());
        newCopy.setSendStatewideMessages(getSendStatewideMessages());
        newCopy.setSMSReportLevel(getSMSReportLevel());
        newCopy.setPhoneVerificationStatus(getVerificationStatus());
        newCopy.setMobileCarrierId(getMobileCarrierId());
        newCopy.setPhoneNumber(getPhoneNumber());

        return newCopy;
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
        // Capacity 7 matches the seven entries. The threshold goes in raw, so unlike copy, a
        // parcel round trip keeps a value such as 4.
        Bundle data = new Bundle(7);

        data.putBoolean(SEND_SMS_TEXT_ALERTS_KEY, m_sendSMSTextAlerts);
        data.putBoolean(SEND_STATEWIDE_MESSAGES_KEY, m_sendStatewideMessages);
        data.putString(PHONE_NUMBER_KEY, m_phoneNumber);
        data.putInt(MOBILE_CARRIER_ID_KEY, m_mobileCarrierId);
        data.putString(ALTERNATIVE_SMS_EMAIL_KEY, m_alternativeSmsEmailAddress);
        data.putInt(SMS_REPORT_LEVEL_KEY, m_priorityThreshold);
        data.putInt(PHONE_VERIFICATION_STATUS_KEY, m_verificationStatus.getStatus());

        dest.writeBundle(data);
    }

    ////////////////////////////////////
    //Equals
    ////////////////////////////////////
    public boolean equals(@NotNull AlertSettings settings)
    {
        // Compares report levels, not raw thresholds, so thresholds 4 and 10 compare equal, and
        // phone numbers are compared with String.equals. Because the parameter type is
        // AlertSettings, this method is an overload that runs only when the argument's static type
        // is AlertSettings; Object.equals is left unchanged.
        return ((settings.getVerificationStatus() == getVerificationStatus()) &&
                (settings.getMobileCarrierId()     == getMobileCarrierId())     &&
                (settings.getPhoneNumber().equals(getPhoneNumber())) &&
                (settings.getSendSMSTextAlerts()   == getSendSMSTextAlerts())   &&
                (settings.getSendStatewideMessages() == getSendStatewideMessages()) &&
                (settings.getSMSReportLevel() == getSMSReportLevel()));
    }

}
