/*
 * Lets the user edit a trip as an ordered list of waypoints: add, edit, delete, drag to reorder,
 * change travel mode and departure time, and then preview the trip. The trip, its waypoints and
 * its departure time are read from the shared EditedUserTripController state and written back to
 * it, so the hosting activity and the screens it opens work on the same data. Deleting,
 * reordering, switching mode and setting a departure time each call updateUserTrip. That method
 * clears the route, flags the trip as needing an update and, when there are two or more valid
 * waypoints, starts an asynchronous route request whose result comes back through
 * onUserTripActionComplete. While that request runs, m_updateInProgress makes the taps, long
 * presses, mode switches and back result below do nothing.
 */
package crc.carsapp.modules.userTrips;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import crc.apikit.CrcLogger;
import crc.carsapp.R;
import crc.carsapp.util.AppModuleConfigurator;
import crc.uikit.DialogMessageData;
import crc.uikit.UserMessageDialogFragment;
import crc.usertripskit.UserTripViewHelper;
import crc.usertripskit.UserTripsController;
import crc.usertripskit.models.EditedUserTrip;
import crc.usertripskit.models.UserTrip;
import crc.usertripskit.models.UserTripTravelMode;
import crc.usertripskit.models.Waypoint;

import java.util.ArrayList;
import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * m_view, m_departureTime and m_updateInProgress are inherited from UserTripTravelModesFragment.
 * The two interfaces let this fragment receive route-update results from UserTripsController and
 * the answer to the delete-confirmation dialog.
 */
public class EditUserTripViaWaypointsFragment extends UserTripTravelModesFragment implements UserTripsController.OnUserTripActionListener, UserMessageDialogFragment.UserMessageDialogFragmentListener {

    @NotNull private WaypointsListAdapter m_waypointsListAdapter;
    @NotNull private ListView m_waypointsListView;
    @NotNull private Button m_goButton;
    /**
     * Replaced in onCreate by the trip held in the shared edit state.
     */
    @NotNull private UserTrip m_localUserTrip = new UserTrip();

    /**
     * Ordered stops: index 0 is the start and, when there are two or more, the last index is the
     * final destination. The adapter starts with this list, and deletion and finished drags assign
     * the adapter's list back to this field.
     */
    @NotNull ArrayList<Waypoint> m_waypoints  = new ArrayList<>();

    /**
     * Row chosen for deletion. It is kept in a field because the confirmation arrives later, in
     * onUserMessageDialogResult.
     */
    private int m_selectedWaypointPosition;

    private final static String LOG_TAG = "EditUserTripViaWaypointsFragment";

    public static EditUserTripViaWaypointsFragment newInstance() {
        EditUserTripViaWaypointsFragment fragment = new EditUserTripViaWaypointsFragment();
        // A retained instance keeps its fields, including an update in progress, across
        // configuration changes. onCreate then does not run again on rotation, but onCreateView
        // does.
        fragment.setRetainInstance(true);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Loads the trip, its waypoints and its departure time from the shared edit state.
        EditedUserTripController editedUserTripController = EditedUserTripController.getSharedInstance();
        EditedUserTrip editedUserTrip = editedUserTripController.getUserTripBeingEdited();
        m_localUserTrip = editedUserTrip.getUserTrip();
        m_waypoints = editedUserTrip.getWaypoints();
        // The stored departure is in seconds since midnight and is turned into a Date for today at
        // that time of day.
        m_departureTime = UserTripViewHelper.todayAtTimeOfDay(editedUserTrip.getDepartureTimeInSecondsSinceMidnight());
    }

