/*
 * Runs the app's main map screen: it owns the footer buttons, the slide-up layer menu and legend
 * panels, the fading map controls, the floodgate notification badge and the location and TellMe
 * wiring. Child screens (search, user trips, TellMe, settings, onboarding) are started with
 * request codes from RootActivityRequestCode, and onActivityResult routes their results back into
 * map actions. On first creation it runs onboarding or the disclaimer and starts a layer
 * availability check, which shows a progress dialog until the shared MapLayerCollection calls back
 * and the legend slides up. Panel visibility lives in boolean flags that are written to the
 * instance state bundle and read back on recreation to reopen panels without animation. Two
 * java.util.Timer fields auto-hide the legend after 10 seconds and fade the map buttons after 5
 * seconds, and user touches or legend scrolling reschedule them. Once location permission is
 * granted, fused location updates recenter the map while follow-me is on.
 */
package crc.carsapp.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import crc.apikit.CrcLogger;
import crc.apikit.Fetchable;
import crc.apikit.geometries.GeoUtils;
import crc.carsapp.R;
import crc.carsapp.adapters.LayerMenuAdapter;
import crc.carsapp.adapters.MapLegendAdapter;
import crc.carsapp.collections.MapLayerCollection;
import crc.carsapp.fragments.DisclaimerDialogFragment;
import crc.carsapp.fragments.MapManagerFragment;
import crc.carsapp.listeners.LayerMenuItemClickListener;
import crc.carsapp.models.googlePlaces.GooglePlaceDetails;
import crc.carsapp.models.routes.RouteShape;
import crc.carsapp.modules.floodgates.FloodgateActivity;
import crc.carsapp.modules.floodgates.collections.FloodgateCollection;
import crc.carsapp.modules.floodgates.models.FloodgateItem;
import crc.carsapp.modules.onboarding.OnboardingActivity;
import crc.carsapp.modules.onboarding.OnboardingCollection;
import crc.carsapp.modules.search.SearchActivity;
import crc.carsapp.modules.settings.SettingsActivity;
import crc.carsapp.modules.settings.SettingsDialogFragment;
import crc.carsapp.modules.settings.TravelMode;
import crc.carsapp.modules.tellme.TellMeManager;
import crc.carsapp.modules.tellme.TellMeSessionService;
import crc.carsapp.modules.userTrips.UserTripsActivity;
import crc.carsapp.util.AppModuleConfigurator;
import crc.carsapp.util.ImageCache;
import crc.carsapp.util.MapWrapperLayout;
import crc.carsapp.util.tasks.CheckAPICompatibilityAsyncTask;
import crc.carsapp.views.LegendScrollView;
import crc.publicaccountskit.PublicAccountsController;
import crc.publicaccountskit.models.PublicAccount;
import crc.publicaccountskit.models.PublicAccountsAuthToken;
import crc.uikit.ChangeVisibilityOnCompleteAnimationListener;
import crc.uikit.DialogMessageData;
import crc.uikit.FadeAnimationOnCompleteListener;
import crc.uikit.UserMessageDialogFragment;
import crc.usertripskit.models.Waypoint;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONArray;
import org.json.JSONException;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Acts as the listener for several sources at once: layer availability results, fetch results for
 * route shapes and floodgate collections, runtime permission results, user message dialog results
 * and fused location updates. m_locationClient and getLocationClient come from
 * LocationClientActivity.
 */
