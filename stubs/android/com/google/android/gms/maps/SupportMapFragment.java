// Stand-in for the Play services SupportMapFragment: an androidx Fragment whose view is a plain MapSurfaceView and
// whose getMapAsync hands over its GoogleMap (kept while the fragment lives, also across a retained instance's views).
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment
{
	private static final String OPTIONS_KEY = "MapOptions";

	private final Handler m_handler = new Handler( Looper.getMainLooper() );
	private final List<OnMapReadyCallback> m_pendingCallbacks = new ArrayList<>();
	private GoogleMap m_map;
	private MapSurfaceView m_mapView;

	public SupportMapFragment()
	{
	}

	public static SupportMapFragment newInstance( GoogleMapOptions p_options )
	{
		SupportMapFragment fragment = new SupportMapFragment();
		Bundle arguments = new Bundle();
		arguments.putParcelable( OPTIONS_KEY, p_options );
		fragment.setArguments( arguments );
		return fragment;
	}

	@Override
	public View onCreateView( LayoutInflater p_inflater, ViewGroup p_container, Bundle p_savedInstanceState )
	{
		if ( m_map == null )
		{
			GoogleMapOptions options = getArguments() == null ? null : (GoogleMapOptions) getArguments().getParcelable( OPTIONS_KEY );
			m_map = new GoogleMap( requireContext(), options == null ? new GoogleMapOptions() : options );
		}
		m_mapView = new MapSurfaceView( requireContext(), m_map );
		deliverMap();
		return m_mapView;
	}

	@Override
	public void onDestroyView()
	{
		m_map.detachView( m_mapView );
		m_mapView = null;
		super.onDestroyView();
	}

	@Override
	public void onDestroy()
	{
		m_pendingCallbacks.clear();
		m_map = null;
		super.onDestroy();
	}

	/** The callback gets the map on the main thread once the map has a view (posted, never during this call). */
	public void getMapAsync( OnMapReadyCallback p_callback )
	{
		m_pendingCallbacks.add( p_callback );
		if ( m_map != null && m_map.hasView() )
		{
			deliverMap();
		}
	}

	private void deliverMap()
	{
		m_handler.post( new Runnable()
		{
			@Override
			public void run()
			{
				while ( m_map != null && m_map.hasView() && !m_pendingCallbacks.isEmpty() )
				{
					m_pendingCallbacks.remove( 0 ).onMapReady( m_map );
				}
			}
		} );
	}
}
