package crc.carsapp.modules.search.listeners;

import android.view.View;
import android.widget.AdapterView;

import crc.carsapp.models.routes.RouteStatisticsModel;
import crc.carsapp.modules.search.ChooseRoadwayFragment;

import org.jetbrains.annotations.NotNull;

/**
 * Listener for when an item in the search results is selected.
 * The FIPS and route designator of the selected route are passed on
 * via the {@link ChooseRoadwayFragment#sendResult}
 * method.
 */
public class SearchResultsOnItemClickListener implements AdapterView.OnItemClickListener {

    /**
     * The search fragment we are listening for candidate selection.
     */
    private final ChooseRoadwayFragment m_searchFragment;

    /**
     * Constructor creating a listener for the given search fragment.
     * @param fragment the fragment that receives the selected route.
     */
    public SearchResultsOnItemClickListener(@NotNull ChooseRoadwayFragment fragment) {
        m_searchFragment = fragment;
    }

    /**
     * Receives the candidate from the adapter and forwards it on for processing in the
     * {@link ChooseRoadwayFragment#sendResult}
     * method.
     * @param adapterView the adapter view that was cliked.
     * @param view the view that was clicked.
     * @param position the position of the item clicked.
     * @param l the id of the item clicked
     */
    @Override
    public void onItemClick(@NotNull AdapterView<?> adapterView, @NotNull View view, int position, long l) {

        // The cast relies on the adapter's getItem returning a RouteStatisticsModel, as
        // SearchResultsListViewAdapter does. An adapter holding other items throws
        // ClassCastException.
        RouteStatisticsModel model = (RouteStatisticsModel) (adapterView.getAdapter().getItem(position));
        // Only the FIPS and route designator are passed on. The route's count is not.
        m_searchFragment.sendResult(model.getFips(), model.getRouteDesignator());
    }
}
