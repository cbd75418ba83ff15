package crc.carsapp.modules.publicAccounts;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.core.app.NavUtils;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import crc.apikit.CrcLogger;
import crc.carsapp.R;
import crc.carsapp.activities.BaseActivity;
import crc.carsapp.util.AppModuleConfigurator;
import crc.publicaccountskit.PublicAccountsController;
import crc.publicaccountskit.models.AlertSettings;
import crc.publicaccountskit.models.PublicAccount;
import crc.uikit.DialogMessageData;
import crc.uikit.UserMessageDialogFragment;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Activity for managing the user's alerts information
 */
public class PublicAccountsMyAlertsActivity extends BaseActivity implements PublicAccountsController.OnPublicAccountActionListener,
        UserMessageDialogFragment.UserMessageDialogFragmentListener
{
    // enums
    // =====
    public enum PublicAccountsMyAlertsActivityRequestCode
    {
        /**
         * These numbers are compared with the int request code in onActivityResult, so each value
         * must stay unique and unchanged.
         */
        ALERTS_OVERVIEW(1),
        CHANGE_ALERT_SETTINGS(2),
        SELECT_MOBILE_CARRIER(3),
        VERIFY_PHONE(4);

        private final int m_value;

        private PublicAccountsMyAlertsActivityRequestCode(int value)
        {
            m_value = value;
        }

        public int getValue()
        {
            return m_value;
        }
    }

    // constants
    // =========

    public static final String PUBLIC_ACCOUNT_ALERT_SETTINGS = "alertSettings";

    /**
     * Passed as the dialog's callback id and matched in onUserMessageDialogResult; it only needs
     * to differ from the ids of other dialogs this activity listens to.
     */
    private static final int ACCOUNT_ERROR_DIALOG = 1;
    private static final String LOG_TAG = "MyAlertsActivity";

    // data
    // ====

    /**
     * The user's public account alert settings
     */
    @NotNull
    private PublicAccount m_publicAccount = new PublicAccount();

    // implementation of BaseActivity
    // ============================================================

    /**
     * Initialize the activity
     * @param savedInstanceState an instance of the bundle of data saved
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getActionBar();
        // always hide the action bar if one exists
        if (actionBar != null)
        {
            actionBar.hide();
        }
        setContentView(R.layout.public_accounts_my_alerts_activity);

        PublicAccountsController controller = AppModuleConfigurator.getSharedInstance().getPublicAccountsController(this);
        // The field's initial empty PublicAccount is replaced by the controller's account, so
        // setAlertSettings further down updates that shared object.
        m_publicAccount = controller.getPublicAccount();

        // open up the main alerts fragment
        if (savedInstanceState == null)
        {
            // start off at the root fragment
            startMyAlertsFragment();
        }
    }

    /**
     * Up navigation returns to the parent activity without adding a new instance to this task.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        if (id == android.R.id.home)
        {
            NavUtils.navigateUpFromSameTask(this);
            // Navigation handled, so it shouldn't be passed to the parent
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // implement request sequence
    // ==========================

    /**
     * Called when one of the fragments want to start another fragment to set up the selected user action. This
     * is a continuation of the user's action to set how they want to be alerted.
     * @param requestCode the type of fragment that the sending fragment wants to start.
     * @param alertSettings all of the parameter settings for the alerts to save and update the fragments with
     */
    public void onPublicAccountsMyAlertsActivityAction(PublicAccountsMyAlertsActivityRequestCode requestCode,
                                                       @NotNull AlertSettings alertSettings)
    {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        // Each request swaps the container's fragment with replace and nothing is added to the
        // back stack, so the container holds one fragment at a time.
        if (requestCode == PublicAccountsMyAlertsActivityRequestCode.CHANGE_ALERT_SETTINGS)
        {
            CrcLogger.LOG_INFO(LOG_TAG, "Starting fragment to edit alert settings");

            PublicAccountsConfigureAlertsFragment editAlertSettingsFragment = PublicAccountsConfigureAlertsFragment.newInstance(alertSettings);
            fragmentTransaction.replace(R.id.my_alerts_fragment_container, editAlertSettingsFragment);
            // Replace the fragment container with the new fragment
            fragmentTransaction.commit();
        }
        else if (requestCode == PublicAccountsMyAlertsActivityRequestCode.SELECT_MOBILE_CARRIER)
        {
            CrcLogger.LOG_INFO(LOG_TAG, "Starting fragment to select mobile carrier");

            PublicAccountsMobileCarriersFragment selectCarrierFragment = PublicAccountsMobileCarriersFragment.newInstance(alertSettings);
            fragmentTransaction.replace(R.id.my_alerts_fragment_container, selectCarrierFragment);
            // Replace the fragment container with the new fragment
            fragmentTransaction.commit();
        }
        else if (requestCode == PublicAccountsMyAlertsActivityRequestCode.VERIFY_PHONE)
        {
            String phoneNumber = alertSettings.getPhoneNumber();
            CrcLogger.LOG_INFO(LOG_TAG, "Requesting verification code to be sent to user's phone: " + phoneNumber);

            PublicAccountsVerifyPhoneFragment verifyPhoneFragment = PublicAccountsVerifyPhoneFragment.newInstance(alertSettings);
            fragmentTransaction.replace(R.id.my_alerts_fragment_container, verifyPhoneFragment);
            // Replace the fragment container with the new fragment
            fragmentTransaction.commit();
        }
        else
        {
            // Also reached when requestCode is ALERTS_OVERVIEW or null.
            CrcLogger.LOG_ERROR(LOG_TAG, "Unknown request " + requestCode);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        // Request codes arrive as plain ints, so each enum value is compared through getValue.
        if (requestCode == PublicAccountsMyAlertsActivityRequestCode.VERIFY_PHONE.getValue())
        {
            // Result codes other than RESULT_OK and RESULT_CANCELED fall through with nothing
            // committed.
            if (resultCode == RESULT_OK)
            {
                CrcLogger.LOG_INFO(LOG_TAG, "Verification completed successfully. Opening main alerts fragment");

                if (data != null)
                {
                    AlertSettings alertSettings = data.getParcelableExtra(PUBLIC_ACCOUNT_ALERT_SETTINGS);
                    // Only a successful verification marks the phone verified and writes the
                    // settings back into the account; the cancelled branch just redisplays the
                    // overview.
                    alertSettings.setPhoneVerificationStatus(AlertSettings.PhoneVerificationStatus.VERIFIED);

                    PublicAccountsMyAlertsFragment myAlertsFragment =
                            PublicAccountsMyAlertsFragment.newInstance(alertSettings);
                    m_publicAccount.setAlertSettings(alertSettings);
                    fragmentTransaction.replace(R.id.my_alerts_fragment_container, myAlertsFragment);
                    // Replace the fragment container with the new fragment
                    fragmentTransaction.commit();
                }
                else
                {
                    CrcLogger.LOG_ERROR(LOG_TAG, "Error: No alert setting information passed in with Intent.data!");
                }
            }
            else if (resultCode == RESULT_CANCELED)
            {
                CrcLogger.LOG_INFO(LOG_TAG, "Verification cancelled. Opening main alerts fragment");

                // need to get the phoneNumber so the dialog can display it by default
                if (data != null)
                {
                    AlertSettings alertSettings = data.getParcelableExtra(PUBLIC_ACCOUNT_ALERT_SETTINGS);

                    PublicAccountsMyAlertsFragment myAlertsFragment =
                            PublicAccountsMyAlertsFragment.newInstance(alertSettings);
                    fragmentTransaction.replace(R.id.my_alerts_fragment_container, myAlertsFragment);
                    // Replace the fragment container with the new fragment
                    fragmentTransaction.commit();
                }
                else
                {
                    CrcLogger.LOG_ERROR(LOG_TAG, "Error: No phone information passed in with Intent.data!");
                }
            }
        }
        else if (requestCode == PublicAccountsMyAlertsActivityRequestCode.SELECT_MOBILE_CARRIER.getValue())
        {
            CrcLogger.LOG_INFO(LOG_TAG, "User is done with selecting mobile carrier. Opening main alerts fragment");

            if (data != null)
            {
                // need to get the phoneNumber so the fragment can display it by default
                AlertSettings alertSettings = data.getParcelableExtra(PUBLIC_ACCOUNT_ALERT_SETTINGS);
                PublicAccountsMyAlertsFragment myAlertsFragment =
                        PublicAccountsMyAlertsFragment.newInstance(alertSettings);
                fragmentTransaction.replace(R.id.my_alerts_fragment_container, myAlertsFragment);
                // Replace the fragment container with the new fragment
                fragmentTransaction.commit();
            }
            else
            {
                CrcLogger.LOG_ERROR(LOG_TAG, "Error: No phone information passed in with Intent.data!");
            }
        }
        else if (requestCode == PublicAccountsMyAlertsActivityRequestCode.CHANGE_ALERT_SETTINGS.getValue())
        {
            if (data != null)
            {
                AlertSettings alertSettings = data.getParcelableExtra(PUBLIC_ACCOUNT_ALERT_SETTINGS);
                CrcLogger.LOG_INFO(LOG_TAG, "User is done with changing alert settings. Opening main alerts fragment");
                PublicAccountsMyAlertsFragment myAlertsFragment =
                        PublicAccountsMyAlertsFragment.newInstance(alertSettings);
                fragmentTransaction.replace(R.id.my_alerts_fragment_container, myAlertsFragment);
                // Replace the fragment container with the new fragment
                fragmentTransaction.commit();
            }
            else
            {
                CrcLogger.LOG_ERROR(LOG_TAG, "Error: No phone information passed in with Intent.data!");
            }
        }
        else if (requestCode == PublicAccountsMyAlertsActivityRequestCode.ALERTS_OVERVIEW.getValue())
        {
            // Only a cancel finishes the activity; any other result for the overview leaves the
            // current screen as it is.
            if (resultCode == RESULT_CANCELED)
            {
                // the user just decided they are done managing their alerts for now, so finish this activity
                CrcLogger.LOG_INFO(LOG_TAG, "User is done with alerts. Finishing activity");
                finish();
            }
        }
        else
        {
            CrcLogger.LOG_ERROR(LOG_TAG, "Unknown request on my alerts " + requestCode);
        }
    }

    /**
     * Check that the user has been logged in before starting the my alerts fragment. If the user hasn't, then
     * login before opening the alerts.
     */
    private void startMyAlertsFragment()
    {
        // check that the user was successfully logged in before opening the my alerts fragment
        PublicAccountsController controller = AppModuleConfigurator.getSharedInstance().getPublicAccountsController(this);
        // If the account information is already present the overview opens immediately; otherwise
        // it opens from onPublicAccountActionComplete.
        if (controller.informationRetrieved(m_publicAccount))
        {
            // already logged in, so open the my alerts fragment
            openMyAlertsFragment();
        }
        else
        {
            // need to log the user in, so wait till that is done to open the my alerts fragment
            showProgressDialog();
            // The progress dialog shown above is closed in onPublicAccountActionComplete on both
            // success and failure.
            CrcLogger.LOG_INFO(LOG_TAG, "Tried to start the alerts fragment, but user was not successfully logged in yet.");
            // start the login request
            controller.retrievePublicAccount(m_publicAccount,this, this);
            // openMyAlertsFragment() will be called when the login response is received
        }
    }

    // implement callback interfaces
    // =============================

    /**
     * Callback when an interaction from the view or service module has been completed.
     * @param action the action that was completed
     * @param successful true if the action was completed successfully and false otherwise
     * @param message a message indicating either the success or error with the action
     */
    @Override
    public void onPublicAccountActionComplete(PublicAccountsController.PublicAccountsAction action, boolean successful,
                                              @NotNull String message)
    {
        // only manage a response to a login request
        if (action == PublicAccountsController.PublicAccountsAction.RETRIEVE_ACCOUNT_INFO)
        {
            // Inside the Runnable, this refers to the Runnable, so the activity is captured here
            // to serve as the dialog listener.
            final PublicAccountsMyAlertsActivity thisActivity = this;
            // The controller may deliver this callback off the main thread, so closing the
            // progress dialog, committing fragments and showing the error dialog are posted to the
            // UI thread. The successful and message parameters are read inside the Runnable, so
            // they must stay effectively final.
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    closeProgressDialog();
                    if (successful)
                    {
                        // only open the alerts fragment if successfully logged in
                        openMyAlertsFragment();
                    }
                    else
                    {
                        // let the user know they couldn't be logged in
                        CrcLogger.LOG_INFO(LOG_TAG, "Error trying to log the user into their account. Reason is "
                                + message);

                        DialogMessageData dialogMessageData = new DialogMessageData();
                        dialogMessageData.setCallbackId(ACCOUNT_ERROR_DIALOG);
                        dialogMessageData.setTitle(getString(R.string.your511_unable_to_retrieve_account_title));

                        UserMessageDialogFragment dialog = UserMessageDialogFragment.newInstance(dialogMessageData);
                        dialog.setListener(thisActivity);
                        dialog.show(getSupportFragmentManager(), "UserMessageDialogFragment");
                    }
                }
            });
        }
    }

    /**
     * Callback for when a user has selected an option on a user message dialog fragment.
     * @param callbackId the ID of the callback
     * @param leftSideSelected true if the left side button was selected for the user message dialog
     */
    @Override
    public void onUserMessageDialogResult(int callbackId, boolean leftSideSelected)
    {
        // error dialog that needs a response from the user
        if (callbackId == ACCOUNT_ERROR_DIALOG)
        {
            // the user could not be logged in, so just let the user to go to the main overview screen
            finish();
        }
    }

    // helper methods
    // ==============

    /**
     * Open up the my alerts fragment with a copy of the account's alert settings.
     */
    private void openMyAlertsFragment()
    {
        // The fragment gets the result of copy() rather than the account's own AlertSettings
        // object.
        AlertSettings alertSettings = m_publicAccount.getAlertSettings().copy();

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        PublicAccountsMyAlertsFragment myAlertsFragment =
                PublicAccountsMyAlertsFragment.newInstance(alertSettings);
        // add is used rather than replace because this runs on first start, when the container is
        // still empty.
        fragmentTransaction.add(R.id.my_alerts_fragment_container, myAlertsFragment);
        // Add the new fragment to the fragment container
        fragmentTransaction.commit();
    }

}
