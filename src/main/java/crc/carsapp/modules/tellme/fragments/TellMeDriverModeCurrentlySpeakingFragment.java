/*
 * Shows the text currently being spoken in driver mode in a large label. It has a close button
 * and, when the configurator allows it, a map button; each button ends the hosting activity with
 * its own result code. setText stores the text in a field as well as writing it to the label, so
 * it can be called before the view exists, and onResume pushes the stored text into the label once
 * the view is there.
 */
package crc.carsapp.modules.tellme.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import crc.carsapp.R;
import crc.carsapp.util.AppModuleConfigurator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TellMeDriverModeCurrentlySpeakingFragment extends Fragment {
    /**
     * The last text passed to setText, kept so it can be reapplied whenever the view is rebuilt.
     */
    @Nullable private String m_text;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps m_text across configuration changes while the view itself
        // is re-created.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(@NotNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tellme_drivermode_speaking_layout, container, false);

        // The map button keeps its layout visibility and gets no listener unless the configurator
        // enables the map for driver mode.
        Button mapButton = (Button) view.findViewById(R.id.tellme_drivermode_map_btn);
        if (AppModuleConfigurator.showMapInTellMeDriverMode(getActivity())) {
            mapButton.setVisibility(View.VISIBLE);
            mapButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(@NotNull View v) {
                    // result code: show map
                    getActivity().setResult(102);
                    getActivity().finish();
                }
            });
        }
        Button closeButton = (Button) view.findViewById(R.id.tellme_drivermode_close_btn);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(@NotNull View v) {
                // result code: close driver mode
                getActivity().setResult(101);
                getActivity().finish();
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The view may have been created after the last setText call, so the stored text is
        // written again here.
        setLabelText(m_text);
    }

    /**
     * Stores the text and updates the label at once if the view exists; otherwise onResume applies
     * it later. Passing null clears the label.
     */
    public void setText(@Nullable String text) {
        m_text = text;

        setLabelText(text);
    }

    private void setLabelText(@Nullable String text) {
        // getView() is null before onCreateView and after the view is destroyed, so the update is
        // skipped then rather than failing.
        View view = getView();
        if (view != null) {
            TextView label = (TextView) view.findViewById(R.id.large_text_label);
            if (label != null) {
                label.setText(text);
            }
        }
    }
}
