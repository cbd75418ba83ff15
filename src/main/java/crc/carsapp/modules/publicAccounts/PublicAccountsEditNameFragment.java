/*
 * Lets a signed-in user change the first and last name on the account. Two text watchers keep
 * m_firstName and m_lastName in step with the fields and rerun validateForm, which enables save
 * only when both names are non-blank and at least one differs from the account. save asks the
 * shared PublicAccountsController to update the name with this fragment as listener. On success
 * the completion callback copies the names into m_publicAccount and returns it to the hosting
 * PublicAccountsMyInfoActivity under EDIT_NAME. cancel returns the untouched account.
 */
package crc.carsapp.modules.publicAccounts;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import crc.apikit.CrcLogger;
import crc.carsapp.R;
import crc.carsapp.util.AppModuleConfigurator;
import crc.publicaccountskit.PublicAccountsController;
import crc.publicaccountskit.models.PublicAccount;
import crc.uikit.OnTextChangedTextWatcher;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Used to allow a public account user to edit his or her account name
 * Hosted by PublicAccountsMyInfoActivity
 * This fragment is a sub class of PublicAccountsSaveableFragment
 */
public class PublicAccountsEditNameFragment extends PublicAccountsSaveableFragment {

    private static final String LOG_TAG = "PublicAccountEditNameFragment";

    @NotNull
    private PublicAccount m_publicAccount;

    /**
     * Working copies of the names; m_publicAccount keeps the old values until the server accepts
     * the change, and validateForm compares against those.
     */
    @NotNull
    private String m_firstName = "";

    @NotNull
    private String m_lastName = "";

    public PublicAccountsEditNameFragment() {

    }

    public static PublicAccountsEditNameFragment newInstance(@NotNull PublicAccount _publicAccount) {

        PublicAccountsEditNameFragment editAccountNameFragment = new PublicAccountsEditNameFragment();
        // Retained so m_publicAccount survives configuration changes without onCreate rereading
        // the argument.
        editAccountNameFragment.setRetainInstance(true);

        Bundle arguments = new Bundle(1);
        arguments.putParcelable("publicAccount", _publicAccount);

        editAccountNameFragment.setArguments(arguments);

        return editAccountNameFragment;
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
        m_view = inflater.inflate(R.layout.public_accounts_edit_name, container, false);

        String title = getResources().getString(R.string.publicaccounts_edit_name_header);
        setupFragment(title, true);

        // Reloaded from the account whenever the view is rebuilt, so the form starts from the
        // stored names.
        m_firstName = m_publicAccount.getFirstName();
        m_lastName = m_publicAccount.getLastName();

        EditText firstName = m_view.findViewById(R.id.public_account_edit_first_name);
        // The text is set before the watcher is attached, so prefilling the field does not run
        // validateForm.
        firstName.setText(m_firstName);
        showKeyboard(firstName);

        firstName.addTextChangedListener(new OnTextChangedTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                m_firstName = s.toString();
                validateForm();
            }
        });

        EditText lastName = m_view.findViewById(R.id.public_account_edit_last_name);
        lastName.setText(m_lastName);
        lastName.addTextChangedListener(new OnTextChangedTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                m_lastName = s.toString();
                validateForm();
            }
        });

        // Starts disabled; the unchanged names would fail validateForm's change check anyway.
        disableSaveButton();

        return m_view;
    }

    @Override
    protected void save() {

        super.save();

        CrcLogger.LOG_INFO(LOG_TAG, "Saving our user's public account name");

        // The result arrives later in onPublicAccountActionComplete on this fragment.
        AppModuleConfigurator.getSharedInstance().getPublicAccountsController(getActivity()).updatePublicAccountName(m_firstName, m_lastName, m_publicAccount, this);
    }

    @Override
    public void onPublicAccountActionComplete(final PublicAccountsController.PublicAccountsAction _action, final boolean _successful, @Nullable String _errorMessage) {

        super.onPublicAccountActionComplete(_action, _successful, _errorMessage);

        // we need to save the new name locally if the update was successful on server
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // On failure nothing is copied into the account and nothing is returned to the
                // host here.
                if (_successful) {
                    CrcLogger.LOG_INFO(LOG_TAG, "User's name saved on the server");

                    m_publicAccount.setFirstName(m_firstName);
                    m_publicAccount.setLastName(m_lastName);

                    Intent dataIntent = new Intent();
                    dataIntent.putExtra("publicAccount", m_publicAccount);

                    PublicAccountsMyInfoActivity activity = (PublicAccountsMyInfoActivity) getActivity();
                    // Returns the updated account to the host under EDIT_NAME; the cast needs a
                    // PublicAccountsMyInfoActivity host.
                    activity.onActivityResult(PublicAccountsMyInfoActivity.PublicAccountsMyInfoActivityRequestCode.EDIT_NAME.getValue(), Activity.RESULT_OK, dataIntent);
                }
            }
        });
    }

    @Override
    protected void cancel() {

        super.cancel();

        CrcLogger.LOG_INFO(LOG_TAG, "User cancelled changing their public account name");

        Intent dataIntent = new Intent();
        dataIntent.putExtra("publicAccount", m_publicAccount);

        PublicAccountsMyInfoActivity activity = (PublicAccountsMyInfoActivity) getActivity();
        activity.onActivityResult(PublicAccountsMyInfoActivity.PublicAccountsMyInfoActivityRequestCode.EDIT_NAME.getValue(), Activity.RESULT_CANCELED, dataIntent);
    }

    @Override
    protected void validateForm() {

        // Blank covers null, empty and whitespace-only, so a first name of two spaces disables
        // save. Otherwise save is enabled when either name differs, compared case-sensitively:
        // with Ann Lee stored, changing only the last name to Leigh enables it, changing it back
        // to Lee disables it, and "ann" counts as a change.
        if(StringUtils.isBlank(m_firstName) || StringUtils.isBlank(m_lastName)) {
            disableSaveButton();
        }
        else {
            if(m_firstName.equals(m_publicAccount.getFirstName()) && m_lastName.equals(m_publicAccount.getLastName())) {
                disableSaveButton();
            }
            else {
                enableSaveButton();
            }
        }

    }
}
