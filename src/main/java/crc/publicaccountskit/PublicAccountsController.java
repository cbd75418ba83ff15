/*
 * Manages a user's public account against a REST service rooted at a base URL. It offers input
 * checks, login, profile, password, alert and phone-verification calls, account creation,
 * activation and deletion, and a cached list of mobile carriers. Most network calls run off the
 * calling thread, on a single-thread executor or, for reads, on a fresh thread. They report to a
 * per-call listener from that worker thread, then post setChanged and notifyObservers through a
 * Handler made on the calling thread. The current account and its auth token live in
 * m_publicAccount, which several calls replace. Login chains two observer steps and ends by
 * reporting LOGIN to the listener that login saved.
 */
package crc.publicaccountskit;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Patterns;

import crc.apikit.ApiResponseWrapper;
import crc.apikit.CrcLogger;
import crc.apikit.NetworkingHelper;
import crc.publicaccountskit.models.AlertSettings;
import crc.publicaccountskit.models.MobileCarrier;
import crc.publicaccountskit.models.NewAccountData;
import crc.publicaccountskit.models.PublicAccount;
import crc.publicaccountskit.models.PublicAccountsAuthToken;
import crc.publicaccountskit.models.json.AccountAlertSettings;
import crc.publicaccountskit.models.json.AccountEmail;
import crc.publicaccountskit.models.json.AccountName;
import crc.publicaccountskit.models.json.AccountPhone;
import crc.publicaccountskit.models.json.PublicAccountWithCredentials;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PublicAccountsController extends Observable implements Parcelable, Observer
{
    /**
     * Preferences file holding the saved username, read back as the account email when the
     * controller starts.
     */
    public static final String SHARED_PREFERENCES_KEY = "PublicAcctsPrefsKey";
    public static final String PREFS_ACCOUNT_USERNAME_KEY = "PublicAcctsUsername";
    public static final String PREFS_ACCOUNT_ID_KEY = "PublicAcctsAccountID";

    /**
     * Set only by login and read by update, so the string lookups in update fall back to the
     * literal messages when no login has run on this instance.
     */
    private Context m_context;
    /**
     * Listener for the login flow only; the other operations take their own listener and never
     * touch this field.
     */
    private OnPublicAccountActionListener m_listener;
    /**
     * Starts as an empty account and is replaced wholesale by creation, deletion, retrieval and
     * activation of another account. Readers must therefore re-fetch it through getPublicAccount
     * rather than keep an old reference.
     */
    private PublicAccount m_publicAccount = new PublicAccount();
    /**
     * Every request URL is built from this value, so it must be set before any retrieval starts,
     * as the public constructor does.
     */
    private String m_baseURL = "";

    /**
     * Bundle keys used by writeToParcel and the Parcel constructor; both sides must use the same
     * three keys.
     */
    private static final String PUBLIC_ACCOUNTS_AUTH_TOKEN_KEY = "authToken";
    private static final String PUBLIC_ACCOUNTS_KEY = "publicAccount";
    private static final String PUBLIC_ACCOUNTS_BASE_URL_KEY = "baseURL";

    private static final String LOG_TAG = "PublicAccount";
    /**
     * Passwords shorter than this many characters fail both isPasswordValid overloads.
     */
    private static final int PASSWORD_MINIMUM_LENGTH = 4;

    /**
     * Rejects null, empty and whitespace-only input before running Android's
     * Patterns.EMAIL_ADDRESS regex, which must match the whole sequence.
     */
    public static boolean isValidEmail(final CharSequence target)
    {
        if (StringUtils.isBlank(target))
        {
            return false;
        }
        else
        {
            return Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }

    /**
     * Checks the password in three steps: not blank, at least PASSWORD_MINIMUM_LENGTH characters,
     * and equal to the confirmation. For example, "abc" fails on length, "abcd" with "abcD" fails
     * on case-sensitive equality, and a null confirmation fails because equals(null) is false. A
     * password of four spaces fails the blank check even though its length is 4.
     */
    public static boolean isPasswordValid(final @Nullable String password, final @Nullable String confirmPassword)
    {
        if (StringUtils.isBlank(password))
        {
            return false;
        }
        if (password.length() < PASSWORD_MINIMUM_LENGTH)
        {
            return false;
        }
        return password.equals(confirmPassword);
    }

    /**
     * Same blank and length checks as the two-argument form, without a confirmation; "abcd" passes
     * and "abc" fails.
     */
    public static boolean isPasswordValid(final @Nullable String password)
    {
        if (StringUtils.isBlank(password))
        {
            return false;
        }
        return password.length() >= PASSWORD_MINIMUM_LENGTH;
    }
    @NotNull
    volatile List<MobileCarrier> m_mobileCarriers = new ArrayList<>();
    /**
     * A single worker thread, so the settings, password, creation, activation and deletion
     * requests run one at a time in submission order. Account and carrier reads use their own
     * threads and are not ordered against these.
     */
    @NotNull protected final ExecutorService m_executorService = Executors.newSingleThreadExecutor();

    /**
     * Identifies which operation a listener callback is reporting, since one listener may receive
     * results from several calls.
     */
    public enum PublicAccountsAction
    {
        LOGIN,
        EDIT_NAME,
        EDIT_EMAIL,
        CHANGE_PASSWORD,
        FORGOT_PASSWORD,
        CHANGE_ALERT_SETTINGS,
        VERIFY_PHONE,
        REQUEST_VERIFICATION_CODE,
        VERIFICATION_COMPLETE,
        CREATE_ACCOUNT,
        DELETE_ACCOUNT,
        RETRIEVE_ACCOUNT_INFO,
        LOGOUT,
        ACTIVATE_ACCOUNT
    }

    /**
     * Called once per operation with its outcome; the message is the server or fallback error text
     * on failure, and an empty string for a successful login.
     */
    public interface OnPublicAccountActionListener
    {
        void onPublicAccountActionComplete(PublicAccountsAction action, boolean successful, @NotNull String message);
    }

    /**
     * Rebuilds a controller from writeToParcel's bundle. The token is stored under its own key and
     * attached again to the restored account. Carriers, context and listener are not in the
     * parcel, so they start empty or null here. getMobileCarriers will fetch the carriers on first
     * use.
     */
    private PublicAccountsController(@NotNull Parcel in)
    {
        Bundle bundle = in.readBundle(PublicAccountsController.class.getClassLoader());
        m_publicAccount = bundle.getParcelable(PUBLIC_ACCOUNTS_KEY);
        m_baseURL = bundle.getString(PUBLIC_ACCOUNTS_BASE_URL_KEY, "");
        PublicAccountsAuthToken authToken = bundle.getParcelable(PUBLIC_ACCOUNTS_AUTH_TOKEN_KEY);
        if (authToken != null)
        {
            m_publicAccount.setAuthToken(authToken);
        }
        else
        {
            CrcLogger.LOG_WARNING(LOG_TAG, "Auth token is null when reading from parcel.");
        }
    }

    /**
     * The base URL is stored first because both retrievals build their URLs from it. Carriers and
     * any saved account are then loaded in the background. This must run on a thread with a
     * Looper, because both retrievals create a Handler on the calling thread.
     */
    public PublicAccountsController(@NotNull String publicAccountsBaseURL, @NotNull Context context)
    {
        m_baseURL = publicAccountsBaseURL;
        retrieveMobileCarriers();
        retrievePublicAccount(context);
    }

    public PublicAccount getPublicAccount()
    {
        return m_publicAccount;
    }

    @NotNull
    public List<MobileCarrier> getMobileCarriers()
    {
        // Retrieval is asynchronous, so the call that triggers a refetch still returns the empty
        // list. Callers can observe the controller to learn when the new list arrives.
        if(m_mobileCarriers.size() == 0)
        {
            //Attempt to retrieve the mobile carriers again since the list is empty
            CrcLogger.LOG_WARNING(LOG_TAG, "There was a problem retrieving mobile carriers. Trying again");
            retrieveMobileCarriers();
        }
        return m_mobileCarriers;
    }

    /**
     * Linear search that stops at the first carrier whose id matches. With carriers {3, "A"} and
     * {7, "B"}, id 7 returns "B" and id 9 returns null. It also returns null while the list has
     * not been loaded yet.
     */
    @Nullable
    public String getMobileCarrierWithId(int id)
    {
        String carrier = null;
        for (int i = 0; i < m_mobileCarriers.size() && carrier == null; i++)
        {
            MobileCarrier carrierTemp = m_mobileCarriers.get(i);
            if (carrierTemp.getId() == id)
            {
                carrier = carrierTemp.getName();
            }
        }

        return carrier;
    }

    /**
     * The result depends only on the token's validity; the log line just records the account id
     * with it.
     */
    public boolean isLoggedIn(@NotNull PublicAccount publicAccount)
    {
        boolean siteAdminLoggedIn = publicAccount.getAuthToken().isValid();
        CrcLogger.LOG_INFO(LOG_TAG, "User " + publicAccount.getId() + (siteAdminLoggedIn ? " is" : " is not") + " logged in");
        return siteAdminLoggedIn;
    }

    /**
     * TextUtils.isEmpty treats null as empty, so a fresh PublicAccount with unset names counts as
     * not retrieved.
     */
    public boolean informationRetrieved(@NotNull PublicAccount publicAccount)
    {
        return !TextUtils.isEmpty(publicAccount.getFirstName()) && !TextUtils.isEmpty(publicAccount.getLastName());
    }


    /**
     * Exact, case-sensitive match; a null status yields false rather than throwing, because the
     * literal is the receiver.
     */
    public boolean isAccountActive(@NotNull PublicAccount publicAccount)
    {
        return "ACTIVE".equals(publicAccount.getAccountStatus());
    }

    /**
     * Starts the first step of the login chain. The context and listener are saved for update. The
     * current token is invalidated so that its later validity reflects only this attempt. The
     * controller registers as the token's observer before create, so the completion notification
     * cannot be missed.
     */
    public void login( final @NotNull String emailAddress,
                       final @NotNull String password,
                       final @NotNull OnPublicAccountActionListener listener,
                       final @NotNull Context context)
    {
        CrcLogger.LOG_INFO(LOG_TAG, "Starting login procedure");
        m_context = context;
        PublicAccountsAuthToken authToken = m_publicAccount.getAuthToken();
        authToken.invalidate(context);
        m_listener = listener;
        authToken.addObserver(this);
        authToken.create(context, emailAddress, password); //Will notify observers when done
    }

    public void updatePublicAccountName(final @NotNull String newFirstName,
                                        final @NotNull String newLastName,
                                        final @NotNull PublicAccount publicAccount,
                                        final @NotNull OnPublicAccountActionListener listener)
    {
        // Example: base B, account 42 and token id T give
        // B/accounts/42/settings/basic?authTokenId=T.
        final String urlString = getURL() + "/" + publicAccount.getId() + "/settings/basic?authTokenId=" + publicAccount.getAuthToken().getId();
        // Created on the calling thread so the observer notification runs back on that thread; the
        // no-argument constructor needs that thread to have a Looper.
        final Handler handler = new Handler();

        m_executorService.execute(new Runnable()
        {
            @Override
            public void run()
            {
                AccountName name = new AccountName(newFirstName, newLastName);
                // The response is parsed as a PublicAccount but not stored, so m_publicAccount
                // keeps its old name until the account is retrieved again.
                ApiResponseWrapper responseWrapper = NetworkingHelper.jsonPUTRequest(urlString, name, PublicAccount.class);
                // The listener runs on the executor thread, before observers are notified on the
                // Handler's thread.
                listener.onPublicAccountActionComplete(PublicAccountsAction.EDIT_NAME, responseWrapper.wasRequestSuccessful(), responseWrapper.getErrorMessage());

                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // java.util.Observable only delivers notifyObservers after setChanged, so
                        // the pair must stay together and in this order.
                        setChanged();
                        notifyObservers();
                    }
                });
            }
        });
    }

    public void updatePublicAccountEmail(final @NotNull String newEmail,
                                         final @NotNull PublicAccount publicAccount,
                                         final @NotNull OnPublicAccountActionListener listener)
    {
        // Sent as a POST with an AccountEmail body to the email change path. As with the name
        // change, m_publicAccount is not updated from the response.
        final String urlString = getURL() + "/" + publicAccount.getId() + "/settings/email/change?authTokenId=" + publicAccount.getAuthToken().getId() + "&appContextId=fallback";
        final Handler handler = new Handler();
        m_executorService.execute(new Runnable()
        {
            @Override
            public void run()
            {
                AccountEmail email = new AccountEmail(newEmail);
                ApiResponseWrapper responseWrapper = NetworkingHelper.jsonPOSTRequest(urlString, email, PublicAccount.class);
                listener.onPublicAccountActionComplete(PublicAccountsAction.EDIT_EMAIL, responseWrapper.wasRequestSuccessful(), responseWrapper.getErrorMessage());

                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        setChanged();
                        notifyObservers();
                    }
                });
            }
        });
    }

    public void changePublicAccountPassword(final @NotNull String oldPassword,
                                            final @NotNull String newPassword,
                                            final @NotNull PublicAccount publicAccount,
                                            final @NotNull OnPublicAccountActionListener listener)
    {
        // Both passwords go as Uri.encode'd query parameters with no request body, so reserved
        // characters survive. For example, "a b&c" becomes "a%20b%26c".
        final String urlString = getURL() + "/" + publicAccount.getId() + "/settings/password/change?oldPassword=" + Uri.encode(oldPassword) + "&newPassword=" + Uri.encode(newPassword);
        final Handler handler = new Handler();
        m_executorService.execute(new Runnable()
        {
            @Override
            public void run()
            {
                ApiResponseWrapper responseWrapper = NetworkingHelper.jsonPOSTRequest(urlString, null, PublicAccount.class);

                listener.onPublicAccountActionComplete(PublicAccountsAction.CHANGE_PASSWORD, responseWrapper.wasRequestSuccessful(), responseWrapper.getErrorMessage());
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        setChanged();
                        notifyObservers();
                    }
                });
            }
        });
    }

    public void forgotPassword(final @NotNull String emailAddress, final @NotNull OnPublicAccountActionListener listener)
    {
        final String urlString = getURL() + "/password/requestReset?userId=" + Uri.encode(emailAddress) + "&appContextId=fallback";
        final Handler handler = new Handler();
        m_executorService.execute(new Runnable()
        {
            @Override
            public void run()
            {
                ApiResponseWrapper responseWrapper = NetworkingHelper.jsonPOSTRequest(urlString, null, PublicAccount.class);

                listener.onPublicAccountActionComplete(PublicAccountsAction.FORGOT_PASSWORD, responseWrapper.wasRequestSuccessful(), responseWrapper.getErrorMessage());
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        setChanged();
                        notifyObservers();
                    }
                });
            }
        });
    }

    /**
     * Creates the account and logs in with one request. On success the returned account becomes
     * m_publicAccount, and its token takes the returned credentials.
     */
    public void createPublicAccount( final @NotNull NewAccountData accountData, final @NotNull OnPublicAccountActionListener listener, final @NotNull Context context)
    {
        final String urlString = getURL() + "/createAccountAndLogin?appContextId=android";
        final Handler handler = new Handler();
        m_executorService.execute(new Runnable()
        {
            @Override
            public void run()
            {
                ApiResponseWrapper wrapper = NetworkingHelper.jsonPOSTRequest(urlString, accountData, PublicAccountWithCredentials.class);
                String errorMessage = wrapper.getErrorMessage();
                boolean success = wrapper.wasRequestSuccessful();

                // A successful request whose first instance is not a PublicAccountWithCredentials
                // is reported as failure with a fixed message. The listener therefore never sees
                // success without a stored account.
                if(success)
                {
                    Object object = wrapper.getFirstInstance();
                    if (object != null && object instanceof PublicAccountWithCredentials)
                    {
                        PublicAccountWithCredentials account = (PublicAccountWithCredentials) object;
                        m_publicAccount = account.getPublicAccount();
                        // updateWithInstance receives the context along with the returned token,
                        // so the new credentials are applied through the token object rather than
                        // by swapping tokens.
                        m_publicAccount.getAuthToken().updateWithInstance(account.getAuthToken(), context);
                    }
                    else
                    {
                        CrcLogger.LOG_ERROR(LOG_TAG, "Unable to create PublicAccountWithCredentials instance from REST response");
                        errorMessage = "Internal error. Please try again later";
                        success = false;
                    }
                }
                listener.onPublicAccountActionComplete(PublicAccountsAction.CREATE_ACCOUNT, success, errorMessage);
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        setChanged();
                        notifyObservers();
                    }
                });
            }
        });
    }

    public void updateAlertSettings( final @NotNull AlertSettings alertSettings,
                                     final @NotNull PublicAccount publicAccount,
                                     final @NotNull OnPublicAccountActionListener listener)
    {
        PublicAccountsAuthToken authToken = publicAccount.getAuthToken();
        // Unlike the name and email calls, this one reads the token into a local first; the URL
        // still uses the passed account, not m_publicAccount.
        final String urlString = getURL() + "/" + publicAccount.getId() + "/settings/alertd?authTokenId=" + authToken.getId();
        final Handler handler = new Handler();
        m_executorService.execute(new Runnable()
        {
            @Override
            public void run()
            {
                // AlertSettings is wrapped in the JSON model before sending, and the reply is
                // parsed as AlertSettings without being stored back.
                AccountAlertSettings alertSetttings = new AccountAlertSettings(alertSettings);
                ApiResponseWrapper wrapper = NetworkingHelper.jsonPUTRequest(urlString, alertSetttings, AlertSettings.class);
                listener.onPublicAccountActionComplete(PublicAccountsAction.CHANGE_ALERT_SETTINGS, wrapper.wasRequestSuccessful(), wrapper.getErrorMessage());

                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        setChanged();
                        notifyObservers();
                    }
                });
            }
        });
    }

    public void deletePublicAccount(final @NotNull PublicAccount publicAccount, final @NotNull String password, final @NotNull OnPublicAccountActionListener listener, final @NotNull Context context)
    {
        // The password travels encoded in the query of a DELETE with no body, and the reply is
        // parsed only as Object.
        final String urlString = getURL() + "/" + publicAccount.getId() + "?password=" + Uri.encode(password);
        final Handler handler = new Handler();
        m_executorService.execute(new Runnable()
        {
            @Override
            public void run()
            {
                ApiResponseWrapper wrapper = NetworkingHelper.jsonDELETERequest(urlString, Object.class);
                // m_publicAccount is reset only on success. The passed account's token is
                // invalidated and carried onto a fresh, empty PublicAccount, so getAuthToken on
                // the current account stays non-null after deletion.
                if (wrapper.wasRequestSuccessful())
                {
                    // Keep the (now invalidated) auth token on a fresh public account
                    PublicAccountsAuthToken authToken = publicAccount.getAuthToken();
                    authToken.invalidate(context);
                    m_publicAccount = new PublicAccount();
                    m_publicAccount.setAuthToken(authToken);
                }
                listener.onPublicAccountActionComplete(PublicAccountsAction.DELETE_ACCOUNT, wrapper.wasRequestSuccessful(), wrapper.getErrorMessage());
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        setChanged();
                        notifyObservers();
                    }
                });
            }
        });
    }

    public void activatePublicAccount(final int publicAccountId, final @NotNull String activationToken, final @NotNull OnPublicAccountActionListener listener, final @NotNull Context context)
    {
        // Runs synchronously on the calling thread, before the request is queued. If the ids
        // differ, the local account and token are cleared even when activation later fails.
        if (m_publicAccount.getId() != publicAccountId)
        {
            // We are trying to activate a different account than the currently
            // logged in one? Invalidate the current auth token first
            clearLocalPublicAccount(context);
        }

        // Targets the given id, not m_publicAccount, so any account can be activated by id plus
        // token.
        final String urlString = getURL() + "/" + publicAccountId + "/activate?activationToken=" + Uri.encode(activationToken);
        final Handler handler = new Handler();
        m_executorService.execute(new Runnable()
        {
            @Override
            public void run()
            {
                ApiResponseWrapper wrapper = NetworkingHelper.jsonPOSTRequest(urlString, null, Boolean.class);
                String errorMessage = wrapper.getErrorMessage();
                boolean success = wrapper.wasRequestSuccessful();
                // Success needs both a successful request and a Boolean true body. A body of
                // false, or a non-Boolean body, turns success off with the fixed message. A failed
                // request keeps the wrapper's own error message.
                if (success)
                {
                    Object object = wrapper.getFirstInstance();
                    if (object != null && object instanceof Boolean)
                    {
                        success = (Boolean) object;
                        CrcLogger.LOG_INFO(LOG_TAG, "Setting success based on Boolean " + (success ? "OK" : "FAILED"));
                    }
                    else
                    {
                        CrcLogger.LOG_ERROR(LOG_TAG, "Returned instance is not a valid Boolean");
                        success = false;
                    }

                    if (!success)
                    {
                        errorMessage = "Failed to activate account. Internal error.";
                    }
                }
                listener.onPublicAccountActionComplete(PublicAccountsAction.ACTIVATE_ACCOUNT, success, errorMessage);
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        setChanged();
                        notifyObservers();
                    }
                });
            }
        });
    }


    public void requestVerificationCode(final @NotNull PublicAccount publicAccount, final @NotNull AlertSettings alertSettings, final @NotNull OnPublicAccountActionListener listener)
    {
        PublicAccountsAuthToken authToken = publicAccount.getAuthToken();
        // Posts the phone data built from the alert settings to the SMS change path; the reply is
        // parsed as AccountPhone and only its success and message are used.
        final String urlString = getURL() + "/" + publicAccount.getId() + "/settings/sms/change?authTokenId=" + authToken.getId() + "&appContext=fallback";
        final Handler handler = new Handler();
        m_executorService.execute(new Runnable()
        {
            @Override
            public void run()
            {
                AccountPhone accountPhone = new AccountPhone(alertSettings);
                ApiResponseWrapper wrapper = NetworkingHelper.jsonPOSTRequest(urlString, accountPhone, AccountPhone.class);
                listener.onPublicAccountActionComplete(PublicAccountsAction.REQUEST_VERIFICATION_CODE, wrapper.wasRequestSuccessful(), wrapper.getErrorMessage());
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        setChanged();
                        notifyObservers();
                    }
                });
            }
        });
    }

    public void verifyPhone(final @NotNull PublicAccount publicAccount, final @NotNull String verificationCode, final @NotNull OnPublicAccountActionListener listener)
    {
        PublicAccountsAuthToken authToken = publicAccount.getAuthToken();
        // The verification code is encoded into the query, and the request carries no body.
        final String urlString = getURL() + "/" + publicAccount.getId() + "/settings/sms/verify?authTokenId=" + authToken.getId() + "&verificationCode=" + Uri.encode(verificationCode);
        final Handler handler = new Handler();
        m_executorService.execute(new Runnable()
        {
            @Override
            public void run()
            {
                ApiResponseWrapper wrapper = NetworkingHelper.jsonPOSTRequest(urlString, null, Object.class);
                listener.onPublicAccountActionComplete(PublicAccountsAction.VERIFY_PHONE, wrapper.wasRequestSuccessful(), wrapper.getErrorMessage());
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        setChanged();
                        notifyObservers();
                    }
                });
            }
        });
    }

    /**
     * Drives the login chain by checking the concrete class of whoever notified. A token
     * notification with a valid token and a saved context moves on to fetching the account.
     * Otherwise it reports LOGIN failure and stops observing the token. A notification from this
     * controller ends the chain with success or failure by token validity. The controller observes
     * itself only during login, because any notifyObservers from other operations would also land
     * here.
     */
    @Override
    public void update(Observable o, Object arg)
    {
        if (o.getClass().equals(PublicAccountsAuthToken.class))
        {
            // So, we are in response to our auth token finishing authentication. Check if we are logged in.
            // If so, now get the public account the verified token belonged to.
            if (m_publicAccount.getAuthToken().isValid() && m_context != null)
            {
                //Add us as observers of our selves so we can inform our listener
                //when retrieving the public account info is complete.
                addObserver(this);
                // This overload makes a new token from stored state and a new account, then
                // notifies from a background fetch, which calls back into the second branch below.
                retrievePublicAccount(m_context);
            }
            else
            {
                String message = "Unable to log in. Please try again later.";
                if (m_context != null)
                {
                    message = m_context.getString(R.string.public_accounts_unable_to_login_message);
                }
                if (m_listener != null)
                {
                    m_listener.onPublicAccountActionComplete(PublicAccountsAction.LOGIN, false, message);
                    // The token is unobserved only when a listener is present; the observer
                    // registration stays in place otherwise.
                    m_publicAccount.getAuthToken().deleteObserver(this);
                }
                CrcLogger.LOG_ERROR(LOG_TAG, "Login attempt failed!");
            }
        }
        else if (o.getClass().equals(PublicAccountsController.class))
        {
            if (m_publicAccount.getAuthToken().isValid())
            {
                // Both registrations are removed before reporting, so later notifications from
                // other operations cannot report LOGIN again.
                m_publicAccount.getAuthToken().deleteObserver(this);
                this.deleteObserver(this);
                if (m_listener != null)
                {
                    m_listener.onPublicAccountActionComplete(PublicAccountsAction.LOGIN, true, "");
                }
            }
            else
            {
                String message = "Unable to retrieve account information. Please try again later.";
                if (m_context != null)
                {
                    message = m_context.getString(R.string.public_accounts_unable_to_retrieve_account_message);
                }
                if (m_listener != null)
                {
                    m_listener.onPublicAccountActionComplete(PublicAccountsAction.LOGIN, false, message);
                }
                // The self-registration is removed on failure too, ending the chain whether or not
                // a listener exists.
                this.deleteObserver(this);
                CrcLogger.LOG_ERROR(LOG_TAG, "Attempt to retrieve public account information failed!");
            }
        }
    }

    /**
     * Fetches the account named by the token's account id, not publicAccount.getId(), and reports
     * RETRIEVE_ACCOUNT_INFO through buildPublicAccount. With an invalid token, nothing is sent and
     * the listener is called at once on the calling thread.
     */
    public void retrievePublicAccount(@NotNull PublicAccount publicAccount, final @NotNull OnPublicAccountActionListener listener, @NotNull Context context)
    {
        CrcLogger.LOG_INFO(LOG_TAG, "Attempting requested retrieval of public account " + publicAccount.getId());
        if (publicAccount.getAuthToken().isValid())
        {
            try
            {
                final String urlString = getURL() + "/" + publicAccount.getAuthToken().getAccountId() + "?authTokenId=" + publicAccount.getAuthToken().getId();
                final Handler handler = new Handler();
                // Uses its own thread rather than the executor, so this read may overlap queued
                // updates.
                Thread t = new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        ApiResponseWrapper wrapper = NetworkingHelper.jsonGETRequest(urlString, PublicAccount.class);
                        buildPublicAccount(context, wrapper, listener);
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                setChanged();
                                notifyObservers();
                            }
                        });
                    }
                });
                t.start();
            }
            catch (Exception e)
            {
                CrcLogger.LOG_ERROR(LOG_TAG, "Error retrieving public account " + e);
                publicAccount.getAuthToken().invalidate(context);
            }
        }
        else
        {
            listener.onPublicAccountActionComplete(PublicAccountsAction.RETRIEVE_ACCOUNT_INFO, false, context.getString(R.string.public_accounts_unable_to_retrieve_account_message));
        }
    }

    /**
     * Restores the local session at startup and during login. It always replaces m_publicAccount
     * with an empty account holding a token built from the base URL and context. It then sets the
     * email from the saved username, which defaults to "" when nothing was saved. The account is
     * fetched only when that token is valid. Otherwise no thread starts and no observers are
     * notified.
     */
    private void retrievePublicAccount(@NotNull Context context)
    {
        m_publicAccount = new PublicAccount();
        PublicAccountsAuthToken authToken = new PublicAccountsAuthToken(m_baseURL, context);
        m_publicAccount.setAuthToken(authToken);

        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE);
        String userId = prefs.getString(PREFS_ACCOUNT_USERNAME_KEY, "");
        m_publicAccount.setEmail(userId);

        if (authToken.isValid())
        {
            try
            {
                // Builds the same path as getURL with the account id from the token.
                final String urlString = m_baseURL + "/accounts/" + authToken.getAccountId() + "?authTokenId=" + authToken.getId();
                final Handler handler = new Handler();
                Thread t = new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        ApiResponseWrapper wrapper = NetworkingHelper.jsonGETRequest(urlString, PublicAccount.class);
                        // Passes no listener, so the outcome reaches callers only through the
                        // observer notification below.
                        buildPublicAccount(context, wrapper, null);
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                setChanged();
                                notifyObservers();
                            }
                        });
                    }
                });
                t.start();
            }
            catch (Exception e)
            {
                CrcLogger.LOG_ERROR(LOG_TAG, "Error retrieving public account " + e);
                authToken.invalidate(context);
            }
        }
    }

    /**
     * Applies a GET result to m_publicAccount and reports it to an optional listener. A parsed
     * account replaces the current one but keeps the current token object, which the server reply
     * does not carry here. A parsed account also records the username for the next start.
     */
    private void buildPublicAccount( final @NotNull Context context, final @NotNull ApiResponseWrapper responseWrapper, final @Nullable OnPublicAccountActionListener listener)
    {
        String errorMessage = "";
        boolean success = responseWrapper.wasRequestSuccessful();
        if (success)
        {
            success = responseWrapper.wasRequestSuccessful();
            Object object = responseWrapper.getFirstInstance();
            if (object != null && object instanceof PublicAccount)
            {
                PublicAccountsAuthToken authToken = m_publicAccount.getAuthToken();
                m_publicAccount = (PublicAccount) object;
                m_publicAccount.setAuthToken(authToken);
                // Phone status is inferred from the number alone: any non-empty number is marked
                // VERIFIED and an empty one INVALID_PHONE_NUMBER.
                if (m_publicAccount.getAlertSettings().getPhoneNumber().length() > 0)
                {
                    m_publicAccount.getAlertSettings().setPhoneVerificationStatus(AlertSettings.PhoneVerificationStatus.VERIFIED);
                }
                else
                {
                    m_publicAccount.getAlertSettings().setPhoneVerificationStatus(AlertSettings.PhoneVerificationStatus.INVALID_PHONE_NUMBER);
                }

                // Save our public accounts username if the retrieval of the account was
                // successful - we do not care about success/failure of this operation
                SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                // apply() writes asynchronously. The private retrieval reads this value back as
                // the email, so the next startup shows this user id.
                editor.putString(PREFS_ACCOUNT_USERNAME_KEY, m_publicAccount.getUserId()).apply();
            }
            else
            {
                CrcLogger.LOG_ERROR(LOG_TAG, "Error parsing json response from server. Logging user out");
                m_publicAccount.getAuthToken().invalidate(context);
                errorMessage = context.getString(R.string.public_accounts_unable_to_retrieve_account_message);
            }
        }
        else
        {
            CrcLogger.LOG_ERROR(LOG_TAG, "Error retrieving public account. Reason " + responseWrapper.getErrorMessage());
            // Only 401 and 404 invalidate the token and pass the server's message on. Other
            // failures, such as 500, keep the session and report the generic string, so a server
            // fault does not log the user out.
            if (responseWrapper.getCode() == 401 || responseWrapper.getCode() == 404)
            {
                m_publicAccount.getAuthToken().invalidate(context);
                errorMessage = responseWrapper.getErrorMessage();
            }
            else
            {
                errorMessage = context.getString(R.string.public_accounts_unable_to_retrieve_account_message);
            }
        }

        // The private retrieval passes null, so only the public overload gets a
        // RETRIEVE_ACCOUNT_INFO callback.
        if (listener != null)
        {
            listener.onPublicAccountActionComplete(PublicAccountsAction.RETRIEVE_ACCOUNT_INFO, success, errorMessage);
        }
    }

    private String getURL()
    {
        // Base of every account endpoint; base B yields B/accounts.
        return m_baseURL + "/accounts";
    }

    /**
     * Loads the carrier list on a new thread and notifies observers when done, whether or not the
     * request succeeded.
     */
    public void retrieveMobileCarriers()
    {
        try
        {
            final String urlString = m_baseURL + "/mobileCarriers";
            final Handler handler = new Handler();
            Thread t = new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    ApiResponseWrapper wrapper = NetworkingHelper.jsonGETRequest(urlString, MobileCarrier.class);
                    List objectArray = wrapper.getObjectArray();
                    if (objectArray != null)
                    {
                        // Non-carrier entries are skipped, so the list may be shorter than the
                        // response array.
                        List<MobileCarrier> carriers = new ArrayList<>(objectArray.size());

                        for (Object object : objectArray)
                        {
                            if (object instanceof MobileCarrier)
                            {
                                MobileCarrier mobileCarrier = (MobileCarrier) object;
                                carriers.add(mobileCarrier);

                                CrcLogger.LOG_INFO(LOG_TAG, "Mobile Carrier(" + mobileCarrier.getName() + ") has id (" + mobileCarrier.getId() + ")");
                            }
                        }
                        // Assigning a fully built list to the volatile field publishes it in one
                        // step, so readers never see a partly filled list.
                        m_mobileCarriers = carriers;
                    }
                    else
                    {
                        // Empty it for good measure
                        m_mobileCarriers = new ArrayList<>();
                        CrcLogger.LOG_ERROR(LOG_TAG, "Error casting our response object to a JSONArray for mobile carriers!");
                    }

                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            setChanged();
                            notifyObservers();
                        }
                    });
                }
            });
            t.start();

        }
        catch (Exception e)
        {
            CrcLogger.LOG_ERROR(LOG_TAG, "Error retrieving mobile carriers " + e);
        }
    }

    /**
     * Same pattern as a successful deletion: it invalidates the current token and keeps it on a
     * fresh account, so getAuthToken never returns null.
     */
    private void clearLocalPublicAccount(final @NotNull Context context)
    {
        PublicAccountsAuthToken authToken = m_publicAccount.getAuthToken();
        authToken.invalidate(context);
        m_publicAccount = new PublicAccount();
        m_publicAccount.setAuthToken(authToken);
    }

    //Parcelable required methods
    @Override
    public int describeContents()
    {
        // No file descriptors are written, so the flag mask is 0.
        return 0;
    }

    @Override
    public void writeToParcel(@NotNull Parcel dest, int flags)
    {
        // Sized for the three entries below. The token is stored separately from the account so
        // the Parcel constructor can attach it again explicitly.
        Bundle bundle = new Bundle(3);
        bundle.putParcelable(PUBLIC_ACCOUNTS_AUTH_TOKEN_KEY, m_publicAccount.getAuthToken());
        bundle.putParcelable(PUBLIC_ACCOUNTS_KEY, m_publicAccount);
        bundle.putString(PUBLIC_ACCOUNTS_BASE_URL_KEY, m_baseURL);
        dest.writeBundle(bundle);
    }

    /**
     * Required by Parcelable; it routes to the private constructor that reads writeToParcel's
     * bundle.
     */
    public static final Parcelable.Creator<PublicAccountsController> CREATOR = new Parcelable.Creator<PublicAccountsController>()
    {
        @Override
        public PublicAccountsController createFromParcel(@NotNull Parcel in)
        {
            return new PublicAccountsController(in);
        }

        @Override
        public PublicAccountsController[] newArray(int size)
        {
            // Returns an empty array of the requested size for the framework to fill.
            return new PublicAccountsController[size];
        }
    };
}
