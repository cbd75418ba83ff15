/*
 * Lets the user edit when and how alerts for one saved trip are sent: by email, by SMS, within a
 * daily time window, and on chosen weekdays. The fragment takes the trip from its arguments and
 * builds a working copy of its alert schedule once. Every switch, and every time-picker result
 * handled in onActivityResult, changes only that copy. save hands the copy to UserTripsController
 * with this fragment as listener, and onUserTripActionComplete then reports back to
 * UserTripsActivity or shows an error dialog. cancel leaves the trip's schedule untouched and
 * notifies the same activity.
 */
package crc.carsapp.modules.userTrips;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import crc.apikit.CrcLogger;
import crc.carsapp.R;
import crc.carsapp.util.AppModuleConfigurator;
import crc.publicaccountskit.PublicAccountsController;
import crc.publicaccountskit.models.AlertSettings;
import crc.publicaccountskit.models.PublicAccount;
import crc.uikit.DateEntryDialogFragment;
import crc.uikit.DialogMessageData;
import crc.uikit.SaveableFragment;
import crc.uikit.UserMessageDialogFragment;
import crc.usertripskit.UserTripViewHelper;
import crc.usertripskit.UserTripsController;
import crc.usertripskit.models.AlertSchedule;
import crc.usertripskit.models.UserTrip;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Listens for the controller's answer to the save request, and also for the result of the
 * time-entry dialog through onActivityResult.
 */
public class UserTripScheduleAlertsFragment extends SaveableFragment implements UserTripsController.OnUserTripActionListener {

    // Debugging
    private static final String LOG_TAG = "PublicAccountEditNameFragment";

    // Bundle keys
    private static final String USER_TRIP_KEY = "userTrip";

    // Data
    @NotNull private UserTrip m_userTrip;
    /**
     * Initialised so the field is never null. The first onCreateView replaces it with a copy or a
     * default before any listener can read it.
     */
    @NotNull private AlertSchedule m_localAlertSchedule = new AlertSchedule();
    /**
     * Set on the first onCreateView so that later view rebuilds of this retained instance keep the
     * edits in progress instead of reloading the trip's schedule.
     */
    private boolean m_localScheduleLoaded = false;

    /**
     * Passes the trip in the arguments bundle as a Parcelable, so onCreate can read it back.
     */
    public static UserTripScheduleAlertsFragment newInstance(@NotNull UserTrip userTrip) {
        UserTripScheduleAlertsFragment fragment = new UserTripScheduleAlertsFragment();
        // The same instance, with its m_userTrip, is reused across configuration changes, so
        // onCreate reads the arguments only once. onCreateView still runs again but keeps the
        // local schedule already being edited.
        fragment.setRetainInstance(true);
        // A capacity of one, because the bundle holds only the trip.
        Bundle args = new Bundle(1);
        args.putParcelable(USER_TRIP_KEY, userTrip);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle args = getArguments();
        // Because the instance is retained, this runs once and m_userTrip stays the same object
        // for the life of the edit.
        m_userTrip = args.getParcelable(USER_TRIP_KEY);
    }

