/*
 * App-wide singleton LRU cache of bitmaps, keyed by map-type strings, by cluster sizes, or by
 * strings built from the fields that decide a sign's or rest area's icon. Entries are measured in
 * kilobytes, so the limit given in the constructor and sizeOf must keep the same unit. Each icon
 * getter draws and stores a bitmap on a miss, and on every call wraps the cached or new bitmap in
 * a new BitmapDescriptor.
 */
package crc.carsapp.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Build;

import androidx.collection.LruCache;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;

import crc.carsapp.modules.cameras.CameraClusterIconView;
import crc.carsapp.modules.restAreas.models.RestArea;
import crc.carsapp.modules.signs.models.RoadSign;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ImageCache
{
	private static ImageCache SHARED_INSTANCE = null;
	public static synchronized ImageCache getSharedInstance()
	{
		if( SHARED_INSTANCE == null )
		{
			SHARED_INSTANCE = new ImageCache();
		}
		return SHARED_INSTANCE;
	}

	@NotNull
	private final LruCache<Object, Bitmap> m_cache;

	// The cache takes up to an eighth of the maximum heap, sized in kilobytes
	private ImageCache()
	{
		int maxMemory = (int)(Runtime.getRuntime().maxMemory() / 1024);
		int cacheSize = maxMemory / 8;
		m_cache = new LruCache<Object, Bitmap>( cacheSize )
		{
			@Override
			@TargetApi( Build.VERSION_CODES.KITKAT )
			protected int sizeOf(Object key, Bitmap bitmap)
			{
				int bytes;
				try
				{
					// getAllocationByteCount, added in API 19, can exceed getByteCount for a
					// reused bitmap; on older devices the call throws NoSuchMethodError and the
					// size falls back. For example, 100×100 ARGB_8888 is 40,000 bytes, which
					// counts as 39 KB, and a bitmap under 1024 bytes counts as 0.
					bytes = bitmap.getAllocationByteCount();
				}
				catch ( NoSuchMethodError e )
				{
					bytes = bitmap.getByteCount();
				}
				return bytes / 1024;
			}
		};
	}

	@Nullable
	public Bitmap getImage( @NotNull String p_mapType )
	{
		return m_cache.get( p_mapType );
	}

	public void setImage( @NotNull String p_mapType, @NotNull Bitmap p_image )
	{
		// The first bitmap stored for a key is kept; a later one for the same key is ignored until
		// it is evicted or clear() runs.
		if( getImage( p_mapType ) == null )
		{
			m_cache.put( p_mapType, p_image );
		}
	}

	public void clear()
	{
		m_cache.evictAll();
	}

	@NotNull
	public BitmapDescriptor getCameraClusterIcon( @NotNull Context p_context, int p_clusterSize, int p_width, int p_height )
	{
		@Nullable
		Bitmap bitmap = m_cache.get( p_clusterSize );

		// Integer cluster-size keys never match the String keys. A cached bitmap is reused only if
		// its size matches the request; otherwise it is redrawn and replaces the old entry.
		if( bitmap == null || bitmap.getWidth() != p_width || bitmap.getHeight() != p_height )
		{
			bitmap = Bitmap.createBitmap( p_width, p_height, Bitmap.Config.ARGB_8888 );
			Canvas canvas = new Canvas( bitmap );
			CameraClusterIconView cameraClusterIconView = new CameraClusterIconView( p_context, p_clusterSize, p_width, p_height );
			cameraClusterIconView.draw( canvas );
			m_cache.put( p_clusterSize, bitmap );
		}

		return BitmapDescriptorFactory.fromBitmap( bitmap );
	}

	public BitmapDescriptor getSignIconForRoadSign( @NotNull Context p_context, @NotNull RoadSign p_roadSign )
	{
		@Nullable
		Bitmap image = m_cache.get( String.format(Locale.US, "%b|%b|%.6f", p_roadSign.isActive(), p_roadSign.isImageSign(), p_roadSign.getPerpendicularRadiansOffset() ) );
		if( image == null )
		{
			image = IconFactory.makeRoadSignIconWithMatchStick( p_context, p_roadSign );
			m_cache.put( String.format(Locale.US, "%b|%b|%.6f", p_roadSign.isActive(), p_roadSign.isImageSign(), p_roadSign.getPerpendicularRadiansOffset()), image );
		}

		return BitmapDescriptorFactory.fromBitmap( image );
	}

	public BitmapDescriptor getRestAreaIconWithMatchStick( @NotNull Context p_context, @NotNull RestArea p_restArea )
	{
		@Nullable
		Bitmap image = m_cache.get( String.format(Locale.US, "%s|%.6f", p_restArea.getStatus(), p_restArea.getPerpendicularRadians() ) );
		if( image == null )
		{
			image = IconFactory.makeRestAreaIconWithMatchStick( p_context, p_restArea );
			m_cache.put( String.format(Locale.US, "%s|%.6f", p_restArea.getStatus(), p_restArea.getPerpendicularRadians() ), image );
		}

		return BitmapDescriptorFactory.fromBitmap( image );
	}
}
