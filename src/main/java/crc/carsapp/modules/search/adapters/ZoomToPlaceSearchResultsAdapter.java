package crc.carsapp.modules.search.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import crc.apikit.CrcLogger;
import crc.apikit.Fetchable;
import crc.carsapp.R;
import crc.carsapp.collections.GooglePlacesSearchResultsCollection;
import crc.carsapp.models.googlePlaces.GooglePlacePredictionResult;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Adapter for the google places search results collection.
 */
public class ZoomToPlaceSearchResultsAdapter extends BaseAdapter implements Fetchable.FetchableListener, Filterable {

    private static final String LOG_TAG = "ZoomToPlaceSearchResultsAdapter";

    /**
     * Activity containing the list.
     */
    @NotNull
    private final FragmentActivity m_context;

    /**
     * Collection of results updated in real-time from the
     * google places location search.
     */
    @NotNull
    private final GooglePlacesSearchResultsCollection m_searchResultsCollection;

    /**
     * Collection of results from which this adapter populate this list view.
     */
    @NotNull
    private final GooglePlacesSearchResultsCollection m_searchDisplayCollection;

    /**
     * Filter required by {@link Filterable}; it performs no filtering.
     */
    @Nullable
    private Filter m_filter;

    /**
     * Constructor.  Initializes the context member and registers
     * itself as a listener to the provided google places search
     * results collection on which we expect real-time updates.
     * @param context the activity containing this list.
     * @param searchResultsCollection the google places search results.
     */
    public ZoomToPlaceSearchResultsAdapter(@NotNull FragmentActivity context,
                                           @NotNull GooglePlacesSearchResultsCollection searchResultsCollection) {
        // An activity is needed rather than a plain context, because updates are posted with
        // runOnUiThread.
        m_context = context;

        m_searchResultsCollection = searchResultsCollection;
        // Updates from the live collection arrive in onFetchableUpdate and onFetchableFailure,
        // which may run off the UI thread.
        m_searchResultsCollection.addListener(this);

        // The list reads only this display copy. It is refreshed from the live collection solely
        // on the UI thread, right before notifyDataSetChanged. This keeps the ListView from seeing
        // its data change without a notification.
        m_searchDisplayCollection = new GooglePlacesSearchResultsCollection();
        m_searchDisplayCollection.setAllModels(m_searchResultsCollection.getAllModels());
    }

    /**
     * Get the predication corresponding to the given location in the list.
     * @param index the location in the list.
     * @return the corresponding Google Places prediction.
     */
    public GooglePlacePredictionResult getPredictionAtIndex(int index) {
        // The index must be below getCount, or the underlying list throws.
        return (GooglePlacePredictionResult)(m_searchDisplayCollection.getAllModels().get(index));
    }

    // ------------------------
    // BaseAdapter methods
    // ------------------------

    @Override
    public int getCount() {
        return m_searchDisplayCollection.getAllModels().size();
    }

    @Override
    public Object getItem(int i) {
        // This returns the description string, not the prediction. Callers wanting the model use
        // getPredictionAtIndex.
        GooglePlacePredictionResult predictionResult = (GooglePlacePredictionResult)(m_searchDisplayCollection.getAllModels().get(i));
        return predictionResult.getDescription();
    }

    @Override
    public long getItemId(int i) {
        // Every row reports id 0, so only the position tells rows apart.
        return 0;
    }

    /**
     * Get the view to render for the list item at the given location.
     * Shows the description of the prediction at that location.
     * @param i the model to use in creating this view.
     * @param view the current view.
     * @param viewGroup the view group.
     * @return the view for this location.
     */
    @Override
    public View getView(int i, View view, @NotNull ViewGroup viewGroup) {

        if (view == null) {
            LayoutInflater vi = (LayoutInflater) m_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            view = vi.inflate(R.layout.place_search_list_item, viewGroup, false);
        }
        GooglePlacePredictionResult predictionResult = getPredictionAtIndex(i);

        // The cast assumes the root of place_search_list_item is a TextView.
        TextView textView = (TextView)view;
        textView.setText(predictionResult.getDescription());

        return view;
    }

    /**
     * Called when updates occur to the list of places returned from the search.
     * Updates the adapter's collection with those models and notifies the data
     * changed so the list view will refresh.
     * @param fetchable the fetchable thats returning an update.
     * @param o the object passed as part of the update, not used.
     */
    @Override
    public void onFetchableUpdate(@NotNull Fetchable fetchable, @Nullable Object o) {

        CrcLogger.LOG_INFO(LOG_TAG, "Update to prediction results received");

        // Copying and notifying run together on the UI thread, so no layout pass sees the new
        // models before the list is told of them.
        m_context.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                CrcLogger.LOG_INFO(LOG_TAG, "Notifying data set changed for zoom to a place.");

                // The copy must come before notifyDataSetChanged, or the refresh would redraw the
                // old models.
                m_searchDisplayCollection.setAllModels(m_searchResultsCollection.getAllModels());
                notifyDataSetChanged();
            }
        });
    }

    /**
     * Call back for when the fetchable fails to download the most recent search results.
     * Updates the adapter's collection with those models (the most recent result even
     * if it didn't update) and notifies the data changed so the list view will refresh.
     * @param fetchable the fetchable thats returning an update.
     * @param i the error code, used only for logging.
     */
    @Override
    public void onFetchableFailure(@NotNull Fetchable fetchable, int i) {

        CrcLogger.LOG_ERROR(LOG_TAG, "Fetch of google search results collection failed. Error code is " + i);

        // make sure we do our model updates on the UI thread and notify
        // this adapter so the display collection has the latest set
        // of models.
        m_context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // On failure the same copy and notify run, so the list shows whatever the live
                // collection still holds.
                m_searchDisplayCollection.setAllModels(m_searchResultsCollection.getAllModels());
                notifyDataSetChanged();
            }
        });
    }

    /**
     * Creates a new filter object if one doesn't already exist.
     * {@inheritDoc}
     */
    @NotNull
    @Override
    public Filter getFilter() {

        // The filter is created lazily once and the same instance is returned on every later call.
        if (m_filter == null) {
            m_filter = new Filter() {
                /**{@inheritDoc} */
                @Override
                protected FilterResults performFiltering(CharSequence charSequence) {

                    // no filtering is done here
                    return null;
                }

                /**{@inheritDoc} */
                @Override
                protected void publishResults(CharSequence charSequence, FilterResults filterResults) {

                    // do nothing
                }
            };
        }
        return m_filter;
    }
}
