/*
 * Main search page, whose buttons each forward to the hosting SearchActivity, so the host must be
 * that class or the cast in every click handler fails. Close reports RESULT_CANCELED under
 * SEARCH_FRAGMENT through the activity's onActivityResult, which finishes the search. Pick-a-route
 * and choose-roadway are mutually exclusive on isYour511Enabled: enabled shows pick-a-route and
 * hides choose-roadway, disabled does the reverse, while zoom-to-place is always wired.
 */
package crc.carsapp.modules.search;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import crc.carsapp.R;
import crc.carsapp.util.AppModuleConfigurator;
import crc.uikit.BaseFragment;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Displays buttons to search for a place on the map, a route between two points, etc.
 */
public class SearchFragment extends BaseFragment
{
    /**
     * Retained like the other search fragments so the instance survives activity recreation.
     */
    public static SearchFragment newInstance()
    {
        SearchFragment fragment = new SearchFragment();
        fragment.setRetainInstance(true);
        return fragment;
    }

    @Override
    public View onCreateView(@NotNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState)
    {
        m_view = inflater.inflate(R.layout.search_fragment, container, false);

        // Hidden here too because the fragment can be shown again after returning from other
        // search screens.
        ActionBar actionBar = getActivity().getActionBar();
        if (actionBar != null)
        {
            actionBar.hide();
        }

        Button closeButton = (Button) m_view.findViewById(R.id.search_close_button);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((SearchActivity)getActivity()).onActivityResult(SearchActivity.SearchActivityRequestCode.SEARCH_FRAGMENT.getValue(), Activity.RESULT_CANCELED, null);
            }
        });

        Button pickAButton = (Button) m_view.findViewById(R.id.search_pick_route_button);
        // If we aren't using Your511 hide the pick a route button
        if (AppModuleConfigurator.isYour511Enabled(getActivity()))
        {
            pickAButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((SearchActivity) getActivity()).onSearchActivityAction(SearchActivity.SearchActivityRequestCode.PICK_A_ROUTE);
                }
            });
        }
        else
        {
            // GONE rather than INVISIBLE, so the hidden button takes no space in the layout.
            pickAButton.setVisibility(View.GONE);
        }
        Button zoomButton = (Button) m_view.findViewById(R.id.search_zoom_to_place_button);
        zoomButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((SearchActivity)getActivity()).onSearchActivityAction(SearchActivity.SearchActivityRequestCode.ZOOM_TO_PLACE);
            }
        });
        Button chooseRoadwayButton = (Button) m_view.findViewById(R.id.search_choose_roadway_button);
        // If we are using Your511 hide the choose roadway button
        if (!AppModuleConfigurator.isYour511Enabled(getActivity()))
        {
            chooseRoadwayButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((SearchActivity) getActivity()).onSearchActivityAction(SearchActivity.SearchActivityRequestCode.CHOOSE_ROADWAY);
                }
            });
        }
        else
        {
            // Gone as well, so exactly one of the two trip or roadway buttons is ever shown.
            chooseRoadwayButton.setVisibility(View.GONE);
        }

        return m_view;
    }
}
