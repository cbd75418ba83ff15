package crc.carsapp.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import org.jetbrains.annotations.NotNull;

/**
 * A type of ImageView that preserves the aspect ratio of its underlying ImageDrawable.
 *
 */
public class AspectRatioImageView extends ImageView {

    /**
     * Constructs an AspectRatioImageView given a context.
     * @param context the context for this AspectRatioImageView.
     */
    public AspectRatioImageView(@NotNull Context context) {
        super(context);
    }

    /**
     * Constructs an AspectRatioImageView given a context and an attribute set.
     * @param context the context for this AspectRatioImageView.
     * @param attrs the attribute set for this AspectRatioImageView.
     */
    public AspectRatioImageView(@NotNull Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Constructs an AspectRatioImageView given a context and an attribute set.
     * @param context the context for this AspectRatioImageView.
     * @param attrs the attribute set for this AspectRatioImageView.
     * @param defaultStyle the default style for this AspectRatioImageView.
     */
    public AspectRatioImageView(@NotNull Context context, AttributeSet attrs, int defaultStyle) {
        super(context, attrs, defaultStyle);
    }

    /**
     * Override called when the component needs to be measured.
     * @param widthMeasureSpec is the mask/flags for the width measurement.
     * @param heightMeasureSpec is the mask/flags for the height measurement.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Only the height spec is used. Whenever the drawable has a usable height, the width spec
        // is ignored.
        Drawable d = getDrawable();

        if(d != null){
            // Width follows from the measured height and the drawable's aspect ratio
            int height = MeasureSpec.getSize(heightMeasureSpec);
            int width;

            int intrinsicHeight = d.getIntrinsicHeight();

            // Drawables without an intrinsic size report -1, and 0 would divide by zero, so both
            // fall back to normal measuring.
            if (intrinsicHeight > 0) {
                // Multiplies before dividing to keep integer precision: a height of 300 with a
                // 640x480 drawable gives 300*640/480 = 400.
                width = height * d.getIntrinsicWidth() / intrinsicHeight;
                setMeasuredDimension(width, height);
            } else {
                super.onMeasure(widthMeasureSpec,heightMeasureSpec);
            }
        }
        else{
            super.onMeasure(widthMeasureSpec,heightMeasureSpec);
        }
    }
}
