/*
 * Holds one step of a directions route, filled by Jackson from the Directions JSON and passed
 * between Android components as a Parcelable. Jackson binds each JSON key through a getter and
 * setter pair, either by an explicit @JsonProperty name or by the name derived from the getter. A
 * step can hold child steps of its own type under "steps", so both JSON binding and parceling
 * recurse through that list. writeToParcel stores every field in one Bundle under the JSON key
 * strings, and the private Parcel constructor reads them back by the same keys, so the two must
 * change together.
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

/**
 The Directions API returns the trip instructions within each trip leg, but Google seems to choose an
 inconsistent and inexpressible interval in which to return steps. Sometimes each trip leg contains
 multiple steps and other times each step contains multiple steps. The app's responsibility is to
 combine or divide the trip steps into a logical, consistent collection so that steps are
 presented to the user in a meaningful way.
 */
public class GoogleTripStep implements Parcelable
{
    // JSON Keys
    private static final String GOOGLE_DIRECTIONS_TRAVEL_MODE_KEY = "travel_mode";
    /**
     * These strings serve as Bundle keys in writeToParcel and the Parcel constructor as well as
     * JSON names, so renaming one changes the parcel layout too; the distance, duration and
     * polyline keys are used only for the Bundle, because Jackson derives those JSON names from
     * getDistance, getDuration and getPolyline.
     */
    private static final String GOOGLE_DIRECTIONS_HTML_INSTRUCTIONS_KEY = "html_instructions";
    private static final String GOOGLE_DIRECTIONS_DISTANCE_KEY = "distance";
    private static final String GOOGLE_DIRECTIONS_START_LOCATION_KEY = "start_location";
    private static final String GOOGLE_DIRECTIONS_END_LOCATION_KEY = "end_location";
    private static final String GOOGLE_DIRECTIONS_POLYLINE_KEY = "polyline";
    private static final String GOOGLE_DIRECTIONS_DURATION_KEY = "duration";
    private static final String GOOGLE_DIRECTIONS_STEPS_KEY = "steps";
    private static final String GOOGLE_DIRECTIONS_TRANSIT_DETAILS_KEY = "transit_details";

    // Fields
    @NotNull private String m_travelMode = "";
    @NotNull private String m_htmlInstructions = "";
    @NotNull private GoogleDistance m_distance = new GoogleDistance();
    @NotNull private GoogleDuration m_duration = new GoogleDuration();
    @NotNull private GoogleLocation m_startLocation = new GoogleLocation();
    @NotNull private GoogleLocation m_endLocation = new GoogleLocation();
    @NotNull private GooglePolyline m_polyline = new GooglePolyline();

    // Transit Fields (only valid when travel_mode == "TRANSIT")
    @Nullable private ArrayList<GoogleTripStep> m_transitSteps;
    @Nullable private GoogleTransitDetails m_transitDetails;


    public GoogleTripStep() {}


    // Accessors
    @JsonProperty(GOOGLE_DIRECTIONS_TRAVEL_MODE_KEY)
    @NotNull public String getTravelMode()
    {
        return m_travelMode;
    }
    public void setTravelMode(@NotNull String travelMode)
    {
        m_travelMode = travelMode;
    }


    /**
     * The explicit name is required because Jackson's default naming would turn
     * getHTMLInstructions into "htmlinstructions", which would not match the JSON key.
     */
    @JsonProperty(GOOGLE_DIRECTIONS_HTML_INSTRUCTIONS_KEY)
    @NotNull public String getHTMLInstructions()
    {
        return m_htmlInstructions;
    }
    public void setHTMLInstructions(@NotNull String HTMLInstructions)
    {
        m_htmlInstructions = HTMLInstructions;
    }


    @NotNull public GoogleDistance getDistance()
    {
        return m_distance;
    }
    public void setDistance(@NotNull GoogleDistance distance)
    {
        m_distance = distance;
    }

    @NotNull public GoogleDuration getDuration()
    {
        return m_duration;
    }
    public void setDuration(@NotNull GoogleDuration duration)
    {
        m_duration = duration;
    }

    @JsonProperty(GOOGLE_DIRECTIONS_START_LOCATION_KEY)
    @NotNull public GoogleLocation getStartLocation()
    {
        return m_startLocation;
    }
    public void setStartLocation(@NotNull GoogleLocation startLocation)
    {
        m_startLocation = startLocation;
    }

    @JsonProperty(GOOGLE_DIRECTIONS_END_LOCATION_KEY)
    @NotNull public GoogleLocation getEndLocation()
    {
        return m_endLocation;
    }
    public void setEndLocation(@NotNull GoogleLocation endLocation)
    {
        m_endLocation = endLocation;
    }

