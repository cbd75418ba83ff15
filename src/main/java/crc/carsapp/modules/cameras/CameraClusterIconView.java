package crc.carsapp.modules.cameras;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import crc.carsapp.R;

import org.jetbrains.annotations.NotNull;

/**
 * A text view used as a camera cluster icon. It shows the count in bold black text over a
 * background drawable and lays itself out to width by height in its constructor.
 */
public class CameraClusterIconView extends TextView
{
    /**
     * Fixed font size (in sp) for the text in the cluster icon. Text
     * needs to be readable.
     */
    private static final int CLUSTER_ICON_FONT_SIZE = 12;

    /**
     * Vertical offset (in sp) from the center of the cluster icon to
     * draw the text.
     */
    private static final int CLUSTER_LABEL_OFFSET = 9;

    /**
     * Constructor.
     *
     * @param context User interface context.
     * @param count   The number of cameras in this cluster.
     * @param width   The cluster icon width.
     * @param height  The cluster icon height.
     */
    public CameraClusterIconView(@NotNull final Context context,
                                 final int count,
                                 final int width,
                                 final int height)
    {
        super(context);

        // Set the text of the icon,
        setText(Integer.toString(count));

        // Set the color of the text.
        setTextColor(Color.BLACK);

        // Set the size of the text.
        this.setTextSize(TypedValue.COMPLEX_UNIT_SP,
                CLUSTER_ICON_FONT_SIZE);

        // Set the style for the text.
        setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        // Only horizontal centring is set here; the vertical position comes from the top padding.
        // For example, with height 120 and scaledDensity 2.0, the padding is 60 - 18 = 42, so the
        // text starts 18 pixels above the centre.
        setGravity(Gravity.CENTER_HORIZONTAL);

        // Get the display metrics.
        final DisplayMetrics displayMetrics =
                context.getResources().getDisplayMetrics();

        // Determine the padding for the count
        // text offset from the center.
        final int verticalPadding = (height / 2) -
                (int) (CLUSTER_LABEL_OFFSET *
                        displayMetrics.scaledDensity);

        // Set the vertical padding.
        setPadding(0, verticalPadding, 0, 0);


        // Get the background drawable.
        final Drawable backgroundDrawable =
                ContextCompat.getDrawable(context,
                        R.drawable.camera_cluster_bkgd);

        // Set the background.
        if (Build.VERSION.SDK_INT >=
                Build.VERSION_CODES.JELLY_BEAN)
        {
            // setBackground exists only from API 16 (Jelly Bean); older versions need the
            // deprecated setBackgroundDrawable.
            setBackground(backgroundDrawable);
        }
        else
        {
            //noinspection deprecation
            setBackgroundDrawable(backgroundDrawable);
        }

        // Layout the new image.
        layout(0, 0, width, height);
    }
}
