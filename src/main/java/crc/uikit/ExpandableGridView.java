package crc.uikit;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

import org.jetbrains.annotations.NotNull;

/**
 * A GridView that, once expanded, is as tall as all its rows, so that it can sit inside a
 * scrolling parent (for example a list header) without scrolling itself.
 */
public class ExpandableGridView extends GridView
{
    private boolean m_expanded;

    public ExpandableGridView(@NotNull Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    /**
     * @param expanded true to show every row, false to measure as a plain GridView
     */
    public void setExpanded(boolean expanded)
    {
        m_expanded = expanded;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        if (m_expanded)
        {
            // The largest size a MeasureSpec can carry, with AT_MOST, makes GridView measure the
            // height of all its rows.
            int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
            super.onMeasure(widthMeasureSpec, expandSpec);
        }
        else
        {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
