package crc.carsapp.modules.delay;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Delay record for one traffic situation, as parsed from the server. Fields are parcelled through
 * one keyed Bundle, so only key names, not order, must match between writer and reader.
 */
public class TGEventDelay implements Parcelable {

    // Bundle keys used when parcelling this model
    final private static String POSITIVE_DIRECTION_DELAY_SECONDS_KEY = "positiveDirectionDelaySeconds";
    final private static String POSITIVE_DIRECTION_DELAY_COUNT_KEY = "positiveDirectionDelayCount";
    final private static String NEGATIVE_DIRECTION_DELAY_SECONDS_KEY = "negativeDirectionDelaySeconds";
    final private static String NEGATIVE_DIRECTION_DELAY_COUNT_KEY = "negativeDirectionDelayCount";
    final private static String SITUATION_IDENTIFIER_KEY = "situationIdentifier";
    final private static String EITHER_DIRECTION_DELAY_COUNT_KEY = "eitherDirectionDelayCount";
    final private static String EITHER_DIRECTION_POLL_COUNT_KEY = "eitherDirectionPollCount";
    final private static String POSITIVE_DIRECTION_POLL_COUNT_KEY = "positiveDirectionPollCount";
    final private static String NEGATIVE_DIRECTION_POLL_COUNT_KEY = "negativeDirectionPollCount";
    final private static String LAST_ATTEMPTED_POLL_DATE_KEY = "lastAttemptedPollDate";
    final private static String CREATED_DATE_KEY = "createdDate";
    final private static String WAS_RECENTLY_POLLED_KEY = "wasRecentlyPolled";
    final private static String SIGNIFICANT_DELAY_RATIO_KEY = "significantDelayRatio";

    /**
     * Counts and seconds start at zero, which EventDelay treats as no delay.
     */
    private int m_positiveDirectionDelaySeconds = 0;

    private int m_positiveDirectionDelayCount = 0;

    private int m_negativeDirectionDelaySeconds = 0;

    private int m_negativeDirectionDelayCount = 0;

    private @NotNull String m_situationIdentifier = "";

    private int m_eitherDirectionDelayCount = 0;

    private int m_eitherDirectionPollCount = 0;

    private int m_positiveDirectionPollCount = 0;

    private int m_negativeDirectionPollCount = 0;

    /**
     * Null means no poll was recorded. When null, writeToParcel omits the key.
     */
    @Nullable Date m_lastAttemptedPollDate;

    /**
     * Defaults to the moment this object was constructed.
     */
    @NotNull Date m_createdDate = new Date();

    private boolean m_wasRecentlyPolled;

    private @Nullable Double m_significantDelayRatio;

    /**
     * Class constructor
     */
    public TGEventDelay() { }

    /**
     * Rebuilds an instance of {@code TGEventDelay} from a Parcel.
     *
     * @param in A Parcel object containing the data required to build a new instance of
     * {@code TGEventDelay}.
     */
    private TGEventDelay(@NotNull Parcel in) {

        // The class loader is passed to readBundle, as in the other models.
        Bundle bundleIn = in.readBundle(TGEventDelay.class.getClassLoader());

        // Each missing key falls back to the same default as the field initializers.
        this.m_positiveDirectionDelaySeconds = bundleIn.getInt(POSITIVE_DIRECTION_DELAY_SECONDS_KEY, 0);
        this.m_positiveDirectionDelayCount = bundleIn.getInt(POSITIVE_DIRECTION_DELAY_COUNT_KEY, 0);
        this.m_negativeDirectionDelaySeconds = bundleIn.getInt(NEGATIVE_DIRECTION_DELAY_SECONDS_KEY, 0);
        this.m_negativeDirectionDelayCount = bundleIn.getInt(NEGATIVE_DIRECTION_DELAY_COUNT_KEY, 0);
        this.m_situationIdentifier = bundleIn.getString(SITUATION_IDENTIFIER_KEY, "");
        this.m_eitherDirectionDelayCount = bundleIn.getInt(EITHER_DIRECTION_DELAY_COUNT_KEY, 0);
        this.m_eitherDirectionPollCount = bundleIn.getInt(EITHER_DIRECTION_POLL_COUNT_KEY, 0);
        this.m_positiveDirectionPollCount = bundleIn.getInt(POSITIVE_DIRECTION_POLL_COUNT_KEY, 0);
        this.m_negativeDirectionPollCount = bundleIn.getInt(NEGATIVE_DIRECTION_POLL_COUNT_KEY, 0);

        // Zero stands for "absent", because writeToParcel omits this key when the date is null.
        long lastAttemptedPollDateLong = bundleIn.getLong(LAST_ATTEMPTED_POLL_DATE_KEY, 0);

        // A stored time at or before the epoch also reads back as null.
        if (lastAttemptedPollDateLong > 0) {
            this.m_lastAttemptedPollDate = new Date(lastAttemptedPollDateLong);
        }

        long createdDateLong = bundleIn.getLong(CREATED_DATE_KEY, 0);

        // A value at or before the epoch is replaced by the current time, so such a date does not
        // survive a round trip.
        if (createdDateLong > 0) {
            this.m_createdDate = new Date(createdDateLong);
        }

        else {
            this.m_createdDate = new Date();
        }

        // Defaults to true when the key is absent. writeToParcel always writes this key.
        this.m_wasRecentlyPolled = bundleIn.getBoolean(WAS_RECENTLY_POLLED_KEY, true);

        // An untyped get() tells an absent key apart from a stored 0.0, which getDouble() cannot
        // do.
        Object significantDelayRatioObj = bundleIn.get(SIGNIFICANT_DELAY_RATIO_KEY);

        if (significantDelayRatioObj != null) {

            // The value is a boxed Double because writeToParcel stores it with putDouble.
            this.m_significantDelayRatio = (Double) significantDelayRatioObj;
        }
    }

