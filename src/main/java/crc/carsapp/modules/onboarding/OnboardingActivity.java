package crc.carsapp.modules.onboarding;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.core.app.NavUtils;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import crc.apikit.CrcLogger;
import crc.carsapp.R;
import crc.uikit.DialogMessageData;
import crc.uikit.UserMessageDialogFragment;

import org.jetbrains.annotations.Nullable;

/**
 * Main Activity used for onboarding
 *
 */
public
class OnboardingActivity extends FragmentActivity implements UserMessageDialogFragment.UserMessageDialogFragmentListener {

    private static final String LOG_TAG = "OnboardingActivity";

    /**
     * This key is read in the "CARSAPPPrefs" file both here and in OnboardingHomepageFragment;
     * neither class writes it.
     */
    public static final String USER_DID_ONBOARDING_KEY = "UserDidOnboarding";
    public static final String ONBOARDING_STEP = "onboardingStep";

    /**
     * Matched in onUserMessageDialogResult to recognise the exit-reminder dialog's answer.
     */
    private static final int ONBOARDING_EXIT_DIALOG_FRAGMENT_CODE = 7;


    /**
     * Request codes that may be received by onActivityResult(). In onActivityResult, the
     * values are compared against getValue()
     */
    /* package-private */ enum OnboardingActivityRequestCode {
        /**
         * These values are used as request codes and also as the result code passed to setResult,
         * so they must stay distinct.
         */
        START_ONBOARDING(1),
        EXIT_ONBOARDING(2);

        OnboardingActivityRequestCode(int value) {
            m_value = value;
        }

        public int getValue() {
            return m_value;
        }

        private final int m_value;
    }


    @Override
    public void onCreate (@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.onboarding_activity);

        // in this application, we want to hide ActionBar when onboarding UI is presented
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        // Add the homepage only on first creation. On recreation the fragment manager restores the
        // existing one, and adding it again would stack a duplicate.
        if (savedInstanceState == null) {
            //Add the homepage
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.add(R.id.onboarding_fragment_container, OnboardingHomepageFragment.newInstance());
            fragmentTransaction.commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected (MenuItem item) {

        int id = item.getItemId();

        if (id == android.R.id.home) {
            NavUtils.navigateUpFromSameTask(this);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /* @see android.app.Activity#onActivityResult */
    @Override
    public void onActivityResult (int requestCode, int resultCode, Intent data) {

        // OnboardingHomepageFragment also calls this directly with START_ONBOARDING or
        // EXIT_ONBOARDING and null data, so data must not be dereferenced.
        super.onActivityResult(requestCode, resultCode, data);

        //Main method that controls the app logic for the onboarding process.

        //Users can start and leave the activity. These are separated as two different request codes

        if (requestCode == OnboardingActivityRequestCode.START_ONBOARDING.getValue()) {

            CrcLogger.LOG_DEBUG(LOG_TAG, "User wants to start the onboarding process");
            //If they want to start the onboarding process, this must come from the Homepage screen.
            //Start album activity screens
            Intent onboardingImageAlbumActivityIntent = new Intent(this, OnboardingAlbumActivity.class);
            // The album is started with EXIT_ONBOARDING as its request code, so whatever it
            // returns lands in the exit branch below.
            startActivityForResult(onboardingImageAlbumActivityIntent, OnboardingActivityRequestCode.EXIT_ONBOARDING.getValue());
        }
        else if (requestCode == OnboardingActivityRequestCode.EXIT_ONBOARDING.getValue()) {

            CrcLogger.LOG_DEBUG(LOG_TAG, "User is done with onboarding and wants to go back");
            //If they are done with onboarding, they can either come from the album views or Homepage

            if (!hasSeenOnboardingBefore()) {
                CrcLogger.LOG_DEBUG(LOG_TAG, "Reminding user where to go to see onboarding again before exiting the onboarding activity");

                // For a first-time user the activity does not finish here. It finishes only when
                // the dialog reports back through onUserMessageDialogResult, and with no cancel
                // option OK is the only way out.
                final DialogMessageData dialogData = new DialogMessageData();
                dialogData.setCallbackId(ONBOARDING_EXIT_DIALOG_FRAGMENT_CODE);
                dialogData.setTitle(getString(R.string.onboarding_screen_title));
                dialogData.setDetailMessage(getString(R.string.onboarding_view_in_settings_text));
                dialogData.setOKTitle(getString(R.string.onboarding_okay_button_title));
                dialogData.setShouldHaveCancelOption(false);
                final UserMessageDialogFragment dialogFragment = UserMessageDialogFragment.newInstance(dialogData);
                dialogFragment.setListener(this);
                dialogFragment.show(getSupportFragmentManager(), "UserMessageDialogFragment");
            }
            else {
                CrcLogger.LOG_DEBUG(LOG_TAG, "Exiting the onboarding activity");
                // we want to hide the onboarding UI and return the user to the main UI of the app.
                setResult(OnboardingActivityRequestCode.EXIT_ONBOARDING.getValue());
                finish();
            }
        }
        else {

            // Unknown request codes still close onboarding, so the user is never left stuck on
            // this screen.
            CrcLogger.LOG_WARNING(LOG_TAG, "Unrecognized result code. Exiting onboarding");
            // we want to hide the onboarding UI and return the user to the main UI of the app.
            setResult(OnboardingActivityRequestCode.EXIT_ONBOARDING.getValue());
            finish();
        }
    }

    @Override
    public void onUserMessageDialogResult(int callbackID, boolean userClickedOK) {
        // userClickedOK is ignored; any answer from this dialog exits.
        if (callbackID == ONBOARDING_EXIT_DIALOG_FRAGMENT_CODE) {
            CrcLogger.LOG_DEBUG(LOG_TAG, "Exiting the onboarding activity");
            // We want to exit
            setResult(OnboardingActivityRequestCode.EXIT_ONBOARDING.getValue());
            finish();
        }
    }

    /**
     * @return true if the user has seen onboarding before
     */
    private boolean hasSeenOnboardingBefore() {

        // The file name and key must match those in OnboardingHomepageFragment. A missing key
        // reads as false, so a fresh install gets the reminder dialog.
        SharedPreferences prefs = getSharedPreferences("CARSAPPPrefs", Context.MODE_PRIVATE);
        boolean hasSeen = prefs.getBoolean(USER_DID_ONBOARDING_KEY, false);

        return hasSeen;
    }
}
