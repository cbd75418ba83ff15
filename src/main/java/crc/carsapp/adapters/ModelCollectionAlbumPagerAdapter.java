package crc.carsapp.adapters;

import androidx.fragment.app.FragmentManager;

import crc.apikit.CollectionUpdateData;
import crc.apikit.CrcLogger;
import crc.apikit.Fetchable;
import crc.apikit.ModelCollection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

// Fragment pager adapter maintaining a list of the currently active contextual fragments (i.e. fragments
// corresponding to the "current" pages) and synchronized to its parent ModelCollection
//
// Concrete instantiations are responsible for providing actual fragments to be displayed based on the app behavior
//
public abstract class ModelCollectionAlbumPagerAdapter<T> extends AbstractAlbumPagerAdapter implements Fetchable.FetchableListener {

    private static final String LOG_TAG = "ModelCollectionAlbumPagerAdapter";

    protected final ModelCollection<T> m_modelCollection;

    public ModelCollectionAlbumPagerAdapter(@NotNull FragmentManager manager, @NotNull ModelCollection<T> modelCollection) {
        super(manager);

        m_modelCollection = modelCollection;
        // Registers for fetch results, so collection updates change the page count and refresh the
        // pager.
        m_modelCollection.addListener(this);
    }

    @Override
    public int getCount() {

        if (m_modelCollection != null) {
            return m_modelCollection.getAllModels().size();
        }
        else {
            CrcLogger.LOG_WARNING(LOG_TAG, "Null collection, returning 0");
            return 0;
        }
    }

    @Override
    public void onFetchableUpdate(@NotNull Fetchable fetchable, @Nullable Object data) {
        CrcLogger.LOG_INFO(LOG_TAG, "Returned with data from fetchable update");

        // An update without data leaves the pages as they are.
        if (data == null) {
            return;
        }
        // The data must be a CollectionUpdateData; any other type throws ClassCastException here.
        CollectionUpdateData updateData = (CollectionUpdateData)data;
        // Pages are refreshed only when at least one model changed.
        if (updateData.getChangedCount() > 0) {
            CrcLogger.LOG_INFO(LOG_TAG, "There is updated data. Notifying that data set change to adapter");
            notifyDataSetChanged();
        }
        else
            CrcLogger.LOG_INFO(LOG_TAG, "No updated data.");
    }

    @Override
    public void onFetchableFailure(@NotNull Fetchable fetchable, int errorCode) {
        // A failed fetch is only logged; the pages shown stay unchanged.
        CrcLogger.LOG_ERROR(LOG_TAG, "Fetch of model collection failed. Error code is " + errorCode);
    }

}
