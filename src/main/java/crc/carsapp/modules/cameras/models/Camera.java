/*
 * Wraps one TGCamera as an ImageWithLocation; the id, name, route, location, distance weight and
 * views are all read through m_tgCamera. Whether the camera is shown depends on its views'
 * freshness against the threshold from AppModuleConfigurator. updateNonCurrentViews refetches the
 * camera from its own URL when any view is stale, and processJSONResponse swaps in the new
 * TGCamera. For Parcelable, the TGCamera goes into a Bundle.
 */
package crc.carsapp.modules.cameras.models;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

import crc.apikit.ApiResponseWrapper;
import crc.apikit.CrcLogger;
import crc.apikit.Fetchable;
import crc.carsapp.R;
import crc.carsapp.modules.imageWithLocation.models.ImageWithLocation;
import crc.carsapp.modules.imageWithLocation.models.ImageWithLocationView;
import crc.carsapp.util.AppModuleConfigurator;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A location that provides access to one or more TGCamViews
 */
public class Camera extends ImageWithLocation {

    private static final String LOG_TAG = "Camera";
    private static final String TG_CAMERA_KEY = "tgCamera";

    @NotNull
    private TGCamera m_tgCamera;

    @NotNull
    public String getId() {
        // Formats with Locale.US so the digits stay ASCII on any device locale; for example id 42
        // gives "42". This string is what CameraCollection.findItemById compares against.
        return String.format(Locale.US, "%d", m_tgCamera.getId());
    }

    @NotNull
    @Override
    public String getName() {
        return m_tgCamera.getName();
    }

    @Nullable
    @Override
    public String getRouteDesignator() {
        return m_tgCamera.getLocation().getRouteId();
    }

    @NotNull
    public List<CameraView> getImageViewsForAlbum() {
        return m_tgCamera.getViews();
    }

    @NotNull
    @Override
    protected List<? extends ImageWithLocationView> getAllImageViews() {
        return m_tgCamera.getViews();
    }

    @Nullable
    @Override
    public Double getDistanceWeight() {
        return m_tgCamera.getDistanceWeight();
    }

    @Override
    public LatLng getLocation() {
        // Builds a new LatLng on each call from the TGCamera location's latitude and longitude.
        return new LatLng(m_tgCamera.getLocation().getLatitude(),m_tgCamera.getLocation().getLongitude());
    }

    @Nullable
    public Double getPrimaryPointLinearReference() {
        return m_tgCamera.getLocation().getLinearReference();
    }

    public Camera(@NotNull TGCamera tgCamera) {
        super();
        m_tgCamera = tgCamera;
    }

    /**
     * A camera should only be shown to the user if at least one view is newer than the configured
     * threshold and has a non-empty image URL
     *
     * @return true if the camera should be displayed or false otherwise
     */
    public boolean hasValidView() {
        boolean hasValidView = false;
        // The threshold is read once before the loop rather than once per view.
        int cameraCurrentImageThresholdInMinutes = AppModuleConfigurator.getSharedInstance().getCameraCurrentImageThresholdInMinutes();
        for (CameraView view : getImageViewsForAlbum()) {
            // A view counts only if it is current and has a non-empty URL. Views without a
            // timestamp count as current, and a camera with no views gives false.
            if (view.isCurrent(cameraCurrentImageThresholdInMinutes)) {
                // Ensure this camera has at least one view with an image
                if (view.isValidImage()) {
                    hasValidView = true;
                    break;
                }
            }
        }
        return hasValidView;
    }

    @NotNull
    @Override
    public String getTitle(int imageIndex, @NotNull Context context) {
        // For example, route "I-80", name "Main St" and view name "North" give "I-80: Main St -
        // North". An out-of-range index, an empty view name, or a view name equal to the camera
        // name leaves out the suffix.
        String title = this.getRouteDesignator() + ": " + this.getName();
        // The number of images should be small so this cost should be fairly minor
        List<CameraView> tgCamViews = getImageViewsForAlbum();
        if (imageIndex >= 0 && tgCamViews.size() > imageIndex) {
            // Don't duplicate names
            String imageName = tgCamViews.get(imageIndex).getName();
            if (imageName.length() > 0 && !imageName.equals(this.getName())) {
                title += " - " + imageName;
            }
        }
        return title;
    }

