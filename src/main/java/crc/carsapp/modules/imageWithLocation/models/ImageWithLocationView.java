package crc.carsapp.modules.imageWithLocation.models;

import android.content.Context;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * ImageWithLocationView represents a particular view of a traffic object. Typically this is
 * the view from a traffic camera, but it can also be something else, such as a PM2.5 sensor.
 *
 */
public
abstract class ImageWithLocationView {

    /**
     * Get ID of this ImageWithLocationView
     *
     * @return the ID of this view. The ID must be unique in the server it originates from
     */
    @NotNull
    public abstract String getId();

    /**
     * Get user-friendly label of this view suitable for error messages, etc.
     *
     * @return default null, but subclasses should override this and return a properly
     *         localized label for this view
     */
    @Nullable
    public String getAuxiliaryLabel() {
        // The base version always returns null, so callers that show this label must handle null.
        return null;
    }

    /**
     * @return URL for video of this view, or null if there is none
     */
    @Nullable
    public abstract String getVideoURL();

    /**
     * Get full URL for image of this view. An Android Context is provided to allow retrieval
     * of user settings, e.g. whether to use cellular connection for images.
     *
     * @return the full URL for the image for this view
     *
     * @param context Context relevant to the Activity from which this method is called
     */
    @NotNull
    public abstract String getFullURL(@NotNull Context context);

    /**
     * @return true if this view is current and false otherwise. The threshold specified tells us
     *         how many minutes can pass before a view is no longer considered current
     */
    public abstract boolean isCurrent(int minutesThreshold);

    /**
     * @return whether this is a valid image or not. For example, if the image was corrupted when
     *         fetched, or fetched in an invalid format, this will return false
     */
    public abstract boolean isValidImage();
}
