/*
 * Holds the fields a user enters when signing up for a new account and carries them between
 * Android components as a Parcelable. Every field starts as an empty string. writeToParcel and the
 * private Parcel constructor move all six fields through one Bundle under matching string keys, so
 * a key renamed in one must be renamed in the other. The confirm-password getter is hidden from
 * JSON serialization, but the value still travels through the parcel.
 */
package crc.publicaccountskit.models;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnore;

import org.jetbrains.annotations.NotNull;

public class NewAccountData implements Parcelable
{
    @NotNull
    private String m_userId = "";
    @NotNull
    private String m_firstName = "";
    @NotNull
    private String m_lastName = "";
    @NotNull
    private String m_email = "";
    @NotNull
    private String m_password = "";
    @NotNull
    private String m_confirmPassword = "";

    /**
     * Android uses this creator to rebuild instances from a parcel, and createFromParcel hands the
     * work to the private constructor.
     */
    public static final Creator<NewAccountData> CREATOR = new Creator<NewAccountData>()
    {
        @Override
        public NewAccountData createFromParcel(@NotNull Parcel source)
        {
            return new NewAccountData(source);
        }

        @Override
        public NewAccountData[] newArray(int size)
        {
            return new NewAccountData[size];
        }
    };

    public NewAccountData()
    {

    }

    /**
     * Reads the Bundle written by writeToParcel. The "" default on each getString keeps the
     * non-null fields non-null when a key is absent.
     */
    private NewAccountData(@NotNull Parcel source)
    {
        Bundle sourceBundle = source.readBundle(NewAccountData.class.getClassLoader());

        m_userId = sourceBundle.getString("userId", "");
        m_firstName = sourceBundle.getString("firstName", "");
        m_lastName = sourceBundle.getString("lastName", "");
        m_email = sourceBundle.getString("email", "");
        m_password = sourceBundle.getString("password", "");
        m_confirmPassword = sourceBundle.getString("confirmPassword", "");
    }

    @NotNull
    public String getUserId()
    {
        return m_userId;
    }

    public void setUserId(@NotNull final String value)
    {
        m_userId = value;
    }

    @NotNull
    public String getFirstName()
    {
        return m_firstName;
    }

    public void setFirstName(@NotNull final String value)
    {
        m_firstName = value;
    }

    @NotNull
    public String getLastName()
    {
        return m_lastName;
    }

    public void setLastName(@NotNull final String value)
    {
        m_lastName = value;
    }

    @NotNull
    public String getEmail()
    {
        return m_email;
    }

    public void setEmail(@NotNull final String value)
    {
        m_email = value;
    }

    @NotNull
    public String getPassword()
    {
        return m_password;
    }

    public void setPassword(@NotNull final String value)
    {
        m_password = value;
    }

    /**
     * Excluded from Jackson serialization, so the confirmation value stays out of the JSON built
     * from this object while the password goes in.
     */
    @JsonIgnore
    @NotNull
    public String getConfirmPassword()
    {
        return m_confirmPassword;
    }

    public void setConfirmPassword(@NotNull final String value)
    {
        m_confirmPassword = value;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(@NotNull Parcel dest, int flags)
    {
        // The capacity of 6 matches the six entries put below.
        Bundle bundle = new Bundle(6);

        bundle.putString("userId", m_userId);
        bundle.putString("firstName", m_firstName);
        bundle.putString("lastName", m_lastName);
        bundle.putString("email", m_email);
        bundle.putString("password", m_password);
        bundle.putString("confirmPassword", m_confirmPassword);

        dest.writeBundle(bundle);
    }
}
