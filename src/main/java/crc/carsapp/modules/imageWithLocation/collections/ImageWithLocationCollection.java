/*
 * Merges several location-filterable image collections into one sorted list and derives copies
 * filtered to map bounds. addCollection keeps each source and rebuilds the combined list from all
 * of them on every call, so the list always reflects every source added so far. getAllModels hands
 * out a copy of that list. filterCollectionToBounds builds a fresh instance by adding each
 * source's bounds-filtered result. The fetch and parsing overrides only log an error.
 */
package crc.carsapp.modules.imageWithLocation.collections;

import android.content.Context;

import com.google.android.gms.maps.model.LatLngBounds;

import crc.apikit.ApiResponseWrapper;
import crc.apikit.CollectionUpdateData;
import crc.apikit.CrcLogger;
import crc.apikit.ModelCollection;
import crc.carsapp.modules.imageWithLocation.models.ImageWithLocation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ImageWithLocationCollection extends ModelCollection<ImageWithLocation> {

  // MARK - Constants
  private static final String LOG_TAG = "ImageWithLocationCollection";

  // MARK - Member Variables
  @NotNull private final ArrayList<CollectionWithLocationFilter> m_collections = new ArrayList<>(2);
  /**
   * Stays null until the first addCollection call; until then getAllModels returns an empty list.
   */
  @Nullable private ArrayList<ImageWithLocation> m_combinedCollection;

  // MARK - Collection Interface
  public void addCollection(CollectionWithLocationFilter latestCollectionFetched) {

    // add the collection to this models collection
    m_collections.add(latestCollectionFetched);

    // Combine the models of all added collections.
    m_combinedCollection = new ArrayList<>();
    // Rebuilt from all sources rather than appended, so after sources of 3, 4 and 2 items the list
    // holds 9, not duplicates.
    for (CollectionWithLocationFilter currentCollection : m_collections) {
      m_combinedCollection.addAll(currentCollection.getAllModels());
    }

    // Sort the combined ImageWithLocations.
    try {
      // Uses the items' natural ordering; if the sort throws IllegalArgumentException, it is
      // logged and the list keeps whatever order it has.
      Collections.sort(m_combinedCollection);
    } catch (IllegalArgumentException illegalArgument) {
      CrcLogger.LOG_WARNING(LOG_TAG, illegalArgument.getMessage());
    }
  }

  @NotNull
  @Override
  public List<ImageWithLocation> getAllModels() {
    if (m_combinedCollection != null) {
      // A copy, so callers cannot alter the combined list.
      return new ArrayList<>(m_combinedCollection);
    } else {
      return new ArrayList<>(0);
    }
  }

  @NotNull
  public ImageWithLocationCollection filterCollectionToBounds(final LatLngBounds latLngBounds) {
    ImageWithLocationCollection currentLoadedCollection = new ImageWithLocationCollection();
    for (CollectionWithLocationFilter currentCollection : m_collections) {
      // The new instance re-sorts after each added source, so its list is sorted once the loop
      // ends.
      currentLoadedCollection.addCollection(currentCollection.filterCollectionToBounds(latLngBounds));
    }
    return currentLoadedCollection;
  }

  // MARK - Unused Interface that we don't actually fetch
  @Nullable
  @Override
  public String getURL(@NotNull final Context context) {
    CrcLogger.LOG_ERROR(LOG_TAG, "Don't expect this method to get called");
    return null;
  }

  @Override
  public void fetch(@NotNull final Context applicationContext) {
    CrcLogger.LOG_ERROR(LOG_TAG, "Don't expect this method to get called");
  }

  @Override
  public void fetch(@NotNull final Context applicationContext, @Nullable final Map<String, String> overriddenHeaders) {
    CrcLogger.LOG_ERROR(LOG_TAG, "Don't expect this method to get called");
  }

  @Nullable
  @Override
  public CollectionUpdateData<ImageWithLocation> processJSONResponse(@NotNull ApiResponseWrapper response) {
    // Items enter only through addCollection, so there is no response data to build.
    CrcLogger.LOG_ERROR(LOG_TAG, "Don't expect this method to get called");
    return null;
  }
}
