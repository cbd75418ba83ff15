/*
 * Lets the user pick a roadway from a grid of predefined areas or by typed search text, and hands
 * the chosen fips code and route designator back to the hosting activity by calling its
 * onActivityResult directly under the CHOOSE_ROADWAY request code. A search builds query
 * parameters, picks event or camera route statistics from the selected map layers, and starts a
 * fetch with this fragment as listener. onFetchableUpdate passes the finished collection to
 * setSearchResults, which closes the progress dialog, then sends a lone match at once, lists
 * several, or shows a no-roads alert. m_searchResults is saved as a parcelable and restored in
 * onActivityCreated, while m_lastSearchText carries the query text from the search to that alert.
 */
package crc.carsapp.modules.search;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import crc.apikit.CrcLogger;
import crc.apikit.Fetchable;
import crc.carsapp.R;
import crc.carsapp.activities.BaseActivity;
import crc.carsapp.collections.MapLayerCollection;
import crc.carsapp.collections.RouteStatisticsCollection;
import crc.carsapp.models.mapLayer.MapLayerModel;
import crc.carsapp.models.routes.RouteStatisticsModel;
import crc.carsapp.modules.cameras.collections.CameraRouteStatisticsCollection;
import crc.carsapp.modules.eventReports.collections.EventRouteStatisticsCollection;
import crc.carsapp.modules.search.adapters.PredefinedRoadwayAdapter;
import crc.carsapp.modules.search.adapters.SearchResultsListViewAdapter;
import crc.carsapp.modules.search.listeners.OnPredefinedRoadwayClickListener;
import crc.carsapp.modules.search.listeners.SearchResultsOnItemClickListener;
import crc.uikit.ExpandableGridView;
import crc.uikit.SaveableFragment;

import java.util.HashMap;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Shows the user a list of predefined places and a search box to choose a roadway.
 */
public class ChooseRoadwayFragment extends SaveableFragment implements Fetchable.FetchableListener
{
    /**
     * Selects which route statistics collection doSearchRoadways fetches; getSearchType derives it
     * from the map layer selection each time a search starts.
     */
    public enum SearchType
    {
        EVENTS,
        CAMERAS
    }

    /**
     * Extra keys of the intent built by sendResult: the fips goes in as an int and the route
     * designator as a string, so a receiver must read them with those types.
     */
    public static final String CHOOSE_ROADWAY_FIPS_KEY = "fips";
    public static final String CHOOSE_ROADWAY_ROUTE_DESIGNATOR_KEY = "routeDesignator";

    // Private constants
    private static final String LOG_TAG = "ChooseRoadwayFragment";

    // Member variables
    @Nullable private RouteStatisticsCollection m_searchResults;
    /**
     * Text of the search most recently started; setSearchResults reads it for the no-roads alert
     * and then nulls it, so it stays null after the toggle button's text-free search.
     */
    @Nullable private String m_lastSearchText;

    /**
     * Retaining the instance keeps m_searchResults and m_lastSearchText alive when the activity is
     * recreated, for example on rotation.
     */
    public static ChooseRoadwayFragment newInstance()
    {
        ChooseRoadwayFragment fragment = new ChooseRoadwayFragment();
        fragment.setRetainInstance(true);
        return fragment;
    }

    /**
     * The search box, predefined grid and toggle button live in a list header, so they scroll
     * together with the results; the list starts with an adapter over a null collection, i.e. no
     * rows.
     */
    @Override
    public View onCreateView(@NotNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState)
    {
        m_view = inflater.inflate(R.layout.choose_roadway_fragment, container, false);
        setupFragment(getResources().getString(R.string.search_activity_title), false);

        ListView searchResults = (ListView) m_view.findViewById(R.id.search_list_view);
        View header = inflater.inflate(R.layout.choose_roadway_header, searchResults, false);
        // The header is added before setAdapter because older platform versions reject
        // addHeaderView once an adapter is set.
        searchResults.addHeaderView(header);
        searchResults.setAdapter(new SearchResultsListViewAdapter(getActivity(), null));
        // The header takes list position 0, so positions handed to this listener count it as well
        // as the result rows.
        searchResults.setOnItemClickListener(new SearchResultsOnItemClickListener(this));

        EditText searchRoadway = (EditText) header.findViewById(R.id.search_roadway_edittext);
        // Any editor action from the keyboard, whatever its action id, starts a search with the
        // current text.
        searchRoadway.setOnEditorActionListener(new SearchRoadwayEditorActionListener());

        ExpandableGridView predefinedAreasGrid =
                (ExpandableGridView) header.findViewById(R.id.predefined_areas_grid);
        predefinedAreasGrid.setAdapter(new PredefinedRoadwayAdapter(getActivity()));
        predefinedAreasGrid.setOnItemClickListener(new OnPredefinedRoadwayClickListener(this));
        predefinedAreasGrid.setExpanded(true);

        TextView showHideSearchResults = (TextView) header.findViewById(R.id.toggle_results_btn);
        // The toggle either clears shown results or fetches every roadway with no search text.
        showHideSearchResults.setOnClickListener(new OnToggleSearchResultsButtonListener());

        return m_view;
    }

