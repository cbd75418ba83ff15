/*
 * Holds the list of Camera models fetched from the camera API and hands out filtered copies of it,
 * by a CollectionFilter or by map bounds, along with lookups by id. Both fetch overloads call the
 * inherited fetch with TGCamera as the response type. processJSONResponse then turns each public
 * TGCamera into a Camera, replaces m_models, sorts it, and returns the new and replaced lists as a
 * CollectionUpdateData. For Parcelable, the list travels inside a Bundle under the "cameras" key.
 */
package crc.carsapp.modules.cameras.collections;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLngBounds;

import crc.apikit.ApiResponseWrapper;
import crc.apikit.CollectionUpdateData;
import crc.apikit.CrcLogger;
import crc.carsapp.R;
import crc.carsapp.modules.cameras.models.Camera;
import crc.carsapp.modules.cameras.models.TGCamera;
import crc.carsapp.modules.imageWithLocation.collections.CollectionFilter;
import crc.carsapp.modules.imageWithLocation.collections.CollectionWithLocationFilter;
import crc.carsapp.modules.imageWithLocation.models.ImageWithLocation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A collection of TGCams.
 */
public class CameraCollection extends CollectionWithLocationFilter<Camera> implements Parcelable {

    private static final String LOG_TAG = "CameraCollection";

    private static final String CAMERA_COLLECTION_CAMERAS_KEY = "cameras";

    /**
     * Linear scan that compares each camera's string id, the decimal form of its numeric id, to
     * cameraId and returns the first match. It returns null when nothing matches or the list is
     * empty.
     */
    @Nullable
    @Override
    public ImageWithLocation findItemById(@NotNull String cameraId) {
        for (Camera camera : m_models) {
            if (camera.getId().equals(cameraId)) {
                return camera;
            }
        }
        return null;
    }

    public CameraCollection() {
        super();
    }

    @NotNull
    @Override
    public CameraCollection filterCollection(@NotNull CollectionFilter filter) {
        // The result is a new collection with a new list, but it holds the same Camera instances;
        // this collection's list is left unchanged.
        ArrayList<Camera> filteredCameras = new ArrayList<>();
        for (Camera camera : m_models) {
            if (filter.isItemInRange(camera)) {
                filteredCameras.add(camera);
            }
        }
        CameraCollection filteredCollection = new CameraCollection();
        filteredCollection.m_models = filteredCameras;
        return filteredCollection;
    }

    @NotNull
    @Override
    public CameraCollection filterCollectionToBounds(@NotNull LatLngBounds bounds) {
        ArrayList<Camera> filteredCameras = new ArrayList<>();
        for (Camera camera : m_models) {
            // LatLngBounds.contains tests the LatLng that Camera builds from its TGCamera
            // location.
            if (bounds.contains(camera.getLocation())) {
                filteredCameras.add(camera);
            }
        }
        CameraCollection filteredCollection = new CameraCollection();
        filteredCollection.m_models = filteredCameras;
        return filteredCollection;
    }

    /**
     * Helper method to determine if this collection has any cameras that can be shown to the user.
     * A camera can be shown if at least one of its views is less than a configurable number of minutes old
     * and has a non-empty image URL
     *
     * @return true if the collection has valid cameras and false otherwise
     */
    public boolean hasValidItems() {
        // Returns at the first camera that has a current view with an image URL; an empty
        // collection gives false.
        boolean containsValidCamera = false;
        for (Camera camera : m_models) {
            if (camera.hasValidView()) {
                containsValidCamera = true;
                break;
            }
        }
        return containsValidCamera;
    }

    @Override
    public boolean hasItems() {
        // Counts every camera whether or not its views are valid, so this can be true while
        // hasValidItems is false.
        return m_models.size() > 0;
    }

    @Nullable
    @Override
    public String getURL(@NotNull Context context) {
        return context.getString(R.string.tgcameras_api_base) + "/cameras";
    }