    /**
     * The current amount of delay in the positive direction
     *
     * @return              The current amount of delay in the positive direction (seconds)
     */
    public int getPositiveDirectionDelaySeconds() {
        return m_positiveDirectionDelaySeconds;
    }

    /**
     * The current amount of delay in the positive direction
     *
     * @param positiveDirectionDelaySeconds The current amount of delay in the positive direction
     *                                      (seconds)
     */
    public void setPositiveDirectionDelaySeconds(int positiveDirectionDelaySeconds) {
        this.m_positiveDirectionDelaySeconds = positiveDirectionDelaySeconds;
    }

    /**
     * The delay count in the positive direction
     *
     * @return              The delay count in the positive direction
     */
    public int getPositiveDirectionDelayCount() {
        return m_positiveDirectionDelayCount;
    }

    /**
     * The delay count in the positive direction
     *
     * @param positiveDirectionDelayCount The delay count in the positive direction
     */
    public void setPositiveDirectionDelayCount(int positiveDirectionDelayCount) {
        this.m_positiveDirectionDelayCount = positiveDirectionDelayCount;
    }

    public int getNegativeDirectionDelaySeconds() {
        return m_negativeDirectionDelaySeconds;
    }

    public void setNegativeDirectionDelaySeconds(int negativeDirectionDelaySeconds) {
        this.m_negativeDirectionDelaySeconds = negativeDirectionDelaySeconds;
    }

    public int getNegativeDirectionDelayCount() {
        return m_negativeDirectionDelayCount;
    }

    public void setNegativeDirectionDelayCount(int negativeDirectionDelayCount) {
        this.m_negativeDirectionDelayCount = negativeDirectionDelayCount;
    }

    public @NotNull String getSituationIdentifier() {
        return m_situationIdentifier;
    }

    public void setSituationIdentifier(@NotNull String situationIdentifier) {
        this.m_situationIdentifier = situationIdentifier;
    }

    public int getEitherDirectionDelayCount() {
        return m_eitherDirectionDelayCount;
    }

    public void setEitherDirectionDelayCount(int eitherDirectionDelayCount) {
        this.m_eitherDirectionDelayCount = eitherDirectionDelayCount;
    }

    public int getEitherDirectionPollCount() {
        return m_eitherDirectionPollCount;
    }

    public void setEitherDirectionPollCount(int eitherDirectionPollCount) {
        this.m_eitherDirectionPollCount = eitherDirectionPollCount;
    }

    public int getPositiveDirectionPollCount() {
        return m_positiveDirectionPollCount;
    }

    public void setPositiveDirectionPollCount(int positiveDirectionPollCount) {
        this.m_positiveDirectionPollCount = positiveDirectionPollCount;
    }

    public int getNegativeDirectionPollCount() {
        return m_negativeDirectionPollCount;
    }

    public void setNegativeDirectionPollCount(int negativeDirectionPollCount) {
        this.m_negativeDirectionPollCount = negativeDirectionPollCount;
    }

    public @Nullable Date getLastAttemptedPollDate() {
        return m_lastAttemptedPollDate;
    }

    /**
     * Takes epoch milliseconds. After this call the date is never null.
     */
    public void setLastAttemptedPollDate(long lastAttemptedPollDate) {
        this.m_lastAttemptedPollDate = new Date(lastAttemptedPollDate);
    }

