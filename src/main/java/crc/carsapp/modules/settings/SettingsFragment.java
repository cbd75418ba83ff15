package crc.carsapp.modules.settings;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import crc.apikit.CrcLogger;
import crc.carsapp.R;
import crc.carsapp.activities.AboutActivity;
import crc.carsapp.activities.AboutYour511Activity;
import crc.carsapp.modules.onboarding.OnboardingCollection;
import crc.carsapp.modules.tellme.TellMeManager;
import crc.carsapp.modules.tellme.TellMeSettingsActivity;
import crc.carsapp.util.AppModuleConfigurator;
import crc.publicaccountskit.PublicAccountsController;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;

/**
 * Fragment for showing settings options.
 * Currently this provides the UI to select Travel Mode.
 */
public class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
    final static private String LOG_TAG = "SettingFragment";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Add a preferences screen.
        addPreferencesFromResource(R.xml.preferences);
        // Listens to the default preferences, where travel mode is stored. A second registration
        // below covers the CARSAPPPrefs file, so changes in both files feed
        // onSharedPreferenceChanged.
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

        // Set preference options.
        setPreferenceOptions();
        setVersion();

        // The title is chosen once at creation. A later login or logout does not change it.
        String title = AppModuleConfigurator.isYour511Enabled(getActivity()) ? getString(R.string.settings_screen_title_with_my511) : getString(R.string.settings_screen_title);
        setupFragment(title);
        // Listen to the app preferences so the preference screen is refreshed after a login or logout.
        SharedPreferences prefs = getActivity().getSharedPreferences("CARSAPPPrefs", Context.MODE_PRIVATE);
        prefs.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public View onCreateView(@NotNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The superclass may return null, so the list padding is cleared only when a view exists.
        View view =  super.onCreateView(inflater, container, savedInstanceState);
        if (view != null) {
            ListView listView = (ListView) view.findViewById(android.R.id.list);
            listView.setPadding(0, 0, 0, 0);
        }
        return view;
    }

    @Override
    public void onDestroy() {
        // Both listeners are removed before super.onDestroy, while getActivity() still returns the
        // activity, so no change in either file reaches this fragment after it is destroyed.
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        SharedPreferences prefs = getActivity().getSharedPreferences("CARSAPPPrefs", Context.MODE_PRIVATE);
        prefs.unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // A login or logout changes the auth token. The screen is cleared and reinflated so that
        // previously removed entries come back, then it is filtered again for the new state.
        if(SavedPreferencesKeys.PREFS_AUTH_TOKEN_KEY.equals(key)) {
            setPreferenceScreen(null);
            addPreferencesFromResource(R.xml.preferences);
            setPreferenceOptions();
            setVersion();
        } else if (SavedPreferencesKeys.TRAVEL_MODE_SELECTED_KEY.equals(key)) {
            // Start TellMe when travel mode changes to Driver
            if(TravelMode.getCurrentTravelMode(getActivity()) == TravelMode.DRIVER) {
                // The cast requires the hosting activity to be a FragmentActivity.
                FragmentActivity activity = (FragmentActivity) getActivity();
                // Only start TellMe if all the permissions are enabled. If permissions are not enabled or TellMe cannot be started. Notify the user.
                if(AppModuleConfigurator.tellMePermissionsEnabled(activity)) {
                    TellMeManager.startTellMe(activity);
                } else {
                    CrcLogger.LOG_ERROR(LOG_TAG, "Unable to start TellMe as user has not granted all necessary permissions.");
                    // On Android M and later, where runtime permissions apply, the message needs
                    // the app name. Older versions use the plain text.
                    String message = getResources().getString(R.string.cannot_find_location_body);
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        message = String.format(Locale.US, getResources().getString(R.string.cannot_find_location_body_android_m), getResources().getString(R.string.app_name));
                    }
                    new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.cannot_find_location_title)
                            .setMessage(message)
                            .setPositiveButton(R.string.cannot_find_location_button,null).show();
                }

            }
        } else if ("HasTellMeRunPreviously".equals(key)) {
            // The first time this holds, listening to CARSAPPPrefs is dropped, so later changes in
            // that file, including this key, no longer arrive here.
            if(TellMeManager.hasTellMeRunPreviously((FragmentActivity)getActivity())) {
                // Stop listening to the app preferences file.
                SharedPreferences prefs = getActivity().getSharedPreferences("CARSAPPPrefs", Context.MODE_PRIVATE);
                prefs.unregisterOnSharedPreferenceChangeListener(this);
                FragmentActivity activity = (FragmentActivity) getActivity();
                // Only start TellMe if all the permissions are enabled. If permissions are not enabled or TellMe cannot be started. Notify the user.
                if(AppModuleConfigurator.tellMePermissionsEnabled(activity)) {
                    TellMeManager.startTellMe(activity);
                } else {
                    CrcLogger.LOG_ERROR(LOG_TAG, "Unable to start TellMe as user has not granted all necessary permissions.");
                    String message = getResources().getString(R.string.cannot_find_location_body);
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        message = String.format(Locale.US, getResources().getString(R.string.cannot_find_location_body_android_m), getResources().getString(R.string.app_name));
                    }
                    new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.cannot_find_location_title)
                            .setMessage(message)
                            .setPositiveButton(R.string.cannot_find_location_button, null).show();
                }
            }
        }
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        // Log out has no screen of its own: it invalidates the auth token, and the token's change
        // in the preferences refreshes this screen through onSharedPreferenceChanged.
        if (SavedPreferencesKeys.YOUR511_LOGOUT_ACTIVITY_KEY.equals(preference.getKey())) {
            AppModuleConfigurator.getSharedInstance().getPublicAccountsController(getActivity()).getPublicAccount().getAuthToken().invalidate(getActivity());
            return true;
        }
        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }

    /**
     * Removes travel mode category if it is disabled.
     */
    private void removeTravelModeCategoryIfDisabled() {
        if(!TravelMode.canSelectTravelMode(getActivity())) {
            // Uses the category key, which is the same string as the selected travel mode key.
            removePreferenceWithKey(SavedPreferencesKeys.TRAVEL_MODE_CATEGORY_KEY);
        }
    }

    /**
     * Removes about category if it is disabled.
     */
    private void removeAboutCategoryIfDisabled() {
        if(!AboutActivity.canDisplayAboutActivity(getActivity())) {
            removePreferenceWithKey(SavedPreferencesKeys.ABOUT_CATEGORY_KEY);
        }
    }

    /**
     * Removes tell me rest areas option if it is disabled.
     */
    private void removeTellTellMeCategoryIfDisabled() {
        if(!TellMeSettingsActivity.isTellMeRestAreasAvailable(getActivity())) {
            removePreferenceWithKey(SavedPreferencesKeys.TELL_ME_REST_AREAS_AVAILABLE_KEY);
        }
    }

    /**
     * Removes about your 511activity category if it is disabled.
     */
    private void removeAboutYour511CategoryIfDisabled() {
        if(!AboutYour511Activity.canDisplayAboutYour511Activity(getActivity())) {
            removePreferenceWithKey(SavedPreferencesKeys.ABOUT_YOUR_511_CATEGORY_KEY);
        }
    }

    /**
     * Removes onboarding category if there are no onboarding screens defined for this application.
     */
    private void removeOnboardingCategoryIfDisabled() {
        if(!OnboardingCollection.getSharedInstance(getActivity()).onboardingEnabled()) {
            removePreferenceWithKey(SavedPreferencesKeys.ONBOARDING_CATEGORY_KEY);
        }
    }

    /**
     * Removes external contact link if it is disabled.
     */
    private void removeExternalContactIfDisabled() {
        if(!AppModuleConfigurator.isExternalContactLinkEnabled(getActivity())) {
            removePreferenceWithKey(SavedPreferencesKeys.EXTERNAL_CONTACT_CATEGORY_KEY);
        }
    }

    /**
     * Removes stay on option as per configuration.
     */
    private void removeKeepScreenOnOptionIfDisabled() {
        if(!AppModuleConfigurator.showKeepScreenOnOption(getActivity())) {
            removePreferenceWithKey(SavedPreferencesKeys.STAY_AWAKE_CATEGORY_KEY);
        }
    }

    /**
     * Removes preference with given key.
     */
    private void removePreferenceWithKey(@NotNull String preferenceKey) {
        // The lookup searches the whole screen, but the entry is detached only from the Your 511
        // profile category, so only its direct children are removed. That category must be present
        // in the screen.
        Preference preferenceToRemove = findPreference(preferenceKey);
        if(preferenceToRemove != null) {
            PreferenceCategory categoryToCollapse = (PreferenceCategory) findPreference(SavedPreferencesKeys.YOUR_511_PROFILE_CATEGORY);
            categoryToCollapse.removePreference(preferenceToRemove);
        } else {
            // A missing key only logs, so calling a remover twice does not throw.
            CrcLogger.LOG_ERROR("SettingsFragment", "Preference with key " + preferenceKey + " not found");
        }
    }

    private void setPreferenceKeyName(@NotNull String key, @NotNull String displayName) {
        // Missing keys are skipped silently, unlike removal, which logs.
        Preference preference = findPreference(key);
        if(preference != null) {
            preference.setTitle(displayName);
        }
    }

    /**
     * Sets preference options or hide it in case of the option is disabled.
     */
    private void setPreferenceOptions() {
        // Remove the public about activity if it is disabled.
        removeAboutCategoryIfDisabled();

        // Remove the Your 511 About activity if it is disabled.
        removeAboutYour511CategoryIfDisabled();

        // Remove travel mode category if it is disabled.
        removeTravelModeCategoryIfDisabled();

        // Remove keep screen setting option if it is disabled.
        removeKeepScreenOnOptionIfDisabled();

        // Remove onboarding category if it is disabled.
        removeOnboardingCategoryIfDisabled();

        // Remove external contact link if it is disabled.
        removeExternalContactIfDisabled();

        // Remove tell me rest areas option if it is disabled
        removeTellTellMeCategoryIfDisabled();

        // Setting up YOUR511 category in the settings.
        if(AppModuleConfigurator.isYour511Enabled(getActivity())) {
            // When logged in, only the login entry is dropped. When logged out, logout, alert
            // settings and profile are dropped. With Your 511 disabled, all four go.
            PublicAccountsController accountsController = AppModuleConfigurator.getSharedInstance().getPublicAccountsController(getActivity());
            //hide or show the options based on whether the account is logged in or not.
            if (accountsController.isLoggedIn(accountsController.getPublicAccount())) {
                removeLoginActivity();
            } else {
                // Only the logged-out and disabled branches retitle About. The logged-in branch
                // keeps the title from the XML.
                setPreferenceKeyName(SavedPreferencesKeys.ABOUT_CATEGORY_KEY, getResources().getString(R.string.about_activity_title_with_your511));
                removeLogoutActivity();
                removeAlertSettingsActivity();
                removeMyProfileActivity();
            }
        } else {
            removeLoginActivity();
            removeLogoutActivity();
            removeAlertSettingsActivity();
            removeMyProfileActivity();
            setPreferenceKeyName(SavedPreferencesKeys.ABOUT_CATEGORY_KEY, getResources().getString(R.string.about_activity_title_without_your511));
        }
    }

    /**
     * Removes login activity option from the settings.
     */
    private void removeLoginActivity() {
        removePreferenceWithKey(SavedPreferencesKeys.YOUR511_LOGIN_ACTIVITY_KEY);
    }

    /**
     * Removes logout activity option from the settings.
     */
    private void removeLogoutActivity() {
        removePreferenceWithKey(SavedPreferencesKeys.YOUR511_LOGOUT_ACTIVITY_KEY);
    }

    /**
     * Removes alert settings activity option from the settings.
     */
    private void removeAlertSettingsActivity() {
        removePreferenceWithKey(SavedPreferencesKeys.YOUR511_ALERT_SETTINGS_ACTIVITY_KEY);
    }

    /**
     * Removes myprofile activity option from the settings.
     */
    private void removeMyProfileActivity() {
        removePreferenceWithKey(SavedPreferencesKeys.YOUR511_PROFILE_ACTIVITY_KEY);
    }

    /**
     * Sets the version preference title to the application version and disables it.
     */
    private void setVersion() {
        Preference pref = findPreference(SavedPreferencesKeys.VERSION_KEY);
        if(pref != null) {
            // The title is the version label, a space, then the version string. The entry is
            // disabled so it shows text only and cannot be tapped.
            pref.setTitle(getString(R.string.pref_version_title) + " " + AppModuleConfigurator.getVersion(true, getActivity()));
            pref.setEnabled(false);
        }
    }


    /**
     * Sets up custom back header for the Settings page.
     */
    private void setupFragment(@NotNull String title) {
        // Nothing is set when the activity has no action bar.
        final ActionBar actionbar = getActivity().getActionBar();
        if(actionbar != null) {
            // Title, logo, home and up are hidden so that only the custom header shows.
            actionbar.setDisplayShowTitleEnabled(false);
            actionbar.setDisplayUseLogoEnabled(false);
            actionbar.setDisplayShowHomeEnabled(false);
            actionbar.setDisplayHomeAsUpEnabled(false);
            // Inflated without a parent, so the root's layout attributes are dropped.
            View customView = LayoutInflater.from(getActivity()).inflate(R.layout.custom_back_header_with_title, null);
            ImageButton backButton = (ImageButton)customView.findViewById(R.id.public_account_custom_back_button);
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The custom back button finishes the host activity rather than popping a back
                    // stack.
                    getActivity().finish();
                }
            });
            TextView titleView = (TextView)customView.findViewById(R.id.public_account_custom_back_header_title);
            titleView.setText(title);
            actionbar.setCustomView(customView);
            actionbar.setDisplayShowCustomEnabled(true);
            actionbar.show();
        }
    }
}
