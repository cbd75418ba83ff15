/*
 * Collects the current password and a new password typed twice, enables Save only while the
 * entries pass PublicAccountsController.isPasswordValid, and sends the change through the shared
 * controller. Text watchers copy each field into a string field and rerun validateForm on every
 * keystroke. save sends the request with this fragment as listener. onPublicAccountActionComplete
 * and cancel report back by calling the host PublicAccountsMyInfoActivity's onActivityResult
 * directly with the EDIT_PASSWORD request code. A forgot-password button opens a
 * DataEntryDialogFragment prefilled with an email, and its result in onDataEntryDialogResult sends
 * a recovery request.
 */
package crc.carsapp.modules.publicAccounts;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.core.content.ContextCompat;

import crc.apikit.CrcLogger;
import crc.carsapp.R;
import crc.carsapp.util.AppModuleConfigurator;
import crc.publicaccountskit.PublicAccountsController;
import crc.publicaccountskit.models.PublicAccount;
import crc.uikit.DataEntryDialogData;
import crc.uikit.DataEntryDialogFragment;
import crc.uikit.OnTextChangedTextWatcher;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * m_view, the Save button toggles and the save and cancel hooks come from the saveable base. The
 * fragment also listens for the forgot-password dialog's result.
 */
public class PublicAccountsChangePasswordFragment extends PublicAccountsSaveableFragment implements DataEntryDialogFragment.DataEntryDialogFragmentListener {
    private static final String LOG_TAG = "PublicAccountChangePasswordFragment";

    @NotNull private EditText m_currentPasswordTextField;
    @NotNull private EditText m_newPasswordTextField;
    @NotNull private EditText m_newPasswordAgainTextField;
    /**
     * Latest text of each field, copied in by the text watchers. Each stays null until its field
     * first changes, so validateForm and save may see null here.
     */
    @Nullable private String m_currentPassword;
    @Nullable private String m_newPassword;
    @Nullable private String m_newPasswordAgain;
    /**
     * Account read from the arguments bundle. It is sent with the change request and handed back
     * in both result Intents under the key publicAccount.
     */
    @NotNull private PublicAccount m_publicAccount;

    public static PublicAccountsChangePasswordFragment newInstance(@NotNull PublicAccount publicAccount) {
        PublicAccountsChangePasswordFragment changePasswordFragment = new PublicAccountsChangePasswordFragment();
        // Retained so this instance, with its typed strings and account, survives configuration
        // changes instead of being recreated.
        changePasswordFragment.setRetainInstance(true);

        Bundle args = new Bundle(1);
        // The key must match the one read back in onCreate.
        args.putParcelable("publicAccount", publicAccount);

        changePasswordFragment.setArguments(args);
        return changePasswordFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();
        // Relies on newInstance having set the arguments; if no arguments were set, getArguments
        // returns null and this line throws.
        m_publicAccount = arguments.getParcelable("publicAccount");
    }

