package crc.carsapp.modules.imageWithLocation.collections;

import com.google.android.gms.maps.model.LatLngBounds;

import crc.apikit.ModelCollection;
import crc.carsapp.modules.imageWithLocation.models.ImageWithLocation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Base for collections of located images that can be narrowed by route and milepost or by map
 * bounds. ImageWithLocationCollection merges several of these and narrows each through
 * filterCollectionToBounds.
 */
public abstract class CollectionWithLocationFilter<T extends ImageWithLocation> extends ModelCollection<T> {

  /**
   * Ask this collection to filter the results to a particular route designator and milepost/range.
   * @param filter The filter contains the route designator and milepost/range(s) to filter to.
   * @return A new referenced instance of this collection filtered to that filter item.
   */
  @NotNull
  public abstract CollectionWithLocationFilter filterCollection(@NotNull CollectionFilter filter);

  /**
   * Ask this collection to filter its results to the bounds provided.
   * @param latLngBounds The bounds to filter to.
   * @return A new referenced instance of this collection filtered to those bounds.
   */
  @NotNull
  public abstract CollectionWithLocationFilter filterCollectionToBounds(@NotNull LatLngBounds latLngBounds);

  /**
   * Ask this collection to see if it has a loaded image by id.
   * @param idToFind The image id to look for.
   * @return The item with that id, or null if this collection has none.
   */
  @Nullable
  public abstract ImageWithLocation findItemById(@NotNull String idToFind);

  /**
   * Ask this collection if it has items.
   * @return Do we have any items in this collection.
   */
  public abstract boolean hasItems();
}
