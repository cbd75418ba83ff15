package crc.apikit;

import android.content.Context;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Serves API data asynchronously to FetchableListeners. Override the fetch method to define the URL and
 * the specific object class. Override processJSONResponse method to parse the object fetched.
 */

public abstract class Fetchable
{
	// Error code for failed requests that do not return an error code of their own.
	public static final int FAILED_REQUEST_MESSAGE_CODE = -1;
	/**
	 * Sent to listeners when getURL returns null or an empty string.
	 */
	public static final int MALFORMED_URL = -2;

	public interface FetchableListener
	{
		/**
		 * onFetchableUpdate
		 *
		 * @param fetchable Object that reports the update
		 * @param newData   Newly fetched data  or data object that has changed as a result
		 */
		void onFetchableUpdate( @NotNull Fetchable fetchable, @Nullable Object newData );

		/**
		 * onFetchableFailure
		 * Called when API fails or the object is not in the response
		 *
		 * @param fetchable Object that reports the update
		 * @param errorCode Returned error code, if any
		 **/
		void onFetchableFailure( @NotNull Fetchable fetchable, int errorCode );

	}


	// Listeners
	@NotNull
	private final ConcurrentHashMap<WeakReference<FetchableListener>, WeakReference<FetchableListener>> m_listeners =
			new ConcurrentHashMap<>();

	/**
	 * Adds a new listener. Warning - listeners are stored as weak references, so
	 * garbage collection may still reap the listener. The caller is responsible for
	 * adding and removing its listeners.
	 *
	 * @param listener Listener to add
	 */
	public void addListener( @NotNull FetchableListener listener )
	{
		// Key and value are separate WeakReference objects to one listener. WeakReference compares
		// by identity, so adding the same listener twice makes two entries and it is notified
		// twice.
		WeakReference<FetchableListener> l = new WeakReference<>( listener );
		final WeakReference<FetchableListener> listenerAsWeakReference = new WeakReference<>( listener );
		m_listeners.put( l, listenerAsWeakReference );
	}

	/**
	 * Removes an existing listener
	 *
	 * @param listener Listener to remove
	 */
	public void removeListener( @NotNull FetchableListener listener )
	{
		for ( Iterator<Map.Entry<WeakReference<FetchableListener>, WeakReference<FetchableListener>>> it =
					  m_listeners.entrySet().iterator(); it.hasNext(); )
		{
			final Map.Entry<WeakReference<FetchableListener>, WeakReference<FetchableListener>> entry = it.next();
			// Matches the listener by identity. Only the first match is removed, so a listener
			// added twice stays registered once.
			if ( ( entry.getValue().get() != null ) && ( entry.getValue().get() == listener ) )
			{
				it.remove();
				break;
			}
		}
	}

	/**
	 * Drops every entry, including ones whose listener was already collected. removeListener
	 * cannot reach those.
	 */
	public void removeAllListeners()
	{
		m_listeners.clear();
	}

	/**
	 * Provides the URL to request
	 *
	 * @param context Context for network details
	 * @return String for the URL request, or null/empty if none is available
	 */
	@Nullable
	public abstract String getURL( @NotNull Context context );

	/**
	 * Generic method that converts the returned object to model Object.
	 *
	 * @param apiResponse Response    data
	 * @return Object returned by the fetch operation. Return null for failure. You can return
	 * the ApiError object here that was returned by the wrapper.
	 */
	@Nullable
	public abstract Object processJSONResponse( @NotNull ApiResponseWrapper apiResponse );


	abstract public void fetch( @NotNull Context context );


	/**
	 * Fetch URL asynchronously and process the JSON result
	 *
	 * @param context          Activity context
	 * @param additionalParams -- any additional parameters that must be part of the request. Leave   null
	 *                         if none are required
	 */
	public abstract void fetch( @NotNull Context context, @Nullable Map<String, String> additionalParams );

	/**
	 * Asynchronous fetch. Fetches URL asynchronously and processes the JSON result
	 *
	 * @param context          Activity context
	 * @param responseClass    Class type the response is deserialized into
	 * @param additionalParams -- any additional parameters that must be part of the request. Leave
	 *                         null if none are required
	 * @param headerParams     -- http header for network request
	 */
	protected void fetch( @NotNull Context context, @NotNull Class responseClass, @Nullable Map<String, String>
			additionalParams, @Nullable Map<String, String> headerParams )
	{
		// getURL runs on the caller's thread. Only the request and processJSONResponse run in the
		// background.
		String urlString = getURL( context );

		// Without a usable URL the request is reported as malformed
		if ( ( urlString != null ) && ( urlString.length() != 0 ) )
		{
			// A new task for each call, since an AsyncTask runs only once. Overlapping fetches are
			// not merged.
			FetchableAsyncTask asyncTask = new FetchableAsyncTask( urlString, this, responseClass, headerParams );
			asyncTask.execute( additionalParams );
		}
		else
		{
			// Listeners hear of the failure synchronously, on the caller's thread, before fetch
			// returns.
			notifyListenersOfError( Fetchable.MALFORMED_URL );
		}
	}

	/**
	 * Notify listeners that this object has updated data
	 */
	public void notifyListenersOfUpdate(  )
	{
		// Listeners receive null as the data.
		notifyListenersOfUpdate( null );
	}

	public void notifyListenersOfUpdate( @Nullable Object data )
	{
		// ConcurrentHashMap iteration tolerates listeners adding or removing themselves from
		// inside a callback.
		for ( WeakReference<FetchableListener> currentListener : m_listeners.values() )
		{
			final FetchableListener listener = currentListener.get();
			if ( listener != null )
			{
				listener.onFetchableUpdate( this, data );
			}
		}
	}

	/**
	 * Notify listeners that this object has encountered an error
	 *
	 * @param errorCode showing error details, if any.
	 */
	public void notifyListenersOfError( int errorCode )
	{
		for ( WeakReference<FetchableListener> currentListener : m_listeners.values() )
		{
			final FetchableListener listener = currentListener.get();
			if ( listener != null )
			{
				listener.onFetchableFailure( this, errorCode );
			}
		}
	}
}
