/*
 * Keeps one process-wide EditedUserTrip that editing screens share. startEditedUserTrip replaces
 * it with a new editing state, built from a copy of a given trip or a new empty trip.
 * getUserTripBeingEdited returns null until the first start.
 */
package crc.carsapp.modules.userTrips;

import android.content.Context;

import crc.carsapp.util.AppModuleConfigurator;
import crc.usertripskit.UserTripViewHelper;
import crc.usertripskit.models.EditedUserTrip;
import crc.usertripskit.models.UserTrip;
import crc.usertripskit.models.Waypoint;

import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class EditedUserTripController {
    private static EditedUserTripController SHARED_INSTANCE;
    @Nullable
    private EditedUserTrip m_tripBeingEdited;

    /**
     Returns the shared controller, creating it on first use.
     @return the shared controller
     */
    @NotNull
    public static synchronized EditedUserTripController getSharedInstance() {
        // Lazy creation inside a synchronized method gives every caller the same instance.
        if (SHARED_INSTANCE == null) {
            SHARED_INSTANCE = new EditedUserTripController();
        }
        return SHARED_INSTANCE;
    }

    // Private default constructor
    private EditedUserTripController() { }

    /**
     * Returns the current editing state, which may be null before startEditedUserTrip has run.
     */
    public EditedUserTrip getUserTripBeingEdited() {
        return m_tripBeingEdited;
    }

    public EditedUserTrip startEditedUserTrip(@Nullable UserTrip userTrip, @NotNull Context
            context) {
        EditedUserTrip editedUserTrip = new EditedUserTrip();
        UserTrip tempUserTrip;
        if (userTrip == null) {
            tempUserTrip = AppModuleConfigurator.getSharedInstance().getUserTripsController(
                    context).newUserTrip();
            editedUserTrip.setIsNewTrip(true);
        } else {
            // make a copy for editing
            tempUserTrip = userTrip.copy();
            editedUserTrip.setIsNewTrip(false);
        }

        editedUserTrip.setUserTrip(tempUserTrip);
        editedUserTrip.setWaypoints(tempUserTrip.waypointsForUserTrip());

        // Set default time for departure time to the current time
        editedUserTrip.setDepartureTimeInSecondsSinceMidnight(UserTripViewHelper.secondsSinceMidnight(new Date()));

        // An empty Waypoint together with position -1 means that nothing is selected.
        Waypoint selectedWaypoint = new Waypoint();
        // no selected waypoint
        editedUserTrip.setSelectedWaypoint(selectedWaypoint);
        // setWaypointPosition is zero-based; make -1  for invalid selection
        editedUserTrip.setWaypointPosition(-1);

        // Overwrites any earlier editing state, so screens that read this later see the new trip.
        m_tripBeingEdited = editedUserTrip;
        return m_tripBeingEdited;
    }
}
