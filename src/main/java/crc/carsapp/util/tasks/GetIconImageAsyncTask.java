/*
 * Base task that resolves an icon name to a Bitmap in the background and leaves onPostExecute to
 * subclasses. On a cache miss it downloads and decodes the image, then scales it by the display's
 * scaled density. It stores the scaled bitmap under the original name, so later lookups skip the
 * download.
 */
package crc.carsapp.util.tasks;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.DisplayMetrics;

import crc.apikit.CrcLogger;
import crc.apikit.NetworkingHelper;
import crc.carsapp.R;
import crc.carsapp.util.ImageCache;

import java.lang.ref.WeakReference;

import org.jetbrains.annotations.Nullable;

/**
 * Async task to get an image icon.
 */
public abstract class GetIconImageAsyncTask extends AsyncTask<String, Void, Bitmap>
{
	private static final String LOG_TAG = "GetIconImageAsyncTask";

	protected final WeakReference<Context> m_context;

	protected GetIconImageAsyncTask( final Context context )
	{
		m_context = new WeakReference<>( context );
	}

	@Nullable
	@Override
	protected Bitmap doInBackground( final String... params )
	{
		// Exactly one icon name is required; any other count throws.
		if( params.length != 1 )
		{
			throw new IllegalArgumentException( "One image name must be passed to execute GetIconImageAsyncTask" );
		}

		String iconName = params[ 0 ];
		Bitmap icon = null;
		if( iconName != null )
		{
			//Try to get the icon image from cache
			ImageCache imageCache = ImageCache.getSharedInstance();
			icon = imageCache.getImage( iconName );

			//If it is not in cache, download it from the service provider
			if( icon == null && !iconName.isEmpty() )
			{
				String requestUrlStr = null;
				// A name that starts with a slash is a path appended to the icon_base_path string
				// resource; any other name is used as a full URL.
				if( iconName.charAt( 0 ) == '/' )
				{
					Context context = m_context.get();
					if( context != null )
					{
						requestUrlStr = context.getString( R.string.icon_base_path ) + iconName;
					}
					else
					{
						CrcLogger.LOG_INFO( LOG_TAG, "Context has gone away, not going to complete the download." );
					}
				}
				else
				{
					//Entire url was provided, it is not just the name
					requestUrlStr = iconName;
				}

				if( requestUrlStr != null )
				{

					byte[] imageBytes = NetworkingHelper.byteGETRequest( requestUrlStr );
					if( imageBytes != null )
					{
						// decodeByteArray returns null for bytes it cannot decode; in that case
						// nothing is cached and null is returned.
						icon = BitmapFactory.decodeByteArray( imageBytes, 0, imageBytes.length );
					}
					else
					{
						CrcLogger.LOG_WARNING( LOG_TAG, "Unable to load icon image over network. Using default icon image" );
					}

					//Let's set the resource in the cache
					if( icon != null )
					{
						Context context = m_context.get();
						if( context != null )
						{
							DisplayMetrics metrics = context.getResources().getDisplayMetrics();
							// For example, a 24 by 24 image with a scaledDensity of 2.0 becomes 48
							// by 48. Cached images are already scaled, so a cache hit is returned
							// unchanged.
							Bitmap resizedBitmap = Bitmap.createScaledBitmap( icon, (int) ( icon.getWidth() * metrics.scaledDensity ), (int) ( icon.getHeight() * metrics.scaledDensity ), true );
							imageCache.setImage( iconName, resizedBitmap );
							icon = resizedBitmap;
						}
						else
						{
							// If the context has gone, the decoded bitmap is returned unscaled and
							// is not cached.
							CrcLogger.LOG_INFO( LOG_TAG, "Context has gone away, not going to complete the download." );
						}
					}
				}
			}
		}
		else
		{
			CrcLogger.LOG_INFO( LOG_TAG, "No image name found. Returning null" );
			return null;
		}

		return icon;
	}
}
