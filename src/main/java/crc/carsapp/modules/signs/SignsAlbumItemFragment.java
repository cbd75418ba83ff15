/*
 * Shows one road sign as a page of the signs album: its name, an icon chosen by sign type, and
 * either an image loaded from a URI or text from the sign's display pages. Text signs cycle
 * through their pages. A java.util.Timer fires on a background thread, and each tick posts
 * cycleMessage back to the handler's thread, which advances m_currentMessageIndex and rewrites the
 * text view. From onCreate the timer starts only for the activity's current page; otherwise it is
 * started and stopped through the cycling-content interface methods.
 */
package crc.carsapp.modules.signs;

import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import crc.apikit.CrcLogger;
import crc.carsapp.R;
import crc.carsapp.fragments.AlbumItemFragment;
import crc.carsapp.fragments.AlbumItemFragmentWithCyclingContent;
import crc.carsapp.modules.signs.models.RoadSign;
import crc.carsapp.modules.signs.models.json.TGRoadSignDisplayPage;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An instance of <code>SignsAlbumItemFragment</code> represents an item in
 * the Signs Album.  An AlbumItemFragment that displays Road Signs.
 */
public class SignsAlbumItemFragment extends AlbumItemFragment implements AlbumItemFragmentWithCyclingContent {

	private static final String LOG_TAG = "SignsAlbumItemFragment";

	/**
	 * Bundle key for the parcelable RoadSign passed from newInstance to onCreate.
	 */
	private static final String SIGNS_ALBUM_ITEM_FRAGMENT_SIGN_KEY = "sign";

	private @NotNull RoadSign m_roadSign;
	/**
	 * Index of the page shown as text; it starts at 0, matching the first page shown in
	 * onCreateView.
	 */
	private int m_currentMessageIndex;
	/**
	 * Null while no cycling runs; non-null means a timer is scheduled.
	 */
	private @Nullable Timer m_cycleMessageTimer = null;

	/**
	 * Create an instance of SignsAlbumItemFragment.
	 *
	 * @param roadSign The RoadSign that will be encapsulated in this
	 *                 AlbumItemFragment.
	 * @return A new Signs AlbumItemFragment instance.
	 */
	public static Fragment newInstance(@NotNull RoadSign roadSign) {
		SignsAlbumItemFragment fragment = new SignsAlbumItemFragment();
		// Retaining the instance keeps m_roadSign and the timer field across configuration changes
		// instead of recreating the fragment.
		fragment.setRetainInstance(true);

		Bundle arguments = new Bundle(1);
		arguments.putParcelable(SIGNS_ALBUM_ITEM_FRAGMENT_SIGN_KEY, roadSign);
		fragment.setArguments(arguments);

		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        RoadSign roadSign = (RoadSign)getArguments().getParcelable(SIGNS_ALBUM_ITEM_FRAGMENT_SIGN_KEY);
        // A missing argument falls back to an empty RoadSign so the view code never sees a null
        // sign.
        if (roadSign == null) {
            CrcLogger.LOG_WARNING(LOG_TAG, "Null RoadSign instance passed in to our fragment!");
            roadSign = new RoadSign();
        }

        m_roadSign = roadSign;

        SignsAlbumActivity activity = (SignsAlbumActivity)getActivity();
        // Only the page currently shown starts cycling here, and image signs are excluded because
        // their text view is hidden.
        if ((this == activity.getCurrentItemFragment()) && !m_roadSign.isImageSign()) {
            // Start the cycling timer
            startCycleTimer();
        }
	}

