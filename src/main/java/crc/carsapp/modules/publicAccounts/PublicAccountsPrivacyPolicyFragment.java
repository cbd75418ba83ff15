/*
 * Shows the privacy policy in a web view loaded from a URL in string resources, and keeps the
 * PublicAccount it was opened with so it can hand it back. PublicAccountsMyInfoActivity creates it
 * through newInstance for PRIVACY_POLICY. On back, goBack calls the activity's onActivityResult
 * with PRIVACY_POLICY and RESULT_OK, and the activity replaces this page with an overview rebuilt
 * from the returned account.
 */
package crc.carsapp.modules.publicAccounts;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.core.content.ContextCompat;

import crc.carsapp.R;
import crc.publicaccountskit.models.PublicAccount;
import crc.uikit.CustomBackButtonFragment;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This shows the user the privacy policy in a webview.
 */
public class PublicAccountsPrivacyPolicyFragment extends CustomBackButtonFragment
{
    /**
     * Read from the arguments in onCreate and used only to hand back in goBack; the page shows
     * nothing from it.
     */
    @NotNull
    private PublicAccount m_publicAccount;

    public static PublicAccountsPrivacyPolicyFragment newInstance(@NotNull final PublicAccount publicAccount)
    {
        final PublicAccountsPrivacyPolicyFragment fragment = new PublicAccountsPrivacyPolicyFragment();

        // The instance is kept across activity recreation, so m_publicAccount stays set.
        fragment.setRetainInstance(true);

        //**********************************************************************
        // Pass the public account to the fragment as an argument
        //**********************************************************************
        final Bundle args = new Bundle(1);
        // Same key the activity reads in onActivityResult to rebuild the overview.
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
        m_publicAccount = bundle.getParcelable(PublicAccountsMyInfoActivity.PUBLIC_ACCOUNT_INFORMATION);
    }

    @Override
    public View onCreateView(@NotNull final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState)
    {
        m_view = inflater.inflate(R.layout.public_accounts_privacy_policy_fragment, container, false);

        //*********************************
        // Set the background for the page
        //*********************************
        m_view.setBackgroundColor(ContextCompat.getColor(getActivity(), android.R.color.white));
        setupFragment(getString(R.string.publicaccounts_privacy_policy_title));

        //*********************************************************************************************************************
        // Load the privacy policy page into the web view
        //*********************************************************************************************************************
        final WebView webView = m_view.findViewById(R.id.privacy_policy_webview);

        // The page loads as soon as the view is built, each time onCreateView runs.
        webView.loadUrl(getActivity().getString(R.string.your511_privacypolicyurl));

        //***************************
        // Return the inflated layout
        //***************************
        return m_view;
    }

    @Override
    public void goBack()
    {
        // The activity's handler takes the account from this intent: account A comes back and
        // PublicAccountsMyInfoFragment.newInstance(A) replaces this page in the container.
        final Intent responseIntent = new Intent();
        responseIntent.putExtra(PublicAccountsMyInfoActivity.PUBLIC_ACCOUNT_INFORMATION, m_publicAccount);
        ((PublicAccountsMyInfoActivity)getActivity()).onActivityResult(PublicAccountsMyInfoActivity.PublicAccountsMyInfoActivityRequestCode.PRIVACY_POLICY.getValue(),
                Activity.RESULT_OK,
                responseIntent);
    }
}
