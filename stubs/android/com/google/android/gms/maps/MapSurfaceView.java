// Part of the Play services map stand-in (not in the library): the plain view of a GoogleMap; draws its shapes and
// markers with Canvas and turns taps, long presses and drags into clicks and camera moves.
package com.google.android.gms.maps;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.Polyline;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

@SuppressLint( "ViewConstructor" )
final class MapSurfaceView extends View
{
	private static final float DEFAULT_MARKER_DP = 22.0f;
	private static final float LINE_TOUCH_DP = 12.0f;

	private final GoogleMap m_map;
	private final GestureDetector m_gestureDetector;
	private final Paint m_paint = new Paint( Paint.ANTI_ALIAS_FLAG );
	private boolean m_dragging;

	MapSurfaceView( Context p_context, GoogleMap p_map )
	{
		super( p_context );
		m_map = p_map;
		m_map.attachView( this );
		// Only taps, long presses and one-finger drags are handled; unlike the library there is no
		// pinch or double-tap zoom, no rotate or tilt gesture and no fling, so the zoom, rotate
		// and tilt settings change nothing here.
		m_gestureDetector = new GestureDetector( p_context, new GestureDetector.SimpleOnGestureListener()
		{
			@Override
			public boolean onDown( MotionEvent p_event )
			{
				return true;
			}

			@Override
			public boolean onSingleTapUp( MotionEvent p_event )
			{
				onTap( p_event.getX(), p_event.getY() );
				return true;
			}

			@Override
			public void onLongPress( MotionEvent p_event )
			{
				if ( m_map.m_onMapLongClickListener != null )
				{
					m_map.m_onMapLongClickListener.onMapLongClick( m_map.getProjection().fromScreen( p_event.getX(), p_event.getY() ) );
				}
			}

			@Override
			public boolean onScroll( MotionEvent p_first, MotionEvent p_event, float p_distanceX, float p_distanceY )
			{
				if ( !m_map.getUiSettings().m_scrollGesturesEnabled )
				{
					return false;
				}
				m_dragging = true;
				m_map.panBy( p_distanceX, p_distanceY );
				return true;
			}
		} );
	}

	@Override
	protected void onSizeChanged( int p_width, int p_height, int p_oldWidth, int p_oldHeight )
	{
		super.onSizeChanged( p_width, p_height, p_oldWidth, p_oldHeight );
		if ( p_width > 0 && p_height > 0 && ( p_oldWidth == 0 || p_oldHeight == 0 ) )
		{
			m_map.onViewSized();
		}
	}

	@SuppressLint( "ClickableViewAccessibility" )
	@Override
	public boolean onTouchEvent( MotionEvent p_event )
	{
		boolean handled = m_gestureDetector.onTouchEvent( p_event );
		int action = p_event.getActionMasked();
		if ( ( action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL ) && m_dragging )
		{
			m_dragging = false;
			m_map.scheduleCameraIdle();
		}
		return handled || super.onTouchEvent( p_event );
	}

	@Override
	protected void onDraw( Canvas p_canvas )
	{
		// A flat colour stands in for the library's map tiles, and unlike the library no compass
		// or zoom buttons are drawn, whatever UiSettings holds.
		p_canvas.drawColor( m_map.m_mapType == GoogleMap.MAP_TYPE_HYBRID ? Color.rgb( 64, 80, 64 ) : Color.rgb( 242, 239, 233 ) );
		Projection projection = m_map.getProjection();
		for ( Object shape : shapesInDrawOrder() )
		{
			if ( shape instanceof Polygon )
			{
				Polygon polygon = (Polygon) shape;
				Path path = path( projection, polygon.getPoints() );
				path.close();
				fillAndStroke( p_canvas, path, polygon.getFillColor(), polygon.getStrokeColor(), polygon.getStrokeWidth() );
			}
			else if ( shape instanceof Circle )
			{
				Circle circle = (Circle) shape;
				PointF center = projection.toScreen( circle.getCenter() );
				Path path = new Path();
				path.addCircle( center.x, center.y,
						(float) ( circle.getRadius() * projection.pixelsPerMeter( circle.getCenter().latitude ) ), Path.Direction.CW );
				fillAndStroke( p_canvas, path, circle.getFillColor(), circle.getStrokeColor(), circle.getStrokeWidth() );
			}
			else if ( shape instanceof Polyline )
			{
				Polyline polyline = (Polyline) shape;
				fillAndStroke( p_canvas, path( projection, polyline.getPoints() ), 0, polyline.getColor(), polyline.getWidth() );
			}
			else if ( shape instanceof Marker && ( (Marker) shape ).isVisible() )
			{
				drawMarker( p_canvas, (Marker) shape, markerRect( projection, (Marker) shape ) );
			}
		}
		if ( m_map.m_infoWindowMarker != null && m_map.m_infoWindowMarker.isVisible() )
		{
			drawInfoWindow( p_canvas, markerRect( projection, m_map.m_infoWindowMarker ) );
		}
	}

