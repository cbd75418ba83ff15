/*
 * Shows an icon from GetIconImageAsyncTask in an ImageView that is held weakly, so a discarded
 * view is not kept alive.
 */
package crc.carsapp.util.tasks;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Task to retrieve an event icon image
 */
public class GetEventIconImageAsyncTask extends GetIconImageAsyncTask
{
	@NotNull private final WeakReference<ImageView> m_imageView;

	public GetEventIconImageAsyncTask( @NotNull final Context context, @NotNull final ImageView imageView )
	{
		super( context );
		m_imageView = new WeakReference<ImageView>( imageView );
	}

	@Override
	protected void onPostExecute( @Nullable final Bitmap icon )
	{
		// A null icon, from a missing name or a failed download, leaves the view's current image
		// in place.
		if( icon != null )
		{
			ImageView imageView = m_imageView.get();
			if( imageView != null )
			{
				imageView.setImageBitmap( icon );
			}
		}
	}
}
