package crc.carsapp.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.preference.PreferenceManager;

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import crc.apikit.CrcLogger;
import crc.carsapp.R;
import crc.carsapp.modules.delay.EventDelayController;
import crc.eventreportskit.EventReportsController;
import crc.publicaccountskit.PublicAccountsController;
import crc.usertripskit.UserTripsController;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;

/**
 * The AppModuleConfigurator is a helper class that configures the behavior
 * of the SDK modules in the CARS app.
 *
 */
public class AppModuleConfigurator {
    // static fields
    private static AppModuleConfigurator SHARED_INSTANCE;

    // object fields
    private LatLngBounds m_defaultMapBounds;
    /**
     * Stays 0 until configure runs, as do the two snowplow thresholds below.
     */
    private double m_pointEventInclusionRangeInMiles;
    private static UserTripsController SHARED_USER_TRIPS_CONTROLLER;
    private static PublicAccountsController SHARED_PUBLIC_ACCOUNTS_CONTROLLER;
    private int m_snowplowCurrentImageThresholdInMinutes;
    private int m_snowplowCurrentLocationThresholdInMinutes;
    private static final String LOG_TAG = "AppModuleConfigurator";
    private static final int CAMERA_VIEW_STALE_IMAGE_THRESHOLD = 60;
    private boolean m_followMe = true;


    /**
     * Return a singleton instance of the AppModuleConfigurator.
     * @return a singleton instance of the AppModuleConfigurator.
     */
    @NotNull
    public synchronized static AppModuleConfigurator getSharedInstance() {
        // Created lazily; the synchronized method keeps two threads from each creating an
        // instance.
        if(SHARED_INSTANCE == null) {
            SHARED_INSTANCE = new AppModuleConfigurator();
        }
        return SHARED_INSTANCE;
    }

    /**
     * Used to allow Singleton Design Pattern.
     */
    private AppModuleConfigurator() {}


    /**
     * Configures the SDK modules when the app is launched.
     * @param context is the application context for this app.
     */
    public void configure(@NotNull Context context) {
        // The black list is handed to CrcLogger before the logger is chosen.
        ArrayList<String> blackList = new ArrayList<>(2);
        blackList.add("/accounts");
        blackList.add("password");
        CrcLogger.setBlackList(blackList);
        CrcLogger.setLogger("Crashlytics");
        Resources resources = context.getResources();
        EventReportsController.getSharedInstance().setURL(resources.getString(R.string.tgevents_api_base));
        EventDelayController.getSharedInstance().setURL(resources.getString(R.string.tgdelay_api_base));
        // parseDouble throws NumberFormatException if the resource is not a number, which ends
        // configure early and leaves both snowplow thresholds at 0.
        m_pointEventInclusionRangeInMiles = Double.parseDouble(context.getString(R.string.point_event_inclusion_range_in_miles));
        m_snowplowCurrentImageThresholdInMinutes = resources.getInteger(R.integer.snowplow_image_current_threshold);
        // Read from the snowplow polling interval resource, so the location threshold always
        // equals the polling interval.
        m_snowplowCurrentLocationThresholdInMinutes = resources.getInteger(R.integer.snowplow_polling_interval_in_minutes);
    }

    /**
     * Returns a singleton instance of the PublicAccountsController.
     * @param context is the application context for this app.
     * @return the singleton instance of the PublicAccountsController.
     */
    public PublicAccountsController getPublicAccountsController(@NotNull Context context) {
        // Built once from the first context passed; later contexts are ignored.
        if(SHARED_PUBLIC_ACCOUNTS_CONTROLLER == null) {
            String baseURL = context.getResources().getString(R.string.tgpublicaccounts_api_base);
            SHARED_PUBLIC_ACCOUNTS_CONTROLLER = new PublicAccountsController(baseURL, context);
        }

        return SHARED_PUBLIC_ACCOUNTS_CONTROLLER;
    }

    /**
     * Returns whether of not the Your511.signup.publicaccounts module is enabled or disabled.
     * @param context is the application context for this app.
     * @return whether of not the Your511.signup.publicaccounts module is enabled or disabled.
     */
    public static boolean isYour511Enabled(@NotNull Context context) {
        return context.getResources().getBoolean(R.bool.publicaccounts_enabled);
    }

