package crc.carsapp.modules.floodgates;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import crc.apikit.CrcLogger;
import crc.carsapp.R;
import crc.carsapp.modules.floodgates.models.TickerTapeItem;
import crc.uikit.DialogMessageData;
import crc.uikit.UserMessageDialogFragment;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Horizontal scroll view that continuously scrolls the titles of its ticker items.
 */
public class Tickertape extends HorizontalScrollView {

    private static final String LOG_TAG = "Tickertape";

    //  Speed of scrolling
    private static final double SPEED = 2;

    //    We put items we want to view on this tickertape into a linear layout
    private LinearLayout m_tickertape;

    //  Other display properties
    private float m_screenWidth;
    private int m_scrollPos;
    private int m_scrollMax;
    private boolean m_tickerIsActive = false;

    //  Each element is one tickertape item in the list
    private final ArrayList<View> m_itemsList = new ArrayList<>();

    //  The real data we received for ticker elements
    private List<? extends TickerTapeItem> m_items = new ArrayList<>(0);
    private FragmentManager m_supportFragmentManager;

    public Tickertape(Context context) {
        super(context);
        init(context);
    }

    public Tickertape (Context context, AttributeSet attrs) {
        super (context, attrs);
        init(context);
    }

    private void init(@NotNull final Context context ) {
        //  initialize our layout and store the screen width.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT );
        setLayoutParams(params);

        //  Create our container that we put our text items
        m_tickertape = new LinearLayout(context);
        params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        m_tickertape.setLayoutParams(params);
        addView(m_tickertape);
        this.setHorizontalScrollBarEnabled(false);

        //  get the screen width so we can setup padding around the ends
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // This is the screen width in pixels. The value
        // is used as left padding and as the fallback scroll distance.
        m_screenWidth = metrics.widthPixels;
    }

    public void setFragmentManager(@NotNull FragmentManager supportFragmentManager) {
        m_supportFragmentManager = supportFragmentManager;
    }

    private void addItemsToTicker(@NotNull Context context) {
        //  Tell the ticker to add padding on the left
        addTickerPadding(context);

        // With no items, a single "No Messages" cell without a button is shown. Either way,
        // padding is added on both ends, so m_itemsList never ends up empty after this.
        if (m_items.size() > 0) {
            //  For each element we add the text strings
            for (int i = 0; i < m_items.size(); ++i) {
                // Index i is captured by the click listener and looks up m_items later. That is
                // why setItems replaces the views and m_items together.
                addTickerItem(i, m_items.get(i).getTitle(), true, context);
            }
        } else {
            addTickerItem(0, "No Messages", false, context);
        }

        //  Tell the ticker the add padding on the right
        addTickerPadding(context);
    }