	/** Lines and shapes by z-index, then the markers by z-index above them, ties in the order they were added. */
	private List<Object> shapesInDrawOrder()
	{
		List<Object> shapes = new ArrayList<>( m_map.m_shapes );
		Collections.sort( shapes, new Comparator<Object>()
		{
			@Override
			public int compare( Object p_first, Object p_second )
			{
				boolean firstIsMarker = p_first instanceof Marker;
				if ( firstIsMarker != p_second instanceof Marker )
				{
					return firstIsMarker ? 1 : -1;
				}
				return Float.compare( zIndex( p_first ), zIndex( p_second ) );
			}

			private float zIndex( Object p_shape )
			{
				if ( p_shape instanceof Marker )
				{
					return ( (Marker) p_shape ).getZIndex();
				}
				// Circles and polygons always rank 0 here, while the library gives them a z-index
				// of their own.
				return p_shape instanceof Polyline ? ( (Polyline) p_shape ).getZIndex() : 0;
			}
		} );
		return shapes;
	}

	private void onTap( float p_x, float p_y )
	{
		Projection projection = m_map.getProjection();
		List<Object> shapes = shapesInDrawOrder();
		for ( int i = shapes.size() - 1; i >= 0; i-- )
		{
			Object shape = shapes.get( i );
			if ( shape instanceof Marker && ( (Marker) shape ).isVisible() && markerRect( projection, (Marker) shape ).contains( p_x, p_y ) )
			{
				Marker marker = (Marker) shape;
				if ( m_map.m_onMarkerClickListener == null || !m_map.m_onMarkerClickListener.onMarkerClick( marker ) )
				{
					// The library's default: centre the camera on the marker and show its info window.
					m_map.setCamera( CameraPosition.fromLatLngZoom( marker.getPosition(), m_map.getCameraPosition().zoom ) );
					marker.showInfoWindow();
				}
				return;
			}
			if ( shape instanceof Polyline && ( (Polyline) shape ).isClickable() && isOnLine( projection, (Polyline) shape, p_x, p_y ) )
			{
				if ( m_map.m_onPolylineClickListener != null )
				{
					m_map.m_onPolylineClickListener.onPolylineClick( (Polyline) shape );
				}
				return;
			}
		}
		// Polygons and circles are never hit-tested here, unlike the library's clickable ones, so
		// a tap on one just closes the info window.
		m_map.hideInfoWindow();
	}

	private boolean isOnLine( Projection p_projection, Polyline p_polyline, float p_x, float p_y )
	{
		float tolerance = Math.max( p_polyline.getWidth() / 2, LINE_TOUCH_DP * getResources().getDisplayMetrics().density );
		List<LatLng> points = p_polyline.getPoints();
		for ( int i = 1; i < points.size(); i++ )
		{
			PointF a = p_projection.toScreen( points.get( i - 1 ) );
			PointF b = p_projection.toScreen( points.get( i ) );
			float dx = b.x - a.x;
			float dy = b.y - a.y;
			float lengthSquared = dx * dx + dy * dy;
			float t = lengthSquared == 0 ? 0 : Math.max( 0, Math.min( 1, ( ( p_x - a.x ) * dx + ( p_y - a.y ) * dy ) / lengthSquared ) );
			if ( Math.hypot( a.x + t * dx - p_x, a.y + t * dy - p_y ) <= tolerance )
			{
				return true;
			}
		}
		return false;
	}

	private RectF markerRect( Projection p_projection, Marker p_marker )
	{
		Bitmap bitmap = p_marker.getIcon() == null ? null : p_marker.getIcon().getBitmap( getResources() );
		float size = DEFAULT_MARKER_DP * getResources().getDisplayMetrics().density;
		float width = bitmap == null ? size : bitmap.getWidth();
		float height = bitmap == null ? size : bitmap.getHeight();
		PointF point = p_projection.toScreen( p_marker.getPosition() );
		float left = point.x - p_marker.getAnchorU() * width;
		float top = point.y - p_marker.getAnchorV() * height;
		return new RectF( left, top, left + width, top + height );
	}