    @NotNull
    @Override
    public String getShortDescription() {
        return getRouteDesignator() + ": " + getName();
    }

    @Override
    public void updateNonCurrentViews(@NotNull Context context, @NotNull Fetchable.FetchableListener listener) {
        // The listener is registered before the choice below, so it is already in place when the
        // update notification is sent immediately or when the refetch runs.
        addListener(listener);
        if (hasOldViews()) {
            fetch(context);
        } else {
            notifyListenersOfUpdate();
        }
    }

    @Override
    public int getCurrentImageThresholdInMinutes() {
        return AppModuleConfigurator.getSharedInstance().getCameraCurrentImageThresholdInMinutes();
    }

    private boolean hasOldViews() {
        // True as soon as any single view is stale. A camera with one fresh view and one stale
        // view is therefore valid for hasValidView and still triggers a refetch here.
        boolean hasOldViews = false;
        int cameraCurrentImageThresholdInMinutes = AppModuleConfigurator.getSharedInstance().getCameraCurrentImageThresholdInMinutes();
        for (CameraView view : m_tgCamera.getViews()) {
            if (!view.isCurrent(cameraCurrentImageThresholdInMinutes)) {
                hasOldViews = true;
                break;
            }
        }
        return hasOldViews;
    }

    @Override
    public int getIconImageResource() {
        return R.drawable.menu_cameras;
    }

    @Nullable
    @Override
    public String getIconName() {
        return "menu_cameras";
    }

    // Fetchable

    @Nullable
    @Override
    public String getURL(@NotNull Context context) {
        // The URL uses the numeric id directly, for example ".../cameras/42".
        return context.getString(R.string.tgcameras_api_base) + "/cameras/" + m_tgCamera.getId();
    }

    @Override
    public void fetch(@NotNull Context c) {
        fetch(c, TGCamera.class, null, null);
    }

    @Override
    public void fetch(@NotNull Context c, @Nullable Map<String, String> params) {
        fetch(c, TGCamera.class, params, null);
    }

    @Nullable
    @Override
    public Object processJSONResponse(@NotNull ApiResponseWrapper response) {
        Object tgCameraObject = response.getFirstInstance();
        // A response whose first instance is missing or is not a TGCamera leaves the current
        // m_tgCamera unchanged. The method returns null on every path.
        if (tgCameraObject != null && tgCameraObject instanceof TGCamera) {
            m_tgCamera = (TGCamera) tgCameraObject;
        } else {
            CrcLogger.LOG_ERROR(LOG_TAG, "Response is not a valid instance of TGCamera");
        }
        return null;
    }

    // Parcelable

    public static final Parcelable.Creator<Camera> CREATOR = new Parcelable.Creator<Camera>() {
        public Camera createFromParcel(@NotNull Parcel in) {
            return new Camera(in);
        }

        @NotNull
        public Camera[] newArray(int size) {
            return new Camera[size];
        }
    };

    private Camera(@NotNull Parcel in) {
        // Read out everything from the bundle
        Bundle tempBundle = in.readBundle(Camera.class.getClassLoader());
        // The TGCamera is read from the same key that writeToParcel uses.
        m_tgCamera = tempBundle.getParcelable(TG_CAMERA_KEY);
    }

    @Override
    public void writeToParcel(@NotNull Parcel out, int flags) {
        // Write our bundle
        Bundle tempBundle = new Bundle(1);
        tempBundle.putParcelable(TG_CAMERA_KEY, m_tgCamera);
        out.writeBundle(tempBundle);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
