/*
 * Builds road sign marker icons off the main thread and applies them on the main thread.
 * doInBackground looks up an icon for each sign in the shared ImageCache and pairs it with its
 * marker. onPostExecute then sets each icon and makes the marker visible.
 */
package crc.carsapp.util.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.google.android.gms.maps.model.BitmapDescriptor;

import crc.carsapp.modules.signs.models.RoadSign;
import crc.carsapp.util.GoogleMapsMarkerWrapper;
import crc.carsapp.util.ImageCache;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Asychrounus task to create a sign's image data
 */
public class CreateSignMarkerImageAsyncTask extends AsyncTask<List<SignMarkerImageAsyncTaskDataWrapper>, Void, List<SignsMarkerImageTaskResultWrapper>>
{
	// region Fields
	@NotNull private final WeakReference<Context> m_context;
	// endregion

	// region Constructors
	public CreateSignMarkerImageAsyncTask( @NotNull final Context context )
	{
		m_context = new WeakReference<>( context );
	}
	// endregion

	@Override
	protected List<SignsMarkerImageTaskResultWrapper> doInBackground( final List<SignMarkerImageAsyncTaskDataWrapper>... params )
	{
		// Exactly one list of sign data wrappers must be passed to execute; any other count
		// throws.
		if( params.length != 1 )
		{
			throw new IllegalArgumentException( "A single SignMarkerImageAsyncTaskDataWrapper should be passed to execute CreateSignMarkerImageAsyncTask" );
		}

		final Context context = m_context.get();
		final ImageCache imageCache = ImageCache.getSharedInstance();
		final List<SignMarkerImageAsyncTaskDataWrapper> markers = params[ 0 ];
		final List<SignsMarkerImageTaskResultWrapper> roadSignTaskData = new ArrayList<>( markers.size() );

		// Unlike the camera cluster task, every entry is processed: there is no check for removed
		// markers and none for whether the context is still held.
		for( SignMarkerImageAsyncTaskDataWrapper dataWrapper : markers )
		{
			final RoadSign roadSign = dataWrapper.getRoadSign();
			final BitmapDescriptor bitmap = imageCache.getSignIconForRoadSign( context, roadSign );
			roadSignTaskData.add( new SignsMarkerImageTaskResultWrapper( dataWrapper.getMarker(), bitmap ) );
		}

		return roadSignTaskData;
	}

	@Override
	protected void onPostExecute( final List<SignsMarkerImageTaskResultWrapper> roadSignTaskData )
	{
		// Markers keep their existing anchor; only the icon and the visibility change here.
		for( SignsMarkerImageTaskResultWrapper result : roadSignTaskData )
		{
			try
			{
				final GoogleMapsMarkerWrapper marker = result.m_marker;
				marker.setIcon( result.m_bitmapDescriptor );
				marker.setVisible( true );
			}
			catch( RuntimeException e )
			{
				// The marker may already have been removed from the map; nothing to do
			}
		}
	}
}
