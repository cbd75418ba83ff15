package crc.carsapp.modules.publicAccounts;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.content.ContextCompat;

import crc.apikit.CrcLogger;
import crc.carsapp.R;
import crc.carsapp.util.AppModuleConfigurator;
import crc.publicaccountskit.PublicAccountsController;
import crc.publicaccountskit.models.NewAccountData;
import crc.uikit.DialogMessageData;
import crc.uikit.UserMessageDialogFragment;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Final step of account creation. Agree and disagree each need a confirming dialog. The outcome
 * goes to the hosting PublicAccountsLoginActivity through its onActivityResult with the
 * TERMS_OF_USE_ACTION request code, so this fragment must only be hosted by that activity.
 */
public class PublicAccountsTermsOfUseFragment extends PublicAccountsSaveableFragment
        implements UserMessageDialogFragment.UserMessageDialogFragmentListener {
    /**
     * Logging
     */
    private static final String LOG_TAG = "PublicAccountsTermsOfUseFragment";
    /**
     * Used to create a new instance of this fragment from callers outside this
     * (or child) fragment
     * @return terms-of-use fragment instance
     */
    public static PublicAccountsTermsOfUseFragment newInstance(NewAccountData
                                                                           accountData) {
        PublicAccountsTermsOfUseFragment fragment = new PublicAccountsTermsOfUseFragment();
        // A retained instance survives configuration changes, so m_accountData and the object
        // passed to the controller as listener stay the same while the create request is pending.
        fragment.setRetainInstance(true);
        Bundle arguments = new Bundle();
        // The key must match the one read in onCreateView.
        arguments.putParcelable("newAccountData", accountData);
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * Integers representing the user message dialog callback ID
     */
    private static final int CONFIRM_AGREE_DIALOG = 0;
    /**
     * These IDs tell apart the three dialogs in onUserMessageDialogResult, so they must stay
     * distinct.
     */
    private static final int CONFIRM_DISAGREE_DIALOG = 1;
    private static final int ACCOUNT_CREATED_DIALOG = 2;

    /**
     * Read from the arguments in onCreateView, not at construction, so it is null until the view
     * is first created.
     */
    @NotNull private NewAccountData m_accountData;

    @Override
    public View onCreateView(@NotNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Fetch new account data passed into this fragment
        m_accountData = getArguments().getParcelable("newAccountData");

        m_view = inflater.inflate(R.layout.public_accounts_terms_of_use, container, false);

        // Give the fragment a background
        m_view.setBackgroundColor(ContextCompat.getColor(getActivity(), android.R.color.white));

        setupFragment(getString(R.string.publicaccounts_terms_of_use_title), true);
        // The base class save and cancel buttons are reused as agree and disagree.
        m_saveButton.setText(R.string.publicaccounts_terms_of_use_agree);
        m_saveButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                agree();
            }
        });
        m_cancelButton.setText(R.string.publicaccounts_terms_of_use_disagree);
        m_cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                disagree();
            }
        });

        // Configure WebView so it can open the terms of use web page
        WebView webView = (WebView) m_view.findViewById(R.id.terms_of_use_webview);
        // Without this client, tapped links would load inside this WebView instead of opening
        // outside the app.
        webView.setWebViewClient(new TermsOfUseWebviewClient());
        webView.loadUrl(getActivity().getString(R.string.your511_termsofuseurl));

        return m_view;
    }

    /**
     * User has indicated they agree with the terms-of-use. Present a confirmation dialog.
     */
    private void agree() {
        CrcLogger.LOG_INFO(LOG_TAG, "User tapped agree");
        DialogMessageData data = new DialogMessageData();
        data.setCallbackId(CONFIRM_AGREE_DIALOG);
        data.setTitle(getResources().getString(R.string.publicaccounts_terms_of_use_agree_confirmation_title));
        data.setDetailMessage(getResources().getString(R.string.publicaccounts_terms_of_use_agree_confirmation_detail));
        data.setShouldHaveCancelOption(true);
        UserMessageDialogFragment dialogFragment = UserMessageDialogFragment.newInstance(data);
        dialogFragment.setListener(this);
        dialogFragment.show(getFragmentManager(), "UserMessageDialogFragment");
    }

    /**
     * User has indicated they disagree with the terms-of-use. They cannot proceed
     * without canceling account creation. Present a confirmation dialog.
     */
    private void disagree() {
        CrcLogger.LOG_INFO(LOG_TAG, "User tapped disagree");
        DialogMessageData data = new DialogMessageData();
        data.setCallbackId(CONFIRM_DISAGREE_DIALOG);
        data.setTitle(getResources().getString(R.string.publicaccounts_terms_of_use_disagree_confirmation_title));
        data.setDetailMessage(getResources().getString(R.string.publicaccounts_terms_of_use_disagree_confirmation_detail));
        data.setShouldHaveCancelOption(true);
        UserMessageDialogFragment dialogFragment = UserMessageDialogFragment.newInstance(data);
        dialogFragment.setListener(this);
        dialogFragment.show(getFragmentManager(), "UserMessageDialogFragment");
    }

    /**
     * User makes a selection on one of the confirmation dialogs presented in this view. Figure
     * out if we need to create the account, cancel account creation, or go back to the previous
     * view.
     * @param callbackId ID of the dialog that received the response. Used to distinguish
     *                   between the agree dialog and the disagree dialog.
     * @param cancel True if the user canceled the dialog, and false otherwise.
     */
    @Override
    public void onUserMessageDialogResult(int callbackId, boolean cancel) {
        // A cancelled agree or disagree dialog matches no branch, so the user simply stays on this
        // page.
        if (callbackId == CONFIRM_AGREE_DIALOG && !cancel) {
            // User agreed and confirmed. Create the account.
            disableSaveButton();
            disableCancelButton();

            CrcLogger.LOG_INFO(
                    LOG_TAG, "User agreed and we are now going to create the public account on the server");

            PublicAccountsController controller = AppModuleConfigurator.getSharedInstance()
                    .getPublicAccountsController(getActivity());
            // The result arrives in onPublicAccountActionComplete on this fragment.
            controller.createPublicAccount(m_accountData, PublicAccountsTermsOfUseFragment.this,
                    getActivity());
        } else if (callbackId == CONFIRM_DISAGREE_DIALOG && !cancel) {
            // The user has disagreed with the terms of use and confirmed. Cancel account creation.
            Intent data = new Intent();
            // The account data is returned even on cancel, so the login activity gets back what
            // the user entered.
            data.putExtra("newAccountData", m_accountData);

            CrcLogger.LOG_INFO(LOG_TAG, "User confirmed that they disagree to the terms of use. Cancelling account creation");
            PublicAccountsLoginActivity activity = (PublicAccountsLoginActivity) getActivity();
            if (activity != null) {
                activity.onActivityResult(PublicAccountsLoginActivity.PublicAccountsLoginActivityRequestCode.TERMS_OF_USE_ACTION.getValue(),
                        Activity.RESULT_CANCELED, data);
            } else {
                CrcLogger.LOG_INFO(LOG_TAG, "Activity has been stopped. Not communicating result");
            }
        } else if (callbackId == ACCOUNT_CREATED_DIALOG) {
            // User has acknowledged that their account was successfully created. Confirm this and
            // close the view.
            Intent data = new Intent();
            // This dialog is handled whatever the cancel flag is, so either button finishes with
            // RESULT_OK.
            data.putExtra("newAccountData", m_accountData);

            CrcLogger.LOG_INFO(LOG_TAG, "New account successfully created");
            PublicAccountsLoginActivity activity = (PublicAccountsLoginActivity) getActivity();
            if (activity != null) {
                activity.onActivityResult(PublicAccountsLoginActivity.PublicAccountsLoginActivityRequestCode.TERMS_OF_USE_ACTION.getValue(),
                        Activity.RESULT_OK, data);
            } else {
                CrcLogger.LOG_INFO(LOG_TAG, "Activity has been stopped. Not communicating result");
            }
        }
    }

    @Override
    public void onPublicAccountActionComplete(final PublicAccountsController.PublicAccountsAction action, final boolean successful, @Nullable String errorMessage) {
        // The base class is called before the attachment check, so it sees every completion even
        // after this fragment is detached.
        super.onPublicAccountActionComplete(action, successful, errorMessage);

        // The completion can arrive after the fragment is detached. getActivity and getResources
        // would then fail, so nothing more is done.
        if (!isAdded() || getActivity() == null) {
            CrcLogger.LOG_WARNING(LOG_TAG, "Activity went away before completion. Operation was " + (successful ? "" : "not ") + "successful");
            return;
        }

        if (successful) {
            // User's account was successfully created. Save the identifying information
            // required for login.
            CrcLogger.LOG_INFO(LOG_TAG, "New account created. User is being informed there will be an email sent to finalize account activation.");
            // The file name and key must match whatever later reads the saved username. The email
            // is stored as that username.
            SharedPreferences preferences = getActivity().getSharedPreferences("PublicAcctsPrefsKey", Context.MODE_PRIVATE);
            preferences.edit().putString("PublicAcctsUsername", m_accountData.getEmail()).apply();

            // Inform the user that they will receive an email to confirm/validate their account.
            final DialogMessageData data = new DialogMessageData();
            data.setCallbackId(ACCOUNT_CREATED_DIALOG);
            data.setTitle(getResources().getString(R.string.publicaccounts_create_account_account_created_title));
            // The string resource must contain exactly one placeholder, which takes the email.
            data.setDetailMessage(String.format(getString(R.string.publicaccounts_create_account_email_confirmation),
                    m_accountData.getEmail()));
            data.setShouldHaveCancelOption(true);
            final UserMessageDialogFragment dialogFragment = UserMessageDialogFragment.newInstance(data);
            dialogFragment.setListener(this);
            // The controller callback may come off the main thread, and showing a dialog must
            // happen on the UI thread.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dialogFragment.show(getFragmentManager(), "UserMessageDialogFragment");
                }
            });
        } else {
            // There was a problem creating the account. Send the data back.
            final Intent data = new Intent();
            data.putExtra("newAccountData", m_accountData);

            CrcLogger.LOG_INFO(LOG_TAG, "There was a problem creating the user account. Reason is " + (errorMessage == null ? "Unknown" : errorMessage));
            final PublicAccountsLoginActivity activity = (PublicAccountsLoginActivity) getActivity();
            // getActivity() was checked to be non-null at the top of this method. Posted like the
            // base class's progress-dialog close, so that close runs before this fragment is replaced.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.onActivityResult(PublicAccountsLoginActivity.PublicAccountsLoginActivityRequestCode.TERMS_OF_USE_ACTION.getValue(),
                            Activity.RESULT_CANCELED, data);
                }
            });
        }
    }

    /**
     * Custom WebView client subclass.
     */
    private class TermsOfUseWebviewClient extends WebViewClient {
        /**
         * Intercept any URL clicks and just leave the application (launch the default
         * browser or whatever) if there is one capable of dealing
         * with the request.
         * @param view WebView instance
         * @param url The URL the WebView is attempting to load
         * @return Always returns true
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Only links tapped in the page come here, not the loadUrl call, and true stops the
            // WebView from loading any of them.
            try {
                Uri uri = Uri.parse(url);

                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(uri);
                // startActivity throws ActivityNotFoundException when no installed app handles the
                // URI's scheme.
                startActivity(i);
            } catch (ActivityNotFoundException e) {
                // No activity associated with this scheme; the request is ignored
                CrcLogger.LOG_WARNING(LOG_TAG, "No activity found to open external http page. Ignoring request.");
            }

            return true;
        }
    }
}
