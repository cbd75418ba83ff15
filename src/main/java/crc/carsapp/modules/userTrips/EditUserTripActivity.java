/*
 * Hosts the trip-editing screens by swapping one fragment at a time into a single container, and
 * uses returned results to decide when the whole edit is finished. onUserTripActivityAction and
 * the onActivityResult branches both lead to the private helpers that replace the container's
 * fragment. The trip under edit lives in EditedUserTripController's shared instance rather than in
 * this activity, so editWaypoint, previewTrip and updateEditedUserTripWaypoints all work on that
 * shared EditedUserTrip. Each result either returns the user to the waypoints screen or sets this
 * activity's own result and finishes it.
 */
package crc.carsapp.modules.userTrips;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import crc.apikit.CrcLogger;
import crc.carsapp.R;
import crc.carsapp.activities.BaseActivity;
import crc.usertripskit.UserTripsController;
import crc.usertripskit.models.EditedUserTrip;
import crc.usertripskit.models.Waypoint;

import java.util.ArrayList;

import org.jetbrains.annotations.Nullable;

public class EditUserTripActivity extends BaseActivity {
  /**
   * Our logging tag.
   */
  private static final String LOG_TAG = "EditUserTripsActivity";

  /**
   * Custom result code (shared between our fragments)
   */
  public final static int RESULT_DONE = Math.abs(RESULT_CANCELED) + Math.abs(RESULT_OK) + 1;

  /**
   * Our intent extra key for the selected trip
   */
  public final static String kUserTripIntentKey = "userTrip";

  public final static String kSelectedWaypointIntentKey = "selectedWaypoint";

  public final static String kWaypointsListIntentKey = "waypoints";

  public final static String kDepartureTimeIntentKey = "departureTime";

  public final static String kSelectedWaypointPositionIntentKey = "waypointPosition";

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // getActionBar returns null when the theme has no framework action bar, so the up button is
    // enabled only when one exists.
    if (getActionBar() != null) {
      getActionBar().setDisplayHomeAsUpEnabled(true);
    }

    setContentView(R.layout.your511_edit_user_trip_activity);

    // Runs only on first creation; after recreation the fragment manager restores the fragment
    // that was showing, and a replace here would throw the user back to the waypoints screen.
    if (savedInstanceState == null) {
      editTripViaWaypoints();
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }

  public void onUserTripActivityAction(UserTripsController.UserTripActivityRequestCode action) {
    switch (action) {
      case EDIT_TRIP_VIA_WAYPOINTS:
        CrcLogger.LOG_INFO(LOG_TAG, "User wants to edit trip via waypoints");
        editTripViaWaypoints();
      break;
      case EDIT_TRIP_VIA_MAP:
        CrcLogger.LOG_INFO(LOG_TAG, "User wants to edit trip via the map");
        editTripViaMap();
      break;
      case EDIT_WAYPOINT:
        CrcLogger.LOG_INFO(LOG_TAG, "User wants to add/edit a waypoint");
        editWaypoint();
      break;
      case PREVIEW_TRIP:
        CrcLogger.LOG_INFO(LOG_TAG, "User wants to preview and possibly save the trip");
        previewTrip();
      break;
      default:
        CrcLogger.LOG_ERROR(LOG_TAG, "Unknown action requested " + action);
      break;
    }
  }

  /**
   * Start fragment to edit a Your511 user trip via the map.  We assume that the EditUserTrip has the user
   * trip selected that we are working on.
   */
  private void editTripViaMap() {
    CrcLogger.LOG_INFO(LOG_TAG, "Starting fragment to edit the user trip via the map");
    EditUserTripViaMapFragment fragment = EditUserTripViaMapFragment.newInstance();

    // replace removes whatever fragment the container holds, and the transaction is not added to
    // the back stack, so no earlier screen can be popped back to; the other helpers follow the
    // same pattern.
    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
    transaction.replace(R.id.your511_edit_user_trip_fragment_container, fragment);
    transaction.commit();
  }

  /**
   * Start fragment to use waypoints to edit a Your511 user trip.  We assume that the EditUserTrip has the user
   * trip selected that we are working on.
   */
  private void editTripViaWaypoints() {
    CrcLogger.LOG_INFO(LOG_TAG, "Starting fragment to edit the user trip via waypoints");
    EditUserTripViaWaypointsFragment fragment = EditUserTripViaWaypointsFragment.newInstance();

    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
    transaction.replace(R.id.your511_edit_user_trip_fragment_container, fragment);
    transaction.commit();
  }

  /**
   * Start fragment to edit a Your511 waypoint. We assume that the EditUserTrip has a selected trip/waypoint
   * that we are working on.
   */
  private void editWaypoint() {
    CrcLogger.LOG_INFO(LOG_TAG, "Starting fragment to edit/add a waypoint");
    // Requires a trip under edit with a selected waypoint; the value passed is the same one the
    // EDIT_WAYPOINT branch of onActivityResult compares against.
    WaypointEditorFragment fragment = WaypointEditorFragment.newInstance(EditedUserTripController.getSharedInstance().getUserTripBeingEdited().getSelectedWaypoint(), UserTripsController.UserTripActivityRequestCode.EDIT_WAYPOINT.getValue());

    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
    transaction.replace(R.id.your511_edit_user_trip_fragment_container, fragment);
    transaction.commit();
  }

