/*
 * Asks one URL for an event count in the background. It then reports to the map manager fragment
 * whether any events exist, together with the classification list given at construction.
 */
package crc.carsapp.util.tasks;

import android.os.AsyncTask;

import crc.apikit.ApiResponseWrapper;
import crc.apikit.CrcLogger;
import crc.apikit.NetworkingHelper;
import crc.carsapp.fragments.MapManagerFragment;

import java.lang.ref.WeakReference;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class GetEventCountOfClassificationAsyncTask extends AsyncTask<String, Void, Boolean>
{
	private static final String LOG_TAG = "GetEventCountOfClassificationAsyncTask";

	private final WeakReference<MapManagerFragment> m_mapManagerFragment;
	private final List<String> m_eventClassification;

	public GetEventCountOfClassificationAsyncTask( final @NotNull MapManagerFragment mapManagerFragment , final @NotNull List<String> classification )
	{
		m_mapManagerFragment = new WeakReference<MapManagerFragment>( mapManagerFragment );
		m_eventClassification = classification;
	}

	@Override
	protected Boolean doInBackground( final String... urls )
	{
		boolean areEventsAvailable = false;

		// Only a single URL is accepted; otherwise an error is logged and false is reported.
		if( urls.length == 1 )
		{
			ApiResponseWrapper response = NetworkingHelper.jsonGETRequest( urls[ 0 ], Integer.class );

			if( response.wasRequestSuccessful() )
			{
				Object firstInstance = response.getFirstInstance();
				if( firstInstance != null && firstInstance instanceof Integer )
				{
					// Only a positive integer count yields true. A failed request, a body that is
					// not an integer, or a count of 0 yields false.
					Integer eventCount = (Integer) firstInstance;
					if( eventCount > 0 )
					{
						areEventsAvailable = true;
					}
				}
			}
		}
		else
		{
			CrcLogger.LOG_ERROR( LOG_TAG, "One url string must be passed to execute GetEventCountOfClassificationAsyncTask" );
		}

		return areEventsAvailable;
	}

	@Override
	protected void onPostExecute( @NotNull final Boolean isEvent )
	{
		if( m_mapManagerFragment != null )
		{
			// The weak reference lets the fragment be collected while the request runs; a
			// collected fragment receives no callback.
			MapManagerFragment mapManagerFragment = m_mapManagerFragment.get();
			if( mapManagerFragment != null )
			{
				mapManagerFragment.areEventsOfTypeAvailable( m_eventClassification, isEvent );
			}
		}
	}
}
