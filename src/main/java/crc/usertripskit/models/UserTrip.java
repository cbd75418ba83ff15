package crc.usertripskit.models;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import crc.apikit.CrcLogger;
import crc.apikit.json.TGLatLngRect;
import crc.usertripskit.UserTripViewHelper;
import crc.usertripskit.models.json.GoogleRoute;
import crc.usertripskit.models.json.GoogleTripLeg;
import crc.usertripskit.models.json.GoogleUserTrip;
import crc.usertripskit.models.json.TGTripEmbeddedData;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class UserTrip implements Parcelable, Comparable<UserTrip>
{
    public UserTrip()
    {

    }

    public UserTrip(@Nullable String travelMode)
    {
        // A null travel mode becomes "" so the field keeps its not-null contract.
        m_travelMode = travelMode != null ? travelMode : "";
        m_tripId = 0;
        m_name = "";
    }

    //region Json Constants
    private static final String
    TRIP_ID_KEY = "id",
    USER_ORDINAL_KEY = "userOrdinal",
    TRIP_NAME_KEY = "name",
    DISTANCE_METERS_KEY = "distanceMeters",
    LOCALIZED_DISTANCE_KEY = "localizedDistance",
    DURATION_SECONDS_KEY = "durationSeconds",
    LOCALIZED_DURATION_KEY = "localizedDuration",
    LEGS_KEY = "legs",
    BOUNDS_KEY = "bounds",
    TRAVEL_MODE_KEY = "travelMode",
    EMBEDDED_KEY = "embedded",
    ALERT_SCHEDULE_KEY = "alertSchedule",
    COPYRIGHTS_KEY = "copyrights",
    WARNINGS_KEY = "warnings";

    /**
     * Tag passed to CrcLogger for every message logged by this class.
     */
    private static final String LOG_TAG = "UserTrip";
    //endregion

    private int m_tripId = 0;

    /**
     * The only field compareTo looks at when ordering trips.
     */
    private int m_userOrdinal = 0;

    @Nullable
    private String m_name;

    @Nullable
    private String m_localizedDuration;

    @Nullable
    private String m_localizedDistance;

    private long m_durationSeconds;

    private double m_distanceMeters;

    @Nullable
    private ArrayList<TripLeg> m_legs;

    // This is the bounding box for the WHOLE trip, not just for a single leg. This may be null.
    @Nullable
    private LatLngBounds m_tripBounds;

    /**
     * Starts as "" here, but the Parcel constructor falls back to "DRIVING" when the key is
     * absent.
     */
    @NotNull
    private String m_travelMode = "";

    /**
     * The user trip's alert schedule.
     */
    @Nullable
    private AlertSchedule m_alertSchedule;

    /**
     * Indicates whether or not the WHOLE trip has active alerts scheduled
     * @return Whether or not the user trip has active alerts scheduled.
     */
    public boolean hasAlerts()
    {
        // True only when a schedule exists and reports itself active; no schedule means no alerts.
        return m_alertSchedule != null && m_alertSchedule.getActive();
    }

    @NotNull
    public String getTravelMode()
    {
        return m_travelMode;
    }

    public void setTravelMode(@NotNull String travelMode)
    {
        m_travelMode = travelMode;
    }

    @Nullable
    private String m_copyrights;

    @Nullable
    private ArrayList<String> m_warnings;

    @Nullable
    private ArrayList<LatLng> m_path;

    //region UserCreated Getters and Setters
    /**
     * Indicates whether or not the trip has no trip id yet.
     * @return True if the trip id is 0, otherwise false
     */
    @JsonIgnore
    public boolean isNew()
    {
        // A trip id of 0 is read as new, which includes a trip restored from a parcel that lacked
        // the id key.
        return m_tripId == 0;
    }

    @JsonProperty(TRIP_ID_KEY)
    public int getTripId()
    {
        return m_tripId;
    }

    public void setTripId(int tripId)
    {
        m_tripId = tripId;
    }

    public int getUserOrdinal()
    {
        return m_userOrdinal;
    }

    public void setUserOrdinal(int userOrdinal)
    {
        m_userOrdinal = userOrdinal;
    }

    @Nullable
    public String getName()
    {
        return m_name;
    }

    public void setName(@NotNull String name)
    {
        m_name = name;
    }

    @JsonIgnore
    @Nullable
    public TGTripEmbeddedData getEmbedded()
    {
        // Builds a new wrapper on every call, even around a null alert schedule.
        return new TGTripEmbeddedData(m_alertSchedule);
    }

    @JsonProperty(EMBEDDED_KEY)
    public void setEmbedded(@Nullable TGTripEmbeddedData embedded)
    {
        // A null embedded object leaves the current alert schedule in place rather than clearing
        // it.
        if(embedded != null)
        {
            m_alertSchedule = embedded.getAlertSchedule();
        }
    }

    @JsonIgnore
    @Nullable
    public AlertSchedule getTripAlertSchedule()
    {
        return m_alertSchedule;
    }

    public void setTripAlertSchedule(@Nullable AlertSchedule alertSchedule)
    {
        m_alertSchedule = alertSchedule;
    }

    public double getDistanceMeters()
    {
        return m_distanceMeters;
    }

    public void setDistanceMeters(double distanceMeters)
    {
        m_distanceMeters = distanceMeters;
    }

    @Nullable
    public String getLocalizedDistance()
    {
        return m_localizedDistance;
    }

    @Nullable
    public String getLocalizedDuration()
    {
        return m_localizedDuration;
    }

    public long getDurationSeconds()
    {
        return m_durationSeconds;
    }

    public void setDurationSeconds(long durationSeconds)
    {
        m_durationSeconds = durationSeconds;
    }

    public void setLocalizedDistance(@NotNull String localizedDistance)
    {
        m_localizedDistance = localizedDistance;
    }

    public void setLocalizedDuration(@NotNull String localizedDuration)
    {
        m_localizedDuration = localizedDuration;
    }

    @JsonIgnore
    @Nullable
    public String getCopyrights()
    {
        return m_copyrights;
    }

    public void setCopyrights(@Nullable String copyrights)
    {
        m_copyrights = copyrights;
    }

    @JsonIgnore
    @Nullable
    public ArrayList<String> getWarnings()
    {
        return m_warnings;
    }

    public void setWarnings(@Nullable ArrayList<String> warnings)
    {
        m_warnings = warnings;
    }

    @Nullable
    public TGLatLngRect getBounds()
    {
        TGLatLngRect bounds = null;
        if(m_tripBounds != null)
        {
            bounds = new TGLatLngRect(m_tripBounds);
        }
        return  bounds;
    }

    public void setBounds(@Nullable TGLatLngRect bounds)
    {
        if(bounds != null)
        {
            m_tripBounds = bounds.asLatLngBounds();
        }
        else
        {
            m_tripBounds = null;
        }
    }

    /**
     * The BOUNDING BOX for the ENTIRE trip. Without legs it is built from the waypoints,
     * and is null if there are fewer than two waypoints.
     * @return The latlng bounding box
     */
    @JsonIgnore
    @Nullable
    public LatLngBounds getTripBounds()
    {
        // With at least one leg, the stored whole-trip bounds are returned as they are, and they
        // may be null.
        if(m_legs == null || m_legs.size() <= 0)
        {
            ArrayList<Waypoint> waypointsForTrip = waypointsForUserTrip();

            if(waypointsForTrip.size() == 0)
            {
                CrcLogger.LOG_INFO(LOG_TAG, "User trip has no waypoints. Cannot determine bounds");
                return null;
            }

            if(waypointsForTrip.size() == 1)
            {
                CrcLogger.LOG_INFO(LOG_TAG, "User trip only has one waypoint. Cannot determine bounds");
                return null;
            }

            LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
            for (Waypoint wayPoint : waypointsForTrip)
            {
                LatLng coordinate = wayPoint.getCoordinate();
                boundsBuilder.include(coordinate);
            }
            return boundsBuilder.build();
        }
        return m_tripBounds;
    }

    /**
     * The bounding box for the entire trip.
     */
    public void setTripBounds(@Nullable LatLngBounds tripBounds)
    {
        m_tripBounds = tripBounds;
    }

    /**
     * A GeoJSON MultiLineString representation of the line string coordinates of the trip steps.
     */
    @Nullable
    private ObjectNode m_multiLineTripRepresentation;

    @JsonIgnore
    @Nullable
    public ObjectNode getMultiLineTripRepresentation()
    {
        // Built once and cached; later calls return the same node until
        // updateWithGoogleDirectionsResult resets it.
        if(m_multiLineTripRepresentation == null)
        {
            JsonNodeFactory nodeFactory = JsonNodeFactory.instance;

            ObjectNode rootNode = nodeFactory.objectNode();
            // The root is cached before it is filled, so when legs or steps are null the caught
            // exception leaves a node holding only what was added so far, and that partial node
            // keeps being returned.
            m_multiLineTripRepresentation = rootNode;

            try
            {
                // Each step becomes one line string; a step with points (lat 10, lon 20) and (lat
                // 11, lon 21) adds [[20,10],[21,11]] to "coordinates".
                rootNode.put("type", "MultiLineString");
                ArrayNode coordinateNodes = rootNode.putArray("coordinates");

                for (TripLeg leg : m_legs)
                {
                    ArrayList<TripStep> steps = leg.getTripSteps();
                    for (TripStep step : steps)
                    {
                        ArrayNode stepNodeCoordinates = nodeFactory.arrayNode();
                        ArrayList<LatLng> coords = step.getCoordinates();

                        for (LatLng coord : coords)
                        {
                            double lat, lon;
                            ArrayNode nodeCoordinate;
                            lat = coord.latitude;
                            lon = coord.longitude;

                            // GeoJSON positions are [longitude, latitude]
                            nodeCoordinate = nodeFactory.arrayNode();
                            nodeCoordinate.add(lon);
                            nodeCoordinate.add(lat);
                            stepNodeCoordinates.add(nodeCoordinate);
                        }
                        coordinateNodes.add(stepNodeCoordinates);
                    }
                }
            }
            catch (NullPointerException ex)
            {
                CrcLogger.LOG_ERROR(LOG_TAG, "Attempting to get multiline representation and our trip contains a null pointer in legs or steps");
            }
        }

        return m_multiLineTripRepresentation;
    }

    @JsonProperty(LEGS_KEY)
    @Nullable
    public ArrayList<TripLeg> getTripLegs()
    {
        return m_legs;
    }

    public void setTripLegs(@NotNull ArrayList<TripLeg> legs)
    {
        m_legs = legs;
    }

    /**
     * This method returns the coordinates for the current user trip.
     * The return value will return null if the trip has no legs.
     *
     * @return Returns an ArrayList<LatLng> containing the coordinates of all steps of the user trip.
     */
    @JsonIgnore
    @Nullable
    public ArrayList<LatLng> getPath()
    {
        // Concatenates every step's coordinates, leg by leg and step by step in list order; with
        // null legs nothing is built and null is returned.
        if((m_path == null) && (m_legs != null))
        {
            ArrayList<LatLng> fullUserTripCoords = new ArrayList<>();
            for(TripLeg leg: m_legs)
            {
                ArrayList<TripStep> tripSteps = leg.getTripSteps();
                if(tripSteps != null)
                {
                    for (TripStep legStep : tripSteps)
                    {
                        if (legStep.getCoordinates() != null)
                        {
                            fullUserTripCoords.addAll(legStep.getCoordinates());
                        }
                    }
                }
            }
            // Cached until clearPath or updateWithGoogleDirectionsResult resets it; setTripLegs
            // does not reset it.
            m_path = fullUserTripCoords;
        }

        return m_path;
    }

    public void clearPath()
    {
        // Forces the next getPath call to rebuild from the current legs.
        m_path = null;
    }

    @NotNull
    public ArrayList<Waypoint> waypointsForUserTrip()
    {
        // Each leg contributes its start waypoint and the last leg adds its end, so n legs give
        // n+1 waypoints, for example 3 legs give 4; no legs give an empty list.
        ArrayList<Waypoint> waypoints = new ArrayList<Waypoint>();

        // The legs may be null or empty
        if((getTripLegs() != null) && (getTripLegs().size() > 0))
        {
            for (TripLeg leg : getTripLegs())
            {
                Waypoint wayPoint = leg.getStartWayPoint();
                waypoints.add(wayPoint);
            }

            TripLeg leg = getTripLegs().get(getTripLegs().size() - 1);
            waypoints.add(leg.getEndWayPoint());
        }


        return waypoints;
    }
    //endregion

    //region Methods
    public void updateWithGoogleDirectionsResult(@NotNull GoogleUserTrip googleUserTrip, @NotNull ArrayList<Waypoint> previousWaypoints, @NotNull Context context)
    {
        // Only the first route is used
        GoogleRoute route = googleUserTrip.getFirstRoute();

        // We have to have trip route / legs, or else we will have no steps or coordinates.
        // This means that we cannot show a trip at all.
        if((route != null) && (route.getTripLegs() != null))
        {
            // The stored whole-trip bounds are replaced by the route's bounds.
            m_tripBounds = route.getBounds().asLatLngBounds();

            // Previous legs are discarded; each new TripLeg gets its index i as its position in
            // the trip.
            m_legs = new ArrayList<>(route.getTripLegs().size());
            GoogleTripLeg googleLeg;
            TripLeg tripLeg;
            for(int i = 0; i < route.getTripLegs().size(); i++)
            {
                googleLeg = route.getTripLegs().get(i);
                //NOTE: Start and end WP's are updated AFTER calculating legs
                tripLeg = new TripLeg(googleLeg, i);
                m_legs.add(tripLeg);
            }

            // Totals are summed over the new legs, for example 600 s and 5000 m plus 300 s and
            // 2500 m give 900 s and 7500 m, then formatted for display with the given context.
            long totalDurationSeconds = 0;
            double totalDistanceMeters = 0;

            // Totals are summed from the converted legs.
            for(TripLeg tempLeg : m_legs)
            {
                totalDurationSeconds += tempLeg.getDurationSeconds();
                totalDistanceMeters += tempLeg.getDistanceMeters();
            }

            m_durationSeconds = totalDurationSeconds;
            m_distanceMeters = totalDistanceMeters;
            m_localizedDistance = UserTripViewHelper.distanceInMetersToLocalizedDistance(m_distanceMeters, context);
            m_localizedDuration = UserTripViewHelper.intervalToLocalizedDuration(m_durationSeconds, context);
            // Both caches are dropped so getPath and getMultiLineTripRepresentation rebuild from
            // the new legs.
            m_path = null;
            m_multiLineTripRepresentation = null;

            m_copyrights = route.getCopyrights();
            m_warnings = route.getWarnings();

            // Waypoints are matched by position: two legs give three waypoints, so
            // previousWaypoints must also hold three for the address and display name to be
            // copied.
            ArrayList<Waypoint> changedTempWaypoints = waypointsForUserTrip();
            if(changedTempWaypoints.size() != previousWaypoints.size())
            {
                // On a count mismatch the new waypoints keep whatever address and name the Google
                // legs gave them.
                CrcLogger.LOG_ERROR(LOG_TAG, "Error from Google results. We started with " + previousWaypoints.size() + " waypoints, but received " + changedTempWaypoints.size() + " waypoints from Google");
            }
            else
            {
                for(int i = 0; i < previousWaypoints.size(); i++)
                {
                    Waypoint userCreatedWaypoint = previousWaypoints.get(i);
                    Waypoint googleUpdatedWaypoint = changedTempWaypoints.get(i);
                    // Coordinates stay as Google returned them; only the user's address and
                    // display name are carried over.
                    googleUpdatedWaypoint.setAddress(userCreatedWaypoint.getAddress());
                    googleUpdatedWaypoint.setDisplayName(userCreatedWaypoint.getDisplayName());
                }
            }
        }
        else
        {
            // When the route or its legs are null, the trip is left unchanged apart from this log
            // entry.
            CrcLogger.LOG_ERROR(LOG_TAG, "Error updating user trip from Google Results because route and/or trip legs from Google are NULL!");
        }
    }
    //endregion

    @Override
    public int compareTo(@NotNull UserTrip userTripToCompare)
    {
        // Sorts ascending by user ordinal; trips with equal ordinals compare as 0 whatever their
        // other fields.
        if(getUserOrdinal() == userTripToCompare.getUserOrdinal())
        {
            return 0;
        }
        else if(getUserOrdinal() < userTripToCompare.getUserOrdinal())
        {
            return -1;
        }
        else
        {
            return 1;
        }
    }

    //region Parcelable
    private UserTrip(@NotNull Parcel in)
    {
        // Missing keys read as 0, "" or null, except travel mode, which defaults to "DRIVING"; the
        // path and GeoJSON caches are not stored and are rebuilt on demand.
        Bundle data = in.readBundle(UserTrip.class.getClassLoader());
        m_tripId = data.getInt(TRIP_ID_KEY, 0);
        m_userOrdinal = data.getInt(USER_ORDINAL_KEY, 0);
        m_name = data.getString(TRIP_NAME_KEY, "");
        m_distanceMeters = data.getDouble(DISTANCE_METERS_KEY, 0.0);
        m_durationSeconds = data.getLong(DURATION_SECONDS_KEY, 0);
        m_localizedDistance = data.getString(LOCALIZED_DISTANCE_KEY, "");
        m_localizedDuration = data.getString(LOCALIZED_DURATION_KEY, "");
        m_legs = data.getParcelableArrayList(LEGS_KEY);
        m_tripBounds = data.getParcelable(BOUNDS_KEY);
        m_travelMode = data.getString(TRAVEL_MODE_KEY, "DRIVING");
        m_alertSchedule = data.getParcelable(ALERT_SCHEDULE_KEY);
        m_copyrights = data.getString(COPYRIGHTS_KEY, "");
        m_warnings = data.getStringArrayList(WARNINGS_KEY);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(@NotNull Parcel dest, int flags)
    {
        // Capacity thirteen matches the thirteen keys written; the alert schedule goes in directly
        // under ALERT_SCHEDULE_KEY, not through EMBEDDED_KEY.
        Bundle data = new Bundle(13);
        data.putInt(TRIP_ID_KEY, m_tripId);
        data.putInt(USER_ORDINAL_KEY, m_userOrdinal);
        data.putString(TRIP_NAME_KEY, m_name);
        data.putDouble(DISTANCE_METERS_KEY, m_distanceMeters);
        data.putLong(DURATION_SECONDS_KEY, m_durationSeconds);
        data.putString(LOCALIZED_DISTANCE_KEY, m_localizedDistance);
        data.putString(LOCALIZED_DURATION_KEY, m_localizedDuration);
        data.putParcelableArrayList(LEGS_KEY, m_legs);
        data.putParcelable(BOUNDS_KEY, m_tripBounds);
        data.putString(TRAVEL_MODE_KEY, m_travelMode);
        data.putParcelable(ALERT_SCHEDULE_KEY, m_alertSchedule);
        data.putString(COPYRIGHTS_KEY, m_copyrights);
        data.putStringArrayList(WARNINGS_KEY, m_warnings);
        dest.writeBundle(data);
    }

    /**
     * Android calls createFromParcel to rebuild a trip written by writeToParcel; newArray only
     * allocates an empty array.
     */
    public static final Parcelable.Creator<UserTrip> CREATOR = new Parcelable.Creator<UserTrip>()
    {
        @Override
        public UserTrip createFromParcel(@NotNull Parcel in)
        {
            return new UserTrip(in);
        }

        @Override
        public UserTrip[] newArray(int size)
        {
            return new UserTrip[size];
        }
    };

    @NotNull
    public UserTrip copy()
    {
        // Legs are copied through TripLeg.copy and the bounds get a new LatLngBounds, while the
        // path and GeoJSON caches start empty and are rebuilt on demand.
        UserTrip copy = new UserTrip();
        copy.m_tripId = m_tripId;
        copy.m_userOrdinal = m_userOrdinal;
        copy.m_name = m_name;
        copy.m_travelMode = m_travelMode;
        copy.m_distanceMeters = m_distanceMeters;
        copy.m_durationSeconds = m_durationSeconds;
        copy.m_localizedDistance = m_localizedDistance;
        copy.m_localizedDuration = m_localizedDuration;
        if(m_legs != null)
        {
            ArrayList<TripLeg> legCopy = new ArrayList<>(m_legs.size());
            for(TripLeg i : m_legs)
            {
                legCopy.add(i.copy());
            }
            copy.setTripLegs(legCopy);
        }
        if(m_tripBounds != null)
        {
            copy.setTripBounds(new LatLngBounds(m_tripBounds.southwest, m_tripBounds.northeast));
        }
        copy.setTravelMode(m_travelMode);
        if(m_alertSchedule != null)
        {
            copy.setTripAlertSchedule(m_alertSchedule.copy());
        }
        copy.setCopyrights(m_copyrights);

        if(m_warnings != null)
        {
            // Strings are immutable, so a new list holding the same strings is enough to make the
            // copy's warnings independent.
            ArrayList<String> warningsCopy = new ArrayList<>(m_warnings.size());
            for(String i : m_warnings)
            {
                warningsCopy.add(i);
            }
            copy.setWarnings(warningsCopy);
        }

        return copy;
    }
    //endregion
}
