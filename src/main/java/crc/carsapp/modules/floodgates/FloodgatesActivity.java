package crc.carsapp.modules.floodgates;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.core.app.NavUtils;
import androidx.fragment.app.FragmentTransaction;

import crc.apikit.CrcLogger;
import crc.carsapp.R;
import crc.carsapp.activities.BaseActivity;

import org.jetbrains.annotations.Nullable;

public class FloodgatesActivity extends BaseActivity {
    /**
     * This tag has the same text as the one in FloodgateActivity, so log lines from both classes
     * share it.
     */
    private static final String LOG_TAG = "FloodgateActivity";

    //  Define the ids for the fragments that we may use from this activity
    public enum FloodgateActivityRequestCode {
        /**
         * Value 1 is the request code the fragment passes back to onActivityResult. The check
         * there compares against getValue().
         */
        SHOW_FLOODGATE(1);

        private final int m_value;
        FloodgateActivityRequestCode(final int value) {
            m_value = value;
        }
        public int getValue() { return m_value; }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.floodgates_activity);

        //  make sure that we hide the big title and buttons in bar across the top of the UI
        ActionBar actionBar = getActionBar();
        // getActionBar() returns null when the theme has no action bar, so hiding is skipped in
        // that case.
        if (actionBar != null) {
            actionBar.hide();
        }

        //if we are creating this from scratch rather than re-creating it then
        //  start the floodgates fragment
        if (savedInstanceState == null) {
            startFloodgateFragment();
        }
    }

    //  We are implementing the action bar
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                NavUtils.navigateUpFromSameTask(this);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    //  Method to handle activities initiated from all the fragments that are part of this module.
    public void onFloodgateActivityAction(FloodgateActivityRequestCode requestType) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        // For any other value the transaction is begun but never committed, so the container is
        // left unchanged.
        if (requestType == FloodgateActivityRequestCode.SHOW_FLOODGATE) {
            //  Replace whatever is in the container with the floodgates fragment
            CrcLogger.LOG_INFO(LOG_TAG, "Starting fragment to view floodgates page");
            transaction.replace(R.id.floodgates_fragment_container, FloodgateFragment.newInstance());
            transaction.commit();
        } else {
            CrcLogger.LOG_ERROR(LOG_TAG, "Unknown request in search " + requestType );
        }
    }

    //  Handle result from the requests coming in from the fragments of this module
    @Override
    public void onActivityResult(final int requestCode, final int resultCode,
                                 final Intent intent) {

        //  The only request code we are currently handling is coming backing from the floodgate fragment.
        //  The RESULT_CANCELED indicates the user has clicked on the back button.
        //  We just finish our floodgates activity when that happens.
        if (requestCode == FloodgateActivityRequestCode.SHOW_FLOODGATE.getValue() && resultCode == Activity.RESULT_CANCELED) {
            CrcLogger.LOG_INFO(LOG_TAG, "User is done with floodgates. Closing up");
            finish();
        }
    }

    //  Method to start the fgloodgate fragment.  That's all we want
    //  to show when we launch the floodgate activity
    private void startFloodgateFragment() {

        //  Create and commit the fragment transaction.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // replace, not add, so the container holds a single floodgates fragment.
        transaction.replace(R.id.floodgates_fragment_container, FloodgateFragment.newInstance());
        transaction.commit();
    }
}