    /**
     * Returns whether or not camera information is shown in trip details.
     * @param context is the application context for this app.
     * @return whether or not camera information is shown in trip details.
     */
    public static boolean showCamerasInTripDetails(@NotNull Context context) {
        return context.getResources().getBoolean(R.bool.your511_show_cameras);
    }

    /**
     * Returns whether or not snowplow information is shown in trip details.
     * @param context is the application context for this app.
     * @return whether or not snowplow information is shown in trip details.
     */
    public static boolean showSnowplowsInTripDetails(@NotNull Context context) {
        return context.getResources().getBoolean(R.bool.your511_show_snowplows);
    }

    /**
     * Returns whether or not the "keep screen on" setting is available in the settings.
     * @param context is the application context for this app.
     * @return whether or not the "keep screen on" setting is available in the settings.
     */
    public static boolean showKeepScreenOnOption(@NotNull Context context) {
        // Follows the tellme flag; this option has no resource of its own.
        return isTellMeEnabled(context);
    }

    /**
     * Returns whether or not the tellme.tellme module is enabled or disabled.
     * @param context is the application context for this app.
     * @return whether or not the tellme.tellme module is enabled or disabled.
     */
    public static boolean isTellMeEnabled(@NotNull Context context) {
        return context.getResources().getBoolean(R.bool.tellme_enabled);
    }

    /**
     * Returns whether or not distance and direction description information is returned with tellme.
     * @param context is the application context for this app.
     * @return whether or not distance and direction description information is returned with tellme.
     */
    public static boolean includeDistanceAndDirectionAwayInTellMe(@NotNull Context context) {
        return context.getResources().getBoolean(R.bool.tellme_include_distance_and_direction_away);
    }

    /**
     * Returns whether or not the map is shown in tellme.
     * @param context is the application context for this app.
     * @return whether or not the map is shown in tellme.
     */
    public static boolean showMapInTellMeDriverMode(@NotNull Context context) {
        return context.getResources().getBoolean(R.bool.tellme_gotomapenabled);
    }

    /**
     * Returns whether or not the event.feedback module is enabled or disabled.
     * @param context is the application context for this app.
     * @return whether or not the event.feedback module is enabled or disabled.
     */
    public static boolean isEventFeedbackEnabled(@NotNull Context context) {
        return context.getResources().getBoolean(R.bool.event_feedback_enabled);
    }

    /**
     * Returns whether or not the signs.signs module is enabled or disabled.
     * @param context is the application context for this app.
     * @return whether or not the signs.signs module is enabled or disabled.
     */
    public static boolean areSignsEnabled(@NotNull Context context) {
        return context.getResources().getBoolean(R.bool.signs_enabled);
    }

    /**
     * Returns whether or not the cameras.cameras module is enabled or disabled.
     * @param context is the application context for this app.
     * @return whether or not the cameras.cameras module is enabled or disabled.
     */
    public static boolean areCamerasEnabled(@NotNull Context context) {
        return context.getResources().getBoolean(R.bool.cameras_enabled);
    }

    /**
     * Returns whether or not streaming video is enabled.
     * @param context is the application context for this app.
     * @return whether or not streaming video is enabled.
     */
    public static boolean isStreamingVideoEnabled(@NotNull Context context) {
        return context.getResources().getBoolean(R.bool.streaming_video_enabled);
    }

    /**
     * Returns whether or not the external.contact module is enabled or disabled.
     * @param context is the application context for this app.
     * @return whether or not the external.contact module is enabled or disabled.
     */
    public static boolean isExternalContactLinkEnabled(@NotNull Context context) {
        return context.getResources().getBoolean(R.bool.external_contact_enabled);
    }

    /**
     * Returns whether or not the snowplows.snowplows module is enabled or disabled.
     * @param context is the application context for this app.
     * @return whether or not the snowplows.snowplows module is enabled or disabled.
     */
    public static boolean areSnowplowsEnabled(@NotNull Context context) {
        return context.getResources().getBoolean(R.bool.snowplows_enabled);
    }

