package crc.carsapp.util;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * A layout wrapper that passes move touch events to its OnDragListener
 * before dispatching them as usual.
 */
public class MapWrapperLayout extends FrameLayout
{
	private OnDragListener m_onDragListener;

	public MapWrapperLayout( Context context )
	{
		super( context );
	}

	@Override
	public boolean dispatchTouchEvent( MotionEvent ev )
	{
		if( ev.getAction() == MotionEvent.ACTION_MOVE && m_onDragListener != null )
		{
			m_onDragListener.onDrag( ev );
		}
		return super.dispatchTouchEvent( ev );
	}

	public void setOnDragListener( OnDragListener p_onDragListener )
	{
		m_onDragListener = p_onDragListener;
	}

	public interface OnDragListener
	{
		void onDrag( MotionEvent motionEvent );
	}
}
