/*
 * Keeps the map overlays drawn for a model collection, grouped per id key into lists of markers,
 * polylines and polygons. refresh binds a context and map, removes what was drawn and, if display
 * is on, redraws through setShouldDisplayMarkers into the subclass's addOverlaysForModels with
 * every model of the collection. setCollection must run before anything can be drawn, because
 * without a collection the display path only removes overlays. getIdForOverlay maps an overlay
 * back to the key it is stored under.
 */
package crc.carsapp.overlayManagers;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.Polyline;

import crc.apikit.Fetchable;
import crc.apikit.ModelCollection;
import crc.carsapp.util.GoogleMapsMarkerWrapper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class OverlayManager<ModelType> implements Fetchable.FetchableListener {
    /**
     * Each key can own several overlays, so values are lists; as ConcurrentHashMaps these maps
     * reject null keys and values.
     */
    @NotNull protected Map<Object, List<GoogleMapsMarkerWrapper>> m_markers = new ConcurrentHashMap<>();
    @NotNull protected Map<Object, List<Polyline>> m_polylines = new ConcurrentHashMap<>();
    @NotNull protected Map<Object, List<Polygon>> m_polygons = new ConcurrentHashMap<>();
    protected boolean m_shouldDisplayMarkers;
    @Nullable protected GoogleMap m_map;
    @Nullable protected ModelCollection<ModelType> m_modelCollection;
    /**
     * Held weakly so the manager does not keep a context alive; it stays null until refresh runs.
     */
    protected WeakReference<Context> m_context;

    /**
     * Only the map reference is dropped; tracked overlays and the display flag are left as they
     * are.
     */
    public void clearMap() {
        m_map = null;
    }

    // Marker Control
    public void setShouldDisplayMarkers(boolean shouldDisplayMarkers) {
        // Skipping an unchanged value stops repeated calls from drawing duplicate overlays, which
        // is why refresh clears the flag before setting it again.
        if (m_shouldDisplayMarkers == shouldDisplayMarkers) return;

        m_shouldDisplayMarkers = shouldDisplayMarkers;
        // With the flag true but no collection, control falls to the else branch, so overlays are
        // removed while the flag stays true.
        if(m_shouldDisplayMarkers && m_modelCollection != null) {
            addOverlaysForModels(m_modelCollection.getAllModels());
        } else {
            removeAllOverlays();
        }
    }

    public void removeAllOverlays() {
        for(Map.Entry<Object, List<GoogleMapsMarkerWrapper>> markerMap : m_markers.entrySet()) {
            for(GoogleMapsMarkerWrapper marker : markerMap.getValue()) {
                marker.remove();
            }
        }
        m_markers = new ConcurrentHashMap<>();

        for(Map.Entry<Object, List<Polyline>> polylineMap : m_polylines.entrySet()) {
            for(Polyline polyline : polylineMap.getValue()) {
                polyline.remove();
            }
        }
        m_polylines = new ConcurrentHashMap<>();

        for(Map.Entry<Object, List<Polygon>> polygonMap : m_polygons.entrySet()) {
            for(Polygon polygon : polygonMap.getValue()) {
                polygon.remove();
            }
        }
        m_polygons = new ConcurrentHashMap<>();
    }

    public void refresh(@NotNull Context context, @NotNull GoogleMap map) {
        // Old overlays are removed first, so nothing drawn for the previous map stays tracked
        // after the switch.
        removeAllOverlays();
        m_context = new WeakReference<>(context);
        m_map = map;

        if(m_shouldDisplayMarkers) {
            // Forcing the flag false lets the next call pass its unchanged-value guard and redraw;
            // if the flag was already false, nothing is drawn.
            m_shouldDisplayMarkers = false;
            setShouldDisplayMarkers(true);
        }

    }

    // Returns null when the overlay isn't tracked by this manager
    @Nullable
    public Object getIdForOverlay(@NotNull Object overlay) {
        // Scans markers, then polylines, then polygons, returning the first key whose list holds
        // an equal overlay; wrappers with no marker are skipped.
        for(Map.Entry<Object, List<GoogleMapsMarkerWrapper>> markerMap : m_markers.entrySet()) {
            for(GoogleMapsMarkerWrapper markerWrapper : markerMap.getValue()) {
                Marker marker = markerWrapper.getMarker();
                if(marker != null && marker.equals(overlay)) {
                    return markerMap.getKey();
                }
            }
        }
        for(Map.Entry<Object, List<Polyline>> polylineMap : m_polylines.entrySet()) {
            for(Polyline polyline : polylineMap.getValue()) {
                if(polyline.equals(overlay)) {
                    return polylineMap.getKey();
                }
            }
        }
        for(Map.Entry<Object, List<Polygon>> polygonMap : m_polygons.entrySet()) {
            for(Polygon polygon : polygonMap.getValue()) {
                if(polygon.equals(overlay)) {
                    return polygonMap.getKey();
                }
            }
        }
        return null;
    }

    // Model Object Handling

    protected void setCollection(@NotNull ModelCollection<ModelType> collection) {
        // Compared by reference: passing the current collection again neither re-registers nor
        // redraws, and switching detaches the old listener so only one collection notifies this
        // manager.
        if(m_modelCollection != collection) {
            if(m_modelCollection != null) {
                m_modelCollection.removeListener(this);
            }
            m_modelCollection = collection;
            m_modelCollection.addListener(this);
        }
    }

    /**
     * The new list's order follows map iteration, which ConcurrentHashMap does not define.
     */
    protected List<GoogleMapsMarkerWrapper> getAllMarkers() {
        List<GoogleMapsMarkerWrapper> allMarkers = new ArrayList<>();
        for(Map.Entry<Object, List<GoogleMapsMarkerWrapper>> markerMap : m_markers.entrySet()) {
            for(GoogleMapsMarkerWrapper wrapper : markerMap.getValue()) {
                allMarkers.add(wrapper);
            }
        }
        return allMarkers;
    }


    protected abstract void addOverlaysForModels(List<ModelType> models);

}
