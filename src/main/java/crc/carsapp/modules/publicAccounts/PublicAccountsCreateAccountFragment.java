/*
 * Collects a first name, last name, email and password pair for a new public account and hands the
 * result back to the hosting login activity. Each field's text watcher copies the edit into the
 * shared m_newAccountData and reruns validateForm, which recolours fields and decides whether save
 * is allowed. save and cancel call the host's onActivityResult directly with the
 * NEW_ACCOUNT_ACTION code. There RESULT_OK moves on to the terms of use fragment, and
 * RESULT_CANCELED rebuilds the login fragment from the same data. The host must be a
 * PublicAccountsLoginActivity, since both paths cast to it.
 */
package crc.carsapp.modules.publicAccounts;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.core.content.ContextCompat;

import crc.apikit.CrcLogger;
import crc.carsapp.R;
import crc.publicaccountskit.PublicAccountsController;
import crc.publicaccountskit.models.NewAccountData;
import crc.uikit.OnTextChangedTextWatcher;
import crc.uikit.SaveableFragment;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This fragment is hosted in PublicAccountsLoginActivity and sub class of SaveableFragment
 */
public class PublicAccountsCreateAccountFragment extends SaveableFragment {

    private static final String LOG_TAG = "PublicAccountsCreateAccountFragment";

    @NotNull
    private EditText m_emailTextField;

    @NotNull
    private EditText m_passwordTextField;

    @NotNull
    private EditText m_confirmPasswordTextField;

    /**
     * Holds everything typed so far and is replaced in onCreate by the object given to
     * newInstance; it is the object sent back to the host on save or cancel, so the host can pass
     * it on to the next screen.
     */
    @NotNull
    private NewAccountData m_newAccountData = new NewAccountData();

    public PublicAccountsCreateAccountFragment() {

    }

    public static PublicAccountsCreateAccountFragment newInstance(@NotNull NewAccountData _newAccountData) {

        PublicAccountsCreateAccountFragment createAccountFragment = new PublicAccountsCreateAccountFragment();

        // A retained instance keeps m_newAccountData across configuration changes; onCreate does
        // not run again for a retained fragment, so the user's edits are not replaced by the
        // original argument.
        createAccountFragment.setRetainInstance(true);

        Bundle arguments = new Bundle(1);
        arguments.putParcelable("newAccountData", _newAccountData);

        createAccountFragment.setArguments(arguments);

        return createAccountFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Assumes the fragment was built through newInstance; without arguments getArguments()
        // returns null and this line throws.
        m_newAccountData = getArguments().getParcelable("newAccountData");
    }