  private void previewTrip() {
    CrcLogger.LOG_INFO(LOG_TAG, "Starting fragment to preview the user user trip");
    // Hands the shared trip, with its unsaved edits, to the details fragment.
    UserTripDetailsFragment fragment = UserTripDetailsFragment.newInstance(EditedUserTripController.getSharedInstance().getUserTripBeingEdited());

    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
    transaction.replace(R.id.your511_edit_user_trip_fragment_container, fragment);
    transaction.commit();
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    // Branches are tested in order on the request code, and a code matching none is ignored. This
    // branch returns close511=true with RESULT_CANCELED, which sets it apart from the plain cancel
    // of the EDIT_TRIP_VIA_WAYPOINTS branch.
    if (requestCode == UserTripsController.UserTripActivityRequestCode.YOUR511_CLOSE_ACTIVITY.getValue()) {
      CrcLogger.LOG_INFO(LOG_TAG, "Received a YOUR511_CLOSE_ACTIVITY -- finishing our edit activity as a result");
      Intent intent = new Intent();
      intent.putExtra("close511", true);
      setResult(Activity.RESULT_CANCELED, intent);
      finish();
    } else if (requestCode == UserTripsController.UserTripActivityRequestCode.EDIT_TRIP_VIA_MAP.getValue()) {
      // Any result code from the map screen leads back to the waypoints screen.
      editTripViaWaypoints();
    } else if (requestCode == UserTripsController.UserTripActivityRequestCode.EDIT_WAYPOINT.getValue()) {
      if (resultCode == Activity.RESULT_OK) {
        // If data is null, the selected waypoint keeps its previous value, and the merge below
        // still stores that value.
        if (data != null) {
          Waypoint waypoint = data.getParcelableExtra("waypoint");
          EditedUserTripController.getSharedInstance().getUserTripBeingEdited().setSelectedWaypoint(waypoint);
        } else {
          CrcLogger.LOG_ERROR(LOG_TAG, "Intent data does not contain our waypoint!");
        }
        // The merge has to come after setSelectedWaypoint, because updateEditedUserTripWaypoints
        // reads the selected waypoint back from the trip.
        updateEditedUserTripWaypoints();
        editTripViaWaypoints();
      } else {
        CrcLogger.LOG_INFO(LOG_TAG, "User cancelled their editing of a waypoint.");
        editTripViaWaypoints();
      }
    } else if (requestCode == UserTripsController.UserTripActivityRequestCode.PREVIEW_TRIP.getValue()) {
      // A result code other than OK, CANCELED or RESULT_DONE leaves the current screen in place.
      if (resultCode == Activity.RESULT_OK) {
        CrcLogger.LOG_INFO(LOG_TAG, "Received a PREVIEW_TRIP RESULT_OK -- finishing our edit activity as a result");
        setResult(Activity.RESULT_OK);
        finish();
      } else if (resultCode == Activity.RESULT_CANCELED) {
        CrcLogger.LOG_INFO(LOG_TAG, "User cancelled their preview of the trip.");
        editTripViaWaypoints();
      } else if (resultCode == RESULT_DONE) {
        CrcLogger.LOG_INFO(LOG_TAG, "Received a PREVIEW_TRIP RESULT_DONE -- finishing our edit activity as a result");
        setResult(Activity.RESULT_OK);
        finish();
      }
    } else if (requestCode == UserTripsController.UserTripActivityRequestCode.EDIT_TRIP_VIA_WAYPOINTS.getValue()) {
      // This branch finishes with RESULT_CANCELED whatever result code arrives.
      CrcLogger.LOG_INFO(LOG_TAG, "Received a EDIT_TRIP_VIA_WAYPOINTS result -- finishing our edit activity as a result");
      setResult(Activity.RESULT_CANCELED);
      finish();
    } else if (requestCode == UserTripsController.UserTripActivityRequestCode.USER_TRIP_SAVED.getValue()) {
      CrcLogger.LOG_INFO(LOG_TAG, "Received a USER_TRIP_SAVED result -- finishing our edit activity as a result");
      setResult(Activity.RESULT_OK);
      finish();
    }
  }

  /**
   * Once the user is done editing a waypoint, set that back in the list of waypoints for the trip and flag
   * the trip as needing an update.
   */
  private void updateEditedUserTripWaypoints() {
    EditedUserTrip trip = EditedUserTripController.getSharedInstance().getUserTripBeingEdited();
    Waypoint wp = trip.getSelectedWaypoint();
    int selectedWaypointPosition = trip.getWaypointPosition();
    ArrayList<Waypoint> waypoints = trip.getWaypoints();

    // -1 means a new waypoint is being added
    if (selectedWaypointPosition == -1) {
      waypoints.add(wp);
    } else {
      // Example: with waypoints [A, B, C], position 1 gives [A, wp, C] and position -1 gives [A,
      // B, C, wp]. Any other position must lie in 0..size-1, or set throws
      // IndexOutOfBoundsException.
      waypoints.set(selectedWaypointPosition, wp);
    }
    
    trip.setWaypoints(waypoints);

    // The flag is set on every call, even when the stored waypoint is unchanged, as after a null
    // result Intent.
    trip.setTripNeedsUpdating(true);
  }
}
