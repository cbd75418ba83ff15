/*
 * Lets the user pick one SMS alert level from four buttons and toggle statewide emergency
 * messages, editing a local AlertSettings passed in through the arguments bundle. Each tap updates
 * the local settings, restyles the buttons and calls validateForm. validateForm enables Save only
 * while the local settings differ, by equals, from the alert settings on the controller's current
 * account. save sends the local settings to the server with this fragment as listener. On success
 * they are set on the account and, as on cancel, handed to the host PublicAccountsMyAlertsActivity
 * by calling its onActivityResult with the CHANGE_ALERT_SETTINGS request code.
 */
package crc.carsapp.modules.publicAccounts;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import crc.apikit.CrcLogger;
import crc.carsapp.R;
import crc.carsapp.util.AppModuleConfigurator;
import crc.publicaccountskit.PublicAccountsController;
import crc.publicaccountskit.models.AlertSettings;
import crc.publicaccountskit.models.AlertSettings.SMSReportLevel;
import crc.publicaccountskit.models.PublicAccount;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PublicAccountsConfigureAlertsFragment extends PublicAccountsSaveableFragment {
    private static final String LOG_TAG = "PublicAccountsConfigureAlertsFragment";

    /**
     * Level buttons. enableAlertSettings highlights exactly one of them for the four named levels
     * and none for any other level.
     */
    @NotNull Button m_criticalAlertsButton;
    @NotNull Button m_urgentAlertsButton;
    @NotNull Button m_routineAlertsButton;
    @NotNull Button m_allAlertsButton;
    /**
     * Warning that enableAlertSettings makes visible only for the ROUTINE and ALL levels.
     */
    @NotNull TextView m_highNumberOfAlertsTextView;
    @NotNull Switch m_statewideEmergencySwitch;

    /**
     * Working settings edited by the buttons and the switch. The initial empty instance is
     * replaced in onCreate by the one from the arguments.
     */
    @NotNull private AlertSettings m_localAlertSettings = new AlertSettings();

    public static PublicAccountsConfigureAlertsFragment newInstance(@NotNull AlertSettings alertSettings) {
        PublicAccountsConfigureAlertsFragment alertsFragment = new PublicAccountsConfigureAlertsFragment();
        alertsFragment.setRetainInstance(true);

        Bundle args = new Bundle(1);
        // Stores the result of copy() under alertSettings, the key onCreate reads back.
        args.putParcelable("alertSettings", alertSettings.copy());

        alertsFragment.setArguments(args);
        return alertsFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();
        // Relies on newInstance having set the arguments. The parcelled value replaces the default
        // AlertSettings.
        m_localAlertSettings = arguments.getParcelable("alertSettings");
    }

    @Override
    public View onCreateView(@NotNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        m_view = inflater.inflate(R.layout.public_accounts_configure_alert_settings, container, false);
        setupFragment(getResources().getString(R.string.publicaccounts_my_alerts_header), true);

        m_criticalAlertsButton = m_view.findViewById(R.id.public_accounts_critical_reports_button);
        m_criticalAlertsButton.setText(SMSReportLevel.CRITICAL.getLabel());
        m_criticalAlertsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enableAlertSettings(SMSReportLevel.CRITICAL);
            }
        });

        m_urgentAlertsButton = m_view.findViewById(R.id.public_accounts_urgent_reports_button);
        m_urgentAlertsButton.setText(SMSReportLevel.URGENT.getLabel());
        m_urgentAlertsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enableAlertSettings(SMSReportLevel.URGENT);
            }
        });

        m_routineAlertsButton = m_view.findViewById(R.id.public_accounts_routine_reports_button);
        m_routineAlertsButton.setText(SMSReportLevel.ROUTINE.getLabel());
        m_routineAlertsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enableAlertSettings(SMSReportLevel.ROUTINE);
            }
        });

        m_allAlertsButton = m_view.findViewById(R.id.public_accounts_all_reports_button);
        m_allAlertsButton.setText(SMSReportLevel.ALL.getLabel());
        m_allAlertsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enableAlertSettings(SMSReportLevel.ALL);
            }
        });

        m_highNumberOfAlertsTextView = m_view.findViewById(R.id.public_accounts_my_alerts_high_number_of_messages_text_view);

        m_statewideEmergencySwitch = m_view.findViewById(R.id.public_accounts_my_alerts_statewide_emergency_switch);
        // Seeded from the local settings, not from the account.
        m_statewideEmergencySwitch.setChecked(m_localAlertSettings.getSendStatewideMessages());

        m_statewideEmergencySwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips the stored flag from its own last value rather than reading isChecked.
                // Flag and switch stay in step as long as the switch changes only through clicks.
                boolean statewideSetting = m_localAlertSettings.getSendStatewideMessages();

                CrcLogger.LOG_INFO(LOG_TAG, "Statewide emergency setting toggled");
                m_localAlertSettings.setSendStatewideMessages(!statewideSetting);
                validateForm();
            }
        });

        // Save is disabled first, then enableAlertSettings applies the stored level, restyles the
        // buttons and calls validateForm, which decides the final Save state. So opening with
        // settings that equal the account's starts with Save off.
        disableSaveButton();
        enableAlertSettings(m_localAlertSettings.getSMSReportLevel());
        return m_view;
    }

    protected void save() {
        super.save();

        CrcLogger.LOG_INFO(LOG_TAG, "Saving user's alert settings");
        PublicAccountsController publicAccountController = AppModuleConfigurator.getSharedInstance().getPublicAccountsController(getActivity());
        PublicAccount publicAccount = publicAccountController.getPublicAccount();
        // Sends the local settings for the controller's current account. The outcome arrives in
        // onPublicAccountActionComplete.
        publicAccountController.updateAlertSettings(m_localAlertSettings, publicAccount, this);
    }

    @Override
    public void onPublicAccountActionComplete(final PublicAccountsController.PublicAccountsAction action, final boolean successful, @Nullable String errorMessage) {
        // The action argument is not inspected, so any successful action reported to this listener
        // takes the success path.
        super.onPublicAccountActionComplete(action, successful, errorMessage);

        // Posted to the UI thread because it touches the activity. A failed action does nothing
        // here beyond the base call.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (successful) {
                    CrcLogger.LOG_INFO(LOG_TAG, "User's alert settings saved on the server");

                    //Be sure to set the public account to ensure that the sms report level is still accurate on the models
                    AppModuleConfigurator appModuleConfigurator = AppModuleConfigurator.getSharedInstance();
                    PublicAccountsController publicAccountsController = appModuleConfigurator.getPublicAccountsController(getActivity());
                    PublicAccount publicAccount = publicAccountsController.getPublicAccount();
                    // Updates the cached account so that later validateForm comparisons see the
                    // saved settings.
                    publicAccount.setAlertSettings(m_localAlertSettings);

                    // Success is handed back by calling the host's onActivityResult directly. The
                    // cast requires the host to be a PublicAccountsMyAlertsActivity.
                    Intent intent = new Intent();
                    intent.putExtra("alertSettings", m_localAlertSettings);
                    ((PublicAccountsMyAlertsActivity)PublicAccountsConfigureAlertsFragment.this.getActivity()).onActivityResult(
                        PublicAccountsMyAlertsActivity.PublicAccountsMyAlertsActivityRequestCode.CHANGE_ALERT_SETTINGS.getValue(),
                        Activity.RESULT_OK,
                        intent
                    );
                }
            }
        });
    }

    @Override
    protected void cancel() {
        super.cancel();
        CrcLogger.LOG_INFO(LOG_TAG, "User cancelled configuring their alert settings");

        Intent intent = new Intent();
        // Passes the local settings as they now stand. RESULT_CANCELED tells the host that no save
        // happened.
        intent.putExtra("alertSettings", m_localAlertSettings);

        ((PublicAccountsMyAlertsActivity)PublicAccountsConfigureAlertsFragment.this.getActivity()).onActivityResult(
            PublicAccountsMyAlertsActivity.PublicAccountsMyAlertsActivityRequestCode.CHANGE_ALERT_SETTINGS.getValue(),
            Activity.RESULT_CANCELED,
            intent
        );
    }

    /**
     * Records the level on the local settings first, then highlights the matching button. Example:
     * tapping URGENT leaves URGENT filled, the other three plain, and the warning hidden.
     */
    private void enableAlertSettings(SMSReportLevel level) {
        m_localAlertSettings.setSMSReportLevel(level);
        // Set true only by the ROUTINE and ALL cases.
        boolean showHighNumberOfAlertsMessage = false;

        switch (level) {
            case CRITICAL:
                setButtonSelected(m_criticalAlertsButton, true);
                setButtonSelected(m_urgentAlertsButton, false);
                setButtonSelected(m_routineAlertsButton, false);
                setButtonSelected(m_allAlertsButton, false);
                break;
            case URGENT:
                setButtonSelected(m_criticalAlertsButton, false);
                setButtonSelected(m_urgentAlertsButton, true);
                setButtonSelected(m_routineAlertsButton, false);
                setButtonSelected(m_allAlertsButton, false);
                break;
            case ROUTINE:
                setButtonSelected(m_criticalAlertsButton, false);
                setButtonSelected(m_urgentAlertsButton, false);
                setButtonSelected(m_routineAlertsButton, true);
                setButtonSelected(m_allAlertsButton, false);

                showHighNumberOfAlertsMessage = true;
                break;
            case ALL:
                setButtonSelected(m_criticalAlertsButton, false);
                setButtonSelected(m_urgentAlertsButton, false);
                setButtonSelected(m_routineAlertsButton, false);
                setButtonSelected(m_allAlertsButton, true);

                showHighNumberOfAlertsMessage = true;
                break;
            // Any other level leaves all four buttons plain and the warning hidden.
            default:
                setButtonSelected(m_criticalAlertsButton, false);
                setButtonSelected(m_urgentAlertsButton, false);
                setButtonSelected(m_routineAlertsButton, false);
                setButtonSelected(m_allAlertsButton, false);
                break;
        }

        if (showHighNumberOfAlertsMessage) {
            m_highNumberOfAlertsTextView.setVisibility(View.VISIBLE);
            // setPadding takes pixels; the bottom padding grows from 8 to 20 while the warning is
            // shown. INVISIBLE rather than GONE keeps the warning's space in the layout when
            // hidden.
            m_highNumberOfAlertsTextView.setPadding(8, 10, 8, 20);
        } else {
            m_highNumberOfAlertsTextView.setVisibility(View.INVISIBLE);
            m_highNumberOfAlertsTextView.setPadding(8, 10, 8, 8);
        }

        // Every level change revalidates, so choosing the account's current level again turns Save
        // back off when equals matches.
        validateForm();
    }

    /**
     * A selected button is filled with the button colour and uses white text. An unselected one
     * swaps the two colours.
     */
    private void setButtonSelected(Button button, boolean selected) {
        if (selected) {
            button.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.your511_button_color));
            button.setTextColor(ContextCompat.getColor(getActivity(), R.color.white));
        } else {
            button.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.white));
            button.setTextColor(ContextCompat.getColor(getActivity(), R.color.your511_button_color));
        }
    }

    /**
     * Reads the account's settings from the shared controller on each call, so it compares against
     * whatever the account currently holds.
     */
    protected void validateForm() {
        AppModuleConfigurator appModuleConfigurator = AppModuleConfigurator.getSharedInstance();
        PublicAccountsController publicAccountsController = appModuleConfigurator.getPublicAccountsController(getActivity());
        PublicAccount publicAccount = publicAccountsController.getPublicAccount();
        AlertSettings alertSettings = publicAccount.getAlertSettings();

        // Save is on only while equals reports a difference. For example, with the account at
        // CRITICAL, tapping ROUTINE enables Save, and tapping CRITICAL again disables it if
        // nothing else differs.
        if (!m_localAlertSettings.equals(alertSettings)) {
            enableSaveButton();
        } else {
            disableSaveButton();
        }
    }
}
