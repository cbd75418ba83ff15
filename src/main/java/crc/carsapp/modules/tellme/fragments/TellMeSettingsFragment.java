package crc.carsapp.modules.tellme.fragments;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;

import crc.carsapp.R;
import crc.carsapp.modules.settings.SavedPreferencesKeys;
import crc.uikit.CustomBackButtonFragment;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * TellMe's settings page: whether TellMe announces approaching rest areas. The choice is kept in the
 * default SharedPreferences, where TellMeSessionService reads it when a session starts.
 */
public class TellMeSettingsFragment extends CustomBackButtonFragment {

    public static TellMeSettingsFragment newInstance() {
        return new TellMeSettingsFragment();
    }

    @Override
    public View onCreateView(@NotNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        m_view = inflater.inflate(R.layout.tellme_settings_fragment, container, false);

        setupFragment("Spoken reports");

        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Same key and default as TellMeSessionService uses when reading the setting.
        Switch restAreasSwitch = (Switch) m_view.findViewById(R.id.tellme_settings_restareas_switch);
        restAreasSwitch.setChecked(preferences.getBoolean(SavedPreferencesKeys.TELL_ME_REST_AREAS_ENABLED_KEY,
                getResources().getBoolean(R.bool.tellme_restareas_enabled_default)));
        restAreasSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                preferences.edit().putBoolean(SavedPreferencesKeys.TELL_ME_REST_AREAS_ENABLED_KEY, isChecked).apply();
            }
        });

        return m_view;
    }

    /**
     * The activity holds only this page, so going back closes it.
     */
    @Override
    protected void goBack() {
        super.goBack();
        getActivity().finish();
    }
}