    @Override
    public void fetch(@NotNull Context context) {
        CrcLogger.LOG_INFO(LOG_TAG, "Starting fetch of camera collection");
        // Passing TGCamera.class makes the inherited fetch parse the response into TGCamera
        // objects, which processJSONResponse casts back to a list.
        fetch(context, TGCamera.class, null, null);
    }

    @Override
    public void fetch(@NotNull Context c, @Nullable Map<String, String> params) {
        CrcLogger.LOG_INFO(LOG_TAG, "Starting fetch of camera collection");
        fetch(c, TGCamera.class, params, null);
    }

    @Nullable
    @Override
    public CollectionUpdateData<Camera> processJSONResponse(@NotNull ApiResponseWrapper response) {
        CrcLogger.LOG_INFO(LOG_TAG, "Starting processing of camera collection fetch results");
        CollectionUpdateData<Camera> diff = null;
        if (response.wasRequestSuccessful()) {
            // diff stays null on the failed-request, failed-cast and null-array paths, so callers
            // receive null and m_models keeps its old content in those cases.
            ArrayList<TGCamera> tgCameras = null;
            try {
                //noinspection unchecked
                tgCameras = (ArrayList<TGCamera>) response.getObjectArray();
            } catch (ClassCastException e) {
                CrcLogger.LOG_ERROR(LOG_TAG, "Unable to cast response to an array of TGCamera instances");
            }
            if (tgCameras != null) {
                ArrayList<Camera> updatedCameras = new ArrayList<>(tgCameras.size());
                for (TGCamera tgCamera : tgCameras) {
                    // Cameras that are not public are dropped and only logged, so the new list can
                    // be shorter than the response.
                    if (tgCamera.getPublic()) {
                        updatedCameras.add(new Camera(tgCamera));
                    } else {
                        CrcLogger.LOG_INFO(LOG_TAG, "Camera " + tgCamera.getName() + " is not public");
                    }
                }
                // The previous list is kept so the returned diff can carry both what was replaced
                // and what replaced it.
                ArrayList<Camera> oldCameras = m_models;
                m_models = updatedCameras;
                try {
                    // Sorts by the cameras' natural ordering. An IllegalArgumentException, which
                    // Collections.sort may throw when that ordering breaks the Comparable
                    // contract, is only logged, and the new list is kept and reported anyway.
                    Collections.sort(m_models);
                } catch (IllegalArgumentException e) {
                    CrcLogger.LOG_WARNING(LOG_TAG, e.getMessage());
                }
                // The new list goes first and the replaced list last; the middle argument is
                // passed as null.
                diff = new CollectionUpdateData<>(m_models, null, oldCameras);
            } else {
                CrcLogger.LOG_ERROR(LOG_TAG, "No camera instances returned");
            }
        } else {
            CrcLogger.LOG_ERROR(LOG_TAG, "Camera request was not successful. Reason is " + response.getErrorMessage());
        }
        CrcLogger.LOG_INFO(LOG_TAG, "Completed processing of camera collection fetch results");
        return diff;
    }

    public static final Parcelable.Creator<CameraCollection> CREATOR = new Parcelable.Creator<CameraCollection>() {
        public CameraCollection createFromParcel(Parcel in) {
            return new CameraCollection(in);
        }

        public CameraCollection[] newArray(int size) {
            return new CameraCollection[size];
        }
    };

    private CameraCollection(@NotNull Parcel in) {
        super();
        // The Bundle is read with this class's loader, and m_models is taken from the same key
        // that writeToParcel uses.
        Bundle tempBundle = in.readBundle(CameraCollection.class.getClassLoader());
        m_models = tempBundle.getParcelableArrayList(CAMERA_COLLECTION_CAMERAS_KEY);
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The capacity of 1 matches the single entry written below.
        Bundle tempBundle = new Bundle(1);
        tempBundle.putParcelableArrayList(CAMERA_COLLECTION_CAMERAS_KEY, m_models);
        out.writeBundle(tempBundle);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
