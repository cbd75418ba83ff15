package crc.carsapp.modules.publicAccounts;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import crc.apikit.CrcLogger;
import crc.carsapp.R;
import crc.carsapp.util.AppModuleConfigurator;
import crc.publicaccountskit.PublicAccountsController;
import crc.publicaccountskit.models.AlertSettings;
import crc.uikit.CustomBackButtonFragment;
import crc.uikit.DialogMessageData;
import crc.uikit.OnTextChangedTextWatcher;
import crc.uikit.UserMessageDialogFragment;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This view allows the user to enter the verification code from the text message sent to them
 * when they register a phone for public alerts
 */
public class PublicAccountsVerifyPhoneFragment extends CustomBackButtonFragment
        implements PublicAccountsController.OnPublicAccountActionListener, UserMessageDialogFragment.UserMessageDialogFragmentListener {
    /**
     * Used to create a new instance of this fragment from callers outside this
     * (or child) fragment
     * @return Alert settings fragment instance
     */
    public static PublicAccountsVerifyPhoneFragment newInstance(@NotNull AlertSettings alertSettings) {
        // Opened from the alert settings flow. The result goes to PublicAccountsMyAlertsActivity
        // through onActivityResult with the VERIFY_PHONE request code.
        PublicAccountsVerifyPhoneFragment fragment = new PublicAccountsVerifyPhoneFragment();
        // A retained fragment skips onCreate on configuration changes. So the entered code and the
        // cleared request flag survive, and no second code is requested automatically.
        fragment.setRetainInstance(true);
        Bundle arguments = new Bundle(2);
        arguments.putParcelable("alertSettings", alertSettings);
        // Always true from here, so the first view creation requests a code without user action.
        arguments.putBoolean(VERIFY_PHONE_REQUEST_VERIFICATION_CODE_KEY, true);
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * Logging
     */
    private static final String LOG_TAG = "PublicAccountsVerifyPhoneFragment";

    /**
     * Keys to retrieve the required parameters for this view
     */
    private static final String VERIFY_PHONE_REQUEST_VERIFICATION_CODE_KEY = "requestVerificationCode";

    /**
     * Integer representing a dialog for when the user tries to leave this view before confirming
     * their phone number, and integer representing a dialog for when a verification code is sent to
     * their phone
     */
    private static final int UNVERIFIED_PHONE_WARNING = 1;
    /**
     * These IDs tell apart the warning dialog and the code-sent dialog in
     * onUserMessageDialogResult.
     */
    private static final int VERIFICATION_CODE_ACK_MESSAGE = 2;

    /**
     * The alert settings that will be updated through this view
     */
    @NotNull private AlertSettings m_localAlertSettings;
    /**
     * The verification code that was sent to their
     * phone through a text message
     */
    @NotNull private String m_verificationCode = "";

    /**
     * Assigned in onCreateView, so unset before the view exists.
     */
    @NotNull private Button m_submitVerificationCodeButton;
    @NotNull private EditText m_verificationTextField;
    /**
     * Flag indicating whether to retrieve a verification code from the server (if true) when
     * this view is first loaded
     */
    private boolean m_requestVerificationCode;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Initialize the local copy of the alert settings to the passed in settings.
        m_localAlertSettings = getArguments().getParcelable("alertSettings");
        // This runs only once for a retained instance, so the flag cleared by sendVerificationCode
        // is not reset to true when the view is recreated.
        m_requestVerificationCode = getArguments().getBoolean(VERIFY_PHONE_REQUEST_VERIFICATION_CODE_KEY);
    }

    @Override
    public View onCreateView(@NotNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        m_view = inflater.inflate(R.layout.public_accounts_verify_phone, container, false);

        setupFragment(
                getResources().getString(R.string.publicaccounts_my_alerts_verify_phone_header)
        );

        // Set up verification code text field
        m_verificationTextField =
                (EditText) m_view.findViewById(R.id.public_account_my_alerts_verification_code_text_field);
        // Puts back a code typed before the view was recreated.
        m_verificationTextField.setText(m_verificationCode);
        m_verificationTextField.addTextChangedListener(new OnTextChangedTextWatcher() {
            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
                // Every edit updates the stored code and re-checks the form.
                m_verificationCode = text.toString();
                validateForm();
            }
        });

        // Set up submit verification code button
        m_submitVerificationCodeButton =
                (Button) m_view.findViewById(R.id.public_account_my_alerts_submit_verification_code_button);
        m_submitVerificationCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitVerificationCode();
            }
        });

        // Set up resend verification code button
        Button resendButton =
                (Button) m_view.findViewById(R.id.public_accounts_my_alerts_resend_verification_code_button);
        resendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendVerificationCode();
            }
        });

        // Set footer with the phone number in it
        TextView footerLabel = (TextView) m_view.findViewById(R.id.public_accounts_my_alerts_verify_phone_footer);
        footerLabel.setText(String.format(
                getResources().getString(R.string.publicaccounts_my_alerts_verification_code_sent_message),
                m_localAlertSettings.formattedPhoneNumber()
        ));

        // Sets the button state before any typing. An empty code leaves submit disabled.
        validateForm();

        if (m_requestVerificationCode) {
            // sendVerificationCode clears the flag, so this automatic request happens only on the
            // first view creation.
            sendVerificationCode();
        }

        return m_view;
    }

    @Override
    public void onPublicAccountActionComplete(final PublicAccountsController.PublicAccountsAction action, final boolean successful, @Nullable final String errorMessage) {
        // Inside the Runnable, this refers to the Runnable, so the fragment is captured here to
        // act as the dialog listener.
        final PublicAccountsVerifyPhoneFragment localThis = this;
        // The controller callback may come off the main thread, and the dialogs and activity calls
        // below need the UI thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Both actions opened a progress dialog, so it is closed whatever the action or
                // result.
                closeProgressDialog();

                if (action == PublicAccountsController.PublicAccountsAction.VERIFY_PHONE) {
                    if (successful) {
                        CrcLogger.LOG_INFO(LOG_TAG, "Phone verified successfully on the server");

                        Intent data = new Intent();
                        data.putExtra("alertSettings", m_localAlertSettings);
                        PublicAccountsMyAlertsActivity activity = (PublicAccountsMyAlertsActivity) getActivity();
                        // Only a successful verification returns RESULT_OK. Every other way out of
                        // this view returns RESULT_CANCELED.
                        activity.onActivityResult(PublicAccountsMyAlertsActivity.PublicAccountsMyAlertsActivityRequestCode.VERIFY_PHONE.getValue(),
                                Activity.RESULT_OK, data);
                    } else {
                        CrcLogger.LOG_ERROR(LOG_TAG, "Error verifying phone. Reason is " + errorMessage);
                        // A dialog cannot be shown once the activity is gone or finishing, so the
                        // error is only logged then.
                        if (getActivity() != null && !getActivity().isFinishing()) {
                            DialogMessageData messageData = new DialogMessageData();
                            // Falls back to a generic message when the server gives no reason.
                            messageData.setDetailMessage(errorMessage != null ?
                                    errorMessage :
                                    getString(R.string.your511_unknown_error_message));
                            UserMessageDialogFragment dialogFragment = UserMessageDialogFragment.newInstance(messageData);
                            dialogFragment.show(getFragmentManager(), "UserMessageDialogFragment");
                        } else {
                            CrcLogger.LOG_WARNING(LOG_TAG, "Activity has gone away. Cannot inform user of error.");
                        }
                    }
                } else if (action == PublicAccountsController.PublicAccountsAction.REQUEST_VERIFICATION_CODE) {
                    if (successful) {
                        CrcLogger.LOG_INFO(LOG_TAG, "Verification code is being sent to user's phone");

                        DialogMessageData data = new DialogMessageData();
                        // Tagged so that dismissing this dialog moves focus to the code field.
                        data.setCallbackId(VERIFICATION_CODE_ACK_MESSAGE);
                        data.setTitle(getString(R.string.publicaccounts_my_alerts_verification_code_title));
                        data.setDetailMessage(String.format(
                                getResources().getString(R.string.publicaccounts_my_alerts_verification_code_sent_message),
                                m_localAlertSettings.formattedPhoneNumber()
                        ));

                        UserMessageDialogFragment dialogFragment = UserMessageDialogFragment.newInstance(data);
                        dialogFragment.setListener(localThis);
                        dialogFragment.show(getFragmentManager(), "UserMessageDialogFragment");
                    } else {
                        CrcLogger.LOG_ERROR(LOG_TAG, "Error requesting verification code. Reason is " + errorMessage);
                        if (getActivity() != null && !getActivity().isFinishing()) {
                            DialogMessageData messageData = new DialogMessageData();
                            messageData.setDetailMessage(errorMessage != null ?
                                    errorMessage :
                                    getString(R.string.your511_unknown_error_message));
                            UserMessageDialogFragment dialogFragment = UserMessageDialogFragment.newInstance(messageData);
                            dialogFragment.show(getFragmentManager(), "UserMessageDialogFragment");
                        } else {
                            CrcLogger.LOG_WARNING(LOG_TAG, "Activity has gone away. Cannot inform user of error.");
                        }
                    }
                }
            }
        });
    }

    /**
     * Enable the submit button and color the text field depending on whether the form can be
     * submitted
     */
    private void validateForm() {
        // The only check is length, at least 4 characters. For example, "123" keeps submit
        // disabled and "1234" enables it. Content and maximum length are not checked.
        if (m_verificationCode.length() >= 4) {
            m_submitVerificationCodeButton.setEnabled(true);
            m_verificationTextField.setTextColor(ContextCompat.getColor(getActivity(), R.color.valid_value));
        } else {
            m_submitVerificationCodeButton.setEnabled(false);
            m_verificationTextField.setTextColor(ContextCompat.getColor(getActivity(), R.color.invalid_value));
        }
    }

    /**
     * Submit the entered verification code to the server
     */
    private void submitVerificationCode() {
        dismissKeyboard();
        showProgressDialog(getString(R.string.your511_saving_dialog));
        CrcLogger.LOG_INFO(LOG_TAG, "Verification code is being submitted to the server");
        PublicAccountsController controller = AppModuleConfigurator.getSharedInstance()
                .getPublicAccountsController(getActivity());
        // The code is verified against the controller's current public account.
        controller.verifyPhone(controller.getPublicAccount(), m_verificationCode, this);
    }

    /**
     * Send verification code to server, which will then send a text message with a verification
     * code to the user's phone
     */
    private void sendVerificationCode() {
        // A code has now been requested; don't request one automatically again
        m_requestVerificationCode = false;

        dismissKeyboard();
        PublicAccountsController controller = AppModuleConfigurator.getSharedInstance()
                .getPublicAccountsController(getActivity());
        // Closed in onPublicAccountActionComplete when the request finishes.
        showProgressDialog(getString(R.string.your511_saving_dialog));
        CrcLogger.LOG_INFO(LOG_TAG, "Verification code is being requested from the server");
        controller.requestVerificationCode(controller.getPublicAccount(), m_localAlertSettings, this);
    }

    @Override
    public void goBack() {
        super.goBack();
        // Check the phone verification status, if it is still unverified, warn the user.
        // Otherwise, return the AlertSettings instance
        if (m_localAlertSettings.getVerificationStatus() != AlertSettings.PhoneVerificationStatus.VERIFIED) {
            // Phone isn't verified, wait for user confirmation that they don't want to verify
            CrcLogger.LOG_INFO(LOG_TAG, "Warning user their phone has not been successfully verified yet.");

            // Any status other than VERIFIED, including pending, shows this warning instead of
            // leaving.
            DialogMessageData data = new DialogMessageData();
            data.setCallbackId(UNVERIFIED_PHONE_WARNING);
            data.setTitle(getString(R.string.publicaccounts_my_alerts_warning_title));
            data.setDetailMessage(getResources().getString(R.string.publicaccounts_my_alerts_phone_not_verified_message));
            data.setShouldHaveCancelOption(true);
            UserMessageDialogFragment dialogFragment = UserMessageDialogFragment.newInstance(data);
            dialogFragment.setListener(PublicAccountsVerifyPhoneFragment.this);
            dialogFragment.show(getFragmentManager(), "UserMessageDialogFragment");
        } else {
            // Phone verified, return the AlertSettings object
            Intent data = new Intent();
            data.putExtra("alertSettings", m_localAlertSettings);
            PublicAccountsMyAlertsActivity activity = (PublicAccountsMyAlertsActivity) getActivity();
            // Leaving by back returns RESULT_CANCELED even when the phone is verified, but still
            // passes the settings back.
            activity.onActivityResult(PublicAccountsMyAlertsActivity.PublicAccountsMyAlertsActivityRequestCode.VERIFY_PHONE.getValue(),
                    Activity.RESULT_CANCELED, data);
        }
    }

    @Override
    public void onUserMessageDialogResult(int callbackId, boolean cancel) {
        // User is attempting to exit the current view. If they press yes, return the current
        // AlertSettings object.
        if (callbackId == UNVERIFIED_PHONE_WARNING) {
            // Cancelling the warning keeps the user on this view to enter the code.
            if (!cancel) {
                Intent data = new Intent();
                data.putExtra("alertSettings", m_localAlertSettings);
                PublicAccountsMyAlertsActivity activity = (PublicAccountsMyAlertsActivity) getActivity();
                activity.onActivityResult(PublicAccountsMyAlertsActivity.PublicAccountsMyAlertsActivityRequestCode.VERIFY_PHONE.getValue(),
                        Activity.RESULT_CANCELED, data);
            }
        } else if (callbackId == VERIFICATION_CODE_ACK_MESSAGE) {
            // Once the user acknowledges the code was sent, focus moves to the field for typing
            // it.
            showKeyboard(m_verificationTextField);
        }
    }
}
