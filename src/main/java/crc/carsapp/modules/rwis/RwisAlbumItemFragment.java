/*
 * Shows one road weather station report as a page of an album: a header with status icon, title
 * and temperature, an optional panel of nearby camera images, a list of data fields with a show
 * more/less row, a last-updated time and a disclaimer link. onCreate builds the top-field and
 * all-field lists from the report, and onCreateView binds them to an inner ArrayAdapter that adds
 * one extra toggle row. onActivityCreated asks the nearby camera to update, and onFetchableUpdate
 * builds one hidden ImageView per camera view and loads it with Glide. cycleImage shows one of
 * those views at a time, driven by a Timer whose ticks are posted back through a Handler. Because
 * the instance is retained, the image views, index and header state live in fields and are
 * reattached each time the view is rebuilt.
 */
package crc.carsapp.modules.rwis;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import crc.apikit.CrcLogger;
import crc.apikit.Fetchable;
import crc.carsapp.R;
import crc.carsapp.fragments.AlbumItemFragment;
import crc.carsapp.fragments.AlbumItemFragmentWithCyclingContent;
import crc.carsapp.modules.cameras.models.CameraView;
import crc.carsapp.modules.rwis.models.EssField;
import crc.carsapp.modules.rwis.models.RwisValueConverter;
import crc.carsapp.modules.rwis.models.StationReport;
import crc.carsapp.util.EventReportViewHelper;
import crc.uikit.ChangeVisibilityOnCompleteAnimationListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RwisAlbumItemFragment extends AlbumItemFragment implements AlbumItemFragmentWithCyclingContent, Fetchable.FetchableListener {
	/**
	 * Bundle key under which newInstance stores the station report and onCreate reads it back.
	 */
	private static final String RWIS_ALBUM_ITEM_STATION_KEY = "station";
	private static final String LOG_TAG = "RwisAlbumItemFragment";
	
	/**
	 * Set in onCreate and never null after it, because a blank StationReport replaces a missing
	 * argument.
	 */
	private @NotNull StationReport m_stationReport;
	/**
	 * True while the list shows only the top fields; tapping the last row flips it.
	 */
	private boolean m_showTopFieldsOnly;
	/**
	 * Fields named by the report's top-field list, in that order, skipping names the report has no
	 * field for.
	 */
	private @Nullable ArrayList<EssField> m_topFields;
	/**
	 * The top fields first, then every other report field that is not already among them.
	 */
	private @Nullable ArrayList<EssField> m_allDataFields;
	private @Nullable RwisDataFieldAdapter m_dataFieldAdapter;
	/**
	 * Non-null exactly while images are cycling; toggleCycleTimer treats null as the stopped
	 * state.
	 */
	private @Nullable Timer m_cycleImageTimer;
	/**
	 * Index into m_cameraImageViews of the visible image; cycleImage advances it and wraps it to
	 * 0.
	 */
	private int m_currentImageIndex;
	/**
	 * Null until the camera fetch succeeds, then one view per camera view; kept across view
	 * rebuilds and released in onDestroy.
	 */
	private @Nullable ArrayList<ImageView> m_cameraImageViews;
	/**
	 * Whether the header and surrounding views are shown; kept here so a rebuilt view can restore
	 * the header.
	 */
	private boolean m_isHeaderVisible = true;

	public static RwisAlbumItemFragment newInstance(@NotNull StationReport stationReport) {
		RwisAlbumItemFragment stationFragment = new RwisAlbumItemFragment();
		// A retained instance keeps its fields, such as the image views and timer, across
		// configuration changes, so onCreate and onDestroy run once for it.
		stationFragment.setRetainInstance(true);

		Bundle args = new Bundle(1);
		args.putParcelable(RWIS_ALBUM_ITEM_STATION_KEY, stationReport);
		stationFragment.setArguments(args);

		return stationFragment;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// getArguments() is assumed non-null, so the fragment must be created through newInstance.
		StationReport stationReport = getArguments().getParcelable(RWIS_ALBUM_ITEM_STATION_KEY);
		if(stationReport == null) {
			CrcLogger.LOG_WARNING(LOG_TAG, "Station Report was null in onCreate()");
			stationReport = new StationReport();
		}
		m_stationReport = stationReport;
		m_showTopFieldsOnly = true;
		// The field lists are built once here and reused by every later onCreateView.
		buildStationDataFields();
	}

	@Override
	public View onCreateView(@NotNull LayoutInflater inflater, @Nullable ViewGroup parentView, @Nullable Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.rwis_album_item, parentView, false);

		// The album view header and title
		View albumViewHeader = rootView.findViewById(R.id.album_header);
		albumViewHeader.setVisibility(m_isHeaderVisible ? View.VISIBLE : View.GONE);

		ImageView alertIconImage = (ImageView) rootView.findViewById(R.id.header_icon);
		alertIconImage.setImageResource((new RwisValueConverter()).iconResourceIdForStation(m_stationReport));
		if (m_stationReport.stationHasAlerts()) {
			rootView.setBackgroundResource(R.color.album_background_high_impact);
			albumViewHeader.setBackgroundResource(R.color.album_header_high_impact_priority);
		}
		TextView titleTextView = (TextView) rootView.findViewById(R.id.album_view_title);
		titleTextView.setText(getTitleText());

		TextView temperatureTextView = (TextView) rootView.findViewById(R.id.temperature_view_title);
		temperatureTextView.setText(m_stationReport.stationTemperature());

		// Create the image view for the camera if there is one
		if(m_stationReport.getNearbyCamera() != null) {
			// Keeps the index in range for the current image count; with no image views yet the
			// count is 0 and the index resets to 0.
			if (m_currentImageIndex >= getImageDownloadCount()) {
				m_currentImageIndex = 0;
			}
			// The views were added to the previous root view's container; a view that still has a
			// parent cannot be added to another, so each one is detached before it is added here.
			if (m_cameraImageViews != null) {
				LinearLayout imageContainer = (LinearLayout) rootView.findViewById(R.id.camera_image_view_container);
				if (imageContainer != null) {
					for (ImageView imageView : m_cameraImageViews) {
						ViewGroup imageViewParent = (ViewGroup) imageView.getParent();
						if (imageViewParent != null) {
							imageViewParent.removeView(imageView);
						}
						imageContainer.addView(imageView);
					}
				}
			}
		}
		else {
			RelativeLayout cameraPanel = (RelativeLayout) rootView.findViewById(R.id.rwis_album_camera_panel);
			// With no camera the camera panel is hidden at once, without a fade.
			setViewVisible(cameraPanel, false, false);
		}

		// getView() is still null here, so look the button up in the new root view
		ImageButton cycleImagesButton = (ImageButton) rootView.findViewById(R.id.cycle_image_button);
		if(cycleImagesButton != null) {
			cycleImagesButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					toggleCycleTimer();
				}
			});
		}

		// The data fields
		ListView dataFieldsListView = (ListView) rootView.findViewById(R.id.data_fields_list_view);
		if(m_topFields == null){
			m_topFields = new ArrayList<>();
		}
		// m_topFields is only the ArrayAdapter's backing list; getCount and getItem are overridden
		// to read the list given to setDataFields, which decides what the rows show.
		m_dataFieldAdapter = new RwisDataFieldAdapter(m_topFields);
		ArrayList<EssField> fields = m_showTopFieldsOnly ? m_topFields : m_allDataFields;
		m_dataFieldAdapter.setDataFields(fields, m_showTopFieldsOnly);
		dataFieldsListView.setAdapter(m_dataFieldAdapter);
		// Without station data the single extra row reads "no data available", so no tap handler
		// is attached.
		if(m_stationReport.stationHasData()) {
			dataFieldsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
					// getCount is the field count plus one, so with 3 fields positions 0 to 2 are
					// fields and position 3 is the toggle row.
					if (i == m_dataFieldAdapter.getCount() - 1) {
						// Exactly one item past the last data field is the view toggle command
						m_showTopFieldsOnly = !m_showTopFieldsOnly;
						ArrayList<EssField> currentFields = (m_showTopFieldsOnly ? m_topFields : m_allDataFields);
						m_dataFieldAdapter.setDataFields(currentFields, m_showTopFieldsOnly);
						// Needed so the ListView asks for the new count and redraws; setDataFields
						// alone changes nothing on screen.
						m_dataFieldAdapter.notifyDataSetChanged();
					}
				}
			});
		}

		// Update timestamp view
		TextView lastUpdatedTextView = (TextView) rootView.findViewById(R.id.last_updated_timestamp_view);
		if(m_stationReport.stationHasData()) {
			// The timezone name comes from a string resource and is passed to the date formatter
			// along with the report's timestamp.
			String stationTimezone = getActivity().getString(R.string.events_origintimezone);
			String dateString = EventReportViewHelper.getStringForDate(m_stationReport.getDataLastUpdatedTimestamp(), stationTimezone, false, true);
			lastUpdatedTextView.setText(getString(R.string.rwis_last_updated) + " " + dateString);
		}
		else {
			lastUpdatedTextView.setText("");
		}

		// Set disclaimer url
		TextView webView = (TextView) rootView.findViewById(R.id.disclaimer_webview);
		String transportationUrl = getActivity().getApplicationContext().getString(R.string.rwis_disclaimerurl);
		// using this method is OK here because the text is known to be small and not going to cause any trouble
		webView.setText(Html.fromHtml("<a href = \"" + transportationUrl + "\">Disclaimer</a> "));
		webView.setMovementMethod(LinkMovementMethod.getInstance());

		return rootView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Nothing here runs for a station without a nearby camera.
		if(m_stationReport.getNearbyCamera() != null) {
			// The first time the making these views (thus having them be null), we need to update
			if (m_cameraImageViews == null) {
				// Passes this fragment so the camera's result reaches onFetchableUpdate or
				// onFetchableFailure.
				m_stationReport.getNearbyCamera().updateNonCurrentViews(getActivity(), this);
			}
			// Only the page the hosting activity reports as current starts cycling; the cast
			// requires the host to be an RwisAlbumActivity.
			if (this == ((RwisAlbumActivity)getActivity()).getCurrentItemFragment()) {
				startCycleTimer();
			}
		}

	}

	@Override
	public void onStart() {
		super.onStart();
		// Steps back once so that cycleImage shows the current image again.
		if(m_stationReport.getNearbyCamera() != null) {
			// cycleImage increments before use, so index 2 becomes 1 and then 2 again; from 0 it
			// goes to -1 and back to 0. The call also resets image visibility, the cycle button
			// and the title.
			--m_currentImageIndex;
			cycleImage();
		}
	}

	@Override
	public void onDestroy() {
		CrcLogger.LOG_INFO(LOG_TAG, "Destroying RwisAlbumItemFragment. Image Views will be cleared.");
		// Removing the listener keeps the camera from calling back into a destroyed fragment.
		if(m_stationReport.getNearbyCamera() != null) {
			m_stationReport.getNearbyCamera().removeListener(this);
		}
		// Stops the timer so no further ticks are scheduled for this fragment.
		if(m_cycleImageTimer != null) {
			m_cycleImageTimer.cancel();
			m_cycleImageTimer = null;
		}

		if(m_cameraImageViews != null) {
			for (ImageView imageView : m_cameraImageViews) {
				// Drops each view's image before the list is cleared and nulled.
				imageView.setImageBitmap(null);
			}
			m_cameraImageViews.clear();
			m_cameraImageViews = null;
		}
		super.onDestroy();
	}

	@Override
	public void onHideInAlbum() {
		super.onHideInAlbum();

		// Restores the header and other views without animation, so the page is shown complete
		// when it comes back.
		setCompleteViewVisible(true, false);
	}

	/**
	 * The data fields list will have two sections: top fields and the rest.
	 * The first part will always be visible and will contain the fields from the report's top-fields list
	 * Following that, some text that says "Show More Data"
	 * If the user taps that text, then the rest of the data (all other data from the report) will be shown (along with highlighting different entries).
	 * Then the button text will change to Show Less Data
	 */
	private void buildStationDataFields() {
		//Create the top data list from the names provided in the JSON and match them up with the values
		ArrayList<String> topFieldNames = m_stationReport.getTopFields();
		m_topFields = new ArrayList<>();
		// Each top-field name is matched to the report's field; names with no match are skipped.
		for(String fieldName : topFieldNames){
			EssField essField = m_stationReport.findFieldWithName(fieldName);
			if(essField != null){
				m_topFields.add(essField);
			}
		}

		//Send all data fields to the adapter too for when the "Show more data" is tapped
		ArrayList<EssField> dataList = m_stationReport.getStationReportDataList();
	
		m_allDataFields = new ArrayList<>();
		// Top fields go first, so the expanded list begins with the same rows as the short one.
		m_allDataFields.addAll(m_topFields);
		if(dataList != null){
			for(EssField field : dataList){
				// For top [A, B] and data [B, C, A] the result is [A, B, C]; each top field
				// appears once.
				if(!m_topFields.contains(field)) { //avoid duplicates between top fields and all other fields
					m_allDataFields.add(field);
				}
			}
		}
	}

	// ---------------------------------------------------------------------------------
	// Image Cycling
	// ---------------------------------------------------------------------------------

	public void toggleCycleTimer() {
		if(m_cycleImageTimer == null) {
			startCycleTimer();
		}
		else {
			stopCycleTimer();
		}
	}

	@Override
	public void startCycleTimer() {
		if(m_cycleImageTimer == null) {
			// The same value is used as both the delay and the period, so the first image change
			// comes one full period after starting.
			int cycleDurationInMS = getResources().getInteger(R.integer.camera_cycle_duration);
			Handler cycleHandler = new Handler();
			m_cycleImageTimer = new Timer();
			// The task holds the fragment only weakly, so a pending timer does not keep it in
			// memory.
			m_cycleImageTimer.schedule(new CycleImageTimerTask(cycleHandler, this), cycleDurationInMS, cycleDurationInMS);
			// While cycling the button shows the stop icon; stopCycleTimer sets the start icon
			// back.
			Drawable stopDrawable = ContextCompat.getDrawable(getActivity(), R.drawable.cycle_phase_stop);
			ImageButton cycleImagesButton = getCycleImagesButton();
			if(cycleImagesButton != null) {
				cycleImagesButton.setImageDrawable(stopDrawable);
			}
		}
	}

	@Override
	public void stopCycleTimer() {
		// The icon is reset even when no timer was running.
		if(m_cycleImageTimer != null) {
			m_cycleImageTimer.cancel();
			m_cycleImageTimer = null;
		}
		Drawable startDrawable = ContextCompat.getDrawable(getActivity(), R.drawable.cycle_phase_start);
		ImageButton cycleImagesButton = getCycleImagesButton();
		if(cycleImagesButton != null) {
			cycleImagesButton.setImageDrawable(startDrawable);
		}
	}

	public void cycleImage() {
		int imageCount = getImageDownloadCount();
		// With 3 images, index 2 advances to 3 and wraps to 0; with no images, the index stays at
		// 0.
		m_currentImageIndex++;
		if (m_currentImageIndex >= imageCount) {
			m_currentImageIndex = 0;
		}

		if (m_cameraImageViews != null) {
			// Exactly one view, the one at the current index, is made visible and the rest are
			// removed from layout.
			for (int i = 0; i < m_cameraImageViews.size(); i++) {
				ImageView imageView = m_cameraImageViews.get(i);
				if (i == m_currentImageIndex) {
					imageView.setVisibility(View.VISIBLE);
				} else {
					imageView.setVisibility(View.GONE);
				}
			}
			// Also shows or hides the cycle button, since the image count may have changed since
			// the last call.
			setupCycleButton();
		}

		TextView titleTextView = getTitleTextView();
		if(titleTextView != null) {
			titleTextView.setText(getTitleText());
		}
	}


	@Override
	public void onFetchableUpdate(@NotNull Fetchable fetchable, @Nullable Object updateData) {
		// Updates from any other fetchable are ignored.
		if(fetchable == m_stationReport.getNearbyCamera()) {
			List<CameraView> stationCameraViews = m_stationReport.getNearbyCamera().getImageViewsForAlbum();
			// Replaces any earlier list, with one new view per camera view in the same order.
			m_cameraImageViews = new ArrayList<>(stationCameraViews.size());

			for (CameraView cameraView : stationCameraViews) {
				// createImageView adds the view to the current container if the view exists;
				// otherwise onCreateView adds it later.
				final ImageView newImageView = createImageView();
				m_cameraImageViews.add(newImageView);

				Uri imageUrl = Uri.parse(cameraView.getUrl());
				// Uses the application context, so the load is bound to the application rather
				// than this fragment; no disk cache, so each load fetches the image again, with a
				// loading placeholder and an unavailable image on error.
				Glide.with(getContext().getApplicationContext())
						.load(imageUrl)
						.diskCacheStrategy(DiskCacheStrategy.NONE)
						.placeholder(R.drawable.image_loading)
						.error(R.drawable.image_unavailable)
						.into(newImageView);
			}
			// The fragment listens for a single result and unregisters after handling it.
			m_stationReport.getNearbyCamera().removeListener(this);
		}
	}

	private ImageView createImageView() {
		ImageView imageView = new ImageView(getActivity().getApplicationContext());
		imageView.setImageResource(R.drawable.image_loading);
		// Starts hidden; cycleImage decides which view is shown.
		imageView.setVisibility(View.GONE);
		RelativeLayout.LayoutParams imageLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		imageView.setAdjustViewBounds(true);
		imageView.setLayoutParams(imageLayoutParams);
		LinearLayout imageContainer = getCameraImageViewContainer();
		if(imageContainer != null) {
			imageContainer.addView(imageView);
		}

		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Toggle the header and footer
				setCompleteViewVisible(!m_isHeaderVisible, true);
			}
		});
		return imageView;
	}

	@Override
	public void onFetchableFailure(@NotNull Fetchable fetchable, int errorCode) {
		CrcLogger.LOG_ERROR(LOG_TAG, "Fetch of camera for station failed. Error code is " + errorCode);
		// On failure m_cameraImageViews stays null, so no images or cycle button are shown.
		if(fetchable == m_stationReport.getNearbyCamera()) {
			m_stationReport.getNearbyCamera().removeListener(this);
		}
	}

	// ---------------------------------------------------------------------------------
	// Data Field List Adapter
	// ---------------------------------------------------------------------------------

	// This is an inner class so it can reference m_stationReport
	private class RwisDataFieldAdapter extends ArrayAdapter<EssField> {
		/**
		 * Rows come from this list, not the backing list given to the constructor; it may be null,
		 * which leaves only the extra row.
		 */
		private @Nullable ArrayList<EssField> m_dataFields;
		/**
		 * True makes the extra row read "show more"; false makes it read "show less".
		 */
		private boolean m_showMoreButton;

		RwisDataFieldAdapter(@NotNull ArrayList<EssField> dataFields){
			// The resource id is 0 because getView inflates its own row layout.
			super(getActivity(), 0, dataFields);
			m_dataFields = dataFields;
		}
		
		@Override
		public @NotNull View getView(int position, View convertView, @NotNull ViewGroup parent) {
			// Recycled rows keep earlier settings, so each branch below resets the icon
			// visibility, text, color and typeface.
			if(convertView == null){
				convertView = getActivity().getLayoutInflater().inflate(R.layout.rwis_list_item, parent, false);
			}

			// Null for the extra last row, which is handled by the branches below.
			EssField field = getItem(position);
			TextView dataTitleTextView = (TextView)convertView.findViewById(R.id.rwis_station_field_name);
			TextView dataValueTextView = (TextView)convertView.findViewById(R.id.rwis_station_value);
			ImageView alertLabelImageView = (ImageView)convertView.findViewById(R.id.rwis_alert_label);

			// If the album itself is not indented (because there is a camera) to make room for the camera, then do it to the list cells
			if (m_stationReport.getNearbyCamera() != null) {
				// With a camera the panel already takes the left side, so only small padding is
				// used.
				alertLabelImageView.setPadding(convertDPtoPX(4), convertDPtoPX(4),  convertDPtoPX(4),  convertDPtoPX(4));
				dataTitleTextView.setPadding(convertDPtoPX(4), convertDPtoPX(8), convertDPtoPX(4), convertDPtoPX(8));
				dataValueTextView.setPadding(convertDPtoPX(0), convertDPtoPX(8), convertDPtoPX(4), convertDPtoPX(8));
			}
			else {
				alertLabelImageView.setPadding(convertDPtoPX(44), convertDPtoPX(4),  convertDPtoPX(4),  convertDPtoPX(4));
				// The alert icon already carries the 44dp indent, so an alert field's title only
				// needs 4dp; other titles take the 44dp themselves.
				dataTitleTextView.setPadding((field != null && m_stationReport.isFieldPartOfAlert(field)) ? convertDPtoPX(4) : convertDPtoPX(44), convertDPtoPX(8), convertDPtoPX(4), convertDPtoPX(8));
				dataValueTextView.setPadding(convertDPtoPX(0), convertDPtoPX(8), convertDPtoPX(44), convertDPtoPX(8));
			}

			if(field != null) {
				dataTitleTextView.setText(field.getDisplayName());
				dataTitleTextView.setTextColor(ContextCompat.getColor(getActivity(), R.color.black));
				dataValueTextView.setText(field.getConvertedDisplayValue());
				// Alert fields get the alert icon and bold text; other fields get a hidden icon
				// and normal text.
				if(m_stationReport.isFieldPartOfAlert(field)){
					alertLabelImageView.setImageResource(R.drawable.rwis_alert);
					alertLabelImageView.setVisibility(View.VISIBLE);
					dataTitleTextView.setTypeface(Typeface.DEFAULT_BOLD);
					dataValueTextView.setTypeface(Typeface.DEFAULT_BOLD);
					CrcLogger.LOG_INFO(LOG_TAG, "Setting alert icon for field " + field.getName());
				}
				else{
					alertLabelImageView.setVisibility(View.GONE);
					dataTitleTextView.setTypeface(Typeface.DEFAULT);
					dataValueTextView.setTypeface(Typeface.DEFAULT);
				}
			}
			else if(m_stationReport.stationHasData()) {
				// Make sure the cell is in its darn default state
				alertLabelImageView.setVisibility(View.GONE);
				// The extra row is the blue show more/less command when the station has data.
				dataTitleTextView.setText(m_showMoreButton ? getActivity().getString(R.string.rwis_show_more_data) : getActivity().getString(R.string.rwis_show_less_data));
				dataTitleTextView.setTextColor(ContextCompat.getColor(getActivity(), R.color.blue));
				dataValueTextView.setText("");
				dataTitleTextView.setTypeface(Typeface.DEFAULT);
			}
			else if(!m_stationReport.stationHasData()){
				// Without station data the extra row is a black "no data available" line.
				alertLabelImageView.setVisibility(View.GONE);
				dataTitleTextView.setText(getActivity().getString(R.string.rwis_no_data_available));
				dataTitleTextView.setTextColor(ContextCompat.getColor(getActivity(), R.color.black));
				dataValueTextView.setText("");
				dataTitleTextView.setTypeface(Typeface.DEFAULT);
			}

			return convertView;
		}

		@Override
		public int getCount() {
			int length = m_dataFields != null ? m_dataFields.size() : 0;
			// For example 5 fields give 6 rows; an empty or null list still gives the one extra
			// row.
			return length + 1; // one more for the show more/less button
		}

		@Override
		public EssField getItem(int index) {
			// Any index at or past the list's end returns null, which marks the extra row.
			return m_dataFields != null && index < m_dataFields.size() ? m_dataFields.get(index) : null;
		}

		void setDataFields(@Nullable ArrayList<EssField> dataFields, boolean showMoreButton){
			// Only swaps the list and label; the caller must call notifyDataSetChanged when the
			// list is already showing.
			m_dataFields = dataFields;
			m_showMoreButton = showMoreButton;
		}

		private int convertDPtoPX(int dpValue){
			final float scale = getActivity().getResources().getDisplayMetrics().density;

			// Adds 0.5 before truncating to round: 44dp at density 2.75 gives 121.5 and becomes
			// 122 pixels.
			return (int) (dpValue * scale + 0.5f);
		}
	}

	// ---------------------------------------------------------------------------------
	// View setup and helpers
	// ---------------------------------------------------------------------------------

	private String getTitleText() {
		StringBuilder buffer = new StringBuilder();

		// Builds "route: name"; getLocation() is assumed non-null.
		buffer.append(m_stationReport.getLocation().getRouteId());
		buffer.append(": ");
		buffer.append(m_stationReport.getName());

		return buffer.toString();
	}

	private TextView getTitleTextView() {
		View rootView = getView();
		// getView() is null before onCreateView returns and after the view is destroyed, so this
		// and the next two helpers return null then.
		TextView titleTextView = rootView != null ? (TextView) rootView.findViewById(R.id.album_view_title) : null;
		return titleTextView;
	}

	private @Nullable LinearLayout getCameraImageViewContainer() {
		View rootView = getView();
		LinearLayout imageContainer = rootView != null ? (LinearLayout) rootView.findViewById(R.id.camera_image_view_container) : null;
		return imageContainer;
	}

	private @Nullable ImageButton getCycleImagesButton() {
		View rootView = getView();
		ImageButton cycleImagesButton = rootView != null ? (ImageButton) rootView.findViewById(R.id.cycle_image_button) : null;
		return cycleImagesButton;
	}

	private int getImageDownloadCount() {
		// Counts created image views, so it is 0 until the camera fetch succeeds.
		return m_cameraImageViews != null ? m_cameraImageViews.size() : 0;
	}

	private void setupCycleButton() {
		ImageButton cycleImagesButton = getCycleImagesButton();
		if(cycleImagesButton != null) {
			int imageCount = getImageDownloadCount();
			// Cycling needs at least two images: with 1 the button is hidden, with 2 or more it
			// shows and is brought above the image views.
			cycleImagesButton.setVisibility(imageCount < 2 ? View.GONE : View.VISIBLE);
			if (cycleImagesButton.getVisibility() == View.VISIBLE) {
				cycleImagesButton.bringToFront();
			}
		}
	}

	private void setCompleteViewVisible(boolean visible, boolean animated) {
		// Stored even when there is no view, so the next onCreateView can apply it to the header.
		m_isHeaderVisible = visible;

		View rootView = getView();
		if(rootView != null) {
			View headerView = rootView.findViewById(R.id.album_header);
			if(headerView != null) {
				setViewVisible(headerView, visible, animated);
			}
			View temperatureView = rootView.findViewById(R.id.temperature_view_title);
			if(temperatureView != null) {
				setViewVisible(temperatureView, visible, animated);
			}
			View cameraPanel = rootView.findViewById(R.id.rwis_album_left_panel);
			if(cameraPanel != null) {
				setViewVisible(cameraPanel, visible, animated);
			}
			View listView = rootView.findViewById(R.id.data_fields_list_view);
			if(listView != null) {
				setViewVisible(listView, visible, animated);
			}
			View webView = rootView.findViewById(R.id.disclaimer_webview);
			if(webView != null) {
				setViewVisible(webView, visible, animated);
			}
			View updateText = rootView.findViewById(R.id.last_updated_timestamp_view);
			if(updateText != null) {
				setViewVisible(updateText, visible, animated);
			}
			View footerView = rootView.findViewById(R.id.album_footer);
			if(footerView != null) {
				setViewVisible(footerView, visible, animated);
			}
		}
	}

	private void setViewVisible(View view, boolean visible, boolean animated) {
		int visibility = visible ? View.VISIBLE : View.GONE;
		// Fading in sets the view visible first so the fade can be seen; fading out leaves it
		// visible while the animation plays and passes GONE to the listener.
		if(animated) {
			int annimationId = visible ? R.anim.fade_in : R.anim.fade_out;
			Animation animationView = AnimationUtils.loadAnimation(getActivity(),annimationId);
			if(visible) {
				view.setVisibility(visibility);
			}
			else {
				animationView.setAnimationListener(new ChangeVisibilityOnCompleteAnimationListener(view, visibility));
			}
			view.startAnimation(animationView);
		}
		else {
			// Without animation the visibility changes at once.
			view.setVisibility(visibility);
		}
	}

	// ---------------------------------------------------------------------------------
	// Inner Classes
	// ---------------------------------------------------------------------------------

	private static class CycleImageTimerTask extends TimerTask {
		/**
		 * Handler created by startCycleTimer, bound to the thread that created it.
		 */
		private final Handler m_handler;
		private final WeakReference<RwisAlbumItemFragment> m_weakFragment;

		private CycleImageTimerTask(@NotNull Handler handler, @NotNull RwisAlbumItemFragment fragment) {
			m_handler = handler;
			m_weakFragment = new WeakReference<>(fragment);
		}

		@Override
		public void run() {
			// Timer runs this on its own background thread; posting moves cycleImage onto the
			// Handler's thread, where the views can be touched.
			m_handler.post(new Runnable() {
				@Override
				public void run() {
					final RwisAlbumItemFragment fragment = m_weakFragment.get();
					// The fragment may already have been collected, and then the tick does
					// nothing.
					if(fragment != null) {
						fragment.cycleImage();
					}
				}
			});
		}
	}
}
