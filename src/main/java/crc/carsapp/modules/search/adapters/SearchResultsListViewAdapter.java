package crc.carsapp.modules.search.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import crc.carsapp.R;
import crc.carsapp.collections.RouteStatisticsCollection;
import crc.carsapp.models.routes.RouteStatisticsModel;
import crc.carsapp.modules.eventReports.collections.EventRouteStatisticsCollection;
import crc.carsapp.modules.search.ChooseRoadwayFragment;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Adapter for the search results.
 */
public class SearchResultsListViewAdapter extends BaseAdapter {

    /**
     * Application context.
     */
    @NotNull
    private final Context m_context;

    /**
     * The routes that are populating this list.
     */
    @NotNull
    private final RouteStatisticsCollection m_routeStatisticsCollection;

    /**
     * Search type of the view containing this list.
     */
    @NotNull
    private final ChooseRoadwayFragment.SearchType m_searchType;

    /**
     * Constructor.  Ensures that the route statistics collection
     * is not null, if it is then a generic event route statistics collection
     * will be created to replace it.  Initializes the context member and
     * determines the search type from the type of the collection.
     * @param context the application context.
     * @param routeStatisticsCollection the collection containing the models to display.
     */
    public SearchResultsListViewAdapter(@NotNull Context context,
                                        @Nullable RouteStatisticsCollection routeStatisticsCollection) {
        m_context = context;

        // default so we always have a valid collection of routes to work with
        if (routeStatisticsCollection == null) {

            // A null argument acts like an empty events search: no rows, and EVENTS labels if rows
            // are ever added.
            routeStatisticsCollection = new EventRouteStatisticsCollection();
        }
        // The caller's collection is held directly, so its contents decide what the list shows.
        m_routeStatisticsCollection = routeStatisticsCollection;

        // determine the search type by checking the type of collection
        if (m_routeStatisticsCollection instanceof EventRouteStatisticsCollection) {

            // Only the collection's class decides the type. EventRouteStatisticsCollection and its
            // subclasses mean EVENTS, and any other collection means CAMERAS.
            m_searchType = ChooseRoadwayFragment.SearchType.EVENTS;
        }
        else {
            // must be searching for cameras
            m_searchType = ChooseRoadwayFragment.SearchType.CAMERAS;
        }
    }


    // ------------------------
    // BaseAdapter methods
    // ------------------------

    @Override
    public int getCount() {
        // The collection is read on every call, so count and items always come from its current
        // models.
        return m_routeStatisticsCollection.getAllModels().size();
    }

    @Override
    public Object getItem(int i) {
        return m_routeStatisticsCollection.getAllModels().get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id. Ids stay stable only while the collection's order does.
        return i;
    }

    /**
     * Called to represent the route in the list.  Uses
     * the helper method which returns the appropriate text for the view
     * depending on whether or not this activity is for selecting events
     * or cameras.
     * @param i the position of the item in the list.
     * @param view the current view.
     * @param parent the parent ViewGroup used when inflating a new view.
     * @return the view to display for this cell.
     */
    @NotNull
    @Override
    public View getView(int i, @Nullable View view, @NotNull ViewGroup parent) {

        // first get the route to display
        RouteStatisticsModel route = (RouteStatisticsModel) getItem(i);

        if (view == null) {
            LayoutInflater vi = (LayoutInflater) m_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Passing false lets the parent supply layout params without attaching the row.
            view = vi.inflate(R.layout.search_result_cell, parent, false);
        }

        TextView textView = view.findViewById(R.id.result_label);
        textView.setText(route.getRouteDesignator());

        textView = view.findViewById(R.id.count_label);

        // For example, a count of 3 in an events search shows "3 " followed by the plural report
        // label.
        int count = route.getTotalCount();
        String label = getSearchResultCountLabelText(count, m_searchType);
        String fullText = Integer.toString(count) + " " + label;
        textView.setText(fullText);

        return view;
    }

    /**
     * Utility to help the view determine the text to display in the label depending on the
     * search type.
     * @param count The resultant count.
     * @param searchType The search type.
     * @return String the value to display.
     */
    @NotNull
    private String getSearchResultCountLabelText(int count, @NotNull ChooseRoadwayFragment.SearchType searchType) {

        // This stays empty only if the search type matches neither case below.
        String label = "";

        // Only a count of exactly 1 takes the singular label. Zero and every other count take the
        // plural.
        if (count == 1) {
            switch (searchType) {

                case EVENTS:
                    label = m_context.getString(R.string.search_results_report_label);
                    break;
                case CAMERAS:
                    label = m_context.getString(R.string.search_results_camera_label);
                    break;
            }
        }
        else {

            switch (searchType) {

                case EVENTS:
                    label = m_context.getString(R.string.search_results_report_label_plural);
                    break;
                case CAMERAS:
                    label = m_context.getString(R.string.search_results_camera_label_plural);
                    break;
            }
        }
        return label;
    }
}
