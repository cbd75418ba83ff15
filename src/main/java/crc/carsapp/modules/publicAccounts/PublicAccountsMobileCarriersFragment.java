/*
 * A fragment shows the mobile carriers from the public accounts controller in a single-choice
 * list, with the carrier named in the AlertSettings argument already checked. Tapping a row stores
 * that carrier's ID in the settings, marks the phone as needing verification, and returns the
 * settings to PublicAccountsMyAlertsActivity with RESULT_OK. Going back returns the settings with
 * RESULT_CANCELED. The steps must run in order: carriers load in onCreate, the adapter wraps that
 * list in onCreateView, and onViewCreated reads the settings and sets the check.
 */
package crc.carsapp.modules.publicAccounts;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ListView;

import crc.apikit.CrcLogger;
import crc.carsapp.R;
import crc.carsapp.util.AppModuleConfigurator;
import crc.publicaccountskit.models.AlertSettings;
import crc.publicaccountskit.models.MobileCarrier;
import crc.uikit.CustomBackButtonFragment;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PublicAccountsMobileCarriersFragment extends CustomBackButtonFragment {
    private static final String LOG_TAG = "PublicAccountMobileCarriersFragment";

    /**
     * Starts as an empty list so it is never null. onCreate replaces it before the adapter is
     * built.
     */
    @NotNull private List<MobileCarrier> m_mobileCarriers = new ArrayList<>();
    @NotNull private ListView m_listView;
    /**
     * This is assigned in onViewCreated, not in onCreate. Both the row click handler and goBack
     * depend on it having been set.
     */
    @NotNull private AlertSettings m_localAlertSettings;

    public static PublicAccountsMobileCarriersFragment newInstance(@NotNull AlertSettings alertSettings) {
        PublicAccountsMobileCarriersFragment fragment = new PublicAccountsMobileCarriersFragment();
        fragment.setRetainInstance(true);

        Bundle args = new Bundle(1);
        args.putParcelable("alertSettings", alertSettings);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getActivity().setTitle(R.string.publicaccounts_my_alerts_title);
        // This must happen before onCreateView, because the adapter is built around this exact
        // list.
        m_mobileCarriers = AppModuleConfigurator.getSharedInstance().getPublicAccountsController(getActivity()).getMobileCarriers();
    }

    @Override
    public View onCreateView(@NotNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        m_view = inflater.inflate(R.layout.public_accounts_mobile_carriers, container, false);

        // title text
        setupFragment(getResources().getString(R.string.publicaccounts_mobile_carriers_header));

        // ArrayAdapter labels each row with the MobileCarrier's toString.
        ArrayAdapter<MobileCarrier> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_checked, m_mobileCarriers);
        m_listView = (ListView) m_view.findViewById(R.id.public_account_mobile_carriers_list_view);
        m_listView.setAdapter(adapter);

        m_listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                CrcLogger.LOG_INFO(LOG_TAG, "User clicked on position " + position);

                // Check the item
                CheckedTextView item = (CheckedTextView)view;
                // Keeps the row's check mark set before the result is sent.
                item.setChecked(true);

                // Update the settings
                MobileCarrier mobileCarrier = m_mobileCarriers.get(position);
                // The carrier reaches the server only with the phone, through its verification, so
                // the phone is marked as needing one; the rest is passed back as received.
                m_localAlertSettings.setMobileCarrierId(mobileCarrier.getId());
                m_localAlertSettings.setPhoneVerificationStatus(AlertSettings.PhoneVerificationStatus.VERIFICATION_CODE_NEEDED);

                // Return to the activity
                Intent data = new Intent();
                // The modified settings go back under the same "alertSettings" key that
                // newInstance used for the argument.
                data.putExtra("alertSettings", m_localAlertSettings);
                ((PublicAccountsMyAlertsActivity)getActivity()).onActivityResult(PublicAccountsMyAlertsActivity.PublicAccountsMyAlertsActivityRequestCode.SELECT_MOBILE_CARRIER.getValue(),
                        Activity.RESULT_OK, data);
            }
        });

        return m_view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Set the choice mode
        m_listView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);

        Bundle args = getArguments();
        // The settings are read here rather than in onCreate, so they exist only once the view has
        // been created.
        m_localAlertSettings = args.getParcelable("alertSettings");

        // Check the correct carrier
        int selectedIndex = -999;
        // -999 marks "not found". Null settings or an ID with no matching carrier leave it in
        // place, and it is passed to setItemChecked unchanged.
        if (m_localAlertSettings != null) {
            int mobileCarrierId = m_localAlertSettings.getMobileCarrierId();
            // The selectedIndex test stops the loop at the first match, so duplicate IDs resolve
            // to the earliest row. For example, carrier IDs [4, 7, 9] with a stored ID of 7 give
            // selectedIndex 1.
            for (int i = 0; i < m_mobileCarriers.size() && selectedIndex == -999; i++) {
                MobileCarrier curMobileCarrier = m_mobileCarriers.get(i);
                if (curMobileCarrier.getId() == mobileCarrierId) {
                    selectedIndex = i;
                }
            }
        }
        m_listView.setItemChecked(selectedIndex, true);
    }

    @Override
    public void goBack() {
        // Return to the activity
        Intent data = new Intent();
        // Returns m_localAlertSettings as it currently stands, using RESULT_CANCELED so the
        // activity can tell this apart from a row selection.
        data.putExtra("alertSettings", m_localAlertSettings);
        ((PublicAccountsMyAlertsActivity)getActivity()).onActivityResult(PublicAccountsMyAlertsActivity.PublicAccountsMyAlertsActivityRequestCode.SELECT_MOBILE_CARRIER.getValue(),
                Activity.RESULT_CANCELED, data);
    }
}
