package crc.carsapp.modules.delay;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import crc.apikit.ApiResponseWrapper;
import crc.apikit.CrcLogger;
import crc.apikit.Fetchable;

import java.util.Date;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An instance of this model represents a single delay model for a single event.
 */
public class EventDelay extends Fetchable implements Parcelable {

    /**
     * A string tag for identifying logs associated with this model
     */
    final private static String LOG_TAG = "EventDelay";

    /**
     * The TGEventDelay instance that holds the data of this instance
     */
    private @NotNull TGEventDelay m_tgEventDelay;

    /**
     * Bundle key for the single nested TGEventDelay. It must match between writeToParcel and the
     * Parcel constructor.
     */
    final private static String TG_EVENT_DELAY_KEY = "eventDelay";

    /**
     * Class constructor
     *
     * @param   tgEventDelay    A TGEventDelay instance that contains data for this EventDelay instance
     */
    public EventDelay(@NotNull TGEventDelay tgEventDelay) {

        // The instance is held by reference, not copied, so later changes to it show through this
        // wrapper.
        this.m_tgEventDelay = tgEventDelay;
    }

    /**
     * Class constructor
     */
    public EventDelay() { this.m_tgEventDelay = new TGEventDelay(); }

    /**
     * Class constructor
     *
     * @param   situationIdentifier The situation identifier for the event associated with this
     *                              instance
     */
    public EventDelay(@NotNull String situationIdentifier) {

        this.m_tgEventDelay = new TGEventDelay();
        this.m_tgEventDelay.setSituationIdentifier(situationIdentifier);
    }

    /**
     * Get an identifier corresponding to the traffic situation described by this record
     *
     * @return              A unique identifier
     */
    public @NotNull String getId() {

        // The situation identifier serves both as the key in EventDelayCollection and as the last
        // path segment of getURL().
        return this.m_tgEventDelay.getSituationIdentifier();
    }

    /**
     * Determine if some current delay exists in either direction
     *
     * @return              True if this model has any current delay information, false otherwise
     */
    public boolean hasCurrentDelay() {

        // True when either direction has a strictly positive delay.
        return (this.hasPositiveDirectionDelay() || this.hasNegativeDirectionDelay());
    }

    /**
     * Determine if delay in the positive direction was recorded
     *
     * @return              True if there is delay in the positive direction, false otherwise
     */
    public boolean hasPositiveDirectionDelay() {

        // Only values above zero count as delay. Zero and negative seconds both mean none.
        return this.m_tgEventDelay.getPositiveDirectionDelaySeconds() > 0;
    }

    /**
     * Determine if delay in the negative direction was recorded
     *
     * @return              True if there is delay in the negative direction, false otherwise
     */
    public boolean hasNegativeDirectionDelay() {

        return this.m_tgEventDelay.getNegativeDirectionDelaySeconds() > 0;
    }

    /**
     * Determine when the latest observation was collected
     *
     * @return              The date of the latest observation
     */
    public @Nullable Date lastUpdated() {

        // Null when no poll date was ever recorded or parcelled.
        return this.m_tgEventDelay.getLastAttemptedPollDate();
    }

    /**
     * Get the current delay in the positive direction, reported in seconds
     *
     * @return              Seconds of delay
     */
    public int getPositiveDirectionDelayInSeconds() {

        return this.m_tgEventDelay.getPositiveDirectionDelaySeconds();
    }

    /**
     * Get the current delay in the negative direction, reported in seconds
     *
     * @return              Seconds of delay
     */
    public int getNegativeDirectionDelayInSeconds() {

        return this.m_tgEventDelay.getNegativeDirectionDelaySeconds();
    }

    /**
     * Get a URL for this object
     *
     * @param context A context object
     * @return A URL string
     */
    @Override
    public @Nullable String getURL(@NotNull Context context) {

        EventDelayController eventDelayCtrl = EventDelayController.getSharedInstance();

        // Uri.encode escapes reserved characters so the identifier stays one path segment. For
        // example, "a b/c" becomes "a%20b%2Fc".
        String eventDelayResource = "/eventDelays/" + Uri.encode(this.getId());

        // If the controller's base URL was never set, this yields only the path, such as
        // "/eventDelays/a%20b%2Fc".
        return eventDelayCtrl.getURL() + eventDelayResource;
    }

