package crc.usertripskit.models;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;

/**
 * Data structure used to transfer updated UserTrip data
 */

public class EditedUserTrip implements Parcelable
{
    /**
     * The updated UserTrip
     */
    @NotNull
    private UserTrip m_userTrip = new UserTrip();

    /**
     * All the waypoints that comprise the departing trip
     */
    @NotNull
    private ArrayList<Waypoint> m_waypoints = new ArrayList<>();

    /**
     * The waypoint for which alerts will be edited
     */
    @NotNull
    private Waypoint m_selectedWaypoint = new Waypoint();

    /**
     * The position of the selected waypoint in the trip's waypoints
     */
    private int m_waypointPosition;

    /**
     * The time to depart in seconds after midnight
     */
    private long m_departureTimeInSecondsSinceMidnight;

    /**
     * Indicates whether or not the trip will be recalculated with a different departure time or disabled days
     */
    private boolean m_tripNeedsUpdating;

    /**
     * Indicates whether or not this is a new trip
     */
    private boolean m_isNewTrip;

    private static final String EDITED_USER_TRIP_USER_TRIP_KEY                  = "userTrip";
    private static final String EDITED_USER_TRIP_WAYPOINTS_KEY                  = "waypoints";
    private static final String EDITED_USER_TRIP_SELECTED_WAYPOINT_KEY          = "selectedWaypoint";
    private static final String EDITED_USER_TRIP_WAYPOINT_POSITION_KEY          = "waypointPosition";
    private static final String EDITED_USER_TRIP_DEPARTURE_TIME_KEY             = "departureTime";
    private static final String EDITED_USER_TRIP_NEEDS_UPDATE_KEY               = "needsUpdate";
    private static final String EDITED_USER_TRIP_IS_NEW_TRIP_KEY                = "isNewTrip";

    /* constructor */
    public EditedUserTrip()
    {
    }

    /* constructor using Parcel */
    private EditedUserTrip( @NotNull Parcel in )
    {
        // The loader must be able to resolve UserTrip, Waypoint and their nested parcelables. All
        // of them are read from this bundle.
        Bundle bundle                       = in.readBundle( AlertSchedule.class.getClassLoader() );
        // Bundle.getParcelable returns null when a key is missing, even though these fields are
        // marked NotNull.
        m_userTrip                          = bundle.getParcelable( EDITED_USER_TRIP_USER_TRIP_KEY );
        m_waypoints                         = bundle.getParcelableArrayList( EDITED_USER_TRIP_WAYPOINTS_KEY );
        m_selectedWaypoint                  = bundle.getParcelable( EDITED_USER_TRIP_SELECTED_WAYPOINT_KEY );
        m_waypointPosition                  = bundle.getInt( EDITED_USER_TRIP_WAYPOINT_POSITION_KEY, 0 );
        m_departureTimeInSecondsSinceMidnight = bundle.getLong( EDITED_USER_TRIP_DEPARTURE_TIME_KEY, 0 );
        // A missing key defaults to true here, while a newly constructed instance starts with both
        // flags false.
        m_tripNeedsUpdating                 = bundle.getBoolean( EDITED_USER_TRIP_NEEDS_UPDATE_KEY, true );
        m_isNewTrip                         = bundle.getBoolean( EDITED_USER_TRIP_IS_NEW_TRIP_KEY, true );
    }

    /**
     * Set the UserTrip to update
     *
     * @param userTrip  The UserTrip
     */
    public void
    setUserTrip( @NotNull UserTrip userTrip )
    {
        // The reference is stored without copying, so later changes to the trip show through here.
        m_userTrip = userTrip;
    }

    /**
     * Get the UserTrip to update
     *
     * @return  The UserTrip to Update
     */
    @NotNull
    public UserTrip
    getUserTrip()
    {
        return m_userTrip;
    }

    /**
     * Set the waypoints of the UserTrip to update
     *
     * @param waypoints The waypoints of the UserTrip to update
     */
    public void
    setWaypoints( @NotNull ArrayList<Waypoint> waypoints )
    {
        // The list is kept by reference, and m_waypointPosition indexes into it.
        m_waypoints = waypoints;
    }

    /**
     * Get the waypoints of the UserTrip to update
     *
     * @return  The waypoints of the UserTrip to update
     */
    @NotNull
    public ArrayList<Waypoint>
    getWaypoints()
    {
        return m_waypoints;
    }

    /**
     * Set the Waypoint whose alerts are to be updated
     *
     * @param selectedWaypoint  The Waypoint whose alert will be updated
     */
    public void
    setSelectedWaypoint( @NotNull Waypoint selectedWaypoint )
    {
        m_selectedWaypoint = selectedWaypoint;
    }

