package crc.carsapp.modules.publicAccounts;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.core.content.ContextCompat;

import crc.apikit.CrcLogger;
import crc.carsapp.R;
import crc.publicaccountskit.models.PublicAccount;
import crc.uikit.CustomBackButtonFragment;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Overview page showing the name and email, with buttons that lead to each editing page and to
 * deletion. All navigation goes through the host activity by casting getActivity(). The fragment
 * must be hosted by PublicAccountsMyInfoActivity, or the cast throws ClassCastException.
 */
public class PublicAccountsMyInfoFragment extends CustomBackButtonFragment
{
    private static final String LOG_TAG = "PublicAccountsMyProfileFragment";
    @NotNull
    private PublicAccount m_publicAccount;

    //****************************************************************************************************
    // Instantiate a new instance of this fragment
    //****************************************************************************************************
    public static PublicAccountsMyInfoFragment newInstance(@NotNull final PublicAccount publicAccount)
    {
        final PublicAccountsMyInfoFragment fragment = new PublicAccountsMyInfoFragment();

        // The fragment instance is kept across configuration changes, so m_publicAccount survives
        // without being re-read.
        fragment.setRetainInstance(true);

        //**********************************************************************
        // Pass the public account to the fragment as an argument
        //**********************************************************************
        final Bundle args = new Bundle(1);
        args.putParcelable(PublicAccountsMyInfoActivity.PUBLIC_ACCOUNT_INFORMATION, publicAccount);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        //**************************************************************
        // Get the public account from the arguments.
        //**************************************************************
        final Bundle bundle = getArguments();
        // Relies on the arguments set in newInstance. The fragment manager restores the arguments
        // when it re-creates the fragment. A fragment built without newInstance would get a null
        // bundle here.
        m_publicAccount = bundle.getParcelable(PublicAccountsMyInfoActivity.PUBLIC_ACCOUNT_INFORMATION);
    }

    @Override
    public View onCreateView(@NotNull final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState)
    {
        //**********************************************************************
        // Inflate the profile page and set up the fragment.
        //**********************************************************************
        m_view = inflater.inflate(R.layout.public_accounts_my_info_page, container, false);

        setupFragment(getResources().getString(R.string.publicaccounts_my_profile_page));

        //**********************************************************************************************************************************
        // Now that the view has been set, all of the fields on it are valid. Set up the buttons of each section:
        // 1.) The user's name.
        // 2.) The user's email address and the password change.
        // 3.) The account deletion.
        // 4.) The privacy policy.
        //**********************************************************************************************************************************
        buildPublicInformationSection(m_view);

        buildPrivateInformationSection(m_view);

        buildDeleteAccountSection(m_view);

        buildPrivacyPolicySection(m_view);

        //***************************
        // Return the inflated layout
        //***************************
        return m_view;
    }

    private void buildPublicInformationSection(@NotNull final View view)
    {
        //******************************************************************************************************
        // Place a button for the 1st row, first element, that retrieves the user's full name.
        // If they want to edit this, they can click on the button
        //******************************************************************************************************
        final Button editNameButton = view.findViewById(R.id.public_account_edit_name_button);
        // The label is read once, when the view is built. After an edit, the host replaces this
        // page with a new overview built from the returned account, rather than updating this
        // button.
        editNameButton.setText(m_publicAccount.getFullName());
        editNameButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(final View view)
            {
                CrcLogger.LOG_INFO(LOG_TAG, "User wants to edit their name");
                ((PublicAccountsMyInfoActivity)getActivity()).onPublicAccountsMyInfoActivityAction(PublicAccountsMyInfoActivity.PublicAccountsMyInfoActivityRequestCode.EDIT_NAME, m_publicAccount);
            }
        });
    }

    private void buildPrivateInformationSection(@NotNull final View view)
    {
        //******************************************************************************************************
        // Place a button for the 2nd row, first element, that retrieves the user's email address.
        // If they want to edit this, they can click on the button
        //******************************************************************************************************
        final Button editEmailButton = view.findViewById(R.id.public_account_edit_email_button);
        editEmailButton.setText(m_publicAccount.getEmail());
        editEmailButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(final View view)
            {
                CrcLogger.LOG_INFO(LOG_TAG, "User wants to edit their email address");
                ((PublicAccountsMyInfoActivity)getActivity()).onPublicAccountsMyInfoActivityAction(PublicAccountsMyInfoActivity.PublicAccountsMyInfoActivityRequestCode.EDIT_EMAIL, m_publicAccount);
            }
        });

        //***************************************************************************************
        // Place a button for the 2nd row, second element, that allows the
        // user to change their password
        //***************************************************************************************
        final Button changePswdButton = view.findViewById(R.id.public_account_change_password_button);
        // This button's text is not set here, unlike the name and email buttons.
        changePswdButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(final View view)
            {
                CrcLogger.LOG_INFO(LOG_TAG, "User wants to change their pswd");
                ((PublicAccountsMyInfoActivity)getActivity()).onPublicAccountsMyInfoActivityAction(PublicAccountsMyInfoActivity.PublicAccountsMyInfoActivityRequestCode.EDIT_PASSWORD, m_publicAccount);
            }
        });
    }

    private void buildDeleteAccountSection(@NotNull final View view)
    {
        final Button deleteAccountButton = view.findViewById(R.id.public_account_delete_account_button);
        // The delete button uses the destructive-action color to mark it as irreversible.
        deleteAccountButton.setTextColor(ContextCompat.getColor(getActivity(), R.color.destructive_action));
        deleteAccountButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(final View view)
            {
                CrcLogger.LOG_INFO(LOG_TAG, "User wants to delete their account");
                ((PublicAccountsMyInfoActivity)getActivity()).onPublicAccountsMyInfoActivityAction(PublicAccountsMyInfoActivity.PublicAccountsMyInfoActivityRequestCode.DELETE_ACCOUNT, m_publicAccount);
            }
        });
    }

    private void buildPrivacyPolicySection(@NotNull final View view)
    {
        final Button viewPrivacyPolicy = view.findViewById(R.id.public_account_privacy_policy_button);
        viewPrivacyPolicy.setText(getString(R.string.publicaccounts_privacy_policy_title));
        viewPrivacyPolicy.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(final View view)
            {
                CrcLogger.LOG_INFO(LOG_TAG, "User wants to view our privacy policy");
                ((PublicAccountsMyInfoActivity)getActivity()).onPublicAccountsMyInfoActivityAction(PublicAccountsMyInfoActivity.PublicAccountsMyInfoActivityRequestCode.PRIVACY_POLICY, m_publicAccount);
            }
        });
    }

    /**
     * Runs the base back handling first, then reports VIEW_MY_INFO with RESULT_CANCELED, which
     * finishes the host activity. The null data is fine because that branch never reads data.
     */
    @Override
    public void goBack()
    {
        super.goBack();

        //****************************************************************************
        // Tell the parent page that the user is done viewing their info.
        //****************************************************************************
        ((PublicAccountsMyInfoActivity)getActivity()).onActivityResult(PublicAccountsMyInfoActivity.PublicAccountsMyInfoActivityRequestCode.VIEW_MY_INFO.getValue(),
                Activity.RESULT_CANCELED,
                null);
    }
}
