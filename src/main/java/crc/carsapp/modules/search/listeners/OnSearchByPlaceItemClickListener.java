package crc.carsapp.modules.search.listeners;

import android.app.Activity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;

import crc.carsapp.modules.search.SearchFragment;
import crc.carsapp.modules.search.adapters.ZoomToPlaceSearchResultsAdapter;

import org.jetbrains.annotations.NotNull;

/**
 * Listener for when an item in the search by place search results is selected.
 */
public class OnSearchByPlaceItemClickListener implements AdapterView.OnItemClickListener {

    /**
     * The search fragment we are listening for candidate selection.
     */
    @NotNull
    private final SearchFragment m_searchFragment;

    /**
     * Constructor creating a listener for the given search fragment.
     * @param fragment the search by place fragment listening for when
     *                 the result is clicked.
     */
    public OnSearchByPlaceItemClickListener(@NotNull SearchFragment fragment) {
        m_searchFragment = fragment;
    }

    /** {@inheritDoc} */
    @Override
    public void onItemClick(@NotNull AdapterView<?> adapterView, @NotNull View view, int position, long l) {

        // dismiss keyboard from the view
        InputMethodManager inputMethodManager = (InputMethodManager) m_searchFragment.getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);

        // The fragment has no view before its view is created or after it is destroyed. In that
        // case the keyboard is left as is.
        if (m_searchFragment.getView() != null) {

            // The window token ties the hide request to the fragment's window. Flag 0 requests no
            // special hide behavior.
            inputMethodManager.hideSoftInputFromWindow(m_searchFragment.getView().getWindowToken(), 0);
        }

        // The cast requires this listener to be attached only to a list backed by
        // ZoomToPlaceSearchResultsAdapter.
        ZoomToPlaceSearchResultsAdapter adapter = (ZoomToPlaceSearchResultsAdapter)(adapterView.getAdapter());
        adapter.getPredictionAtIndex(position);
    }
}
