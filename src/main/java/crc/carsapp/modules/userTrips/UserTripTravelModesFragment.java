package crc.carsapp.modules.userTrips;

import android.view.View;
import android.widget.Button;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import crc.apikit.CrcLogger;
import crc.carsapp.R;
import crc.carsapp.util.AppModuleConfigurator;
import crc.uikit.CustomBackButtonFragment;
import crc.uikit.DateEntryDialogFragment;
import crc.usertripskit.UserTripViewHelper;
import crc.usertripskit.UserTripsController;
import crc.usertripskit.models.UserTripTravelMode;

import java.util.Date;

import org.jetbrains.annotations.NotNull;

/**
 * Shared travel-mode and departure-time button handling for trip editing screens. Subclasses call
 * setupTravelModes and setupDepartureTime while building their view, and implement
 * switchTravelMode.
 */
abstract public class UserTripTravelModesFragment extends CustomBackButtonFragment {

    private static final String LOG_TAG = "UserTripTravelModesFragment";

    // Button for departure time (which doesn't always make sense, based on the current travel mode, e.g., bicycle trip)
    @NotNull private Button m_departureTimeButton;

    // Departure time of trip (which can help when getting trip planner results)
    @NotNull protected Date m_departureTime = new Date();

    // Flag to prevent multiple UI operations when one is already in progress
    protected boolean m_updateInProgress;

    // Buttons for different travel modes so the user can easily change their plan
    @NotNull private Button m_drivingModeButton;
    @NotNull private Button m_transitModeButton;
    @NotNull private Button m_bicyclingModeButton;
    @NotNull private Button m_walkingModeButton;

    // Called by subclasses to perform travel modes setup work common to all travel modes
    protected void setupTravelModes(@NotNull View theView, @NotNull UserTripTravelMode currentTravelMode) {

        // Set up the various transportation modes for performing the request
        UserTripsController userTripsController = AppModuleConfigurator.getSharedInstance().getUserTripsController(getActivity());

        m_drivingModeButton = theView.findViewById(R.id.your511_edit_trip_driving_mode_button);
        // These mode names must match the cases in updateTravelModeButtons, or the button is never
        // highlighted.
        setTravelModeButton(m_drivingModeButton, userTripsController.findTravelMode("DRIVING"));

        m_transitModeButton = theView.findViewById(R.id.your511_edit_trip_transit_mode_button);
        setTravelModeButton(m_transitModeButton, userTripsController.findTravelMode("TRANSIT"));

        m_bicyclingModeButton = theView.findViewById(R.id.your511_edit_trip_bicycling_mode_button);
        setTravelModeButton(m_bicyclingModeButton, userTripsController.findTravelMode("BICYCLING"));

        m_walkingModeButton = theView.findViewById(R.id.your511_edit_trip_walking_mode_button);
        setTravelModeButton(m_walkingModeButton, userTripsController.findTravelMode("WALKING"));

        // Update the modes with the proper display settings
        updateTravelModeButtons(currentTravelMode);
    }

