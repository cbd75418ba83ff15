package crc.carsapp.modules.tellme;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;

import crc.apikit.CrcLogger;
import crc.apikit.Fetchable;
import crc.apikit.geometries.GeoUtils;
import crc.carsapp.R;
import crc.carsapp.modules.tellme.conditions.KnowledgeConeConditionObserver;
import crc.carsapp.modules.tellme.conditions.KnowledgeConeConditionObserverFactory;
import crc.carsapp.modules.tellme.conditions.KnowledgeConeConditionObserverListener;
import crc.carsapp.modules.tellme.restareas.TellMeRestAreasManager;
import crc.eventreportskit.collections.EventMapFeatureCollection;
import crc.eventreportskit.models.EventMapFeature;
import crc.eventreportskit.models.EventReport;
import crc.eventreportskit.models.KnowledgeConeSector;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONException;

/**
 * Foreground voice session. It follows the car's location, keeps a knowledge cone ahead of it,
 * fetches nearby event features and reads out each one in the cone once.
 */
public class TellMeSessionService extends Service
        implements KnowledgeConeConditionObserverListener, Fetchable.FetchableListener {

    private static final String LOG_TAG = "TellMeSessionService";

    /**
     * 25 miles × 1609.344 m = 40233.6 m. This is applied on each side of the origin, so the fetch
     * box is about 50 miles across.
     */
    private static final double EVENT_MAP_FEATURE_FETCH_BOUNDS_SIZE    = 40233.6; // In meters. This is 25 miles
    private static final int    EVENT_MAP_FEATURE_FETCH_ZOOM           = 11;
    /**
     * One minute in milliseconds.
     */
    private static final int    EVENT_MAP_FEATURE_UPDATE_INTERVAL_MILLS = 60000;

    private static final String SPEECH_INTRO_TEXT_ID       = "introText";
    private static final String SPEECH_PREVIEW_TEXT_ID     = "previewText";
    private static final String SPEECH_FAILURE_TEXT_ID     = "failureText";

    /**
     * In seconds, to match the truncated difference in speakPreviewText.
     */
    private static final long   TELLME_PREVIEW_TEXT_THRESHOLD_TIME = 30;  // 30 seconds

    public static final String TELLME_TEXT_BUNDLE_KEY = "text";

    @Nullable private TextToSpeech              m_textToSpeech;
            @NotNull  private final TellMeServiceBinder m_binder                = new TellMeServiceBinder();

            @NotNull  private final GMSListener               m_gmsListener  = new GMSListener();
    @Nullable private              GoogleApiClient            m_locationClient;
            @NotNull  private LocationRequest                 m_locationRequest;
    private                        boolean                    m_isGMSAvailable;
    private                        boolean                    m_isLocationClientInProgress;

    @NotNull                         private      KnowledgeConeSector        m_knowledgeConeSector;
    @NotNull                         private      List<KnowledgeConeConditionObserver> m_conditionObservers;
    @NotNull                         private      ScheduledThreadPoolExecutor m_conditionObserverExecutor;
    @Nullable                        private      ResultReceiver m_resultClient;
    @Nullable                        private      TellMeRestAreasManager m_tellMeRestAreasManager;

    // Used to keep track of which observers are wiping out others
    private int                     m_currentKnowledgeConeConditionsPriority;

    private static TellMeKnowledgeConeListener m_knowledgeConeListener;


    @Nullable private EventMapFeatureCollection m_eventMapFeatureCollection;
    @Nullable private Date                      m_lastEventMapFeatureUpdateDate;
    private boolean                             m_eventMapFeatureFetchHasFailed;
    private boolean                             m_eventMapFeaturesWereFetched;

    // Set every time we filter event map features. For getting all features use m_eventMapFeatureCollection
    @NotNull private List<EventMapFeature> m_eventMapFeaturesInKnowledgeCone = new ArrayList<>();

    @Nullable private EventMapFeature m_currentlyPlayingEventMapFeature;
    @NotNull private final List<EventMapFeature> m_announcedEventMapFeatures = new ArrayList<>();
    // Used to determine when the driver should hear the preview text. If more than 30 seconds have passed
    // since the last event was announced, the preview text is spoken before the next event
    private Date m_lastTimeEventAnnounced;

    private boolean             m_shouldSpeakIntroText;
    private static boolean RUNNING = false;

    // The location client may return the same location repeatedly even though the car is traveling.
    // This set keeps track of recent locations so we can pick a basis location for the knowledge cone
    @NotNull private final List<Location> m_locationsSet = new ArrayList<>();
    private class TellMeTextToSpeechInitListener implements TextToSpeech.OnInitListener {

        @Override
        public void onInit(int status) {
            if (m_textToSpeech != null) {
                // Slower than the default rate of 1.0.
                m_textToSpeech.setSpeechRate(0.85f);
                m_textToSpeech.setOnUtteranceProgressListener(new TellMeUtteranceProgressListener());
            }
            setUpLocationClient();

            if (m_locationClient != null) {
                if (!m_isLocationClientInProgress || !m_locationClient.isConnected() || !m_locationClient.isConnecting()) {
                    m_isLocationClientInProgress = true;
                    m_locationClient.connect();
                }
            } else {
                CrcLogger.LOG_WARNING(LOG_TAG, "Location client is null.");
            }
        }
    }

    private class TellMeUtteranceProgressListener extends UtteranceProgressListener {
        @Override
        public void onStart(String utteranceId) { }

        @Override
        public void onDone(String utteranceId) {
            onTextToSpeechComplete(utteranceId);
        }

        @Override
        public void onError(String utteranceId) {
            m_currentlyPlayingEventMapFeature = null;
        }
    }

    private class GMSListener
            implements GoogleApiClient.ConnectionCallbacks,
            GoogleApiClient.OnConnectionFailedListener,
            LocationListener {

        @Override
        public void onConnected(@Nullable Bundle bundle) {
            try {
                if (m_locationClient != null) {
                    // Fixes go to the same listener, so they arrive in onLocationChanged.
                    LocationServices.FusedLocationApi.requestLocationUpdates(
                            m_locationClient, m_locationRequest, this);
                } else {
                    CrcLogger.LOG_ERROR(LOG_TAG, "Our location client is null in onConnected()");
                }
            } catch (SecurityException s) {
                CrcLogger.LOG_ERROR(LOG_TAG, "Unable to determine location as user has not granted permission");
            } catch (IllegalStateException i) {
                CrcLogger.LOG_ERROR(LOG_TAG, "Thread has not called Looper.prepare()");
            }
        }

        @Override
        public void onConnectionSuspended(int i) {
            CrcLogger.LOG_WARNING(LOG_TAG, "Setting our location client to null as the connection has been suspended");
            m_isLocationClientInProgress = false;
        }

        @Override
        public void onConnectionFailed(@NotNull ConnectionResult connectionResult) {
            m_isLocationClientInProgress = false;
        }

        @Override
        public void onLocationChanged(@NotNull Location location) {

            try {
                final Location basisLocation = addLocationAndReturnBasis(location);

                // Calling this will tell the knowledge cone to update itself with the new location
                m_knowledgeConeSector.setFirstCoordinate(new LatLng(basisLocation.getLatitude(), basisLocation.getLongitude()));
                // The cone runs from the basis to the newest fix. Its heading is the bearing over
                // up to ten minutes of travel, not over a single noisy fix.
                m_knowledgeConeSector.setSecondCoordinate(new LatLng(location.getLatitude(), location.getLongitude()));
                m_knowledgeConeSector.setDirectionWithCompassBearing(basisLocation.bearingTo(location));
                m_knowledgeConeSector.setOriginLocation(location);

                // We also need to update our rules and observers with the new location
                for (KnowledgeConeConditionObserver observer : m_conditionObservers) {
                    observer.updateWithLocation(location);
                }

                // Then to get the changes show on the map, we tell our listener
                if (m_knowledgeConeListener != null) {
                    m_knowledgeConeListener.knowledgeConeChanged(m_knowledgeConeSector);
                }

                // Filtering runs against the features already held. The refresh after it reads the
                // origin location set just above, so both calls must stay after setOriginLocation.
                filterEventMapFeatures();
                updateEventMapFeatures();

                if (m_tellMeRestAreasManager != null) {
                    m_tellMeRestAreasManager.setCurrentLocation(location);
                }
            } catch (NullPointerException ignored) {
                // A location change may arrive before the service state is fully set up; skip this update
                CrcLogger.LOG_WARNING(LOG_TAG, "Null pointer exception in onLocationChange caught and ignored");
            }
        }

        /**
         * Keeps m_locationsSet in arrival order and returns the point the cone is drawn from. The
         * first fix is returned as-is. After that, the basis is the newest entry older than ten
         * minutes (and it is dropped from the list), or the oldest entry kept if none is that old.
         */
        @NotNull private Location addLocationAndReturnBasis(@NotNull Location location) {
            if (m_locationsSet.size() == 0) {
                m_locationsSet.add(location);
            } else {

                // A car in stop and start traffic may report the same location many times
                double distance = location.distanceTo(m_locationsSet.get(m_locationsSet.size() - 1));

                // Replace the last location if the car moved half a meter or less, otherwise record a new one
                if (distance <= 0.5) {
                    m_locationsSet.set(m_locationsSet.size() - 1, location);
                } else {
                    m_locationsSet.add(location);
                }

                final long time = location.getTime();
                Location basisLocation = null;
                Iterator<Location> iter = m_locationsSet.iterator();

                // Remove locations older than ten minutes (plus one second). The last one removed becomes the basis.
                // If none is that old, the first one on record is used
                while (iter.hasNext()) {
                    Location currentLocation = iter.next();
                    final long timeDifference = time - currentLocation.getTime();

                    // 601000 ms is ten minutes plus one second. Entries are appended in arrival
                    // order, so once one entry is inside the window, the rest are too.
                    boolean isCurrentLocationTenMinutesAgo = timeDifference > 601000L;

                    if (isCurrentLocationTenMinutesAgo) {
                        // Set this as the base location
                        basisLocation = currentLocation;
                        iter.remove();
                    } else {
                        // The remaining locations are all within the time window
                        break;
                    }
                }

                // We didn't find one that met our parameters. Lets just use the first one we have on record
                if (basisLocation == null) {
                    basisLocation = m_locationsSet.get(0);
                }

                location = basisLocation;
            }
            return location;
        }
    }


    /**
     * True from onStartCommand until stopTellMeServices runs.
     */
    public static boolean isCurrentlyRunning() { return RUNNING; }

    /**
     * Sets a knowledge cone listener. Note the listener MUST BE SET TO NULL when no longer being used.
     */
    public static void setKnowledgeConeListener(@Nullable TellMeKnowledgeConeListener knowledgeConeListener) {
        m_knowledgeConeListener = knowledgeConeListener;
    }

    //region Helpers
    @NotNull
    private EventMapFeatureCollection getEventMapFeatureCollection() {
        // Created lazily and nulled on stop, so any later call builds a fresh collection with this
        // service as listener.
        if (m_eventMapFeatureCollection == null) {
            m_eventMapFeatureCollection = new EventMapFeatureCollection(this);
            m_eventMapFeatureCollection.addListener(this);
        }
        return m_eventMapFeatureCollection;
    }

    private void setEventMapFeaturesInKnowledgeCone(@NotNull List<EventMapFeature> eventMapFeaturesInKnowledgeCone) {
        // An empty result always triggers the next-feature step, even when nothing changed. That
        // step then tells the client there is nothing to speak. A changed list replaces the stored
        // one and also triggers it.
        if (eventMapFeaturesInKnowledgeCone.size() == 0 ||
                !eventMapFeaturesInKnowledgeCone.equals(m_eventMapFeaturesInKnowledgeCone)) {
            m_eventMapFeaturesInKnowledgeCone = eventMapFeaturesInKnowledgeCone;
            speakAudioForNextEventMapFeature();
        }
    }
    //endregion

    //region Service
    //region Lifecycle
    @Override
    public void onCreate() {
        super.onCreate();

        m_conditionObserverExecutor = new ScheduledThreadPoolExecutor(0);
        m_locationRequest = LocationRequest.create()
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                .setInterval(1000)         // 1 second, in milliseconds
                .setFastestInterval(1000); // 1 second, in milliseconds

        m_isGMSAvailable = areServicesConnected();
        // Starts below any priority of zero or more, so the first observer to trigger always
        // applies. In this class the value only ever rises.
        m_currentKnowledgeConeConditionsPriority = -1;
        m_shouldSpeakIntroText = true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        RUNNING = true;

        // Null intent now will mean that TellMe was killed by the system and restarting
        if (intent == null) {
            CrcLogger.LOG_WARNING(LOG_TAG, "Null intent, so TellMe must be restarting after being killed");
            // A null intent means the service was restarted under START_STICKY. The intro is
            // skipped on such a restart.
            m_shouldSpeakIntroText = false;
        }

        if (!m_isGMSAvailable) {
            CrcLogger.LOG_WARNING(LOG_TAG, "GMS Services are not available, not starting TellMe and returning. Will try again later.");
            // The service stays sticky even without Play services. Availability is checked only
            // once, in onCreate, so none of the session state below is created on this path.
            return START_STICKY;
        }

        // The init callback starts the location client, so location updates begin only after the
        // speech engine reports back.
        m_textToSpeech = new TextToSpeech(this, new TellMeTextToSpeechInitListener());

        m_knowledgeConeSector = new KnowledgeConeSector();
        m_conditionObservers = KnowledgeConeConditionObserverFactory.createConditionObservers(this,
                m_conditionObserverExecutor, this);
        // Starts the preview timer at session start, so no preview is spoken in the first 30
        // seconds.
        m_lastTimeEventAnnounced = new Date();

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        boolean showRestAreas = preferences.getBoolean("pref_tellme_restareas_enabled",
                getResources().getBoolean(R.bool.tellme_restareas_enabled_default));

        if (showRestAreas) {
            m_tellMeRestAreasManager = new TellMeRestAreasManager(this);
            m_tellMeRestAreasManager.start();
        }

        return START_STICKY;
    }

    @Override
    public IBinder onBind(@NotNull Intent intent) {
        // Remember who is binding to us so we can used to pass results back
        m_resultClient = intent.getParcelableExtra("receiver");
        return m_binder;
    }

    @Override
    public void onDestroy() {
        CrcLogger.LOG_INFO(LOG_TAG, "Starting onDestroy()");
        stopTellMeServices();
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        CrcLogger.LOG_INFO(LOG_TAG, "Starting onTaskRemoved()");
        // Stop our text to speech and location services before we stop ourselves
        stopTellMeServices();
        stopSelf();
        super.onTaskRemoved(rootIntent);
    }

    private void stopTellMeServices() {

        // Cleared first, so speakText and the next-feature step queue nothing more while shutdown
        // runs.
        RUNNING = false;
        m_isLocationClientInProgress = false;

        if (m_isGMSAvailable && m_locationClient != null) {
            // Disconnect the client and then null it out
            CrcLogger.LOG_INFO(LOG_TAG, "Setting our location client to null");
            m_locationClient.disconnect();
            m_locationClient = null;
        }

        m_conditionObserverExecutor.shutdown();

        if (m_textToSpeech != null) {
            CrcLogger.LOG_INFO(LOG_TAG, "Stopping text to speech");
            m_textToSpeech.stop();
            m_textToSpeech.shutdown();
        }

        if (m_eventMapFeatureCollection != null) {
            CrcLogger.LOG_INFO(LOG_TAG, "Clearing out event map feature collection");
            m_eventMapFeatureCollection.removeListener(this);
            m_eventMapFeatureCollection = null;
        }

        if (m_tellMeRestAreasManager != null) {
            m_tellMeRestAreasManager.stop();
        }

        // The listener is static. Clearing it stops the service keeping a client's listener after
        // the session ends.
        m_knowledgeConeListener = null;
    }
    //endregion

    //region Binder
    public class TellMeServiceBinder extends Binder {
        @NotNull
        public List<EventMapFeature> getAnnouncedEventMapFeatures() { return m_announcedEventMapFeatures; }

        /**
         * True when any feature now in the cone has never been played.
         */
        boolean hasUnreadEventReports() {
            for (EventMapFeature feature : m_eventMapFeaturesInKnowledgeCone) {
                if (feature.getTellMeLastPlayedDate() == null) {
                    CrcLogger.LOG_INFO(LOG_TAG, "hasUnreadEventReports: tellMe last played date is NULL for event id " + feature.getId());
                    return true;
                } else {
                    CrcLogger.LOG_INFO(LOG_TAG, "hasUnreadEventReports: tellMe last played date is set for event id " + feature.getId());
                }
            }

            return false;
        }

        public void speakAudioForEventMapFeature(@NotNull EventMapFeature eventMapFeature) {
            TellMeSessionService.this.speakAudioForEventMapFeature(eventMapFeature, false);
        }
    }
    //endregion

    //region Condition Observers
    /**
     * When they are triggered, we will resize our visible knowledge cone
     */
    @Override
    public void onKnowledgeConeObserverConditionsTriggered(@NotNull KnowledgeConeConditionObserver knowledgeConeConditionObserver) {

        int currentPriority = knowledgeConeConditionObserver.getPriority();

        // Only a higher priority condition may override our current condition
        if (currentPriority > m_currentKnowledgeConeConditionsPriority) {
            CrcLogger.LOG_INFO(LOG_TAG, "Knowledge cone observer priority " + currentPriority + " has triggered.");
            // The observer angle is taken in degrees, and the sector gets radians.
            m_knowledgeConeSector.setAngle(Math.toRadians(knowledgeConeConditionObserver.getAngle()));
            m_knowledgeConeSector.setRadius(knowledgeConeConditionObserver.getRadius());

            // Enforce this as our highest condition
            m_currentKnowledgeConeConditionsPriority = currentPriority;

            filterEventMapFeatures();
        }
    }
    //endregion

    //region Fetchable Implementation
    @Override
    public void onFetchableUpdate(@NotNull Fetchable fetchable, @Nullable Object data) {

        // Compared by reference. After stop, the field is null and no longer matches.
        if (fetchable == m_eventMapFeatureCollection) {
            m_eventMapFeaturesWereFetched = true;
            filterEventMapFeatures();
        } else if (m_currentlyPlayingEventMapFeature != null && fetchable == m_currentlyPlayingEventMapFeature.getEventReport()) {
            // Here we've fetched an event report. Now we can calculate the text we will provide
            speakAudioForEventMapFeature(m_currentlyPlayingEventMapFeature, true);
        }
    }

    @Override
    public void onFetchableFailure(@NotNull Fetchable fetchable, int errorCode) {
        if (fetchable == m_eventMapFeatureCollection) {
            CrcLogger.LOG_ERROR(LOG_TAG, "Fetch of event map feature collection failed. Error code is " + errorCode);
            // The failure text is only spoken once
            if (!m_eventMapFeatureFetchHasFailed) {
                m_eventMapFeatureFetchHasFailed = true;
                speakFailureText();
            }
        } else if (m_currentlyPlayingEventMapFeature != null && fetchable == m_currentlyPlayingEventMapFeature.getEventReport()) {
            // The report is fetched again the next time this feature comes up.
            m_currentlyPlayingEventMapFeature.setEventReport(null);
            m_currentlyPlayingEventMapFeature = null;
        }
    }
    //endregion

    //region Speech and Audio
    public void speakText(@NotNull String text, @NotNull String utteranceId) {

        if (m_textToSpeech != null && RUNNING) {
            HashMap<String, String> speakParams = new HashMap<String, String>(1);
            speakParams.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, utteranceId);

            // QUEUE_ADD makes intro, preview and event text play in sequence. The utterance id is
            // what onTextToSpeechComplete uses to tell them apart. Event utterances use the
            // feature id.
            m_textToSpeech.speak(text, TextToSpeech.QUEUE_ADD, speakParams);
        }
    }

    private void speakAudioForNextEventMapFeature() {

        // Only one feature is spoken at a time. Nothing plays until the first collection fetch
        // succeeds. The current feature is cleared on utterance completion or error.
        if (!m_eventMapFeaturesWereFetched || m_currentlyPlayingEventMapFeature != null || !RUNNING) {
            return;
        }

        // Speak the intro text if we haven't already spoken that.
        if (m_shouldSpeakIntroText) {
            speakIntroText();
        }

        boolean foundFeatureToPlay = false;
        // Features are taken in the order the cone returns them. Only the first one never played
        // is spoken in each pass.
        for (EventMapFeature feature : m_eventMapFeaturesInKnowledgeCone) {
            if (feature.getTellMeLastPlayedDate() == null) {
                CrcLogger.LOG_INFO(LOG_TAG, "speakAudioForNextEventMapFeature: tellMe last played date is NULL for event id " + feature.getId());
                checkEventReportAndSpeakForEventMapFeature(feature);
                foundFeatureToPlay = true;
                break;
            } else {
                CrcLogger.LOG_INFO(LOG_TAG, "speakAudioForNextEventMapFeature: tellMe last played date is set for event id " + feature.getId());
            }
        }

        if (!foundFeatureToPlay) {
            notifyClientOfNoSpeech();
        }
    }

    /**
     * Marks the feature as currently playing and speaks it, fetching its event report first if needed.
     */
    private void checkEventReportAndSpeakForEventMapFeature(@NotNull EventMapFeature eventMapFeature) {

        // Set before any fetch, so onFetchableUpdate can recognise the returned report as
        // belonging to this feature.
        m_currentlyPlayingEventMapFeature = eventMapFeature;
        EventReport eventReport = eventMapFeature.getEventReport();

        // Fetch the event report if we need to, otherwise go ahead and build the text accordingly
        if (eventReport == null) {
            eventReport = new EventReport(eventMapFeature.getId());
            eventMapFeature.setEventReport(eventReport);
            eventReport.addListener(this);
            eventReport.fetch(this);
        } else {
            speakAudioForEventMapFeature(eventMapFeature, true);
        }
    }

    /**
     * Speaks the given feature. When `shouldFormatForCurrentDetailedView` is true, the preview text may be
     * spoken first.
     */
    private void speakAudioForEventMapFeature(@NotNull EventMapFeature eventMapFeature,
                                              boolean shouldFormatForCurrentDetailedView) {

        EventReport eventReport = eventMapFeature.getEventReport();

        if (eventReport == null) {
            CrcLogger.LOG_ERROR(LOG_TAG, "Trying to announce event with id " + eventMapFeature.getId() + " without an event report");
            return;
        }

        // The automatic flow passes true. The binder passes false, so features played on request
        // skip the preview.
        if (shouldFormatForCurrentDetailedView) {
            speakPreviewText();
        }

        String textToDisplay = TellMeStringHelper.getDisplayStringForEventMapFeatureAndReport(this, eventMapFeature, eventReport);
        notifyClientOfSpeech(textToDisplay);
        String speechString = TellMeStringHelper.getSpeechStringForEventMapFeatureAndReport(this, eventMapFeature, eventReport);
        speakText(speechString, eventMapFeature.getId());
    }

    private void speakIntroText() {
        if (m_shouldSpeakIntroText) {
            String text = getString(m_eventMapFeaturesInKnowledgeCone.size() > 0 ? R.string.tellme_intro_with_events : R.string.tellme_intro_no_events);
            speakText(text, SPEECH_INTRO_TEXT_ID);
            m_shouldSpeakIntroText = false;
        }
    }

    private void speakPreviewText() {
        // Integer division truncates to whole seconds. The preview is spoken only after at least
        // 31 full seconds, because 30.9 s becomes 30, which is not above the threshold.
        long difference = (new Date().getTime() - m_lastTimeEventAnnounced.getTime()) / 1000;

        // Check if the time is above our threshold
        if (difference > TELLME_PREVIEW_TEXT_THRESHOLD_TIME && !m_shouldSpeakIntroText) {
            String text = getString(R.string.tellme_preview_new_events_text);
            speakText(text, SPEECH_PREVIEW_TEXT_ID);
        }
    }

    private void speakFailureText() {
        String text = getString(R.string.tellme_fetch_failure);
        speakText(text, SPEECH_FAILURE_TEXT_ID);
    }
    //endregion

    //region Updating Events
    private boolean shouldUpdateEventMapFeatures() {
        Date currentDate = new Date();
        // The first location always triggers a fetch. After that, fetches happen at most once per
        // 60 s, and only when a location update arrives.
        return m_lastEventMapFeatureUpdateDate == null ||
                currentDate.getTime() - m_lastEventMapFeatureUpdateDate.getTime() > EVENT_MAP_FEATURE_UPDATE_INTERVAL_MILLS;
    }

    private void updateEventMapFeatures() {

        if (!shouldUpdateEventMapFeatures()) {
            return;
        }

        Location currentLocation = m_knowledgeConeSector.getOriginLocation();

        // Identify the southwest and northeast coordinates
        double latitude = currentLocation.getLatitude();
        double longitude = currentLocation.getLongitude();

        double latitudinalMeters = GeoUtils.getLatitudinalMetersPerDegreeAtLatitude(latitude);
        double longitudinalMeters = GeoUtils.getLongitudinalMetersPerDegreeAtLatitude(latitude);

        // Half-width of the fetch box in degrees. For example, at about 111,000 m per degree the
        // offset is 40233.6 / 111000 ≈ 0.362°, so the box spans about 0.72° of latitude. The
        // longitude offset grows as meters per degree shrink away from the equator.
        double latitudinalDegreeOffset = EVENT_MAP_FEATURE_FETCH_BOUNDS_SIZE / latitudinalMeters;
        double longitudinalDegreeOffset = EVENT_MAP_FEATURE_FETCH_BOUNDS_SIZE / longitudinalMeters;

        // Calculate the offset
        double offsetSouthwestLatitude = latitude - latitudinalDegreeOffset;
        double offsetSouthwestLongitude = longitude - longitudinalDegreeOffset;
        double offsetNortheastLatitude = latitude + latitudinalDegreeOffset;
        double offsetNortheastLongitude = longitude + longitudinalDegreeOffset;

        String[] eventClassifications = this.getResources().getStringArray(R.array.tellme_event_classifications);

        EventMapFeatureCollection eventMapFeatureCollection = getEventMapFeatureCollection();

        EventMapFeatureCollection.FetchParamsBuilder params = new EventMapFeatureCollection.FetchParamsBuilder()
            .setEventClassifications(Arrays.asList(eventClassifications))
            .setSouthwest(offsetSouthwestLatitude, offsetSouthwestLongitude)
            .setNortheast(offsetNortheastLatitude, offsetNortheastLongitude)
            .setZoom(EVENT_MAP_FEATURE_FETCH_ZOOM);

        try {
            eventMapFeatureCollection.fetch(params.toJSON());
        } catch (JSONException e) {
            CrcLogger.LOG_ERROR(LOG_TAG, "Error building JSON for event map feature fetch\n" + e);
        }

        // Stamped even when building the JSON fails, so the next attempt waits a full interval.
        m_lastEventMapFeatureUpdateDate = new Date();
    }
    //endregion

    //region Client Notifications
    private void notifyClientOfSpeech(@NotNull String text) {
        if (m_resultClient != null) {
            Bundle bundle = new Bundle(1);
            bundle.putString(TELLME_TEXT_BUNDLE_KEY, text);
            // Result code 1 carries the displayed text under TELLME_TEXT_BUNDLE_KEY.
            m_resultClient.send(1, bundle);
        }
    }

    private void notifyClientOfNoSpeech() {
        if (m_resultClient != null) {
            // Result code 0 with no bundle means there was nothing to speak.
            m_resultClient.send(0, null);
        }
    }
    //endregion

    //region Helper Methods
    private boolean areServicesConnected() {
        // Check that Google Play services is available
        int resultCode =
                GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
        // If Google Play services is available
        if (ConnectionResult.SUCCESS == resultCode) {
            return true;
        } else {
            return false;
        }
    }

    private void setUpLocationClient() {
        if (m_locationClient == null) {
            m_locationClient = new GoogleApiClient.Builder(this)
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(m_gmsListener)
                    .addOnConnectionFailedListener(m_gmsListener)
                    .build();
        }
        m_locationClient.connect();
    }

    private void filterEventMapFeatures() {
        EventMapFeatureCollection eventMapFeatureCollection = getEventMapFeatureCollection();
        List<EventMapFeature> eventMapFeaturesInKnowledgeCone =
                m_knowledgeConeSector.getContainedEventMapFeatures(eventMapFeatureCollection.getAllModels());
        setEventMapFeaturesInKnowledgeCone(eventMapFeaturesInKnowledgeCone);
    }

    private void onTextToSpeechComplete(@NotNull String utteranceId) {

        // Intro, preview and rest area utterances don't advance to the next event
        if (utteranceId.equals(SPEECH_INTRO_TEXT_ID)) {
            // Do nothing if it is the intro text
        } else if (utteranceId.equals(SPEECH_PREVIEW_TEXT_ID)) {
            // Do nothing if it is the preview text
        } else if (utteranceId.equals("RestArea")) {
            // Do nothing if it is a rest area announcement
        } else {

            // If we were just speaking about an event, mark it as played and add it to the list
            // of announced features
            if (m_currentlyPlayingEventMapFeature != null) {
                m_currentlyPlayingEventMapFeature.setTellMeLastPlayedDate(new Date());
                CrcLogger.LOG_INFO(LOG_TAG, "Setting tellMe last played date for event id " + m_currentlyPlayingEventMapFeature.getId());

                // A feature replayed later is not added a second time.
                if (!m_announcedEventMapFeatures.contains(m_currentlyPlayingEventMapFeature)) {
                    m_announcedEventMapFeatures.add(m_currentlyPlayingEventMapFeature);
                }
            }

            // Clearing this is what lets speakAudioForNextEventMapFeature pick the next feature.
            m_currentlyPlayingEventMapFeature = null;
            // Restarts the preview timer, so back-to-back announcements within 30 seconds skip the
            // preview.
            m_lastTimeEventAnnounced = new Date();

            speakAudioForNextEventMapFeature();
        }
    }
    //endregion
    //endregion
}
