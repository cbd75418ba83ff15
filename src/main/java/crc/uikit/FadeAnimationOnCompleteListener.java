/*
 * Applies the final alpha directly when an animation ends and ignores start and repeat events. A
 * view Animation changes only how the view is drawn, not its alpha property, so without this the
 * view would return to its earlier look.
 */
package crc.uikit;

import android.view.View;
import android.view.animation.Animation;

import org.jetbrains.annotations.NotNull;

/*
 * Sets the alpha of a view to a faded or fully opaque value once an animation ends.
 */
public class FadeAnimationOnCompleteListener implements Animation.AnimationListener
{
    @NotNull
    private final View m_view;
    private final boolean m_shouldSetFaded;

    /**
     * An alpha of 0.2 leaves the view dim but still visible; 1 is fully opaque.
     */
    private static final float FADED_ALPHA = .20f;
    private static final float NOT_FADED_ALPHA = 1f;

    public FadeAnimationOnCompleteListener(@NotNull View view, boolean shouldSetFaded)
    {
        m_view = view;
        m_shouldSetFaded = shouldSetFaded;
    }

    @Override
    public void onAnimationStart(Animation animation)
    {

    }

    @Override
    public void onAnimationEnd(Animation animation)
    {
        m_view.setAlpha(m_shouldSetFaded ? FADED_ALPHA : NOT_FADED_ALPHA);
    }

    @Override
    public void onAnimationRepeat(Animation animation)
    {

    }

}
