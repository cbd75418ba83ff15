/*
 * Pairs a phone number with a mobile carrier id and passes both across Android parcels in one
 * Bundle. The pair is either copied from an AlertSettings or filled in through the setters. The
 * parcel constructor reads back exactly the keys that writeToParcel puts.
 */
package crc.publicaccountskit.models.json;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import crc.publicaccountskit.models.AlertSettings;

import org.jetbrains.annotations.NotNull;

public class AccountPhone implements Parcelable
{
    private @NotNull String m_phoneNumber = "";
    /**
     * This class only carries the carrier id and does not interpret it. A fresh object holds 0.
     */
    private int m_mobileCarrierId;

    public AccountPhone() {}

    private AccountPhone(@NotNull Parcel in)
    {
        Bundle bundle = in.readBundle(AccountPhone.class.getClassLoader());

        m_phoneNumber = bundle.getString("phoneNumber", "");
        // The explicit default of 0 matches the field's starting value. A new object and a bundle
        // without this key therefore both yield a carrier id of 0.
        m_mobileCarrierId = bundle.getInt("mobileCarrierId", 0);
    }

    public AccountPhone(@NotNull AlertSettings alertSettings)
    {
        m_phoneNumber = alertSettings.getPhoneNumber();
        m_mobileCarrierId = alertSettings.getMobileCarrierId();
    }

    public @NotNull String getPhoneNumber() {
        return m_phoneNumber;
    }

    public void setPhoneNumber(@NotNull String phoneNumber) {
        m_phoneNumber = phoneNumber;
    }

    public int getMobileCarrierId() {
        return m_mobileCarrierId;
    }

    public void setMobileCarrierId(int mobileCarrierId) {
        m_mobileCarrierId = mobileCarrierId;
    }

    public static final Creator<AccountPhone> CREATOR = new Creator<AccountPhone>() {
        @Override
        public AccountPhone createFromParcel(@NotNull Parcel in) {
            return new AccountPhone(in);
        }

        @Override
        public AccountPhone[] newArray(int size) {
            return new AccountPhone[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NotNull Parcel dest, int flags) {
        Bundle bundle = new Bundle(2);
        // The capacity of 2 matches these two entries, and the key names must match the parcel
        // constructor.
        bundle.putString("phoneNumber", m_phoneNumber);
        bundle.putInt("mobileCarrierId", m_mobileCarrierId);
        dest.writeBundle(bundle);
    }
}
