/*
 * Draws the view's bitmap clipped to a rounded rectangle. The radius comes from the corner_radius
 * styled attribute in the two XML constructors, or from setCornerRadius. In onDraw an opaque
 * rounded rectangle is painted into an offscreen layer, then SRC_IN is set on the bitmap
 * drawable's own paint, so the normal image draw keeps only pixels inside that shape. Any other
 * drawable type, or a radius of zero or less, draws unchanged.
 */
package crc.uikit;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Xfermode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import org.jetbrains.annotations.NotNull;

public class RoundedImageView extends AppCompatImageView
{
    /**
     * Radius in pixels; it stays 0 when the attribute is absent or the one-argument constructor is
     * used, which turns rounding off.
     */
    private float mCornerRadius;

    public RoundedImageView(Context context)
    {
        super(context);
    }

    public RoundedImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.RoundedImageView);
        if (a != null)
        {
            // getDimension converts the attribute's units to pixels.
            mCornerRadius = a.getDimension(
                    R.styleable.RoundedImageView_corner_radius, 0.0f);
            a.recycle();
        }
    }

    public RoundedImageView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.RoundedImageView);
        if (a != null)
        {
            mCornerRadius = a.getDimension(
                    R.styleable.RoundedImageView_corner_radius, 0.0f);
            a.recycle();
        }
    }

    /**
     * No redraw is requested here, so the new radius shows on the view's next draw.
     */
    public void setCornerRadius(float radius){
        mCornerRadius = radius;
    }

    @Override
    @SuppressLint("DrawAllocation")
    protected void onDraw(@NotNull Canvas canvas)
    {
        Drawable drawable = getDrawable();

        if (drawable instanceof BitmapDrawable && mCornerRadius > 0.0f)
        {
            Paint paint = ((BitmapDrawable)drawable).getPaint();
            Rect bitmapBounds = drawable.getBounds();
            RectF myRect = new RectF(bitmapBounds);
            // The layer covers the image where the image matrix draws it.
            getImageMatrix().mapRect(myRect);
            // The separate layer makes SRC_IN compose against the mask alone, not against what is
            // already on the canvas; restoreToCount later blends the result back.
            int saveCount = canvas.saveLayer(myRect, null, Canvas.ALL_SAVE_FLAG);

            paint.setAntiAlias(true);
            canvas.drawARGB(0, 0, 0, 0);
            paint.setColor(Color.BLACK);
            // Only the mask's alpha matters to SRC_IN, so black stands for fully opaque.
            canvas.drawRoundRect(myRect, mCornerRadius,
                    mCornerRadius, paint);
            Xfermode oldMode = paint.getXfermode();
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

            super.onDraw(canvas);

            // The paint belongs to the drawable, so SRC_IN is removed again before it is used for
            // any later draw.
            paint.setXfermode(oldMode);
            canvas.restoreToCount(saveCount);
        }
        else
        {
            super.onDraw(canvas);
        }
    }
}
