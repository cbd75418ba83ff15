/*
 * Shows a first-run alert that explains the TellMe feature. The alert cannot be cancelled. Only
 * the start button writes a flag to the "CARSAPPPrefs" preferences recording that the feature has
 * run before; the other button just closes the alert.
 */
package crc.carsapp.modules.tellme.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;

import crc.carsapp.R;
import crc.uikit.AbsPreservedDialogFragment;

import org.jetbrains.annotations.NotNull;

public class ExplainTellMeDialogFragment extends AbsPreservedDialogFragment {
    public static ExplainTellMeDialogFragment newInstance() {
        ExplainTellMeDialogFragment frag = new ExplainTellMeDialogFragment();
        // The instance is retained across configuration changes. Because it is not cancelable,
        // back presses and outside touches cannot dismiss it, so the user must pick one of the two
        // buttons.
        frag.setRetainInstance(true);
        frag.setCancelable(false);

        return frag;
    }

    @Override
    @NotNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.tellme_first_run_title)
                .setMessage(R.string.tellme_first_run_text)
                .setNegativeButton(R.string.tellme_first_run_button_cancel, null)
                .setPositiveButton(R.string.tellme_first_run_button_start, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        SharedPreferences preferences = getActivity().getSharedPreferences("CARSAPPPrefs", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putBoolean("HasTellMeRunPreviously", true);
                        // apply() writes in the background, so the click handler does not wait on
                        // disk I/O.
                        editor.apply();
                    }
                });
        return builder.create();
    }
}
