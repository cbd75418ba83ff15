/*
 * Keeps a working copy of the alert settings, read from the fragment arguments in onCreate, so
 * newInstance must be used to create it. The phone dialog and the text alert checkbox change that
 * copy, and the copy itself is handed to the host activity for verification, carrier and alert
 * level. A text alert toggle goes to the public accounts controller, whose answer on
 * CHANGE_ALERT_SETTINGS either stores a copy in the account or puts the saved flag back on the
 * copy and the checkbox. The progress dialog opened before the save is closed in that answer.
 */
package crc.carsapp.modules.publicAccounts;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import crc.apikit.CrcLogger;
import crc.carsapp.R;
import crc.carsapp.util.AppModuleConfigurator;
import crc.publicaccountskit.PublicAccountsController;
import crc.publicaccountskit.models.AlertSettings;
import crc.publicaccountskit.models.PublicAccount;
import crc.uikit.CustomBackButtonFragment;
import crc.uikit.DataEntryDialogData;
import crc.uikit.DataEntryDialogFragment;
import crc.uikit.DialogMessageData;
import crc.uikit.UserMessageDialogFragment;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Overview page of the user's alert settings: the phone number and its verification, the mobile
 * carrier, text message alerts on or off, the alert level and the statewide flag. A new phone
 * number goes on to verification; text alerts are switched here and saved at once; carrier and
 * alert level are edited on their own pages. All navigation goes through the host activity by
 * casting getActivity(), so the fragment must be hosted by PublicAccountsMyAlertsActivity.
 */
