package crc.carsapp.modules.feedback.dialogs;

import org.jetbrains.annotations.NotNull;

/**
 * Told what the user does in a FeedbackAudioRecorderDialogFragment.
 */
public interface FeedbackAudioRecorderDialogFragmentListener {
    /**
     * Submit button; the recording is at dialog.getRecordingFilePath().
     */
    void onFeedbackAudioRecorderDialogFragmentSubmit(@NotNull FeedbackAudioRecorderDialogFragment dialog);

    /**
     * Cancel button, back press or an outside touch.
     */
    void onFeedbackAudioRecorderDialogFragmentCancel(@NotNull FeedbackAudioRecorderDialogFragment dialog);
}