    /**
     * Restores the collection saved under "searchResults" through setSearchResults, so the list,
     * the toggle label and the single-match handoff run again just as after a fetch.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        if (savedInstanceState != null)
        {
            RouteStatisticsCollection searchResults =
                (RouteStatisticsCollection) savedInstanceState.getParcelable("searchResults");
            if (searchResults != null)
            {
                setSearchResults(searchResults);
            }
        }
    }

    @Override
    public void onSaveInstanceState(@NotNull Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Nothing is stored when there are no results; the key must match the one read in
        // onActivityCreated.
        if (m_searchResults != null)
        {
            outState.putParcelable("searchResults", m_searchResults);
        }
    }

    /**
     * The second argument is not used; the fetchable itself is the finished collection, and
     * fetchables of any other type are ignored.
     */
    @Override
    public void onFetchableUpdate(@NotNull Fetchable fetchable, @Nullable Object object)
    {
        // Only handle results while attached. Otherwise the user may have changed to another activity
        // and we don't care.
        if (isAdded())
        {
            if (fetchable instanceof EventRouteStatisticsCollection)
            {
                setSearchResults((EventRouteStatisticsCollection) fetchable);
            }
            else if (fetchable instanceof CameraRouteStatisticsCollection)
            {
                setSearchResults((CameraRouteStatisticsCollection) fetchable);
            }
        }
    }

    /**
     * Failures are logged and the progress dialog is closed. The shown results and
     * m_lastSearchText stay as they were.
     */
    @Override
    public void onFetchableFailure(@NotNull Fetchable fetchable, int i)
    {
        if (isAdded())
        {
            closeProgressDialog();
        }

        // The error code is logged as received; failures of other fetchable types produce no log
        // entry.
        if (fetchable instanceof EventRouteStatisticsCollection)
        {
            CrcLogger.LOG_ERROR(LOG_TAG, "Fetch of event route statistics collection failed. Error code is " + i);
        }
        else if (fetchable instanceof CameraRouteStatisticsCollection)
        {
            CrcLogger.LOG_ERROR(LOG_TAG, "Fetch of camera route statistics collection failed. Error code is " + i);
        }
    }

    /**
     * Reports RESULT_CANCELED with no data under CHOOSE_ROADWAY, which SearchActivity handles by
     * putting the main search page back.
     */
    @Override
    protected void cancel()
    {
        super.cancel();

        CrcLogger.LOG_INFO(LOG_TAG, "User pressed cancel");
        ((BaseActivity)getActivity()).onActivityResult(SearchActivity.SearchActivityRequestCode.CHOOSE_ROADWAY.getValue(),
                                                       Activity.RESULT_CANCELED, null);
    }

    /**
     * Delivers RESULT_OK straight to the host activity's onActivityResult rather than through
     * setResult; SearchActivity then switches follow-me off and finishes with this intent as its
     * result data.
     */
    public void sendResult(int fips, @NotNull String routeDesignator)
    {
        Intent intent = new Intent();
        intent.putExtra(CHOOSE_ROADWAY_FIPS_KEY, fips);
        intent.putExtra(CHOOSE_ROADWAY_ROUTE_DESIGNATOR_KEY, routeDesignator);
        ((BaseActivity)getActivity()).onActivityResult(SearchActivity.SearchActivityRequestCode.CHOOSE_ROADWAY.getValue(),
                                                       Activity.RESULT_OK, intent);
    }

    /**
     * Null or empty text adds no searchText parameter, so the request carries only the filters
     * added below.
     */
    private void doSearchRoadways(@Nullable String searchText)
    {
        // The dialog is closed by setSearchResults when results arrive or by onFetchableFailure.
        showProgressDialog();

        // Kept so the no-roads alert can quote the text once this search's results come back.
        m_lastSearchText = searchText;

        HashMap<String, String> params = new HashMap<>();
        if (searchText != null && searchText.length() > 0)
        {
            params.put("searchText", searchText);
        }

        SearchType searchType = getSearchType();
        if (searchType == SearchType.EVENTS)
        {
            // Restrict the search to the event classifications selected on the map layers.
            List<String> mapLayerEvents =
                MapLayerCollection.getSharedInstance(getActivity()).getSelectedEventClassifications();
            // Two selected classifications X and Y are sent as "X,Y"; with none selected the
            // parameter is left out.
            if (mapLayerEvents.size() > 0)
            {
                params.put("eventClassifications", TextUtils.join(",", mapLayerEvents));
            }

            EventRouteStatisticsCollection eventRouteStatisticsCollection
                = new EventRouteStatisticsCollection();
            // Each search makes a new collection with this fragment registered before fetching, so
            // if two searches overlap both report here and the last to arrive sets the results.
            eventRouteStatisticsCollection.addListener(this);
            eventRouteStatisticsCollection.fetch(getActivity(), params);
        }
        else if (searchType == SearchType.CAMERAS)
        {
            CameraRouteStatisticsCollection cameraRouteStatisticsCollection
                = new CameraRouteStatisticsCollection();
            cameraRouteStatisticsCollection.addListener(this);
            cameraRouteStatisticsCollection.fetch(getActivity(), params);
        }
    }

