/*
 * Builds cluster icons for camera map markers off the main thread and applies them on the main
 * thread. doInBackground turns each pair of marker and cluster size into a result that pairs the
 * marker with an icon from the shared ImageCache, sized from the cluster grid. onPostExecute then
 * sets each icon, centres it and shows the marker.
 */
package crc.carsapp.util.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.google.android.gms.maps.model.BitmapDescriptor;

import crc.carsapp.modules.cameras.CameraMarkerManager;
import crc.carsapp.util.GoogleMapsMarkerWrapper;
import crc.carsapp.util.ImageCache;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class CreateCameraClusterImageAsyncTask extends AsyncTask<List<CameraClusterAsyncTaskDataWrapper>, Void, List<CameraClusterImageTaskResultWrapper>>
{
	@NotNull private final WeakReference<Context> m_context;

	// region Constructors
	public CreateCameraClusterImageAsyncTask( @NotNull final Context context )
	{
		m_context = new WeakReference<>( context );
	}
	// endregion

	@Override
	protected List<CameraClusterImageTaskResultWrapper> doInBackground( final List<CameraClusterAsyncTaskDataWrapper>... params )
	{
		// execute must receive exactly one list; any other count throws before any work starts.
		if( params.length != 1 )
		{
			throw new IllegalArgumentException( "A single CameraClusterAsyncTaskDataWrapper should be passed to execute CreateCameraClusterImageAsyncTask" );
		}

		final ImageCache imageCache = ImageCache.getSharedInstance();
		final List<CameraClusterAsyncTaskDataWrapper> markers = params[ 0 ];
		final List<CameraClusterImageTaskResultWrapper> clusterTaskData = new ArrayList<>( markers.size() );

		// If the context has been collected, the loop is skipped and an empty list is returned, so
		// no marker receives an icon.
		final Context context = m_context.get();
		if( context != null )
		{
			final int width = CameraMarkerManager.getScaledClusterGridWidth( context );
			final int height = CameraMarkerManager.getScaledClusterGridHeight( context );

			for( final CameraClusterAsyncTaskDataWrapper dataWrapper : markers )
			{
				final GoogleMapsMarkerWrapper marker = dataWrapper.getMarker();
				// Markers already removed from the map are left out of the result.
				if( !marker.isRemoved() )
				{
					final int clusterSize = dataWrapper.getClusterSize();
					// The icon size is the grid size minus 2 in each dimension; for a 40 by 40
					// grid, a 38 by 38 icon is requested.
					final BitmapDescriptor bitmap = imageCache.getCameraClusterIcon( context, clusterSize, width - 2, height - 2 );
					clusterTaskData.add( new CameraClusterImageTaskResultWrapper( marker, bitmap ) );
				}
			}
		}

		return clusterTaskData;
	}

	@Override
	protected void onPostExecute( final List<CameraClusterImageTaskResultWrapper> taskData )
	{
		for( final CameraClusterImageTaskResultWrapper result : taskData )
		{
			try
			{
				final GoogleMapsMarkerWrapper marker = result.m_marker;
				marker.setIcon( result.m_bitmapDescriptor );
				// An anchor of 0.5, 0.5 centres the icon on the marker's position.
				marker.setAnchor( 0.5f, 0.5f );
				marker.setVisible( true );
			}
			catch( RuntimeException e )
			{
				// The marker may already have been removed from the map; nothing to do
			}
		}
	}
}
