/*
 * Aggregates one transit ride: the stops and times at boarding and leaving, the headsign, headway
 * and stop count, and the GoogleTransitLine. The nested values are themselves Parcelables, so
 * writeToParcel stores them in a Bundle with putParcelable, and the private Parcel constructor
 * reads them back with getParcelable, which rebuilds each one through that class's CREATOR. copy()
 * goes beyond field assignment by calling copy() on every nested object, so edits to a copy's
 * stops, times or line leave the original unchanged.
 */
package crc.usertripskit.models.json;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.jetbrains.annotations.NotNull;

@SuppressWarnings({"unused", "CanBeFinal"})
public class GoogleTransitDetails implements Parcelable {
    public static final Creator<GoogleTransitDetails> CREATOR = new Creator<GoogleTransitDetails>() {
        @Override
        public GoogleTransitDetails createFromParcel(@NotNull Parcel in) {
            return new GoogleTransitDetails(in);
        }

        @Override
        public GoogleTransitDetails[] newArray(int size) {
            return new GoogleTransitDetails[size];
        }
    };

    // Every object field starts as an empty instance, so a freshly built object, or one filled by
    // Jackson from JSON that lacks a key, still returns a non-null value from that getter.
    @NotNull
    private GoogleTransitStop m_arrivalStop = new GoogleTransitStop();
    @NotNull
    private GoogleTransitStop m_departureStop = new GoogleTransitStop();
    @NotNull
    private GoogleTime m_arrivalTime = new GoogleTime();
    @NotNull
    private GoogleTime m_departureTime = new GoogleTime();
    @NotNull
    private String m_headsign = "";
    private double m_headway = 0;
    private double m_numStops = 0;
    @NotNull
    private GoogleTransitLine m_line = new GoogleTransitLine();

    public GoogleTransitDetails() {
    }

    private GoogleTransitDetails(@NotNull Parcel in) {
        // This class's loader is handed to the Bundle so that it can resolve GoogleTransitStop,
        // GoogleTime and GoogleTransitLine while unmarshalling the nested Parcelables.
        Bundle bundle = in.readBundle(GoogleTransitDetails.class.getClassLoader());

        // Unlike the string and number reads below, getParcelable takes no default argument, so a
        // key absent from the Bundle leaves the field null.
        m_arrivalStop = bundle.getParcelable("arrival_stop");
        m_departureStop = bundle.getParcelable("departure_stop");
        m_arrivalTime = bundle.getParcelable("arrival_time");
        m_departureTime = bundle.getParcelable("departure_time");
        m_headsign = bundle.getString("headsign", "");
        m_headway = bundle.getDouble("headway", 0);
        m_numStops = bundle.getDouble("num_stops", 0);
        m_line = bundle.getParcelable("line");
    }

    // The annotation gives this property the JSON name arrival_stop, and Jackson applies that name
    // to the paired setter as well.
    @JsonProperty("arrival_stop")
    public GoogleTransitStop getArrivalStop() {
        return m_arrivalStop;
    }

    public void setArrivalStop(@NotNull GoogleTransitStop arrivalStop) {
        m_arrivalStop = arrivalStop;
    }

    @JsonProperty("departure_stop")
    public GoogleTransitStop getDepartureStop() {
        return m_departureStop;
    }

    public void setDepartureStop(@NotNull GoogleTransitStop departureStop) {
        m_departureStop = departureStop;
    }

    @JsonProperty("arrival_time")
    public GoogleTime getArrivalTime() {
        return m_arrivalTime;
    }

    public void setArrivalTime(@NotNull GoogleTime arrivalTime) {
        m_arrivalTime = arrivalTime;
    }

    @JsonProperty("departure_time")
    public GoogleTime getDepartureTime() {
        return m_departureTime;
    }

    public void setDepartureTime(@NotNull GoogleTime departureTime) {
        m_departureTime = departureTime;
    }

    @NotNull
    public String getHeadsign() {
        return m_headsign;
    }

    public void setHeadsign(@NotNull String headsign) {
        m_headsign = headsign;
    }

    public double getHeadway() {
        return m_headway;
    }

    public void setHeadway(double headway) {
        m_headway = headway;
    }

    @JsonProperty("num_stops")
    public double getNumStops() {
        return m_numStops;
    }

    public void setNumStops(double numStops) {
        m_numStops = numStops;
    }

    @NotNull
    public GoogleTransitLine getLine() {
        return m_line;
    }

    public void setLine(@NotNull GoogleTransitLine line) {
        m_line = line;
    }

    @NotNull
    @SuppressWarnings("WeakerAccess")
    public GoogleTransitDetails copy() {
        GoogleTransitDetails copy = new GoogleTransitDetails();
        copy.m_arrivalStop = m_arrivalStop.copy();
        copy.m_departureStop = m_departureStop.copy();
        copy.m_arrivalTime = m_arrivalTime.copy();
        copy.m_departureTime = m_departureTime.copy();
        // Strings are immutable and doubles are primitive, so plain assignment is enough for these
        // three fields.
        copy.m_headsign = m_headsign;
        copy.m_headway = m_headway;
        copy.m_numStops = m_numStops;
        copy.m_line = m_line.copy();

        return copy;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NotNull Parcel dest, int flags) {
        // The Bundle holds eight entries: five nested Parcelables, one string and two doubles,
        // matching the eight keys the Parcel constructor reads.
        Bundle bundle = new Bundle(8);
        bundle.putParcelable("arrival_stop", m_arrivalStop);
        bundle.putParcelable("departure_stop", m_departureStop);
        bundle.putParcelable("arrival_time", m_arrivalTime);
        bundle.putParcelable("departure_time", m_departureTime);
        bundle.putString("headsign", m_headsign);
        bundle.putDouble("headway", m_headway);
        bundle.putDouble("num_stops", m_numStops);
        bundle.putParcelable("line", m_line);

        dest.writeBundle(bundle);
    }
}
