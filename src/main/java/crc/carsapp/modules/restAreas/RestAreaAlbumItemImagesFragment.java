/*
 * Shows a rest area's camera images one at a time on an album page, swapping them on a timer.
 * onCreate reads the parcelled rest area, sorts its images by weight and builds one hidden
 * ImageView per image, each filled by Glide. setupDisplayContainer inflates the image layout,
 * moves those views into its container and starts the timer. A java.util.Timer fires on a
 * background thread, so CycleImageTimerTask posts each tick to a Handler made on the thread that
 * started the timer; cycleImage then advances m_currentImageIndex and shows only the view at that
 * index. Tapping an image toggles the header, status message and info panel, and the cycle button
 * starts or stops the timer.
 */
package crc.carsapp.modules.restAreas;

import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import crc.apikit.CrcLogger;
import crc.carsapp.R;
import crc.carsapp.fragments.AlbumItemFragmentWithCyclingContent;
import crc.carsapp.modules.restAreas.models.RestArea;
import crc.carsapp.modules.restAreas.models.RestAreaImage;
import crc.uikit.ChangeVisibilityOnCompleteAnimationListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Timer;
import java.util.TimerTask;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RestAreaAlbumItemImagesFragment extends RestAreaAlbumItemBaseFragment implements AlbumItemFragmentWithCyclingContent {

    // Constants
    private static final String LOG_TAG    = "RAAlbumItemImagesFragment";

    /**
     * Key under which newInstance stores the parcelled rest area and onCreate reads it back.
     */
    private static final String REST_AREA_ALBUM_ITEM_STATION_KEY = "restArea";

    // Layout Objects
    @Nullable
    private ArrayList<ImageView>    m_cameraImageViews; // list of all the image views

    // Local reference objects
    @Nullable
    private Timer                   m_cycleImageTimer;

    /**
     * Index into m_cameraImageViews of the image now shown; it wraps to 0 in cycleImage and is
     * clamped in setupImageViewContainer.
     */
    private int                     m_currentImageIndex;

    /**
     * setRetainInstance(true) keeps this instance, and so its image views, index and timer fields,
     * across configuration changes instead of rebuilding them.
     */
    public static RestAreaAlbumItemImagesFragment newInstance(@NotNull RestArea restArea) {

        RestAreaAlbumItemImagesFragment fragment = new RestAreaAlbumItemImagesFragment();
        fragment.setRetainInstance(true);
        Bundle args = new Bundle(1);
        args.putParcelable(REST_AREA_ALBUM_ITEM_STATION_KEY, restArea);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A missing argument is replaced by an empty RestArea, so m_restArea is non-null for every
        // later method.
        RestArea restArea = getArguments().getParcelable(REST_AREA_ALBUM_ITEM_STATION_KEY);
        if (restArea == null) {
            CrcLogger.LOG_WARNING(LOG_TAG, "Rest Area was null in onCreate()");
            restArea = new RestArea();
        }
        m_restArea = restArea;

        // If the base class's view field is still null here, createImageView cannot attach the new
        // views; setupImageViewContainer attaches them once the layout is inflated.
        loadCameraImages();
    }

    private void loadCameraImages() {

        ArrayList<RestAreaImage> images = m_restArea.getImages();

        // With no images m_cameraImageViews stays null, which getImageDownloadCount reports as
        // zero.
        if (images == null || images.size() == 0) {
            return;
        }

        // sort the images before loading so they can be referenced by index throughout the app
        Collections.sort(images, new Comparator<RestAreaImage>() {
            @Override
            public int compare(RestAreaImage restAreaImage, RestAreaImage otherImage) {
                // Ascending by weight; this sorts the list returned by getImages in place, so
                // cycleImage, which counts getImages(), and the view list line up index for index.
                return restAreaImage.getWeight().compareTo(otherImage.getWeight());
            }
        });

        m_cameraImageViews = new ArrayList<ImageView>();

        for (RestAreaImage restAreaImage : images) {
            // create a new image view
            ImageView imageView = createImageView();
            m_cameraImageViews.add(imageView);

            // Glide is given the application context, so the request is tied to the app's lifetime
            // rather than this fragment's; DiskCacheStrategy.NONE keeps nothing on disk,
            // image_loading shows while loading and image_unavailable on failure.
            Uri uri = Uri.parse(restAreaImage.getImageUrl());
            // load the image into the imageView
            Glide.with(getActivity().getApplicationContext())
                 .load(uri)
                 .diskCacheStrategy(DiskCacheStrategy.NONE)
                 .placeholder(R.drawable.image_loading)
                 .error(R.drawable.image_unavailable)
                 .into(imageView);
        }
    }

    /**
     * Each view starts GONE, so which image shows is decided only by cycleImage; a tap on any
     * image inverts the header visibility.
     */
    private ImageView createImageView() {

        ImageView imageView = new ImageView(getActivity().getApplicationContext());
        imageView.setImageResource(R.drawable.image_loading);
        imageView.setVisibility(View.GONE);

        RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                                                                  ViewGroup.LayoutParams.MATCH_PARENT);
        // CENTER_CROP with match_parent params fills the whole area, cropping whatever overflows
        // rather than letterboxing.
        imageView.setAdjustViewBounds(true);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setLayoutParams(imageParams);

        LinearLayout imageViewContainer = getCameraImageViewContainer();
        if (imageViewContainer != null) {
            imageViewContainer.addView(imageView);
        }

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Switch the value of header visibility
                setCompleteViewVisible(!m_isHeaderVisible, true);
            }
        });

        return imageView;
    }

    /**
     * The flag is stored in m_isHeaderVisible so the next tap on an image inverts the current
     * state rather than a fixed one.
     */
    private void setCompleteViewVisible(boolean visible, boolean animate) {
        // Widgets are mapped to an int in the layout.
        // 0 = Visible
        // 4 = Invisible
        // 8 = Gone
        m_isHeaderVisible = visible;
        View fragmentView = getView();

        if (null != fragmentView) {
            View viewToControl = fragmentView.findViewById(R.id.rest_area_album_header);
            if (null != viewToControl) {
                setViewVisible(viewToControl, visible, animate);
            }

            // The status message view is only shown or hidden when the rest area has a message, so
            // an empty one is left as the layout set it.
            if (!m_restArea.isStatusMessageEmpty()) {
                viewToControl = fragmentView.findViewById(R.id.status_message_text_view);
                if (null != viewToControl) {
                    setViewVisible(viewToControl, visible, animate);
                }
            }

            viewToControl = fragmentView.findViewById(R.id.info_panel_scroll_view);
            if (null != viewToControl) {
                setViewVisible(viewToControl, visible, animate);
            }
        }
    }

    /**
     * Hiding uses GONE, not INVISIBLE, so hidden panels take no space.
     */
    private void setViewVisible(View view, boolean visible, boolean animate) {
        int visibility = (visible) ? View.VISIBLE : View.GONE;

        if (animate) {
            int animationResId = (visible) ? R.anim.fade_in : R.anim.fade_out;
            Animation animation = AnimationUtils.loadAnimation(getActivity(), animationResId);

            // A fade-in needs the view visible before it starts or nothing would be seen; a
            // fade-out sets GONE only when the animation ends, otherwise the view would vanish
            // before the fade played.
            if (visible) {
                view.setVisibility(visibility);
            }
            else {
                animation.setAnimationListener(new ChangeVisibilityOnCompleteAnimationListener(view, visibility));
            }
            view.startAnimation(animation);
        }
        else {
            view.setVisibility(visibility);
        }
    }

    @Override
    public void setupDisplayContainer() {
        // The stub replaces itself with rest_area_images; the container must exist before
        // setupImageViewContainer moves the image views into it, and the timer starts last.
        ViewStub displayContainerViewStub = (ViewStub) view.findViewById(R.id.display_container);
        displayContainerViewStub.setLayoutResource(R.layout.rest_area_images);
        displayContainerViewStub.inflate();

        setupImageViewContainer();
        startCycleTimer();
    }

    @Nullable
    private LinearLayout getCameraImageViewContainer() {
        LinearLayout cameraImageViewContainer = null;
        if (null != view) {
            cameraImageViewContainer = (LinearLayout) view.findViewById(R.id.camera_image_view_container);
        }
        return cameraImageViewContainer;
    }

    @Nullable
    private ImageButton getCycleImagesButton() {
        ImageButton cycleImagesButton = null;
        if (null != view) {
            cycleImagesButton = (ImageButton) view.findViewById(R.id.cycle_image_button);
        }
        return cycleImagesButton;
    }

    private void setupImageViewContainer() {

        // Clamps a stale index to the views that exist, e.g. with 3 views an index of 3 becomes 0;
        // with no views the count is 0 and the index also becomes 0.
        if (m_currentImageIndex >= getImageDownloadCount()) {
            m_currentImageIndex = 0;
        }

        // add all the cameraImageViews to the image container
        if (m_cameraImageViews != null) {
            LinearLayout cameraImageViewContainer = getCameraImageViewContainer();
            if (cameraImageViewContainer != null) {
                for (ImageView imageView : m_cameraImageViews) {

                    // if the imageView already belongs to a container, remove it
                    ViewGroup parent = (ViewGroup) imageView.getParent();
                    // A view can have only one parent, and addView throws IllegalStateException
                    // for a view still attached elsewhere, such as the previous container of a
                    // retained instance.
                    if (parent != null) {
                        parent.removeView(imageView);
                    }

                    // add the image view to the container
                    cameraImageViewContainer.addView(imageView);
                }
            }
        }
        else {
            CrcLogger.LOG_INFO(LOG_TAG, "Currently no images were downloaded...");
        }

        ImageButton cycleImagesButton = getCycleImagesButton();
        if (cycleImagesButton != null) {
            cycleImagesButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    toggleCycleTimer();
                }
            });
        }
    }

    /**
     * A null timer means stopped, because stopCycleTimer and onDestroy null the field after
     * cancelling.
     */
    public void toggleCycleTimer() {
        if (m_cycleImageTimer == null) {
            startCycleTimer();
        }
        else {
            stopCycleTimer();
        }
    }

    /**
     * Counts the views built by loadCameraImages, whether or not Glide has finished loading them.
     */
    private int getImageDownloadCount() {

        int cameraDownloadCount = 0;

        if (m_cameraImageViews != null) {
            cameraDownloadCount= m_cameraImageViews.size();
        }

        return cameraDownloadCount;
    }

    @Override
    public void startCycleTimer() {

        // since timer is a reusable object, make sure it hasn't been already scheduled
        if (m_cycleImageTimer == null) {

            // The value is read in milliseconds, as Timer.schedule expects, and serves as both
            // first delay and period, so the first swap comes one period after start.
            int timerPeriod = getResources().getInteger(R.integer.camera_cycle_duration);

            // This handler is used to help sync image swapping when they might occur async
            final Handler handler = new Handler();

            // A fresh Timer is needed each start because a cancelled Timer can never schedule
            // again; schedule runs ticks with fixed delay, not fixed rate.
            m_cycleImageTimer = new Timer();
            m_cycleImageTimer.schedule(new CycleImageTimerTask(handler, this), timerPeriod, timerPeriod);

            // While cycling, the button shows the stop icon, so a tap reads as stop.
            Drawable stopImage = ContextCompat.getDrawable(getActivity(), R.drawable.cycle_phase_stop);
            ImageButton cycleImagesButton = getCycleImagesButton();
            if (cycleImagesButton != null) {
                cycleImagesButton.setImageDrawable(stopImage);
            }
        }
    }

    /**
     * The start icon is set even when no timer was running, so the button always shows the stopped
     * state after this call.
     */
    @Override
    public void stopCycleTimer() {
        if (m_cycleImageTimer != null) {
            m_cycleImageTimer.cancel();
            m_cycleImageTimer = null;
        }

        Drawable startImage = ContextCompat.getDrawable(getActivity(), R.drawable.cycle_phase_start);
        ImageButton cycleImagesButton = getCycleImagesButton();
        if (cycleImagesButton != null) {
            cycleImagesButton.setImageDrawable(startImage);
        }
    }

    /**
     * Static with a weak reference so a pending timer does not keep the fragment reachable; once
     * it is collected, ticks do nothing.
     */
    private static class CycleImageTimerTask extends TimerTask {

        private final Handler                                   m_handler;
        private final WeakReference<RestAreaAlbumItemImagesFragment>   m_weakFragment;

        private CycleImageTimerTask(@NotNull Handler handler, @NotNull RestAreaAlbumItemImagesFragment fragment) {
            m_handler = handler;
            m_weakFragment = new WeakReference<RestAreaAlbumItemImagesFragment>(fragment);
        }

        @Override
        public void run() {
            // runs the swap through a handler so things will happen on main thread
            m_handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Resolved on the handler's thread at the moment of the swap, not when the
                        // timer fired.
                        final RestAreaAlbumItemImagesFragment fragment = m_weakFragment.get();
                        if (fragment != null) {
                            fragment.cycleImage();
                        }
                    }
                }
            );
        }
    }

    /**
     * Advances to the next image and shows only it, e.g. with 3 images at index 2 the index
     * becomes 3, wraps to 0, view 0 turns VISIBLE and views 1 and 2 GONE.
     */
    public void cycleImage() {
        int imageDownloadCount = 0;
        if (m_restArea.getImages() != null) {
            imageDownloadCount = m_restArea.getImages().size();
        }

        if (imageDownloadCount == 0) {
            // nothing to cycle. return
            return;
        }

        // get the index of the next image to be made visible
        m_currentImageIndex++;
        // The count comes from getImages() while the loop walks m_cameraImageViews; both are built
        // from the same sorted list, so the sizes agree when views exist.
        if (m_currentImageIndex >= imageDownloadCount) {
            m_currentImageIndex = 0;
        }

        // Show only the current image and hide the others
        if (m_cameraImageViews != null) {
            for (int imageIndex = 0; imageIndex < m_cameraImageViews.size(); imageIndex++) {
                ImageView imageView = m_cameraImageViews.get(imageIndex);

                if (imageIndex == m_currentImageIndex) {
                    imageView.setVisibility(View.VISIBLE);
                }
                else {
                    imageView.setVisibility(View.GONE);
                }
            }


            // Show the Cycle button if the rest area is open and there is more than one img
            setupCycleButton();
        }
    }

    /**
     * The button shows only for an open rest area with more than one view; bringToFront raises it
     * within its parent so it draws above its siblings.
     */
    private void setupCycleButton() {

        ImageButton cycleImagesButton = getCycleImagesButton();

        if (cycleImagesButton != null) {

            boolean hasMoreThanOneImage = getImageDownloadCount() > 1;
            boolean shouldShowCycleButton = hasMoreThanOneImage && m_restArea.isOpen();

            cycleImagesButton.setVisibility(shouldShowCycleButton ? View.VISIBLE : View.GONE);
            if (cycleImagesButton.getVisibility() == View.VISIBLE) {
                cycleImagesButton.bringToFront();
            }
        }
    }

    /**
     * Called when the fragment's page is made hidden.
     */
    @Override
    public void onHideInAlbum() {
        super.onHideInAlbum();
        // Restores the header and panels without animation, so the page is shown with them visible
        // when it is next seen.
        setCompleteViewVisible(true, false);
    }

    /*
    Overrides
     */

    @Override
    public void onStart() {
        super.onStart();

        // Shows the current image again
        --m_currentImageIndex;
        // The decrement cancels cycleImage's increment, so the same image is shown again; e.g.
        // index 1 goes to 0 then back to 1, and a fresh index of 0 goes to -1 then 0, showing the
        // first image.
        cycleImage();
    }

    @Override
    public void onDestroy() {

        // cancel any timer
        if (m_cycleImageTimer != null) {
            // Cancelling first stops further ticks from reaching views that are about to be
            // released.
            m_cycleImageTimer.cancel();
            m_cycleImageTimer = null;
        }

        if (m_cameraImageViews != null) {
            for (ImageView imageView : m_cameraImageViews) {
                // Drops each view's bitmap and the list itself so the images are not held once the
                // fragment is gone.
                imageView.setImageBitmap(null);
            }

            m_cameraImageViews.clear();
            m_cameraImageViews = null;
        }

        super.onDestroy();
    }
}
