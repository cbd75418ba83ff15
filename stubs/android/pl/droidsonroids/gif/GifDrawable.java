// Stand-in for android-gif-drawable's GifDrawable (native decoder): decodes the GIF's frames in Java, plays them for
// their own delays once started and tells its listeners when a loop ends.
package pl.droidsonroids.gif;

import android.content.res.Resources;
import android.graphics.Bitmap;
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
import java.util.Arrays;
import java.util.List;

public class GifDrawable extends Drawable implements Animatable
{
	private final int m_width;
	private final int m_height;
	private final List<Frame> m_frames = new ArrayList<>();
	/** Loops to play, 0 for endless. */
	private int m_loopCount = 1;

	private final int[] m_pixels;
	private int[] m_savedPixels;
	private final Bitmap m_bitmap;
	private final Paint m_paint = new Paint( Paint.FILTER_BITMAP_FLAG );
	private final List<AnimationListener> m_listeners = new ArrayList<>();
	/**
	 * Later frames are decoded on the main thread as this handler posts them, whereas the library
	 * renders its frames on a background executor of its own.
	 */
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
		m_pixels = new int[m_width * m_height];
		m_bitmap = Bitmap.createBitmap( m_width, m_height, Bitmap.Config.ARGB_8888 );
		renderFrame( 0 );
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
		m_handler.postDelayed( m_nextFrame, m_frames.get( m_frame ).m_duration );
	}

	/** Pauses at the current frame. */
	@Override
	public void stop()
	{
		m_running = false;
		m_handler.removeCallbacks( m_nextFrame );
	}

	/** Stops and frees the frame bitmap; a recycled drawable draws nothing. */
	public void recycle()
	{
		stop();
		m_bitmap.recycle();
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
		m_loop = 0;
		renderFrame( 0 );
		if ( m_running )
		{
			m_handler.postDelayed( m_nextFrame, m_frames.get( 0 ).m_duration );
		}
	}

	private void advance()
	{
		int frame = m_frame + 1;
		if ( frame == m_frames.size() )
		{
			int completedLoop = m_loop++;
			if ( m_loopCount != 0 && m_loop >= m_loopCount )
			{
				m_running = false;
			}
			else
			{
				renderFrame( 0 );
			}
			for ( AnimationListener listener : new ArrayList<>( m_listeners ) )
			{
				listener.onAnimationCompleted( completedLoop );
			}
		}
		else
		{
			renderFrame( frame );
		}
		if ( m_running )
		{
			m_handler.postDelayed( m_nextFrame, m_frames.get( m_frame ).m_duration );
		}
	}

	/** Draws the frame over the previous one after that one's disposal (frame 0 starts from transparent). */
	private void renderFrame( int p_frame )
	{
		if ( p_frame == 0 )
		{
			Arrays.fill( m_pixels, 0 );
		}
		else
		{
			Frame previous = m_frames.get( p_frame - 1 );
			if ( previous.m_disposal == 2 )
			{
				for ( int y = previous.m_top; y < Math.min( m_height, previous.m_top + previous.m_height ); y++ )
				{
					for ( int x = previous.m_left; x < Math.min( m_width, previous.m_left + previous.m_width ); x++ )
					{
						m_pixels[y * m_width + x] = 0;
					}
				}
			}
			else if ( previous.m_disposal == 3 && m_savedPixels != null )
			{
				System.arraycopy( m_savedPixels, 0, m_pixels, 0, m_pixels.length );
			}
		}
		Frame frame = m_frames.get( p_frame );
		if ( frame.m_disposal == 3 )
		{
			m_savedPixels = m_pixels.clone();
		}
		byte[] indices = lzw( frame.m_data, frame.m_minCodeSize, frame.m_width * frame.m_height );
		for ( int row = 0; row < frame.m_height; row++ )
		{
			int y = frame.m_top + ( frame.m_interlaced ? interlacedRow( row, frame.m_height ) : row );
			for ( int x = 0; x < frame.m_width && y < m_height; x++ )
			{
				int index = indices[row * frame.m_width + x] & 0xff;
				if ( index != frame.m_transparentIndex && index < frame.m_colors.length && frame.m_left + x < m_width )
				{
					m_pixels[y * m_width + frame.m_left + x] = frame.m_colors[index];
				}
			}
		}
		m_bitmap.setPixels( m_pixels, 0, m_width, 0, 0, m_width, m_height );
		m_frame = p_frame;
		invalidateSelf();
	}

	@Override
	public void draw( Canvas p_canvas )
	{
		if ( !m_bitmap.isRecycled() )
		{
			p_canvas.drawBitmap( m_bitmap, null, getBounds(), m_paint );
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
	 * Walks the GIF's blocks: each image takes its delay, disposal and transparent colour from the graphic control
	 * extension before it (a delay of 0 or 1 hundredths plays as 100 ms, as browsers do); the loop count comes from
	 * the NETSCAPE2.0 application extension.
	 */
	private void parse( byte[] p_bytes ) throws IOException
	{
		if ( p_bytes.length < 13 || !new String( p_bytes, 0, 6, "US-ASCII" ).matches( "GIF8[79]a" ) )
		{
			throw new IOException( "not a GIF" );
		}
		int[] globalColors = colors( p_bytes, 13, p_bytes[10] );
		int position = 13 + 3 * globalColors.length;
		Frame frame = new Frame();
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
						int packed = p_bytes[position + 1];
						frame.m_disposal = ( packed >> 2 ) & 7;
						int delay = u16( p_bytes, position + 2 );
						frame.m_duration = delay <= 1 ? 100 : delay * 10;
						frame.m_transparentIndex = ( packed & 1 ) != 0 ? p_bytes[position + 4] & 0xff : -1;
					}
					else if ( label == 0xff && p_bytes[position] == 11
							&& "NETSCAPE2.0".equals( new String( p_bytes, position + 1, 11, "US-ASCII" ) )
							&& p_bytes[position + 12] == 3 )
					{
						m_loopCount = u16( p_bytes, position + 14 );
					}
					position = subBlocks( p_bytes, position, null );
				}
				else if ( block == 0x2c )
				{
					frame.m_left = u16( p_bytes, position );
					frame.m_top = u16( p_bytes, position + 2 );
					frame.m_width = u16( p_bytes, position + 4 );
					frame.m_height = u16( p_bytes, position + 6 );
					byte packed = p_bytes[position + 8];
					frame.m_interlaced = ( packed & 0x40 ) != 0;
					int[] localColors = colors( p_bytes, position + 9, packed );
					frame.m_colors = localColors.length > 0 ? localColors : globalColors;
					position += 9 + 3 * localColors.length;
					frame.m_minCodeSize = p_bytes[position++];
					ByteArrayOutputStream data = new ByteArrayOutputStream();
					position = subBlocks( p_bytes, position, data );
					frame.m_data = data.toByteArray();
					m_frames.add( frame );
					frame = new Frame();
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
		if ( m_frames.isEmpty() )
		{
			throw new IOException( "GIF without images" );
		}
	}

	private static int[] colors( byte[] p_bytes, int p_position, byte p_packed )
	{
		int count = ( p_packed & 0x80 ) == 0 ? 0 : 1 << ( ( p_packed & 7 ) + 1 );
		int[] colors = new int[count];
		for ( int i = 0; i < count; i++ )
		{
			int offset = p_position + 3 * i;
			colors[i] = 0xff000000 | ( p_bytes[offset] & 0xff ) << 16 | ( p_bytes[offset + 1] & 0xff ) << 8 | ( p_bytes[offset + 2] & 0xff );
		}
		return colors;
	}

	/** Reads (into p_out, if given) or skips a chain of data sub-blocks; returns the position after it. */
	private static int subBlocks( byte[] p_bytes, int p_position, ByteArrayOutputStream p_out )
	{
		int position = p_position;
		int length;
		while ( ( length = p_bytes[position++] & 0xff ) != 0 )
		{
			if ( p_out != null )
			{
				p_out.write( p_bytes, position, length );
			}
			position += length;
		}
		return position;
	}

	/** The GIF variant of LZW: variable code size from minCodeSize + 1 up to 12 bits, with clear and end codes. */
	private static byte[] lzw( byte[] p_data, int p_minCodeSize, int p_count )
	{
		byte[] out = new byte[p_count];
		int clear = 1 << p_minCodeSize;
		int codeSize = p_minCodeSize + 1;
		int next = clear + 2;
		short[] prefix = new short[4096];
		byte[] suffix = new byte[4096];
		byte[] stack = new byte[4097];
		for ( int i = 0; i < clear; i++ )
		{
			suffix[i] = (byte) i;
		}
		int old = -1;
		int first = 0;
		int outPosition = 0;
		int bits = 0;
		int bitCount = 0;
		int position = 0;
		while ( outPosition < p_count )
		{
			while ( bitCount < codeSize )
			{
				if ( position >= p_data.length )
				{
					return out;
				}
				bits |= ( p_data[position++] & 0xff ) << bitCount;
				bitCount += 8;
			}
			int code = bits & ( ( 1 << codeSize ) - 1 );
			bits >>>= codeSize;
			bitCount -= codeSize;
			if ( code == clear )
			{
				codeSize = p_minCodeSize + 1;
				next = clear + 2;
				old = -1;
				continue;
			}
			if ( code == clear + 1 || code > next )
			{
				break;
			}
			if ( old == -1 )
			{
				out[outPosition++] = suffix[code];
				old = code;
				first = suffix[code] & 0xff;
				continue;
			}
			int current = code;
			int top = 0;
			if ( code == next )
			{
				stack[top++] = (byte) first;
				code = old;
			}
			while ( code >= clear )
			{
				stack[top++] = suffix[code];
				code = prefix[code];
			}
			first = suffix[code] & 0xff;
			stack[top++] = (byte) first;
			while ( top > 0 && outPosition < p_count )
			{
				out[outPosition++] = stack[--top];
			}
			if ( next < 4096 )
			{
				prefix[next] = (short) old;
				suffix[next] = (byte) first;
				next++;
				if ( next == ( 1 << codeSize ) && codeSize < 12 )
				{
					codeSize++;
				}
			}
			old = current;
		}
		return out;
	}

	/** The image row that the n-th stored row of an interlaced image belongs to (passes every 8, 8, 4, 2 rows). */
	private static int interlacedRow( int p_row, int p_height )
	{
		int pass1 = ( p_height + 7 ) / 8;
		int pass2 = ( p_height + 3 ) / 8;
		int pass3 = ( p_height + 1 ) / 4;
		if ( p_row < pass1 )
		{
			return p_row * 8;
		}
		if ( p_row < pass1 + pass2 )
		{
			return ( p_row - pass1 ) * 8 + 4;
		}
		if ( p_row < pass1 + pass2 + pass3 )
		{
			return ( p_row - pass1 - pass2 ) * 4 + 2;
		}
		return ( p_row - pass1 - pass2 - pass3 ) * 2 + 1;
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

	/** One image of the GIF with the settings of its graphic control extension. */
	private static final class Frame
	{
		int m_left;
		int m_top;
		int m_width;
		int m_height;
		boolean m_interlaced;
		int[] m_colors;
		int m_minCodeSize;
		byte[] m_data;
		int m_duration = 100;
		int m_disposal;
		int m_transparentIndex = -1;
	}
}
