/*
 * Shows a fetched icon in the header_icon view of a map album item fragment, and logs a warning
 * when that view is missing.
 */
package crc.carsapp.util.tasks;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import crc.apikit.CrcLogger;
import crc.carsapp.R;
import crc.carsapp.fragments.MapAlbumItemFragment;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Task to get presentation album item header icon
 */
public class GetPresentationAlbumItemHeaderIconAsyncTask extends GetIconImageAsyncTask
{
	private static final String LOG_TAG = "GetPresentationAlbumItemHeaderIconAsyncTask";
	/**
	 * Held strongly, unlike in the event album task, so the fragment stays reachable until the
	 * task finishes.
	 */
	@NotNull private final MapAlbumItemFragment m_fragment;

	public GetPresentationAlbumItemHeaderIconAsyncTask( @NotNull final Context context, @NotNull final MapAlbumItemFragment fragment )
	{
		super( context );
		m_fragment = fragment;
	}

	@Override
	protected void onPostExecute( @Nullable final Bitmap bitmap )
	{
		// Nothing is shown once the fragment has no view, or when no bitmap was produced.
		final View view = m_fragment.getView();
		if( view != null && bitmap != null )
		{
			final ImageView headerIcon = (ImageView) view.findViewById( R.id.header_icon );
			if( headerIcon != null )
			{
				headerIcon.setImageBitmap( bitmap );
			}
			else
			{
				CrcLogger.LOG_WARNING( LOG_TAG, "Fragment does not have a header icon view" );
			}
		}
	}
}
