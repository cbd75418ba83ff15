/*
 * Hosts the search flow in a single fragment container, starting with SearchFragment, and on
 * request from its buttons through onSearchActivityAction swaps in the roadway chooser or a
 * waypoint editor fragment, or launches the trip editor activity. The child fragments report back
 * by calling onActivityResult directly with a SearchActivityRequestCode value, while the trip
 * editor returns through the normal activity result path under the same code. Each outcome either
 * finishes with a SearchActivityResultCode for the caller, passing the child's intent on for place
 * and roadway, or returns to the main search page. Both enums use the values 1 to 4, but
 * SEARCH_FRAGMENT exists only as a request and SEARCH_CANCELLED only as a result.
 */
package crc.carsapp.modules.search;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.core.app.NavUtils;
import androidx.fragment.app.FragmentTransaction;

import crc.apikit.CrcLogger;
import crc.carsapp.R;
import crc.carsapp.activities.LocationClientActivity;
import crc.carsapp.modules.userTrips.EditUserTripActivity;
import crc.carsapp.modules.userTrips.EditedUserTripController;
import crc.carsapp.modules.userTrips.WaypointEditorFragment;
import crc.carsapp.util.AppModuleConfigurator;
import crc.usertripskit.models.EditedUserTrip;
import crc.usertripskit.models.Waypoint;

import java.util.ArrayList;

import org.jetbrains.annotations.Nullable;

/**
 * Search lets the user choose a place on the map, a route between two points, etc.
 */
public class SearchActivity extends LocationClientActivity
{
    private static final String LOG_TAG = "SearchActivity";

    /**
     * Used both as the startActivityForResult code and as the code fragments pass to
     * onActivityResult, so the values must stay distinct for its dispatch to work.
     */
    public enum SearchActivityRequestCode {
        PICK_A_ROUTE(1),
        ZOOM_TO_PLACE(2),
        CHOOSE_ROADWAY(3),
        SEARCH_FRAGMENT(4);

        private final int m_value;

        SearchActivityRequestCode(int value) { m_value = value; }

        public int getValue() { return m_value; }
    }

    /**
     * Passed to setResult for this activity's caller; starting at 1 keeps them clear of
     * RESULT_CANCELED (0) and RESULT_OK (-1).
     */
    public enum SearchActivityResultCode {
        PICK_A_ROUTE(1),
        ZOOM_TO_PLACE(2),
        CHOOSE_ROADWAY(3),
        SEARCH_CANCELLED(4);

        private final int m_value;

        SearchActivityResultCode(int value) { m_value = value; }

        public int getValue() { return m_value; }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.search_activity);

        ActionBar actionBar = getActionBar();
        if (actionBar != null)
        {
            actionBar.hide();
        }

