/*
 * Keeps one fragment container showing the trip list, a trip's details or its alert schedule, and
 * starts the login and edit activities with request codes taken from
 * UserTripsController.UserTripActivityRequestCode. Fragments pass only a trip id;
 * onUserTripActivityAction looks the trip up in the shared UserTripsController each time, so every
 * screen is built from the controller's current copy. Deleting a trip or turning off its alerts is
 * asynchronous: a progress dialog opens before the request, and onUserTripActionComplete closes it
 * and picks the next screen on the UI thread. The same request code values serve both as real
 * activity results and as direct calls from the fragments into onActivityResult.
 */
package crc.carsapp.modules.userTrips;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import crc.apikit.CrcLogger;
import crc.carsapp.R;
import crc.carsapp.activities.BaseActivity;
import crc.carsapp.modules.publicAccounts.PublicAccountsLoginActivity;
import crc.carsapp.util.AppModuleConfigurator;
import crc.publicaccountskit.PublicAccountsController;
import crc.publicaccountskit.models.PublicAccount;
import crc.uikit.DialogMessageData;
import crc.uikit.UserMessageDialogFragment;
import crc.usertripskit.UserTripsController;
import crc.usertripskit.models.AlertSchedule;
import crc.usertripskit.models.UserTrip;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Your 511: the logged in user's saved trips. One container shows the trip list, a trip's details
 * or its alert schedule; the fragments ask for each step through onUserTripActivityAction and
 * onActivityResult. Editing a trip runs in EditUserTripActivity.
 */
public class UserTripsActivity extends BaseActivity implements UserTripsController.OnUserTripActionListener {