    private void addTickerItem(final int position, @NotNull String title, Boolean showButton, @NotNull final Context context) {
        //  Inflate our cell view and fill in the title with what is passed in
        final View cellView = inflate(context, R.layout.tickertape_item, null);
        TextView floodgateTitle = cellView.findViewById(R.id.tickertape_title);
        floodgateTitle.setText(title);
        final ImageButton tickerButton = cellView.findViewById(R.id.tickertape_message_button);
        if (showButton) {
            tickerButton.setVisibility(View.VISIBLE);
            tickerButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    CrcLogger.LOG_INFO(LOG_TAG, "User clicked on ticker item " + position);
                    // Without a fragment manager, a click only logs, and no dialog is shown.
                    if (m_supportFragmentManager != null) {
                        DialogMessageData data = new DialogMessageData();
                        data.setTitle(m_items.get(position).getTitle());
                        data.setDetailMessage(m_items.get(position).getMessage());
                        UserMessageDialogFragment.newInstance(data).show(m_supportFragmentManager, "UserMessageDialogFragment");
                    } else {
                        CrcLogger.LOG_ERROR(LOG_TAG, "No support fragment manager set. Cannot display ticker details!");
                    }
                }
            });
        } else {
            tickerButton.setVisibility(View.GONE);
        }

        //  Now that is configured, add it to our ticker
        m_tickertape.addView(cellView);
        // m_itemsList mirrors the child order of m_tickertape. moveScrollView rotates both
        // together, so index 0 is always the leftmost child.
        m_itemsList.add(cellView);
    }

    private void addTickerPadding(@NotNull final Context context) {
        //  Add screen wide padding at the current end of our list for cosmetic
        //  reasons (only)
        FrameLayout.LayoutParams params =
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT);
        TextView title = new TextView(context);
        title.setLayoutParams(params);
        title.setPadding((int)m_screenWidth, 0, 0, 0);
        m_tickertape.addView(title);
        m_itemsList.add(title);
    }

    private void setScrollMaxAmount() {
        // getWidth() is 0 until the view has been laid out.
        m_scrollMax = m_itemsList.get(0).getWidth();
    }

    //  The main interface to use in the ticker to start it going.
    public void startAutoScrolling() {
        m_tickerIsActive = true;
        setScrollMaxAmount();
        // Before the first layout, the first child's width is 0. The screen-width value stands in,
        // so a scroll step can complete.
        if (m_scrollMax == 0)
            m_scrollMax = (int) m_screenWidth;
        autoScroll();
    }

    //  Stop the ticker which stopds the handler from retriggering
    public void stopAutoScrolling() {
        m_tickerIsActive = false;
        // Removing queued callbacks drops the pending tick. Clearing m_tickerIsActive stops a tick
        // that is already running from posting again.
        if (m_handler != null) {
            m_handler.removeCallbacksAndMessages(null);
        }
        m_handler = null;
    }

    //  Our handler and state
    private Handler m_handler;

    //  Method to perform the autoscroll
    private void autoScroll() {
        if (m_tickerIsActive) {
            //  Create our runnable and hook it to the main task
            //  handler messaging loop to scroll the view.
            m_handler = new Handler();
            final Runnable r = new Runnable() {
                public void run() {
                    //  Move the vie port of the scroll view
                    moveScrollView();
                    //  re-register to schedule after our delay.
                    if (m_tickerIsActive) {
                        // At 2 px every 30 ms, the tape moves about 67 px per second.
                        m_handler.postDelayed(this, 30);
                    }
                }
            };

            m_handler.postDelayed(r, 30);
        }
    }

    //  Move the viewport over the scrolllable content we added.
    public void moveScrollView(){
        //  Keep track of our position that we apply to the view
        m_scrollPos = (int) (m_scrollPos + SPEED);
        // Once the first child has scrolled fully out of view, it moves to the end and the
        // position resets to 0. The next child now starts at x = 0, so the visible content does
        // not jump.
        if (m_scrollPos >= m_scrollMax) {
            CrcLogger.LOG_ERROR(LOG_TAG, "Removing item at position 0");
            // A view can have only one parent, so it is removed before being re-added. The
            // add-then-remove on the list keeps it in step with the layout.
            m_tickertape.removeView(m_itemsList.get(0));
            m_tickertape.addView(m_itemsList.get(0));
            m_itemsList.add(m_itemsList.get(0));
            m_itemsList.remove(0);
            setScrollMaxAmount();
            m_scrollPos = 0;
        }
        scrollTo(m_scrollPos, 0);
    }

    //  Function to set the displayable items in the ticker tape
    public void setItems(@NotNull List<? extends TickerTapeItem> items, @NotNull Context context) {

        //  stop anything that is currently zooming though and pausing
        stopAutoScrolling();

        //  remove any existing views from the ticker first
        m_tickertape.removeAllViews();
        m_itemsList.clear();

        m_items = items;
        addItemsToTicker(context);

        //  now kickoff the scrolling with the ticker items properly inserted
        startAutoScrolling();
    }
}
