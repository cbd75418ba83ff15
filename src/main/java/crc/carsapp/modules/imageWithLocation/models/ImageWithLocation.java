package crc.carsapp.modules.imageWithLocation.models;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;

import crc.apikit.Fetchable;
import crc.apikit.ItemWithLocation;

import java.util.Iterator;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Represents an object that has a geolocation, title, name, and
 * contains multiple {@link ImageWithLocationView}s that represent the various different views
 * of that object.
 *
 */
public
abstract class ImageWithLocation extends ItemWithLocation {

    /**
     * @return the ID of the location. This must be unique
     */
    @NotNull
    public abstract String getId();

    /**
     * @return the name of the marker
     *
     * This should be a shorter, more compact name that can be displayed
     * in e.g. the marker info window and the InfoPaneView
     */
    @NotNull
    public abstract String getName();

    /**
     * @return the name of the marker, to be displayed in a popup window.
     *
     * @param cameraIndex an int identifying the camera for which you want
     *                    a title. Use -1 for a value to be returned when no
     *                    default title is available. Use 0 for the first or
     *                    default title. Some markers may have more than one
     *                    camera, in which case different indices are available.
     * @param context A Context that may be used to fill in a localized title
     *
     * This should be a longer parseable string that is displayed in
     * the location details dialog presented when the "more info..."
     * button in the marker info popover is tapped
     *
     * this could contain newline characters.
     *
     * @return the localized title or empty String if a valid title is not available
     */
    @NotNull
    public abstract String getTitle(int cameraIndex, @NotNull Context context);

    /**
     * @return geographic location of this object
     */
    public abstract LatLng getLocation();

    /**
     * @return number of minutes that a LocationImage is considered to be current
     */
    public abstract int getCurrentImageThresholdInMinutes();

    /**
     * @return List of ImageWithLocationView objects that should be shown in image album
     */
    @NotNull
    public abstract List<? extends ImageWithLocationView> getImageViewsForAlbum();

    /**
     * @return List of ImageWithLocationView objects, preferably in some sorted order
     */
    @NotNull
    protected abstract List<? extends ImageWithLocationView> getAllImageViews();

    /**
     * Updates non-current ImageWithLocationViews in this object
     *
     * @param context context used to retrieve user preferences
     * @param fetcherListener listener that should be notified of the success or failure of the download
     */
    public abstract void updateNonCurrentViews(@NotNull Context context, @NotNull Fetchable.FetchableListener fetcherListener);

    /**
     * @return the first current, valid ImageWithLocationView in this object. If no such view can be found, return null
     */
    @Nullable
    public ImageWithLocationView getFirstCurrentValidImageWithLocationView(int currentImageThresholdInMinutes) {
        // Returns the first view in getAllImageViews() order that is both current under the given
        // threshold and valid. Returns null when the list is empty or no view qualifies. The
        // threshold is taken from the caller, not from getCurrentImageThresholdInMinutes().
        ImageWithLocationView firstCurrentValidImageWithLocationView = null;
        Iterator<? extends ImageWithLocationView> views = getAllImageViews().iterator();

        boolean foundFirstCurrentValidImageWithLocationView = false;
        // The flag ends the walk at the first match, so the list order decides which view wins and
        // later views are never checked.
        while (views.hasNext() && !foundFirstCurrentValidImageWithLocationView) {
            ImageWithLocationView view = views.next();
            if (view.isCurrent(currentImageThresholdInMinutes) && view.isValidImage()) {
                firstCurrentValidImageWithLocationView = view;
                foundFirstCurrentValidImageWithLocationView = true;
            }
        }

        return firstCurrentValidImageWithLocationView;
    }

    /**
     * Finds the next current, valid ImageWithLocationView after the one with the given ID
     *
     * @param currentId String ID of current ImageWithLocationView to find next one after
     * @param currentImageThresholdInMinutes threshold used to determine if a view is considered
     *                                       current or not
     * @return next ImageWithLocationView after this one, or null if no such view can be found
     *
     */
    @Nullable
    public ImageWithLocationView getNextCurrentValidImageWithLocationView(@NotNull String currentId, int currentImageThresholdInMinutes) {
        // -1 means currentId was not found. On a match it holds the index after the match: with
        // ids [a, b, c] and currentId "b", the search starts at 2.
        int currentIndex = -1;
        List<? extends ImageWithLocationView> views = getAllImageViews();
        for (int viewIdx = 0; viewIdx < views.size(); viewIdx++) {
            // The first view whose ID matches wins, so for duplicate IDs only the earliest copy is
            // used. Calling equals on currentId tolerates a null getId().
            if (currentId.equals(views.get(viewIdx).getId())) {
                currentIndex = viewIdx + 1;     // we will search for the next ImageWithLocationView
                break;
            }
        }

        ImageWithLocationView nextImageWithLocationView = null;
        // An unknown ID yields null rather than the first view. The search never wraps around, so
        // the last view has no next view.
        if (currentIndex != -1) {
            int searchIndex = currentIndex;
            while (searchIndex < views.size()) {
                ImageWithLocationView view = views.get(searchIndex);
                if (view.isCurrent(currentImageThresholdInMinutes) && view.isValidImage()) {
                    nextImageWithLocationView = view;
                    break;
                }
                else {
                    searchIndex ++;
                }
            }
        }

        return nextImageWithLocationView;
    }

    /**
     * @return first ImageWithLocationView of this object
     */
    @NotNull
    public ImageWithLocationView getFirstImageWithLocationView() {
        // Requires at least one view; get(0) on an empty list throws IndexOutOfBoundsException.
        return getAllImageViews().get(0);
    }
}
