package crc.carsapp.modules.publicAccounts;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.core.app.NavUtils;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import crc.apikit.CrcLogger;
import crc.carsapp.R;
import crc.carsapp.activities.BaseActivity;
import crc.publicaccountskit.models.NewAccountData;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The base activity to display public account login and new account information for a public account
 */
public class PublicAccountsLoginActivity extends BaseActivity {

    private static final String LOG_TAG = "PublicAccountsLoginActivity";

    public static final String NEW_ACCOUNT_DATA_KEY = "newAccountData";

    /**
     * These values double as the int request codes that fragments pass to onActivityResult, so
     * they must stay distinct.
     */
    public enum PublicAccountsLoginActivityRequestCode {
        LOGIN_TO_YOUR511_ACTION(1),
        NEW_ACCOUNT_ACTION(2),
        TERMS_OF_USE_ACTION(3);

        // The private int member to hold the int value of the currently selected enum
        private final int m_value;

        PublicAccountsLoginActivityRequestCode(int _sectionIndex) {
            m_value = _sectionIndex;
        }

        public int getValue() {

            return m_value;
        }
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.public_accounts_login_activity);

        // Only on first creation. On a restore the FragmentManager brings back the existing
        // fragment, and adding again would stack a duplicate.
        if (savedInstanceState == null) {
            FragmentManager fm = getSupportFragmentManager();

            FragmentTransaction transaction = fm.beginTransaction();

            // create fragments to display main user interface

            PublicAccountsLoginFragment loginFragment = PublicAccountsLoginFragment.newInstance(new NewAccountData());

            transaction.add(R.id.login_fragment_container, loginFragment);

            transaction.commit();
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // navigateUpFromSameTask needs a parent activity declared for this activity.
                NavUtils.navigateUpFromSameTask(this);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * TERMS_OF_USE_ACTION is not handled here and only logs an error.
     */
    public void onPublicAccountsActivityAction(PublicAccountsLoginActivityRequestCode _requestCode, @NotNull NewAccountData _newAccountData) {

        if(_requestCode == PublicAccountsLoginActivityRequestCode.LOGIN_TO_YOUR511_ACTION) {

            CrcLogger.LOG_INFO(LOG_TAG, "Starting fragment to log user in");

            startLoginScreenFragment(_newAccountData);
        }
        else if(_requestCode == PublicAccountsLoginActivityRequestCode.NEW_ACCOUNT_ACTION) {

            CrcLogger.LOG_INFO(LOG_TAG, "Starting fragment to create new account");

            startNewAccountFragment(_newAccountData);
        }
        else {
            CrcLogger.LOG_ERROR(LOG_TAG, "Unknown request on login " + _requestCode);
        }
    }

    /**
     * Fragments call this directly with the enum values as request codes. Result codes other than
     * OK and CANCELED are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // the login flow is done, close this activity
        if(requestCode == PublicAccountsLoginActivityRequestCode.LOGIN_TO_YOUR511_ACTION.getValue()) {
            // The login flow finishes the activity whatever the result code.
            finish();
        }
        else if(requestCode == PublicAccountsLoginActivityRequestCode.NEW_ACCOUNT_ACTION.getValue()) {
            // The user has entered all the user data needed to create a public account, display the terms of use screen (EULA)
            // We then need to wait for the EULA to come back to us before continuing onward and creating the server account
            if(resultCode == RESULT_OK) {

                CrcLogger.LOG_INFO(LOG_TAG, "Starting fragment for terms of use to be viewed");

                // With no data the current fragment stays on screen and only an error is logged.
                if (data != null) {

                    // need to pull account data information and pass it along to the next fragment in the chain
                    NewAccountData newAccountData = data.getParcelableExtra(PublicAccountsLoginActivity.NEW_ACCOUNT_DATA_KEY);

                    PublicAccountsTermsOfUseFragment termsOfUseFragment = PublicAccountsTermsOfUseFragment.newInstance(newAccountData);
                    FragmentManager fm = getSupportFragmentManager();
                    FragmentTransaction transaction = fm.beginTransaction();
                    // The step is swapped in with replace and no back stack entry, so moving
                    // between steps depends on these results, not the back button.
                    transaction.replace(R.id.login_fragment_container, termsOfUseFragment);

                    transaction.commit();
                }
                else {
                    CrcLogger.LOG_ERROR(LOG_TAG, "No account data passed into our activity.");
                }
            }
            // the user has cancelled from the new account data entry screen. Return the user to the login screen
            else if(resultCode == RESULT_CANCELED) {

                CrcLogger.LOG_INFO(LOG_TAG, "Starting fragment for our main login screen as user canceled new account creation");

                if (data != null) {

                    // need to pull account data information and pass it along to the next fragment in the chain
                    NewAccountData newAccountData = data.getParcelableExtra(PublicAccountsLoginActivity.NEW_ACCOUNT_DATA_KEY);

                    // The login screen is rebuilt with the user's entered data so it is not lost.
                    startLoginScreenFragment(newAccountData);
                }
                else {
                    CrcLogger.LOG_ERROR(LOG_TAG, "No account data passed into our activity.");
                }
            }
        }
        // the user has entered our terms of use flow and needs to create account information on server
        else if(requestCode == PublicAccountsLoginActivityRequestCode.TERMS_OF_USE_ACTION.getValue()) {
            if (resultCode == RESULT_OK) {
                CrcLogger.LOG_INFO(LOG_TAG, "Account created and user has been logged in");
                finish();
            }
            // the user has cancelled from the terms of use screen, return him to the new account creation screen, restoring his user account data
            else if (resultCode == RESULT_CANCELED) {

                if (data != null) {

                    NewAccountData newAccountData = data.getParcelableExtra(PublicAccountsLoginActivity.NEW_ACCOUNT_DATA_KEY);

                    // Cancelling the terms of use returns to account creation with the entered
                    // data restored.
                    startNewAccountFragment(newAccountData);
                }
                else {
                    CrcLogger.LOG_ERROR(LOG_TAG, "No account data passed into our activity.");
                }
            }
        }
    }

    // START: private utility methods

    private void startLoginScreenFragment(@NotNull NewAccountData _newAccountData) {
        PublicAccountsLoginFragment loginFragment = PublicAccountsLoginFragment.newInstance(_newAccountData);
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.replace(R.id.login_fragment_container, loginFragment);

        transaction.commit();
    }

    private void startNewAccountFragment(@NotNull NewAccountData _newAccountData) {
        PublicAccountsCreateAccountFragment createAccountFragment = PublicAccountsCreateAccountFragment.newInstance(_newAccountData);
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.replace(R.id.login_fragment_container, createAccountFragment);

        transaction.commit();
    }

    // END: private utility methods

}
