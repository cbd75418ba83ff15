/*
 * LinearLayout that consumes every touch reaching its own onTouchEvent by returning true, so such
 * touches do not fall through to its parent or to views beneath it.
 */
package crc.carsapp.modules.search;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import org.jetbrains.annotations.NotNull;

public class SearchViewLayout extends LinearLayout {

    public SearchViewLayout(Context context) {
        super(context);
    }

    public SearchViewLayout(Context context, AttributeSet attrs) {
        super(context,attrs);
    }

    public SearchViewLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onTouchEvent(@NotNull MotionEvent event) {
        return true;
    }
}
