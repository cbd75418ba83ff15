/*
 * Models one leg of a trip: the path from a start waypoint to an end waypoint as an ordered list
 * of steps, plus distance, duration and optional time texts. A leg is built from a parsed Google
 * leg, from the default constructor plus setters, or from a Parcel. The Parcel route uses a
 * ten-entry Bundle whose keys the writer and reader share. Bounds are derived on request from step
 * coordinates, falling back to bounds stored by setBounds. copy() produces a separate leg by
 * copying waypoints and steps through their own copy methods.
 */
package crc.usertripskit.models;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import crc.apikit.json.TGLatLngRect;
import crc.usertripskit.models.json.GoogleDuration;
import crc.usertripskit.models.json.GoogleTime;
import crc.usertripskit.models.json.GoogleTripLeg;
import crc.usertripskit.models.json.GoogleTripStep;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A portion of a Trip. Like legs of a directions request, they consist of all the steps needed to go from point A to point B.
 */
public class TripLeg implements Parcelable {

    /**
     * Lets Android rebuild legs, including lists of them nested in other parcels, through the
     * private Parcel constructor.
     */
    public static final Creator<TripLeg> CREATOR = new Creator<TripLeg>() {
        @Override
        public TripLeg createFromParcel(@NotNull Parcel in) {
            return new TripLeg(in);
        }

        @Override
        public TripLeg[] newArray(int size) {
            return new TripLeg[size];
        }
    };

    /**
     * Bundle keys used by both writeToParcel and the Parcel constructor, so both sides must use
     * the same names.
     */
    private static final String LEG_SEQUENCE_KEY = "legSequence";
    private static final String START_WAYPOINT_KEY = "startWayPoint";
    private static final String END_WAYPOINT_KEY = "endWayPoint";
    private static final String DISTANCE_METERS_KEY = "distanceMeters";
    private static final String DURATION_SECONDS_KEY = "durationSeconds";
    private static final String STEPS_KEY = "steps";
    private static final String BOUNDS_KEY = "bounds";
    private static final String DEPARTURE_TIME_KEY = "departure_time";
    private static final String ARRIVAL_TIME_KEY = "arrival_time";
    private static final String DURATION_STRING_KEY = "duration";

    /**
     * Null on a default-constructed leg until setTripSteps is called, so readers such as getBounds
     * check for null.
     */
    @Nullable
    private ArrayList<TripStep> m_steps;
    /**
     * Start and end waypoints start as empty Waypoint objects, so a default-constructed leg
     * returns non-null waypoints.
     */
    @NotNull
    private Waypoint m_startWayPoint = new Waypoint();
    /**
     * Set only by setBounds, copy or a Parcel. getBounds uses it only when no step has
     * coordinates.
     */
    @Nullable
    private LatLngBounds m_tripLegBounds;
    /**
     * Leg length in meters and duration in whole seconds, both 0 until set.
     */
    private double m_distanceMeters;
    private long m_durationSeconds;
    /**
     * Position of the leg in its trip, taken from the index passed to the Google constructor or
     * from setLegSequence.
     */
    private int m_legSequence;
    @NotNull
    private Waypoint m_endWayPoint = new Waypoint();
    @Nullable
    private String m_departureTime;
    @Nullable
    private String m_arrivalTime;
    @Nullable
    private String m_durationString;

    public TripLeg() {
    }

    /**
     * Missing primitive keys fall back to 0. Object fields are taken as stored, so null bounds,
     * steps or time texts stay null.
     */
    private TripLeg(@NotNull Parcel in) {
        Bundle b = in.readBundle(TripLeg.class.getClassLoader());
        m_legSequence = b.getInt(LEG_SEQUENCE_KEY, 0);
        m_startWayPoint = b.getParcelable(START_WAYPOINT_KEY);
        m_endWayPoint = b.getParcelable(END_WAYPOINT_KEY);
        m_distanceMeters = b.getDouble(DISTANCE_METERS_KEY, 0);
        m_durationSeconds = b.getLong(DURATION_SECONDS_KEY, 0);
        m_tripLegBounds = b.getParcelable(BOUNDS_KEY);
        m_steps = b.getParcelableArrayList(STEPS_KEY);
        m_departureTime = b.getString(DEPARTURE_TIME_KEY);
        m_arrivalTime = b.getString(ARRIVAL_TIME_KEY);
        m_durationString = b.getString(DURATION_STRING_KEY);
    }

