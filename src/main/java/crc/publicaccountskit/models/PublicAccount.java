/*
 * Models a public account: its identity, status, name, email and nested AlertSettings, plus an
 * auth token kept beside them. It converts to and from a Parcel through a Bundle whose keys are
 * the public constants declared first, and both the writer and the private Parcel constructor must
 * use those constants. Setting the email also replaces the user id with the same string. The auth
 * token and the public JSON-excluded fields are not written to the parcel, so a copy rebuilt from
 * a parcel comes back without them.
 */
package crc.publicaccountskit.models;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Observable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PublicAccount extends Observable implements Parcelable
{
    /**
     * Bundle keys shared by writeToParcel and the Parcel constructor.
     */
    public static final String ACCOUNT_ID_KEY = "id";
    public static final String ACCOUNT_USER_ID_KEY = "userId";
    public static final String ACCOUNT_STATUS_KEY = "accountStatus";
    public static final String ACCOUNT_FIRST_NAME_KEY = "firstName";
    public static final String ACCOUNT_LAST_NAME_KEY = "lastName";
    public static final String ACCOUNT_EMAIL_KEY = "email";
    public static final String ACCOUNT_ALERT_SETTINGS_KEY = "alertSettings";
    public static final String ACCOUNT_PASSWORD_KEY = "password";
    public static final String ACCOUNT_CONFIRM_PASSWORD_KEY = "confirmPassword";

    private int m_id;
    @NotNull
    private String m_userId = "";
    @NotNull
    private String m_accountStatus = "";
    @NotNull
    private String m_firstName = "";
    @NotNull
    private String m_lastName = "";
    @NotNull
    private String m_email = "";
    @NotNull
    private AlertSettings m_alertSettings = new AlertSettings();

    @JsonIgnore
    public Object my511Settings;

    @JsonIgnore
    public Object voxSettings;

    @JsonIgnore
    public int creationDate;

    @JsonIgnore
    public int lastLogin;

    /**
     * Stays null until setAuthToken is called or getAuthToken creates one.
     */
    @Nullable
    private PublicAccountsAuthToken m_authToken;

    public static final Creator<PublicAccount> CREATOR = new Creator<PublicAccount>()
    {
        @Override
        public PublicAccount createFromParcel(@NotNull Parcel source)
        {
            return new PublicAccount(source);
        }

        @Override
        public PublicAccount[] newArray(int size)
        {
            return new PublicAccount[size];
        }
    };

    public PublicAccount()
    {

    }

    /**
     * Rebuilds the seven values written by writeToParcel. A missing id reads as 0 and a missing
     * string reads as "".
     */
    private PublicAccount(@NotNull Parcel source)
    {
        Bundle sourceBundle = source.readBundle(PublicAccount.class.getClassLoader());

        m_id = sourceBundle.getInt(ACCOUNT_ID_KEY);
        m_userId = sourceBundle.getString(ACCOUNT_USER_ID_KEY, "");
        m_accountStatus = sourceBundle.getString(ACCOUNT_STATUS_KEY, "");
        m_firstName = sourceBundle.getString(ACCOUNT_FIRST_NAME_KEY, "");
        m_lastName = sourceBundle.getString(ACCOUNT_LAST_NAME_KEY, "");
        m_email = sourceBundle.getString(ACCOUNT_EMAIL_KEY, "");
        m_alertSettings = sourceBundle.getParcelable(ACCOUNT_ALERT_SETTINGS_KEY);
    }

    public int getId()
    {
        return m_id;
    }

    public void setId(final int value)
    {
        m_id = value;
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
    public String getAccountStatus()
    {
        return m_accountStatus;
    }

    public void setAccountStatus(@NotNull final String value)
    {
        m_accountStatus = value;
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

        setUserId(m_email);
    }

    @NotNull
    public AlertSettings getAlertSettings()
    {
        return m_alertSettings;
    }

    public void setAlertSettings(@NotNull final AlertSettings value)
    {
        m_alertSettings = value;
    }

    /**
     * Excluded from JSON because it is derived from other fields. It joins the two names with one
     * space, so a first name of "Ann" and an empty last name give "Ann ".
     */
    @JsonIgnore
    @NotNull
    public String getFullName()
    {
        return this.getFirstName() + " " + this.getLastName();
    }

    @JsonIgnore
    public void setAuthToken(@NotNull final PublicAccountsAuthToken value)
    {
        m_authToken = value;
    }

    /**
     * Lazily creates an empty token on the first call, so callers get an object back even when
     * none was set. That token has a null id and an account id of 0, so its isValid() returns
     * false until it is filled in.
     */
    @JsonIgnore
    @NotNull
    public PublicAccountsAuthToken getAuthToken()
    {
        if (m_authToken == null)
        {
            m_authToken = new PublicAccountsAuthToken();
        }

        return m_authToken;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(@NotNull Parcel dest, int flags)
    {
        // The capacity of 7 matches the seven entries put below, and AlertSettings goes in as a
        // nested Parcelable.
        Bundle bundle = new Bundle(7);

        bundle.putInt(ACCOUNT_ID_KEY, m_id);
        bundle.putString(ACCOUNT_USER_ID_KEY, m_userId);
        bundle.putString(ACCOUNT_STATUS_KEY, m_accountStatus);
        bundle.putString(ACCOUNT_FIRST_NAME_KEY, m_firstName);
        bundle.putString(ACCOUNT_LAST_NAME_KEY, m_lastName);
        bundle.putString(ACCOUNT_EMAIL_KEY, m_email);
        bundle.putParcelable(ACCOUNT_ALERT_SETTINGS_KEY, m_alertSettings);

        dest.writeBundle(bundle);
    }
}
