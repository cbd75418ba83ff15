/*
 * Hosts the public-account pages in one fragment container and routes between them. On creation it
 * either adds the overview page at once, when the shared PublicAccountsController already holds
 * retrieved account data, or shows a progress dialog and asks the controller to retrieve it,
 * continuing in onPublicAccountActionComplete. Pages call onPublicAccountsMyInfoActivityAction to
 * swap in an edit, password or privacy page, and report back by calling onActivityResult directly
 * with a request code and an intent carrying the PublicAccount under PUBLIC_ACCOUNT_INFORMATION.
 * Deletion goes through a confirmation dialog and then the controller; on success stored account
 * keys are removed and the activity finishes.
 */
package crc.carsapp.modules.publicAccounts;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;

import androidx.core.app.NavUtils;
import androidx.fragment.app.FragmentTransaction;

import crc.apikit.CrcLogger;
import crc.carsapp.R;
import crc.carsapp.activities.BaseActivity;
import crc.carsapp.util.AppModuleConfigurator;
import crc.publicaccountskit.PublicAccountsController;
import crc.publicaccountskit.models.PublicAccount;
import crc.uikit.DataEntryDialogData;
import crc.uikit.DataEntryDialogFragment;
import crc.uikit.DialogMessageData;
import crc.uikit.UserMessageDialogFragment;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PublicAccountsMyInfoActivity extends BaseActivity implements DataEntryDialogFragment.DataEntryDialogFragmentListener, PublicAccountsController.OnPublicAccountActionListener, UserMessageDialogFragment.UserMessageDialogFragmentListener
{
    private static final String LOG_TAG = "PublicAccountsMyProfileActivity";
    /**
     * Callback id put on the retrieval-error dialog so onUserMessageDialogResult can tell that
     * dialog apart and finish the activity; dialogs with other callback ids are ignored there.
     */
    private static final int ACCOUNT_ERROR_DIALOG = 1;
    /**
     * Key under which a PublicAccount travels as a fragment argument, as a result intent extra and
     * inside the delete dialog's data intent; the fragments here read and write it, and
     * onActivityResult and onDataEntryDialogResult look it up by the same key.
     */
    public static final String PUBLIC_ACCOUNT_INFORMATION = "publicAccount";

    //******************************************************************
    // Request codes for each page that can be started in this activity
    //******************************************************************
    public enum PublicAccountsMyInfoActivityRequestCode
    {
        /**
         * Only VIEW_MY_INFO's value is compared in onActivityResult; any other code that arrives
         * with non-null data falls into the branch that rebuilds the overview, so the other
         * numbers only need to differ from 1.
         */
        VIEW_MY_INFO(1),
        EDIT_NAME(2),
        EDIT_EMAIL(3),
        EDIT_PASSWORD(4),
        DELETE_ACCOUNT(5),
        PRIVACY_POLICY(6);

        private final int m_value;

        PublicAccountsMyInfoActivityRequestCode(final int value)
        {
            m_value = value;
        }

        /**
         * Gives the int that fragments pass as requestCode when they call onActivityResult, e.g.
         * PRIVACY_POLICY.getValue() is 6.
         */
        public int getValue()
        {
            return m_value;
        }
    }

    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The layout must contain my_info_fragment_container, which every fragment transaction in
        // this class targets.
        setContentView(R.layout.public_accounts_my_info_activity);

        // Hidden here and shown again at the start of onActivityResult, i.e. once a page reports
        // back.
        final ActionBar actionBar = getActionBar();
        if (actionBar != null)
        {
            actionBar.hide();
        }

        //**********************************************************************
        // Start the page on first creation, or when recreated before any page
        // was added; otherwise the fragment manager restores the fragments itself.
        //**********************************************************************
        if (savedInstanceState == null || getSupportFragmentManager().findFragmentById(R.id.my_info_fragment_container) == null)
        {
            startMyInfoFragment();
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                // Up goes to the parent activity rather than popping a page inside the container.
                NavUtils.navigateUpFromSameTask(this);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Entry point for the buttons of the pages. Five codes replace whatever page is in the
     * container with a new fragment built from the given account, so pages are swapped, not
     * stacked. DELETE_ACCOUNT instead shows a confirmation dialog, and the transaction begun at
     * the top is never committed in that branch.
     */
    public void onPublicAccountsMyInfoActivityAction(final PublicAccountsMyInfoActivityRequestCode request, @NotNull final PublicAccount publicAccount)
    {
        // Begun for every request but committed only in the branches that swap a page.
        final FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        if (request == PublicAccountsMyInfoActivityRequestCode.VIEW_MY_INFO)
        {
            CrcLogger.LOG_INFO(LOG_TAG, "Starting fragment to view profile overview");
            fragmentTransaction.replace(R.id.my_info_fragment_container, PublicAccountsMyInfoFragment.newInstance(publicAccount));
            fragmentTransaction.commit();
        }
        else if (request == PublicAccountsMyInfoActivityRequestCode.EDIT_NAME)
        {
            CrcLogger.LOG_INFO(LOG_TAG, "Starting fragment to edit user name");
            fragmentTransaction.replace(R.id.my_info_fragment_container, PublicAccountsEditNameFragment.newInstance(publicAccount));
            fragmentTransaction.commit();
        }
        else if (request == PublicAccountsMyInfoActivityRequestCode.EDIT_EMAIL)
        {
            CrcLogger.LOG_INFO(LOG_TAG, "Starting fragment to edit email");
            fragmentTransaction.replace(R.id.my_info_fragment_container, PublicAccountsEditEmailFragment.newInstance(publicAccount));
            fragmentTransaction.commit();
        }
        else if (request == PublicAccountsMyInfoActivityRequestCode.EDIT_PASSWORD)
        {
            CrcLogger.LOG_INFO(LOG_TAG, "Starting fragment to change pswd");
            fragmentTransaction.replace(R.id.my_info_fragment_container, PublicAccountsChangePasswordFragment.newInstance(publicAccount));
            fragmentTransaction.commit();
        }
        else if (request == PublicAccountsMyInfoActivityRequestCode.DELETE_ACCOUNT)
        {
            CrcLogger.LOG_INFO(LOG_TAG, "Starting dialog to confirm deletion of account");
            // The dialog asks for text with secure input; what the user types returns as the data
            // argument of onDataEntryDialogResult and is sent with the delete request.
            final DataEntryDialogData dataEntryDialogData = new DataEntryDialogData();
            dataEntryDialogData.setTitle(getResources().getString(R.string.publicaccounts_delete_account_title));
            dataEntryDialogData.setDetailMessage(getResources().getString(R.string.publicaccounts_delete_account_message));
            dataEntryDialogData.setPositiveMessage(getResources().getString(R.string.publicaccounts_delete_account_confirmation_button));
            dataEntryDialogData.setShouldHaveCancelOption(true);
            dataEntryDialogData.setIsSecureText(true);

            // The account rides in the dialog's data intent and comes back as extras in
            // onDataEntryDialogResult; without it that method sends no delete request.
            final Intent intent = new Intent();
            intent.putExtra(PUBLIC_ACCOUNT_INFORMATION, publicAccount);
            dataEntryDialogData.setData(intent);
            final DataEntryDialogFragment dataEntryDialogFragment = DataEntryDialogFragment.newInstance(dataEntryDialogData);
            // Listener set so the confirm or cancel result returns to this activity.
            dataEntryDialogFragment.setListener(this);
            dataEntryDialogFragment.show(getSupportFragmentManager(), "DataEntryDialogFragment");

        }
        else if (request == PublicAccountsMyInfoActivityRequestCode.PRIVACY_POLICY)
        {
            CrcLogger.LOG_INFO(LOG_TAG, "Starting fragment to view privacy policy");
            fragmentTransaction.replace(R.id.my_info_fragment_container, PublicAccountsPrivacyPolicyFragment.newInstance(publicAccount));
            fragmentTransaction.commit();
        }
        else
        {
            // All six codes are handled above, so this runs only when request is null.
            CrcLogger.LOG_ERROR(LOG_TAG, "Unknown request on profile " + request);
        }
    }

    /**
     * Fragments call this directly. The overview's goBack passes VIEW_MY_INFO with RESULT_CANCELED
     * and null data; the privacy page passes PRIVACY_POLICY with RESULT_OK and an intent holding
     * the account.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, @Nullable final Intent data)
    {
        final ActionBar actionBar = getActionBar();
        if (actionBar != null)
        {
            actionBar.show();
        }
        //*****************************************************************************
        // The pages of this activity report back here when the user leaves them.
        //*****************************************************************************
        if (requestCode == PublicAccountsMyInfoActivityRequestCode.VIEW_MY_INFO.getValue())
        {
            // For VIEW_MY_INFO with any other result code nothing happens and the current page
            // stays.
            if (resultCode == RESULT_CANCELED)
            {
                CrcLogger.LOG_INFO(LOG_TAG, "User is done viewing their info and wants to go back");
                finish();
            }
        }
        else if (data != null)
        {
            //****************************************************************************************************
            // Take the updated data from the closed page and use it to initialize the NEW profile fragment
            //****************************************************************************************************
            final PublicAccount publicAccount = data.getParcelableExtra(PUBLIC_ACCOUNT_INFORMATION);
            // Replace discards the closed page: leaving the privacy page with account A puts a new
            // overview built from A in the container. commitAllowingStateLoss lets this run even
            // after the state was saved, at the cost that the change can be lost if the activity
            // is then recreated.
            final FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.my_info_fragment_container, PublicAccountsMyInfoFragment.newInstance(publicAccount));
            fragmentTransaction.commitAllowingStateLoss();
        }
        else
        {
            // A code other than VIEW_MY_INFO with null data leaves the current page in place.
            CrcLogger.LOG_ERROR(LOG_TAG, "Public Account was not provided in onActivityResult.Intent. Cannot continue!");
        }
    }

    /**
     * The data entry dialog has some results. This is how we hear about them.
     * @param canceled Is it canceled?
     * @param data Any entered data
     * @param extras Any extras
     */
    @Override
    public void onDataEntryDialogResult(final boolean canceled, @Nullable final String data, @Nullable final Intent extras)
    {
        if (!canceled)
        {
            showProgressDialog();
            CrcLogger.LOG_INFO(LOG_TAG, "User confirmed deletion of their account");
            if (extras != null)
            {
                // The account is the one attached in the DELETE_ACCOUNT branch. The activity is
                // passed as the listener, so the outcome arrives in onPublicAccountActionComplete
                // with DELETE_ACCOUNT. Null entered text is sent as an empty string.
                final PublicAccount publicAccount = extras.getParcelableExtra(PUBLIC_ACCOUNT_INFORMATION);

                //*********************************************************************************************************************
                // The user confirmed deletion of their account. Send the entered text along with the request
                //*********************************************************************************************************************
                AppModuleConfigurator.getSharedInstance().getPublicAccountsController(this).deletePublicAccount(publicAccount, (data != null) ? data : "", this, this);
            }
        }
        else
        {
            CrcLogger.LOG_INFO(LOG_TAG, "User cancelled deletion of their account");
        }
    }

    /**
     * Each handled branch posts its work through runOnUiThread, so dialogs and fragment
     * transactions run on the UI thread whichever thread the controller calls from. Only
     * DELETE_ACCOUNT and RETRIEVE_ACCOUNT_INFO are handled; other action types are ignored.
     */
    @Override
    public void onPublicAccountActionComplete(final PublicAccountsController.PublicAccountsAction actionType, final boolean successful, @NotNull final String errorMessage)
    {
        if (actionType == PublicAccountsController.PublicAccountsAction.DELETE_ACCOUNT)
        {
            runOnUiThread(new Runnable()
            {
                public void run()
                {
                    closeProgressDialog();
                    if (successful)
                    {
                        CrcLogger.LOG_INFO(LOG_TAG, "User's account was successfully deleted on the server");
                        //************************************************************************************************************************
                        // After successfully removing the account, wipe the entries in the preferences and finish the activity to go back to account.
                        //************************************************************************************************************************
                        getSharedPreferences("PublicAcctsPrefsKey", MODE_PRIVATE)
                                .edit()
                                .remove("PublicAcctsUsername")
                                .apply();
                        // Two separate preference stores are cleared: the named
                        // PublicAcctsPrefsKey file loses the username, and the default preferences
                        // lose the account id.
                        PreferenceManager.getDefaultSharedPreferences(PublicAccountsMyInfoActivity.this).edit().remove("PublicAcctsAccountID").apply();
                        finish();
                    }
                    else
                    {
                        CrcLogger.LOG_INFO(LOG_TAG, "There was a server error while deleting the user's account. Reason is " + errorMessage);
                        final DialogMessageData dialogMessageData = new DialogMessageData();
                        dialogMessageData.setDetailMessage(errorMessage);
                        final UserMessageDialogFragment dialog = UserMessageDialogFragment.newInstance(dialogMessageData);
                        // No listener is set on this dialog, so this activity is not told when it
                        // closes and the user stays on the current page.
                        getSupportFragmentManager().beginTransaction().add(dialog, "UserMessageDialogFragment").commitAllowingStateLoss();
                    }
                }
            });

        }
        else if (actionType == PublicAccountsController.PublicAccountsAction.RETRIEVE_ACCOUNT_INFO)
        {
            // Kept because inside the anonymous Runnable below, this refers to the Runnable, not
            // the activity.
            final PublicAccountsMyInfoActivity thisRef = this;
            runOnUiThread(new Runnable()
            {
                public void run()
                {
                    closeProgressDialog();
                    if (successful)
                    {
                        CrcLogger.LOG_INFO(LOG_TAG, "Successfully retrieved public account information for the user");
                        // Reached after startMyInfoFragment found no data and asked for it; the
                        // controller now holds the account the overview is built from.
                        openMyInfoFragment();
                    }
                    else
                    {
                        CrcLogger.LOG_INFO(LOG_TAG, "Error retrieving user's public account information. Reason is " + errorMessage);
                        final DialogMessageData dialogData = new DialogMessageData();
                        // With this id, closing the dialog makes onUserMessageDialogResult finish
                        // the activity, so a failed retrieval does not leave the user on an empty
                        // container.
                        dialogData.setCallbackId(ACCOUNT_ERROR_DIALOG);
                        dialogData.setTitle(getString(R.string.your511_unable_to_retrieve_account_title));

                        dialogData.setDetailMessage(errorMessage);
                        final UserMessageDialogFragment fragment = UserMessageDialogFragment.newInstance(dialogData);
                        fragment.setListener(thisRef);
                        getSupportFragmentManager().beginTransaction().add(fragment, "UserMessageDialogFragment").commitAllowingStateLoss();
                    }
                }
            });
        }
    }

    /**
     * Did the user do something on the message dialog? See what it was.
     * @param callbackId the ID registered earlier
     * @param wasNegative was it negative (cancel)
     */
    @Override
    public void onUserMessageDialogResult(final int callbackId, final boolean wasNegative)
    {
        // Either button closes the activity; wasNegative is not checked.
        if (callbackId == ACCOUNT_ERROR_DIALOG)
        {
            //*****************************************************
            // Nothing else to do, finish the activity
            //*****************************************************
            finish();
        }
    }

    /**
     * Called only from onCreate, and only when the container holds no page.
     */
    private void startMyInfoFragment()
    {
        final PublicAccountsController accountsController = AppModuleConfigurator.getSharedInstance().getPublicAccountsController(this);

        // Whether the controller's account has been filled decides between adding the page now and
        // fetching first; the fetch answers through onPublicAccountActionComplete with
        // RETRIEVE_ACCOUNT_INFO.
        if (accountsController.informationRetrieved(accountsController.getPublicAccount()))
        {
            //************************************************************
            // We have already retrieved the information, open the fragment
            //************************************************************
            openMyInfoFragment();
        }
        else
        {
            //******************************************************************************
            // The user opened the account page before their info was retrieved. Retrieve
            // it now and show progress while we get their information.
            //******************************************************************************
            CrcLogger.LOG_INFO(LOG_TAG, "User wants to view their account information, but it has not been retrieved yet. Attempting to retrieve their info");
            showProgressDialog();
            accountsController.retrievePublicAccount(accountsController.getPublicAccount(), this, this);
        }
    }

    /**
     * Uses add rather than replace because it runs only when the container is empty. Calling it
     * again would stack a second overview on top. The overview is
     * built from the controller's current account.
     */
    private void openMyInfoFragment()
    {
        CrcLogger.LOG_INFO(LOG_TAG, "Opening the account information page for the user");

        final PublicAccountsMyInfoFragment myInfoFragment = PublicAccountsMyInfoFragment.newInstance(AppModuleConfigurator.getSharedInstance().getPublicAccountsController(this).getPublicAccount());
        final FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();

        //**********************************************************************
        // Add the profile page to the container.
        //**********************************************************************
        fragmentTransaction.add(R.id.my_info_fragment_container, myInfoFragment);

        // Also runs from the controller callback, which can arrive after the state was saved;
        // commitAllowingStateLoss keeps that from throwing.
        fragmentTransaction.commitAllowingStateLoss();
    }
}