    @NotNull public GooglePolyline getPolyline()
    {
        return m_polyline;
    }
    public void setPolyline(@NotNull GooglePolyline polyline)
    {
        m_polyline = polyline;
    }

    @JsonProperty(GOOGLE_DIRECTIONS_STEPS_KEY)
    @Nullable public ArrayList<GoogleTripStep> getTransitSteps()
    {
        return m_transitSteps;
    }
    public void setTransitSteps(@Nullable ArrayList<GoogleTripStep> transitSteps)
    {
        m_transitSteps = transitSteps;
    }

    @JsonProperty(GOOGLE_DIRECTIONS_TRANSIT_DETAILS_KEY)
    @Nullable public GoogleTransitDetails getTransitDetails()
    {
        return m_transitDetails;
    }
    public void setTransitDetails(@Nullable GoogleTransitDetails transitDetails)
    {
        m_transitDetails = transitDetails;
    }


    /**
     * Marking the field ignored makes Jackson skip a "maneuver" key in the input instead of
     * binding it; the field is not written to the parcel either, so it is lost after unparceling.
     */
    @JsonIgnore public Object maneuver;


    // Parcelable methods
    public static final Creator<GoogleTripStep> CREATOR = new Creator<GoogleTripStep>() {

        @Override public GoogleTripStep createFromParcel(@NotNull Parcel source)
        {
            return new GoogleTripStep(source);
        }

        @Override public GoogleTripStep[] newArray(int size)
        {
            return new GoogleTripStep[size];
        }
    };

    /**
     * The class loader is passed so the Bundle can create the nested Parcelable types and the
     * child steps. Missing string entries fall back to "", while missing object entries come back
     * as null.
     */
    private GoogleTripStep(@NotNull Parcel source)
    {
        Bundle bundle = source.readBundle(GoogleTripStep.class.getClassLoader());
        m_travelMode = bundle.getString(GOOGLE_DIRECTIONS_TRAVEL_MODE_KEY, "");
        m_htmlInstructions = bundle.getString(GOOGLE_DIRECTIONS_HTML_INSTRUCTIONS_KEY, "");
        m_distance = bundle.getParcelable(GOOGLE_DIRECTIONS_DISTANCE_KEY);
        m_duration = bundle.getParcelable(GOOGLE_DIRECTIONS_DURATION_KEY);
        m_startLocation = bundle.getParcelable(GOOGLE_DIRECTIONS_START_LOCATION_KEY);
        m_endLocation = bundle.getParcelable(GOOGLE_DIRECTIONS_END_LOCATION_KEY);
        m_polyline = bundle.getParcelable(GOOGLE_DIRECTIONS_POLYLINE_KEY);
        // Each child step is rebuilt through CREATOR and so through this same constructor, one
        // nesting level at a time.
        m_transitSteps = bundle.getParcelableArrayList(GOOGLE_DIRECTIONS_STEPS_KEY);
        m_transitDetails = bundle.getParcelable(GOOGLE_DIRECTIONS_TRANSIT_DETAILS_KEY);
    }

    @Override public int describeContents()
    {
        return 0;
    }

    @Override public void writeToParcel(@NotNull Parcel dest, int flags)
    {
        // The initial capacity of 9 matches the nine entries put below.
        Bundle bundle = new Bundle(9);
        bundle.putString(GOOGLE_DIRECTIONS_TRAVEL_MODE_KEY, m_travelMode);
        bundle.putString(GOOGLE_DIRECTIONS_HTML_INSTRUCTIONS_KEY, m_htmlInstructions);
        bundle.putParcelable(GOOGLE_DIRECTIONS_DISTANCE_KEY, m_distance);
        bundle.putParcelable(GOOGLE_DIRECTIONS_DURATION_KEY, m_duration);
        bundle.putParcelable(GOOGLE_DIRECTIONS_START_LOCATION_KEY, m_startLocation);
        bundle.putParcelable(GOOGLE_DIRECTIONS_END_LOCATION_KEY, m_endLocation);
        bundle.putParcelable(GOOGLE_DIRECTIONS_POLYLINE_KEY, m_polyline);
        // A null list is stored as null, and the constructor reads it back as null.
        bundle.putParcelableArrayList(GOOGLE_DIRECTIONS_STEPS_KEY, m_transitSteps);
        bundle.putParcelable(GOOGLE_DIRECTIONS_TRANSIT_DETAILS_KEY, m_transitDetails);
        dest.writeBundle(bundle);
    }
}