    /**
     * Returns true so the editor action counts as handled, then hides the keyboard and drops focus
     * from the box.
     */
    private class SearchRoadwayEditorActionListener implements TextView.OnEditorActionListener
    {
        @Override
        public boolean onEditorAction(@NotNull TextView textView, int i,
                                      @Nullable KeyEvent keyEvent)
        {
            CharSequence searchText = textView.getText();
            doSearchRoadways(searchText.toString());

            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            // Hiding the keyboard needs the view's window token, which is unavailable once the
            // view has been destroyed.
            if (getView() != null)
            {
                imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
            }

            textView.clearFocus();

            return true;
        }
    }

    /**
     * With results shown, clearing goes through setSearchResults(null), which empties the list and
     * shows the show-all label; otherwise a text-free search runs, which never raises the no-roads
     * alert.
     */
    private class OnToggleSearchResultsButtonListener implements View.OnClickListener
    {
        @Override
        public void onClick(@NotNull View view)
        {
            if (m_searchResults != null && m_searchResults.getAllModels().size() > 0)
            {
                setSearchResults(null);
            }
            else
            {
                doSearchRoadways(null);
            }
        }
    }

    /**
     * Closes the progress dialog on every call, including the toggle's clear and a restore. Three
     * outcomes: exactly one match is sent back at once and the list and label are left unchanged;
     * several matches are listed under the clear prompt; a null or empty collection gives an empty
     * list, the show-all prompt, and the alert if the search had text.
     */
    private void setSearchResults(@Nullable RouteStatisticsCollection searchResults)
    {
        closeProgressDialog();

        m_searchResults = searchResults;
        // Snapshot taken before clearing so the alert quotes the search that produced these
        // results.
        String lastSearchText = m_lastSearchText;
        m_lastSearchText = null;
        ListView searchResultsListView = (ListView) m_view.findViewById(R.id.search_list_view);
        Activity activity = getActivity();
        TextView showHideSearchResults = (TextView) m_view.findViewById(R.id.toggle_results_btn);
        if (m_searchResults != null && m_searchResults.getAllModels().size() != 0)
        {
            List<RouteStatisticsModel> routesModels = m_searchResults.getAllModels();

            // A single match needs no choice from the user, so it goes straight back through
            // sendResult.
            if (routesModels.size() == 1)
            {
                RouteStatisticsModel singleResult = routesModels.get(0);
                sendResult(singleResult.getFips(), singleResult.getRouteDesignator());
            }
            else
            {
                showHideSearchResults.setText(activity.getString(R.string.search_results_clear_prompt));
                searchResultsListView.setAdapter(new SearchResultsListViewAdapter(activity, m_searchResults));
            }
        }
        else
        {
            showHideSearchResults.setText(activity.getString(R.string.search_results_show_all_prompt));
            searchResultsListView.setAdapter(new SearchResultsListViewAdapter(activity, m_searchResults));

            // The alert receives the captured text, so it appears only for a typed search that
            // returned nothing.
            showNoRoadsResultsAlert(lastSearchText);
        }
    }

    /**
     * Of the four event and camera layer combinations, only camera selected with event unselected
     * gives CAMERAS; none selected and both selected fall back to EVENTS.
     */
    @NotNull private SearchType getSearchType()
    {
        MapLayerCollection mapLayerCollection = MapLayerCollection.getSharedInstance(getActivity());
        if (!mapLayerCollection.isLayerTypeSelected(MapLayerModel.LAYER_TYPE.EVENT) &&
            mapLayerCollection.isLayerTypeSelected(MapLayerModel.LAYER_TYPE.CAMERA))
        {
            return SearchType.CAMERAS;
        }
        else
        {
            return SearchType.EVENTS;
        }
    }

    private void showNoRoadsResultsAlert(@Nullable String searchText)
    {
        // Null or empty means the search had no text, so there is nothing to report.
        if (TextUtils.isEmpty(searchText))
        {
            return;
        }

        Context context = getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // The search text is substituted into the localized format string; the positive button has
        // no listener, so it only dismisses the dialog.
        String message = String.format(context.getString(R.string.no_roads_search_message_format), searchText);
        builder.setTitle(context.getString(R.string.no_roads_search_title)).setMessage(message)
               .setPositiveButton(context.getString(R.string.no_roads_search_button_text), null)
               .show();
    }
}
