/*
 * Pairs a PublicAccount with its PublicAccountsAuthToken and carries the pair across Android
 * parcels. In JSON, the account sits under "userAccount". Both parts are Parcelable themselves, so
 * writeToParcel nests them in a two-entry Bundle. The parcel constructor pulls them back out with
 * the same key constants, each through its own class's CREATOR.
 */
package crc.publicaccountskit.models.json;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonProperty;

import crc.publicaccountskit.models.PublicAccount;
import crc.publicaccountskit.models.PublicAccountsAuthToken;

import org.jetbrains.annotations.NotNull;

public class PublicAccountWithCredentials implements Parcelable
{
    private static final String PUBLIC_ACCOUNT_USER_ACCOUNT_KEY = "userAccount";

    private @NotNull PublicAccount m_publicAccount;
    private @NotNull PublicAccountsAuthToken m_authToken;

    private static final String PUBLIC_ACCOUNT_AUTH_TOKEN_KEY = "authToken";

    /**
     * Both fields stay null here until they are set through the setters.
     */
    public PublicAccountWithCredentials() {}

    /**
     * Renames the JSON field to "userAccount", the same string used as this value's Bundle key.
     */
    @JsonProperty("userAccount")
    public @NotNull PublicAccount getPublicAccount() {
        return m_publicAccount;
    }

    public void setPublicAccount(@NotNull PublicAccount publicAccount) {
        m_publicAccount = publicAccount;
    }

    public @NotNull PublicAccountsAuthToken getAuthToken() {
        return m_authToken;
    }

    public void setAuthToken(@NotNull PublicAccountsAuthToken authToken) {
        m_authToken = authToken;
    }

    private PublicAccountWithCredentials(@NotNull Parcel in)
    {
        // The class loader is needed so the Bundle can find the CREATORs of PublicAccount and
        // PublicAccountsAuthToken.
        Bundle bundle = in.readBundle(PublicAccountWithCredentials.class.getClassLoader());

        m_publicAccount = bundle.getParcelable(PUBLIC_ACCOUNT_USER_ACCOUNT_KEY);
        m_authToken = bundle.getParcelable(PUBLIC_ACCOUNT_AUTH_TOKEN_KEY);
    }

    public static final Creator<PublicAccountWithCredentials> CREATOR = new Creator<PublicAccountWithCredentials>() {
        @Override
        public PublicAccountWithCredentials createFromParcel(@NotNull Parcel in) {
            return new PublicAccountWithCredentials(in);
        }

        @Override
        public PublicAccountWithCredentials[] newArray(int size) {
            return new PublicAccountWithCredentials[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NotNull Parcel dest, int flags) {
        Bundle bundle = new Bundle(2);
        bundle.putParcelable(PUBLIC_ACCOUNT_USER_ACCOUNT_KEY, m_publicAccount);
        bundle.putParcelable(PUBLIC_ACCOUNT_AUTH_TOKEN_KEY, m_authToken);
        dest.writeBundle(bundle);
    }
}
