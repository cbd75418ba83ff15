/*
 * Bundles a user id, a password and a token lifespan into one request model and carries it across
 * Android parcels. The lifespan is a nested AuthTokenLifespan. When parcelling, it is written as a
 * Parcelable entry inside this object's Bundle. When reading, the Bundle rebuilds it through that
 * class's CREATOR.
 */
package crc.publicaccountskit.models.json;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import org.jetbrains.annotations.NotNull;

public class AuthTokenRequest implements Parcelable
{
    private static final String AUTH_TOKEN_USER_ID_KEY = "userId";
    private static final String AUTH_TOKEN_PASSWORD_KEY = "password";
    private static final String AUTH_TOKEN_LIFESPAN_KEY = "lifespan";

    private @NotNull String m_userId = "";
    private @NotNull String m_password = "";
    /**
     * Starts as a new AuthTokenLifespan, so the two public constructors give 365 DAYS unless
     * setLifespan replaces it.
     */
    private @NotNull AuthTokenLifespan m_lifespan = new AuthTokenLifespan();

    public AuthTokenRequest() {}

    private AuthTokenRequest(@NotNull Parcel in)
    {
        // Passing this class's loader lets the Bundle find AuthTokenLifespan's CREATOR when the
        // nested entry is read.
        Bundle bundle = in.readBundle(AuthTokenRequest.class.getClassLoader());

        m_userId = bundle.getString("userId", "");
        m_password = bundle.getString("password", "");
        m_lifespan = bundle.getParcelable("lifespan");
    }

    /**
     * Sets only the credentials; the lifespan keeps its field default.
     */
    public AuthTokenRequest(@NotNull String userId, @NotNull String password)
    {
        m_userId = userId;
        m_password = password;
    }

    public @NotNull String getUserId() {
        return m_userId;
    }

    public void setUserId(@NotNull String userId) {
        m_userId = userId;
    }

    public @NotNull String getPassword() {
        return m_password;
    }

    public void setPassword(@NotNull String password) {
        m_password = password;
    }

    public @NotNull AuthTokenLifespan getLifespan() {
        return m_lifespan;
    }

    public void setLifespan(@NotNull AuthTokenLifespan lifespan) {
        m_lifespan = lifespan;
    }

    public static final Creator<AuthTokenRequest> CREATOR = new Creator<AuthTokenRequest>() {
        @Override
        public AuthTokenRequest createFromParcel(@NotNull Parcel in) {
            return new AuthTokenRequest(in);
        }

        @Override
        public AuthTokenRequest[] newArray(int size) {
            return new AuthTokenRequest[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NotNull Parcel dest, int flags) {
        Bundle bundle = new Bundle(3);
        bundle.putString("userId", m_userId);
        bundle.putString("password", m_password);
        // The nested lifespan is written by its own writeToParcel under the "lifespan" key.
        bundle.putParcelable("lifespan", m_lifespan);
        dest.writeBundle(bundle);
    }
}