    // Sets up a travel mode button with information about the mode and the action that will occur when the button is pressed
    private void setTravelModeButton(@NotNull Button modeButton, @NotNull UserTripTravelMode travelMode) {

        UserTripsController userTripsController = AppModuleConfigurator.getSharedInstance().getUserTripsController(getActivity());
        // Enabled state and display name are both looked up by this name.
        final String googleMode = travelMode.getGoogleName();

        // If this travel mode is not enabled, take it off of the screen
        if (userTripsController.isGoogleTravelModeEnabled(googleMode)) {
            // Label the button with the name of the mode
            modeButton.setText(userTripsController.displayNameForGoogleTravelMode(googleMode));
            modeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The subclass is expected to call updateTravelModeUI afterwards so the
                    // highlight and the departure button follow the new mode.
                    switchTravelMode(travelMode);
                }
            });
        }
        else {
            // A hidden button is still recoloured by setButtonSelected, which is harmless because
            // it stays invisible.
            modeButton.setVisibility(View.GONE);
        }
    }

    // Called by subclasses when the travel mode is changed
    protected void updateTravelModeUI(@NotNull UserTripTravelMode travelMode) {

        // Set the travel mode color
        updateTravelModeButtons(travelMode);

        // Adjust the display for other purposes
        updateDepartureTimeButton(travelMode);
    }

    // Highlights the button of the current travel mode
    private void updateTravelModeButtons(@NotNull UserTripTravelMode currentTravelMode) {

        boolean drivingModeSelected = false;
        boolean transitModeSelected = false;
        boolean bicyclingModeSelected = false;
        boolean walkingModeSelected = false;

        // An unknown name matches no case and leaves all four buttons unselected. A null name
        // throws NullPointerException, as any switch on a null String does.
        switch (currentTravelMode.getGoogleName()) {
            case "DRIVING":
                drivingModeSelected = true;
                break;
            case "TRANSIT":
                transitModeSelected = true;
                break;
            case "BICYCLING":
                bicyclingModeSelected = true;
                break;
            case "WALKING":
                walkingModeSelected = true;
                break;
        }

        setButtonSelected(m_drivingModeButton, drivingModeSelected);
        setButtonSelected(m_transitModeButton, transitModeSelected);
        setButtonSelected(m_bicyclingModeButton, bicyclingModeSelected);
        setButtonSelected(m_walkingModeButton, walkingModeSelected);
    }

    private void setButtonSelected(Button modeButton, boolean isSelected) {
        if (isSelected) {
            // Selected buttons are filled with the button colour and white text; unselected ones
            // use the inverse.
            modeButton.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.your511_button_color));
            modeButton.setTextColor(ContextCompat.getColor(getActivity(), R.color.white));
        }
        else {
            modeButton.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.white));
            modeButton.setTextColor(ContextCompat.getColor(getActivity(), R.color.your511_button_color));
        }
    }

    // Called from subclasses to setup the departure button information
    protected void setupDepartureTime(@NotNull View theView, @NotNull UserTripTravelMode currentTravelMode, @NotNull final Fragment parentFragment) {

        // Setup the travel mode and departure time information
        m_departureTimeButton = theView.findViewById(R.id.your511_edit_trip_departure_time_button);
        m_departureTimeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // If an existing update is not in progress
                if (!m_updateInProgress) {
                    CrcLogger.LOG_INFO(LOG_TAG, "Requesting departure time for trip from user");

                    // Tracking time only as a UNIX value has 1000-times the resolution we need, so work in seconds only
                    long timeSinceMidnightInSeconds = UserTripViewHelper.secondsSinceMidnight(m_departureTime);
                    DateEntryDialogFragment dateEntryFragment = DateEntryDialogFragment.newInstance(getString(R.string.your511_departure_time_date_picker_title), timeSinceMidnightInSeconds, UserTripsController.UserTripActivityRequestCode.SET_DEPARTURE_TIME.getValue());
                    // The result goes to parentFragment's onActivityResult under
                    // SET_DEPARTURE_TIME, so that fragment must handle it.
                    dateEntryFragment.setTargetFragment(parentFragment, 0);   // pass 0 in because it's the only place we need it
                    String dateEntryFragmentTag = "DateEntryDialogFragment";
                    dateEntryFragment.show(getFragmentManager(), dateEntryFragmentTag);
                }
                else {
                    CrcLogger.LOG_INFO(LOG_TAG, "Update in progress. Ignoring request to set departure time");
                }
            }
        });

        // Sets the initial visibility and label for the starting mode.
        updateDepartureTimeButton(currentTravelMode);
    }

    // Called by subclass to ensure the departure time button reflects the current travel mode
    protected void updateDepartureTimeButton(@NotNull UserTripTravelMode currentTravelMode) {

        UserTripsController userTripsController = AppModuleConfigurator.getSharedInstance().getUserTripsController(getActivity());
        String currentTravelModeName = currentTravelMode.getGoogleName();

        // Some trip modes don't need departure time information, so reflect that in the UI
        if (userTripsController.doesGoogleTravelModeRequireDepartureTime(currentTravelModeName)) {
            m_departureTimeButton.setVisibility(View.VISIBLE);

            // Format the departure time of day for display
            String userFriendlyDepartureTime = UserTripViewHelper.convertTimeToString(UserTripViewHelper.secondsSinceMidnight(m_departureTime) * 1000L);

            // Update the button with the current departure time
            String editDepartureTimeButton = String.format(getResources().getString(R.string.your511_edit_trip_set_departure_time_button), userFriendlyDepartureTime);
            m_departureTimeButton.setText(editDepartureTimeButton);
        }
        else {
            m_departureTimeButton.setVisibility(View.GONE);
        }
    }

    // Called when the user taps one of the travel mode buttons
    abstract protected void switchTravelMode(@NotNull UserTripTravelMode newTravelMode);
}