    @Override
    public View onCreateView(@NotNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        m_view = inflater.inflate(R.layout.public_accounts_create_account, container, false);

        String title = getResources().getString(R.string.publicaccounts_create_account_header);
        setupFragment(title, true);

        // need to fill in any values entered by user previously if we are recreating this fragment
        EditText accountFirstName = m_view.findViewById(R.id.public_account_create_account_first_name);
        // Each field is filled before its watcher is attached, so restoring earlier values neither
        // writes back into m_newAccountData nor runs validateForm.
        accountFirstName.setText(m_newAccountData.getFirstName());
        accountFirstName.requestFocus();
        accountFirstName.addTextChangedListener(new OnTextChangedTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                m_newAccountData.setFirstName(s.toString());
                validateForm();
            }
        });

        // need to fill in any values entered by user previously if we are recreating this fragment
        EditText accountLastName = m_view.findViewById(R.id.public_account_create_account_last_name);
        accountLastName.setText(m_newAccountData.getLastName());
        accountLastName.addTextChangedListener(new OnTextChangedTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                m_newAccountData.setLastName(s.toString());
                validateForm();
            }
        });

        m_emailTextField = m_view.findViewById(R.id.public_account_create_account_email);
        m_emailTextField.setText(m_newAccountData.getEmail());
        m_emailTextField.addTextChangedListener(new OnTextChangedTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                m_newAccountData.setEmail(s.toString());

                // the email address doubles as the user id
                m_newAccountData.setUserId(s.toString());

                validateForm();
            }
        });

        m_passwordTextField = m_view.findViewById(R.id.public_account_create_account_password);
        // Sets the default typeface on the password field so it matches the font of the other
        // fields rather than one chosen by the field's input type.
        m_passwordTextField.setTypeface(Typeface.DEFAULT);
        m_passwordTextField.addTextChangedListener(new OnTextChangedTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                m_newAccountData.setPassword(s.toString());
                validateForm();
            }
        });

        m_confirmPasswordTextField = m_view.findViewById(R.id.public_account_create_account_confirm_password);
        m_confirmPasswordTextField.setTypeface(Typeface.DEFAULT);
        m_confirmPasswordTextField.addTextChangedListener(new OnTextChangedTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                m_newAccountData.setConfirmPassword(s.toString());
                validateForm();
            }
        });


        // The button starts disabled even if restored data would pass; validateForm only runs
        // after the user's first edit to any field.
        disableSaveButton();

        return m_view;
    }

    @Override
    protected void save() {

        // hide the keyboard before passing info back to the activity

        dismissKeyboard();

        Intent dataIntent = new Intent();
        // Uses the same key as NEW_ACCOUNT_DATA_KEY, which the host reads in onActivityResult to
        // build the terms of use fragment.
        dataIntent.putExtra("newAccountData", m_newAccountData);

        CrcLogger.LOG_INFO(LOG_TAG, "User has entered new account information and wants to proceed with account creation");

        PublicAccountsLoginActivity activity = (PublicAccountsLoginActivity) getActivity();
        // Calls the host's onActivityResult directly rather than going through a started activity;
        // with NEW_ACCOUNT_ACTION and RESULT_OK the host replaces this fragment with the terms of
        // use fragment.
        activity.onActivityResult(PublicAccountsLoginActivity.PublicAccountsLoginActivityRequestCode.NEW_ACCOUNT_ACTION.getValue(), Activity.RESULT_OK, dataIntent);
    }

    @Override
    protected void cancel() {

        super.cancel();

        Intent dataIntent = new Intent();
        // The data goes back even on cancel, so the host can pass it to a new login fragment and
        // keep what the user typed.
        dataIntent.putExtra("newAccountData", m_newAccountData);

        CrcLogger.LOG_INFO(LOG_TAG, "User cancelled account creation");

        PublicAccountsLoginActivity activity = (PublicAccountsLoginActivity) getActivity();
        activity.onActivityResult(PublicAccountsLoginActivity.PublicAccountsLoginActivityRequestCode.NEW_ACCOUNT_ACTION.getValue(), Activity.RESULT_CANCELED, dataIntent);
    }

    @Override
    protected void validateForm() {

        // Enables first and lets each failed check disable, so the button ends enabled only if
        // names, email and passwords all pass; for example, names Ann and Lee with email "ann@"
        // are enabled first and then disabled by the email check.
        enableSaveButton();

        // isBlank treats null, empty and whitespace-only text as missing, so a first name of two
        // spaces blocks saving.
        if(StringUtils.isBlank(m_newAccountData.getFirstName()) || StringUtils.isBlank(m_newAccountData.getLastName())) {
            disableSaveButton();
        }

        // Validate email address format
        if(!PublicAccountsController.isValidEmail(m_newAccountData.getEmail())) {
            m_emailTextField.setTextColor(ContextCompat.getColor(getActivity(), R.color.invalid_value));
            disableSaveButton();
        }
        else {
            m_emailTextField.setTextColor(ContextCompat.getColor(getActivity(), R.color.valid_value));
        }

        // Validate password format and match
        if(PublicAccountsController.isPasswordValid(m_newAccountData.getPassword(), m_newAccountData.getConfirmPassword()) == false) {
            disableSaveButton();

            if(PublicAccountsController.isPasswordValid(m_newAccountData.getPassword()) == false) {
                m_passwordTextField.setTextColor(ContextCompat.getColor(getActivity(), R.color.invalid_value));
            }
            else {
                m_passwordTextField.setTextColor(ContextCompat.getColor(getActivity(), R.color.valid_value));
            }

            // Confirmation shows as valid only when it matches the password and also passes the
            // rules itself; a matching pair that breaks the rules colours both fields invalid.
            if(m_newAccountData.getPassword().equals(m_newAccountData.getConfirmPassword()) && PublicAccountsController.isPasswordValid(m_newAccountData.getConfirmPassword())) {
                m_confirmPasswordTextField.setTextColor(ContextCompat.getColor(getActivity(), R.color.valid_value));
            }
            else {
                m_confirmPasswordTextField.setTextColor(ContextCompat.getColor(getActivity(), R.color.invalid_value));
            }
        }
        else {
            m_passwordTextField.setTextColor(ContextCompat.getColor(getActivity(), R.color.valid_value));
            m_confirmPasswordTextField.setTextColor(ContextCompat.getColor(getActivity(), R.color.valid_value));
        }
    }
}