        // On recreation the fragment manager restores the current fragment, and replacing it here
        // would throw the user back to the main search page.
        if (savedInstanceState == null)
        {
            startSearchFragment();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                NavUtils.navigateUpFromSameTask(this);
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The transaction is begun for every request but committed only in the fragment branches;
     * PICK_A_ROUTE starts an activity instead.
     */
    public void onSearchActivityAction(SearchActivityRequestCode request)
    {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();

        if (request == SearchActivityRequestCode.SEARCH_FRAGMENT)
        {
            CrcLogger.LOG_INFO(LOG_TAG, "Starting fragment to view main search page");
            fragmentTransaction.replace(R.id.search_fragment_container, SearchFragment.newInstance());
            fragmentTransaction.commit();
        }
        else if (request == SearchActivityRequestCode.PICK_A_ROUTE)
        {
            CrcLogger.LOG_INFO(LOG_TAG, "Starting activity to pick a route");
            // Starts a new trip on the shared controller before the editor opens; when the device
            // location is known it becomes the only starting waypoint, labelled with the
            // your-location string.
            EditedUserTripController eutc = EditedUserTripController.getSharedInstance();
            EditedUserTrip eut = eutc.startEditedUserTrip(null, this); // todo: trip name?
            Waypoint current = getCurrentLocation();
            if (current != null)
            {
                current.setDisplayName(getResources().getString(R.string.your511_your_location_waypoint));
                ArrayList<Waypoint> initialStartWaypoint = new ArrayList<>(1);
                initialStartWaypoint.add(current);
                eut.setWaypoints(initialStartWaypoint);
            }
            startActivityForResult(new Intent(this, EditUserTripActivity.class),
                                   SearchActivityRequestCode.PICK_A_ROUTE.getValue());
        }
        else if (request == SearchActivityRequestCode.ZOOM_TO_PLACE)
        {
            CrcLogger.LOG_INFO(LOG_TAG, "Starting fragment to zoom to a place");
            // The editor gets an empty waypoint together with the ZOOM_TO_PLACE request value.
            fragmentTransaction.replace(R.id.search_fragment_container,
                                        WaypointEditorFragment.newInstance(new Waypoint(),
                                                                           SearchActivityRequestCode.ZOOM_TO_PLACE.getValue()));
            fragmentTransaction.commit();
        }
        else if (request == SearchActivityRequestCode.CHOOSE_ROADWAY)
        {
            CrcLogger.LOG_INFO(LOG_TAG, "Starting fragment to choose a roadway");
            fragmentTransaction.replace(R.id.search_fragment_container, ChooseRoadwayFragment.newInstance());
            fragmentTransaction.commit();
        }
        else
        {
            // A null request also reaches this branch.
            CrcLogger.LOG_ERROR(LOG_TAG, "Unknown request in search " + request);
        }
    }

    /**
     * For SEARCH_FRAGMENT only a cancel finishes, and without setResult the caller receives the
     * default RESULT_CANCELED.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == SearchActivityRequestCode.SEARCH_FRAGMENT.getValue())
        {
            if (resultCode == RESULT_CANCELED)
            {
                CrcLogger.LOG_INFO(LOG_TAG, "User is done with search. Closing up");
                finish();
            }
        }
        else if (requestCode == SearchActivityRequestCode.PICK_A_ROUTE.getValue())
        {
            // The "close511" extra wins over the result code: RESULT_OK with close511 true still
            // finishes with SEARCH_CANCELLED.
            boolean closeAll = false;
            if (data != null)
            {
                closeAll = data.getBooleanExtra("close511", false);
            }

            if (closeAll)
            {
                CrcLogger.LOG_INFO(LOG_TAG, "User hit done button. Close our search and just show the map");
                setResult(SearchActivityResultCode.SEARCH_CANCELLED.getValue());
                finish();
            }
            else if (resultCode == RESULT_OK)
            {
                CrcLogger.LOG_INFO(LOG_TAG, "Result_OK from EDIT_USER_TRIP_ACTIVITY. Requesting user trip list be displayed");
                setResult(SearchActivityResultCode.PICK_A_ROUTE.getValue());
                finish();
            }
            else if (resultCode == RESULT_CANCELED)
            {
                CrcLogger.LOG_INFO(LOG_TAG, "User hit back button and wants to come back to main search screen");
            }
        }
        else if (requestCode == SearchActivityRequestCode.ZOOM_TO_PLACE.getValue())
        {
            if (resultCode == RESULT_OK)
            {
                // Follow-me is switched off on the shared configurator before the child's intent
                // is passed on as result data.
                AppModuleConfigurator.getSharedInstance().setFollowMe(false);
                setResult(SearchActivityResultCode.ZOOM_TO_PLACE.getValue(), data);
                finish();
            }
            else
            {
                // They hit back so go to the main search page
                startSearchFragment();
            }
        }
        else if (requestCode == SearchActivityRequestCode.CHOOSE_ROADWAY.getValue())
        {
            if (resultCode == RESULT_OK)
            {
                AppModuleConfigurator.getSharedInstance().setFollowMe(false);
                setResult(SearchActivityResultCode.CHOOSE_ROADWAY.getValue(), data);
                finish();
            }
            else
            {
                // They hit back so go to the main search page
                startSearchFragment();
            }
        }
    }

    /**
     * Same transaction as the SEARCH_FRAGMENT branch of onSearchActivityAction, used on first
     * start and when a place or roadway choice is backed out of.
     */
    private void startSearchFragment()
    {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.search_fragment_container, SearchFragment.newInstance());
        fragmentTransaction.commit();
    }
}