    /**
     * Returns whether or not the weatherstations.weatherstations module is enabled or disabled.
     * @param context is the application context for this app.
     * @return whether or not the weatherstations.weatherstations module is enabled or disabled.
     */
    public static boolean areWeatherStationsEnabled(@NotNull Context context) {
        return context.getResources().getBoolean(R.bool.rwis_enabled);
    }

    /**
     * Returns whether or not the delay.delay module is enabled or disabled.
     * @param context is the application context for this app.
     * @return whether or not the delay.delay module is enabled or disabled.
     */
    public static boolean isDelayEnabled(@NotNull Context context) {
        return context.getResources().getBoolean(R.bool.delay_enabled);
    }

    /**
     * Returns whether or not the rest.area module is enabled or disabled.
     * @param context is the application context for this app.
     * @return whether or not the rest.area module is enabled or disabled.
     */
    public static boolean isRestAreaEnabled(@NotNull Context context) {
        return context.getResources().getBoolean(R.bool.rest_area_enabled);
    }

    /**
     * Returns a String describing the state of events to display in the presentation album
     * @param context is the application context for this app.
     * @return a String describing the state of events to display in the presentation album
     */
    public static String additionalLayersForPlowLocationsAlbum(@NotNull Context context) {
        return context.getResources().getString(R.string.snowplow_auxiliary_event_layers);
    }

    /**
     * Returns the set of bounds containing the full map display.
     * @param context is the application context for this app.
     * @return the set of bounds containing the full map display.
     */
    @NotNull
    public LatLngBounds defaultMapBounds(@NotNull Context context) {
        // Built from the first context and cached. Each bound must parse as a double, or
        // NumberFormatException is thrown.
        if(m_defaultMapBounds == null) {
            double minLat = Double.parseDouble(context.getString(R.string.default_bounds_min_lat));
            double minLon = Double.parseDouble(context.getString(R.string.default_bounds_min_lon));
            double maxLat = Double.parseDouble(context.getString(R.string.default_bounds_max_lat));
            double maxLon = Double.parseDouble(context.getString(R.string.default_bounds_max_lon));

            LatLng southWestLatLng = new LatLng(minLat, minLon);
            LatLng northEastLatLng = new LatLng(maxLat, maxLon);
            // LatLngBounds throws IllegalArgumentException when minLat is greater than maxLat. A
            // minLon greater than maxLon is read as a box crossing the 180th meridian.
            m_defaultMapBounds = new LatLngBounds(southWestLatLng, northEastLatLng);
        }
        return m_defaultMapBounds;
    }

    /**
     * Returns a singleton instance of the UserTripsController.
     * @param context is the application context for this app.
     * @return the singleton instance of the UserTripsController.
     */
    public UserTripsController getUserTripsController(@NotNull Context context) {
        if(SHARED_USER_TRIPS_CONTROLLER == null) {
            // Uses the public accounts base URL; there is no separate trips URL.
            String baseURL = context.getResources().getString(R.string.tgpublicaccounts_api_base);
            // Travel modes come from the bundled your511_travel_modes XML and, like the URL, are
            // read only on the first call.
            XmlResourceParser travelModesXmlFile = context.getResources().getXml(R.xml.your511_travel_modes);
            SHARED_USER_TRIPS_CONTROLLER = new UserTripsController(travelModesXmlFile, baseURL);
            travelModesXmlFile.close();
        }
        return SHARED_USER_TRIPS_CONTROLLER;
    }

    /**
     * Returns whether or not the app should keep the screen awake.
     * @param context is the application context for this app.
     * @return whether or not the app should keep the screen awake.
     */
    public boolean stayAwake(@NotNull Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Stored as a string, not a boolean. Only "YES", in any letter case, means true; a missing
        // value or any other string means false.
        String setting = sharedPreferences.getString("pref_stayAwakeSetting", "NO");
        return "YES".equalsIgnoreCase(setting);
    }