    /**
     * Creates a Trip Leg based on the given {@link crc.usertripskit.models.json.GoogleTripLeg}.
     *
     * @param googleTripLeg The Google Trip Leg to interpret.
     * @param index The position of this Trip Leg within the Trip.
     */
    public TripLeg(@NotNull GoogleTripLeg googleTripLeg, int index) {
        this.m_legSequence = index;
        // Both waypoints are built from the Google leg's location and address.
        m_startWayPoint = new Waypoint(googleTripLeg.getStartLocation(), googleTripLeg.getStartAddress(), true);
        m_endWayPoint = new Waypoint(googleTripLeg.getEndLocation(), googleTripLeg.getEndAddress(), true);
        ArrayList<GoogleTripStep> googleTripSteps = googleTripLeg.getSteps();
        m_steps = new ArrayList<>(googleTripSteps.size());
        // Each step receives its position within the leg as its index, following the order of the
        // Google steps.
        for (int i = 0; i<googleTripSteps.size(); i++) {
            GoogleTripStep currentTripStep = googleTripSteps.get(i);
            TripStep currentStep = new TripStep(currentTripStep, i);
            m_steps.add(currentStep);
        }
        // Duration is optional: without it, durationSeconds stays 0 and the duration text stays
        // null. The cast drops any fraction, so 125.0 becomes 125.
        GoogleDuration duration = googleTripLeg.getDuration();
        if (duration!=null) {
            m_durationSeconds = (long) duration.getValue();
            m_durationString = duration.getText();
        }
        // Unlike the duration and times, the distance is read without a null check, so the Google
        // leg must carry one.
        m_distanceMeters = googleTripLeg.getDistance().getValue();
        GoogleTime departureTime = googleTripLeg.getDepartureTime();
        // Departure and arrival texts are copied only when present; TripDirections shows empty
        // text when they are null.
        if (departureTime!=null) {
            m_departureTime = departureTime.getText();
        }
        GoogleTime arrivalTime = googleTripLeg.getArrivalTime();
        if (arrivalTime!=null) {
            m_arrivalTime = arrivalTime.getText();
        }
    }

    /**
     * @return the Leg position within the {@link Trip Trip}.
     */
    public int getLegSequence() {
        return m_legSequence;
    }

    public void setLegSequence(int legSequence) {
        this.m_legSequence = legSequence;
    }

    /**
     * @return the leg's start waypoint.
     */
    @NotNull
    public Waypoint getStartWayPoint() {
        return m_startWayPoint;
    }

    public void setStartWayPoint(Waypoint startWayPoint) {
        this.m_startWayPoint = startWayPoint;
    }

    /**
     * @return the leg's end waypoint.
     */
    @NotNull
    public Waypoint getEndWayPoint() {
        return m_endWayPoint;
    }

    public void setEndWayPoint(Waypoint endWayPoint) {
        this.m_endWayPoint = endWayPoint;
    }

    /**
     * @return the leg's length in meters.
     */
    public double getDistanceMeters() {
        return m_distanceMeters;
    }

    public void setDistanceMeters(double distanceMeters) {
        this.m_distanceMeters = distanceMeters;
    }

    /**
     * @return the leg's duration in seconds.
     */
    public long getDurationSeconds() {
        return m_durationSeconds;
    }

    public void setDurationSeconds(long durationSeconds) {
        this.m_durationSeconds = durationSeconds;
    }

    /**
     * @return the steps that compose this leg.
     */
    @Nullable
    @JsonProperty(value = "steps")
    public ArrayList<TripStep> getTripSteps() {
        return m_steps;
    }

    public void setTripSteps(ArrayList<TripStep> steps) {
        this.m_steps = steps;
    }

