/*
 * Builds one album page for each event map feature. It shows the feature's display string in a
 * large label and asks the service binder to speak the feature's audio when the page is tapped.
 * The feature travels as a parcelable in the arguments: newInstance puts it there and onCreate
 * reads it back. While the view exists, the fragment is the feature's distance-and-direction
 * listener, so each update rewrites the label; onDestroyView clears that listener.
 */
package crc.carsapp.modules.tellme.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import crc.carsapp.R;
import crc.carsapp.fragments.AlbumItemFragment;
import crc.carsapp.modules.tellme.TellMeDriverModeAlbumActivity;
import crc.carsapp.modules.tellme.TellMeSessionService;
import crc.carsapp.modules.tellme.TellMeStringHelper;
import crc.eventreportskit.models.EventMapFeature;
import crc.eventreportskit.models.EventReport;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TellMeDriverModeSwipePageFragment extends AlbumItemFragment
        implements EventMapFeature.EventMapFeatureDistanceAndDirectionListener {
    private final static String TELL_ME_DRIVER_MODE_EVENT_MAP_FEATURE_KEY = "eventMapFeature";

    @NotNull private EventMapFeature m_eventMapFeature;

    static TellMeDriverModeSwipePageFragment newInstance(@NotNull EventMapFeature eventMapFeature) {
        TellMeDriverModeSwipePageFragment frag = new TellMeDriverModeSwipePageFragment();
        frag.setRetainInstance(true);

        // The size hint of one matches the single parcelable argument.
        Bundle args = new Bundle(1);
        args.putParcelable(TELL_ME_DRIVER_MODE_EVENT_MAP_FEATURE_KEY, eventMapFeature);
        frag.setArguments(args);

        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments bundle is kept across re-creation, so a restored page reads the feature it
        // was created for.
        m_eventMapFeature = (EventMapFeature) getArguments().getParcelable(TELL_ME_DRIVER_MODE_EVENT_MAP_FEATURE_KEY);
    }

    @Override
    public View onCreateView(@NotNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tellme_drivermode_speaking_layout, container, false);
        view.setOnClickListener(new OnClickListener());

        // The label is filled before the listener is registered, so the first display does not
        // wait for an update.
        updateTextLabel(view);
        // This is paired with the null reset in onDestroyView, so updates stop reaching the
        // fragment once its view is gone.
        m_eventMapFeature.setDistanceAndDirectionListener(this);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        m_eventMapFeature.setDistanceAndDirectionListener(null);
    }

    @Override
    public void onEventMapFeatureUpdatedDistanceAndDirection(@NotNull EventMapFeature eventMapFeature) {
        // An identity check: only updates for this page's own feature instance change the label.
        if (m_eventMapFeature == eventMapFeature) {
            updateTextLabel();
        }
    }

    private void updateTextLabel() {
        // Updates can arrive after the view is destroyed; a null view skips them.
        View view = getView();
        if (view != null) {
            updateTextLabel(view);
        }
    }

    private void updateTextLabel(@NotNull View view) {
        EventReport eventReport = m_eventMapFeature.getEventReport();
        // A feature with no event report has nothing to display, so this throws instead of
        // building the label.
        if (eventReport == null) {
            throw new IllegalArgumentException("Can not create TellMeDriverModeSwipePageFragment " +
                    "before event map feature is set");
        }

        TextView textLabel = (TextView) view.findViewById(R.id.large_text_label);
        textLabel.setText(TellMeStringHelper.getDisplayStringForEventMapFeatureAndReport(getActivity(), m_eventMapFeature, eventReport));
        textLabel.setBackgroundResource(R.color.album_background);

    }

    private class OnClickListener implements View.OnClickListener {
        @Override
        public void onClick(@NotNull View v) {
            // This assumes the host is TellMeDriverModeAlbumActivity; under any other activity the
            // cast throws. A null binder makes the tap do nothing.
            TellMeSessionService.TellMeServiceBinder serviceBinder =
                    ((TellMeDriverModeAlbumActivity) getActivity()).getTellMeServiceBinder();
            if (serviceBinder != null) {
                serviceBinder.speakAudioForEventMapFeature(m_eventMapFeature);
            }
        }

    }
}