    private static final String LOG_TAG = "UserTripsActivity";

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.user_trips_activity);

        // After recreation the fragment manager restores the current screen.
        if (savedInstanceState == null) {
            // The trips belong to an account, so the user logs in first when needed.
            final PublicAccountsController publicAccountsController = AppModuleConfigurator.getSharedInstance().getPublicAccountsController(this);
            // The account held by the controller decides; a logged in user goes straight to the
            // list, with a reload so the trips are fetched.
            if (publicAccountsController.isLoggedIn(publicAccountsController.getPublicAccount())) {
                showUserTripsList(true);
            } else {
                CrcLogger.LOG_INFO(LOG_TAG, "User must log in before viewing their trips");
                // The request code brings the result back to the LOGIN_TO_YOUR511_ACTIVITY branch
                // of onActivityResult.
                startActivityForResult(new Intent(this, PublicAccountsLoginActivity.class),
                        UserTripsController.UserTripActivityRequestCode.LOGIN_TO_YOUR511_ACTIVITY.getValue());
            }
        }
    }

    /**
     * Called by the hosted fragments to move to another step for the trip with the given id.
     */
    public void onUserTripActivityAction(UserTripsController.UserTripActivityRequestCode action, int tripId) {
        // An unknown id, such as one for a trip removed in the meantime, gives null; the action is
        // then dropped and the current screen stays.
        final UserTrip userTrip = AppModuleConfigurator.getSharedInstance().getUserTripsController(this).findTripById(tripId);
        if (userTrip == null) {
            CrcLogger.LOG_ERROR(LOG_TAG, "No user trip with id " + tripId + " for action " + action);
            return;
        }

        switch (action) {
            // Both cases build a new details fragment from the trip just looked up, so a changed
            // alert schedule shows in it.
            case VIEW_TRIP_DETAILS:
            case ALERTS_UPDATED:
                CrcLogger.LOG_INFO(LOG_TAG, "Showing details of user trip " + userTrip.getName());
                showFragment(UserTripDetailsFragment.newInstance(userTrip));
                break;
            case SCHEDULE_ALERTS:
                CrcLogger.LOG_INFO(LOG_TAG, "Showing alert schedule of user trip " + userTrip.getName());
                showFragment(UserTripScheduleAlertsFragment.newInstance(userTrip));
                break;
            case EDIT_TRIP:
                CrcLogger.LOG_INFO(LOG_TAG, "Starting activity to edit user trip " + userTrip.getName());
                // The edit screens work on the trip held by the shared controller.
                EditedUserTripController.getSharedInstance().startEditedUserTrip(userTrip, this);
                // The result arrives in the EDIT_USER_TRIP_ACTIVITY branch of onActivityResult.
                startActivityForResult(new Intent(this, EditUserTripActivity.class),
                        UserTripsController.UserTripActivityRequestCode.EDIT_USER_TRIP_ACTIVITY.getValue());
                break;
            case TURN_OFF_ALERTS:
                final AlertSchedule alertSchedule = userTrip.getTripAlertSchedule();
                // Without a schedule no request is sent and no progress dialog is opened, so no
                // completion callback follows.
                if (alertSchedule == null) {
                    CrcLogger.LOG_ERROR(LOG_TAG, "User trip " + userTrip.getName() + " has no alert schedule to turn off");
                    break;
                }
                CrcLogger.LOG_INFO(LOG_TAG, "Turning off alerts of user trip " + userTrip.getName());
                // Opened for each asynchronous request; onUserTripActionComplete closes it whether
                // the request succeeds or fails.
                showProgressDialog();
                // This activity is the listener, so the controller answers through
                // onUserTripActionComplete.
                AppModuleConfigurator.getSharedInstance().getUserTripsController(this).deleteTripAlertSchedule(alertSchedule, userTrip, getPublicAccount(), this);
                break;
            case DELETE_TRIP:
                CrcLogger.LOG_INFO(LOG_TAG, "Deleting user trip " + userTrip.getName());
                showProgressDialog();
                AppModuleConfigurator.getSharedInstance().getUserTripsController(this).deleteUserTrip(userTrip, getPublicAccount(), this);
                break;
            default:
                CrcLogger.LOG_ERROR(LOG_TAG, "Unknown action requested " + action);
                break;
        }
    }

    /**
     * Receives real activity results and direct calls from the fragments, so data may be null.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Called first for every request code, including those the branches below do not handle.
        super.onActivityResult(requestCode, resultCode, data);

        // Ends the whole Your 511 flow, whatever screen is showing.
        if (requestCode == UserTripsController.UserTripActivityRequestCode.YOUR511_CLOSE_ACTIVITY.getValue()) {
            CrcLogger.LOG_INFO(LOG_TAG, "User is done with their trips. Closing up");
            finish();
        } else if (requestCode == UserTripsController.UserTripActivityRequestCode.VIEW_TRIP_DETAILS.getValue()) {
            CrcLogger.LOG_INFO(LOG_TAG, "User came back from the trip details. Showing the list of trips");
            // The list is shown again without a reload, since viewing details changes no trip.
            showUserTripsList(false);
        } else if (requestCode == UserTripsController.UserTripActivityRequestCode.LOGIN_TO_YOUR511_ACTIVITY.getValue()) {
            // The login activity sets no result, so the account's state decides.
            final PublicAccountsController publicAccountsController = AppModuleConfigurator.getSharedInstance().getPublicAccountsController(this);
            // A user who backs out of the login screen without logging in ends up in the else
            // branch and the activity closes.
            if (publicAccountsController.isLoggedIn(publicAccountsController.getPublicAccount())) {
                showUserTripsList(true);
            } else {
                CrcLogger.LOG_INFO(LOG_TAG, "User did not log in. Closing up");
                finish();
            }
        } else if (requestCode == UserTripsController.UserTripActivityRequestCode.EDIT_USER_TRIP_ACTIVITY.getValue()) {
            // The close511 extra takes precedence over the result code: the user is done with
            // Your 511 altogether.
            boolean closeAll = false;
            if (data != null) {
                // A missing extra counts as false, so only an explicit close511 of true closes
                // everything.
                closeAll = data.getBooleanExtra("close511", false);
            }

            if (closeAll) {
                CrcLogger.LOG_INFO(LOG_TAG, "User hit done button. Closing up and showing the map");
                finish();
            } else if (resultCode == Activity.RESULT_OK) {
                CrcLogger.LOG_INFO(LOG_TAG, "User trip was saved. Reloading the list of trips");
                showUserTripsList(true);
            } else {
                // The trip details are still showing.
                CrcLogger.LOG_INFO(LOG_TAG, "User cancelled editing the trip");
            }
        }
    }

    @Override
    public void onUserTripActionComplete(final UserTripsController.UserTripsControllerAction action, final boolean requestSuccess,
                                         final int tripId, @NotNull final String errorMessage, final int errorCode) {
        // The controller calls back on its own thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Runs before checking the result, so the dialog opened in
                // onUserTripActivityAction never stays up.
                closeProgressDialog();

                if (requestSuccess) {
                    // Successful actions other than these two change no screen here.
                    if (action == UserTripsController.UserTripsControllerAction.DELETE_TRIP) {
                        CrcLogger.LOG_INFO(LOG_TAG, "User trip " + tripId + " deleted. Showing the list of trips");
                        showUserTripsList(false);
                    } else if (action == UserTripsController.UserTripsControllerAction.TURN_ALERTS_OFF) {
                        CrcLogger.LOG_INFO(LOG_TAG, "Alerts of user trip " + tripId + " turned off");
                        // Goes back through the normal details path, which looks the trip up again
                        // by id.
                        onUserTripActivityAction(UserTripsController.UserTripActivityRequestCode.VIEW_TRIP_DETAILS, tripId);
                    }
                } else {
                    CrcLogger.LOG_ERROR(LOG_TAG, "Action " + action + " failed for user trip " + tripId + ". Reason is " + errorMessage);
                    String displayMessage = errorMessage;
                    // An expired or invalid session needs a new login.
                    if (errorCode == 401) {
                        // Invalidates the stored token, so the account counts as logged out and
                        // the next visit asks for a login again.
                        getPublicAccount().getAuthToken().invalidate(UserTripsActivity.this);
                        // Only a 401 replaces the controller's message; any other error shows
                        // errorMessage as given.
                        displayMessage = getString(R.string.your511_session_expired_details);
                    }
                    final DialogMessageData dialogMessageData = new DialogMessageData();
                    dialogMessageData.setDetailMessage(displayMessage);
                    UserMessageDialogFragment.newInstance(dialogMessageData).show(getSupportFragmentManager(), "UserMessageDialogFragment");
                }
            }
        });
    }

    private void showUserTripsList(boolean reloadUserTrips) {
        showFragment(UserTripsListFragment.newInstance(reloadUserTrips));
    }

    private void showFragment(@NotNull Fragment fragment) {
        final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Replacing keeps a single screen in the container; the new fragment is not added to the
        // back stack.
        transaction.replace(R.id.user_trips_fragment_container, fragment);
        // Results and controller callbacks may arrive after the state is saved; a plain commit
        // would throw then, and this commit may instead be lost on recreation.
        transaction.commitAllowingStateLoss();
    }

    @NotNull
    private PublicAccount getPublicAccount() {
        // Read from the controller on each call, so after a new login the current account and its
        // token are used.
        return AppModuleConfigurator.getSharedInstance().getPublicAccountsController(this).getPublicAccount();
    }
}
