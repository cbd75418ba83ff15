// Stand-in for the Play services GoogleMap (needs Play services on the device): keeps its markers, lines, shapes,
// camera and listeners, moves the camera with Web-Mercator arithmetic and fires the listeners.
package com.google.android.gms.maps;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.ShapeOwner;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap
{
	public static final int MAP_TYPE_NORMAL = 1;
	public static final int MAP_TYPE_HYBRID = 4;

	static final float MIN_ZOOM = 2.0f;
	/**
	 * Fixed limits here, while the library's maximum zoom depends on the camera position and the
	 * map type.
	 */
	static final float MAX_ZOOM = 21.0f;

	private final Context m_context;
	private final Handler m_handler = new Handler( Looper.getMainLooper() );
	private final UiSettings m_uiSettings;
	private final ShapeOwner m_owner = new Owner();

	final List<Object> m_shapes = new ArrayList<>();
	final int[] m_padding = new int[4];
	int m_mapType;
	Marker m_infoWindowMarker;
	View m_infoWindowView;

	private CameraPosition m_camera = CameraPosition.fromLatLngZoom( new LatLng( 0, 0 ), MIN_ZOOM );
	private MapSurfaceView m_view;
	private boolean m_trafficEnabled;
	private boolean m_myLocationEnabled;
	private boolean m_idlePending;
	private boolean m_loaded;

	private OnCameraIdleListener m_onCameraIdleListener;
	private OnMapLoadedCallback m_onMapLoadedCallback;
	OnMarkerClickListener m_onMarkerClickListener;
	OnPolylineClickListener m_onPolylineClickListener;
	OnMapLongClickListener m_onMapLongClickListener;
	private InfoWindowAdapter m_infoWindowAdapter;

	GoogleMap( Context p_context, GoogleMapOptions p_options )
	{
		m_context = p_context;
		m_uiSettings = new UiSettings( p_options );
		m_mapType = p_options.m_mapType;
	}

	/**
	 * The library throws IllegalStateException when a map method is called off the main thread;
	 * this stub makes no such check.
	 */
	public Marker addMarker( MarkerOptions p_options )
	{
		return add( new Marker( m_owner, p_options ) );
	}

	public Polyline addPolyline( PolylineOptions p_options )
	{
		return add( new Polyline( m_owner, p_options ) );
	}

	public Polygon addPolygon( PolygonOptions p_options )
	{
		return add( new Polygon( m_owner, p_options ) );
	}

	public Circle addCircle( CircleOptions p_options )
	{
		return add( new Circle( m_owner, p_options ) );
	}

	public void clear()
	{
		m_shapes.clear();
		m_infoWindowMarker = null;
		m_infoWindowView = null;
		invalidate();
	}

	/**
	 * The update is applied and the camera set at once; the idle listener is told later, on the
	 * main looper.
	 */
	public void moveCamera( CameraUpdate p_update )
	{
		setCamera( p_update.apply( this ) );
	}

	/** Moves at once, like moveCamera (no animation frames). */
	public void animateCamera( CameraUpdate p_update )
	{
		moveCamera( p_update );
	}

	public CameraPosition getCameraPosition()
	{
		return m_camera;
	}

	public Projection getProjection()
	{
		return new Projection( m_camera.target, m_camera.zoom, density(), viewWidth(), viewHeight(), m_padding );
	}

	public UiSettings getUiSettings()
	{
		return m_uiSettings;
	}

	public void setPadding( int p_left, int p_top, int p_right, int p_bottom )
	{
		m_padding[0] = p_left;
		m_padding[1] = p_top;
		m_padding[2] = p_right;
		m_padding[3] = p_bottom;
		invalidate();
	}

	public void setMapType( int p_mapType )
	{
		m_mapType = p_mapType;
		invalidate();
	}

	/** Kept as a setting; there is no traffic data to draw. */
	public void setTrafficEnabled( boolean p_enabled )
	{
		m_trafficEnabled = p_enabled;
	}

	public boolean isMyLocationEnabled()
	{
		return m_myLocationEnabled;
	}

	/** As in the library, enabling needs a location permission (else SecurityException); no location dot is drawn. */
	public void setMyLocationEnabled( boolean p_enabled )
	{
		if ( p_enabled && m_context.checkSelfPermission( Manifest.permission.ACCESS_FINE_LOCATION ) != PackageManager.PERMISSION_GRANTED
				&& m_context.checkSelfPermission( Manifest.permission.ACCESS_COARSE_LOCATION ) != PackageManager.PERMISSION_GRANTED )
		{
			throw new SecurityException( "my location requires permission ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION" );
		}
		m_myLocationEnabled = p_enabled;
	}

	public void setOnCameraIdleListener( OnCameraIdleListener p_listener )
	{
		m_onCameraIdleListener = p_listener;
	}

	/** Called once the map has been laid out and drawn; at once (posted) if that has already happened. */
	public void setOnMapLoadedCallback( final OnMapLoadedCallback p_callback )
	{
		m_onMapLoadedCallback = p_callback;
		if ( m_loaded && p_callback != null )
		{
			m_handler.post( new Runnable()
			{
				@Override
				public void run()
				{
					p_callback.onMapLoaded();
				}
			} );
		}
	}

	public void setOnMarkerClickListener( OnMarkerClickListener p_listener )
	{
		m_onMarkerClickListener = p_listener;
	}

	public void setOnPolylineClickListener( OnPolylineClickListener p_listener )
	{
		m_onPolylineClickListener = p_listener;
	}

	public void setOnMapLongClickListener( OnMapLongClickListener p_listener )
	{
		m_onMapLongClickListener = p_listener;
	}

	public void setInfoWindowAdapter( InfoWindowAdapter p_adapter )
	{
		m_infoWindowAdapter = p_adapter;
	}

	private <T> T add( T p_shape )
	{
		m_shapes.add( p_shape );
		invalidate();
		return p_shape;
	}

	void setCamera( CameraPosition p_camera )
	{
		float zoom = Math.max( MIN_ZOOM, Math.min( MAX_ZOOM, p_camera.zoom ) );
		double latitude = Math.max( -85.05112878, Math.min( 85.05112878, p_camera.target.latitude ) );
		m_camera = CameraPosition.fromLatLngZoom( new LatLng( latitude, p_camera.target.longitude ), zoom );
		invalidate();
		scheduleCameraIdle();
	}

	/** Moves the camera by a drag of the given pixels (no idle event until the gesture ends). */
	void panBy( float p_dx, float p_dy )
	{
		Projection projection = getProjection();
		PointF center = projection.screenCenter();
		LatLng target = projection.fromScreen( center.x + p_dx, center.y + p_dy );
		double latitude = Math.max( -85.05112878, Math.min( 85.05112878, target.latitude ) );
		m_camera = CameraPosition.fromLatLngZoom( new LatLng( latitude, target.longitude ), m_camera.zoom );
		invalidate();
	}

	/** The camera stops moving: the idle listener is told once, after the current event. */
	void scheduleCameraIdle()
	{
		if ( m_idlePending )
		{
			return;
		}
		m_idlePending = true;
		m_handler.post( new Runnable()
		{
			@Override
			public void run()
			{
				m_idlePending = false;
				if ( m_onCameraIdleListener != null )
				{
					m_onCameraIdleListener.onCameraIdle();
				}
			}
		} );
	}

	/** A newly attached view got its first size: the camera settles and, the first time, the map has loaded. */
	void onViewSized()
	{
		scheduleCameraIdle();
		if ( m_loaded )
		{
			return;
		}
		m_handler.post( new Runnable()
		{
			@Override
			public void run()
			{
				m_loaded = true;
				if ( m_onMapLoadedCallback != null )
				{
					m_onMapLoadedCallback.onMapLoaded();
				}
			}
		} );
	}

	void attachView( MapSurfaceView p_view )
	{
		m_view = p_view;
	}

	void detachView( MapSurfaceView p_view )
	{
		if ( m_view == p_view )
		{
			m_view = null;
		}
	}

	boolean hasView()
	{
		return m_view != null;
	}

	int viewWidth()
	{
		return m_view == null ? 0 : m_view.getWidth();
	}

	int viewHeight()
	{
		return m_view == null ? 0 : m_view.getHeight();
	}

	float density()
	{
		return m_context.getResources().getDisplayMetrics().density;
	}

	void hideInfoWindow()
	{
		m_infoWindowMarker = null;
		m_infoWindowView = null;
		invalidate();
	}

	private void invalidate()
	{
		if ( m_view != null )
		{
			m_view.invalidate();
		}
	}

	private class Owner implements ShapeOwner
	{
		@Override
		public void shapeChanged()
		{
			invalidate();
		}

		@Override
		public void shapeRemoved( Object p_shape )
		{
			m_shapes.remove( p_shape );
			if ( p_shape == m_infoWindowMarker )
			{
				hideInfoWindow();
			}
			invalidate();
		}

		/** As the library does, the adapter is asked for the window when it is shown; else the title is shown. */
		@Override
		public void showInfoWindow( Marker p_marker )
		{
			View view = null;
			if ( m_infoWindowAdapter != null )
			{
				view = m_infoWindowAdapter.getInfoWindow( p_marker );
				if ( view == null )
				{
					view = m_infoWindowAdapter.getInfoContents( p_marker );
				}
			}
			if ( view == null && p_marker.getTitle() == null )
			{
				return;
			}
			m_infoWindowMarker = p_marker;
			m_infoWindowView = view;
			invalidate();
		}
	}

	public interface OnCameraIdleListener
	{
		void onCameraIdle();
	}

	public interface OnMapLoadedCallback
	{
		void onMapLoaded();
	}

	public interface OnMarkerClickListener
	{
		boolean onMarkerClick( Marker p_marker );
	}

	public interface OnPolylineClickListener
	{
		void onPolylineClick( Polyline p_polyline );
	}

	public interface OnMapLongClickListener
	{
		void onMapLongClick( LatLng p_point );
	}

	public interface InfoWindowAdapter
	{
		View getInfoWindow( Marker p_marker );

		View getInfoContents( Marker p_marker );
	}
}