    public @NotNull Date getCreatedDate() {
        return m_createdDate;
    }

    /**
     * Takes epoch milliseconds.
     */
    public void setCreatedDate(long createdDate) {
        this.m_createdDate = new Date(createdDate);
    }

    public boolean getWasRecentlyPolled() {
        return m_wasRecentlyPolled;
    }

    public void setWasRecentlyPolled(boolean wasRecentlyPolled) {
        this.m_wasRecentlyPolled = wasRecentlyPolled;
    }

    /**
     * Package-private, unlike the other getters.
     */
    @Nullable Double getSignificantDelayRatio() {
        return m_significantDelayRatio;
    }

    public void setSignificantDelayRatio(@Nullable Double significantDelayRatio) {
        this.m_significantDelayRatio = significantDelayRatio;
    }

    /**
     * Store data necessary to create a new instance of this class with the 
     * {@link #TGEventDelay(android.os.Parcel) TGEventDelay(Parcel)} constructor.
     *
     * @param dest A Parcel into which the state of this instance is to be stored
     * @param flags Flags indicating how this instance is to be parcelled. See 
     * Parcelable#PARCELABLE_WRITE_RETURN_VALUE for more information on available flags.
     */
    @Override
    public void writeToParcel(@NotNull Parcel dest, int flags) {

        // The capacity hint matches the thirteen keys, though two may be left out below.
        Bundle bundleOut = new Bundle(13);

        bundleOut.putInt(POSITIVE_DIRECTION_DELAY_SECONDS_KEY, this.m_positiveDirectionDelaySeconds);
        bundleOut.putInt(POSITIVE_DIRECTION_DELAY_COUNT_KEY, this.m_positiveDirectionDelayCount);
        bundleOut.putInt(NEGATIVE_DIRECTION_DELAY_SECONDS_KEY, this.m_negativeDirectionDelaySeconds);
        bundleOut.putInt(NEGATIVE_DIRECTION_DELAY_COUNT_KEY, this.m_negativeDirectionDelayCount);
        bundleOut.putString(SITUATION_IDENTIFIER_KEY, this.m_situationIdentifier);
        bundleOut.putInt(EITHER_DIRECTION_DELAY_COUNT_KEY, this.m_eitherDirectionDelayCount);
        bundleOut.putInt(EITHER_DIRECTION_POLL_COUNT_KEY, this.m_eitherDirectionPollCount);
        bundleOut.putInt(POSITIVE_DIRECTION_POLL_COUNT_KEY, this.m_positiveDirectionPollCount);
        bundleOut.putInt(NEGATIVE_DIRECTION_POLL_COUNT_KEY, this.m_negativeDirectionPollCount);

        // The key is left out when the date is null, which the reader turns back into null.
        if (this.m_lastAttemptedPollDate != null) {
            bundleOut.putLong(LAST_ATTEMPTED_POLL_DATE_KEY, this.m_lastAttemptedPollDate.getTime());
        }

        // Always written. The reader replaces values at or before the epoch with the current time.
        bundleOut.putLong(CREATED_DATE_KEY, this.m_createdDate.getTime());
        bundleOut.putBoolean(WAS_RECENTLY_POLLED_KEY, this.m_wasRecentlyPolled);

        // The key is left out when the ratio is null, so the reader keeps it null rather than 0.0.
        if (this.m_significantDelayRatio != null) {
            bundleOut.putDouble(SIGNIFICANT_DELAY_RATIO_KEY, this.m_significantDelayRatio);
        }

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
    public static final Parcelable.Creator<TGEventDelay> CREATOR = new Parcelable.Creator<TGEventDelay>() {
        /**
         * Recreates an instance of {@code TGEventDelay} based on serialized data stored in a Parcel.
         *
         * @param source A Parcel object containing data necessary to reconstruct an instance of
         * {@code TGEventDelay} by passing it to the {@link #TGEventDelay(android.os.Parcel) TGEventDelay(Parcel)}
         * constructor.
         *
         * @return A reassembled instance of {@code TGEventDelay} if the specified Parcel contains
         * valid serialized data.
         */
        @Override
        public TGEventDelay createFromParcel(@NotNull Parcel source) {
            return new TGEventDelay(source);
        }

        /**
         * Creates an array of {@code TGEventDelay} instances.
         *
         * @param size The size of the array to be instantiated.
         *
         * @return An array of {@code TGEventDelay} instances.
         */
        @Override
        public TGEventDelay[] newArray(int size) {
            return new TGEventDelay[size];
        }
    };
}
