/*
 * Holds the weather station reports and fetches them in a fixed chain: display field settings
 * first, then cameras, then the station reports. Each step starts from onFetchableUpdate when the
 * step before it reports success. When the station response arrives, processJSONResponse swaps in
 * the new list, and filterStations runs each report through the display fields and attaches the
 * nearest camera within a distance limit read from a string resource. The context is kept weakly
 * between steps, and a step stops with a warning if the context has been collected. Only the
 * report list survives parcelling.
 */
package crc.carsapp.modules.rwis.collections;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import crc.apikit.ApiResponseWrapper;
import crc.apikit.CollectionUpdateData;
import crc.apikit.CrcLogger;
import crc.apikit.Fetchable;
import crc.apikit.ModelCollection;
import crc.carsapp.R;
import crc.carsapp.modules.cameras.collections.CameraCollection;
import crc.carsapp.modules.cameras.models.Camera;
import crc.carsapp.modules.rwis.models.RwisValueConverter;
import crc.carsapp.modules.rwis.models.StationReport;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RwisCollection extends ModelCollection<StationReport> implements Parcelable,
        Fetchable.FetchableListener
{
    private static final String LOG_TAG = "RwisCollection";

    private static final String RWIS_COLLECTION_STATION_REPORTS_KEY = "stationReports";

    /**
     * Set by fetchCameras and reused on later fetches while it holds at least one camera.
     * findNearbyCamera searches it.
     */
    @Nullable
    private CameraCollection m_cameraCollection;

    /**
     * Replaced by fetchDisplayFields. filterStations needs it and skips all filtering while it is
     * null.
     */
    @Nullable
    private RwisDisplayFieldCollection m_fieldDisplayCollection;

    @NotNull
    private WeakReference<Context> m_context = new WeakReference<Context>(null);

    /**
     * Distance limit for a nearby camera, parsed in fetch and compared with Location.distanceTo
     * results, which are in metres.
     */
    private double m_maximumCameraDistance;

    public RwisCollection()
    {
    }

    /**
     * Restores only the report list. Cameras, display fields, the distance limit and the context
     * stay unset until fetch runs again. The class loader lets the bundle rebuild StationReport
     * instances.
     */
    private RwisCollection(@NotNull Parcel parcel)
    {
        Bundle bundle = parcel.readBundle(StationReport.class.getClassLoader());
        m_models = bundle.getParcelableArrayList(RWIS_COLLECTION_STATION_REPORTS_KEY);
    }

    /**
     * Linear scan that returns the first report with the given id, or null when none matches.
     */
    @Nullable
    public StationReport findItemById(int stationId)
    {
        StationReport foundStationReport = null;

        for(StationReport stationReport : m_models)
        {
            if(stationReport.getStationId() == stationId)
            {
                foundStationReport = stationReport;
                break;
            }
        }

        return foundStationReport;
    }

    /**
     * The returned collection holds the same StationReport objects, not copies, and has no
     * cameras, display fields or context of its own.
     */
    @SuppressWarnings("unchecked")
    @NotNull
    public RwisCollection getStationsInBounds(@NotNull LatLngBounds bounds)
    {
        ArrayList<StationReport> stationsInBounds = new ArrayList<>();
        for(StationReport stationReport : m_models)
        {
            if(bounds.contains(stationReport.getLocation().getPosition()))
            {
                stationsInBounds.add(stationReport);
            }
        }

        RwisCollection collection = new RwisCollection();
        collection.m_models = stationsInBounds;

        return collection;
    }

    @Override
    public void fetch(@NotNull Context context)
    {
        // Stored before any step runs, because every later callback and helper reads the context
        // from here.
        m_context = new WeakReference<>(context);
        String cameraDistance = context.getString(R.string.rwis_maximumcameradistance);
        // Double.parseDouble throws NumberFormatException if the resource is not a number, before
        // any request starts.
        m_maximumCameraDistance = Double.parseDouble(cameraDistance);

        // Get our field display info first
        if(m_fieldDisplayCollection == null || m_fieldDisplayCollection.fieldsHaveLoaded() == false)
        {
            fetchDisplayFields();
        }
        else
        {
            fetchCameras();
        }
    }

    @Override
    public void fetch(@NotNull Context context, @Nullable Map<String, String> params)
    {
        // This overload goes straight to the station request with the given parameters, bypassing
        // the display field and camera steps. filterStations then uses whatever those fields
        // currently hold.
        super.fetch(context, StationReport.class, params, null);
    }

    @Override
    public void onFetchableUpdate(@NotNull Fetchable fetchable, @Nullable Object cookie)
    {
        // Callbacks from the helper collections move the chain forward: display fields done leads
        // to cameras, and cameras done leads to the station request. Updates from any other
        // fetchable do nothing here.
        if(fetchable instanceof RwisDisplayFieldCollection)
        {
            fetchCameras();
        }
        else if(fetchable instanceof CameraCollection)
        {
            CrcLogger.LOG_INFO(LOG_TAG, "Fetching station data for RWIS");
            if(m_context.get() != null)
            {
                super.fetch(m_context.get(), StationReport.class, null, null);
            }
            else
            {
                CrcLogger.LOG_WARNING(LOG_TAG, "Context is null. Cannot continue with fetch of RWIS.");
            }
        }
    }

    @Override
    public void onFetchableFailure(@NotNull Fetchable fetchable, int errorCode)
    {
        // Failures are only logged, so the chain ends at the failed step and no station request is
        // made.
        if(fetchable instanceof RwisDisplayFieldCollection)
        {
            CrcLogger.LOG_ERROR(LOG_TAG, "Fetch of RWIS Display Field collection failed. " +
                    "Error code is " + errorCode);
        }
        else if(fetchable instanceof CameraCollection)
        {
            CrcLogger.LOG_ERROR(LOG_TAG, "Fetch of camera collection failed. Error code is " +
                    errorCode);
        }
    }

    private void fetchDisplayFields()
    {
        CrcLogger.LOG_INFO(LOG_TAG, "Fetching display fields for RWIS");
        if(m_context.get() != null)
        {
            m_fieldDisplayCollection = new RwisDisplayFieldCollection();
            m_fieldDisplayCollection.addListener(this);
            m_fieldDisplayCollection.fetch(m_context.get());
        }
        else
        {
            CrcLogger.LOG_WARNING(LOG_TAG, "Context is null. Fetch of display fields " +
                    "not done.");
        }
    }

    private void fetchCameras()
    {
        // Cameras are fetched only when none are held, so a camera collection that came back empty
        // is fetched again on every call.
        if(m_cameraCollection == null || m_cameraCollection.getAllModels().size() == 0)
        {
            CrcLogger.LOG_INFO(LOG_TAG, "Fetching cameras for RWIS");
            if(m_context.get() != null)
            {
                m_cameraCollection = new CameraCollection();
                m_cameraCollection.addListener(this);
                m_cameraCollection.fetch(m_context.get());
            }
            else
            {
                CrcLogger.LOG_WARNING(LOG_TAG, "Context is null. Cannot fetch cameras.");
            }
        }
        else
        {
            CrcLogger.LOG_INFO(LOG_TAG, "Fetching stations (cameras already loaded)");
            if(m_context.get() != null)
            {
                super.fetch(m_context.get(), StationReport.class, null, null);
            }
            else
            {
                CrcLogger.LOG_WARNING(LOG_TAG, "Context is null. Cannot fetch weather stations.");
            }
        }
    }

    @Nullable
    @Override
    public String getURL(@NotNull Context context)
    {
        return context.getString(R.string.tgrwis_api_base)+"/stationReports";
    }

    /**
     * Process a JSON response from the server.
     */
    @Nullable
    @Override
    @SuppressWarnings("unchecked")
    public CollectionUpdateData<StationReport> processJSONResponse(@NotNull ApiResponseWrapper apiResponseWrapper)
    {
        CollectionUpdateData<StationReport> updateData = null;

        if(apiResponseWrapper.wasRequestSuccessful())
        {
            ArrayList<StationReport> returnedStations = null;
            try
            {
                returnedStations = (ArrayList<StationReport>)apiResponseWrapper.getObjectArray();
            }
            catch(ClassCastException classCast)
            {
                CrcLogger.LOG_ERROR(LOG_TAG, "Unable to cast response to list of StationReport instances");
            }


            if(returnedStations != null)
            {
                // The new list replaces m_models before filtering, because filterStations walks
                // m_models. The previous list is handed on in the update data.
                ArrayList<StationReport> oldStations = m_models;
                m_models = returnedStations;

                filterStations();

                updateData = new CollectionUpdateData<StationReport>(m_models, null, oldStations);
            }
            else
            {
                CrcLogger.LOG_ERROR(LOG_TAG, "Null station data returned by server");
            }
        }
        else
        {
            CrcLogger.LOG_ERROR(LOG_TAG, "Server request for RWIS Stations failed. Reason is " +
                    apiResponseWrapper.getErrorMessage());
        }

        return updateData;
    }

    private void filterStations()
    {
        // Both the display fields and a live context are needed. If either is missing, the reports
        // are stored unfiltered and with no nearby camera.
        if(m_fieldDisplayCollection != null && m_context.get() != null)
        {
            RwisValueConverter converter = new RwisValueConverter();
            for(StationReport stationReport : m_models)
            {

                stationReport.filterStationData(m_fieldDisplayCollection, converter, m_context.get());
                findNearbyCamera(stationReport);
            }
        }
        else
        {
            CrcLogger.LOG_WARNING(LOG_TAG, "Field Display Collection is null. Cannot filter stations");
        }
    }

    /**
     * Tracks the closest camera under a search radius 100 larger than the limit, then attaches it
     * only if it lies within the limit itself. With a limit of 500, a camera at 550 would be kept
     * as closest but not attached, while one at 480 would be attached. With no camera collection,
     * nothing is attached.
     */
    private void findNearbyCamera(StationReport stationReport)
    {
        // How far to look for cameras
        double closestDistance = m_maximumCameraDistance + 100;
        Camera nearbyCamera = null;

        LatLng position = stationReport.getLocation().getPosition();

        if(m_cameraCollection != null)
        {
            for(Camera camera : m_cameraCollection.getAllModels())
            {
                double distance = distanceBetween(position, camera.getLocation());
                if(distance < closestDistance)
                {
                    closestDistance = distance;
                    nearbyCamera = camera;
                }
            }
        }

        if(nearbyCamera != null && closestDistance <= m_maximumCameraDistance)
        {
            stationReport.setNearbyCamera(nearbyCamera);
        }
    }

    /**
     * Builds two throwaway Location objects to use Android's distanceTo, which returns metres. The
     * provider name is only a label.
     */
    private float distanceBetween(LatLng a, LatLng b)
    {
        Location aLocation = new Location("gps");
        Location bLocation = new Location("gps");

        aLocation.setLatitude(a.latitude);
        aLocation.setLongitude(a.longitude);

        bLocation.setLatitude(b.latitude);
        bLocation.setLongitude(b.longitude);

        return aLocation.distanceTo(bLocation);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i)
    {
        // Writes only the report list, under the same key the parcel constructor reads.
        Bundle bundle = new Bundle(1);
        bundle.putParcelableArrayList(RWIS_COLLECTION_STATION_REPORTS_KEY, m_models);

        parcel.writeBundle(bundle);
    }

    public static final Creator<RwisCollection> CREATOR = new Creator<RwisCollection>()
    {

        @Override
        public RwisCollection createFromParcel(Parcel source)
        {
            return new RwisCollection(source);
        }

        @Override
        public RwisCollection[] newArray(int size)
        {
            return new RwisCollection[size];
        }
    };
}
