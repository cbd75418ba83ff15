package crc.carsapp.modules.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import crc.apikit.CrcLogger;
import crc.carsapp.R;
import crc.carsapp.modules.tellme.TellMeManager;
import crc.carsapp.util.AppModuleConfigurator;
import crc.uikit.AbsPreservedDialogFragment;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Fragment for showing simple settings.
 * Currently this provides the UI to select Travel Mode.
 */
public class SettingsDialogFragment
        extends AbsPreservedDialogFragment {

    private static final String LOG_TAG = "SettingsDialogFragment";

    private TravelMode m_storedTravelMode;

    /**
     * String TAG for this fragment
     */
    public static final String FRAGMENT_TAG = "SettingsDialogFragment";

    /* (non-Javadoc)
     * Static initializer
     */
    public static SettingsDialogFragment newInstance(){
        // Retained across configuration changes and not cancelable, so the dialog only closes
        // through a list selection.
        SettingsDialogFragment fragment = new SettingsDialogFragment();
        fragment.setRetainInstance(true);
        fragment.setCancelable(false);
        return fragment;
    }

    /* (non-Javadoc)
     * @see crc.uikit.AbsPreservedDialogFragment#onCreateDialog(android.os.Bundle)
     */
    @Override
    @NotNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Activity activity = getActivity();
        Resources rsc = activity.getResources();

        // Captured before the user picks, so the click handler can compare the old mode with the
        // new one.
        m_storedTravelMode = TravelMode.getCurrentTravelMode(activity);

        // Labels and values must have the same length and order: list position i maps to values[i]
        // and to the icon at i.
        String[] labels = rsc.getStringArray(R.array.prefs_travelmode_entries);
        String[] values = rsc.getStringArray(R.array.prefs_travelmode_values);
        // Throws IllegalArgumentException if a value in the array is not a known TravelMode, which
        // makes dialog creation fail.
        int[] travelModeIconRscs = TravelMode.mapValuesToImageResources(values);

        SettingsDialogArrayAdapter adapter = new SettingsDialogArrayAdapter(activity, labels, travelModeIconRscs);
        AlertDialog.Builder builder =
            new AlertDialog.Builder(activity)
                .setTitle(R.string.travel_mode_title)
                .setAdapter(adapter, new SettingsOnClickListener());

        return builder.create();
    }

    /**
     * Simple custom ArrayAdapter to provide custom icons for travel mode options
     */
    private static class SettingsDialogArrayAdapter extends ArrayAdapter<String> {

        /** Icon resources to display for the two travel mode options. */
        private final int[] m_imageResources;

        /**
         * Constructor that saves the list of image resources.
         * @param context the callers activity context
         * @param entries list of travel mode options
         * @param imageResources icon resources to display for each option
         */
        public SettingsDialogArrayAdapter(@NotNull Context context, @NotNull String[] entries, @NotNull int[] imageResources) {
            super(context, android.R.layout.select_dialog_item, entries);
            m_imageResources = imageResources;
        }

        @Override @NotNull
        public View getView(int position, @Nullable View convertView, @NotNull ViewGroup parent) {
            View rowView = super.getView(position, convertView, parent);

            TextView textView = (TextView) rowView.findViewById(android.R.id.text1);
            // The icon array is indexed by row position, so it must be at least as long as the
            // entries.
            textView.setCompoundDrawablesWithIntrinsicBounds(m_imageResources[position], 0, 0, 0);

            // Converts 12dp to pixels for the current density. At density 2.0 that is 24px, and
            // the cast truncates any fraction.
            int dp12 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getContext().getResources()
                .getDisplayMetrics());
            textView.setCompoundDrawablePadding(dp12);

            return rowView;
        }
    }

    /**
     * Click listener which applies the selected TravelMode setting
     */
    private class SettingsOnClickListener
        implements DialogInterface.OnClickListener {

        /* (non-Javadoc)
         * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)
         */
        @Override
        public void onClick(final DialogInterface dialog, final int which) {
            Resources rsc = getActivity().getResources();

            String fromarray[] = rsc.getStringArray(R.array.prefs_travelmode_values);
            // which is the tapped row, and it indexes the same values array that was used to build
            // the adapter.
            String tgtPreference = fromarray[which];

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            // apply() updates the in-memory preferences at once and writes to disk later, so the
            // read below already sees the new mode.
            prefs.edit().putString(SavedPreferencesKeys.TRAVEL_MODE_SELECTED_KEY, tgtPreference).apply();

            /* If the driver mode is active and was previously active, start TellMe. */
            if( m_storedTravelMode.equals(TravelMode.DRIVER) &&
                TravelMode.getCurrentTravelMode(getActivity()).equals(TravelMode.DRIVER) ) {
                // Start TellMe if all permissions are enabled. If it wasn't started send an error message to user.
                if (AppModuleConfigurator.tellMePermissionsEnabled(getActivity()) == true) {
                    TellMeManager.startTellMe(getActivity());
                } else {
                    CrcLogger.LOG_ERROR(LOG_TAG, "Unable to start TellMe as all permissions have not been granted.");
                    // The alert is posted through runOnUiThread. On Android M and later its
                    // message has the app name filled in.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            String message = getResources().getString(R.string.cannot_find_location_body);
                            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                message = String.format(Locale.US, getResources().getString(R.string.cannot_find_location_body_android_m), getResources().getString(R.string.app_name));
                            }
                            new AlertDialog.Builder(getActivity())
                                    .setTitle(R.string.cannot_find_location_title)
                                    .setMessage(message)
                                    .setPositiveButton(R.string.cannot_find_location_button, null).show();
                        }
                    });
                }
            }
        }
    }

}