    /**
     * Describes whether or not the main screen should automatically lock onto you.
     * @param followMe whether or not the main screen should automatically lock onto you.
     */
    public void setFollowMe(boolean followMe){
        // Held in memory only, so the value returns to true whenever a new process creates the
        // instance.
        m_followMe = followMe;
    }

    /**
     * Returns whether or not the main screen should automatically lock onto you.
     * @return whether or not the main screen should automatically lock onto you.
     */
    public boolean followMe() {
        return m_followMe;
    }

    /**
     * Returns the version name for the current app.
     * @param showBuildNumber a flag indicating whether or not to append the build number.
     * @param context is the application context for this app.
     * @return the version name for the current app.
     */
    public static String getVersion(boolean showBuildNumber, @NotNull Context context) {
        // Stays empty if the package info cannot be read, so the result may hold only the build
        // number part.
        String version = "";
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            CrcLogger.LOG_ERROR(LOG_TAG, "Unable to find version information in package info");
        } catch (NullPointerException e) {
            CrcLogger.LOG_ERROR(LOG_TAG, "PackageInfo not found!");
        }

        if(showBuildNumber) {
            // Appended as " (build)". An empty build number gives " ()".
            version += " (" + getBuildNumber() + ")";
        }

        return version;
    }

    /**
     * Returns whether or not the permissions for tellme are enabled.
     * @param activity in which the notification will be displayed.
     * @return whether or not the permissions for tellme are enabled.
     */
    public static boolean tellMePermissionsEnabled(@NotNull Activity activity) {
        // Only fine location is checked, so coarse location alone counts as not enabled.
        return ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Returns whether or not auxiliary information is shown in the presentation album.
     * @param context is the application context for this app.
     * @return whether or not auxiliary information is shown in the presentation album.
     */
    public static boolean presentationAlbumShowsAuxiliaryInformation(@NotNull Context context) {
        return context.getResources().getBoolean(R.bool.presentation_album_shows_auxiliary_information);
    }

    /**
     * Returns the inclusion range in Miles for point events (e.g. cameras).
     * @return the inclusion range in Miles for point events (e.g. cameras).
     */
    public double getPointEventIncludingRangeInMiles() {
        return m_pointEventInclusionRangeInMiles;
    }

    /**
     * Returns the number of minutes within which a snowplow camera is considered "current".
     * @return the number of minutes within which a snowplow camera is considered "current".
     */
    public int getSnowplowCurrentImageThresholdInMinutes() {
        return m_snowplowCurrentImageThresholdInMinutes;
    }

    /**
     * Returns the number of minutes within which a snowplow location is considered "current".
     * @return the number of minutes within which a snowplow location is considered "current".
     */
    public int getSnowplowCurrentLocationThresholdInMinutes() {
        return m_snowplowCurrentLocationThresholdInMinutes;
    }

    /***************************/
    /***************************/
    /******** Utilities ********/
    /***************************/
    /***************************/

    /**
     * Returns the build number of the current app.
     * @return the build number of the current app.
     */
    private static String getBuildNumber() {
        String buildNumber = "";
        // Read as ten digits in yyMMddHHmm order. It has to stay a positive int, at most
        // 2147483647, to be parsed back as a date.
        int versionCode = 2005040822;
        DateFormat dateFormat = new SimpleDateFormat("yyMMddHHmm", Locale.US);
        try {
            Date date = dateFormat.parse(String.valueOf(versionCode));
            // Reformatted with a 12-hour hour field (hh) and no AM/PM marker, so hours 08 and 20
            // both print as 08.
            dateFormat = new SimpleDateFormat("yy-MM-dd hh:mm", Locale.US);
            buildNumber += dateFormat.format(date);
        } catch (ParseException e) {
            CrcLogger.LOG_WARNING(LOG_TAG, "Unable to convert version code to build number");
        }

        return buildNumber;
    }

    /**
     * Returns the number of minutes within which a camera image is considered "current".
     * @return the number of minutes within which a camera image is considered "current".
     */
    public int getCameraCurrentImageThresholdInMinutes() {
        // Fixed at 60 minutes in code, unlike the snowplow thresholds, which are read from
        // resources.
        return CAMERA_VIEW_STALE_IMAGE_THRESHOLD;
    }

}