public class PublicAccountsMyAlertsFragment extends CustomBackButtonFragment
        implements DataEntryDialogFragment.DataEntryDialogFragmentListener, PublicAccountsController.OnPublicAccountActionListener
{
    private static final String LOG_TAG = "PublicAccountsMyAlertsFragment";

    /**
     * The working copy that every edit here changes. The account's own settings change only after
     * a successful save, and then get a copy of it.
     */
    @NotNull
    private AlertSettings m_alertSettings;

    /**
     * Null until buildAlertSettingsSection runs in onCreateView, so the revert after a failed save
     * checks it before use.
     */
    @Nullable
    private CheckBox m_smsCheckBox;

    //****************************************************************************************************
    // Instantiate a new instance of this fragment
    //****************************************************************************************************
    public static PublicAccountsMyAlertsFragment newInstance(@NotNull final AlertSettings alertSettings)
    {
        final PublicAccountsMyAlertsFragment fragment = new PublicAccountsMyAlertsFragment();

        // The fragment instance is kept across configuration changes, so m_alertSettings survives
        // without being re-read.
        fragment.setRetainInstance(true);

        // Sized for its single entry; onCreate reads it back under the same key.
        final Bundle args = new Bundle(1);
        args.putParcelable(PublicAccountsMyAlertsActivity.PUBLIC_ACCOUNT_ALERT_SETTINGS, alertSettings);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Relies on the arguments set in newInstance. A copy, as the caller may pass the account's
        // own settings, which the revert after a failed save reads.
        m_alertSettings = ((AlertSettings) getArguments().getParcelable(PublicAccountsMyAlertsActivity.PUBLIC_ACCOUNT_ALERT_SETTINGS)).copy();
    }

    @Override
    public View onCreateView(@NotNull final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState)
    {
        m_view = inflater.inflate(R.layout.public_accounts_my_alerts_fragment, container, false);

        setupFragment(getResources().getString(R.string.publicaccounts_my_alerts_header));

        buildPhoneSection(m_view);

        buildCarrierSection(m_view);

        buildAlertSettingsSection(m_view);

        return m_view;
    }

    private void buildPhoneSection(@NotNull final View view)
    {
        final Button phoneButton = view.findViewById(R.id.public_account_my_alerts_phone_button);
        // The button shows the formatted number, while the edit dialog starts from the stored
        // digits.
        phoneButton.setText(m_alertSettings.formattedPhoneNumber());
        phoneButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(final View view)
            {
                CrcLogger.LOG_INFO(LOG_TAG, "User wants to edit their phone number");
                showPhoneNumberDialog();
            }
        });

        // A number that is not verified yet can be verified from here.
        final Button verifyPhoneButton = view.findViewById(R.id.public_account_my_alerts_verify_phone_button);
        // An empty number hides the button whatever its status. A stored "5551234567" that is
        // VERIFICATION_CODE_NEEDED shows it.
        final boolean needsVerification = !m_alertSettings.getPhoneNumber().isEmpty()
                && m_alertSettings.getVerificationStatus() != AlertSettings.PhoneVerificationStatus.VERIFIED;
        verifyPhoneButton.setVisibility(needsVerification ? View.VISIBLE : View.GONE);
        verifyPhoneButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(final View view)
            {
                CrcLogger.LOG_INFO(LOG_TAG, "User wants to verify their phone number");
                ((PublicAccountsMyAlertsActivity)getActivity()).onPublicAccountsMyAlertsActivityAction(PublicAccountsMyAlertsActivity.PublicAccountsMyAlertsActivityRequestCode.VERIFY_PHONE, m_alertSettings);
            }
        });
    }

    private void buildCarrierSection(@NotNull final View view)
    {
        final Button carrierButton = view.findViewById(R.id.public_account_my_alerts_carrier_button);
        // The carrier id is looked up in the controller's carrier list to get the name the button
        // shows.
        final String carrier = AppModuleConfigurator.getSharedInstance().getPublicAccountsController(getActivity()).getMobileCarrierWithId(m_alertSettings.getMobileCarrierId());
        // No carrier chosen yet, or carriers not loaded, leaves the button empty.
        carrierButton.setText(carrier != null ? carrier : "");
        carrierButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(final View view)
            {
                CrcLogger.LOG_INFO(LOG_TAG, "User wants to select their mobile carrier");
                ((PublicAccountsMyAlertsActivity)getActivity()).onPublicAccountsMyAlertsActivityAction(PublicAccountsMyAlertsActivity.PublicAccountsMyAlertsActivityRequestCode.SELECT_MOBILE_CARRIER, m_alertSettings);
            }
        });
    }

    private void buildAlertSettingsSection(@NotNull final View view)
    {
        m_smsCheckBox = view.findViewById(R.id.public_account_my_alerts_sms_checkbox);
        // Set before the listener is attached, so showing the stored value does not start a save.
        m_smsCheckBox.setChecked(m_alertSettings.getSendSMSTextAlerts());
        m_smsCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked)
            {
                // Changes made by code (the revert after a failed save) are not saved again.
                if (isChecked != m_alertSettings.getSendSMSTextAlerts())
                {
                    CrcLogger.LOG_INFO(LOG_TAG, "User turned text message alerts " + (isChecked ? "on" : "off"));
                    m_alertSettings.setSendSMSTextAlerts(isChecked);
                    saveAlertSettings();
                }
            }
        });

        final Button settingsButton = view.findViewById(R.id.public_account_my_alerts_settings_button);
        // The button shows the label of the current report level; the level itself is edited on
        // the activity's page.
        settingsButton.setText(m_alertSettings.getSMSReportLevel().getLabel());
        settingsButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(final View view)
            {
                CrcLogger.LOG_INFO(LOG_TAG, "User wants to change their alert settings");
                ((PublicAccountsMyAlertsActivity)getActivity()).onPublicAccountsMyAlertsActivityAction(PublicAccountsMyAlertsActivity.PublicAccountsMyAlertsActivityRequestCode.CHANGE_ALERT_SETTINGS, m_alertSettings);
            }
        });

        final CheckBox statewideCheckBox = view.findViewById(R.id.public_account_my_alerts_statewide_checkbox);
        statewideCheckBox.setChecked(m_alertSettings.getSendStatewideMessages());
    }

    private void showPhoneNumberDialog()
    {
        // The dialog offers cancel and plain text entry. Its result comes back to
        // onDataEntryDialogResult through setListener(this).
        final DataEntryDialogData dataEntryDialogData = new DataEntryDialogData();
        dataEntryDialogData.setTitle(getString(R.string.publicaccounts_my_alerts_title));
        dataEntryDialogData.setDefaultValue(m_alertSettings.getPhoneNumber());
        dataEntryDialogData.setShouldHaveCancelOption(true);
        dataEntryDialogData.setIsSecureText(false);
        final DataEntryDialogFragment dataEntryDialogFragment = DataEntryDialogFragment.newInstance(dataEntryDialogData);
        dataEntryDialogFragment.setListener(this);
        dataEntryDialogFragment.show(getFragmentManager(), DataEntryDialogFragment.FRAGMENT_TAG);
    }

    /**
     * A new phone number must be verified, so it goes straight on to verification, which sends
     * the code to the new number.
     */
    @Override
    public void onDataEntryDialogResult(final boolean cancelled, @NotNull final String enteredValue, @Nullable final Intent data)
    {
        if (cancelled)
        {
            CrcLogger.LOG_INFO(LOG_TAG, "User cancelled editing their phone number");
            return;
        }

        // Only the digits are kept, so "(555) 123-4567" is stored as "5551234567".
        final String phoneNumber = enteredValue.replaceAll("[^0-9]", "");
        // Entering "555-123-4567" when "5551234567" is stored strips to the same digits and
        // returns here, so the verification status is not reset.
        if (phoneNumber.equals(m_alertSettings.getPhoneNumber()))
        {
            return;
        }

        // The status is reset before the activity gets the settings, so a new number is never kept
        // as verified.
        m_alertSettings.setPhoneNumber(phoneNumber);
        m_alertSettings.setPhoneVerificationStatus(AlertSettings.PhoneVerificationStatus.VERIFICATION_CODE_NEEDED);
        ((PublicAccountsMyAlertsActivity)getActivity()).onPublicAccountsMyAlertsActivityAction(PublicAccountsMyAlertsActivity.PublicAccountsMyAlertsActivityRequestCode.VERIFY_PHONE, m_alertSettings);
    }

    private void saveAlertSettings()
    {
        // The save sends the working copy, with the toggle already applied, together with the
        // controller's current account.
        final PublicAccountsController controller = AppModuleConfigurator.getSharedInstance().getPublicAccountsController(getActivity());
        showProgressDialog(getString(R.string.your511_saving_dialog));
        controller.updateAlertSettings(m_alertSettings, controller.getPublicAccount(), this);
    }

    @Override
    public void onPublicAccountActionComplete(final PublicAccountsController.PublicAccountsAction action, final boolean successful, @NotNull final String message)
    {
        final Activity activity = getActivity();
        // Answers to other actions are ignored. If the fragment has no activity, nothing is
        // updated, not even the progress dialog.
        if (action != PublicAccountsController.PublicAccountsAction.CHANGE_ALERT_SETTINGS || activity == null)
        {
            return;
        }

        // The controller calls back on its own thread.
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                closeProgressDialog();
                // The account is read again from the controller when the answer arrives, not kept
                // from the time of the request.
                final PublicAccount publicAccount = AppModuleConfigurator.getSharedInstance().getPublicAccountsController(activity).getPublicAccount();
                if (successful)
                {
                    CrcLogger.LOG_INFO(LOG_TAG, "Alert settings saved");
                    // A copy is stored so that later toggles on the working copy do not change the
                    // account's settings before they are saved.
                    publicAccount.setAlertSettings(m_alertSettings.copy());
                }
                else
                {
                    CrcLogger.LOG_ERROR(LOG_TAG, "Error saving alert settings. Reason is " + message);
                    // Back to the saved value.
                    m_alertSettings.setSendSMSTextAlerts(publicAccount.getAlertSettings().getSendSMSTextAlerts());
                    if (m_smsCheckBox != null)
                    {
                        m_smsCheckBox.setChecked(m_alertSettings.getSendSMSTextAlerts());
                    }

                    // The controller's failure message becomes the detail text of the error
                    // dialog.
                    final DialogMessageData dialogMessageData = new DialogMessageData();
                    dialogMessageData.setDetailMessage(message);
                    UserMessageDialogFragment.newInstance(dialogMessageData).show(getFragmentManager(), "UserMessageDialogFragment");
                }
            }
        });
    }

    /**
     * Reports ALERTS_OVERVIEW with RESULT_CANCELED, which finishes the host activity.
     */
    @Override
    public void goBack()
    {
        // The base class runs its own back handling first, then the host activity is told the
        // overview was left.
        super.goBack();

        ((PublicAccountsMyAlertsActivity)getActivity()).onActivityResult(PublicAccountsMyAlertsActivity.PublicAccountsMyAlertsActivityRequestCode.ALERTS_OVERVIEW.getValue(),
                Activity.RESULT_CANCELED,
                null);
    }
}
