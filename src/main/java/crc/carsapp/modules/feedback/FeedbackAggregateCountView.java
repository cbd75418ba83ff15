/*
 * Draws an integer count as a small text badge and caches it as a PNG under the app's cache
 * directory, returning the file's absolute path. pathForIconWithInteger is the entry point: it
 * asks getImageCacheDirectory for the folder and, only when the file is missing, builds a private
 * view instance, measures and lays it out by hand, draws it into a bitmap and writes that as PNG.
 * A static flag makes the first directory lookup in a process delete the whole folder, so files
 * left by an earlier process are redrawn before reuse.
 */
package crc.carsapp.modules.feedback;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import crc.apikit.CrcLogger;
import crc.carsapp.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

//--------------------------------------------------------------------------------------------------------------------------------------------

public class FeedbackAggregateCountView extends TextView
{
    private static final String LOG_TAG = "FeedbackAggregateCountView";
    /**
     * Padding in scaled pixels; the constructor multiplies these by scaledDensity before applying
     * them.
     */
    private static final int TOP_BOTTOM_PADDING = 1;
    private static final int LEFT_RIGHT_PADDING = 5;
    /**
     * setTextSize with a bare number treats it as scaled pixels.
     */
    private static final int FONT_SIZE = 18;

    /**
     * Static and mutable: the first call to getImageCacheDirectory clears it, so the folder is
     * deleted at most once per class load.
     */
    private static boolean SHOULD_CLEAR_CACHE = true;

    //----------------------------------------------------------------------------------------------------------------------------------------

    public static String pathForIconWithInteger( @Nullable final Context context, final int integer )
    {
        // A null context yields an empty string instead of a path, so callers must treat an empty
        // result as no icon.
        if ( context == null )
        {
            CrcLogger.LOG_WARNING( LOG_TAG, "Context is null. Cannot determine path for icon. Returning empty string" );
            return "";
        }

        // The file name is just the integer, e.g. 42 becomes feedbackAggregateIcons/42.png and -3
        // becomes -3.png; Locale.US keeps the digits ASCII whatever the device locale.
        final String filePath =
                getImageCacheDirectory( context ) + File.separator + String.format( Locale.US, "%d.png", integer );

        File outputFile = new File( filePath );
        // An existing file is reused without redrawing, so the integer alone is the cache key.
        if ( !outputFile.exists( ) )
        {
            FeedbackAggregateCountView currentImage = new FeedbackAggregateCountView( context, integer );

            // Force the view to render to a bitmap (there is definitely a more elegant way to do this, but this hack works)
            int height = ViewGroup.LayoutParams.WRAP_CONTENT;
            int width = ViewGroup.LayoutParams.WRAP_CONTENT;
            // The view is never attached to a window, so it has to be measured and laid out by
            // hand before draw has a size; the measured width and height then size the bitmap.
            currentImage.measure( width, height );
            width = currentImage.getMeasuredWidth( );
            height = currentImage.getMeasuredHeight( );
            currentImage.layout( 0, 0, width, height );

            // ARGB_8888 keeps an alpha channel, so transparent parts of the background carry into
            // the PNG.
            final Bitmap imageAsBitmap = Bitmap.createBitmap( width, height, Bitmap.Config.ARGB_8888 );
            currentImage.draw( new Canvas( imageAsBitmap ) );

            FileOutputStream outputStream = null;
            try
            {
                outputStream = new FileOutputStream( outputFile );
                int quality = 100;
                // PNG is lossless, so compress ignores the quality value.
                imageAsBitmap.compress( Bitmap.CompressFormat.PNG, quality, outputStream );
            }
            catch ( FileNotFoundException fileNotFoundEx )
            {
                // When the file cannot be opened the error is only logged, and the path below is
                // still returned.
                CrcLogger.LOG_ERROR( LOG_TAG, "Error saving icon image\n" + fileNotFoundEx );
            }
            finally
            {
                // Runs whether or not compress ran; an error on close is logged and not rethrown.
                if ( outputStream != null )
                {
                    try
                    {
                        outputStream.close( );
                    }
                    catch ( IOException ioEx )
                    {
                        CrcLogger.LOG_ERROR( LOG_TAG, "Error closing outputStream\n" + ioEx );
                    }
                }
            }
        }

        return outputFile.getAbsolutePath( );
    }

    //----------------------------------------------------------------------------------------------------------------------------------------

    @NotNull
    private static File getImageCacheDirectory( @NotNull final Context context )
    {
        File directory = new File( context.getCacheDir() + File.separator + "feedbackAggregateIcons" );

        if ( SHOULD_CLEAR_CACHE )
        {
            SHOULD_CLEAR_CACHE = false;
            deleteFileOrDirectory( directory );
        }

        if ( !directory.exists( ) )
        {
            // Failing to create a missing folder throws, and the exception passes up through
            // pathForIconWithInteger to its caller.
            if ( !directory.mkdirs( ) )
            {
                throw new IllegalStateException( "Can not create caches directory" );
            }
        }

        return directory;
    }

    /**
     * Deletes depth-first, children before parent, because File.delete cannot remove a non-empty
     * directory; it stops at the first failure and returns false. A missing path is not a
     * directory, so only delete is tried, and it returns false.
     */
    private static boolean deleteFileOrDirectory( @NotNull final File file )
    {
        if ( file.isDirectory( ) )
        {
            String[] children = file.list( );
            for ( String child : children )
            {
                boolean success = deleteFileOrDirectory( new File( file, child ) );
                if ( !success )
                {
                    return false;
                }
            }
        }
        return file.delete( );
    }

    //----------------------------------------------------------------------------------------------------------------------------------------

    @SuppressLint( "NewApi" )
    private FeedbackAggregateCountView( @NotNull final Context context, final int count )
    {
        super( context );

        // Private, so instances are created only as renderers inside pathForIconWithInteger.
        setText( String.format( Locale.US, "%d", count ) );
        setTextColor( Color.BLACK );
        setTextSize( FONT_SIZE );
        setTypeface( Typeface.defaultFromStyle( Typeface.NORMAL ) );
        setGravity( Gravity.CENTER_HORIZONTAL );

        final int topBottom;
        final int leftRight;
        // scaledDensity includes the user's font scale; at 1.5 the int casts give 1 px top and
        // bottom and 7 px left and right.
        final float scale = context.getResources( ).getDisplayMetrics( ).scaledDensity;
        topBottom = (int)( scale * TOP_BOTTOM_PADDING );
        leftRight = (int)( scale * LEFT_RIGHT_PADDING );
        setPadding( leftRight, topBottom, leftRight, topBottom );


        final Drawable background = ContextCompat.getDrawable( context, R.drawable.feedback_aggregate_bkgd );

        // setBackground was added in API 16; on older runtimes the call throws NoSuchMethodError
        // and the older setBackgroundDrawable is used, which is why the NewApi lint warning is
        // suppressed.
        try
        {
            setBackground( background );
        }
        catch ( final NoSuchMethodError ex )
        {
            setBackgroundDrawable( background );
        }

        setLayoutParams( new ViewGroup.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT ) );
    }
}
