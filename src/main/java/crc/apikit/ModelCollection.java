package crc.apikit;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * ModelCollection is a data collection to fetch and deliver shared data from API's to various listeners like Activities or Fragments.
 * The specific collection can implement fetch operations to load models.
 */
public abstract class ModelCollection<T> extends Fetchable
{
	/**
	 * Not final: setAllModels and reset replace the list object.
	 */
	protected ArrayList<T> m_models;

	/**
	 * Constructor for collection
	 */
	public ModelCollection()
	{
		m_models = new ArrayList<>();
	}

	/**
	 * @return all models in the collection for the specific model type
	 */
	@NotNull
	public List<T> getAllModels()
	{
		return m_models;
	}

	/**
	 * Sets the array of models for this collection.
	 *
	 * @param models List of models to set in this collection
	 */
	public void setAllModels( List<T> models )
	{
		// Copies into a new list, so later changes to the caller's list do not affect this
		// collection. A null models throws.
		m_models = new ArrayList<>( models.size() );
		m_models.addAll( models );
	}

	@Nullable
	abstract public CollectionUpdateData<T> processJSONResponse( @NotNull ApiResponseWrapper jsonResponse );

	/**
	 * Reset the model and notify listeners of the removed models
	 */
	public void reset()
	{
		// The old list object goes to listeners as the removed models, and a new list takes its
		// place.
		ArrayList<T> removedModels = m_models;
		m_models = new ArrayList<>();

		// No new or updated models yet; everything previously held counts as removed.
		CollectionUpdateData<T> update = new CollectionUpdateData<>();
		update.setRemovedModels( removedModels );
		// New and updated lists are empty, so getChangedCount equals the old model count, e.g. 5
		// models gives 5.
		notifyListenersOfUpdate( update );
	}
}
