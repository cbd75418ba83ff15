/*
 * Shows a dialog that lets the user choose whether a point picked on a map becomes the trip's
 * start, an added stop or its end. newInstance packs the coordinates and two visibility flags into
 * the arguments. onCreateDialog unpacks them and wires one listener per visible button. Every
 * button, Cancel included, calls sendResult, which hands the stored coordinates and a
 * destination-type constant straight to the target fragment's onActivityResult, so results arrive
 * only if the caller set a target fragment.
 */
package crc.carsapp.modules.userTrips;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.google.android.gms.maps.model.LatLng;

import crc.apikit.CrcLogger;
import crc.carsapp.R;
import crc.uikit.AbsPreservedDialogFragment;

import org.jetbrains.annotations.NotNull;

public class AddWaypointUsingMapDialogFragment extends AbsPreservedDialogFragment {
  /**
   * Argument keys, read back only in onCreateDialog; they share a string with the public result
   * key below but go into the fragment's arguments Bundle, not the result Intent.
   */
  private static final String ADD_WAYPOINT_MAP_COORDINATES_KEY = "coordinates";
  private static final String ADD_WAYPOINT_MAP_SHOW_ADD_KEY = "showAdd";
  private static final String ADD_WAYPOINT_MAP_SHOW_END_KEY = "showEnd";

  public static final String ADD_WAYPOINTS_USING_MAP_COORDINATES_KEY = "coordinates";
  public static final String ADD_WAYPOINTS_USING_MAP_TYPE_KEY = "type";

  /**
   * Sent as the type extra: NO_WAYPOINT goes only with RESULT_CANCELED, and the other three go
   * only with RESULT_OK.
   */
  public static final int NO_WAYPOINT = -1;
  public static final int START_DESTINATION = 1;
  public static final int ADD_DESTINATION = 2;
  public static final int END_DESTINATION = 3;

  public static final String FRAGMENT_TAG = "AddWaypointUsingMapDialogFragment";

  /**
   * Set of coordinates from a map, that we use to setup what stop to add, end or start in this dialog.
   */
  @NotNull
  private LatLng m_coordinates = new LatLng(0,0);

  /**
   * Instantiate our dialog fragment.
   * @param coordinates (lat & lng) for the start/end/waypoint provided by map
   * @param showAdd should we show the "add" option for this set of coordinates?
   * @param showEnd shold we show the "end" choice for this set of coordinates?
   * @return AddWaypointUsingMapDialogFragment instance
   */
  public static AddWaypointUsingMapDialogFragment newInstance(@NotNull LatLng coordinates, boolean showAdd, boolean showEnd) {
    AddWaypointUsingMapDialogFragment fragment = new AddWaypointUsingMapDialogFragment();

    // The same fragment object survives configuration changes, and since back presses and outside
    // taps can't close the dialog, it closes only through its buttons, each of which reports a
    // result.
    fragment.setRetainInstance(true);
    fragment.setCancelable(false);

    Bundle bundle = new Bundle(3);
    bundle.putParcelable(ADD_WAYPOINT_MAP_COORDINATES_KEY, coordinates);
    bundle.putBoolean(ADD_WAYPOINT_MAP_SHOW_ADD_KEY, showAdd);
    bundle.putBoolean(ADD_WAYPOINT_MAP_SHOW_END_KEY, showEnd);

    fragment.setArguments(bundle);
    return fragment;
  }

  @NotNull
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    // Replaces the (0,0) placeholder; sendResult is called only from listeners created after this
    // line, so every result carries the argument's coordinates.
    m_coordinates = getArguments().getParcelable(ADD_WAYPOINT_MAP_COORDINATES_KEY);
    boolean showAdd = getArguments().getBoolean(ADD_WAYPOINT_MAP_SHOW_ADD_KEY);
    boolean showEnd = getArguments().getBoolean(ADD_WAYPOINT_MAP_SHOW_END_KEY);

    View view = getActivity().getLayoutInflater().inflate(R.layout.add_waypoint_map_fragment, null);

    // The start choice is offered on every dialog; only add and end depend on the flags.
    Button startDestinationButton = view.findViewById(R.id.add_waypoint_map_start_destination_button);
    startDestinationButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        CrcLogger.LOG_INFO(FRAGMENT_TAG, "Setting start destination");
        sendResult(Activity.RESULT_OK, START_DESTINATION);
        dismiss();
      }
    });

    Button addDestinationButton = view.findViewById(R.id.add_waypoint_map_add_destination_button);
    if (showAdd) {
      addDestinationButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          CrcLogger.LOG_INFO(FRAGMENT_TAG, "Adding a destination");
          sendResult(Activity.RESULT_OK, ADD_DESTINATION);
          dismiss();
        }
      });
    } else {
      // GONE also frees the button's space in the layout, and the hidden button never gets a
      // listener.
      addDestinationButton.setVisibility(View.GONE);
    }

    Button endDestinationButton = view.findViewById(R.id.add_waypoint_map_end_destination_button);
    if (showEnd) {
      endDestinationButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          CrcLogger.LOG_INFO(FRAGMENT_TAG, "Setting end destination");
          sendResult(Activity.RESULT_OK, END_DESTINATION);
          dismiss();
        }
      });
    } else {
      endDestinationButton.setVisibility(View.GONE);
    }

    // Cancel calls no dismiss because an AlertDialog negative button closes the dialog itself; the
    // three choice buttons live in the custom view, so their listeners dismiss explicitly.
    return new AlertDialog.Builder(getActivity())
            .setTitle("")
            .setView(view)
            .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialogInterface, int i) {
                CrcLogger.LOG_INFO(FRAGMENT_TAG, "Cancel pressed");
                sendResult(Activity.RESULT_CANCELED, NO_WAYPOINT);
              }
            })
            .create();
  }


  /**
   * Convenience method to send the coordinates and chosen destination type to the target fragment
   * @param resultCode
   */
  private void sendResult(int resultCode, int destinationType) {
    // With no target fragment, the result is dropped. Otherwise the target's onActivityResult runs
    // synchronously inside the click, with the request code the target was registered with.
    if (getTargetFragment() != null) {
      Intent intent = new Intent();
      intent.putExtra(ADD_WAYPOINTS_USING_MAP_COORDINATES_KEY, m_coordinates);
      intent.putExtra(ADD_WAYPOINTS_USING_MAP_TYPE_KEY, destinationType);
      getTargetFragment().onActivityResult(getTargetRequestCode(), resultCode, intent);
    }
  }
}
