/*
 * Sets a fixed visibility on a view when an animation ends and ignores start and repeat events. A
 * view Animation changes only how the view is drawn, so the final state has to be applied
 * directly.
 */
package crc.uikit;

import android.view.View;
import android.view.animation.Animation;

import org.jetbrains.annotations.NotNull;

public class ChangeVisibilityOnCompleteAnimationListener implements
        Animation.AnimationListener
{
    @NotNull
    private final View m_view;

    /**
     * A View visibility constant such as VISIBLE, INVISIBLE or GONE, applied unchanged when the
     * animation ends.
     */
    private final int m_onCompleteVisibility;

    public ChangeVisibilityOnCompleteAnimationListener(@NotNull View view,
            int onCompleteVisibility)
    {
        m_view = view;
        m_onCompleteVisibility = onCompleteVisibility;
    }

    @Override
    public void onAnimationStart(Animation animation)
    {
    }

    @Override
    public void onAnimationEnd(Animation animation)
    {
        m_view.setVisibility(m_onCompleteVisibility);
    }

    @Override
    public void onAnimationRepeat(Animation animation)
    {
    }
}