    @Override
    public View onCreateView(@NotNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        m_view = inflater.inflate(R.layout.public_accounts_change_password, container, false);
        setupFragment(getResources().getString(R.string.publicaccounts_change_password_header), true);

        m_currentPasswordTextField = m_view.findViewById(R.id.public_account_change_password_current_password);
        m_currentPasswordTextField.setTypeface(Typeface.DEFAULT);
        this.showKeyboard(m_currentPasswordTextField);

        // Each watcher stores the whole current text, not just the changed range, and then
        // revalidates, so the stored string mirrors its field.
        m_currentPasswordTextField.addTextChangedListener(new OnTextChangedTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                m_currentPassword = s.toString();
                validateForm();
            }
        });

        Button forgotButton = m_view.findViewById(R.id.public_account_change_password_forgot_button);
        forgotButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                forgotPassword();
            }
        });

        m_newPasswordTextField = m_view.findViewById(R.id.public_account_change_password_new_password);
        m_newPasswordTextField.setTypeface(Typeface.DEFAULT);

        m_newPasswordTextField.addTextChangedListener(new OnTextChangedTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                m_newPassword = s.toString();
                validateForm();
            }
        });

        m_newPasswordAgainTextField = m_view.findViewById(R.id.public_account_change_password_new_password_again);
        m_newPasswordAgainTextField.setTypeface(Typeface.DEFAULT);

        m_newPasswordAgainTextField.addTextChangedListener(new OnTextChangedTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                m_newPasswordAgain = s.toString();
                validateForm();
            }
        });

        // Starts disabled because no watcher has fired yet. validateForm turns Save on later, and
        // only after every check passes.
        disableSaveButton();

        return m_view;
    }

    protected void save() {
        super.save();

        CrcLogger.LOG_INFO(LOG_TAG, "Saving our new public account pswd!");
        PublicAccountsController publicAccountController = AppModuleConfigurator.getSharedInstance().getPublicAccountsController(getActivity());
        CrcLogger.LOG_INFO(LOG_TAG, "User wants to change their pswd. Sending server request");
        // The request uses the stored strings, which the watchers keep in step with the fields.
        // Passing this fragment as listener routes the outcome to onPublicAccountActionComplete.
        publicAccountController.changePublicAccountPassword(m_currentPassword, m_newPassword, m_publicAccount, this);
    }

    @Override
    public void onPublicAccountActionComplete(final PublicAccountsController.PublicAccountsAction action, final boolean successful, @Nullable String errorMessage) {
        // The action argument is not inspected. Any successful action reported to this listener
        // takes the success path below, including the forgot-password request sent from
        // onDataEntryDialogResult.
        super.onPublicAccountActionComplete(action, successful, errorMessage);

        // Posted to the UI thread because the work touches the activity; runOnUiThread runs at
        // once if already on that thread. On failure nothing happens here beyond the base call
        // above.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (successful) {
                    CrcLogger.LOG_INFO(LOG_TAG, "User's pswd changed.");

                    // Success is handed back by calling the host's onActivityResult directly. The
                    // cast requires the host to be a PublicAccountsMyInfoActivity.
                    Intent intent = new Intent();
                    intent.putExtra("publicAccount", m_publicAccount);
                    ((PublicAccountsMyInfoActivity)PublicAccountsChangePasswordFragment.this.getActivity()).onActivityResult(
                        PublicAccountsMyInfoActivity.PublicAccountsMyInfoActivityRequestCode.EDIT_PASSWORD.getValue(),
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
        CrcLogger.LOG_INFO(LOG_TAG, "User cancelled changing their pswd.");

        // Uses the same request code and account extra as the success path, so the host can tell
        // the two outcomes apart by result code alone.
        Intent intent = new Intent();
        intent.putExtra("publicAccount", m_publicAccount);
        ((PublicAccountsMyInfoActivity)PublicAccountsChangePasswordFragment.this.getActivity()).onActivityResult(
            PublicAccountsMyInfoActivity.PublicAccountsMyInfoActivityRequestCode.EDIT_PASSWORD.getValue(),
            Activity.RESULT_CANCELED,
            intent
        );
    }

    protected void validateForm() {
        // Save is switched off first so that any failing check leaves it off. It comes back on
        // only when the new pair passes the two-argument check and the current password passes the
        // one-argument check.
        disableSaveButton();

        if (PublicAccountsController.isPasswordValid(m_newPassword, m_newPasswordAgain) && PublicAccountsController.isPasswordValid(m_currentPassword)) {
            enableSaveButton();
        }

        // Colours are set independently of Save: each field is coloured valid or invalid by its
        // own check. The repeat field uses the two-argument check of new and repeat together.
        if (PublicAccountsController.isPasswordValid(m_currentPassword)) {
            m_currentPasswordTextField.setTextColor(ContextCompat.getColor(getActivity(), R.color.valid_value));
        } else {
            m_currentPasswordTextField.setTextColor(ContextCompat.getColor(getActivity(), R.color.invalid_value));
        }

        if (PublicAccountsController.isPasswordValid(m_newPassword)) {
            m_newPasswordTextField.setTextColor(ContextCompat.getColor(getActivity(), R.color.valid_value));
        } else {
            m_newPasswordTextField.setTextColor(ContextCompat.getColor(getActivity(), R.color.invalid_value));
        }

        if (PublicAccountsController.isPasswordValid(m_newPassword, m_newPasswordAgain)) {
            m_newPasswordAgainTextField.setTextColor(ContextCompat.getColor(getActivity(), R.color.valid_value));
        } else {
            m_newPasswordAgainTextField.setTextColor(ContextCompat.getColor(getActivity(), R.color.invalid_value));
        }
    }

    private void forgotPassword() {
        CrcLogger.LOG_INFO(LOG_TAG, "User indicated they have forgotten their pswd when trying to change it.");

        AppModuleConfigurator appModuleConfigurator = AppModuleConfigurator.getSharedInstance();
        PublicAccountsController publicAccountsController = appModuleConfigurator.getPublicAccountsController(getActivity());
        // The prefilled email comes from the controller's current account, not from
        // m_publicAccount.
        PublicAccount publicAccount = publicAccountsController.getPublicAccount();

        DataEntryDialogData dataEntryDialogData = new DataEntryDialogData();
        dataEntryDialogData.setTitle(getResources().getString(R.string.publicaccounts_forgot_password_title));
        dataEntryDialogData.setDetailMessage(getResources().getString(R.string.publicaccounts_forgot_password_message));
        dataEntryDialogData.setPositiveMessage(getResources().getString(R.string.publicaccounts_forgot_password_confirmation));
        dataEntryDialogData.setDefaultValue(publicAccount.getEmail());
        dataEntryDialogData.setShouldHaveCancelOption(true);
        // Non-secure so the email shows as typed.
        dataEntryDialogData.setIsSecureText(false);

        DataEntryDialogFragment dataEntryDialogFragment = DataEntryDialogFragment.newInstance(dataEntryDialogData);
        // With this fragment as listener, the entered value comes back through
        // onDataEntryDialogResult.
        dataEntryDialogFragment.setListener(this);
        dataEntryDialogFragment.show(this.getFragmentManager(), "DataEntryDialogFragment");
    }

    /**
     * On confirm, shows a progress dialog and sends the entered address to forgotPassword with
     * this fragment as listener, so that outcome also arrives in onPublicAccountActionComplete. On
     * cancel it only logs.
     */
    public void onDataEntryDialogResult(boolean cancelled, @Nullable String returnValue, @Nullable Intent metadataIntent) {
        if (!cancelled) {
            this.showProgressDialog();

            if (returnValue == null) {
                // A null value is sent as an empty string rather than skipped.
                returnValue = "";
            }

            CrcLogger.LOG_INFO(LOG_TAG, "User forgot pswd. Sending email to account - "+returnValue);
            AppModuleConfigurator appModuleConfigurator = AppModuleConfigurator.getSharedInstance();
            PublicAccountsController publicAccountsController = appModuleConfigurator.getPublicAccountsController(getActivity());
            CrcLogger.LOG_INFO(LOG_TAG, "Sending a Forgot Pswd Recovery email to the user.");
            publicAccountsController.forgotPassword(returnValue, this);
        } else {
            CrcLogger.LOG_INFO(LOG_TAG, "User cancelled forgot pswd flow");
        }
    }
}
