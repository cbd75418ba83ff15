/*
 * Wraps one email address for JSON use and carries it across parcels in a one-entry Bundle keyed
 * "email"; a new object starts with an empty address.
 */
package crc.publicaccountskit.models.json;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import org.jetbrains.annotations.NotNull;

public class AccountEmail implements Parcelable
{
    private @NotNull String m_email = "";

    public AccountEmail() {}

    private AccountEmail(@NotNull Parcel in)
    {
        Bundle bundle = in.readBundle(AccountEmail.class.getClassLoader());

        // Falls back to an empty string when the key is absent, so m_email keeps its non-null
        // annotation.
        m_email = bundle.getString("email", "");
    }

    public AccountEmail(@NotNull String email)
    {
        m_email = email;
    }

    public @NotNull String getEmail() {
        return m_email;
    }

    public void setEmail(@NotNull String email) {
        m_email = email;
    }

    public static final Creator<AccountEmail> CREATOR = new Creator<AccountEmail>() {
        @Override
        public AccountEmail createFromParcel(@NotNull Parcel in) {
            return new AccountEmail(in);
        }

        @Override
        public AccountEmail[] newArray(int size) {
            return new AccountEmail[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NotNull Parcel dest, int flags) {
        // Written under the same "email" key that the parcel constructor reads.
        Bundle bundle = new Bundle(1);
        bundle.putString("email", m_email);
        dest.writeBundle(bundle);
    }
}
