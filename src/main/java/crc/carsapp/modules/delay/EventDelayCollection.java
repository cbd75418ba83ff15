package crc.carsapp.modules.delay;

import android.content.Context;

import crc.apikit.ApiResponseWrapper;
import crc.apikit.CollectionUpdateData;
import crc.apikit.CrcLogger;
import crc.apikit.Fetchable;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Process-wide holder of the latest delay records from the collection endpoint, keyed by situation
 * identifier.
 */
public class EventDelayCollection extends Fetchable {

    /**
     * A string tag for identifying logs associated with this model
     */
    final private static String LOG_TAG = "EventDelayCollection";

    /**
     * A shared instance of this class for singleton usage
     */
    private static EventDelayCollection SHARED_INSTANCE;

    /**
     * Null until the first successful fetch that returns a list. After that it is replaced as a
     * whole on each such fetch.
     */
    private ConcurrentHashMap<String, EventDelay> m_models;

    /**
     * Retrieve a shared instance of this class for singleton usage
     * @return The shared instance
     */
    public synchronized @NotNull static EventDelayCollection getSharedInstance() {

        // The method is synchronized so concurrent first calls still create only one instance.
        if (SHARED_INSTANCE == null) {
            SHARED_INSTANCE = new EventDelayCollection();
        }

        return SHARED_INSTANCE;
    }

    /**
     * Class constructor
     */
    private EventDelayCollection() { }

    /**
     * Get an EventDelay object that corresponds to a particular identifier
     *
     * @param   eventId         The event identifier
     * @return                  A EventDelay instance or null if one with the specified ID DNE
     */
    public @Nullable EventDelay getEventDelay(@NotNull String eventId) {

        // Returns null both before the first successful fetch and for unknown identifiers.
        return (this.m_models != null) ? this.m_models.get(eventId) : null;
    }

    /**
     * Get a URL from which this object can be fetched
     *
     * @return A URL string
     */
    @Override
    public @Nullable String getURL(@NotNull Context context) {

        EventDelayController eventDelayCtrl = EventDelayController.getSharedInstance();

        String eventDelayCol = "/eventDelays";

        return eventDelayCtrl.getURL() + eventDelayCol;
    }

    /**
     * Fetch this Fetchable
     *
     * @param context The Context object that will be used to access app-specific resources
     * (i.e., R.string.<some_string>).
     */
    @Override
    public void fetch(@NotNull Context context) {

        this.fetch(context, TGEventDelay.class, null, null);
    }

    /**
     * Fetch this Fetchable
     *
     * @param context The Context object that will be used to access app-specific resources
     * (i.e., R.string.<some_string>).
     * @param params Any parameters to be passed to the server with the request. Should be in the
     * form of a Map object with corresponding key and value tuples.
     */
    @Override
    public void fetch(@NotNull Context context, @Nullable Map<String, String> params) {

        this.fetch(context, TGEventDelay.class, params, null);
    }

    /**
     * Process data received from the server in response to a fetch
     *
     * @param responseWrapper   An ApiResponseWrapper containing details about the server's response
     * @return                  Always null
     */
    @Override
    public @Nullable CollectionUpdateData<EventDelay> processJSONResponse(@NotNull ApiResponseWrapper responseWrapper) {

        if (responseWrapper.wasRequestSuccessful()) {

            ArrayList<TGEventDelay> responseItems = null;

            try {

                // Generic element types are erased, so this cast only checks that the result is an
                // ArrayList.
                responseItems = (ArrayList<TGEventDelay>) responseWrapper.getObjectArray();
            }

            catch (ClassCastException e) {

                String errorMsg = "Unable to cast response to List of TGEventDelay instances";
                CrcLogger.LOG_ERROR(LOG_TAG, errorMsg);
            }

            if (responseItems != null) {

                String logMsg = "Received " + responseItems.size() + " events with delay information";
                CrcLogger.LOG_INFO(LOG_TAG, logMsg);

                // Build a new map sized to the response, then swap it in
                ConcurrentHashMap<String, EventDelay> eventDelays = new ConcurrentHashMap<>(responseItems.size());

                for (TGEventDelay item : responseItems) {

                    EventDelay eventDelay = new EventDelay(item);

                    // If two records share an identifier, the later one replaces the earlier.
                    eventDelays.put(eventDelay.getId(), eventDelay);
                }

                // Readers calling getEventDelay after this see only the new set.
                this.m_models = eventDelays;
            }

            else {
                // The previous map is left as it was when the cast fails or no list is returned.
                CrcLogger.LOG_ERROR(LOG_TAG, "No event delays in our response from server");
            }
        }

        // Results are stored in this instance, not returned.
        return null;
    }
}