    /**
     * Get the Waypoint whose alerts are to be updated
     *
     * @return  The Waypoint whose alerts are to be updated
     */
    @NotNull
    public Waypoint
    getSelectedWaypoint()
    {
        return m_selectedWaypoint;
    }

    /**
     * Set the location of the waypoint in the trip's waypoints array
     *
     * @param waypointPosition  The location of the waypoint in the trip's waypoints array
     */
    public void
    setWaypointPosition( int waypointPosition )
    {
        // This is not checked against the size of m_waypoints.
        m_waypointPosition = waypointPosition;
    }

    /**
     * Get the location of the waypoint in the trip's waypoints array
     *
     * @return  The location of the waypoint in the trip's waypoints array
     */
    public int
    getWaypointPosition()
    {
        return m_waypointPosition;
    }

    /**
     * Set the time when the trip will depart the initial departure stop
     *
     * @param departureTimeInSecondsSinceMidnight   The time when the trip will depart the initial departure stop
     */
    public void
    setDepartureTimeInSecondsSinceMidnight( long departureTimeInSecondsSinceMidnight )
    {
        // The value is in seconds, not milliseconds as in AlertSchedule. For example, 7:30 AM is 7
        // × 3600 + 30 × 60 = 27,000.
        m_departureTimeInSecondsSinceMidnight = departureTimeInSecondsSinceMidnight;
    }

    /**
     * Get the time when the trip will depart the initial departure stop
     *
     * @return  The the time when the trip will depart the initial departure stop
     */
    public long
    getDepartureTimeInSecondsSinceMidnight()
    {
        return m_departureTimeInSecondsSinceMidnight;
    }

    /**
     * Indicate whether or not the trip needs updating from the server
     *
     * @param tripNeedsUpdating Indicate whether or not the trip needs to be retrieved from the server
     */
    public void
    setTripNeedsUpdating( boolean tripNeedsUpdating )
    {
        m_tripNeedsUpdating = tripNeedsUpdating;
    }

    /**
     * Determine whether or not the trip needs updating from the server
     *
     * @return  Whether or not the trip needs updating from the server
     */
    public boolean
    getTripNeedsUpdating()
    {
        return m_tripNeedsUpdating;
    }

    /**
     * Indicate whether or not the EditedUserTrip represents a new trip
     *
     * @param newTrip   Set to true if the Edited User Trip is a new trip
     */
    public void
    setIsNewTrip( boolean newTrip )
    {
        m_isNewTrip = newTrip;
    }

    /**
     * Determine whether or not the EditedUserTrip represents a new trip
     *
     * @return  true if the EditedUserTrip represents a new trip
     */
    public boolean
    isNewTrip()
    {
        return m_isNewTrip;
    }

    /* Parcelable section */
    @Override
    public int
    describeContents()
    {
        return 0;
    }

    @Override
    public void
    writeToParcel( @NotNull Parcel dest, int flags )
    {
        // The capacity of 7 matches the seven keys that the constructor from Parcel reads back.
        Bundle bundle = new Bundle( 7 );

        bundle.putParcelable( EDITED_USER_TRIP_USER_TRIP_KEY,               m_userTrip );
        bundle.putParcelableArrayList( EDITED_USER_TRIP_WAYPOINTS_KEY,      m_waypoints );
        bundle.putParcelable( EDITED_USER_TRIP_SELECTED_WAYPOINT_KEY,       m_selectedWaypoint );
        bundle.putInt( EDITED_USER_TRIP_WAYPOINT_POSITION_KEY,              m_waypointPosition );
        bundle.putLong( EDITED_USER_TRIP_DEPARTURE_TIME_KEY,                m_departureTimeInSecondsSinceMidnight );
        bundle.putBoolean( EDITED_USER_TRIP_NEEDS_UPDATE_KEY,               m_tripNeedsUpdating );
        bundle.putBoolean( EDITED_USER_TRIP_IS_NEW_TRIP_KEY,                m_isNewTrip );

        dest.writeBundle( bundle );
    }

    public static final Parcelable.Creator<EditedUserTrip> CREATOR = new Parcelable.Creator<EditedUserTrip>()
    {
        @Override
        public EditedUserTrip
        createFromParcel( @NotNull Parcel in )
        {
            return new EditedUserTrip( in );
        }

        @Override
        public EditedUserTrip[]
        newArray( int size )
        {
            return new EditedUserTrip[ size ];
        }
    };
}
