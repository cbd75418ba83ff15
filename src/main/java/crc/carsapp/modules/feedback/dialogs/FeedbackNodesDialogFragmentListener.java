package crc.carsapp.modules.feedback.dialogs;

import org.jetbrains.annotations.NotNull;

/**
 * Told which item of a FeedbackNodesDialogFragment the user picked.
 */
public interface FeedbackNodesDialogFragmentListener {
    /**
     * @param index the index into the items given to FeedbackNodesDialogFragment.newInstance
     */
    void onFeedbackNodeSelected(@NotNull FeedbackNodesDialogFragment dialog, int index);
}
