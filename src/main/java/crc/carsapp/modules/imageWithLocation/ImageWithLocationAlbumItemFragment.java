package crc.carsapp.modules.imageWithLocation;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import crc.apikit.CrcLogger;
import crc.apikit.Fetchable;
import crc.carsapp.R;
import crc.carsapp.activities.CarsApplication;
import crc.carsapp.fragments.AlbumItemFragment;
import crc.carsapp.fragments.AlbumItemFragmentWithCyclingContent;
import crc.carsapp.modules.imageWithLocation.models.ImageWithLocation;
import crc.carsapp.modules.imageWithLocation.models.ImageWithLocationView;
import crc.carsapp.util.AppModuleConfigurator;
import crc.uikit.ChangeVisibilityOnCompleteAnimationListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Album page for one ImageWithLocation. Its image views are stacked in one RelativeLayout with
 * only the one at m_currentImageIndex visible, and a timer can step through them. The instance is
 * retained, so the views and index survive rotation.
 */
public class ImageWithLocationAlbumItemFragment extends AlbumItemFragment
		implements AlbumItemFragmentWithCyclingContent, Fetchable.FetchableListener {

	private static final String IMAGE_WITH_LOCATION_ALBUM_ITEM_FRAGMENT_CAMERA_KEY = "imageWithLocation";
	private static final String LOG_TAG = "ImageWithLocationAlbumItemFragment";

	/**
	 * Set in onCreate from the arguments bundle, under the key that newInstance uses.
	 */
	@NotNull private ImageWithLocation m_imageWithLocation;
	/**
	 * Built once, in onActivityCreated, and kept until onDestroy. It holds one view per album
	 * image view, or one "unavailable" view when there are none.
	 */
	@Nullable private ArrayList<ImageView> m_cameraImageViews;
	private @Nullable Timer m_cycleImageTimer;
	/**
	 * Index into both m_cameraImageViews and m_imageWithLocationImageViewsForAlbum. It always
	 * wraps back to 0 once it reaches the view count.
	 */
	private int m_currentImageIndex;
	private boolean m_isHeaderVisible = true;
	/**
	 * Stops a second updateNonCurrentViews request from being started. onFetchableUpdate and
	 * onFetchableFailure clear it, and only while the fragment is added.
	 */
	private boolean m_downloadInProgress = false;
	@Nullable List<? extends ImageWithLocationView> m_imageWithLocationImageViewsForAlbum;

	public static ImageWithLocationAlbumItemFragment newInstance(@NotNull ImageWithLocation imageWithLocation) {
		CrcLogger.LOG_INFO(LOG_TAG, "Creating ImageWithLocationAlbumItemFragment instance");

		ImageWithLocationAlbumItemFragment newFragment = new ImageWithLocationAlbumItemFragment();
		
		// We need to retain each album item, otherwise if we rotate the device it gets recreated
		// (and the cycling of the image starts over from the first image with no state)
		newFragment.setRetainInstance(true);

		Bundle argumentsBundle = new Bundle(1);
		argumentsBundle.putParcelable(IMAGE_WITH_LOCATION_ALBUM_ITEM_FRAGMENT_CAMERA_KEY, imageWithLocation);
		newFragment.setArguments(argumentsBundle);

		CrcLogger.LOG_INFO(LOG_TAG, "Finished creating ImageWithLocationAlbumItemFragment instance");
		return newFragment;
	}

	/*
	 * Lifecycle Methods
	 */
	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		m_imageWithLocation = getArguments().getParcelable(IMAGE_WITH_LOCATION_ALBUM_ITEM_FRAGMENT_CAMERA_KEY);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Because the fragment is retained, the list is still set after rotation, so this setup
		// runs once per instance.
		if (m_cameraImageViews == null) {
			CrcLogger.LOG_INFO(LOG_TAG, "Setting up image views for camera " + m_imageWithLocation.getName());

			m_imageWithLocationImageViewsForAlbum = m_imageWithLocation.getImageViewsForAlbum();
			
			m_cameraImageViews = new ArrayList<>(m_imageWithLocationImageViewsForAlbum.size());

			if (m_imageWithLocationImageViewsForAlbum.size() > 0) {
				CrcLogger.LOG_INFO(LOG_TAG, "Setting up " + m_imageWithLocationImageViewsForAlbum.size() + " image views.");
				for (int imageViewIndex = 0; imageViewIndex < m_imageWithLocationImageViewsForAlbum.size(); ++imageViewIndex) {
					ImageView imageView = createImageView();
					imageView.setImageResource(R.drawable.image_loading);
					
					m_cameraImageViews.add(imageView);
				}
				
				// The result arrives in onFetchableUpdate or onFetchableFailure, because this
				// fragment is passed as the listener.
				if (m_imageWithLocation != null && !m_downloadInProgress) {
					m_downloadInProgress = true;
					m_imageWithLocation.updateNonCurrentViews(getActivity(), this);
				}

				// Only the page the album currently shows starts cycling, so off-screen pages stay
				// still. The cast requires the host to be ImageWithLocationAlbumActivity.
				ImageWithLocationAlbumActivity albumActivity = (ImageWithLocationAlbumActivity) getActivity();
				if (this == albumActivity.getCurrentItemFragment()) {
					startCycleTimer();
				}
			} else {
				CrcLogger.LOG_WARNING(
					LOG_TAG,
					"There are no images to be shown even though the item is considered valid"
				);

				// A single placeholder makes the count 1. Index 0 then shows it, and the cycle
				// button stays hidden.
				ImageView imageView = createImageView();
				imageView.setImageResource(R.drawable.image_unavailable);

				m_cameraImageViews.add(imageView);
			}
		}
	}
	
	@Override
	public View onCreateView(@NotNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.image_with_location_album_item, container, false);

		View headerView = view.findViewById(R.id.album_header);
		headerView.setVisibility(m_isHeaderVisible ? View.VISIBLE : View.GONE);

		ImageView headerIconImageView = (ImageView)view.findViewById(R.id.header_icon);
		headerIconImageView.setImageResource(m_imageWithLocation.getIconImageResource());

		TextView viewTitleTextView = (TextView)(view.findViewById(R.id.album_view_title));
		viewTitleTextView.setText(getTitleText());


		// Keeps the retained index in range for the current view count. With no views the count is
		// 0 and the index resets to 0.
		if (m_currentImageIndex >= getImageDownloadCount()) {
			m_currentImageIndex = 0;
		}
		
		// Add the images to the relative layout
		if (m_cameraImageViews != null) {
			RelativeLayout relativeLayout = (RelativeLayout)view.findViewById(R.id.image_view_container);
			if (relativeLayout != null) {
				for (ImageView imageView : m_cameraImageViews) {
					// The same image view instance can be reused in multiple dialogs and may
					// still be attached to its previous parent, so detach it before adding it again.
					ViewGroup parentView = (ViewGroup)(imageView.getParent());
					if (parentView != null) {
						parentView.removeView(imageView);
					}
					
					relativeLayout.addView(imageView);
				}
			}
		}

		final ImageButton cycleImagesButton = (ImageButton) view.findViewById(R.id.cycle_image_button);
		if (cycleImagesButton != null) {
			cycleImagesButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					toggleCycleTimer();
				}
			});
		}
		
		Button loadVideoButton = (Button)view.findViewById(R.id.load_video_button);
		loadVideoButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				loadVideo();
			}
		});
		
		return view;
	}

	@Override
	public void onStart() {
		super.onStart();

		// Applies visibility, title, cycle button and video button to the new view hierarchy. The
		// index is stepped back first so that cycleImage shows the current image again.
		--m_currentImageIndex;
		cycleImage();
	}

	@Override
	public void onDestroy() {
		CrcLogger.LOG_INFO(LOG_TAG, "Destroying fragment for camera " + m_imageWithLocation.getName());

		CarsApplication carsApplication = CarsApplication.INSTANCE;
		carsApplication.monitorObject(this);
		carsApplication.monitorObject(m_cameraImageViews);
		// Cancelled before the views are dropped, so no queued task calls cycleImage on a
		// destroyed fragment.
		if (m_cycleImageTimer != null) {
			m_cycleImageTimer.cancel();
			m_cycleImageTimer = null;
		}

		if (m_cameraImageViews != null) {
			m_cameraImageViews.clear();
			m_cameraImageViews = null;
		}

		super.onDestroy();
	}

	@Override
	public void onHideInAlbum() {
		super.onHideInAlbum();

		// Set the header visible, but don't do the animation.
		// If we stay on the same page and rotate the device, this makes 
		// sure we're showing the right value for the visibility.
		setHeaderVisible(true, false);
	}
	
	
	/*
	 * Cycling Fragment Methods
	 */
	public void toggleCycleTimer() {
		// A null timer means cycling is off.
		if (m_cycleImageTimer == null) {
			startCycleTimer();
		} else {
			stopCycleTimer();
		}
	}

	@Override
	public void startCycleTimer() {
		CrcLogger.LOG_INFO(LOG_TAG, "Starting cycle timer for camera " + m_imageWithLocation.getName());

		// Guards against a second timer. The duration is both the first delay and the period, so
		// the first change comes one full period after starting.
		if (m_cycleImageTimer == null) {
			int duration = getResources().getInteger(R.integer.camera_cycle_duration);

			// Maintain a reference to a timer handler so that we can update the UI from the
			// timer task
			Handler cycleImageTimerHandler = new Handler();
			m_cycleImageTimer = new Timer();
			m_cycleImageTimer.schedule(
				new CycleImageTimerTask(cycleImageTimerHandler),
				duration, 
				duration
			);
			
			// While cycling, the button shows the stop icon.
			final Drawable drawable = ContextCompat.getDrawable(getActivity(), R.drawable.cycle_phase_stop);
			ImageButton cycleImagesButton = getCycleImagesButton();
			if (cycleImagesButton != null) {
				cycleImagesButton.setImageDrawable(drawable);
			}
		}
	}

	@Override
	public void stopCycleTimer() {
		CrcLogger.LOG_INFO(LOG_TAG, "Stopping cycle timer for camera " + m_imageWithLocation.getName());

		if (m_cycleImageTimer != null) {
			m_cycleImageTimer.cancel();
			m_cycleImageTimer = null;
		}
		
		// The start icon is set even when no timer was running.
		final Drawable drawable = ContextCompat.getDrawable(getActivity(), R.drawable.cycle_phase_start);
		ImageButton cycleImagesButton = getCycleImagesButton();
		if (cycleImagesButton != null) {
			cycleImagesButton.setImageDrawable(drawable);
		}
	}
	
	public void cycleImage() {
		// Example: with 3 views and index 2, the index goes to 3, which is at least 3, so it
		// becomes 0.
		int downloadImageViewCount = getImageDownloadCount();
		++m_currentImageIndex;
		if (m_currentImageIndex >= downloadImageViewCount) {
			m_currentImageIndex = 0;
		}
			
		if (m_cameraImageViews != null) {
			// Exactly one view is visible after this loop, unless the list is empty.
			for (int imageViewIndex = 0; imageViewIndex < m_cameraImageViews.size(); ++imageViewIndex) {
				ImageView thisImageView = m_cameraImageViews.get(imageViewIndex);
				if (imageViewIndex == m_currentImageIndex) {
					thisImageView.setVisibility(View.VISIBLE);
				}
				else {
					thisImageView.setVisibility(View.GONE);
				}
			}

			setupCycleButton();
		}

		// Because moving from one fragment to the next doesn't change the visible image views,
		// we need to manually update the title.
		TextView titleTextView = getTitleTextView();
		if (titleTextView != null) {
			titleTextView.setText(getTitleText());
		}

		// Show the "load video" button if there is a video for the image at the selected index
		if (m_imageWithLocationImageViewsForAlbum != null && m_currentImageIndex < m_imageWithLocationImageViewsForAlbum.size()) {
			ImageWithLocationView uiImageWithLocationView = m_imageWithLocationImageViewsForAlbum.get(m_currentImageIndex);
			configureLoadVideoButton(uiImageWithLocationView);
		}
	}
	
	public void loadVideo() {
		if (m_imageWithLocationImageViewsForAlbum != null) {
			// The index is shared with m_cameraImageViews, and the button appears only for a
			// non-empty video URL.
			ImageWithLocationView imageWithLocationView = m_imageWithLocationImageViewsForAlbum.get(m_currentImageIndex);
			if (imageWithLocationView != null && imageWithLocationView.getVideoURL() != null) {
				CrcLogger.LOG_INFO(LOG_TAG, "Starting streaming video for camera " + m_imageWithLocation.getName());

				final Intent streamingIntent = new Intent(getActivity(), StreamingVideoActivity.class);

				streamingIntent.putExtra(StreamingVideoActivity.VIDEO_URL, imageWithLocationView.getVideoURL());
				streamingIntent.putExtra(StreamingVideoActivity.SCREEN_TITLE, getTitleText());

				// The screen title sent along is the one for the image at the current index.
				startActivityForResult(streamingIntent, 99);
			}
		}
	}


	/*
	 * Fetchable.FetchableListener
	 */
	@Override
	public void onFetchableUpdate(@NotNull Fetchable fetchable, @Nullable Object metadata) {
		// Updates from any other fetchable are ignored.
		if (fetchable == m_imageWithLocation) {
			// Make certain the fragment is still bound to the activity.
			// The request can take a few moments and the fragment can
			// be destroyed in the meantime through screen rotation, 
			// tapping the close button, etc.
			if (isAdded()) {
				m_downloadInProgress = false;

				if (m_imageWithLocationImageViewsForAlbum != null && m_cameraImageViews != null) {
					// Relies on m_cameraImageViews having one view per album view, which
					// onActivityCreated builds in the same order. An empty list skips the loop.
					for (int imageViewIndex = 0; imageViewIndex < m_imageWithLocationImageViewsForAlbum.size(); ++imageViewIndex) {
                        CrcLogger.LOG_INFO(LOG_TAG, "Loading an image for camera " + m_imageWithLocation.getName());

						ImageWithLocationView imageWithLocationView = m_imageWithLocationImageViewsForAlbum.get(imageViewIndex);
                		ImageView imageView = m_cameraImageViews.get(imageViewIndex);

						// Make certain that we don't request the image unless it is current. 
						// There is a possibility that an image can go from being fresh to not current
						// if we rotate the device, since the fragment object is retained.
						if (imageWithLocationView.isCurrent(m_imageWithLocation.getCurrentImageThresholdInMinutes())) {
							CrcLogger.LOG_INFO(LOG_TAG, "Attempting to download current image");
							
							Uri fullImageUri = Uri.parse(imageWithLocationView.getFullURL(getContext()));
							// With DiskCacheStrategy.NONE nothing goes into Glide's disk cache, so
							// a later load goes back to the URL.
							Glide.with(getContext().getApplicationContext())
								.load(fullImageUri)
								.diskCacheStrategy(DiskCacheStrategy.NONE)
								.placeholder(R.drawable.image_loading)
								.error(R.drawable.image_unavailable)
								.into(imageView);				
						}
						else {
							CrcLogger.LOG_INFO(LOG_TAG, "Image is not current");
							imageView.setImageResource(R.drawable.image_unavailable);
						}
					}
	
					// Stop listening.
					m_imageWithLocation.removeListener(this);
				} else {
					CrcLogger.LOG_ERROR(LOG_TAG, "Containers for camera images are null!");
				}
			}
        } 
    }

    @Override	
    public void onFetchableFailure(@NotNull Fetchable fetchable, int errorCode) {
        CrcLogger.LOG_ERROR(LOG_TAG, "Fetch of images failed. Error code is " + errorCode);
        // The views still current from the last data load; the others show as unavailable.
        onFetchableUpdate(fetchable, null);
    }


	/*
	 * Private Classes
	 */
	private class CycleImageTimerTask extends TimerTask {
		private final Handler m_handler;

		private CycleImageTimerTask(Handler handler) {
			m_handler = handler;
		}

		public void run() {
			m_handler.post(new Runnable() {
				public void run() {
					cycleImage();
				}
			});
		}
	}


	/*
	 * Private Methods
	 */
	private @NotNull ImageView createImageView() {
		// These views outlive activity recreation, so they are built on the application context
		// rather than the activity.
		ImageView imageView = new ImageView(getActivity().getApplicationContext());
		imageView.setImageResource(R.drawable.image_loading);
		
		// Invisible by default
		imageView.setVisibility(View.GONE);

		RelativeLayout.LayoutParams relativeLayoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT
		);

		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		imageView.setAdjustViewBounds(true);

		imageView.setLayoutParams(relativeLayoutParams);

		// Add the image view to the layout so that the relative layout constraints take effect.
		RelativeLayout relativeLayout = getImageViewContainer();
		// Null while no view exists. onCreateView detaches and re-adds every view into each new
		// container anyway.
		if (relativeLayout != null) {
			relativeLayout.addView(imageView);
		}

		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping an image toggles the header with a fade.
				setHeaderVisible(!m_isHeaderVisible, true);
			}
		});

		return imageView;
	}

	private String getTitleText() {
		// The title depends on the current index, so it changes as the images cycle.
		return m_imageWithLocation.getTitle(m_currentImageIndex, getContext());
	}

	private @Nullable TextView getTitleTextView() {
		TextView viewTitleTextView = null;
		View view = getView();
		if (view != null) {
			viewTitleTextView = (TextView)view.findViewById(R.id.album_view_title);
		}
		return viewTitleTextView;
	}

	private @Nullable RelativeLayout getImageViewContainer() {
		RelativeLayout relativeLayout = null;
		View view = getView();
		if (view != null) {
			relativeLayout = (RelativeLayout)(view.findViewById(R.id.image_view_container));
		}
		return relativeLayout;
	}

	private @Nullable ImageButton getCycleImagesButton() {
		ImageButton imageButton = null;
		View view = getView();
		if (view != null) {
			imageButton = (ImageButton) view.findViewById(R.id.cycle_image_button);
		}
		return imageButton;
	}

	/**
	 * The button is visible only when the view exists, a view is given, streaming video is enabled
	 * and the URL is non-empty.
	 */
	private void configureLoadVideoButton(@Nullable ImageWithLocationView uiImageWithLocationView) {
		View frameView = getView();
		if (frameView != null) {
			Button loadVideoButton = (Button) frameView.findViewById(R.id.load_video_button);
			
			if (uiImageWithLocationView == null) {
				loadVideoButton.setVisibility(View.GONE);
			}
			else {
				if (!AppModuleConfigurator.isStreamingVideoEnabled(getActivity())) {
					loadVideoButton.setVisibility(View.GONE);
				}
				else {
					String videoURL = uiImageWithLocationView.getVideoURL();
					if (videoURL == null || videoURL.isEmpty()) {
						CrcLogger.LOG_INFO(LOG_TAG, "No video url for selected camera image");
						loadVideoButton.setVisibility(View.GONE);
					}
					else {
						loadVideoButton.setVisibility(View.VISIBLE);
					}
				}
			}
		}
	}
	
	/**
	 * Counts image views, not finished downloads. The placeholder case gives 1.
	 */
	private int getImageDownloadCount() {
		int count = 0;
		if (m_cameraImageViews != null) {
			count = m_cameraImageViews.size();
		}
		
		return count;
	}
	
	private void setupCycleButton() {
		ImageButton cycleImagesButton = getCycleImagesButton();
		if (cycleImagesButton != null) {
			int imageCount = getImageDownloadCount();
			// With fewer than 2 images there is nothing to cycle.
			if (imageCount < 2) {
				cycleImagesButton.setVisibility(View.GONE);
			} else {
				cycleImagesButton.setVisibility(View.VISIBLE);

				// Bring the cycle button to the front; otherwise, when the image
				// changes, it can be overlapped by an ImageView
				if (cycleImagesButton.getVisibility() == View.VISIBLE) {
					cycleImagesButton.bringToFront();
				}
			}
		}
	}


	private void setHeaderVisible(boolean visible, boolean animated) {
		// Store the visibilty state of the header. If we animate, set the visibility at the end
		// of the animation. If we don't, set it immediately.
		m_isHeaderVisible = visible;

		View rootView = getView();
		if (rootView != null) {
			View headerView = rootView.findViewById(R.id.album_header);
			if (headerView != null) {
				final int visibility = visible ? View.VISIBLE : View.GONE;

				if (animated) {
					final int animationId = visible ? R.anim.fade_in : R.anim.fade_out;
					final Animation animation = AnimationUtils.loadAnimation(getActivity(), animationId);

					// If we're making visible, we can let the fade-in start and then change the
					// visibility property. However, it is a bit smoother to perform the desired
					// visibilty at the end of the fade out. We can do this with a custom animation
					// listener.
					if (visible) {
						// Becomes visible before the fade-in starts. On fade-out, the listener
						// sets GONE once the animation ends.
						headerView.setVisibility(visibility);
					} else {
						animation.setAnimationListener(new ChangeVisibilityOnCompleteAnimationListener(headerView, 
							visibility));
					}

					headerView.startAnimation(animation);
				} else {
					headerView.setVisibility(visibility);
				}
			}
		}
	}
}