	@Override
	public View onCreateView(@NotNull LayoutInflater inflater, @Nullable ViewGroup container,
	      @Nullable Bundle savedInstanceState) {
		// The view for this fragment
		View fragmentView = inflater.inflate(R.layout.signs_album_item, container, false);

		// Set the title for the sign
		TextView titleView = fragmentView.findViewById(R.id.album_view_title);
		titleView.setText(m_roadSign.getName());

		// Set the header icon
        ImageView headerIconView = fragmentView.findViewById(R.id.header_icon);
        // Travel-time image signs get their own header icon; all other signs use the generic
        // active-sign icon.
        int headerIconResource = m_roadSign.isTravelTimeImageSign()
                ? R.drawable.sign_active_travel_time
                : R.drawable.sign_active;
        headerIconView.setImageResource(headerIconResource);

        // Get the pages for this sign and show the first one
		List<TGRoadSignDisplayPage> signPages = m_roadSign.getPages();
		// A sign with no pages shows only its title and icon, and both content views stay as
		// inflated.
		if (!signPages.isEmpty()) {
		    TGRoadSignDisplayPage page = signPages.get(0);
		    if (m_roadSign.isImageSign()) {
		        String text = getTextForPage(page);

                ImageView imageSignView = fragmentView.findViewById(R.id.sign_image);
                // For image signs, the first page's text, joined and space-collapsed, is used as
                // the image URI.
                Uri imageUri = Uri.parse(text);
                // With disk caching off, each view creation loads the image again; the placeholder
                // shows while loading and the error drawable on failure.
                Glide.with(this)
                        .load(imageUri)
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .placeholder(R.drawable.image_loading)
                        .error(R.drawable.image_unavailable)
                        .into(imageSignView);

                // Get rid of the text sign message - unused
                TextView signMessageView = fragmentView.findViewById(R.id.sign_text);
                signMessageView.setVisibility(View.GONE);

            } else {
                String text = getTextForPage(page);
                TextView signMessageView = fragmentView.findViewById(R.id.sign_text);
                signMessageView.setText(text);
                // The monospace font is loaded from assets through the container's context, so
                // with no container the default font is kept.
                if (container != null) {
                    signMessageView.setTypeface(Typeface.createFromAsset(container.getContext().getAssets(),
                            "Courier_Prime.ttf"));
                }

                // Get rid of the image sign - unused
                ImageView imageSignView = fragmentView.findViewById(R.id.sign_image);
                imageSignView.setVisibility(View.GONE);
            }
        }

		return fragmentView;
	}

    @Override
    public void startCycleTimer() {
        // Calling this again while a timer exists does nothing, so repeated calls do not stack
        // timers.
        if (m_cycleMessageTimer == null) {
            int intervalMs = getResources().getInteger(R.integer.signs_message_cycle_interval);
            // The Handler binds to the calling thread's looper; timer ticks post back to it so the
            // views are touched only on that thread.
            Handler handler = new Handler();
            m_cycleMessageTimer = new Timer();
            // The first tick waits a full interval, like each later one, so page 0 stays up for
            // one interval before page 1 appears.
            m_cycleMessageTimer.schedule(new CycleMessageTimerTask(handler), intervalMs, intervalMs);
        }
    }

    @Override
    public void stopCycleTimer() {
        if (m_cycleMessageTimer != null) {
            // A cancelled Timer cannot be scheduled again, so the field is cleared and
            // startCycleTimer creates a new one.
            m_cycleMessageTimer.cancel();
            m_cycleMessageTimer = null;
        }
    }

    private void cycleMessage() {
        List<TGRoadSignDisplayPage> pages = m_roadSign.getPages();
        int pagesCount = pages.size();

        // With 3 pages the index goes 0, 1, 2, 0; with no pages it resets to 0 and nothing is
        // shown.
        m_currentMessageIndex++;
        if (m_currentMessageIndex >= pagesCount) {
            m_currentMessageIndex = 0;
        }

        if (pagesCount > 0) {
            TGRoadSignDisplayPage page = pages.get(m_currentMessageIndex);
            String pageText = getTextForPage(page);
            // A tick can arrive after the view is destroyed; the index still advances but nothing
            // is drawn.
            View fragmentView = getView();
            if (fragmentView != null) {
                TextView textView = fragmentView.findViewById(R.id.sign_text);
                if (textView != null) {
                    textView.setText(pageText);
                }
            }
        }
    }

    private @NotNull String getTextForPage(@NotNull TGRoadSignDisplayPage page) {
        List<String> pageLines = page.getLines();
        String text = TextUtils.join("\n", pageLines);
        // Only runs of spaces collapse, not newlines: lines "  A  B" and "C " join to "  A  B\nC
        // ", trim to "A  B\nC", and become "A B\nC".
        text = text.trim().replaceAll(" +", " ");
        return text;
    }

	private class CycleMessageTimerTask extends TimerTask {
	    private final @NotNull Handler m_handler;

	    private CycleMessageTimerTask(@NotNull Handler handler) {
	        m_handler = handler;
        }

	    @Override
	    public void run() {
	        // TimerTask.run executes on the timer's own thread, so the work is posted to the
	        // handler rather than done here.
	        m_handler.post(new Runnable() {
                @Override
                public void run() {
                    cycleMessage();
                }
            });
        }
    }
}
