// Stand-in for android-gif-drawable's GifImageView (its decoder is a native library the JVM can't load): an
// ImageView that shows a GifDrawable.
package pl.droidsonroids.gif;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class GifImageView extends ImageView
{
	public GifImageView( Context p_context )
	{
		super( p_context );
	}

	public GifImageView( Context p_context, AttributeSet p_attributes )
	{
		super( p_context, p_attributes );
	}
}
