package crc.carsapp.modules.search.listeners;

import android.view.View;
import android.widget.AdapterView;

import crc.carsapp.models.predefinedRoadways.PredefinedRoadway;
import crc.carsapp.modules.search.ChooseRoadwayFragment;
import crc.carsapp.modules.search.adapters.PredefinedRoadwayAdapter;

import org.jetbrains.annotations.NotNull;

/**
 * Listener for when an item in the predefined routes search results is selected.
 * The FIPS and route designator of the selected roadway are passed on
 * via the {@link ChooseRoadwayFragment#sendResult}
 * method.
 */
public class OnPredefinedRoadwayClickListener implements AdapterView.OnItemClickListener {

    /**
     * The search fragment we are listening for candidate selection.
     */
    @NotNull
    private final ChooseRoadwayFragment m_searchFragment;

    /**
     * Constructor creating a listener for the given search fragment.
     * @param searchFragment the fragment that receives the selected roadway.
     */
    public OnPredefinedRoadwayClickListener(@NotNull ChooseRoadwayFragment searchFragment) {
        m_searchFragment = searchFragment;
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

        // The cast requires this listener to be attached only to a list backed by
        // PredefinedRoadwayAdapter. Any other adapter throws ClassCastException here.
        PredefinedRoadwayAdapter adapter = (PredefinedRoadwayAdapter)(adapterView.getAdapter());
        // The adapter's getItem returns the PredefinedRoadway itself, indexed by the clicked
        // position.
        PredefinedRoadway predefinedRoadway = (PredefinedRoadway)(adapter.getItem(position));

        // Only the FIPS and route designator leave this listener. The rest of the roadway is not
        // passed on.
        m_searchFragment.sendResult(predefinedRoadway.getFips(), predefinedRoadway.getRouteDesignator());
    }
}
