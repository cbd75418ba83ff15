package crc.carsapp.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.recyclerview.widget.RecyclerView;

import org.jetbrains.annotations.NotNull;

/**
 * A RecyclerView that keeps the drags that start on it for itself, so that a horizontal film strip
 * inside an album page scrolls instead of the album's ViewPager changing page.
 */
public class ConsumeScrollRecyclerView extends RecyclerView {

    /**
     * Constructs a ConsumeScrollRecyclerView from a layout.
     * @param context the context for this view.
     * @param attrs the attribute set for this view.
     */
    public ConsumeScrollRecyclerView(@NotNull Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        // The parents clear this flag at the start of every gesture, so it is asked for again on
        // each ACTION_DOWN and then holds until the finger is lifted.
        if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        return super.onInterceptTouchEvent(e);
    }
}
