/*
 * Holds one step of a trip: its instructions, distance and duration as numbers and as display
 * text, the path coordinates, a bounding box and optional transit details. A step is either built
 * empty and filled through setters, or built from a Google directions step, which decodes the
 * encoded polyline into coordinates and sizes the bounds from the step's start and end locations
 * only. For passing between Android components, writeToParcel puts nine fields into one Bundle
 * under fixed keys and the private Parcel constructor reads them back by the same keys. copy()
 * gives a new step with its own coordinate objects, bounds and transit details.
 */
package crc.usertripskit.models;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.maps.android.PolyUtil;

import crc.apikit.json.TGLatLngRect;
import crc.apikit.json.TGLineString;
import crc.usertripskit.models.json.GoogleTransitDetails;
import crc.usertripskit.models.json.GoogleTripStep;
import crc.usertripskit.models.json.TGRouteSegment;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TripStep implements Parcelable
{
    /**
     * Bundle keys shared by writeToParcel and the Parcel constructor; renaming one in only one
     * place makes the read fall back to its default or null.
     */
    private static final String LOCALIZED_DURATION_KEY = "localizedDuration";
    private static final String DURATION_SECONDS_KEY = "durationSeconds";
    private static final String LOCALIZED_DISTANCE_KEY = "localizedDistance";
    private static final String DISTANCE_METERS_KEY = "distanceMeters";
    private static final String INSTRUCTIONS_KEY = "instructions";
    private static final String STEP_SEQUENCE_KEY = "stepSequence";
    private static final String BOUNDS_KEY = "bounds";
    private static final String COORDINATES_KEY = "coordinates";
    private static final String TRANSIT_DETAILS_KEY = "transit_details";
    /**
     * Position of this step within the trip, taken from the step number passed to the Google
     * constructor or from setStepSequence.
     */
    private int m_stepSequence;
    private double m_distanceMeters;
    private long m_durationSeconds;

    @Nullable
    private TGRouteSegment m_routeSegment;

    @NotNull
    private String m_instructions = "";

    @NotNull
    private String m_localizedDistance = "";

    @NotNull
    private String m_localizedDuration = "";

    @NotNull
    private ArrayList<LatLng> m_coordinates = new ArrayList<>();

    // This may be null
    @Nullable
    private LatLngBounds m_tripStepBounds;

    /**
     * Set only when the Google step carried transit details, or when restored from a parcel or
     * copied from a step that had them.
     */
    @Nullable
    private TransitDetails m_transitDetails;

    public TripStep()
    {

    }

    //region UserCrated Getters and Setters

    /**
     * Returns the sequence number of the step in relation to the trip.
     */
    public int getStepSequence()
    {
        return m_stepSequence;
    }

    public void setStepSequence(int stepSequence)
    {
        m_stepSequence = stepSequence;
    }


    @NotNull
    public String getInstructions()
    {
        return m_instructions;
    }

    public void setInstructions(String instructions)
    {
        m_instructions = instructions;
    }

    public double getDistanceMeters()
    {
        return m_distanceMeters;
    }

    public void setDistanceMeters(double distanceMeters)
    {
        m_distanceMeters = distanceMeters;
    }

    @NotNull
    public String getLocalizedDistance()
    {
        return m_localizedDistance;
    }

    public void setLocalizedDistance(String localizedDistance)
    {
        m_localizedDistance = localizedDistance;
    }

    public long getDurationSeconds()
    {
        return m_durationSeconds;
    }

    public void setDurationSeconds(long durationSeconds)
    {
        m_durationSeconds = durationSeconds;
    }

    @NotNull
    public String getLocalizedDuration()
    {
        return m_localizedDuration;
    }

    public void setLocalizedDuration(String localizedDuration)
    {
        m_localizedDuration = localizedDuration;
    }

    @Nullable
    public TGRouteSegment getRouteSegment()
    {
        return m_routeSegment;
    }

    public void setRouteSegment(@Nullable TGRouteSegment routeSegment)
    {
        m_routeSegment = routeSegment;
    }


    /**
     * Wraps the current coordinate list in a new TGLineString on every call.
     */
    @Nullable
    public TGLineString getLineString()
    {
       return new TGLineString(m_coordinates);
    }

    public void setLineString(TGLineString lineString)
    {
        // Replaces the whole coordinate list with the line string's points rather than merging
        // them.
        m_coordinates = lineString.asLatLngArray();
    }

    @Nullable
    TGLatLngRect getBounds()
    {
        // Converts the stored LatLngBounds into a new TGLatLngRect on each call, or returns null
        // when no bounds are set.
        TGLatLngRect bounds = null;
        if(m_tripStepBounds != null)
        {
            bounds = new TGLatLngRect(m_tripStepBounds);
        }

        return bounds;
    }

    public void setBounds(TGLatLngRect bounds)
    {
        // A null rect clears the bounds instead of being converted.
        m_tripStepBounds = bounds != null ? bounds.asLatLngBounds() : null;
    }

    /**
     * Returns the coordinates associated with this trip step.
     *
     * @return Returns the coordinates associated with this trip step.
     */
    @JsonIgnore
    @NotNull
    public ArrayList<LatLng> getCoordinates()
    {
        // Returns the live list, so a caller that changes it changes this step's path too.
        return m_coordinates;
    }

    @JsonIgnore
    @Nullable
    public TransitDetails getTransitDetails()
    {
        return m_transitDetails;
    }

    //endregion

    public TripStep(@NotNull GoogleTripStep tripStep, int stepNumber)
    {
        m_stepSequence = stepNumber;
        m_instructions = tripStep.getHTMLInstructions();
        // The Google duration value is cast to long, and the distance value is stored as meters.
        m_durationSeconds = (long) tripStep.getDuration().getValue();
        m_localizedDuration = tripStep.getDuration().getText();
        m_distanceMeters = tripStep.getDistance().getValue();
        m_localizedDistance = tripStep.getDistance().getText();

        LatLng stepStartLocation = tripStep.getStartLocation().asLatLng();
        LatLng stepEndLocation = tripStep.getEndLocation().asLatLng();

        String googleEncodedPolyline = tripStep.getPolyline().getPoints();
        // Decodes Google's encoded polyline into the point list for this step; the cast expects
        // the decoder to hand back an ArrayList.
        m_coordinates = (ArrayList<LatLng>)PolyUtil.decode(googleEncodedPolyline);

        // Only the start and end locations go into the box, so points of the polyline between them
        // are not included; start (0,0) and end (1,1) always give the box (0,0)-(1,1).
        LatLngBounds.Builder builder = LatLngBounds.builder();
        builder.include(stepStartLocation);
        builder.include(stepEndLocation);
        m_tripStepBounds = builder.build();

        GoogleTransitDetails details = tripStep.getTransitDetails();
        // Steps without transit details leave m_transitDetails null.
        if(details != null)
        {
            m_transitDetails = new TransitDetails(details);
        }
    }

    //region Parcelable
    private TripStep(@NotNull Parcel in)
    {
        // The TripStep class loader lets the Bundle unmarshal the nested LatLng, LatLngBounds and
        // TransitDetails parcelables; missing strings read as "", missing numbers as 0, missing
        // list and parcelables as null.
        Bundle data = in.readBundle(TripStep.class.getClassLoader());
        m_stepSequence = data.getInt(STEP_SEQUENCE_KEY, 0);
        m_instructions = data.getString(INSTRUCTIONS_KEY, "");
        m_distanceMeters = data.getDouble(DISTANCE_METERS_KEY);
        m_localizedDistance = data.getString(LOCALIZED_DISTANCE_KEY, "");
        m_durationSeconds = data.getLong(DURATION_SECONDS_KEY);
        m_localizedDuration = data.getString(LOCALIZED_DURATION_KEY, "");
        m_coordinates = data.getParcelableArrayList(COORDINATES_KEY);
        m_tripStepBounds = data.getParcelable(BOUNDS_KEY);
        m_transitDetails = data.getParcelable(TRANSIT_DETAILS_KEY);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(@NotNull Parcel dest, int flags)
    {
        // Capacity nine matches the nine keys written; m_routeSegment is not written, so a step
        // rebuilt from a parcel has no route segment.
        Bundle data = new Bundle(9);
        data.putInt(STEP_SEQUENCE_KEY, m_stepSequence);
        data.putString(INSTRUCTIONS_KEY, m_instructions);
        data.putDouble(DISTANCE_METERS_KEY, m_distanceMeters);
        data.putString(LOCALIZED_DISTANCE_KEY, m_localizedDistance);
        data.putLong(DURATION_SECONDS_KEY, m_durationSeconds);
        data.putString(LOCALIZED_DURATION_KEY, m_localizedDuration);
        data.putParcelableArrayList(COORDINATES_KEY, m_coordinates);
        data.putParcelable(BOUNDS_KEY, m_tripStepBounds);
        data.putParcelable(TRANSIT_DETAILS_KEY, m_transitDetails);
        dest.writeBundle(data);
    }

    @NotNull
    public TripStep copy()
    {
        // Strings are shared because they are immutable; each LatLng is rebuilt so the copy's path
        // is a separate list of separate points.
        TripStep copy = new TripStep();
        copy.m_stepSequence = m_stepSequence;
        copy.m_instructions = m_instructions;
        copy.m_distanceMeters = m_distanceMeters;
        copy.m_localizedDistance = m_localizedDistance;
        copy.m_durationSeconds = m_durationSeconds;
        copy.m_localizedDuration = m_localizedDuration;
        if(m_coordinates != null)
        {
            ArrayList<LatLng> coords = new ArrayList<>(m_coordinates.size());
            for(LatLng i : m_coordinates)
            {
                coords.add(new LatLng(i.latitude, i.longitude));
            }
            copy.m_coordinates = coords;
        }
        // Round-tripping through TGLatLngRect gives the copy its own LatLngBounds, and null bounds
        // stay null.
        copy.setBounds(getBounds());

        if(m_transitDetails != null)
        {
            // Transit details are copied through their own copy() so the two steps do not share
            // them.
            copy.m_transitDetails = m_transitDetails.copy();
        }
        return copy;
    }

    /**
     * Android calls createFromParcel to rebuild a step written by writeToParcel; newArray only
     * allocates an empty array.
     */
    public static final Parcelable.Creator<TripStep> CREATOR = new Parcelable.Creator<TripStep>()
    {
        @Override
        public TripStep createFromParcel(@NotNull Parcel in)
        {
            return new TripStep(in);
        }

        @Override
        public TripStep[] newArray(int size)
        {
            return new TripStep[size];
        }
    };

    //endregion
}
