package crc.carsapp.listeners;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;

import crc.carsapp.collections.GooglePlacesSearchResultsCollection;

import java.lang.ref.WeakReference;

import org.jetbrains.annotations.NotNull;

/**
 * AutoTextListener - responds to text changes and attempts to auto complete based on what was typed
 */
public class ZoomToPlaceTextChangeListener implements TextWatcher
{

    /**
     * Held weakly so the listener does not keep the context alive; once it is collected, typing no
     * longer fetches.
     */
    @NotNull
    private final WeakReference<Context> m_context;
    @NotNull
    private final GooglePlacesSearchResultsCollection m_searchResultsCollection;

    /**
     * @param context Activity context used for fetching suggestions
     * @param searchResultsCollection used to get auto complete suggestions based on user input
     */
    public ZoomToPlaceTextChangeListener(@NotNull final Context context, @NotNull final GooglePlacesSearchResultsCollection searchResultsCollection)
    {
        m_context = new WeakReference<>(context);
        m_searchResultsCollection = searchResultsCollection;
    }

    @Override
    public void beforeTextChanged(@NotNull final CharSequence s, final int start, final int count, final int after)
    {
        // unused method
    }

    @Override
    public void onTextChanged(@NotNull final CharSequence s, final int start, final int before, final int count) { /* unused method */ }

    @Override
    public void afterTextChanged(@NotNull final Editable s)
    {
        String input = s.toString();
        // Each non-empty edit starts one fetch with no debouncing; clearing the field fetches
        // nothing and leaves earlier results in the collection.
        if (input.length() > 0 && m_context.get() != null) // non zero input
        {
            // fetch
            m_searchResultsCollection.fetch(m_context.get(), input);
        }
    }
}
