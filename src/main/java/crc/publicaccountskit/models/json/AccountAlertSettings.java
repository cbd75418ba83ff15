/*
 * Holds a user's alert preferences (SMS alerts, statewide emergency messages and a priority
 * threshold) as a JSON model and carries them across Android parcels. A constructor copies the
 * three values out of an AlertSettings. Jackson reads and writes them through the getters and
 * setters. The parcel path packs them into a single Bundle under the same key strings that name
 * the JSON fields.
 */
package crc.publicaccountskit.models.json;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonProperty;

import crc.publicaccountskit.models.AlertSettings;

import org.jetbrains.annotations.NotNull;

public class AccountAlertSettings implements Parcelable
{
    private boolean m_sendSMSTextAlerts;

    public AccountAlertSettings() {}

    /**
     * Copies only the two flags and the threshold; the phone number and carrier id of the same
     * AlertSettings are taken by AccountPhone's own constructor.
     */
    public AccountAlertSettings(@NotNull AlertSettings alertSettings)
    {
        m_sendSMSTextAlerts = alertSettings.getSendSMSTextAlerts();
        m_sendStatewideMessages = alertSettings.getSendStatewideMessages();
        m_priorityThreshold = alertSettings.getPriorityThreshold();
    }

    private AccountAlertSettings(@NotNull Parcel in)
    {
        // The keys must match those written in writeToParcel; a missing key reads back as false or
        // 0.
        Bundle bundle = in.readBundle(AccountAlertSettings.class.getClassLoader());

        m_sendSMSTextAlerts = bundle.getBoolean("smsAlertEnabled");
        m_sendStatewideMessages = bundle.getBoolean("statewideEmergencyAlertsEnabled");
        m_priorityThreshold = bundle.getInt("priorityThreshold");
    }

    @JsonProperty("smsAlertEnabled")
    public boolean getSendSMSTextAlerts() {
        return m_sendSMSTextAlerts;
    }

    public void setSendSMSTextAlerts(boolean sendSMSTextAlerts) {
        this.m_sendSMSTextAlerts = sendSMSTextAlerts;
    }

    /**
     * With no JsonProperty here, Jackson names this value from the getter, giving
     * "priorityThreshold", the same string used as its Bundle key.
     */
    public int getPriorityThreshold() {
        return m_priorityThreshold;
    }

    public void setPriorityThreshold(int priorityThreshold) {
        this.m_priorityThreshold = priorityThreshold;
    }

    private int m_priorityThreshold;

    // Receive emergency messages statewide
    private boolean m_sendStatewideMessages;

    @JsonProperty("statewideEmergencyAlertsEnabled")
    public boolean getSendStatewideMessages() {
        return m_sendStatewideMessages;
    }

    public void setSendStatewideMessages(boolean sendStatewideMessages) {
        this.m_sendStatewideMessages = sendStatewideMessages;
    }

    public static final Creator<AccountAlertSettings> CREATOR = new Creator<AccountAlertSettings>() {
        @Override
        public AccountAlertSettings createFromParcel(@NotNull Parcel in) {
            return new AccountAlertSettings(in);
        }

        @Override
        public AccountAlertSettings[] newArray(int size) {
            return new AccountAlertSettings[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NotNull Parcel dest, int flags) {
        // The capacity of 3 matches the three entries put below.
        Bundle bundle = new Bundle(3);
        bundle.putBoolean("smsAlertEnabled", m_sendSMSTextAlerts);
        bundle.putBoolean("statewideEmergencyAlertsEnabled", m_sendStatewideMessages);
        bundle.putInt("priorityThreshold", m_priorityThreshold);
        dest.writeBundle(bundle);
    }
}
