package crc.apikit;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * GeometryCollection is a data collection to fetch and deliver shared data from API's to a listener like an Activity or Fragment.
 * The specific collection can implement fetch operations to load models.
 */
public abstract class GeometryCollection<T>
{
	public interface GeometryCollectionListener
	{
		/**
		 * Called back by the specific model after the model fetch is complete.
		 * @param newData collection that reports the update
		 */
		void onFetchComplete( @NotNull  GeometryCollection newData );
		void onFetchFailed( @NotNull  GeometryCollection newData, @NotNull  String failReason );
	}

	/**
	 * One listener at a time, held weakly. setListener replaces any earlier one.
	 */
	@NotNull
	private WeakReference<GeometryCollectionListener> m_weakListener = new WeakReference<>(null);

	@NotNull
	protected final ExecutorService m_executorService;

	@NotNull
	protected ArrayList<T> m_models;

	/**
	 * Constructor for collection
	 */
	public GeometryCollection()
	{
		m_models = new ArrayList<>();
		// Single-thread executor, so tasks submitted by subclasses run one at a time, in order.
		m_executorService = Executors.newSingleThreadExecutor();
	}

	public void setListener( @Nullable  GeometryCollectionListener listener )
	{
		m_weakListener = new WeakReference<GeometryCollectionListener>( listener );
	}

	/**
	 * Clears whichever listener is set. The argument is not compared.
	 */
	public void removeListener( @NotNull GeometryCollectionListener listener )
	{
		m_weakListener = new WeakReference<GeometryCollectionListener>( null );
	}

	/**
	 * @return all models in the collection for the specific model type
	 */
	@NotNull
	public List<T> getAllModels()
	{
		// Returns the live list. After reset, references taken earlier still hold the old
		// contents.
		return m_models;
	}

	/**
	 * Reset the model
	 */
	public void reset()
	{
		// Swaps in a new list rather than clearing it. No listener is notified, unlike
		// ModelCollection.reset.
		m_models = new  ArrayList<>();
	}

	/**
	 * Notify listeners when fetched models are ready
	 */
	public void notifyListenersOfUpdate( )
	{
		// Does nothing if no listener is set or it was collected. The callback runs on the calling
		// thread.
		final GeometryCollectionListener listener = m_weakListener.get();
		if ( listener != null ) {  listener.onFetchComplete( this ); }
	}

	/**
	 * Notify any listeners that an error has occurred ( like HTTP error 404, 500 etc.)
	 * @param errorMessage -- verbose description for the error
	 */
	public void notifyListenersOfError( @NotNull String errorMessage )
	{
		final GeometryCollectionListener listener = m_weakListener.get();
		if ( listener != null ) { listener.onFetchFailed( this, errorMessage ); }
	}

}
