/*
 * Fetches the cameras that lie along a given geometry by POSTing a JSON query to the camera API's
 * geometryFilter endpoint. The constructor fixes the URL from a string resource.
 * fetchAlongGeometry builds the query and runs the POST on the inherited m_executorService.
 * processJSONResponse then replaces m_models and tells listeners of an update or an error, so that
 * notification happens on the executor's thread. For Parcelable, the camera list and URL go into a
 * Bundle.
 */
package crc.carsapp.modules.cameras.collections;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import crc.apikit.ApiResponseWrapper;
import crc.apikit.CrcLogger;
import crc.apikit.GeometryCollection;
import crc.apikit.NetworkingHelper;
import crc.carsapp.R;
import crc.carsapp.modules.cameras.models.Camera;
import crc.carsapp.modules.cameras.models.TGCamera;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;

/**
 * The collection used to fetch the geometry filtered cameras
 */
public class CameraGeometryCollection extends GeometryCollection<Camera> implements Parcelable {

    private static final String LOG_TAG = "CameraGeometryCollection";

    private static final String CAMERA_GEOMETRY_COLLECTION_CAMERAS_KEY = "Cameras";

    @NotNull
    private final String m_url;

    private static final String CAMERA_GEOMETRY_COLLECTION_URL_KEY = "url";

    public CameraGeometryCollection(@NotNull Context c) {
        super();
        // The URL is resolved once here, so later fetches need no Context.
        m_url = c.getString(R.string.tgcameras_api_base) + "/cameras/geometryFilter";
    }

    public void fetchAlongGeometry(@NotNull ObjectNode geometry) {
        // Build the query frame
        final ObjectNode queryParams = JsonNodeFactory.instance.objectNode();
        queryParams.set("geometry", geometry);
        queryParams.put("geometryPadding", .001);
        CrcLogger.LOG_INFO(LOG_TAG, "query params = " + queryParams.toString());
        // Execute the fetch and process in a background thread
        m_executorService.execute(new Runnable() {
            @Override
            public void run() {
                ApiResponseWrapper response = NetworkingHelper.jsonPOSTRequest(m_url, queryParams, TGCamera.class);
                processJSONResponse(response);
            }
        });
    }

    /**
     * Unlike CameraCollection, every camera is kept, nothing is sorted and nothing is returned;
     * results reach callers only through the listener notifications.
     */
    public void processJSONResponse(@NotNull ApiResponseWrapper response) {
        if (response.wasRequestSuccessful()) {
            ArrayList<TGCamera> tgCameras = null;
            try {
                //noinspection unchecked
                tgCameras = (ArrayList<TGCamera>) response.getObjectArray();
            } catch (ClassCastException e) {
                CrcLogger.LOG_ERROR(LOG_TAG, "Unable to cast response to list of TGCameras");
            }
            if (tgCameras != null) {
                ArrayList<Camera> updatedCameras = new ArrayList<>(tgCameras.size());
                for (TGCamera tgCamera : tgCameras) {
                    updatedCameras.add(new Camera(tgCamera));
                }
                // The list is replaced wholesale rather than merged, so cameras from a previous
                // geometry do not survive.
                m_models = updatedCameras;
                CrcLogger.LOG_INFO(LOG_TAG, "Fetched " + m_models.size() + " cameras along our route");
                notifyListenersOfUpdate();
            } else {
                // Internal error....
                notifyListenersOfError("Internal casting error FIXME");
            }
        } else {
            CrcLogger.LOG_ERROR(LOG_TAG, "Fetched failed. Reason is " + response.getErrorMessage());
            notifyListenersOfError(response.getErrorMessage());
        }
    }

    public static final Parcelable.Creator<CameraGeometryCollection> CREATOR = new Parcelable.Creator<CameraGeometryCollection>() {
        public CameraGeometryCollection createFromParcel(Parcel in) {
            return new CameraGeometryCollection(in);
        }

        public CameraGeometryCollection[] newArray(int size) {
            return new CameraGeometryCollection[size];
        }
    };

    @SuppressWarnings("unchecked")
    private CameraGeometryCollection(@NotNull Parcel in) {
        // Read out everything from the bundle
        Bundle tempBundle = in.readBundle(Camera.class.getClassLoader());

        // The key is "Cameras", capitalised, and must match the one written in writeToParcel.
        ArrayList<Camera> cameras = tempBundle.getParcelableArrayList(CAMERA_GEOMETRY_COLLECTION_CAMERAS_KEY);
        if (cameras != null) {
            m_models = cameras;
        } else {
            CrcLogger.LOG_ERROR(LOG_TAG, "Camera models are null in parcel. Setting to empty list");
            // A missing list becomes an empty one, so m_models is never null after restoring from
            // a parcel.
            m_models = new ArrayList<>(0);
        }

        // A missing URL restores as an empty string.
        m_url = tempBundle.getString(CAMERA_GEOMETRY_COLLECTION_URL_KEY, "");
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Write our bundle
        Bundle tempBundle = new Bundle(2);
        tempBundle.putParcelableArrayList(CAMERA_GEOMETRY_COLLECTION_CAMERAS_KEY, m_models);
        tempBundle.putString(CAMERA_GEOMETRY_COLLECTION_URL_KEY, m_url);
        out.writeBundle(tempBundle);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