    @Override
    public View onCreateView(@NotNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // m_view is kept so that onActivityResult can find the start and end time labels again
        // when a dialog returns.
        m_view = inflater.inflate(R.layout.your511_schedule_alerts_fragment, container, false);

        String fragmentTitle = getResources().getString(R.string.your511_schedule_alerts_title);
        setupFragment(fragmentTitle, true);

        if (!m_localScheduleLoaded) {
            m_localScheduleLoaded = true;
            AlertSchedule currentAlertSchedule = m_userTrip.getTripAlertSchedule();
            if (currentAlertSchedule != null) {
                // Copy the current alert information in case the user cancels the edit action
                m_localAlertSchedule = currentAlertSchedule.copy();
            }
            else {
                // Start with a default alert schedule to help the user
                m_localAlertSchedule = AlertSchedule.defaultAlertSchedule();
            }
        }

        // Populate the layout with the user's information
        PublicAccountsController publicAccountsController = AppModuleConfigurator.getSharedInstance().getPublicAccountsController(getActivity());
        // The account supplies only the labels and the phone verification state; the toggles below
        // never write to it.
        PublicAccount publicAccount = publicAccountsController.getPublicAccount();

        // Setup the email address
        Switch emailSwitch = (Switch) m_view.findViewById(R.id.your511_schedule_alerts_email);
        // The email switch is labelled with the account's address, and its checked state comes
        // from the working copy.
        emailSwitch.setText(publicAccount.getEmail());
        boolean sendToEmail = m_localAlertSchedule.getSendEmail();
        emailSwitch.setChecked(sendToEmail);
        // Each click flips the stored flag instead of reading the switch's checked state, so the
        // model and the switch stay in step as long as every click reaches this listener. For
        // example, with sendEmail false the switch starts unchecked, and one tap sets both to
        // true.
        emailSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CrcLogger.LOG_INFO(LOG_TAG, "Send alerts to email toggled");
                boolean sendEmail = m_localAlertSchedule.getSendEmail();
                m_localAlertSchedule.setSendEmail(!sendEmail);
            }
        });

        // Setup the phone number
        Switch phoneSwitch = (Switch) m_view.findViewById(R.id.your511_schedule_alerts_phone);
        AlertSettings alertSettings = publicAccount.getAlertSettings();
        // SMS can be toggled only for a verified phone. Otherwise the switch is hidden, and the
        // copy's SMS flag keeps whatever value it got from the trip or the default schedule.
        if (alertSettings.getVerificationStatus() == AlertSettings.PhoneVerificationStatus.VERIFIED) {
            String phoneNumber = alertSettings.formattedPhoneNumber();
            phoneSwitch.setText(phoneNumber);
            boolean sendToPhone = m_localAlertSchedule.getSendSms();
            phoneSwitch.setChecked(sendToPhone);
            phoneSwitch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CrcLogger.LOG_INFO(LOG_TAG, "Send alerts to phone toggled");
                    boolean sendSms = m_localAlertSchedule.getSendSms();
                    m_localAlertSchedule.setSendSms(!sendSms);
                }
            });
        }
        else {
            phoneSwitch.setVisibility(View.GONE);
        }

        // Setup the start and end time for the alert window
        TextView alertStartTime = (TextView) m_view.findViewById(R.id.your511_schedule_alerts_start);
        // The schedule holds times in milliseconds, and convertTimeToString turns them into the
        // label text.
        String convertedTime = UserTripViewHelper.convertTimeToString(m_localAlertSchedule.getStartTimeInMilliseconds());
        alertStartTime.setText(convertedTime);
        // Tapping the label opens the time dialog; the label is refreshed only when the dialog
        // returns a result.
        alertStartTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setAlertStartTime(v);
            }
        });

        TextView alertEndTime = (TextView) m_view.findViewById(R.id.your511_schedule_alerts_end);
        convertedTime = UserTripViewHelper.convertTimeToString(m_localAlertSchedule.getEndTimeInMilliseconds());
        alertEndTime.setText(convertedTime);
        alertEndTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setAlertEndTime(v);
            }
        });

        // Setup the alert days of the week
        Switch switchButton = (Switch) m_view.findViewById(R.id.your511_schedule_alerts_monday);
        // Each of the seven weekday blocks below follows the same pattern, keyed by that day's
        // AlertDaysOfWeek value. A change to one block must be mirrored in the other six.
        boolean alertEnabled = m_localAlertSchedule.isAlertActiveForDay(AlertSchedule.AlertDaysOfWeek.MONDAY.getDay());
        switchButton.setChecked(alertEnabled);
        switchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CrcLogger.LOG_INFO(LOG_TAG, "Monday alerts setting toggled");
                boolean alertEnabled = m_localAlertSchedule.isAlertActiveForDay(AlertSchedule.AlertDaysOfWeek.MONDAY.getDay());
                // Like the email switch, this flips the day's stored status rather than reading
                // the switch state.
                m_localAlertSchedule.setAlertStatusForDay(!alertEnabled, AlertSchedule.AlertDaysOfWeek.MONDAY.getDay());
            }
        });

        switchButton = (Switch) m_view.findViewById(R.id.your511_schedule_alerts_tuesday);
        alertEnabled = m_localAlertSchedule.isAlertActiveForDay(AlertSchedule.AlertDaysOfWeek.TUESDAY.getDay());
        switchButton.setChecked(alertEnabled);
        switchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CrcLogger.LOG_INFO(LOG_TAG, "Tuesday alerts setting toggled");
                boolean alertEnabled = m_localAlertSchedule.isAlertActiveForDay(AlertSchedule.AlertDaysOfWeek.TUESDAY.getDay());
                m_localAlertSchedule.setAlertStatusForDay(!alertEnabled, AlertSchedule.AlertDaysOfWeek.TUESDAY.getDay());
            }
        });

        switchButton = (Switch) m_view.findViewById(R.id.your511_schedule_alerts_wednesday);
        alertEnabled = m_localAlertSchedule.isAlertActiveForDay(AlertSchedule.AlertDaysOfWeek.WEDNESDAY.getDay());
        switchButton.setChecked(alertEnabled);
        switchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CrcLogger.LOG_INFO(LOG_TAG, "Wednesday alerts setting toggled");
                boolean alertEnabled = m_localAlertSchedule.isAlertActiveForDay(AlertSchedule.AlertDaysOfWeek.WEDNESDAY.getDay());
                m_localAlertSchedule.setAlertStatusForDay(!alertEnabled, AlertSchedule.AlertDaysOfWeek.WEDNESDAY.getDay());
            }
        });

        switchButton = (Switch) m_view.findViewById(R.id.your511_schedule_alerts_thursday);
        alertEnabled = m_localAlertSchedule.isAlertActiveForDay(AlertSchedule.AlertDaysOfWeek.THURSDAY.getDay());
        switchButton.setChecked(alertEnabled);
        switchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CrcLogger.LOG_INFO(LOG_TAG, "Thursday alerts setting toggled");
                boolean alertEnabled = m_localAlertSchedule.isAlertActiveForDay(AlertSchedule.AlertDaysOfWeek.THURSDAY.getDay());
                m_localAlertSchedule.setAlertStatusForDay(!alertEnabled, AlertSchedule.AlertDaysOfWeek.THURSDAY.getDay());
            }
        });

        switchButton = (Switch) m_view.findViewById(R.id.your511_schedule_alerts_friday);
        alertEnabled = m_localAlertSchedule.isAlertActiveForDay(AlertSchedule.AlertDaysOfWeek.FRIDAY.getDay());
        switchButton.setChecked(alertEnabled);
        switchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CrcLogger.LOG_INFO(LOG_TAG, "Friday alerts setting toggled");
                boolean alertEnabled = m_localAlertSchedule.isAlertActiveForDay(AlertSchedule.AlertDaysOfWeek.FRIDAY.getDay());
                m_localAlertSchedule.setAlertStatusForDay(!alertEnabled, AlertSchedule.AlertDaysOfWeek.FRIDAY.getDay());
            }
        });

        switchButton = (Switch) m_view.findViewById(R.id.your511_schedule_alerts_saturday);
        alertEnabled = m_localAlertSchedule.isAlertActiveForDay(AlertSchedule.AlertDaysOfWeek.SATURDAY.getDay());
        switchButton.setChecked(alertEnabled);
        switchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CrcLogger.LOG_INFO(LOG_TAG, "Saturday alerts setting toggled");
                boolean alertEnabled = m_localAlertSchedule.isAlertActiveForDay(AlertSchedule.AlertDaysOfWeek.SATURDAY.getDay());
                m_localAlertSchedule.setAlertStatusForDay(!alertEnabled, AlertSchedule.AlertDaysOfWeek.SATURDAY.getDay());
            }
        });

        switchButton = (Switch) m_view.findViewById(R.id.your511_schedule_alerts_sunday);
        alertEnabled = m_localAlertSchedule.isAlertActiveForDay(AlertSchedule.AlertDaysOfWeek.SUNDAY.getDay());
        switchButton.setChecked(alertEnabled);
        switchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CrcLogger.LOG_INFO(LOG_TAG, "Sunday alerts setting toggled");
                boolean alertEnabled = m_localAlertSchedule.isAlertActiveForDay(AlertSchedule.AlertDaysOfWeek.SUNDAY.getDay());
                m_localAlertSchedule.setAlertStatusForDay(!alertEnabled, AlertSchedule.AlertDaysOfWeek.SUNDAY.getDay());
            }
        });

        return m_view;
    }

    /**
     * The view argument is not used. The stored milliseconds are divided down to seconds for the
     * dialog; for example, 28,800,000 ms becomes 28,800 s. Integer division drops any sub-second
     * remainder.
     */
    public void setAlertStartTime(View view) {
        CrcLogger.LOG_INFO(LOG_TAG, "Setting alert start time");
        long currentStartTime = m_localAlertSchedule.getStartTimeInMilliseconds();

        // Tracking time only as a UNIX value has 1000-times the resolution we need, so work in seconds only
        currentStartTime = currentStartTime / 1000;
        // The ALERT_START_TIME request code is what lets onActivityResult tell this dialog's
        // answer apart from the end-time one.
        DateEntryDialogFragment dateEntryFragment = DateEntryDialogFragment.newInstance(getString(R.string.your511_schedule_alerts_start_time), currentStartTime, UserTripsController.UserTripActivityRequestCode.ALERT_START_TIME.getValue());
        // Makes this fragment the dialog's target, so its result reaches onActivityResult. That
        // method branches on the code given to newInstance, not on this 0.
        dateEntryFragment.setTargetFragment(this, 0);   // pass 0 in because it's the only place we need it
        String dateEntryFragmentTag = "DateEntryDialogFragment";
        // Both time dialogs use the same tag, so only one of them is expected to be showing at a
        // time.
        dateEntryFragment.show(getFragmentManager(), dateEntryFragmentTag);
    }

    /**
     * Mirrors setAlertStartTime for the end of the window, using the ALERT_END_TIME request code
     * so the result goes to the other branch.
     */
    public void setAlertEndTime(View view) {
        CrcLogger.LOG_INFO(LOG_TAG, "Setting alert end time");
        long currentEndTime = m_localAlertSchedule.getEndTimeInMilliseconds();

        // Tracking time only as a UNIX value has 1000-times the resolution we need, so work in seconds only
        currentEndTime = currentEndTime / 1000;
        DateEntryDialogFragment dateEntryFragment = DateEntryDialogFragment.newInstance(getString(R.string.your511_schedule_alerts_end_time), currentEndTime, UserTripsController.UserTripActivityRequestCode.ALERT_END_TIME.getValue());
        dateEntryFragment.setTargetFragment(this, 0);   // pass 0 in because it's the only place we need it
        String dateEntryFragmentTag = "DateEntryDialogFragment";
        dateEntryFragment.show(getFragmentManager(), dateEntryFragmentTag);
    }

    /**
     * Only RESULT_OK changes anything, so a dismissed dialog leaves the schedule and its labels as
     * they were.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Make sure we heard back from the date entry user
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == UserTripsController.UserTripActivityRequestCode.ALERT_START_TIME.getValue()) {
                CrcLogger.LOG_INFO(LOG_TAG, "Alert start time updated");
                // The dialog answers in seconds, which are scaled back to milliseconds; for
                // example, 61,200 becomes 61,200,000. A missing "date" extra yields 0.
                long startTime = data.getLongExtra("date", 0) * 1000;
                m_localAlertSchedule.setStartTimeInMilliseconds(startTime);
                TextView alertStartTime = (TextView) m_view.findViewById(R.id.your511_schedule_alerts_start);
                String convertedTime = UserTripViewHelper.convertTimeToString(m_localAlertSchedule.getStartTimeInMilliseconds());
                alertStartTime.setText(convertedTime);
                // The form is revalidated after each time change, so the save button follows the
                // new window.
                validateForm();
            }
            else if (requestCode == UserTripsController.UserTripActivityRequestCode.ALERT_END_TIME.getValue()) {
                CrcLogger.LOG_INFO(LOG_TAG, "Alert end time updated");
                // Same seconds-to-milliseconds conversion as for the start time.
                long endTime = data.getLongExtra("date", 0) * 1000;
                m_localAlertSchedule.setEndTimeInMilliseconds(endTime);
                TextView alertEndTime = (TextView) m_view.findViewById(R.id.your511_schedule_alerts_end);
                String convertedTime = UserTripViewHelper.convertTimeToString(m_localAlertSchedule.getEndTimeInMilliseconds());
                alertEndTime.setText(convertedTime);
                validateForm();
            }
        }
    }

    /**
     * Runs super.save first, then warns about an inactive account, then sends the copy. The answer
     * arrives later through onUserTripActionComplete, because this fragment is passed as the
     * listener.
     */
    @Override
    protected void save() {
        super.save();

        CrcLogger.LOG_INFO(LOG_TAG, "Saving our updated trip alert schedule!");

        // Give the user some feedback if they are trying to enable alerts but they have not activated their account yet
        PublicAccountsController publicAccountsController = AppModuleConfigurator.getSharedInstance().getPublicAccountsController(getActivity());
        PublicAccount publicAccount = publicAccountsController.getPublicAccount();
        if (!publicAccountsController.isAccountActive(publicAccount)) {
            CrcLogger.LOG_INFO(LOG_TAG, "User is updating their trip alert schedule, but they have not activated their account yet");

            DialogMessageData data = new DialogMessageData();
            data.setDetailMessage(getString(R.string.your511_alerts_not_sent_account_not_active_message));
            // This is only a notice. Execution continues, and the schedule is still sent to the
            // controller below.
            UserMessageDialogFragment.newInstance(data).show(getFragmentManager(), "UserMessageDialogFragment");
        }

        UserTripsController userTripsController = AppModuleConfigurator.getSharedInstance().getUserTripsController(getActivity());
        // The working copy is what gets submitted; this fragment never writes it back onto
        // m_userTrip itself.
        userTripsController.updateTripAlertSchedule(m_localAlertSchedule, m_userTrip, publicAccount, this);
    }

    /**
     * The callback may run off the main thread, so the UI work is posted with runOnUiThread. It is
     * skipped entirely if the fragment has no activity any more.
     */
    @Override
    public void onUserTripActionComplete(UserTripsController.UserTripsControllerAction controllerAction, boolean actionSuccessful, int extra, @NotNull String errorMessage, int errorCode) {
        // Answers for other controller actions are ignored here.
        if (controllerAction == UserTripsController.UserTripsControllerAction.SCHEDULE_ALERTS) {

            Activity activity = getActivity();
            if (activity == null) {
                return;
            }
            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    // The operation is done, so just close the progress UI
                    closeProgressDialog();

                    if (actionSuccessful) {
                        CrcLogger.LOG_INFO(LOG_TAG, "Alert schedule updated for user trip");

                        // Let the calling activity know what happened so we can update the UI appropriately. We can safely cast
                        // the activity to be a UserTripsActivity since that's the only place we show this controller
                        UserTripsActivity calling_activity = (UserTripsActivity) getActivity();
                        // On success the activity is told ALERTS_UPDATED along with the trip id,
                        // which is the same signal cancel sends.
                        calling_activity.onUserTripActivityAction(UserTripsController.UserTripActivityRequestCode.ALERTS_UPDATED, m_userTrip.getTripId());
                    } else {
                        CrcLogger.LOG_INFO(LOG_TAG, "Error saving alert schedule for user trip. Reason is " + errorMessage);

                        String displayMessage = errorMessage;

                        // If the request failed because of an expired/invalid session, give the user a friendlier message than
                        // directly displaying the error code
                        if (errorCode == 401) {

                            // Invalidate the auth token of the user's public account
                            AppModuleConfigurator moduleConfigurator = AppModuleConfigurator.getSharedInstance();
                            // Code 401 is HTTP Unauthorized. In that case the stored auth token of
                            // the account is invalidated, and the session-expired text replaces
                            // the server's message.
                            PublicAccountsController publicAccountsController = moduleConfigurator.getPublicAccountsController(getContext());
                            PublicAccount account = publicAccountsController.getPublicAccount();
                            account.getAuthToken().invalidate(getContext());

                            // Reset the error message
                            displayMessage = getString(R.string.your511_session_expired_details);
                        }

                        DialogMessageData data = new DialogMessageData();
                        data.setDetailMessage(displayMessage);
                        // The dialog shows either the server's error message or the
                        // session-expired text, and the user stays on this screen with their edits
                        // kept in the copy.
                        UserMessageDialogFragment.newInstance(data).show(getFragmentManager(), "UserMessageDialogFragment");
                    }
                }
            });
        }
    }

    /**
     * Because all edits went only to the working copy, cancelling just drops it. The activity
     * still receives ALERTS_UPDATED, exactly as after a successful save.
     */
    @Override
    protected void cancel() {
        super.cancel();

        CrcLogger.LOG_INFO(LOG_TAG, "User cancelled editing of the alert schedule for user trip");

        // Let the calling activity know what happened so we can update the UI appropriately. We can safely cast
        // the activity to be a UserTripsActivity since that's the only place we show this controller
        UserTripsActivity calling_activity = (UserTripsActivity) getActivity();
        calling_activity.onUserTripActivityAction(UserTripsController.UserTripActivityRequestCode.ALERTS_UPDATED, m_userTrip.getTripId());
    }

    /**
     * Save is allowed only when the start time is strictly before the end time, so equal times
     * disable it. A window such as 22:00 to 06:00 (79,200,000 ms against 21,600,000 ms) also
     * disables it.
     */
    @Override
    protected void validateForm() {

        // If the alert start time is not before the end time, disable the save button, otherwise enable it
        if (m_localAlertSchedule.getStartTimeInMilliseconds() >= m_localAlertSchedule.getEndTimeInMilliseconds()) {
            disableSaveButton();
        }
        else {
            enableSaveButton();
        }
    }
}
