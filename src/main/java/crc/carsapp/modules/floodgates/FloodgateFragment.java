package crc.carsapp.modules.floodgates;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import crc.apikit.CrcLogger;
import crc.apikit.Fetchable;
import crc.carsapp.R;
import crc.carsapp.modules.floodgates.collections.FloodgateCollection;
import crc.carsapp.modules.floodgates.models.FloodgateItem;
import crc.uikit.CustomBackButtonFragment;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FloodgateFragment extends CustomBackButtonFragment implements Fetchable.FetchableListener{
    private static final String LOG_TAG = "FloodgateFragment";

    //  Instance of the collection object we use to fetch and parse floodgates data from API server
    private FloodgateCollection m_floodgateCollection;
    //  The tickertap we use to display our floodgate items
    private Tickertape m_floodgateTicker;

    public FloodgateFragment() {
        // Required empty public constructor
    }

    public static FloodgateFragment newInstance() {
        FloodgateFragment fragment = new FloodgateFragment();
        // With a retained instance, the fragment and its collection survive configuration changes
        // while onCreateView runs again. updateTicker then reuses the existing collection.
        fragment.setRetainInstance(true);
        return fragment;
    }

    @Override
    public View onCreateView(@NotNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        m_view = inflater.inflate(R.layout.floodgates_fragment, container, false);

        //  Set fragment for the back button
        setupFragment("Floodgates Demo");

        //  Tell our tickertape it needs FragmentManager
        m_floodgateTicker = (Tickertape)m_view.findViewById(R.id.floodgateTicker);
        m_floodgateTicker.setFragmentManager(getFragmentManager());
        updateTicker();
        return m_view;
    }

    @Override
    public void onDestroy() {
        //  stop the messages scolling
        super.onDestroy();

        // onDestroyView has already stopped scrolling by this point. A repeat call only clears
        // callbacks again, because the handler was set to null.
        m_floodgateTicker.stopAutoScrolling();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        m_floodgateTicker.stopAutoScrolling();
    }

    private void updateTicker() {
        //  Create and fetch a floodgate collection and set ourselves as the
        //  callback to report when fetch is complete.
        if (m_floodgateCollection == null) {
            m_floodgateCollection = new FloodgateCollection();
            m_floodgateCollection.addListener(this);
        }
        // Every new view triggers a fresh fetch. The ticker is filled only when the update
        // callback arrives.
        m_floodgateCollection.fetch(getActivity());
    }

    @Override
    protected void goBack() {
        super.goBack();
        //  ask our tickertape to stop auto scrolling
        m_floodgateTicker.stopAutoScrolling();

        //  tell the activity we wnat to go back
        ((FloodgatesActivity)getActivity()).onActivityResult(FloodgatesActivity.FloodgateActivityRequestCode.SHOW_FLOODGATE.getValue(), Activity.RESULT_CANCELED, null);
    }

    //  Implementation of FetchableListener
    @Override
    public void onFetchableUpdate(@NotNull Fetchable fetchable, @Nullable Object updateData) {
        //  This is where we get callback with fecthed data set.  We need to
        //  add each element of the collection as a ticker item for tackertape to display
        CrcLogger.LOG_INFO(LOG_TAG, "onFetchableUpdate from our floodgate collection");

        //  If this is our floodgate collection that called back
        if (fetchable instanceof FloodgateCollection) {
            // The collection reporting the update replaces the stored reference, so later reads
            // use that instance.
            m_floodgateCollection = (FloodgateCollection)fetchable;
            CrcLogger.LOG_INFO(LOG_TAG, "We found " + m_floodgateCollection.getAllModels().size() + " messages");
            List<FloodgateItem> items = m_floodgateCollection.getAllModels();
            for (FloodgateItem item : items) {
                CrcLogger.LOG_INFO(LOG_TAG, "Floodgate id(" + item.getId() + "), pk(" + item.getFloodgatePk() + "), title '" +
                        item.getFloodgateTitle() + "', message '" + item.getFloodgateMessage() + "'");
            }

            /* Tell the tickertape to display these that we received.  Note tha the tickertape only
            does this on main thread so we need to wrap the call to use runOnUiThread.  Also note
            items has to stay effectively final so that it is visible in runOnUiThread block */
            final Activity activity = getActivity();
            if (activity == null) {
                return;
            }
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    //  perform action on the UI thread
                    m_floodgateTicker.setItems(items, activity);
                }
            });
        }
    }

    @Override
    public void onFetchableFailure(@NotNull Fetchable fetchable, int errorCode) {
        // A failure only logs. The ticker keeps its previous items, or its "No Messages" cell.
        CrcLogger.LOG_ERROR(LOG_TAG, "Fetch of floodgate item failed. Error code is " + errorCode);
    }
}