    /**
     * Fetch this Fetchable
     *
     * @param context The Context object that will be used to access app-specific resources
     * (i.e., R.string.<some_string>).
     */
    @Override
    public void fetch(@NotNull Context context) {

        // The response is parsed into TGEventDelay, which processJSONResponse expects as its first
        // instance.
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
     * @param responseWrapper   An ApiResponseWrapper containing details about the server's
     *                          response
     * @return                  Always null
     */
    @Override
    public @Nullable Object processJSONResponse(@NotNull ApiResponseWrapper responseWrapper) {

        // An unsuccessful request leaves the current data unchanged and logs nothing.
        if (responseWrapper.wasRequestSuccessful()) {

            Object response = responseWrapper.getFirstInstance();

            // Any other response, including none, is logged and the existing data is kept.
            if (response != null && response instanceof TGEventDelay) {

                this.updateWithTGEventDelay((TGEventDelay) response);
            }

            else {

                String errorMsg = "Error processing JSON Response. Response is not a";
                errorMsg += " TGEventDelay instance.";
                CrcLogger.LOG_ERROR(LOG_TAG, errorMsg);
            }
        }

        // This instance is updated in place, so no models are returned
        return null;
    }

    /**
     * Update with a TGEventDelay instance
     *
     * @param eventDelay        A TGEventDelay instance to use for updating
     */
    private void updateWithTGEventDelay(@NotNull TGEventDelay eventDelay) {

        // The whole record is replaced, not merged field by field.
        this.m_tgEventDelay = eventDelay;
    }

    /**
     * Rebuilds an instance of {@code EventDelay} from a Parcel.
     *
     * @param in A Parcel object containing the data required to build a new instance of
     * {@code EventDelay}.
     */
    protected EventDelay(@NotNull Parcel in) {

        Bundle bundleIn = in.readBundle(EventDelay.class.getClassLoader());

        TGEventDelay eventDelay = bundleIn.getParcelable(TG_EVENT_DELAY_KEY);

        // A missing record is replaced by a blank instance so m_tgEventDelay is never null after
        // unparcelling. That instance reports zero delay in both directions and an empty
        // identifier.
        if (eventDelay != null) {
            this.m_tgEventDelay = eventDelay;
        }

        else {
            CrcLogger.LOG_ERROR(LOG_TAG, "Null TG Event Delay instance. Setting to blank instance.");
            this.m_tgEventDelay = new TGEventDelay();
        }
    }

    /**
     * Store data necessary to create a new instance of this class with the
     * {@link #EventDelay(android.os.Parcel) EventDelay(Parcel)} constructor.
     *
     * @param dest A Parcel into which the state of this instance is to be stored
     * @param flags Flags indicating how this instance is to be parcelled. See
     * Parcelable#PARCELABLE_WRITE_RETURN_VALUE for more information on available flags.
     */
    @Override
    public void writeToParcel(@NotNull Parcel dest, int flags) {

        // The capacity hint matches the single entry below.
        Bundle bundleOut = new Bundle(1);

        // The nested record writes its own bundle through its own writeToParcel.
        bundleOut.putParcelable(TG_EVENT_DELAY_KEY, this.m_tgEventDelay);

        dest.writeBundle(bundleOut);
    }

    /**
     * Provides a bitmask describing special object types contained within this Parcel.
     *
     * @return 0
     */
    @Override
    public int describeContents() {
        return 0;
    }

    // Creator implementation
    public static final Parcelable.Creator<EventDelay> CREATOR = new Parcelable.Creator<EventDelay>() {

        /**
         * Recreates an instance of {@code EventDelay} based on serialized data stored in a Parcel.
         *
         * @param source A Parcel object containing data necessary to reconstruct an instance of
         * {@code EventDelay} by passing it to the {@link #EventDelay(android.os.Parcel) EventDelay(Parcel)}
         * constructor.
         *
         * @return A reassembled instance of {@code EventDelay} if the specified Parcel contains
         * valid serialized data.
         */
        @Override
        public EventDelay createFromParcel(@NotNull Parcel source) {
            // Delegates to the Parcel constructor, which recovers from a missing nested record.
            return new EventDelay(source);
        }

        /**
         * Creates an array of {@code EventDelay} instances.
         *
         * @param size The size of the array to be instantiated.
         *
         * @return An array of {@code EventDelay} instances.
         */
        @Override
        public EventDelay[] newArray(int size) {

            return new EventDelay[size];
        }
    };
}