public class RootActivity extends LocationClientActivity
        implements MapLayerCollection.OnLayerAvailabilityReturnedListener, Fetchable.FetchableListener,
        ActivityCompat.OnRequestPermissionsResultCallback, UserMessageDialogFragment.UserMessageDialogFragmentListener,
        LocationListener {

    private static final String LOG_TAG = "RootActivity";

    /**
     * Bundle key for m_accountActivationInProgress, so a recreated activity does not act on the
     * same activation link twice.
     */
    private static final String ACCOUNT_ACTIVATION_IN_PROGRESS = "accountActivationInProgress";
    /**
     * Name of the private preferences file that holds the onboarding flag, the disclaimer
     * acceptance date and the keyboard alert time; the TellMe listener also watches it.
     */
    public static final String SHARED_PREFERENCES_FILENAME = "CARSAPPPrefs";
    /**
     * Preference key whose value is the epoch milliseconds at which the user last acknowledged the
     * keyboard alert.
     */
    private static final String KEYBOARD_ALERT_DATE_PREFERENCE_KEY = "KeyboardAlertAck";

    /**
     * Request codes passed to startActivityForResult; onActivityResult compares requestCode
     * against getValue(), so the six values must stay distinct.
     */
    public enum RootActivityRequestCode {
        YOUR_511_ACTIVITY(1),
        SEARCH_ACTIVITY(2),
        TELL_ME_ACTIVITY(3),
        LARGE_TEXT_TELL_ME_ACTIVITY(4),
        SETTINGS_ACTIVITY(5),
        ONBOARDING_ACTIVITY(6);

        private final int m_value;

        RootActivityRequestCode(int value) {m_value = value;}

        public int getValue() {return m_value;}
    }

    /**
     * Bundle keys for the panel flags and the pending layer check, written in onSaveInstanceState
     * and read in onCreate.
     */
    private static final String IS_DISPLAYING_SEARCH = "isDisplayingSearch";
    private static final String IS_DISPLAYING_LAYERS_MENU = "isDisplayingLayersMenu";
    private static final String IS_DISPLAYING_LEGEND = "isDisplayingLegend";
    private static final String IS_DISPLAYING_YOUR_511 = "isDisplayingYour511";
    private static final String SHOULD_CHECK_LAYER_AVAILABILITY = "shouldCheckLayerAvailability";

    /**
     * Both intervals are 1000 ms and are applied to the LocationRequest built in
     * startLocationServices.
     */
    public static final int LOCATION_UPDATE_FASTEST_INTERVAL_MILLS = 1000;
    public static final int LOCATION_UPDATE_INTERVAL_MILLS = 1000;
    /**
     * Request code for the fine location permission prompt; onRequestPermissionsResult reacts only
     * to results carrying this code.
     */
    private static final int MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 147;

    /**
     * True from the moment an activation request is sent until OnPublicAccountActionListener
     * reports it; while true, checkForAccountActivationIntent ignores the launch intent.
     */
    private boolean m_accountActivationInProgress;
    /**
     * Tells onRestart whether to run the layer availability check again. onStop sets it to true,
     * onActivityResult sets it to false, and doCheckLayerAvailability sets it to whether a check
     * is still running.
     */
    private boolean m_shouldCheckLayerAvailability;
    /**
     * Written by animateFadeViews on the UI thread; dispatchTouchEvent reads it to decide whether
     * a touch must fade the buttons back in.
     */
    private boolean m_areButtonsFaded;

    /**
     * Created lazily by getLegendView; use that getter rather than the field so the adapter and
     * scroll listener get attached.
     */
    @Nullable
    private RelativeLayout m_legendLayout;
    /**
     * Created lazily by getLayerMenuListView, which attaches its adapter and item click listener.
     */
    @Nullable
    private StickyListHeadersListView m_layerMenuListView;
    /**
     * Pending auto-hide of the legend; startHideLegendTimer replaces it and hideLegend cancels and
     * clears it.
     */
    @Nullable
    private Timer m_hideLegendTimer;
    /**
     * Pending fade-out of the map buttons; startFadeAnimationTimer replaces it and onStop cancels
     * it.
     */
    @Nullable
    private Timer m_fadeViewsTimer;
    /**
     * Built once in startLocationServices and later handed to the fused location API in
     * onConnected.
     */
    @Nullable
    private LocationRequest m_locationRequest;
    /**
     * Each flag mirrors whether its panel or child screen is showing and drives what the footer
     * buttons and the back key do.
     */
    private boolean m_isDisplayingSearch;
    private boolean m_isDisplayingYour511;
    private boolean m_isDisplayingLayersMenu;
    private boolean m_isDisplayingLegend;

    /**
     * Callback ids carried by DialogMessageData; onUserMessageDialogResult switches on them to
     * learn which dialog answered.
     */
    private static final int INADEQUATE_PERMISSIONS_FOR_APP_DIALOG = 10;
    private static final int REQUESTING_LOCATION_SERVICES_PERMISSION_WITH_EXPLANATION = 11;
    private TextView tvBadge, tvAlert;
    private RelativeLayout rlNotification;
    /**
     * willShow is fixed in onCreate from two resource toggles and gates all floodgate UI; willSave
     * starts false and is set by onFetchableUpdate.
     */
    private boolean willSave = false, willShow = false;
    /**
     * Created on the first checkFloodgateMsg call and kept so later resumes refetch the same
     * collection; the notification click passes it to FloodgateActivity.
     */
    private FloodgateCollection m_floodgateCollection;

    @Nullable
    private MapManagerFragment getMapManagerFragment() {
        // Returns null when no fragment with the map id is attached, so every caller checks before
        // use.
        return (MapManagerFragment) getSupportFragmentManager().findFragmentById(R.id.map);
    }

    @NotNull
    public RelativeLayout getLegendView() {
        // The view lookup and adapter setup run only on the first successful call; if the layout
        // has no legend view the error is logged, the field stays null and the lookup repeats next
        // time.
        if (m_legendLayout == null) {
            m_legendLayout = findViewById(R.id.legend_layout);
            if (m_legendLayout != null) {
                // The pager gets a MapLegendAdapter and an OnLegendScrollListener, which keeps the
                // scroll indicators and the auto-hide timer in step with scrolling.
                final LegendScrollView legendPager = findViewById(R.id.legend_pager);
                final MapLegendAdapter pagerAdapter = new MapLegendAdapter(legendPager);
                legendPager.setAdapter(pagerAdapter);
                legendPager.setScrollListener(new OnLegendScrollListener());
            } else {
                CrcLogger.LOG_ERROR(LOG_TAG, "Legend Layout is null.");
            }
        }

        return m_legendLayout;
    }

    @Nullable
    public StickyListHeadersListView getLayerMenuListView() {
        // Lazy setup as in getLegendView: the adapter and click listener are attached once, and a
        // missing view is logged and looked up again on the next call.
        if (m_layerMenuListView == null) {
            m_layerMenuListView = findViewById(R.id.layer_menu);
            if (m_layerMenuListView != null) {
                final LayerMenuAdapter adapter = new LayerMenuAdapter(this);
                m_layerMenuListView.setAdapter(adapter);
                m_layerMenuListView.setOnItemClickListener(new LayerMenuItemClickListener());
            } else {
                CrcLogger.LOG_ERROR(LOG_TAG, "Layer Menu List View is null.");
            }
        }

        return m_layerMenuListView;
    }

    @NotNull
    public List<View> getFadeViews() {
        // Builds a new list on each call; the my-location button is only faded while follow-me is
        // on, so the fade set changes with that setting. Entries can be null if the layout lacks a
        // view, and animateFadeViews skips those.
        final List<View> fadeViews = new ArrayList<>();
        fadeViews.add(findViewById(R.id.map_zoom_in_btn));
        fadeViews.add(findViewById(R.id.map_zoom_out_btn));
        if (AppModuleConfigurator.getSharedInstance().followMe()) {
            fadeViews.add(findViewById(R.id.my_location_btn));
        }
        return fadeViews;
    }

    /**
     * Dragging the map turns off follow-me so location updates stop recentering it, and resets the
     * my-location button to full alpha since it no longer belongs to the fade set.
     */
    private void addMapDragListener() {
        final MapManagerFragment managerFragment = getMapManagerFragment();
        if (managerFragment != null) {
            managerFragment.setOnDragListener(new MapWrapperLayout.OnDragListener() {
                @Override
                public void onDrag(MotionEvent motionEvent) {
                    CrcLogger.LOG_INFO(LOG_TAG, "Map drag event detected");
                    AppModuleConfigurator.getSharedInstance().setFollowMe(false);
                    findViewById(R.id.my_location_btn).setAlpha(1.0f);
                }
            });
        }
    }

    /**
     * Ties legend scrolling to the rest of the legend logic: scroll and load refresh the edge
     * indicators, and scroll end restarts the 10 second auto-hide so the legend stays open while
     * in use.
     */
    private class OnLegendScrollListener implements LegendScrollView.OnLegendScrollListener {
        @Override
        public void onScroll(@NotNull final LegendScrollView scrollView, final int newX, final int newY) {
            hideScrollIndicatorsIfNeeded();
        }

        @Override
        public void onScrollEnd(@NotNull final LegendScrollView scrollView) {
            startHideLegendTimer();
        }

        @Override
        public void onLoad(@NotNull final LegendScrollView scrollView) {
            hideScrollIndicatorsIfNeeded();
        }
    }

    /**
     * Activity Lifecycle Methods
     **/

    @Override
    protected void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Floodgate messages are enabled only when both boolean resources are true; this must
        // happen before the task root check because onResume still reads it.
        willShow = getResources().getBoolean(R.bool.toggle_floodgate_message_feature) &&
                getResources().getBoolean(R.bool.global_toggle_floodgate_message_feature);

        // Only the instance at the root of the task is kept; any other instance finishes right away.
        if (!isTaskRoot()) {
            finish();
            return;
        }

        // Crash reporting and module configuration start before anything else so later setup steps
        // can use the configured shared instance.
        Fabric.with(this, new Crashlytics());
        AppModuleConfigurator.getSharedInstance().configure(this);

        // The activation flag is restored before the intent is inspected, so a recreated activity
        // holding the same activation link does not send the request again.
        if (savedInstanceState != null) {
            m_accountActivationInProgress = savedInstanceState.getBoolean(ACCOUNT_ACTIVATION_IN_PROGRESS);
        }
        checkForAccountActivationIntent();

        // If the Play services check fails, onCreate stops before setting the layout, so none of
        // the views or listeners below are created.
        if (!checkGooglePlayServicesStatus()) {
            return;
        }

        // The layout must be inflated before the helpers below, since each of them looks up views
        // by id.
        setContentView(R.layout.main);
        showConditionalUI();
        addKeyboardListener();

        addTellMeStartupListener();

        addMapDragListener();

        // Requests location permission if needed, otherwise builds the location request right
        // away.
        setupLocationServices();

        // First creation only: compatibility check, onboarding or disclaimer, and the layer check.
        // On recreation the saved flags are restored instead, and each true flag reopens its panel
        // without animation; an activity still on top is not started again.
        if (savedInstanceState == null) {
            // Runs the API compatibility check in the background, then starts onboarding or the
            // disclaimer, then the layer check that ends by showing the legend.
            new CheckAPICompatibilityAsyncTask(this).execute();
            handleAppStart();
            doCheckLayerAvailability();
        } else {
            // Restores whether onRestart should run the layer check, so a check that was still in
            // progress when state was saved is retried.
            m_shouldCheckLayerAvailability = savedInstanceState.getBoolean(SHOULD_CHECK_LAYER_AVAILABILITY);

            m_isDisplayingSearch = savedInstanceState.getBoolean(IS_DISPLAYING_SEARCH);
            if (m_isDisplayingSearch) {
                CrcLogger.LOG_INFO(LOG_TAG, "Search activity is still on top. Not starting it again");
            }
            m_isDisplayingLayersMenu = savedInstanceState.getBoolean(IS_DISPLAYING_LAYERS_MENU);
            // Passing false opens the panel with setVisibility instead of the slide animation,
            // since it is only restoring earlier state.
            if (m_isDisplayingLayersMenu)
                showLayersMenu(false);
            m_isDisplayingLegend = savedInstanceState.getBoolean(IS_DISPLAYING_LEGEND);
            if (m_isDisplayingLegend)
                showLegend(false);
            m_isDisplayingYour511 = savedInstanceState.getBoolean(IS_DISPLAYING_YOUR_511);
            if (m_isDisplayingYour511) {
                CrcLogger.LOG_INFO(LOG_TAG, "Your 511 activity is still on top. Not starting it again");
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Schedules the 5 second fade of the map buttons each time the screen becomes visible.
        startFadeAnimationTimer();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Only the field is cleared here; hideLegend and startHideLegendTimer are the places that
        // cancel a pending legend timer.
        if (m_hideLegendTimer != null) {
            m_hideLegendTimer = null;
        }

        // Cancelling stops the fade task from running while the screen is not visible; onStart
        // schedules a new one.
        if (m_fadeViewsTimer != null) {
            m_fadeViewsTimer.cancel();
            m_fadeViewsTimer = null;
        }

        // Marks that a layer recheck is needed when the activity comes back, unless
        // onActivityResult clears the mark first.
        m_shouldCheckLayerAvailability = true;
    }

    @Override
    protected void onPause() {
        // Unregistering before super.onPause means preference changes only start TellMe while this
        // screen is in the foreground; onResume registers again.
        removeTellMeStartupListener();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        addTellMeStartupListener();

        // Refetches floodgate messages on every resume; results arrive in onFetchableUpdate.
        checkFloodgateMsg();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Skipped when the flag is false, for example after onActivityResult cleared it for a
        // returning child screen.
        if (m_shouldCheckLayerAvailability) {
            View contentView = findViewById(android.R.id.content);
            // If the content view has gone missing, the main layout is inflated again before the
            // map fragment is looked up.
            if (contentView == null) {
                CrcLogger.LOG_WARNING(LOG_TAG, "Content view is null in onRestart(). Resetting it.");
                setContentView(R.layout.main);
            }

            doCheckLayerAvailability();
            MapManagerFragment managerFragment = getMapManagerFragment();
            if (managerFragment != null) {
                managerFragment.onActivityRestart();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Detaches this activity from the shared layer collection so a late availability result
        // does not call back into a destroyed activity.
        MapLayerCollection.getSharedInstance(this).removeLayerAvailabilityListener();
        closeProgressDialog();
        super.onDestroy();
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Returning from any child screen clears the pending layer check, so onRestart does not
        // show the progress dialog and legend again.
        m_shouldCheckLayerAvailability = false;

        // Each branch first clears the flag for the screen that just closed, then acts on
        // resultCode.
        if (requestCode == RootActivityRequestCode.YOUR_511_ACTIVITY.getValue()) {
            closeYour511();
        } else if (requestCode == RootActivityRequestCode.SEARCH_ACTIVITY.getValue()) {
            closeSearchFields();
            // PICK_A_ROUTE opens the user trips screen right after search closes.
            if (resultCode == SearchActivity.SearchActivityResultCode.PICK_A_ROUTE.getValue()) {
                showYour511();

            } else if (resultCode == SearchActivity.SearchActivityResultCode.ZOOM_TO_PLACE.getValue()) {
                if (data != null) {
                    LatLngBounds zoomBounds = null;
                    LatLng location = null;

                    // Place bounds win, then the place location, and only when both are missing is
                    // the waypoint coordinate used.
                    GooglePlaceDetails placeDetails = data.getParcelableExtra("placeDetails");
                    if (placeDetails != null) {
                        zoomBounds = placeDetails.getBounds();
                        location = placeDetails.getLocation();
                    }

                    if (zoomBounds == null && location == null) {
                        Waypoint user511Waypoint = (Waypoint) data.getParcelableExtra("waypoint");
                        if (user511Waypoint != null) {
                            location = user511Waypoint.getCoordinate();
                        }
                    }

                    // zoomToAPlace handles both values being null by logging an error.
                    zoomToAPlace(zoomBounds, location);
                } else {
                    CrcLogger.LOG_ERROR(LOG_TAG, "No intent data passed back from zoom to a place!");
                }

            } else if (resultCode == SearchActivity.SearchActivityResultCode.CHOOSE_ROADWAY.getValue()) {
                if (data != null) {
                    // A missing fips extra becomes 0 and is passed on to the route shape fetch as
                    // is.
                    final int fips = data.getIntExtra("fips", 0);
                    final String routeDesignator = data.getStringExtra("routeDesignator");
                    highlightRoadway(fips, routeDesignator);
                } else {
                    CrcLogger.LOG_ERROR(LOG_TAG, "No intent data passed back from Choose a Roadway.");
                }
            } else if (resultCode == SearchActivity.SearchActivityResultCode.SEARCH_CANCELLED.getValue()) {
                CrcLogger.LOG_INFO(LOG_TAG, "Search was cancelled. Just showing our map now");
            }

        } else if (requestCode == RootActivityRequestCode.TELL_ME_ACTIVITY.getValue()) {
            // Result code 101 stops TellMe; 102 keeps it running and recolours the button to the
            // active colour.
            if (resultCode == 101) {
                stopTellMe();
            } else if (resultCode == 102) {
                setTellMeButtonColor(ContextCompat.getColor(this, R.color.tellme_active_button));
                CrcLogger.LOG_INFO(LOG_TAG, "User tapped map button. Keep TellMe running.");
            }
        } else if (requestCode == RootActivityRequestCode.LARGE_TEXT_TELL_ME_ACTIVITY.getValue()) {
            // Same handling as TELL_ME_ACTIVITY: 101 stops TellMe, 102 keeps it running.
            if (resultCode == 101) {
                stopTellMe();
            } else if (resultCode == 102) {
                setTellMeButtonColor(ContextCompat.getColor(this, R.color.tellme_active_button));
                CrcLogger.LOG_INFO(LOG_TAG, "User tapped map button. Keep TellMe running.");
            }
        } else if (requestCode == RootActivityRequestCode.SETTINGS_ACTIVITY.getValue()) {
            CrcLogger.LOG_INFO(LOG_TAG, "Settings activity has finished");
            // Only 102 is acted on for settings; any other result just logs.
            if (resultCode == 102) {
                setTellMeButtonColor(ContextCompat.getColor(this, R.color.tellme_active_button));
                CrcLogger.LOG_INFO(LOG_TAG, "User tapped map button. Keep TellMe running.");
            }

        } else if (requestCode == RootActivityRequestCode.ONBOARDING_ACTIVITY.getValue()) {
            CrcLogger.LOG_INFO(LOG_TAG, "Back from the onboarding activity");
            // After onboarding the normal start path continues with the disclaimer or travel mode
            // dialog, then the onboarding flag is stored so handleAppStart skips onboarding next
            // launch.
            doDisclaimerOrTravelMode();
            SharedPreferences.Editor editor = getSharedPreferences(SHARED_PREFERENCES_FILENAME, MODE_PRIVATE).edit();
            editor.putBoolean("UserDidOnboarding", true);
            editor.apply();
        }
    }

    /**
     * Clears any highlighted roadway first. Bounds take priority and are fitted with animation; a
     * lone location is centred at zoom 11.
     */
    private void zoomToAPlace(@Nullable LatLngBounds bounds, @Nullable LatLng location) {
        final MapManagerFragment mapFragment = getMapManagerFragment();
        if (mapFragment != null) {
            mapFragment.removeHighlightedRoadPolylines();
            if (bounds != null) {
                mapFragment.fitBounds(bounds, true);

            } else if (location != null) {
                mapFragment.setCenter(location, 11.0f, true);

            } else {
                CrcLogger.LOG_ERROR(LOG_TAG, "No bounds or location to use for our zoom to a place");
            }
        }
    }

    private void highlightRoadway(final int fips, @NotNull final String routeDesignator) {
        // Fetches the roadway shape asynchronously; the result is drawn in onFetchableUpdate, and
        // a failure is logged in onFetchableFailure.
        final RouteShape routeShape = new RouteShape(fips, routeDesignator);
        routeShape.addListener(this);
        routeShape.fetch(this);
    }

    @Override
    public void onFetchableUpdate(@NotNull final Fetchable fetchable, @Nullable final Object metaData) {
        if (fetchable instanceof RouteShape) {
            final MapManagerFragment mapFragment = getMapManagerFragment();
            if (mapFragment != null) {
                final RouteShape routeShape = (RouteShape) fetchable;
                mapFragment.highlightRouteShape(routeShape);
            }
        } else if (fetchable instanceof FloodgateCollection) {

            // Holds the application package name, compared against one package value below.
            String current_url = getApplication().getPackageName();

            // For that package the first floodgate result is dropped: willSave is set and the
            // method returns, so only later results reach the UI.
            if (!willSave && current_url.equals("crc.carsapp.mnstage")) {
                willSave = true;
                return;
            }

            // With the feature off the notification area is hidden and the result is ignored.
            if (!willShow && rlNotification != null) {
                rlNotification.setVisibility(View.GONE);
                return;
            }

            m_floodgateCollection = (FloodgateCollection) fetchable;
            CrcLogger.LOG_INFO(LOG_TAG, "We found " + m_floodgateCollection.getAllModels().size() + " messages");

            // A non-empty result is compared against the stored ids by
            // checkNewFloodMsgAndUpdateUI.
            if (m_floodgateCollection.getAllModels().size() > 0) {
                checkNewFloodMsgAndUpdateUI(m_floodgateCollection.getAllModels());
            } else {
                // An empty result clears the stored id list, so the next non-empty result is
                // treated as the first one: its ids are stored and no badge count is shown.
                CarsApplication.appPrefs.edit().putString("floodgateMessage", "").apply();
                tvBadge.setVisibility(View.GONE);
                tvAlert.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onFetchableFailure(@NotNull final Fetchable fetchable, final int errorCode) {
        if (fetchable instanceof RouteShape) {
            CrcLogger.LOG_ERROR(LOG_TAG, "Fetch of route shape failed. Error code is " + errorCode);
        }
    }

    @Override
    protected void onSaveInstanceState(@NotNull final Bundle outState) {

        // These flags let onCreate reopen the layer menu or legend after recreation; the search
        // and user trips flags only lead to a log entry there.
        outState.putBoolean(IS_DISPLAYING_SEARCH, m_isDisplayingSearch);
        outState.putBoolean(IS_DISPLAYING_LAYERS_MENU, m_isDisplayingLayersMenu);
        outState.putBoolean(IS_DISPLAYING_LEGEND, m_isDisplayingLegend);
        outState.putBoolean(IS_DISPLAYING_YOUR_511, m_isDisplayingYour511);

        outState.putBoolean(SHOULD_CHECK_LAYER_AVAILABILITY, m_shouldCheckLayerAvailability);
        outState.putBoolean(ACCOUNT_ACTIVATION_IN_PROGRESS, m_accountActivationInProgress);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Frees the shared image cache when the system reports low memory; images are loaded again
        // on demand.
        ImageCache.getSharedInstance().clear();
    }

    @Override
    public void onBackPressed() {
        // If the search interface is visible clear it out rather than exiting the app.
        if (m_isDisplayingSearch) {
            closeSearchFields();
        } else if (m_isDisplayingYour511) {
            closeYour511();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean dispatchTouchEvent(@NotNull final MotionEvent ev) {
        // Only the initial touch down counts: faded buttons are faded back in and the 5 second
        // fade timer starts over, so the buttons stay visible while the user is interacting.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            if (m_areButtonsFaded) {
                animateFadeViews(false);
            }

            startFadeAnimationTimer();
        }

        // The touch is always passed on, so this tracking never consumes events.
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Footer Button Listener Methods
     **/

    public void searchButtonClick(View v) {
        // Closes the other panels first, then toggles search; since starting search sets the flag
        // and its result clears it, the close branch only runs if the flag is still set.
        hideLayersMenu(true);
        hideLegend(true);

        if (m_isDisplayingSearch) {
            closeSearchFields();
        } else {
            showSearchFields();
        }
    }

    public void layerButtonClick(View v) {
        closeSearchFields();
        hideLegend(true);

        // A null list view leads to the hide branch, which also tolerates null.
        final StickyListHeadersListView layerMenuListView = getLayerMenuListView();
        if (layerMenuListView != null && layerMenuListView.getVisibility() != View.VISIBLE) {
            showLayersMenu(true);
        } else {
            hideLayersMenu(true);
        }
    }

    public void legendButtonClick(View v) {
        closeSearchFields();
        hideLayersMenu(true);

        // The legend's current visibility, not m_isDisplayingLegend, decides whether the button
        // opens or closes it.
        if (getLegendView().getVisibility() != View.VISIBLE) {
            showLegend(true);
        } else {
            hideLegend(true);
        }
    }

    public void tellMeButtonClick(View v) {
        // Toggles TellMe based on whether the session service is running now, not on the button
        // colour.
        if (TellMeSessionService.isCurrentlyRunning()) {
            stopTellMe();
        } else {
            startTellMe();
        }
    }

    public void your511ButtonClick(View v) {
        hideLayersMenu(true);
        hideLegend(true);

        // Opens the user trips screen unless the flag says it is already open, in which case only
        // the flag is cleared.
        if (!m_isDisplayingYour511) {
            showYour511();
        } else {
            closeYour511();
        }
    }

    public void locationButtonClick(View v) {
        Location myLocation = null;
        final GoogleApiClient locationClient = getLocationClient();
        // getLastLocation throws SecurityException without location permission; that case falls
        // through to the cannot-find-location dialog.
        try {
            myLocation = LocationServices.FusedLocationApi.getLastLocation(locationClient);
        } catch (SecurityException e) {
            CrcLogger.LOG_ERROR(LOG_TAG, "Unable to determine current location as user has not granted permission");
        }
        if (myLocation != null) {
            final LatLng location = new LatLng(myLocation.getLatitude(), myLocation.getLongitude());
            final MapManagerFragment mapFragment = getMapManagerFragment();
            if (mapFragment != null) {
                mapFragment.setCenter(location, true);
            }
        } else {
            String cannotFindLocationMessage = getResources().getString(R.string.cannot_find_location_body);
            // From Android M on, the message is built from a format string that takes the app name
            // as its argument.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                cannotFindLocationMessage = String.format(Locale.US,
                        getResources().getString(R.string.cannot_find_location_body_android_m),
                        getResources().getString(R.string.app_name));
            }
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
            alertBuilder.setTitle(R.string.cannot_find_location_title)
                    .setMessage(cannotFindLocationMessage)
                    .setPositiveButton(R.string.cannot_find_location_button, null)
                    .show();
        }

        // Follow-me is turned on whether or not a location was found, so the next location update
        // recentres the map.
        AppModuleConfigurator.getSharedInstance().setFollowMe(true);
        CrcLogger.LOG_INFO(LOG_TAG, "User requested current location. Follow me is turned back on");
    }

    public void zoomInButtonClick(View v) {
        // Manual zooming turns off follow-me so the next location update does not undo the zoom by
        // recentering.
        AppModuleConfigurator.getSharedInstance().setFollowMe(false);
        final MapManagerFragment mapFragment = getMapManagerFragment();
        if (mapFragment != null) {
            mapFragment.zoomIn();
        }
    }

    public void zoomOutButtonClick(View v) {
        AppModuleConfigurator.getSharedInstance().setFollowMe(false);
        final MapManagerFragment mapFragment = getMapManagerFragment();
        if (mapFragment != null) {
            mapFragment.zoomOut();
        }
    }

    public void settingsButtonClick(View v) {
        // Returns through onActivityResult with SETTINGS_ACTIVITY, where result 102 recolours the
        // TellMe button.
        final Intent intent = new Intent(RootActivity.this, SettingsActivity.class);
        startActivityForResult(intent, RootActivityRequestCode.SETTINGS_ACTIVITY.getValue());
    }

    public void showSearchFields() {
        hideLayersMenu(true);
        hideLegend(true);

        // The flag is set before launching so the back key and the search button know search is
        // open; onActivityResult clears it.
        m_isDisplayingSearch = true;
        final Intent searchIntent = new Intent(this, SearchActivity.class);
        startActivityForResult(searchIntent, RootActivityRequestCode.SEARCH_ACTIVITY.getValue());
    }

    /**
     * Search is a separate activity, so closing it here only clears the flag; nothing on this
     * screen needs to be hidden.
     */
    public void closeSearchFields() {
        m_isDisplayingSearch = false;
    }

    public void showYour511() {
        m_isDisplayingYour511 = true;
        Intent userTripsIntent = new Intent(this, UserTripsActivity.class);
        startActivityForResult(userTripsIntent, RootActivityRequestCode.YOUR_511_ACTIVITY.getValue());
    }

    public void closeYour511() {
        m_isDisplayingYour511 = false;
    }

    /**
     * Recomputes the scale label once the map is ready, using the label's width and the current
     * camera latitude and zoom.
     */
    public void updateMapScaleViewText() {
        final MapManagerFragment mapFragment = getMapManagerFragment();
        if (mapFragment == null) {
            CrcLogger.LOG_WARNING(LOG_TAG, "Map Manager Fragment is null.");
            return;
        }

        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(final GoogleMap map) {

                final TextView mapScaleView = findViewById(R.id.map_scale_view);

                final double scaleViewWidth = mapScaleView.getWidth();
                final CameraPosition cameraPosition = map.getCameraPosition();

                // The on-screen size of one mile at the camera's latitude and zoom, multiplied by
                // density to get pixels. Dividing the view width by it gives the distance the view
                // spans. For example, a 300 px view where one mile is 150 px shows "2.0 mi".
                final double pixelsPerMile = GeoUtils.getScreenPointsForDistanceAtLatitudeAndZoom(GeoUtils.METERS_PER_MILE,
                        cameraPosition.target.latitude, cameraPosition.zoom) * getResources().getDisplayMetrics().density;
                double scaleDistanceInMiles = scaleViewWidth / pixelsPerMile;
                // Above one mile the label is in miles, otherwise feet: a span of 0.5 mi becomes
                // 0.5 × 5280 = 2640.0 ft.
                if (scaleDistanceInMiles > 1) {
                    final String scaleMessage = String.format(Locale.US, "%.1f mi", scaleDistanceInMiles);
                    mapScaleView.setText(scaleMessage);
                } else {
                    double scaleDistanceInFeet = scaleDistanceInMiles * 5280.0;
                    final String scaleMessage = String.format(Locale.US, "%.1f ft", scaleDistanceInFeet);
                    mapScaleView.setText(scaleMessage);
                }
            }
        });
    }

    @Override
    public void onMapLayerCollectionAvailabilityReturned(@NotNull final MapLayerCollection layerCollection) {
        // If the activity is finishing, don't fully show the legend, as the user has already
        // exited
        if (!isFinishing()) {
            layerCollection.selectFallbackLayers(this);
            closeProgressDialog();
            showLegend(true);
        }
    }

    /**
     * Helper Methods
     **/

    private void showConditionalUI() {
        // The Settings button is only displayed if the settings activity can be shown.
        if (SettingsActivity.canDisplaySettingsActivity(this)) {
            // The button is only made visible here; nothing on this screen hides it again.
            findViewById(R.id.settings_btn).setVisibility(View.VISIBLE);
        }

        // The TellMe button is only enabled if that feature is also enabled.
        if (AppModuleConfigurator.isTellMeEnabled(this)) {
            // The button colour reflects whether a TellMe session is already running, for example
            // after the activity was recreated.
            findViewById(R.id.tellme_button).setVisibility(View.VISIBLE);

            final int tellmeButtonColor = TellMeSessionService.isCurrentlyRunning() ?
                    ContextCompat.getColor(this, R.color.tellme_active_button) : Color.WHITE;
            setTellMeButtonColor(tellmeButtonColor);
        }

        // The Your 511 button is only displayed if that feature is also enabled
        if (AppModuleConfigurator.isYour511Enabled(this)) {
            findViewById(R.id.your511_button).setVisibility(View.VISIBLE);
            // The controller is requested when the Your 511 feature is on; the return value is not
            // used here.
            AppModuleConfigurator.getSharedInstance().getPublicAccountsController(this);
        }

        // The notification views are looked up even when the feature is off, because
        // onFetchableUpdate and checkFloodgateMsg use them later.
        rlNotification = (RelativeLayout) findViewById(R.id.rl_notification);
        tvBadge = (TextView) findViewById(R.id.tv_badge);
        tvAlert = (TextView) findViewById(R.id.tv_alert);
        // The notification area starts hidden and is only shown below when willShow is true.
        if (rlNotification != null) {
            rlNotification.setVisibility(View.GONE);
            rlNotification.setClickable(true);
        }
        if (!willShow) {
            if (rlNotification != null) {
                rlNotification.setVisibility(View.GONE);
            }
            return;
        }

        if (rlNotification != null) {
            rlNotification.setVisibility(View.VISIBLE);
            // Tapping clears the badge and opens FloodgateActivity with the latest collection,
            // which is still null before the first fetch.
            rlNotification.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    tvBadge.setText("");
                    tvBadge.setVisibility(View.GONE);
                    final Intent alertIntent = new Intent(RootActivity.this, FloodgateActivity.class);
                    alertIntent.putExtra("floodgateMessage", m_floodgateCollection);
                    startActivity(alertIntent);
                }
            });
        }
    }

    private void checkFloodgateMsg() {

        // With the feature off nothing is fetched.
        if (!willShow && rlNotification != null) {
            rlNotification.setVisibility(View.GONE);
            return;
        }

        // The collection is created once with this activity as listener; later calls reuse it and
        // just fetch again.
        if (m_floodgateCollection == null) {
            m_floodgateCollection = new FloodgateCollection();
            m_floodgateCollection.addListener(this);
        }

        m_floodgateCollection.fetch(this);
    }

    // Stores the ids of the floodgate messages seen so far and updates the notification views.
    private void checkNewFloodMsgAndUpdateUI(List<FloodgateItem> arrRefreshFloodMessage) {
        try {
            // Example: stored [1,2], fetched [2,3,4]; ids 3 and 4 are new, so the badge shows "2"
            // and [1,2,3,4] is stored. Stored ids are never removed here, so a message that leaves
            // and returns is not counted again.
            JSONArray jaRefreshMessageId = new JSONArray();
            List<Integer> arrRefreshId = new ArrayList<>();
            List<Integer> arrPrevId = new ArrayList<>();
            for (FloodgateItem messageRefresh : arrRefreshFloodMessage) {
                jaRefreshMessageId.put(messageRefresh.getId());
                arrRefreshId.add(messageRefresh.getId());
            }
            // Any non-empty result makes the alert and notification area visible and clickable,
            // whether or not there are new ids.
            tvAlert.setVisibility(View.VISIBLE);
            if (rlNotification != null) {
                rlNotification.setVisibility(View.VISIBLE);
                rlNotification.setClickable(true);
            }
            String savedFloodMessage = CarsApplication.appPrefs.getString("floodgateMessage", "");
            // On the first result nothing is stored yet, so the ids are saved and no badge is
            // shown.
            if (savedFloodMessage.equals("")) {
                CarsApplication.appPrefs.edit().putString("floodgateMessage", jaRefreshMessageId.toString()).apply();
            } else {
                // A stored value that is not a JSON array of ints throws JSONException, which
                // lands in the catch below.
                JSONArray jaPrevMessageId = new JSONArray(savedFloodMessage);
                for (int i = 0; i < jaPrevMessageId.length(); i++) {
                    arrPrevId.add(jaPrevMessageId.getInt(i));
                }
                int newMessages = 0;
                for (int i = 0; i < jaRefreshMessageId.length(); i++) {
                    if (!arrPrevId.contains(jaRefreshMessageId.getInt(i))) {
                        newMessages++;
                        jaPrevMessageId.put(jaRefreshMessageId.getInt(i));
                    }
                }
                // With no unseen ids the badge is hidden. With any new id it shows the count of
                // new ids.
                if (newMessages <= 0) {
                    tvBadge.setVisibility(View.GONE);
                } else {
                    tvBadge.setText(String.valueOf(newMessages));
                    tvBadge.setVisibility(View.VISIBLE);
                }
                CarsApplication.appPrefs.edit().putString("floodgateMessage", jaPrevMessageId.toString()).apply();
            }
        } catch (JSONException e) {
            if (rlNotification != null) {
                rlNotification.setClickable(false);
            }
            tvAlert.setVisibility(View.GONE);
            tvBadge.setVisibility(View.GONE);
        }
    }

    private void addKeyboardListener() {
        // Watches every layout pass of the main layout and compares its height with the root view
        // to detect the soft keyboard.
        final View view = findViewById(R.id.main_layout);
        final ViewTreeObserver viewTreeObserver = view.getViewTreeObserver();
        viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                final Resources resources = view.getResources();
                final float density = resources.getDisplayMetrics().density;
                // The difference is converted to dp: a root of 2000 px, a view of 1200 px and
                // density 2.5 give 320 dp, which counts as the keyboard being shown.
                final int heightDiff = (int) ((view.getRootView().getHeight() - view.getHeight()) / density);
                Log.d(LOG_TAG, "heightDiffInDip = " + heightDiff);
                // A height difference above 120dp is taken as the soft keyboard being shown.
                if (heightDiff > 120) {
                    onKeyboardShown();
                } else {
                    onKeyboardHidden();
                }
            }
        });
    }

    /**
     * Kept in a field because SharedPreferences holds registered listeners only weakly; a listener
     * with no other reference could be collected and stop firing.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener m_tellmeListener;

    private void addTellMeStartupListener() {
        if (m_tellmeListener == null) {
            final RootActivity localActivity = this;
            m_tellmeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
                @Override
                public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                    // When HasTellMeRunPreviously changes and the manager reports that TellMe has
                    // run before, TellMe starts and the listener unregisters from the preferences
                    // that fired.
                    if (key.equals("HasTellMeRunPreviously")) {
                        if (TellMeManager.hasTellMeRunPreviously(localActivity)) {
                            startTellMe();
                            sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
                        }
                    } else if (key.equals("pref_travelModeSetting")) {
                        // A change of travel mode starts TellMe only when the new mode is DRIVER;
                        // switching away does not stop it here.
                        if (TravelMode.getCurrentTravelMode(localActivity) == TravelMode.DRIVER) {
                            startTellMe();
                        }
                    }
                }
            };
        }

        // The listener watches both the app preferences file and the default preferences.
        final SharedPreferences primarySharedPrefs = getSharedPreferences(SHARED_PREFERENCES_FILENAME, MODE_PRIVATE);
        // The same listener instance is registered on both preference files, and
        // removeTellMeStartupListener unregisters it from both.
        primarySharedPrefs.registerOnSharedPreferenceChangeListener(m_tellmeListener);
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(m_tellmeListener);
    }

    /**
     * Unregisters from both files and clears the field, so the next addTellMeStartupListener
     * builds and registers a fresh listener.
     */
    private void removeTellMeStartupListener() {
        if (m_tellmeListener != null) {
            getSharedPreferences(SHARED_PREFERENCES_FILENAME, MODE_PRIVATE).unregisterOnSharedPreferenceChangeListener(m_tellmeListener);
            PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(m_tellmeListener);
        }
        m_tellmeListener = null;
    }

    private void showLayersMenu(final boolean animated) {
        // Opening the layer menu closes the legend and search first, so only one of these panels
        // shows at a time.
        hideLegend(animated);
        closeSearchFields();

        final StickyListHeadersListView layerMenuListView = getLayerMenuListView();
        if (layerMenuListView != null) {
            if (animated) {
                // showWithAnimation acts only on an INVISIBLE view, so calling this while the menu
                // is already open does nothing to the view.
                showWithAnimation(layerMenuListView, R.anim.slide_up);
            } else {
                layerMenuListView.setVisibility(View.VISIBLE);
            }
        }

        final LinearLayout layerButtonGroup = findViewById(R.id.layer_button);
        final int buttonColor = ContextCompat.getColor(this, R.color.footer_btn_tint_color);
        setFooterButtonTintColor(layerButtonGroup, buttonColor);

        // The flag is set even when the list view could not be found.
        m_isDisplayingLayersMenu = true;
    }

    /**
     * Hides the menu, resets the layer button to white and clears the flag; with animation the
     * view stays visible until the slide ends.
     */
    public void hideLayersMenu(final boolean animated) {
        final StickyListHeadersListView layerMenuListView = getLayerMenuListView();
        if (layerMenuListView != null) {
            if (animated) {
                hideWithAnimation(layerMenuListView, R.anim.slide_down);
            } else {
                layerMenuListView.setVisibility(View.INVISIBLE);
            }
        }

        final LinearLayout layerButtonGroup = findViewById(R.id.layer_button);
        final int defaultColor = Color.WHITE;
        setFooterButtonTintColor(layerButtonGroup, defaultColor);

        m_isDisplayingLayersMenu = false;
    }

    private void showLegend(final boolean animated) {
        // Passing the same animated flag keeps both panels moving the same way when one replaces
        // the other.
        hideLayersMenu(animated);
        closeSearchFields();

        final RelativeLayout legendLayout = getLegendView();
        if (animated) {
            showWithAnimation(legendLayout, R.anim.slide_up);
        } else {
            legendLayout.setVisibility(View.VISIBLE);
        }

        final LinearLayout legendButtonGroup = findViewById(R.id.legend_button);
        final int buttonColor = ContextCompat.getColor(this, R.color.footer_btn_tint_color);
        setFooterButtonTintColor(legendButtonGroup, buttonColor);

        m_isDisplayingLegend = true;

        // Each show restarts the 10 second countdown after which the legend slides away.
        startHideLegendTimer();

        // Refreshes the left and right scroll arrows now that the legend is on screen.
        hideScrollIndicatorsIfNeeded();
    }

    private void startHideLegendTimer() {
        // The previous timer is cancelled so only one auto-hide is ever pending.
        if (m_hideLegendTimer != null) {
            m_hideLegendTimer.cancel();
        }
        // The Handler is bound to the calling thread, the UI thread here, so the timer task posts
        // hideLegend back to it instead of touching views from the timer thread.
        final Handler handler = new Handler();

        m_hideLegendTimer = new Timer();
        m_hideLegendTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        hideLegend(true);
                    }
                });
            }
        }, 10 * 1000);
    }

    /**
     * Hides the legend, resets the legend button to white, clears the flag and cancels any pending
     * auto-hide timer.
     */
    private void hideLegend(final boolean animated) {
        final RelativeLayout legendLayout = getLegendView();
        if (animated) {
            hideWithAnimation(legendLayout, R.anim.slide_down);
        } else {
            legendLayout.setVisibility(View.INVISIBLE);
        }

        final LinearLayout legendButtonGroup = findViewById(R.id.legend_button);
        final int defaultColor = Color.WHITE;
        setFooterButtonTintColor(legendButtonGroup, defaultColor);

        m_isDisplayingLegend = false;

        if (m_hideLegendTimer != null) {
            m_hideLegendTimer.cancel();
            m_hideLegendTimer = null;
        }
    }

    private void hideWithAnimation(@Nullable final View view, int animationId) {
        // Acts only on a VISIBLE view; the listener sets INVISIBLE when the animation ends, so the
        // view stays on screen while it slides out.
        if (view != null && view.getVisibility() == View.VISIBLE) {
            final Animation anim = AnimationUtils.loadAnimation(this, animationId);
            anim.setAnimationListener(new ChangeVisibilityOnCompleteAnimationListener(view, View.INVISIBLE));
            view.startAnimation(anim);
        }
    }

    private void showWithAnimation(@Nullable final View view, int animationId) {
        // Acts only on an INVISIBLE view and makes it visible before animating so the slide-in is
        // drawn; a GONE view is left alone.
        if (view != null && view.getVisibility() == View.INVISIBLE) {
            final Animation anim = AnimationUtils.loadAnimation(this, animationId);
            view.setVisibility(View.VISIBLE);
            view.startAnimation(anim);
        }
    }

    private void handleAppStart() {
        // Onboarding runs only when it has not been completed and the onboarding collection has it
        // enabled; otherwise the disclaimer or travel mode step runs directly.
        final SharedPreferences preferences = getSharedPreferences(SHARED_PREFERENCES_FILENAME, MODE_PRIVATE);
        if (!preferences.getBoolean("UserDidOnboarding", false)) {
            if (OnboardingCollection.getSharedInstance(this).onboardingEnabled()) {
                doOnboarding();
                return;
            }
        }

        doDisclaimerOrTravelMode();
    }

    private void doOnboarding() {
        // The result comes back in onActivityResult, which continues with the disclaimer step and
        // records that onboarding was done.
        startActivityForResult(new Intent(this, OnboardingActivity.class),
                RootActivityRequestCode.ONBOARDING_ACTIVITY.getValue());
    }

    private void doDisclaimerOrTravelMode() {
        final SharedPreferences preferences = getSharedPreferences(SHARED_PREFERENCES_FILENAME, MODE_PRIVATE);
        // -1 is the default for a missing date, meaning the disclaimer has never been accepted;
        // once a date is stored the travel mode dialog is offered instead.
        if (preferences.getLong("AcceptedDisclaimerDate", -1) == -1) {
            final DisclaimerDialogFragment dialogFragment = DisclaimerDialogFragment.newInstance();
            dialogFragment.show(getSupportFragmentManager(), "disclaimerDialog");
        } else {
            showTravelModeDialog();
        }
    }

    private void doCheckLayerAvailability() {
        // Starts the check on the shared collection with this activity as listener and reads right
        // away whether it is still running.
        final MapLayerCollection layerCollection = MapLayerCollection.getSharedInstance(this);
        layerCollection.checkLayerAvailability(this, this);
        // A running check shows the progress dialog and marks the check as pending;
        // onMapLayerCollectionAvailabilityReturned later closes it and shows the legend. Otherwise
        // both happen here.
        if (layerCollection.isCheckingLayerAvailability()) {
            m_shouldCheckLayerAvailability = true;
            showProgressDialog();
        } else {
            m_shouldCheckLayerAvailability = false;
            closeProgressDialog();
            showLegend(true);
        }
    }

    /**
     * Prevents stacking keyboard alerts across repeated layout passes; either dialog button clears
     * it.
     */
    private boolean m_displayingKeyboardAlert;

    private void onKeyboardShown() {
        // Hides the footer buttons on every keyboard-shown layout pass, even while the alert is
        // already up.
        findViewById(R.id.footer_buttons).setVisibility(View.INVISIBLE);

        if (m_displayingKeyboardAlert) {
            return;
        }
        m_displayingKeyboardAlert = true;

        // The keyboard alert is shown again only after the configured interval has passed.
        final SharedPreferences preferences = getSharedPreferences(SHARED_PREFERENCES_FILENAME, MODE_PRIVATE);
        // With no stored time the default 0 makes the difference the full current epoch time, so
        // the alert shows on first use; the interval resource is compared in milliseconds.
        final long millisSinceLastAlert = (new Date().getTime()) - preferences.getLong(KEYBOARD_ALERT_DATE_PREFERENCE_KEY, 0);
        final int keyboardAlertInterval = getResources().getInteger(R.integer.keyboard_alert_interval);
        if (millisSinceLastAlert > keyboardAlertInterval) {
            final AlertDialog.Builder notificationBuilder = new AlertDialog.Builder(this);
            notificationBuilder.setTitle(R.string.keyboard_message_title);
            notificationBuilder.setMessage(R.string.keyboard_message_text);

            // Acknowledging stores the current time, which holds the alert back for the configured
            // interval.
            notificationBuilder.setPositiveButton(R.string.keyboard_message_positive_button_text, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    final long newAlertTime = new Date().getTime();
                    final SharedPreferences.Editor preferenceEditor = preferences.edit();
                    preferenceEditor.putLong(KEYBOARD_ALERT_DATE_PREFERENCE_KEY, newAlertTime);
                    preferenceEditor.apply();

                    m_displayingKeyboardAlert = false;
                }
            });

            // Declining hides the keyboard but stores no time, so the alert can appear again the
            // next time the keyboard opens.
            notificationBuilder.setNegativeButton(R.string.keyboard_message_negative_button_text, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    final InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(findViewById(R.id.main_layout).getWindowToken(), 0);
                    }

                    m_displayingKeyboardAlert = false;
                }
            });

            notificationBuilder.show();
        }
    }

    private void onKeyboardHidden() {
        // Brings the footer back when the layout no longer measures a keyboard.
        findViewById(R.id.footer_buttons).setVisibility(View.VISIBLE);
    }

    private void hideScrollIndicatorsIfNeeded() {
        final LegendScrollView legendPager = findViewById(R.id.legend_pager);
        if (legendPager != null) {
            // With offset 0 the left arrow is hidden; with a 400 px pager at offset 600 over 1000
            // px of content, 600 + 400 >= 1000 hides the right arrow.
            final int xOffset = legendPager.getContentOffset();
            final ImageView leftIndicator = findViewById(R.id.legend_scroll_indicator_left);
            final ImageView rightIndicator = findViewById(R.id.legend_scroll_indicator_right);

            leftIndicator.setVisibility(xOffset <= 0 ? View.GONE : View.VISIBLE);
            rightIndicator.setVisibility(xOffset + legendPager.getWidth() >= legendPager.getContentWidth() ? View.GONE : View.VISIBLE);
        }
    }

    private void startFadeAnimationTimer() {
        // Cancels any earlier fade so the buttons fade 5 seconds after the most recent trigger.
        if (m_fadeViewsTimer != null) {
            m_fadeViewsTimer.cancel();
        }

        final Timer fadeViewsTimer = new Timer();
        m_fadeViewsTimer = fadeViewsTimer;
        m_fadeViewsTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Runs on the timer thread; animateFadeViews posts the actual animation to the UI
                // thread.
                animateFadeViews(true);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The field is only cleared if no newer timer has replaced this one in the
                        // meantime.
                        if (m_fadeViewsTimer == fadeViewsTimer) {
                            m_fadeViewsTimer = null;
                        }
                    }
                });
            }
        }, 5 * 1000);
    }

    private void animateFadeViews(final boolean fadeOut) {
        // Views may only be animated on the UI thread, and the fade is started from both the timer
        // thread and touch handling.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final List<View> fadeViews = getFadeViews();
                for (final View view : fadeViews) {
                    final int animId = fadeOut ? R.anim.fade_out : R.anim.fade_in;
                    final Animation animation = AnimationUtils.loadAnimation(RootActivity.this, animId);
                    animation.setAnimationListener(new FadeAnimationOnCompleteListener(view, fadeOut));
                    // The animation is created even for a null entry but only started on a real
                    // view.
                    if (view != null) {
                        view.startAnimation(animation);
                    }
                }
                // Set after the animations start, so dispatchTouchEvent knows whether the next
                // touch must fade the buttons back in.
                m_areButtonsFaded = fadeOut;
            }
        });
    }

    private void showTravelModeDialog() {
        // The dialog is offered only when TravelMode allows choosing a mode.
        if (TravelMode.canSelectTravelMode(this)) {
            final SettingsDialogFragment dialogFragment = SettingsDialogFragment.newInstance();
            dialogFragment.show(getSupportFragmentManager(), "SettingsDialogFragment");
        }
    }

    private void setFooterButtonTintColor(@Nullable ViewGroup buttonGroup, int color) {
        if (buttonGroup != null) {
            // Tints the direct children of a footer button group only: image children get a colour
            // filter and text children a text colour.
            for (int i = 0; i < buttonGroup.getChildCount(); i++) {
                View childView = buttonGroup.getChildAt(i);
                if (childView instanceof ImageView) {
                    ImageView imageView = (ImageView) childView;
                    imageView.setColorFilter(color);
                } else if (childView instanceof TextView) {
                    TextView textView = (TextView) childView;
                    textView.setTextColor(color);
                }
            }
        } else {
            CrcLogger.LOG_WARNING(LOG_TAG, "FooterButtonGroup is null!");
        }
    }

    /**
     * Receives public account action results; for activation it clears the in-progress flag and,
     * unless the activity is finishing, shows the success text or the returned error message.
     */
    private class OnPublicAccountActionListener implements PublicAccountsController.OnPublicAccountActionListener {
        @Override
        public void onPublicAccountActionComplete(PublicAccountsController.PublicAccountsAction completedAction, final boolean success, @NotNull final String errorMessage) {
            if (completedAction == PublicAccountsController.PublicAccountsAction.ACTIVATE_ACCOUNT) {
                m_accountActivationInProgress = false;
                if (!isFinishing()) {
                    // Show the result on the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            final DialogMessageData data = new DialogMessageData();
                            if (success) {
                                String activationSuccessMessage = getResources().getString(R.string.your511_account_activation_successful_message);
                                data.setDetailMessage(activationSuccessMessage);
                            } else {
                                data.setDetailMessage(errorMessage);
                            }

                            final UserMessageDialogFragment messageDialog = UserMessageDialogFragment.newInstance(data);
                            messageDialog.show(getSupportFragmentManager(), "UserMessageDialogFragment");
                        }
                    });
                }
            } else {
                String successOrFailureString = success ? "" : "NOT ";
                CrcLogger.LOG_WARNING(LOG_TAG, "Account activation was " + successOrFailureString + "successful, but root activity is finishing. User not notified");
            }
        }
    }

    //region TellMe Methods
    private void startTellMe() {
        // Without the needed permissions TellMe is not started and an explanatory dialog is shown
        // instead.
        if (!AppModuleConfigurator.tellMePermissionsEnabled(this)) {
            CrcLogger.LOG_ERROR(LOG_TAG, "Permissions not granted to allow TellMe to start.");
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.tell_me_inadequate_permission_title);
            builder.setPositiveButton(R.string.permission_request_ok_button, null);
            builder.setMessage(R.string.tell_me_inadequate_permission);
            builder.show();
            return;
        }

        final boolean wasStarted = TellMeManager.startTellMe(this);
        if (wasStarted) {
            CrcLogger.LOG_INFO(LOG_TAG, "TellMe started successfully");
            // On start the button turns active and follow-me is turned on so the map tracks the
            // user.
            setTellMeButtonColor(ContextCompat.getColor(this, R.color.tellme_active_button));
            AppModuleConfigurator.getSharedInstance().setFollowMe(true);
            // The map draws the knowledge cone; stopTellMe drops this listener again.
            TellMeSessionService.setKnowledgeConeListener(getMapManagerFragment());
        } else {
            CrcLogger.LOG_ERROR(LOG_TAG, "Unable to start TellMe Service");
        }
    }

    private void stopTellMe() {
        // Stops the session, detaches the map as cone listener, clears the drawn cone and resets
        // the button to white.
        TellMeManager.stopTellMe(this);
        TellMeSessionService.setKnowledgeConeListener(null);
        final MapManagerFragment mapFragment = getMapManagerFragment();
        if (mapFragment != null) {
            mapFragment.clearKnowledgeConePolygon();
        }
        setTellMeButtonColor(Color.WHITE);
    }

    private void setTellMeButtonColor(int color) {
        // Both the icon and the label share the colour so the button reads as one state.
        final ImageView iconView = findViewById(R.id.tellme_button_image);
        iconView.setColorFilter(color);
        final TextView textView = findViewById(R.id.tellme_button_text);
        textView.setTextColor(color);
    }
    //endregion

    //region Account Activation Code
    private void checkForAccountActivationIntent() {
        // While an activation is pending the intent is not parsed again.
        if (m_accountActivationInProgress) {
            // If an account activation is already in progress, don't continue. The account activation callback will
            // tell the user if activation was successful.
            CrcLogger.LOG_INFO(LOG_TAG, "Account activation already in progress. Don't continue");
            return;
        }

        final Intent intent = getIntent();
        // Intents without data, such as a normal launch, skip activation entirely.
        final Uri data = intent.getData();
        if (data != null) {
            // Only http links whose host matches the account activation host are handled.
            final String scheme = data.getScheme().toLowerCase();
            final String host = data.getHost().toLowerCase();

            CrcLogger.LOG_INFO(LOG_TAG, "We have intent data in our RootActivity with scheme " + scheme + " and host " + host);

            final String accountActivationSchemeAndHost = getResources().getString(R.string.account_activation_scheme).toLowerCase();
            // Only the http scheme with a host equal to the account activation resource string,
            // compared in lower case, is accepted.
            if ("http".equals(scheme) && accountActivationSchemeAndHost.equals(host)) {
                final String accountId = data.getQueryParameter("accountId");
                final String activationToken = data.getQueryParameter("activationToken");

                CrcLogger.LOG_INFO(LOG_TAG, "Received an account activation request for accountId (" + accountId + ")");

                // Both query parameters are required; if either is missing nothing is sent and the
                // flag stays false.
                if ((accountId == null) || (activationToken == null)) {
                    CrcLogger.LOG_ERROR(LOG_TAG, "Account Id and/or Activation Code are null. Cannot activate account");
                } else {
                    m_accountActivationInProgress = true;
                    activateAccount(accountId, activationToken);
                }
            } else {
                CrcLogger.LOG_ERROR(LOG_TAG, "Scheme and Host are not recognized. Ignoring");
            }

        }
    }

    private void activateAccount(@NotNull final String accountId, @NotNull final String activationToken) {
        // Skips the request when the link's account id equals the stored token's account id and
        // that account is already active; otherwise it sends the activation.
        final PublicAccountsController publicAccountsController = AppModuleConfigurator.getSharedInstance().getPublicAccountsController(this);
        final PublicAccountsAuthToken authToken = publicAccountsController.getPublicAccount().getAuthToken();
        final PublicAccount currentAccount = publicAccountsController.getPublicAccount();
        if (accountId.equals(String.valueOf(authToken.getAccountId())) && publicAccountsController.isAccountActive(currentAccount)) {
            CrcLogger.LOG_INFO(LOG_TAG, "Account is already active. Not requesting activation again");
        } else {
            // Integer.parseInt throws NumberFormatException for a non-numeric accountId.
            publicAccountsController.activatePublicAccount(Integer.parseInt(accountId), activationToken, new OnPublicAccountActionListener(), this);
        }
    }

    //endregion

    //region Location Services Methods
    private void setupLocationServices() {
        // With permission already granted, location setup starts at once; otherwise the system
        // prompt is shown, preceded by an explanation dialog when the platform says a rationale
        // should be given.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                requestPermissionWithExplanation();
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
            }
        } else {
            startLocationServices();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NotNull String permissions[], @NotNull int[] grantResults) {
        if (requestCode == MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION) {
            // An empty grantResults array, as when the prompt is interrupted, is treated as
            // denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                CrcLogger.LOG_INFO(LOG_TAG, "User granted access to location services.");
                startLocationServices();
            } else {
                CrcLogger.LOG_WARNING(LOG_TAG, "User did not grant access to location. TellMe and other services will not function properly");
            }
        }
    }

    @Override
    public void onUserMessageDialogResult(int id, boolean wasCanceled) {
        switch (id) {
            case INADEQUATE_PERMISSIONS_FOR_APP_DIALOG:
                break;
            case REQUESTING_LOCATION_SERVICES_PERMISSION_WITH_EXPLANATION:
                // Confirming the explanation dialog opens the system permission prompt with the
                // same request code as the direct request.
                if (!wasCanceled) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
                } else {
                    CrcLogger.LOG_WARNING(LOG_TAG, "User declined to grant permission for use of location services");
                }
                break;
            default:
                CrcLogger.LOG_WARNING(LOG_TAG, "Unknown id sent to onUserMessageDialogResult (" + id + ")");
        }
    }

    private void requestPermissionWithExplanation() {
        final DialogMessageData data = new DialogMessageData();

        final String requestPermissionMessage = getResources().getString(R.string.request_user_location_permission_title);
        data.setTitle(requestPermissionMessage);

        String detailMessage;
        // The explanation text mentions TellMe only when that feature is enabled.
        if (AppModuleConfigurator.isTellMeEnabled(this)) {
            detailMessage = getResources().getString(R.string.request_user_location_permission_tell_me_enabled);
        } else {
            detailMessage = getResources().getString(R.string.request_user_location_permission);
        }
        data.setDetailMessage(detailMessage);

        // The callback id and listener route the answer to onUserMessageDialogResult.
        data.setCallbackId(REQUESTING_LOCATION_SERVICES_PERMISSION_WITH_EXPLANATION);
        data.setShouldHaveCancelOption(true);

        final UserMessageDialogFragment messageFragment = UserMessageDialogFragment.newInstance(data);
        messageFragment.setListener(this);

        messageFragment.show(getSupportFragmentManager(), "UserMessageDialogFragment");
    }

    private void startLocationServices() {
        // The request is built once with balanced power accuracy at 1 second intervals; updates
        // are only requested once the client connects in onConnected.
        if (m_locationRequest == null) {
            m_locationRequest = LocationRequest.create()
                    .setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY)
                    .setInterval(LOCATION_UPDATE_INTERVAL_MILLS)
                    .setFastestInterval(LOCATION_UPDATE_FASTEST_INTERVAL_MILLS);
        }
        final MapManagerFragment mapFragment = getMapManagerFragment();
        if (mapFragment != null) {
            mapFragment.setMyLocationEnabled();
        }
    }
    //endregion

    //region LocationListener and GoogleApiClient.ConnectionCallback methods.
    @Override
    public void onConnected(@Nullable Bundle bundle) {
        // If permission had not yet been granted when the client connected, the request is still
        // null and no updates are requested here.
        if (m_locationRequest == null || m_locationClient == null) {
            CrcLogger.LOG_ERROR(LOG_TAG, "Location request and/or client are null. Cannot determine location");
            return;
        }

        try {
            // This activity is the update listener, so fixes arrive in onLocationChanged.
            LocationServices.FusedLocationApi.requestLocationUpdates(m_locationClient, m_locationRequest, this);
        } catch (SecurityException e) {
            CrcLogger.LOG_ERROR(LOG_TAG, "Unable to determine location as user has not granted permission");
        } catch (IllegalStateException e) {
            CrcLogger.LOG_ERROR(LOG_TAG, "IllegalStateException caught when trying to request location updates");
        } catch (NullPointerException e) {
            CrcLogger.LOG_ERROR(LOG_TAG, "NullPointerException in Google Location Services");
        }
    }

    @Override
    public void onLocationChanged(@NotNull Location location) {
        try {
            // Recentres the map with animation on each fix only while follow-me is on; dragging or
            // zooming the map turns it off.
            if (AppModuleConfigurator.getSharedInstance().followMe()) {
                final MapManagerFragment mapFragment = getMapManagerFragment();
                final LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
                if (mapFragment != null) {
                    mapFragment.setCenter(latLng, true);
                }
            }
        } catch (NullPointerException e) {
            // A NullPointerException while following the user's location is logged and ignored.
            CrcLogger.LOG_WARNING(LOG_TAG, "Null pointer exception in onLocationChanged caught and ignored");
        }
    }
    //endregion
}
