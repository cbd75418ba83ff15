package crc.carsapp.modules.feedback;

import org.jetbrains.annotations.NotNull;

/**
 * Told by FeedbackControllerFragment when its walk through the feedback tree ends.
 */
public interface FeedbackControllerListener {
    /**
     * Called once the submission's save has answered.
     * @param fragment the controller that saved the submission
     * @param success whether the save request succeeded
     */
    void onFeedbackControllerSubmission(@NotNull FeedbackControllerFragment fragment, boolean success);

    /**
     * Called when the user cancels the text entry, with nothing saved.
     */
    void onFeedbackControllerCancel(@NotNull FeedbackControllerFragment fragment);
}
