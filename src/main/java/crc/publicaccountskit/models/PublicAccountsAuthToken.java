/*
 * Keeps a public-accounts auth token id and account id in memory and mirrors them into the app's
 * default SharedPreferences so they survive restarts. The (baseUrl, context) constructor loads any
 * saved pair. create posts the credentials on a background thread, and processResponse clears the
 * old pair and stores the returned one through updateWithInstance. Observers are then notified on
 * the thread that called create. invalidate clears both the in-memory and the saved copies, and
 * the Parcel form carries only the id and account id.
 */
package crc.publicaccountskit.models;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;

import com.fasterxml.jackson.annotation.JsonIgnore;

import crc.apikit.ApiResponseWrapper;
import crc.apikit.CrcLogger;
import crc.apikit.NetworkingHelper;
import crc.publicaccountskit.PublicAccountsPreferencesKeys;
import crc.publicaccountskit.models.json.AuthTokenRequest;

import java.util.Observable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PublicAccountsAuthToken extends Observable implements PublicAccountsPreferencesKeys, Parcelable
{
    private static final String LOG_TAG = "PublicAccountsAuthToken";
    private static final String AUTH_TOKEN_ID_KEY = "id";
    private static final String AUTH_TOKEN_ACCOUNT_ID_KEY = "accountId";

    /**
     * Endpoint used for token creation. Only the (baseUrl, context) constructor sets it, so create
     * relies on an instance built that way.
     */
    private String m_url;
    @Nullable
    private String m_id;
    private int m_accountId;

    @JsonIgnore
    public int createdMillis;

    @JsonIgnore
    public Object lifespan;

    @JsonIgnore
    public Object maxIdle;

    public static final Creator<PublicAccountsAuthToken> CREATOR = new Creator<PublicAccountsAuthToken>()
    {
        @Override
        public PublicAccountsAuthToken createFromParcel(@NotNull Parcel source)
        {
            return new PublicAccountsAuthToken(source);
        }

        @Override
        public PublicAccountsAuthToken[] newArray(int size)
        {
            return new PublicAccountsAuthToken[size];
        }
    };

    public PublicAccountsAuthToken()
    {
    }

    /**
     * Appends the token path to the base URL, so "api" becomes "api/authTokens", and loads any
     * saved token. Absent keys yield a null id and an account id of 0, which isValid treats as no
     * token.
     */
    public PublicAccountsAuthToken(@NotNull String baseUrl, @NotNull Context context)
    {
        m_url = baseUrl + "/authTokens";

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        m_id = sharedPreferences.getString("PublicAcctsAuthToken", null);
        m_accountId = sharedPreferences.getInt("PublicAcctsAccountID", 0);
    }

    @Nullable
    public String getId()
    {
        return m_id;
    }

    public void setId(final String value)
    {
        m_id = value;
    }

    public int getAccountId()
    {
        return m_accountId;
    }

    public void setAccountId(final int value)
    {
        m_accountId = value;
    }

    /**
     * A token counts as valid only when an id is present and the account id is nonzero. invalidate
     * restores exactly the state that fails this test.
     */
    public boolean isValid()
    {
        boolean isValid = ((m_id != null) && (m_accountId != 0));

        return isValid;
    }

    public void create(@NotNull final Context context, @NotNull final String userId, @NotNull final String password)
    {
        // Created on the calling thread so the completion notice below is posted back to that
        // thread. That thread therefore needs a Looper, as the main thread has.
        final Handler mainHandler = new Handler();
        final Runnable r = new Runnable()
        {
            @Override
            public void run()
            {

                // Runs off the calling thread because the POST returns only once the server's
                // response is in hand.
                AuthTokenRequest createRequest = new AuthTokenRequest(userId, password);
                ApiResponseWrapper response = NetworkingHelper
                        .jsonPOSTRequest(m_url, createRequest, PublicAccountsAuthToken.class);

                // We're finished communicating with the server.  Now process the response.
                processResponse(context, response);

                // Observers run on the handler's thread, once per create call, whether the request
                // succeeded or failed.
                mainHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // notifyObservers does nothing unless setChanged was called first.
                        setChanged();
                        notifyObservers();
                    }
                });
            }
        };

        Thread t = new Thread(r);
        t.start();
    }

    /**
     * Clears the current token first, so a failed or mismatched response leaves no earlier token
     * behind. Only a successful response carrying a PublicAccountsAuthToken fills it again. It
     * passes false to invalidate because create sends its own single notification after this
     * method returns.
     */
    private void processResponse(@NotNull final Context context, @NotNull final ApiResponseWrapper response)
    {
        // Regardless of whether we successfully logged in or not, invalidate any current auth token.
        invalidate(context, false);

        // Check if the request succeeded.
        if (response.wasRequestSuccessful())
        {
            Object returnedObject = response.getFirstInstance();

            if (returnedObject instanceof PublicAccountsAuthToken)
            {
                updateWithInstance((PublicAccountsAuthToken)returnedObject, context);
            }
            else
            {
                CrcLogger.LOG_ERROR(LOG_TAG, "Response object is not an instance of PublicAccountsAuthToken!");
            }
        }
        else
        {
            // We failed to create an auth token. Log the error.
            CrcLogger.LOG_INFO(LOG_TAG, "Unable to create auth token. Reason is " + response.getErrorMessage());
        }
    }

    /**
     * Copies the id and account id from the deserialized response object into this instance. It
     * saves them under the same preference keys the constructor reads, and apply() updates memory
     * at once and writes to disk later. No observers are notified here.
     */
    public void updateWithInstance(@NotNull final PublicAccountsAuthToken instance, @NotNull final Context context)
    {
        m_id = instance.getId();
        m_accountId = instance.getAccountId();

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        sharedPreferences.edit()
                .putString("PublicAcctsAuthToken", m_id)
                .putInt("PublicAcctsAccountID", m_accountId)
                .apply();
    }

    /**
     * Public form that clears the token and also notifies observers.
     */
    public void invalidate(@NotNull Context context)
    {
        invalidate(context, true);
    }

    /**
     * Resets the fields to the state isValid rejects and removes both saved keys. A later
     * (baseUrl, context) construction therefore also starts without a token.
     */
    private void invalidate(@NotNull Context context, boolean notifyObservers)
    {
        m_id = null;
        m_accountId = 0;
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        sharedPreferences.edit()
                .remove("PublicAcctsAuthToken")
                .remove("PublicAcctsAccountID")
                .apply();

        if (notifyObservers)
        {
            setChanged();
            notifyObservers();
        }
    }

    /**
     * Restores only the id and account id. A missing id reads as null and a missing account id
     * reads as 0.
     */
    private PublicAccountsAuthToken(@NotNull final Parcel source)
    {
        Bundle sourceBundle = source.readBundle(PublicAccountsAuthToken.class.getClassLoader());

        m_id = sourceBundle.getString(AUTH_TOKEN_ID_KEY);
        m_accountId = sourceBundle.getInt(AUTH_TOKEN_ACCOUNT_ID_KEY);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(@NotNull final Parcel dest, int flags)
    {
        // Writes the same two keys that the Parcel constructor reads.
        Bundle bundle = new Bundle(2);

        bundle.putString(AUTH_TOKEN_ID_KEY, m_id);
        bundle.putInt(AUTH_TOKEN_ACCOUNT_ID_KEY, m_accountId);

        dest.writeBundle(bundle);
    }
}
