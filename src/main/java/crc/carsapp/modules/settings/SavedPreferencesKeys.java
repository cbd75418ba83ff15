package crc.carsapp.modules.settings;

/**
 * Each key is passed to findPreference or to SharedPreferences, so it must equal the key used in
 * the preferences screen or in the stored file.
 */
public interface SavedPreferencesKeys {

    /* Preferences keys for travel mode feature */
    String TRAVEL_MODE_CATEGORY_KEY = "pref_travelModeSetting";
    /**
     * Same string as the category key: the travel mode category and the stored selection share one
     * preference key, which TravelMode also reads by literal.
     */
    String TRAVEL_MODE_SELECTED_KEY = "pref_travelModeSetting";

    /* Preferences keys for stay awake feature */
    String STAY_AWAKE_CATEGORY_KEY = "pref_stayAwakeSetting";

    /* Preferences keys for rest area feature */
    String TELL_ME_REST_AREAS_AVAILABLE_KEY = "pref_tellme_restareas_available";
    String TELL_ME_REST_AREAS_ENABLED_KEY = "pref_tellme_restareas_enabled";

    /* About */
    String ABOUT_CATEGORY_KEY       = "pref_about";

    /* YOUR511 account user login token */
    String PREFS_AUTH_TOKEN_KEY                = "PublicAcctsAuthToken";

    /* Category keys */
    String YOUR_511_PROFILE_CATEGORY            = "pref_publicAccounts_profile_category";
    String ABOUT_YOUR_511_CATEGORY_KEY          = "pref_about_your_511";
    String EXTERNAL_CONTACT_CATEGORY_KEY        = "pref_contact";
    String ONBOARDING_CATEGORY_KEY              = "pref_onboarding";

    /* Activity keys */
    String YOUR511_LOGIN_ACTIVITY_KEY           = "pref_publicAccounts_login";
    String YOUR511_LOGOUT_ACTIVITY_KEY          = "pref_publicAccounts_logout";
    String YOUR511_ALERT_SETTINGS_ACTIVITY_KEY  = "pref_publicAccounts_alertSettings";
    String YOUR511_PROFILE_ACTIVITY_KEY         = "pref_publicAccounts_profile";
    String VERSION_KEY                          = "pref_version";
}
