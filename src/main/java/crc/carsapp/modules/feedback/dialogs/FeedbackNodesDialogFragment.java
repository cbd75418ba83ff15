/*
 * Shows the strings given at creation as a tappable list and reports the position of the tapped
 * entry to an optional listener. The strings travel through the fragment's arguments, so
 * onCreateDialog reads them back each time the dialog is built. The cancel button only closes the
 * dialog, since the listener is called only from the item handler.
 */
package crc.carsapp.modules.feedback.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import crc.carsapp.R;
import crc.uikit.AbsPreservedDialogFragment;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FeedbackNodesDialogFragment extends AbsPreservedDialogFragment {
    @Nullable
    FeedbackNodesDialogFragmentListener m_listener;

    /**
     * setRetainInstance keeps this instance and its listener across configuration changes, and the
     * arguments bundle carries the items under the "items" key that onCreateDialog reads.
     */
    public static FeedbackNodesDialogFragment newInstance(@NotNull String[] feedbackNodeItems) {
        FeedbackNodesDialogFragment dialogFragment = new FeedbackNodesDialogFragment();
        dialogFragment.setRetainInstance(true);

        Bundle args = new Bundle();
        args.putStringArray("items", feedbackNodeItems);
        dialogFragment.setArguments(args);

        return dialogFragment;
    }

    public void setListener(@Nullable FeedbackNodesDialogFragmentListener listener) {
        m_listener = listener;
    }

    @NotNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String[] items = getArguments().getStringArray("items");

        AlertDialog dialog;
        dialog = new AlertDialog.Builder(getActivity())
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (m_listener != null) {
                            // which is the zero-based index into the items array, so the listener
                            // maps it back to the array it passed to newInstance.
                            m_listener.onFeedbackNodeSelected(FeedbackNodesDialogFragment.this, which);
                        }
                    }
                })
                .setNegativeButton(R.string.feedback_cancel, null)
                .create();

        return dialog;
    }
}