	private void drawMarker( Canvas p_canvas, Marker p_marker, RectF p_rect )
	{
		Bitmap bitmap = p_marker.getIcon() == null ? null : p_marker.getIcon().getBitmap( getResources() );
		if ( bitmap != null )
		{
			p_canvas.drawBitmap( bitmap, p_rect.left, p_rect.top, null );
			return;
		}
		// With no icon the marker is a red dot with a white rim, not the library's default pin;
		// its size and anchor come from markerRect.
		fillAndStroke( p_canvas, circlePath( p_rect ), Color.rgb( 234, 67, 53 ), Color.WHITE, 2 * getResources().getDisplayMetrics().density );
	}

	private void drawInfoWindow( Canvas p_canvas, RectF p_markerRect )
	{
		View view = m_map.m_infoWindowView;
		p_canvas.save();
		if ( view != null )
		{
			view.measure( MeasureSpec.makeMeasureSpec( 0, MeasureSpec.UNSPECIFIED ), MeasureSpec.makeMeasureSpec( 0, MeasureSpec.UNSPECIFIED ) );
			view.layout( 0, 0, view.getMeasuredWidth(), view.getMeasuredHeight() );
			p_canvas.translate( p_markerRect.centerX() - view.getMeasuredWidth() / 2f, p_markerRect.top - view.getMeasuredHeight() );
			view.draw( p_canvas );
		}
		else
		{
			// The default window: the title, and the snippet below it if there is one.
			float density = getResources().getDisplayMetrics().density;
			String title = m_map.m_infoWindowMarker.getTitle();
			String snippet = m_map.m_infoWindowMarker.getSnippet();
			m_paint.setStyle( Paint.Style.FILL );
			m_paint.setTextSize( 14 * density );
			float width = Math.max( m_paint.measureText( title ), snippet == null ? 0 : m_paint.measureText( snippet ) ) + 16 * density;
			float height = ( snippet == null ? 28 : 48 ) * density;
			RectF box = new RectF( p_markerRect.centerX() - width / 2, p_markerRect.top - height, p_markerRect.centerX() + width / 2, p_markerRect.top );
			fillAndStroke( p_canvas, roundRectPath( box, 4 * density ), Color.WHITE, Color.GRAY, density );
			m_paint.setStyle( Paint.Style.FILL );
			m_paint.setColor( Color.BLACK );
			p_canvas.drawText( title, box.left + 8 * density, box.top + 19 * density, m_paint );
			if ( snippet != null )
			{
				m_paint.setColor( Color.DKGRAY );
				p_canvas.drawText( snippet, box.left + 8 * density, box.top + 39 * density, m_paint );
			}
		}
		p_canvas.restore();
	}

	private static Path path( Projection p_projection, List<LatLng> p_points )
	{
		Path path = new Path();
		for ( int i = 0; i < p_points.size(); i++ )
		{
			PointF point = p_projection.toScreen( p_points.get( i ) );
			if ( i == 0 )
			{
				path.moveTo( point.x, point.y );
			}
			else
			{
				path.lineTo( point.x, point.y );
			}
		}
		return path;
	}

	private static Path circlePath( RectF p_rect )
	{
		Path path = new Path();
		path.addOval( p_rect, Path.Direction.CW );
		return path;
	}

	private static Path roundRectPath( RectF p_rect, float p_radius )
	{
		Path path = new Path();
		path.addRoundRect( p_rect, p_radius, p_radius, Path.Direction.CW );
		return path;
	}

	private void fillAndStroke( Canvas p_canvas, Path p_path, int p_fillColor, int p_strokeColor, float p_strokeWidth )
	{
		if ( Color.alpha( p_fillColor ) != 0 )
		{
			m_paint.setStyle( Paint.Style.FILL );
			m_paint.setColor( p_fillColor );
			p_canvas.drawPath( p_path, m_paint );
		}
		if ( Color.alpha( p_strokeColor ) != 0 && p_strokeWidth > 0 )
		{
			m_paint.setStyle( Paint.Style.STROKE );
			m_paint.setStrokeJoin( Paint.Join.ROUND );
			m_paint.setStrokeCap( Paint.Cap.ROUND );
			m_paint.setStrokeWidth( p_strokeWidth );
			m_paint.setColor( p_strokeColor );
			p_canvas.drawPath( p_path, m_paint );
		}
	}
}
