package crc.carsapp.modules.feedback.dialogs;

import org.jetbrains.annotations.NotNull;

/**
 * Told what the user does in a FeedbackTextEntryDialogFragment.
 */
public interface FeedbackTextEntryDialogFragmentListener {
    /**
     * @param text the text typed by the user
     */
    void onFeedbackTextEntrySubmit(@NotNull FeedbackTextEntryDialogFragment dialog, @NotNull String text);

    /**
     * Cancel button, back press or an outside touch.
     */
    void onFeedbackTextEntryCancel(@NotNull FeedbackTextEntryDialogFragment dialog);

    /**
     * The microphone button or its label: the user wants to record audio instead.
     */
    void onFeedbackTextEntryAudioButtonClick(@NotNull FeedbackTextEntryDialogFragment dialog);
}
