package crc.apikit;

import android.net.Uri;
import android.os.AsyncTask;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * AsyncTask that performs a Fetchable's GET request in the background
 */
class FetchableAsyncTask extends AsyncTask<Map<String, String>, Void, Object>
{
	@NotNull
	private final String m_urlString;
	@NotNull
	private final Fetchable m_fetchable;
	@NotNull
	private final Class m_classType;
	@Nullable
	private Map<String, String> m_additionalRequestHeaders = null;

	/**
	 * @param urlString  String for the URL request
	 * @param fetchable  The Fetchable object that will receive notification of this request finishing
	 * @param classType  Class type the response is deserialized into
	 * @param httpParams - parameters that are part of the header if required
	 */
	FetchableAsyncTask( @NotNull String urlString, @NotNull Fetchable fetchable, @NotNull Class classType,
	                    @Nullable Map<String, String> httpParams )
	{
		m_urlString = urlString;
		m_fetchable = fetchable;
		m_classType = classType;
		m_additionalRequestHeaders = httpParams;
	}

	/**
	 * Runs the request on the background thread and lets the Fetchable process the response.
	 *
	 * @param additionalParams : -- optional map of name/value pairs added as query parameters
	 * @return Parsed response object built by Fetchable.processJSONResponse.
	 * @see #onPostExecute
	 */
	@Nullable
	@Override
	protected Object doInBackground( Map<String, String>... additionalParams )
	{
		// Parameters are appended to any query the URL already has. appendQueryParameter encodes
		// names and values.
		Uri.Builder uriBuilder = Uri.parse( m_urlString ).buildUpon();

		final Map<String, String> params;
		// Add any parameters we got from the caller
		if ( additionalParams.length > 0 )
		{
			// Only the first map is used. execute(null) yields a one-element array holding null,
			// so the loop is skipped.
			params = additionalParams[ 0 ];
		}
		else
		{
			params = null;
		}

		// Will skip if we have no parameters (= null)
		if ( params != null )
		{
			for ( Map.Entry<String, String> currentParam : params.entrySet() )
			{
				uriBuilder.appendQueryParameter( currentParam.getKey(), currentParam.getValue() );
			}
		}

		// This and processJSONResponse run on the background thread, so subclass parsing must not
		// touch the UI.
		ApiResponseWrapper apiResponse =
				NetworkingHelper.jsonGETRequest( uriBuilder.toString(), m_classType, m_additionalRequestHeaders );
		Object returnedObject = m_fetchable.processJSONResponse( apiResponse );

		return returnedObject;
	}

	/**
	 * Runs on the UI thread after doInBackground(Params...) completes.
	 * Notifies listeners of completion (or failure) of the request. The
	 * specified result returned by doInBackground(Params...) is passed
	 * to this step as a parameter.
	 *
	 * @param result The result of the operation computed by doInBackground
	 * @see #doInBackground
	 */
	protected void onPostExecute( @Nullable Object result )
	{
		// Check error request
		if ( ( result != null ) && ( result instanceof ApiError ) )
		{
			// Only an ApiError becomes a failure, carrying its error code. Any other result, null
			// included, goes out as an update. A null from processJSONResponse therefore reaches
			// listeners as onFetchableUpdate with null data.
			ApiError error = ( ApiError ) result;
			m_fetchable.notifyListenersOfError( error.getErrorCode() );
		}
		else
		{
			m_fetchable.notifyListenersOfUpdate( result );
		}
	}
}
