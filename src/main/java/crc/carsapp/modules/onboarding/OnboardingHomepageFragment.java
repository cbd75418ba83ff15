/*
 * Builds the first onboarding screen from the homepage title, icon and details held by the shared
 * OnboardingCollection. The screen changes depending on whether the user has already seen
 * onboarding, which is read from the CARSAPPPrefs file under the same key OnboardingActivity
 * checks. Its two buttons start no activities themselves. Instead they call the hosting
 * OnboardingActivity's onActivityResult directly with the START_ONBOARDING or EXIT_ONBOARDING
 * request code, and that activity then opens the album or leaves onboarding.
 */
package crc.carsapp.modules.onboarding;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import crc.apikit.CrcLogger;
import crc.carsapp.R;
import crc.carsapp.activities.CarsApplication;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class OnboardingHomepageFragment extends Fragment {

    private final static String LOG_TAG = "OnboardingHomepageFragment";

    public static OnboardingHomepageFragment newInstance () {
        final OnboardingHomepageFragment fragment = new OnboardingHomepageFragment();
        // A retained fragment is kept across configuration changes, which pairs with
        // OnboardingActivity adding it only when there is no saved state.
        fragment.setRetainInstance(true);

        return fragment;

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @NotNull
    @Override
    public View onCreateView (@NotNull final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {

        // Inflate the layout for this fragment

        View rootView = inflater.inflate(R.layout.onboarding_homepage_fragment, container, false);


        //Initial Homepage building code
        ImageView homepageIcon = (ImageView) rootView.findViewById(R.id.onboarding_homepage_icon);
        int iconImageResource =  OnboardingCollection.getSharedInstance(getActivity()).getHomepageIconResource();
        homepageIcon.setImageResource(iconImageResource);

        TextView homepageText = (TextView) rootView.findViewById(R.id.onboarding_homepage_text);
        String homepageTextString = OnboardingCollection.getSharedInstance(getActivity()).getHomepageTitle();
        homepageText.setText(homepageTextString);

        //We want the initial homepage to be different than the one that will be available post-onboarding
        if (hasSeenOnboarding()) {
            // Returning users therefore do not see the homepage title.
            homepageText.setVisibility(View.GONE);
        }

        Button homepageTutorialButton = (Button) rootView.findViewById(R.id.onboarding_homepage_tutorial_button);
        homepageTutorialButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startTutorial();
            }
        });
        //The button title depends on whether the user has seen onboarding before
        String buttonTitle = ((hasSeenOnboarding()) ? getString(R.string.onboarding_homepage_tutorial_button_ongoing_title) : getString(R.string.onboarding_homepage_tutorial_button_initial_title));
        homepageTutorialButton.setText(buttonTitle);


        TextView homepageDetails = (TextView) rootView.findViewById(R.id.onboarding_homepage_details_text);
        String detailsText = OnboardingCollection.getSharedInstance(getActivity()).getHomepageDetails();
        homepageDetails.setText(detailsText);

        Button homepageExitAppButton = (Button) rootView.findViewById(R.id.onboarding_homepage_goto_app_button);
        homepageExitAppButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                exitScreen();
            }
        });
        //The button title depends on whether the user has seen onboarding before
        String appButtonTitle = ((hasSeenOnboarding()) ? getString(R.string.onboarding_homepage_goto_app_button_ongoing_title) : getString(R.string.onboarding_homepage_goto_app_button_initial_title));
        homepageExitAppButton.setText(appButtonTitle);


        return rootView;
    }

    @Override
    public void onDestroy() {
        CrcLogger.LOG_INFO(LOG_TAG, "onDestroy() called in Onboarding Homepage Fragment");

        CarsApplication.INSTANCE.monitorObject(this);

        super.onDestroy();
    }

    /**
     * The tutorial button has been clicked. Go to the album view, starting at the first step
     */
    public void startTutorial () {
        CrcLogger.LOG_INFO(LOG_TAG, "User wants to start the tutorial");

        // The cast ties this fragment to OnboardingActivity; hosted by any other activity it
        // throws ClassCastException. The call below bypasses the framework's result delivery and
        // simply runs that activity's handler, which launches the album.
        OnboardingActivity parentActivity = (OnboardingActivity) getActivity();

        //Start the first step
        parentActivity.onActivityResult(OnboardingActivity.OnboardingActivityRequestCode.START_ONBOARDING.getValue(), Activity.RESULT_OK, null);
    }

    /**
     * The exit button has been clicked. Exit from here to the app
     *
     */
    public void exitScreen () {
        CrcLogger.LOG_INFO(LOG_TAG, "User wants to exit onboarding");

        // The EXIT_ONBOARDING request makes OnboardingActivity either show the dialog about where
        // to find onboarding again (first visit) or finish at once (returning user).
        OnboardingActivity parentActivity = (OnboardingActivity) getActivity();

        //Exit the onboarding screen
        parentActivity.onActivityResult(OnboardingActivity.OnboardingActivityRequestCode.EXIT_ONBOARDING.getValue(), Activity.RESULT_OK, null);
    }

    /**
     * @return true if the user has seen onboarding before
     */
    private boolean hasSeenOnboarding() {
        boolean hasSeen = false;

        // Reads the same preference file and key as OnboardingActivity.hasSeenOnboardingBefore;
        // with no stored value, the user counts as new.
        SharedPreferences prefs = getActivity().getSharedPreferences("CARSAPPPrefs", Context.MODE_PRIVATE);
        hasSeen = prefs.getBoolean(OnboardingActivity.USER_DID_ONBOARDING_KEY, false);

        return hasSeen;
    }
}
