package crc.carsapp.util.tasks;

import android.content.Context;
import android.graphics.Bitmap;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;

import crc.carsapp.overlayManagers.OverlayQueryable;
import crc.carsapp.util.GoogleMapsMarkerWrapper;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GetMarkerIconImageAsyncTask extends GetIconImageAsyncTask
{
	private static final String LOG_TAG = "GetMarkerIconImageAsyncTask";
	@NotNull private final GoogleMapsMarkerWrapper m_marker;
	/**
	 * When null, the marker is always updated. Otherwise it is updated only while this manager
	 * still holds it.
	 */
	@Nullable private OverlayQueryable m_overlayManager;

	/**
	 * Creates a GetMarkerIconImageAsyncTask where setIcon will always be called on the marker.
	 */
	public GetMarkerIconImageAsyncTask( @NotNull final Context context, @NotNull final GoogleMapsMarkerWrapper marker )
	{
		super( context );
		m_marker = marker;
	}

	/**
	 * Creates a task that will only add the icon to viewMarker if it has not been removed.
	 * 
	 * @param overlayManager The overlay manager that contains the viewMarker
	 */
	public GetMarkerIconImageAsyncTask( 
			@NotNull final Context context, 
			@NotNull final GoogleMapsMarkerWrapper marker,
			@Nullable
			final OverlayQueryable overlayManager )
	{
		super( context );
		m_marker = marker;
		m_overlayManager = overlayManager;
	}

	@Override
	protected void onPostExecute( @Nullable final Bitmap icon )
	{
		if( m_overlayManager == null || m_overlayManager.hasMarker( m_marker ) )
		{
			try
			{
				// Without an icon the marker is still made visible, keeping its current icon.
				if( icon != null )
				{
					m_marker.setIcon( BitmapDescriptorFactory.fromBitmap( icon ) );
					m_marker.setAnchor( 0.5f, 0.5f );
				}

				m_marker.setVisible( true );
				// Markers flagged keepOnTop get their info window shown again after the update.
				if( m_marker.keepOnTop() && m_marker.getMarker() != null )
				{
					m_marker.getMarker().showInfoWindow();
				}
			}
			catch( RuntimeException e )
			{
				// The marker may already have been removed from the map; nothing to do
			}
		}
	}
}
