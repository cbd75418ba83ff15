/*
 * Shows a disclaimer dialog that cannot be cancelled. Its one button saves the moment of
 * acceptance, as epoch milliseconds, in the "CARSAPPPrefs" private shared preferences under
 * DISCLAIMER_PREFERENCE_KEY. It then opens the settings dialog if TravelMode reports that a travel
 * mode can be selected. Control runs from newInstance to onCreateDialog, then to the button click,
 * then to showTravelModeDialog.
 */
package crc.carsapp.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import crc.carsapp.R;
import crc.carsapp.modules.settings.SettingsDialogFragment;
import crc.carsapp.modules.settings.TravelMode;
import crc.uikit.AbsPreservedDialogFragment;

import java.util.Date;

import org.jetbrains.annotations.NotNull;

/**
 * Disclaimer Dialog Fragment
 */
public class DisclaimerDialogFragment extends AbsPreservedDialogFragment
{
    /**
     * The value stored under this key is a long taken from Date.getTime() at the moment the button
     * is clicked.
     */
    public static final String DISCLAIMER_PREFERENCE_KEY = "AcceptedDisclaimerDate";

    /**
     * Creates a new instance of the dialog fragment
     * @return The new dialog fragment
     */
    public static DisclaimerDialogFragment newInstance()
    {
        DisclaimerDialogFragment frag = new DisclaimerDialogFragment();
        frag.setRetainInstance(true);
        // With cancel turned off, neither the back key nor a touch outside can dismiss the dialog,
        // so the positive button is the only way out.
        frag.setCancelable(false);
        return frag;
    }

    @NotNull
    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState)
    {
        // Use the Builder class for convenient dialog construction
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.disclaimer_title)
                .setMessage(R.string.disclaimer_text)
                .setPositiveButton(R.string.disclaimer_button_text, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        final Activity activity = getActivity();
                        // The preferences file name and private mode must match wherever this key
                        // is read back, or the stored acceptance will not be found.
                        final SharedPreferences sharedPrefs = activity.getSharedPreferences("CARSAPPPrefs", Context.MODE_PRIVATE);
                        final Date currentDate = new Date();
                        final long timeInMillis = currentDate.getTime();
                        final SharedPreferences.Editor editor = sharedPrefs.edit();
                        editor.putLong(DISCLAIMER_PREFERENCE_KEY, timeInMillis);
                        // apply writes to disk in the background, so the settings dialog below can
                        // open without waiting for the write.
                        editor.apply();
                        showTravelModeDialog();
                    }
                });

        return builder.create();
    }

    private void showTravelModeDialog()
    {
        // If no travel mode can be chosen, nothing follows once the disclaimer closes.
        if (TravelMode.canSelectTravelMode(getActivity()))
        {
            final SettingsDialogFragment settingsDialogFragment = SettingsDialogFragment.newInstance();
            // The dialog is shown through the activity's fragment manager rather than this
            // fragment's child manager, so it does not depend on this dialog, which is closing.
            final FragmentManager fm = getActivity().getSupportFragmentManager();
            settingsDialogFragment.show(fm, "SettingsDialogFragment");
        }
    }
}
