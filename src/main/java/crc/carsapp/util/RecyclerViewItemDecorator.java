package crc.carsapp.util;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.jetbrains.annotations.NotNull;

/**
 * Puts a gap between the items of a horizontal RecyclerView (film strip).
 */
public class RecyclerViewItemDecorator extends RecyclerView.ItemDecoration {

    /**
     * The gap in dp.
     */
    private final int m_spacing;

    /**
     * @param spacing the gap between two items, in dp
     */
    public RecyclerViewItemDecorator(int spacing) {
        m_spacing = spacing;
    }

    @Override
    public void getItemOffsets(@NotNull Rect outRect, @NotNull View view, @NotNull RecyclerView parent, @NotNull RecyclerView.State state) {
        // The first item keeps the start edge; every later one is moved away from the one before.
        // For example, 2 dp at density 1.5 gives 3 px.
        if (parent.getChildAdapterPosition(view) > 0) {
            outRect.left = (int) Math.ceil(m_spacing * view.getResources().getDisplayMetrics().density);
        }
    }
}
