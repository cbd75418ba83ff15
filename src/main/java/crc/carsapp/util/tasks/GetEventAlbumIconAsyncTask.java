/*
 * Uses the base GetIconImageAsyncTask to get an icon from the cache or the network, then shows it
 * in the header_icon view of an event album item fragment.
 */
package crc.carsapp.util.tasks;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import crc.carsapp.R;
import crc.carsapp.modules.eventReports.EventAlbumItemFragment;

import java.lang.ref.WeakReference;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Task to get event album icon
 */
public class GetEventAlbumIconAsyncTask extends GetIconImageAsyncTask
{
	@NotNull private final WeakReference<EventAlbumItemFragment> m_fragment;

	public GetEventAlbumIconAsyncTask( @NotNull final Context context, @NotNull final EventAlbumItemFragment fragment )
	{
		super( context );
		m_fragment = new WeakReference<>( fragment );
	}

	@Override
	protected void onPostExecute( @Nullable final Bitmap bitmap )
	{
		// The fragment is held weakly. If it has been collected, has no view, or no bitmap was
		// produced, nothing is shown.
		final EventAlbumItemFragment fragment = m_fragment.get();
		if( fragment != null )
		{
			final View view = fragment.getView();
			if( view != null && bitmap != null )
			{
				final ImageView headerIcon = (ImageView) view.findViewById( R.id.header_icon );
				headerIcon.setImageBitmap( bitmap );
			}
		}
	}
}
