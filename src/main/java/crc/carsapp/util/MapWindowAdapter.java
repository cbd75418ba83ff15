/*
 * Info-window adapter that gives every marker the no_info_window layout, inflated from the held
 * context, which is cast to Activity and so must be one. The context is held weakly: once it is
 * collected, getInfoWindow returns null, and because getInfoContents always returns null, the map
 * falls back to its default window.
 */
package crc.carsapp.util;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import crc.carsapp.R;

import java.lang.ref.WeakReference;

import org.jetbrains.annotations.NotNull;

public class MapWindowAdapter implements GoogleMap.InfoWindowAdapter
{
	@NotNull
	private WeakReference<Context> m_context;

	public MapWindowAdapter( @NotNull final Context p_context )
	{
		m_context = new WeakReference<>(p_context);
	}

	@Override
	public View getInfoWindow( Marker marker )
	{
		View infoWindow = null;
		if( m_context.get() != null )
		{
			LayoutInflater inflater = ((Activity)m_context.get()).getLayoutInflater();
			infoWindow = inflater.inflate(R.layout.no_info_window, null);
		}
		return infoWindow;
	}

	@Override
	public View getInfoContents( Marker marker )
	{
		return null;
	}
}
