/*
 * Lets a signed-in user change the account's email address, enabling save only for a well-formed
 * address that differs from the current one. save sends the typed address through the shared
 * PublicAccountsController with this fragment as listener. On success only,
 * onPublicAccountActionComplete updates the PublicAccount, stores the address as the saved
 * username, shows a confirmation dialog and passes the account to the hosting
 * PublicAccountsMyInfoActivity under EDIT_EMAIL. m_localEmail is the working copy, while
 * m_publicAccount keeps the old address until the server confirms the change.
 */
package crc.carsapp.modules.publicAccounts;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.core.content.ContextCompat;

import crc.apikit.CrcLogger;
import crc.carsapp.R;
import crc.carsapp.util.AppModuleConfigurator;
import crc.publicaccountskit.PublicAccountsController;
import crc.publicaccountskit.models.PublicAccount;
import crc.uikit.DialogMessageData;
import crc.uikit.OnTextChangedTextWatcher;
import crc.uikit.UserMessageDialogFragment;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Used to allow a user to edit his or her account email address
 * It is hosted by PublicAccountsMyInfoActivity
 * This fragment is a sub class of PublicAccountsSaveableFragment
 */
public class PublicAccountsEditEmailFragment extends PublicAccountsSaveableFragment {

    private static final String LOG_TAG = "PublicAccountEditEmailFragment";

    @NotNull
    private PublicAccount m_publicAccount;

    @NotNull
    private EditText m_emailTextField;

    /**
     * Working copy of the address being typed; validateForm compares it with m_publicAccount's
     * email to tell whether anything changed.
     */
    @NotNull
    private String m_localEmail = "";

    public PublicAccountsEditEmailFragment() {

    }

    public static PublicAccountsEditEmailFragment newInstance(@NotNull PublicAccount _publicAccount) {

        PublicAccountsEditEmailFragment editAccountEmailFragment = new PublicAccountsEditEmailFragment();
        // Retained so m_publicAccount survives configuration changes; onCreate, which reads the
        // argument, does not run again for a retained fragment.
        editAccountEmailFragment.setRetainInstance(true);

        Bundle arguments = new Bundle(1);
        arguments.putParcelable("publicAccount", _publicAccount);

        editAccountEmailFragment.setArguments(arguments);

        return editAccountEmailFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Requires construction through newInstance; otherwise getArguments() returns null and
        // this throws.
        m_publicAccount = getArguments().getParcelable("publicAccount");
    }

    @Override
    public View onCreateView(@NotNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        m_view = inflater.inflate(R.layout.public_accounts_edit_email, container, false);

        String title = getResources().getString(R.string.publicaccounts_edit_email_header);
        setupFragment(title, true);

        // Reset to the account's address each time the view is built, so editing always starts
        // from the stored value.
        m_localEmail = m_publicAccount.getEmail();

        m_emailTextField = m_view.findViewById(R.id.public_account_edit_email_address);
        m_emailTextField.setText(m_localEmail);
        showKeyboard(m_emailTextField);

        m_emailTextField.addTextChangedListener(new OnTextChangedTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                m_localEmail = s.toString();
                validateForm();
            }
        });

        // The text was set before the watcher was added, so validateForm has not run yet; the
        // button starts disabled, which matches the unchanged address.
        disableSaveButton();

        return m_view;
    }

    @Override
    protected void save() {

        super.save();

        CrcLogger.LOG_INFO(LOG_TAG, "Saving our new public account email");

        // The controller reports back through onPublicAccountActionComplete on this fragment;
        // nothing local changes until then.
        AppModuleConfigurator.getSharedInstance().getPublicAccountsController(getActivity()).updatePublicAccountEmail(m_localEmail, m_publicAccount, this);
    }

    @Override
    public void onPublicAccountActionComplete(final PublicAccountsController.PublicAccountsAction _action, final boolean _successful, @Nullable String _errorMessage) {

        super.onPublicAccountActionComplete(_action, _successful, _errorMessage);

        // save the new email address locally if the save was successful on server
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // A failed update changes nothing here: m_publicAccount, the preferences and the
                // host are left as they were.
                if (_successful) {

                    CrcLogger.LOG_INFO(LOG_TAG, "Public account email has been saved to the server. Updating locally as well");

                    m_publicAccount.setEmail(m_localEmail);

                    // Since we were successful in changing our email, we need to update our username in prefs as well
                    SharedPreferences publicAccountPrefs = getActivity().getSharedPreferences("PublicAcctsPrefsKey", Activity.MODE_PRIVATE);
                    // apply() updates the preference in memory at once and writes it to disk in
                    // the background.
                    publicAccountPrefs.edit().putString("PublicAcctsUsername", m_localEmail).apply();

                    // display a confirmation message to our user
                    String confirmationMessage = getString(R.string.publicaccounts_edit_email_confirmation_message);

                    DialogMessageData dialogMessageData = new DialogMessageData();
                    dialogMessageData.setDetailMessage(confirmationMessage);
                    UserMessageDialogFragment userMessageDialogFragment = UserMessageDialogFragment.newInstance(dialogMessageData);
                    userMessageDialogFragment.show(getFragmentManager(), "UserMessageDialogFragment");


                    Intent dataIntent = new Intent();
                    dataIntent.putExtra("publicAccount", m_publicAccount);

                    PublicAccountsMyInfoActivity activity = (PublicAccountsMyInfoActivity) getActivity();
                    // Hands the updated account to the host under EDIT_EMAIL with RESULT_OK; the
                    // cast needs a PublicAccountsMyInfoActivity host.
                    activity.onActivityResult(PublicAccountsMyInfoActivity.PublicAccountsMyInfoActivityRequestCode.EDIT_EMAIL.getValue(), Activity.RESULT_OK, dataIntent);
                }
            }
        });
    }

    @Override
    protected void cancel() {

        super.cancel();

        CrcLogger.LOG_INFO(LOG_TAG, "User cancelled editing of their public account email");

        Intent dataIntent = new Intent();
        // Cancel returns the account unchanged, since m_publicAccount is modified only after a
        // successful server update.
        dataIntent.putExtra("publicAccount", m_publicAccount);

        PublicAccountsMyInfoActivity activity = (PublicAccountsMyInfoActivity) getActivity();
        activity.onActivityResult(PublicAccountsMyInfoActivity.PublicAccountsMyInfoActivityRequestCode.EDIT_EMAIL.getValue(), Activity.RESULT_CANCELED, dataIntent);
    }

    @Override
    protected void validateForm() {

        if(PublicAccountsController.isValidEmail(m_localEmail)) {

            m_emailTextField.setTextColor(ContextCompat.getColor(getActivity(), R.color.valid_value));

            if(m_localEmail.equals(m_publicAccount.getEmail())) {
                disableSaveButton();
            }
            else {
                enableSaveButton();
            }
        }
        else {
            m_emailTextField.setTextColor(ContextCompat.getColor(getActivity(), R.color.invalid_value));
            disableSaveButton();
        }

    }
}