    @Override
    public View onCreateView(@NotNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        m_view = inflater.inflate(R.layout.your511_edit_user_trip_via_waypoints_fragment, container, false);

        String userTripName = UserTripViewHelper.determineTripName(m_localUserTrip, m_waypoints, true, getActivity());
        setupFragment(userTripName);

        // The Go button must be found before updateUserTrip and checkCanPreviewTrip run below,
        // because both set its enabled state and colours.
        m_goButton = m_view.findViewById(R.id.your511_edit_trip_view_go_button);
        m_goButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!m_updateInProgress) {
                    CrcLogger.LOG_INFO(LOG_TAG, "User wants to preview the current trip");
                    // The cast assumes the host is EditUserTripActivity, which handles the preview
                    // itself.
                    EditUserTripActivity editUserTripActivity = (EditUserTripActivity) getActivity();
                    editUserTripActivity.onUserTripActivityAction(UserTripsController.UserTripActivityRequestCode.PREVIEW_TRIP);
                } else {
                    CrcLogger.LOG_INFO(LOG_TAG, "Update in progress. Ignoring preview request");
                }
            }
        });

        EditedUserTripController editedUserTripController = EditedUserTripController.getSharedInstance();
        EditedUserTrip editedUserTrip = editedUserTripController.getUserTripBeingEdited();
        // If the shared state still flags the trip as needing an update, a new route request
        // starts as soon as the view is built.
        if (editedUserTrip.getTripNeedsUpdating()) {
            updateUserTrip();
        }
        checkCanPreviewTrip();

        AppModuleConfigurator moduleConfigurator = AppModuleConfigurator.getSharedInstance();
        UserTripsController userTripsController = moduleConfigurator.getUserTripsController(getActivity());
        // The trip stores its travel mode as a Google mode name. findTravelMode maps that name to
        // the mode object that configures the mode and departure-time controls.
        UserTripTravelMode currentTravelMode = userTripsController.findTravelMode(m_localUserTrip.getTravelMode());

        setupTravelModes(m_view, currentTravelMode);

        setupDepartureTime(m_view, currentTravelMode, this);

        // Set up the ListView
        m_waypointsListView = m_view.findViewById(R.id.your511_edit_trip_destinations_list_view);
        // The adapter shows m_waypoints plus one trailing Add row; see getCount.
        m_waypointsListAdapter = new WaypointsListAdapter(m_waypoints);
        m_waypointsListView.setAdapter(m_waypointsListAdapter);

        m_waypointsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                if (!m_updateInProgress) {
                    // getItem returns null only for the trailing Add row. A null item therefore
                    // means the user is adding a stop, and any other item is opened for editing
                    // together with its index.
                    Waypoint selectedWaypoint = m_waypointsListAdapter.getItem(i);
                    if (selectedWaypoint != null) {
                        CrcLogger.LOG_INFO(LOG_TAG, "User selected existing waypoint: " + selectedWaypoint.getAddress());
                        editWaypoint(selectedWaypoint, i);
                    } else {
                        CrcLogger.LOG_INFO(LOG_TAG, "User is adding a waypoint to the trip");
                        addWaypoint();
                    }
                } else {
                    CrcLogger.LOG_INFO(LOG_TAG, "Update in progress. Ignoring request to add/edit waypoint");
                }
            }
        });

        m_waypointsListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view,
                                           int position, long id) {
                if (!m_updateInProgress) {
                    CrcLogger.LOG_INFO(LOG_TAG, "Long press detected on item in position " + position);

                    // Let's start a drag and drop operation
                    View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(view);
                    // This is null on the Add row; the drag listener then rejects the move because
                    // the start index equals the waypoint count.
                    Waypoint draggedWaypoint = (Waypoint) m_waypointsListView.getItemAtPosition(position);
                    Intent dragState = new Intent();
                    dragState.putExtra("waypointPosition", position);
                    dragState.putExtra("selectedWaypoint", draggedWaypoint);

                    view.startDrag(null, shadowBuilder, dragState, 0);
                    return true;
                } else {
                    CrcLogger.LOG_INFO(LOG_TAG, "Update in progress. Ignoring long press");
                    return false;
                }
            }
        });

        m_waypointsListView.setOnDragListener(new WaypointListViewDragListener());

        Button waypointsOnMapButton = m_view.findViewById(R.id.your511_edit_trip_on_map_button);
        waypointsOnMapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!m_updateInProgress) {
                    CrcLogger.LOG_INFO(LOG_TAG, "User wants to edit the trip using the map");
                    EditUserTripActivity editUserTripActivity = (EditUserTripActivity) getActivity();
                    editUserTripActivity.onUserTripActivityAction(UserTripsController.UserTripActivityRequestCode.EDIT_TRIP_VIA_MAP);
                } else {
                    CrcLogger.LOG_INFO(LOG_TAG, "Update in progress. Ignoring tap on edit via map");
                }
            }
        });

        return m_view;
    }

    /**
     * Checks the current mode's waypoint limit first. If there is room, the editor is opened with
     * a new Waypoint and position -1, which matches no existing row.
     */
    private void addWaypoint() {
        AppModuleConfigurator moduleConfigurator = AppModuleConfigurator.getSharedInstance();
        UserTripsController userTripsController = moduleConfigurator.getUserTripsController(getActivity());
        if (userTripsController.canAddWaypointToUserTrip(m_waypoints, m_localUserTrip.getTravelMode())) {
            editWaypoint(new Waypoint(), -1);
        } else {
            CrcLogger.LOG_INFO(LOG_TAG, "Maximum waypoints reached for the user trip. Unable to add additional waypoint");
            UserTripTravelMode currentTravelMode = userTripsController.findTravelMode(m_localUserTrip.getTravelMode());
            // The error text is filled in with the mode name and that mode's maximum number of
            // destinations.
            String errorMessage = String.format(getActivity().getResources().getString(R.string.your511_cannot_add_destination_error),
                    m_localUserTrip.getTravelMode(), currentTravelMode.getMaxDestinations());

            DialogMessageData dialogMessageData = new DialogMessageData();
            dialogMessageData.setDetailMessage(errorMessage);

            UserMessageDialogFragment userMessageDialogFragment = UserMessageDialogFragment.newInstance(dialogMessageData);
            userMessageDialogFragment.show(getFragmentManager(), "UserMessageDialogFragment");
        }
    }

    /**
     * Stores the row index and the waypoint in the shared edit state before asking the activity to
     * open the waypoint editor, so the editor can read both from there.
     */
    private void editWaypoint(@NotNull Waypoint waypoint, int position) {
        CrcLogger.LOG_INFO(LOG_TAG, "Editing waypoint for user trip");
        EditedUserTripController editedUserTripController = EditedUserTripController.getSharedInstance();
        EditedUserTrip userTripBeingEdited = editedUserTripController.getUserTripBeingEdited();
        userTripBeingEdited.setWaypointPosition(position);
        userTripBeingEdited.setSelectedWaypoint(waypoint);
        EditUserTripActivity editUserTripActivity = (EditUserTripActivity) getActivity();
        editUserTripActivity.onUserTripActivityAction(UserTripsController.UserTripActivityRequestCode.EDIT_WAYPOINT);
    }

    @Override
    protected void switchTravelMode(@NotNull UserTripTravelMode newTravelMode) {
        if (!m_updateInProgress) {
            AppModuleConfigurator moduleConfigurator = AppModuleConfigurator.getSharedInstance();
            UserTripsController userTripsController = moduleConfigurator.getUserTripsController(getActivity());

            // Returns null when the current waypoints fit the new mode; otherwise returns a
            // message for the user.
            String error = userTripsController.canSwitchToTravelMode(newTravelMode.getGoogleName(), m_waypoints, getActivity());
            if (error == null) {
                // Choosing the mode already in use does nothing, so no route request is made.
                if (!m_localUserTrip.getTravelMode().equals(newTravelMode.getGoogleName())) {
                    CrcLogger.LOG_INFO(LOG_TAG, "Switching to " + newTravelMode.getGoogleName() + " mode");
                    // The mode is set before updateUserTrip, so the new request and its
                    // departure-time check use the new mode.
                    m_localUserTrip.setTravelMode(newTravelMode.getGoogleName());
                    updateUserTrip();
                    updateTravelModeUI(newTravelMode);
                }
            } else {
                CrcLogger.LOG_INFO(LOG_TAG, "Unable to switch to " + newTravelMode.getGoogleName() + " mode. Reason is " + error);
                DialogMessageData dialogMessageData = new DialogMessageData();
                dialogMessageData.setDetailMessage(error);
                UserMessageDialogFragment userMessageDialogFragment = UserMessageDialogFragment.newInstance(dialogMessageData);
                userMessageDialogFragment.show(getFragmentManager(), "UserMessageDialogFragment");
            }
        } else {
            CrcLogger.LOG_INFO(LOG_TAG, "Update in progress. Ignoring request to switch travel mode");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only a successful departure-time result is handled. The time arrives as seconds since
        // midnight in the date extra; a missing extra reads as 0, which is midnight.
        if (resultCode == Activity.RESULT_OK && requestCode == UserTripsController.UserTripActivityRequestCode.SET_DEPARTURE_TIME.getValue()) {
            CrcLogger.LOG_INFO(LOG_TAG, "Update departure time callback");

            long departureTimeInSecondsSinceMidnight = data.getLongExtra("date", 0);
            EditedUserTripController editedUserTripController = EditedUserTripController.getSharedInstance();
            EditedUserTrip userTripBeingEdited = editedUserTripController.getUserTripBeingEdited();
            // Saved both to the shared edit state and to m_departureTime, so the value survives
            // view rebuilds and the next request uses it.
            userTripBeingEdited.setDepartureTimeInSecondsSinceMidnight(departureTimeInSecondsSinceMidnight);
            m_departureTime = UserTripViewHelper.todayAtTimeOfDay(departureTimeInSecondsSinceMidnight);

            AppModuleConfigurator appModuleConfigurator = AppModuleConfigurator.getSharedInstance();
            UserTripsController userTripsController = appModuleConfigurator.getUserTripsController(getActivity());
            UserTripTravelMode currentTravelMode = userTripsController.findTravelMode(m_localUserTrip.getTravelMode());
            updateDepartureTimeButton(currentTravelMode);

            updateUserTrip();
        }
    }

    /**
     * Invalidates the current route and, when possible, requests a new one. Clearing the route and
     * setting the needs-update flag come first, so the Go button reflects the stale route even
     * when no request starts. With zero or one waypoint nothing is sent and the flag stays set.
     * With two or more, a validation failure shows a dialog instead of sending a request.
     */
    private void updateUserTrip() {
        AppModuleConfigurator moduleConfigurator = AppModuleConfigurator.getSharedInstance();
        UserTripsController userTripsController = moduleConfigurator.getUserTripsController(getActivity());

        userTripsController.clearRouteOnUserTrip(m_localUserTrip);

        EditedUserTripController editedUserTripController = EditedUserTripController.getSharedInstance();
        EditedUserTrip editedUserTrip = editedUserTripController.getUserTripBeingEdited();
        editedUserTrip.setTripNeedsUpdating(true);
        checkCanPreviewTrip();

        // The title is recomputed because the trip name depends on the waypoints.
        String userTripName = UserTripViewHelper.determineTripName(m_localUserTrip, m_waypoints, true, getActivity());
        setScreenTitle(userTripName);

        if (m_waypoints.size() > 1) {
            String validationMsg = userTripsController.areWaypointsValid(m_waypoints, getActivity());
            if (validationMsg == null) {
                CrcLogger.LOG_INFO(LOG_TAG, "Updating user trip " + m_localUserTrip.getName());

                // Only modes that require a departure time get one; for the other modes null is
                // sent.
                Date departureTime = null;
                if (userTripsController.doesGoogleTravelModeRequireDepartureTime(m_localUserTrip.getTravelMode())) {
                    departureTime = m_departureTime;
                }

                // Set before the request starts, so input that arrives while the progress dialog
                // is showing is ignored. onUserTripActionComplete clears the flag.
                m_updateInProgress = true;
                showProgressDialog(getString(R.string.your511_updating_message));
                Context applicationContext = getActivity();
                // The Maps key and the channel id come from string resources. Passing this
                // fragment as the listener routes the result to onUserTripActionComplete.
                String googleApiKey = applicationContext.getString(R.string.google_maps_places_api_key);
                String googleChannelId = applicationContext.getString(R.string.google_channel_id);
                userTripsController.updateUserTripUsingWaypoints(m_localUserTrip, m_waypoints, departureTime, this, applicationContext, googleApiKey, googleChannelId);
            } else {
                CrcLogger.LOG_INFO(LOG_TAG, "Unable to update user trip " + m_localUserTrip.getName() + ". Reason(s): " + validationMsg);

                DialogMessageData dialogMessageData = new DialogMessageData();
                dialogMessageData.setTitle(getString(R.string.your511_invalid_trip_title));
                dialogMessageData.setDetailMessage(validationMsg);

                UserMessageDialogFragment userMessageDialogFragment = UserMessageDialogFragment.newInstance(dialogMessageData);
                userMessageDialogFragment.show(getFragmentManager(), "UserMessageDialogFragment");
            }
        }
    }

    @Override
    protected void goBack() {
        super.goBack();

        // The cancel result goes straight to the activity's onActivityResult under this screen's
        // request code. While an update runs, it is not sent.
        if (!m_updateInProgress) {
            EditUserTripActivity editUserTripActivity = (EditUserTripActivity) getActivity();
            editUserTripActivity.onActivityResult(UserTripsController.UserTripActivityRequestCode.EDIT_TRIP_VIA_WAYPOINTS.getValue(), Activity.RESULT_CANCELED, null);
        } else {
            CrcLogger.LOG_INFO(LOG_TAG, "Update in progress -- ignoring request to go back");
        }
    }

    /**
     * Results can arrive on another thread, so the UI is touched only inside the posted Runnable,
     * and nothing is posted once the fragment is detached. Only UPDATE_TRIP_GOOGLE results are
     * handled.
     */
    @Override
    public void onUserTripActionComplete(final UserTripsController.UserTripsControllerAction action, final boolean success, int requestCode, @Nullable final String errorMessage, int userTripIndex) {
        // WARNING: Called from a different thread!
        if (isAdded() && getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (action == UserTripsController.UserTripsControllerAction.UPDATE_TRIP_GOOGLE) {

                        // On success and on failure alike, the in-progress flag and the
                        // needs-update flag are both cleared, and checkCanPreviewTrip then decides
                        // whether Go is enabled.
                        m_updateInProgress = false;
                        closeProgressDialog();

                        EditedUserTripController editedUserTripController = EditedUserTripController.getSharedInstance();
                        EditedUserTrip editedUserTrip = editedUserTripController.getUserTripBeingEdited();
                        editedUserTrip.setTripNeedsUpdating(false);
                        checkCanPreviewTrip();

                        if (success) {
                            CrcLogger.LOG_INFO(LOG_TAG, "User trip successfully updated");
                        } else {
                            // If the controller gives no message, a generic unknown-error string
                            // is logged and shown instead.
                            CrcLogger.LOG_INFO(LOG_TAG, "Error updating user trip. Reason is " + (errorMessage != null ? errorMessage : getString(R.string.your511_unknown_error_message)));

                            DialogMessageData dialogMessageData = new DialogMessageData();
                            dialogMessageData.setDetailMessage((errorMessage != null ? errorMessage : getString(R.string.your511_unknown_error_message)));
                            UserMessageDialogFragment userMessageDialogFragment = UserMessageDialogFragment.newInstance(dialogMessageData);
                            userMessageDialogFragment.show(getFragmentManager(), "UserMessageDialogFragment");
                        }
                    }
                }
            });
        } else {
            CrcLogger.LOG_INFO(LOG_TAG, "Fragment is no longer active. Ignoring onUserTripActionComplete");
        }
    }

    /**
     * Deletion needs confirmation. The dialog's callback id is the DELETE_WAYPOINT request code
     * and this fragment is its listener, so onUserMessageDialogResult can tell this dialog's
     * answer apart from others.
     */
    private void deleteWaypoint(int waypointPosition) {
        CrcLogger.LOG_INFO(LOG_TAG, "User wants to delete waypoint in position " + waypointPosition + " for user trip " + m_localUserTrip.getName());
        m_selectedWaypointPosition = waypointPosition;

        DialogMessageData dialogMessageData = new DialogMessageData();
        dialogMessageData.setCallbackId(UserTripsController.UserTripActivityRequestCode.DELETE_WAYPOINT.getValue());
        dialogMessageData.setTitle(getString(R.string.your511_delete_waypoint_confirmation));
        dialogMessageData.setOKTitle(getString(R.string.your511_delete_trip_confirmation_yes));
        dialogMessageData.setShouldHaveCancelOption(true);
        UserMessageDialogFragment userMessageDialogFragment = UserMessageDialogFragment.newInstance(dialogMessageData);
        userMessageDialogFragment.setListener(this);
        userMessageDialogFragment.show(getFragmentManager(), "UserMessageDialogFragment");
    }

    @Override
    public void onUserMessageDialogResult(int callbackId, boolean wasCancelled) {
        // A cancel, or a result from any other dialog, is ignored.
        if (callbackId == UserTripsController.UserTripActivityRequestCode.DELETE_WAYPOINT.getValue() && !wasCancelled) {
            CrcLogger.LOG_INFO(LOG_TAG, "User confirmed deletion of waypoint in position " + m_selectedWaypointPosition + " for user trip " + m_localUserTrip.getName());

            ArrayList<Waypoint> allItems = m_waypointsListAdapter.allItems();
            // The index was stored when the delete icon was tapped and is checked against the
            // current list. If it is out of range nothing is removed, but the trip is still
            // updated.
            if (m_selectedWaypointPosition >= 0 && m_selectedWaypointPosition < allItems.size()) {
                allItems.remove(m_selectedWaypointPosition);
            }

            EditedUserTripController editedUserTripController = EditedUserTripController.getSharedInstance();
            EditedUserTrip editedUserTrip = editedUserTripController.getUserTripBeingEdited();

            // The shared state, m_waypoints and the adapter are all set to this one list before
            // the rows are redrawn.
            editedUserTrip.setWaypoints(allItems);

            m_waypoints = allItems;

            m_waypointsListAdapter.setDataFields(m_waypoints);
            m_waypointsListAdapter.notifyDataSetChanged();

            updateUserTrip();
        }
    }

    /**
     * Go is enabled only when there are at least two waypoints that pass validation and the trip's
     * leg list is not empty; a null leg list does not block it. For example, three valid waypoints
     * with null legs leave Go enabled, while one waypoint disables it whatever the legs hold.
     */
    private void checkCanPreviewTrip() {
        boolean canPreview = true;

        if (m_waypoints.size() > 1) {
            AppModuleConfigurator moduleConfigurator = AppModuleConfigurator.getSharedInstance();
            UserTripsController userTripsController = moduleConfigurator.getUserTripsController(getActivity());
            String validationErrorMsg = userTripsController.areWaypointsValid(m_waypoints, getActivity());
            if (validationErrorMsg != null) {
                CrcLogger.LOG_INFO(LOG_TAG, "Trip has errors. Cannot preview. Error are " + validationErrorMsg);
                canPreview = false;
            }
        } else {
            CrcLogger.LOG_INFO(LOG_TAG, "Trip less than two waypoints. Cannot preview.");
            canPreview = false;
        }

        if (m_localUserTrip.getTripLegs() != null && m_localUserTrip.getTripLegs().size() == 0) {
            CrcLogger.LOG_INFO(LOG_TAG, "Trip has no valid route. Cannot preview");
            canPreview = false;
        }

        m_goButton.setEnabled(canPreview);
        if (canPreview) {
            CrcLogger.LOG_INFO(LOG_TAG, "Setting Go button as enabled with blue background");
            // Enabled and disabled states use different colours, since setEnabled alone does not
            // change the background that is set by hand here.
            m_goButton.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.your511_button_color));
            m_goButton.setTextColor(ContextCompat.getColor(getActivity(), R.color.white));

        } else {
            m_goButton.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.your511_disabled_button_color));
            m_goButton.setTextColor(ContextCompat.getColor(getActivity(), R.color.your511_background_color));
        }
    }

    /**
     * Shows one row per waypoint, then a final Add row. getCount and getItem read m_dataFields, so
     * with three waypoints the count is 4 and getItem(3) is null.
     */
    private class WaypointsListAdapter extends ArrayAdapter<Waypoint> {
        @NotNull
        private ArrayList<Waypoint> m_dataFields;

        @NotNull
        ArrayList<Waypoint> allItems() { return m_dataFields; }

        WaypointsListAdapter(@NotNull ArrayList<Waypoint> tripsList) {
            // The same list is also given to ArrayAdapter, whose remove and insert, used while
            // dragging, then change it directly.
            super(getActivity(), 0, tripsList);
            this.m_dataFields = tripsList;
        }

        @NotNull
        @Override
        public View getView(final int position, @Nullable View row, @NotNull ViewGroup parent) {
            // Rows are recycled. Each branch below therefore sets text, colour, visibility, icon
            // and click listener every time.
            if (row == null) {
                row = getActivity().getLayoutInflater().inflate(R.layout.your511_edit_waypoints_list_item, parent, false);
            }

            // Row ids are set to the row index.
            row.setId(position);

            TextView name = row.findViewById(R.id.your511_edit_waypoint_name);
            ImageButton leftIcon = row.findViewById(R.id.your511_edit_waypoint_left_icon);
            final Waypoint waypoint = getItem(position);

            // Rows below the waypoint count show a stop; because getCount adds one, the only other
            // row is the Add row.
            if (position < m_dataFields.size()) {
                String letter = UserTripViewHelper.letterForWaypoint(position);
                TextView letterView = (TextView)row.findViewById(R.id.your511_edit_waypoint_letter);
                letterView.setText(letter);
                // The last stop is coloured as the drop-off only when there are two or more stops.
                // A single waypoint at index 0 keeps the normal colour.
                boolean isDropOffDestination = (position == m_dataFields.size() -1 && m_dataFields.size() > 1);
                letterView.setTextColor(UserTripUIHelper.colorForWaypoint(isDropOffDestination, getActivity()));
                letterView.setVisibility(View.VISIBLE);
                name.setText(waypoint != null ? waypoint.getDisplayName() : "");
                name.setTextColor(Color.BLACK);
                leftIcon.setImageResource(R.drawable.delete_icon);
                // The listener captures the index this row shows on this bind, so a recycled row
                // deletes its current waypoint.
                leftIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        CrcLogger.LOG_INFO(LOG_TAG, "User wants to delete waypoint " + (waypoint != null ? waypoint.getAddress() : "NULL"));
                        deleteWaypoint(position);
                    }
                });
            } else {
                String addActionTitle;
                // The Add row's text depends on how many stops exist: 0 asks for a start, 1 asks
                // for an end, and more asks for another destination.
                if (m_dataFields.size() == 0) {
                    addActionTitle = getActivity().getResources().getString(R.string.your511_edit_waypoint_add_start_destination);
                } else if (m_dataFields.size() == 1) {
                    addActionTitle = getActivity().getResources().getString(R.string.your511_edit_waypoint_add_end_destination);
                } else {
                    addActionTitle = getActivity().getResources().getString(R.string.your511_edit_waypoint_add_destination);
                }

                name.setText(addActionTitle);
                name.setTextColor(ContextCompat.getColor(getActivity(), R.color.your511_button_color));
                TextView letterView = (TextView)row.findViewById(R.id.your511_edit_waypoint_letter);
                // Hidden here; the waypoint branch makes it visible again when the row is reused.
                letterView.setVisibility(View.GONE);
                leftIcon.setImageResource(R.drawable.add_icon);
                leftIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        CrcLogger.LOG_INFO(LOG_TAG, "User wants to add a new waypoint ");
                        addWaypoint();
                    }
                });
            }

            return row;
        }

        /**
         * Only m_dataFields is replaced; callers pass the same list they have just edited.
         */
        void setDataFields(@NotNull ArrayList<Waypoint> tripsList) {
            this.m_dataFields = tripsList;
        }

        @Override
        public int getCount() {
            // The extra 1 is the trailing Add row.
            return m_dataFields.size() + 1;
        }

        @Override
        public Waypoint getItem(int position) {
            return position < m_dataFields.size() ? m_dataFields.get(position) : null;
        }
    }

    /**
     * Reorders rows live during a drag, then either keeps the new order or restores a snapshot
     * when the drag ends. m_fromPosition is where the dragged waypoint sits now and is updated
     * after each live move. m_toPosition is the row under the pointer and is reset to -1 when the
     * drag leaves the list.
     */
    private class WaypointListViewDragListener implements View.OnDragListener {

        private ArrayList<Waypoint> m_snapshot;
        private int m_fromPosition;
        private int m_toPosition;

        @Override
        public boolean onDrag(View v, DragEvent event) {

            // Defines a variable to store the action type for the incoming event
            final int action = event.getAction();

            int x = (int) event.getX();
            int y = (int) event.getY();

            // Handles each of the expected events
            switch(action) {

                case DragEvent.ACTION_DRAG_STARTED:
                    CrcLogger.LOG_INFO(LOG_TAG, "Taking a snapshot of our data set before we begin");
                    // A copy of the list, so revertMove can restore the order from before the
                    // drag.
                    m_snapshot = new ArrayList<>(m_waypointsListAdapter.allItems());
                    
                    Object localState = event.getLocalState();
                    if (localState != null && localState instanceof Intent) {
                        // If the extra is missing this is -1, which positionsAreValid rejects.
                        m_fromPosition = ((Intent)localState).getIntExtra("waypointPosition", -1);
                        CrcLogger.LOG_INFO(LOG_TAG, "Original position is " + m_fromPosition);
                    }
                    // Returning true here keeps this listener receiving the remaining events of
                    // this drag.
                    return true;

                case DragEvent.ACTION_DRAG_ENTERED:
                    CrcLogger.LOG_INFO(LOG_TAG, "ACTION_DRAG_ENTERED");
                    return false;

                case DragEvent.ACTION_DRAG_EXITED:
                    CrcLogger.LOG_INFO(LOG_TAG, "ACTION_DRAG_EXITED");
                    m_toPosition = -1; // reset the To location
                    return true;
                
                case DragEvent.ACTION_DRAG_LOCATION:
                    // The adapter position of the row under the pointer. When the pointer is over
                    // no row, pointToPosition gives -1, so the result is negative and
                    // positionsAreValid rejects it.
                    m_toPosition = m_waypointsListView.pointToPosition(x, y);
                    animateMove();
                    return false;

                case DragEvent.ACTION_DRAG_ENDED:
                    // ACTION_DRAG_ENDED arrives whether or not a drop happened, so the last
                    // tracked positions decide between keeping and reverting. ACTION_DROP falls
                    // through to default and returns true.
                    return processDrop();

                default:
                    break;
            }

            return true;
        }

        /**
         * Moves the dragged waypoint to the row under the pointer right away, then records that
         * row as its position, so the next location event moves it from there. For example,
         * [A,B,C] with from 0 and to 2 removes A to give [B,C], inserts A at 2 to give [B,C,A],
         * and sets from to 2.
         */
        private void animateMove() {
            CrcLogger.LOG_INFO(LOG_TAG, "Animating move from " + m_fromPosition + " to " + m_toPosition);
            
            if (positionsAreValid() && m_fromPosition != m_toPosition) {
                Waypoint moving = m_waypointsListAdapter.getItem(m_fromPosition);
                m_waypointsListAdapter.remove(moving);
                m_waypointsListAdapter.insert(moving, m_toPosition);
                
                // mark it as moved
                m_fromPosition = m_toPosition;
                m_waypointsListAdapter.notifyDataSetChanged();
            }
        }

        /**
         * After a live move, from and to are equal, so a drag that ended over a stop passes and is
         * committed.
         */
        private boolean processDrop() {
            boolean dropProcessed;

            if (positionsAreValid()) {
                finalizeMove();
                dropProcessed = true;
            } else {
                revertMove();
                dropProcessed = false;
                CrcLogger.LOG_INFO(LOG_TAG, "Cannot move from " + m_fromPosition + " to " + m_toPosition);
            }
            
            CrcLogger.LOG_INFO(LOG_TAG, "drop "  + (dropProcessed ? "" : "NOT") + " processed");

            return dropProcessed;
        }

        /**
         * Valid only when neither index is negative and neither is the Add row, whose index equals
         * the waypoint count. With three waypoints, a target of 3 (the Add row) or -1 (off the
         * list) is rejected, while 0 to 2 are accepted.
         */
        private boolean positionsAreValid() {
            boolean colocatedWithAdd = (m_toPosition == m_waypoints.size() || m_fromPosition == m_waypoints.size());
            if (colocatedWithAdd) {
                CrcLogger.LOG_INFO(LOG_TAG, "Cannot move from or to the Add row");
            }

            boolean fromIsNegative = m_fromPosition < 0;
            boolean toIsNegative = m_toPosition < 0;
            boolean fromAndToMustBePositive = (fromIsNegative || toIsNegative);
            if (!colocatedWithAdd && fromAndToMustBePositive) {
                CrcLogger.LOG_INFO(LOG_TAG, "From and To positions cannot be negative");
            }

            return (!colocatedWithAdd && !fromAndToMustBePositive);
        }
        
        /**
         * Takes the reordered adapter list as m_waypoints and requests a new route. A drag that
         * ends on a valid row still triggers a request even if the order did not change.
         */
        private void finalizeMove() {
            m_waypoints = m_waypointsListAdapter.allItems();
            updateUserTrip();
        }

        /**
         * Restores the order in place, in the same list object the adapter holds, instead of
         * swapping in the snapshot list.
         */
        private void revertMove() {
            ArrayList<Waypoint> items = m_waypointsListAdapter.allItems();
            items.clear();
            items.addAll(m_snapshot);
            m_waypointsListAdapter.notifyDataSetChanged();
        }     
    }
}