    /**
     * @return the geographical bounds of this leg, computed from the coordinates of its steps.
     */
    @NotNull
    public TGLatLngRect getBounds() {
        // Recomputed on every call from all coordinates of all steps, so later changes to the
        // steps are reflected. LatLngBounds.Builder.build() throws when nothing was included, and
        // the hasCoordinates flag prevents that call in that case.
        LatLngBounds.Builder builder = LatLngBounds.builder();
        boolean hasCoordinates = false;
        if (m_steps!=null) {
            for (TripStep step: m_steps) {
                if (step.getCoordinates()!=null) {
                    for (LatLng coordinate: step.getCoordinates()) {
                        builder.include(coordinate);
                        hasCoordinates = true;
                    }
                }
            }
        }
        // Without step coordinates, the bounds given to setBounds stand, else an empty rect.
        LatLngBounds tripLegBounds = hasCoordinates ? builder.build() : m_tripLegBounds;
        TGLatLngRect latLngRect = tripLegBounds != null ? new TGLatLngRect(tripLegBounds) : new TGLatLngRect();
        return latLngRect;
    }

    public void setBounds(@NotNull TGLatLngRect bounds) {
        // Stored as LatLngBounds. getBounds returns it only while no step has coordinates.
        this.m_tripLegBounds = bounds.asLatLngBounds();
    }

    /**
     * @return the localized departure time text, or null if none was given.
     */
    @JsonIgnore
    @Nullable
    public String getDepartureTime() {
        return m_departureTime;
    }

    /**
     * @return the localized arrival time text, or null if none was given.
     */
    @JsonIgnore
    @Nullable
    public String getArrivalTime() {
        return m_arrivalTime;
    }

    /**
     * @return the localized duration text of this {@link TripLeg}.
     */
    @JsonIgnore
    @Nullable
    public String getDurationString() {
        return m_durationString;
    }

    /**
     * @see Parcelable#describeContents()
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * @see Parcelable#writeToParcel(Parcel, int)
     */
    @Override
    public void writeToParcel(@NotNull Parcel parcel, int i) {
        // A capacity of ten matches the ten keys written below.
        Bundle b = new Bundle(10);
        b.putInt(LEG_SEQUENCE_KEY, m_legSequence);
        // Waypoints, bounds and steps are written as nested parcelables and read back with the
        // class loader passed in the Parcel constructor.
        b.putParcelable(START_WAYPOINT_KEY, m_startWayPoint);
        b.putParcelable(END_WAYPOINT_KEY, m_endWayPoint);
        b.putDouble(DISTANCE_METERS_KEY, m_distanceMeters);
        b.putLong(DURATION_SECONDS_KEY, m_durationSeconds);
        b.putParcelable(BOUNDS_KEY, m_tripLegBounds);
        b.putParcelableArrayList(STEPS_KEY, m_steps);
        b.putString(DEPARTURE_TIME_KEY, m_departureTime);
        b.putString(ARRIVAL_TIME_KEY, m_arrivalTime);
        b.putString(DURATION_STRING_KEY, m_durationString);
        parcel.writeBundle(b);
    }

    /**
     * Makes a deep copy of the trip leg object.
     *
     * @return The deep copied trip leg object.
     */
    @NotNull
    public TripLeg copy() {
        // Starts from a default leg and then replaces each field.
        TripLeg tripLeg = new TripLeg();
        tripLeg.m_legSequence = this.m_legSequence;
        // Waypoints and each step are copied through their own copy methods, so editing the copy's
        // waypoints or steps leaves this leg unchanged.
        tripLeg.m_startWayPoint = this.m_startWayPoint.copy();
        tripLeg.m_endWayPoint = this.m_endWayPoint.copy();

        // A null step list stays null in the copy rather than becoming an empty list.
        if (this.m_steps != null) {
            ArrayList<TripStep> steps = new ArrayList<>(this.m_steps.size());
            for (TripStep step: this.m_steps) {
                steps.add(step.copy());
            }
            tripLeg.m_steps = steps;
        }

        if (this.m_tripLegBounds != null) {
            // The bounds object is rebuilt from its two corners, while the LatLng corners
            // themselves are shared.
            tripLeg.m_tripLegBounds = new LatLngBounds(this.m_tripLegBounds.southwest, this.m_tripLegBounds.northeast);
        }

        tripLeg.m_distanceMeters = this.m_distanceMeters;
        tripLeg.m_durationSeconds = this.m_durationSeconds;
        // Strings are immutable, so sharing them is enough for a deep copy.
        tripLeg.m_departureTime = this.m_departureTime;
        tripLeg.m_arrivalTime = this.m_arrivalTime;
        tripLeg.m_durationString = this.m_durationString;

        return tripLeg;
    }
}
