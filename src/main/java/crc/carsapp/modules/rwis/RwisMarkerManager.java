/*
 * Keeps one Google Maps marker per weather station report, keyed by station id in the inherited
 * m_markers map, and updates those markers as the station collection reports changes. The
 * constructor stores the map, a weak context reference and the collection, using an empty one if
 * none is given. When the collection sends an update, markers for removed reports come off the map
 * first. Then, if display is on, the new reports go to addOverlaysForModels, which creates a
 * marker for an unseen id and moves the existing marker otherwise.
 */
package crc.carsapp.modules.rwis;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;

import crc.apikit.CollectionUpdateData;
import crc.apikit.CrcLogger;
import crc.apikit.Fetchable;
import crc.carsapp.modules.rwis.collections.RwisCollection;
import crc.carsapp.modules.rwis.models.RwisValueConverter;
import crc.carsapp.modules.rwis.models.StationReport;
import crc.carsapp.overlayManagers.OverlayManager;
import crc.carsapp.util.GoogleMapsMarkerWrapper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RwisMarkerManager extends OverlayManager<StationReport>
{
    private static final String LOG_TAG = "RwisMarkerManager";

    @NotNull
    private final RwisValueConverter m_valueConverter;

    public RwisMarkerManager(@NotNull Context context, @NotNull GoogleMap map, @Nullable RwisCollection rwisCollection)
    {
        // The context is held through a WeakReference, so this manager does not keep it from being
        // garbage collected.
        m_context = new WeakReference<>(context);
        m_map = map;

        setCollection(rwisCollection == null ? new RwisCollection() : rwisCollection);

        m_valueConverter = new RwisValueConverter();
    }

    @Override
    protected void addOverlaysForModels(@NotNull List<StationReport> models)
    {
        // Without a map nothing can be drawn, so the whole batch is skipped and logged, and
        // m_markers is left unchanged.
        if(m_map == null)
        {
            CrcLogger.LOG_ERROR(LOG_TAG, "Map instance is null. Cannot add RWIS overlays to map");
            return;
        }

        // The loop runs over a copy, so later changes to the caller's list do not affect this
        // pass.
        List<StationReport> reportsToDisplay = new ArrayList<>(models.size());
        reportsToDisplay.addAll(models);

        for(StationReport stationReport : reportsToDisplay)
        {
            // The station id is the key into m_markers. Each key maps to a one-element list, and
            // only its first entry is read.
            int markerHash = stationReport.getStationId();

            GoogleMapsMarkerWrapper existingMarker = null;

            BitmapDescriptor descriptor = BitmapDescriptorFactory.fromResource(m_valueConverter.iconResourceIdForStation(stationReport));

            List<GoogleMapsMarkerWrapper> existingWrapper = m_markers.get(markerHash);
            if(existingWrapper != null && existingWrapper.size() > 0)
            {
                existingMarker = existingWrapper.get(0);
            }
            // For example, a report for station 42 with no entry yet gets a new marker, centred on
            // its position by the 0.5/0.5 anchor and stored under 42. A later report for station
            // 42 only moves that marker.
            if(existingMarker == null)
            {
                MarkerOptions options = new MarkerOptions()
                        .position(stationReport.getLocation().getPosition())
                        .icon(descriptor)
                        .anchor(0.5f, 0.5f);

                GoogleMapsMarkerWrapper newMarker = new GoogleMapsMarkerWrapper(options, m_map);
                List<GoogleMapsMarkerWrapper> newWrapper = new ArrayList<GoogleMapsMarkerWrapper>(1);
                newWrapper.add(newMarker);

                m_markers.put(stationReport.getStationId(), newWrapper);
            }
            else
            {
                existingMarker.setPosition(stationReport.getLocation().getPosition());
            }
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onFetchableUpdate(@NotNull Fetchable fetchable, @Nullable Object data)
    {
        if(data == null)
        {
            CrcLogger.LOG_WARNING(LOG_TAG, "No data returned to onFetchableUpdate from RwisMarkerManager");
            return;
        }

        // Unchecked cast: data is taken to be the collection's update object for station reports.
        // Anything else throws ClassCastException here.
        CollectionUpdateData<StationReport> updateData = (CollectionUpdateData<StationReport>)data;

        // Remove markers
        for(StationReport stationReport : updateData.getRemovedModels())
        {
            // A marker is removed from m_markers and from the map by station id. An id with no
            // entry is skipped.
            int key = stationReport.getStationId();

            List<GoogleMapsMarkerWrapper> markers = m_markers.remove(key);
            if(markers != null)
            {
                for(GoogleMapsMarkerWrapper marker : markers)
                {
                    marker.remove();
                }
            }
        }

        // New reports are drawn only while marker display is on, but the removals above happen
        // either way.
        if(m_shouldDisplayMarkers)
        {
            addOverlaysForModels(updateData.getNewModels());
        }
    }

    @Override
    public void onFetchableFailure(@NotNull Fetchable fetchable, int errorCode)
    {
        CrcLogger.LOG_ERROR(LOG_TAG, "Fetch of Station Report collection failed. Error code is " +
                errorCode);
    }
}
