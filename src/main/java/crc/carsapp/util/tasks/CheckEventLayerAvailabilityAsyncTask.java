/*
 * Checks in the background whether an event layer has any events by fetching a count from one URL.
 * On the main thread it then marks the map layer model available when the count is positive, and
 * unavailable otherwise. The model is held weakly, so a pending request does not keep a discarded
 * model alive.
 */
package crc.carsapp.util.tasks;

import android.os.AsyncTask;

import crc.apikit.ApiResponseWrapper;
import crc.apikit.CrcLogger;
import crc.apikit.NetworkingHelper;
import crc.carsapp.models.mapLayer.MapLayerModel;

import java.lang.ref.WeakReference;

import org.jetbrains.annotations.NotNull;

public class CheckEventLayerAvailabilityAsyncTask extends AsyncTask<String, Void, Boolean>
{
	private static final String LOG_TAG = "CheckEventLayerAvailabilityAsyncTask";

	private final WeakReference<MapLayerModel> m_mapLayerModel;

	public CheckEventLayerAvailabilityAsyncTask( final @NotNull MapLayerModel mapLayerModel )
	{
		m_mapLayerModel = new WeakReference<MapLayerModel>( mapLayerModel );
	}

	@Override
	protected Boolean doInBackground( final String... urls )
	{
		boolean areEventsAvailable = false;

		// Exactly one URL is required; with none or several, an error is logged and the layer is
		// reported as unavailable.
		if( urls.length == 1 )
		{
			ApiResponseWrapper response = NetworkingHelper.jsonGETRequest( urls[ 0 ], Integer.class );

			if( response.wasRequestSuccessful() )
			{
				Object firstInstance = response.getFirstInstance();
				if( firstInstance != null && firstInstance instanceof Integer )
				{
					Integer eventCount = (Integer) firstInstance;
					// A failed request, a body that is not an integer, or a count of 0 all lead to
					// setAvailable(false), not to leaving the flag unchanged.
					if( eventCount > 0 )
					{
						areEventsAvailable = true;
					}
				}
			}
		}
		else
		{
			CrcLogger.LOG_ERROR( LOG_TAG, "One url string must be passed to execute CheckEventLayerAvailabilityAsyncTask" );
		}

		return areEventsAvailable;
	}

	@Override
	protected void onPostExecute( @NotNull final Boolean areEventsAvailable )
	{
		if( m_mapLayerModel != null )
		{
			MapLayerModel mapLayerModel = m_mapLayerModel.get();
			if( mapLayerModel != null )
			{
				mapLayerModel.setAvailable( areEventsAvailable );
			}
		}
	}
}
