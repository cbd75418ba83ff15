package crc.carsapp.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import crc.carsapp.models.mapLegend.MapLegendManager;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Overridden ScrollView intended to display the scrollable map legend at the top of the main map screen
 */
public class LegendScrollView extends HorizontalScrollView
        implements MapLegendManager.LegendManagerListener {
    /**
     * Implement this Interface if you need to be notified of scroll changes made to this view. This is done in
     * order to create proper offset projections for the map pins using the scroll information from this view.
     */
    public interface OnLegendScrollListener {
        /**
         * Called when the LegendScrollView finishes loading its content
         * @param legendScrollView the LegendScrollView that fired the event
         */
        void onLoad(@NotNull LegendScrollView legendScrollView);

        /**
         * Called when the user changes the points at which they are scrolling from their last location
         * @param legendScrollView the LegendScrollView that fired the event
         * @param x the new scroll x from the origin
         * @param y the new scroll y from the origin (should be 0 since we can't scroll vertically)
         */
        void onScroll(@NotNull LegendScrollView legendScrollView, int x, int y);

        /**
         * Called when the user completely stops scrolling at a point and then lifts their finger
         * @param legendScrollView the LegendScrollView that fired the event
         */
        void onScrollEnd(@NotNull LegendScrollView legendScrollView);
    }

    /**
     * Implement this Interface if you need to instantiate the child views of this scrollview
     */
    public interface LegendAdapter {
        /**
         * Get the number of children that will contained by this scroll view
         * @return the number of deterministic number of elements in a set
         */
        int getCount();

        /**
         * Get a view that will be added to our scrollview's subviews in its layout
         * @param index the index of the element in our list of elements
         * @return a View to be used in this scroll view's layout
         */
        View getView(int index);
    }

    /**
     * Listener notified of load, scroll and scroll end events
     */
    @Nullable
    private LegendScrollView.OnLegendScrollListener m_scrollListener;

    /**
     * Adapter used to generate this view's contents
     */
    @Nullable
    private LegendScrollView.LegendAdapter m_adapter;

    /**
     * View we use to contain our children
     */
    @NotNull
    private LinearLayout m_containerLayout;

    /**
     * Most current content offset
     */
    private int m_contentOffset;

    /**
     * Constructor
     * @param context possible context for this ScrollView
     */
    public LegendScrollView(@NotNull final Context context) {
        // Every constructor has to call onPostConstruct after super, because reloadChildren and
        // setVisibility use m_containerLayout with no null check.
        super(context);
        this.onPostConstruct(context);
    }

    /**
     * Constructor
     * @param context possible context for this ScrollView
     * @param attrs layout attributes for the ScrollView
     */
    public LegendScrollView(@NotNull final Context context, @NotNull final AttributeSet attrs) {
        super(context, attrs);
        this.onPostConstruct(context);
    }

    /**
     * Constructor
     * @param context possible context for this ScrollView
     * @param attrs layout attributes for the ScrollView
     * @param defStyle other possible styling information for our ScrollView
     */
    public LegendScrollView(@NotNull final Context context, @NotNull final AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.onPostConstruct(context);
    }

    /**
     * Assign some listener to receive events fired by this view
     * @param scrollListener stuff to hook onto our eventing
     */
    public void setScrollListener(@Nullable final LegendScrollView.OnLegendScrollListener scrollListener) {
        m_scrollListener = scrollListener;
    }

    /**
     * Assign an adapter to be used to provide the data for our child content views
     * @param adapter stuff to instantiate child views
     */
    public void setAdapter(@Nullable final LegendScrollView.LegendAdapter adapter) {
        m_adapter = adapter;

        // A null adapter leaves the legend empty and fires no onLoad.
        this.reloadChildren();
    }

    /**
     * Use the adapter to reload all of the children in this scroll view. This is needed in order to get accurate
     * positioning dimensions in the autolayout of the map legend
     */
    public void reloadChildren() {
        // Old children are always cleared first, so reloading repeatedly never stacks duplicate
        // items.
        m_containerLayout.removeAllViews();

        if (m_adapter != null) {
            int childCount = m_adapter.getCount();
            // One params instance is shared by every item. WRAP_CONTENT lets each item keep its
            // own width, and MATCH_PARENT fills the strip's height.
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);

            for (int i = 0; i < childCount; i++) {
                View legendItemView = m_adapter.getView(i);
                m_containerLayout.addView(legendItemView, params);
            }

            if (m_scrollListener != null) {
                // This onLoad fires before the next layout pass, so getContentWidth may still
                // report the old width here. The global layout listener gives the first
                // post-layout onLoad.
                m_scrollListener.onLoad(this);
            }
        }
    }

    /**
     * Get the width of the map legend's total content
     * @return the total scrollable width of the map legend
     */
    public int getContentWidth() {
        // This is only valid after a layout pass, and it stays 0 until the container has been laid
        // out once.
        return m_containerLayout.getWidth();
    }

    /**
     * Get the offset based on the inner contentView's offset
     * @return an integer representing the content's position
     */
    public int getContentOffset() {
        return m_contentOffset;
    }

    @Override
    public void onLegendManagerChangeDisplayedGroups(@NotNull MapLegendManager legendManager) {
        this.reloadChildren();
    }

    @Override
    protected void onScrollChanged(int x, int y, int oldX, int oldY) {
        super.onScrollChanged(x, y, oldX, oldY);
        // Only x is kept, because the legend scrolls horizontally.
        m_contentOffset = x;

        if (m_scrollListener != null) {
            m_scrollListener.onScroll(this, x, y);
        }
    }

    @Override
    public boolean onTouchEvent(@NotNull MotionEvent ev) {
        if (m_scrollListener != null) {
            int action = ev.getAction();

            // Only ACTION_UP counts, so a cancelled gesture fires no onScrollEnd. A fling keeps
            // scrolling after the lift, so onScroll calls can still follow onScrollEnd.
            if (action == MotionEvent.ACTION_UP) {
                m_scrollListener.onScrollEnd(this);
            }
        }

        // The listener is told first, but super must still get the event or the view would stop
        // scrolling.
        return super.onTouchEvent(ev);
    }

    @Override
    public void setVisibility(int visibility) {
        //  If we're making this view invisible, we NEED to also free any additional memory it's using, so remove the
        //  subviews if this will make the view invisible
        int originalVisibility = getVisibility();
        // originalVisibility has to be read before this call, or the change check below would
        // never see a difference.
        super.setVisibility(visibility);

        // Going from INVISIBLE to GONE also counts as a change and clears again. Becoming VISIBLE
        // rebuilds from the adapter and fires onLoad.
        if (originalVisibility != visibility) {
            if (visibility == View.VISIBLE) {
                this.reloadChildren();
            }
            else {
                m_containerLayout.removeAllViews();
            }
        }
    }

    /**
     * Common constructor for this object
     * @param context context we should use
     */
    private void onPostConstruct(@NotNull final Context context) {
        m_containerLayout = new LinearLayout(context);
        m_containerLayout.setOrientation(LinearLayout.HORIZONTAL);
        // The listener stays registered until a scroll listener exists at a layout pass. It then
        // fires onLoad once and detaches itself, so later layouts send no onLoad from here.
        m_containerLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            // NewApi is suppressed because the SDK check below only calls the newer method on API
            // 16 and up.
            @SuppressLint("NewApi")
            @Override
            public void onGlobalLayout() {
                if (m_scrollListener != null) {
                    m_scrollListener.onLoad(LegendScrollView.this);

                    //  Remove this GlobalLayoutListener since we only care about the first time content is loaded -
                    //  so only load it once!
                    ViewTreeObserver observer = m_containerLayout.getViewTreeObserver();

                    // removeOnGlobalLayoutListener exists only from API 16; older devices need the
                    // deprecated name.
                    if (Build.VERSION.SDK_INT >= 16) {
                        observer.removeOnGlobalLayoutListener(this);
                    }
                    else {
                        observer.removeGlobalOnLayoutListener(this);
                    }
                }
            }
        });

        //  Add our subviews
        addView(m_containerLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }
}
