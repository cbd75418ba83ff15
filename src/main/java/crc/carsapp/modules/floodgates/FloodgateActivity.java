package crc.carsapp.modules.floodgates;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import crc.apikit.CrcLogger;
import crc.apikit.Fetchable;
import crc.carsapp.R;
import crc.carsapp.modules.floodgates.collections.FloodgateCollection;
import crc.carsapp.modules.floodgates.models.FloodgateItem;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FloodgateActivity extends FragmentActivity  implements Fetchable.FetchableListener {
    private static final String LOG_TAG = "FloodgateActivity";
    //  Key for bundle to pass which floodgate message to display
    public final static String FLOODGATE_MESSAGE = "floodgateMessage";

    //  We are passed in a collection of messages to show.. each floodgate includes title and message
    private FloodgateCollection m_floodgateCollection;

    //  ListView to display floodgate titles and the message behind each
    private ListView m_floodgateListView;

    //  Adapter to load list view
    private FloodgateAdapter m_floodgateAdapter;

    //  TextView to show message if there are none to show
    private TextView m_noAlertTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_floodgate);

        //  Get the floodgate message from the extras sent in
        Intent intent = getIntent();
        // getParcelableExtra returns null when the intent has no FLOODGATE_MESSAGE extra, and the
        // next line would then throw. Callers must always put a FloodgateCollection under that
        // key.
        m_floodgateCollection = intent.getParcelableExtra(FLOODGATE_MESSAGE);
        //  And get the collection initialized.  We listen for floodgate
        //  message updates from api server
        m_floodgateCollection.addListener(this);
        // The listener is registered before fetch() so that an update reported by the fetch is not
        // missed.
        m_floodgateCollection.fetch(this);

        //   And set up our adapter and list view
        m_floodgateListView = (ListView) findViewById(R.id.floodgate_list_view);
        m_floodgateAdapter = new FloodgateAdapter();
        m_floodgateListView.setAdapter(m_floodgateAdapter);

        //  We set visibility as correct initially
        m_noAlertTextView = (TextView) findViewById(R.id.no_alert_text_view);
        // This runs only after both views are looked up. It shows the state of the collection
        // passed in, before any fetch result arrives.
        updateUI();
    }

    /**
     * An empty collection hides the list and shows the no-alert text. Any non-empty collection
     * does the reverse, so exactly one of the two views is visible.
     */
    private void updateUI() {
        //  Just set visibility based on floodgate message count
        if (m_floodgateCollection.getAllModels().size() > 0) {
            m_floodgateListView.setVisibility(View.VISIBLE);
            m_noAlertTextView.setVisibility(View.GONE);
        } else {
            m_floodgateListView.setVisibility(View.GONE);
            m_noAlertTextView.setVisibility(View.VISIBLE);
        }
    }

    public void goBack(View view) {
        //  Back button just closes the activity and returns to the calling activity
        finish();
    }

    //  Client's implementation of FetchableListener callback
    @Override
    public void onFetchableUpdate(@NotNull Fetchable fetchable, @Nullable Object updateData) {
        if (fetchable instanceof FloodgateCollection) {
            CrcLogger.LOG_INFO(LOG_TAG, "We found " + m_floodgateCollection.getAllModels().size() + " messages");
            // This touches the adapter and views directly, so it relies on this callback arriving
            // on the UI thread. The fragment wraps its own view update in runOnUiThread.
            m_floodgateAdapter.notifyDataSetChanged();
            updateUI();
        }
    }

    @Override
    public void onFetchableFailure(@NotNull Fetchable fetchable, int errorCode) {
        if (fetchable instanceof FloodgateCollection) {
            // A failure only logs. The list keeps whatever it showed before, with the same
            // visibility.
            CrcLogger.LOG_ERROR(LOG_TAG, "Fetch of floodgate message failed. Error code is " + errorCode);
        }
    }

    //  Adapter to fill the list view
    private class FloodgateAdapter extends BaseAdapter {
        @Override
        public long getItemId(int i) {
            return 0;
        }

        public Object getItem(int index) {
            return null;
        }

        @Override
        public int getCount() {
            // A null collection reports 0 rows, so the list draws nothing instead of throwing.
            int size = 0;
            if (m_floodgateCollection != null) {
                size = m_floodgateCollection.getAllModels().size();
            }
            return size;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Recycled cells keep their old text. Both text views are overwritten below on every
            // call, so no stale title or message survives.
            if (convertView == null) {
                //  Inflate the cell if its a new one
                convertView = LayoutInflater.from(FloodgateActivity.this).inflate(R.layout.floodgate_message_cell, null);
            }

            //   Add the floodgate title and message into the list view
            TextView floodgateTitle = (TextView) convertView.findViewById(R.id.floodgate_title_text_view);
            // getCount and getView read the same getAllModels list. That list must not change size
            // between notifyDataSetChanged and drawing, or position can run past its end.
            floodgateTitle.setText(((FloodgateItem) m_floodgateCollection.getAllModels().get(position)).getFloodgateTitle());
            TextView floodgateMessage = (TextView) convertView.findViewById(R.id.floodgate_message_text_view);
            floodgateMessage.setText(((FloodgateItem) m_floodgateCollection.getAllModels().get(position)).getFloodgateMessage());
            return convertView;
        }
    }
}
