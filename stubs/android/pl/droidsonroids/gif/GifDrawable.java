// Stand-in for android-gif-drawable's GifDrawable (native decoder): plays for the frame delays read from the GIF's
// bytes and tells its listeners when a loop ends; shows the first frame, decoded by Android's BitmapFactory.
package pl.droidsonroids.gif;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class GifDrawable extends Drawable implements Animatable
{
	private final Bitmap m_firstFrame;
	private final int m_width;
	private final int m_height;
	/** Duration of each frame in milliseconds. */
	private final List<Integer> m_frameDurations = new ArrayList<>();
	/** Loops to play, 0 for endless. */
	private int m_loopCount = 1;

	private final Paint m_paint = new Paint( Paint.FILTER_BITMAP_FLAG );
	private final List<AnimationListener> m_listeners = new ArrayList<>();
	private final Handler m_handler = new Handler( Looper.getMainLooper() );
	private final Runnable m_nextFrame = new Runnable()
	{
		@Override
		public void run()
		{
			advance();
		}
	};
	private boolean m_running;
	private int m_frame;
	private int m_loop;

	public GifDrawable( Resources p_resources, int p_id ) throws IOException
	{
		byte[] bytes = readAll( p_resources.openRawResource( p_id ) );
		parse( bytes );
		m_width = u16( bytes, 6 );
		m_height = u16( bytes, 8 );
		m_firstFrame = BitmapFactory.decodeByteArray( bytes, 0, bytes.length );
	}

	public void addAnimationListener( AnimationListener p_listener )
	{
		m_listeners.add( p_listener );
	}

	@Override
	public void start()
	{
		if ( m_running )
		{
			return;
		}
		m_running = true;
		m_handler.postDelayed( m_nextFrame, m_frameDurations.get( m_frame ) );
	}

	/** Pauses at the current frame. */
	@Override
	public void stop()
	{
		m_running = false;
		m_handler.removeCallbacks( m_nextFrame );
	}

	@Override
	public boolean isRunning()
	{
		return m_running;
	}

	/** Back to the first frame and loop; a running animation goes on from there. */
	public void reset()
	{
		m_handler.removeCallbacks( m_nextFrame );
		m_frame = 0;
		m_loop = 0;
		invalidateSelf();
		if ( m_running )
		{
			m_handler.postDelayed( m_nextFrame, m_frameDurations.get( 0 ) );
		}
	}

	private void advance()
	{
		m_frame++;
		if ( m_frame == m_frameDurations.size() )
		{
			int completedLoop = m_loop++;
			if ( m_loopCount != 0 && m_loop >= m_loopCount )
			{
				m_frame--;
				m_running = false;
			}
			else
			{
				m_frame = 0;
			}
			for ( AnimationListener listener : new ArrayList<>( m_listeners ) )
			{
				listener.onAnimationCompleted( completedLoop );
			}
		}
		invalidateSelf();
		if ( m_running )
		{
			m_handler.postDelayed( m_nextFrame, m_frameDurations.get( m_frame ) );
		}
	}

	@Override
	public void draw( Canvas p_canvas )
	{
		if ( m_firstFrame != null )
		{
			p_canvas.drawBitmap( m_firstFrame, null, getBounds(), m_paint );
		}
	}

	@Override
	public int getIntrinsicWidth()
	{
		return m_width;
	}

	@Override
	public int getIntrinsicHeight()
	{
		return m_height;
	}

	@Override
	public void setAlpha( int p_alpha )
	{
		m_paint.setAlpha( p_alpha );
	}

	@Override
	public void setColorFilter( ColorFilter p_colorFilter )
	{
		m_paint.setColorFilter( p_colorFilter );
	}

	@Override
	public int getOpacity()
	{
		return PixelFormat.TRANSLUCENT;
	}

	/**
	 * Walks the GIF's blocks: each image's delay comes from the graphic control extension before it (a delay of
	 * 0 or 1 hundredths plays as 100 ms, as browsers do), the loop count from the NETSCAPE2.0 application extension.
	 */
	private void parse( byte[] p_bytes ) throws IOException
	{
		if ( p_bytes.length < 13 || !new String( p_bytes, 0, 6, "US-ASCII" ).matches( "GIF8[79]a" ) )
		{
			throw new IOException( "not a GIF" );
		}
		int position = 13 + colorTableSize( p_bytes[10] );
		int delay = 0;
		try
		{
			while ( true )
			{
				int block = p_bytes[position++] & 0xff;
				if ( block == 0x3b )
				{
					break;
				}
				else if ( block == 0x21 )
				{
					int label = p_bytes[position++] & 0xff;
					if ( label == 0xf9 )
					{
						delay = u16( p_bytes, position + 2 );
					}
					else if ( label == 0xff && p_bytes[position] == 11
							&& "NETSCAPE2.0".equals( new String( p_bytes, position + 1, 11, "US-ASCII" ) )
							&& p_bytes[position + 12] == 3 )
					{
						m_loopCount = u16( p_bytes, position + 14 );
					}
					position = skipSubBlocks( p_bytes, position );
				}
				else if ( block == 0x2c )
				{
					position += 8;
					position += 1 + colorTableSize( p_bytes[position] ) + 1;
					position = skipSubBlocks( p_bytes, position );
					m_frameDurations.add( delay <= 1 ? 100 : delay * 10 );
					delay = 0;
				}
				else
				{
					throw new IOException( "bad GIF block 0x" + Integer.toHexString( block ) );
				}
			}
		}
		catch ( ArrayIndexOutOfBoundsException e )
		{
			throw new IOException( "truncated GIF", e );
		}
		if ( m_frameDurations.isEmpty() )
		{
			throw new IOException( "GIF without images" );
		}
	}

	private static int colorTableSize( byte p_packed )
	{
		return ( p_packed & 0x80 ) == 0 ? 0 : 3 * ( 1 << ( ( p_packed & 7 ) + 1 ) );
	}

	private static int skipSubBlocks( byte[] p_bytes, int p_position )
	{
		int position = p_position;
		int length;
		while ( ( length = p_bytes[position++] & 0xff ) != 0 )
		{
			position += length;
		}
		return position;
	}

	private static int u16( byte[] p_bytes, int p_position )
	{
		return ( p_bytes[p_position] & 0xff ) | ( p_bytes[p_position + 1] & 0xff ) << 8;
	}

	private static byte[] readAll( InputStream p_stream ) throws IOException
	{
		try
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int count;
			while ( ( count = p_stream.read( buffer ) ) > 0 )
			{
				out.write( buffer, 0, count );
			}
			return out.toByteArray();
		}
		finally
		{
			p_stream.close();
		}
	}
}
