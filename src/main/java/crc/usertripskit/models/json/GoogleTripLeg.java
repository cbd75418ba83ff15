/*
 * Models one leg of a route: its ordered steps, distance, start and end locations and addresses,
 * and optional durations and times, bound from JSON by Jackson and moved between Android
 * components as a Parcelable. writeToParcel puts every field except via_waypoint into a Bundle,
 * and the private Parcel constructor reads the same ten keys back, rebuilding the steps, distance,
 * durations, times and locations through their own CREATORs. The two durations and two times stay
 * null until they are set. The other fields start as empty objects or strings.
 */
package crc.usertripskit.models.json;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings({"unused", "CanBeFinal"})
public class GoogleTripLeg implements Parcelable {
    public static final Creator<GoogleTripLeg> CREATOR = new Creator<GoogleTripLeg>() {
        @Override
        public GoogleTripLeg createFromParcel(@NotNull Parcel in) {
            return new GoogleTripLeg(in);
        }

        @Override
        public GoogleTripLeg[] newArray(int size) {
            return new GoogleTripLeg[size];
        }
    };

    @NotNull
    private ArrayList<GoogleTripStep> m_steps = new ArrayList<>();
    @NotNull
    private GoogleDistance m_distance = new GoogleDistance();
    @NotNull
    private GoogleLocation m_startLocation = new GoogleLocation();
    @NotNull
    private GoogleLocation m_endLocation = new GoogleLocation();
    @NotNull
    private String m_startAddress = "";
    @NotNull
    private String m_endAddress = "";
    // These four fields stay null until a setter or Jackson assigns them, so callers of their
    // getters must handle null.
    @Nullable
    private GoogleDuration m_duration;
    @Nullable
    private GoogleDuration m_durationInTraffic;
    @Nullable
    private GoogleTime m_arrivalTime;
    @Nullable
    private GoogleTime m_departureTime;
    // Jackson skips this field in both directions, so a via_waypoint key in the JSON is accepted
    // and dropped. writeToParcel also leaves it out, so its value is lost when the leg is
    // parcelled.
    @JsonIgnore
    public Object via_waypoint;

    public GoogleTripLeg() {
    }

    private GoogleTripLeg(@NotNull Parcel in) {
        // The loader lets the Bundle resolve GoogleTripStep, GoogleDistance, GoogleDuration,
        // GoogleTime and GoogleLocation while unmarshalling.
        Bundle bundle = in.readBundle(GoogleTripLeg.class.getClassLoader());

        // getParcelableArrayList and getParcelable take no default, so any absent key leaves its
        // field null, and a null duration or time written by writeToParcel comes back null.
        m_steps = bundle.getParcelableArrayList("steps");
        m_distance = bundle.getParcelable("distance");
        m_duration = bundle.getParcelable("duration");
        m_durationInTraffic = bundle.getParcelable("duration_in_traffic");
        m_arrivalTime = bundle.getParcelable("arrival_time");
        m_departureTime = bundle.getParcelable("departure_time");
        m_startLocation = bundle.getParcelable("start_location");
        m_endLocation = bundle.getParcelable("end_location");
        // Only the two address strings have a fallback, so they come back as "" when their keys
        // are missing.
        m_startAddress = bundle.getString("start_address", "");
        m_endAddress = bundle.getString("end_address", "");
    }

    @NotNull
    public ArrayList<GoogleTripStep> getSteps() {
        return m_steps;
    }

    public void setSteps(@NotNull ArrayList<GoogleTripStep> steps) {
        m_steps = steps;
    }

    @NotNull
    public GoogleDistance getDistance() {
        return m_distance;
    }

    public void setDistance(@NotNull GoogleDistance distance) {
        m_distance = distance;
    }

    @Nullable
    public GoogleDuration getDuration() {
        return m_duration;
    }

    public void setDuration(@NotNull GoogleDuration duration) {
        m_duration = duration;
    }

    @JsonProperty("duration_in_traffic")
    @Nullable
    public GoogleDuration getDurationInTraffic() {
        return m_durationInTraffic;
    }

    public void setDurationInTraffic(@Nullable GoogleDuration durationInTraffic) {
        m_durationInTraffic = durationInTraffic;
    }

    @JsonProperty("arrival_time")
    @Nullable
    public GoogleTime getArrivalTime() {
        return m_arrivalTime;
    }

    public void setArrivalTime(@Nullable GoogleTime arrivalTime) {
        m_arrivalTime = arrivalTime;
    }

    @JsonProperty("departure_time")
    @Nullable
    public GoogleTime getDepartureTime() {
        return m_departureTime;
    }

    public void setDepartureTime(@Nullable GoogleTime departureTime) {
        m_departureTime = departureTime;
    }

    @JsonProperty("start_location")
    @NotNull
    public GoogleLocation getStartLocation() {
        return m_startLocation;
    }

    public void setStartLocation(@NotNull GoogleLocation startLocation) {
        m_startLocation = startLocation;
    }

    @JsonProperty("end_location")
    @NotNull
    public GoogleLocation getEndLocation() {
        return m_endLocation;
    }

    public void setEndLocation(@NotNull GoogleLocation endLocation) {
        m_endLocation = endLocation;
    }

    @JsonProperty("start_address")
    @NotNull
    public String getStartAddress() {
        return m_startAddress;
    }

    public void setStartAddress(@NotNull String startAddress) {
        m_startAddress = startAddress;
    }

    @JsonProperty("end_address")
    @NotNull
    public String getEndAddress() {
        return m_endAddress;
    }

    public void setEndAddress(@NotNull String endAddress) {
        m_endAddress = endAddress;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NotNull Parcel dest, int flags) {
        // The Bundle gets ten entries, one for each key read in the Parcel constructor. Keys are
        // matched by name, so the order here need not follow the constructor's.
        Bundle bundle = new Bundle(10);
        bundle.putParcelableArrayList("steps", m_steps);
        bundle.putParcelable("distance", m_distance);
        // putParcelable accepts null, so a leg without a duration or times still parcels, with the
        // entry present but holding a null value.
        bundle.putParcelable("duration", m_duration);
        bundle.putParcelable("duration_in_traffic", m_durationInTraffic);
        bundle.putParcelable("arrival_time", m_arrivalTime);
        bundle.putParcelable("departure_time", m_departureTime);
        bundle.putParcelable("start_location", m_startLocation);
        bundle.putParcelable("end_location", m_endLocation);
        bundle.putString("start_address", m_startAddress);
        bundle.putString("end_address", m_endAddress);
        dest.writeBundle(bundle);
    }
}
