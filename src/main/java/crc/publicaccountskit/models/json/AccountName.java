/*
 * Holds a first and a last name for JSON use and moves them across Android parcels in a two-entry
 * Bundle. Both names start as empty strings.
 */
package crc.publicaccountskit.models.json;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import org.jetbrains.annotations.NotNull;

public class AccountName implements Parcelable
{
    private @NotNull String m_firstName = "";
    private @NotNull String m_lastName = "";

    public AccountName() {}

    private AccountName(@NotNull Parcel in)
    {
        // The class loader is passed so the Bundle can unmarshal its contents. Either key, if
        // missing, reads back as an empty string rather than null.
        Bundle bundle = in.readBundle(AccountName.class.getClassLoader());

        m_firstName = bundle.getString("firstName", "");
        m_lastName = bundle.getString("lastName", "");
    }

    public AccountName(@NotNull String firstName, @NotNull String lastName)
    {
        m_firstName = firstName;
        m_lastName = lastName;
    }

    public @NotNull String getFirstName() {
        return m_firstName;
    }

    public void setFirstName(@NotNull String firstName) {
        m_firstName = firstName;
    }

    public @NotNull String getLastName() {
        return m_lastName;
    }

    public void setLastName(@NotNull String lastName) {
        m_lastName = lastName;
    }

    public static final Creator<AccountName> CREATOR = new Creator<AccountName>() {
        @Override
        public AccountName createFromParcel(@NotNull Parcel in) {
            return new AccountName(in);
        }

        @Override
        public AccountName[] newArray(int size) {
            return new AccountName[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NotNull Parcel dest, int flags) {
        // The "firstName" and "lastName" keys must stay in step with the parcel constructor, or
        // the names read back as empty strings.
        Bundle bundle = new Bundle(2);
        bundle.putString("firstName", m_firstName);
        bundle.putString("lastName", m_lastName);
        dest.writeBundle(bundle);
    }
}
