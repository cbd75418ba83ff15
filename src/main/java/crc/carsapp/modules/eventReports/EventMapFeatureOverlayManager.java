/*
 * Draws event map features on a Google map as markers, polylines and polygons, and keeps those
 * overlays in step with a fetched feature collection. Each collection update arrives through
 * onFetchableUpdate, which removes overlays for deleted features, rebuilds changed ones, adds new
 * ones, and then rebuilds any feature whose markers sit outside the visible region. Overlays are
 * stored per feature id in the inherited marker, polyline and polygon maps, which removeModels,
 * hasMarker and the getters all read. The context is held weakly, so icon loading, z-order and
 * line scaling each fall back when it has been released.
 */
package crc.carsapp.modules.eventReports;

import android.content.Context;
import android.graphics.Bitmap;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import crc.apikit.CollectionUpdateData;
import crc.apikit.CrcLogger;
import crc.apikit.Fetchable;
import crc.apikit.geometries.GeoJSONGeometryType;
import crc.carsapp.R;
import crc.carsapp.overlayManagers.OverlayManager;
import crc.carsapp.overlayManagers.OverlayQueryable;
import crc.carsapp.util.EventMapFeatureViewHelper;
import crc.carsapp.util.GoogleMapsMarkerWrapper;
import crc.carsapp.util.ImageCache;
import crc.carsapp.util.tasks.GetMarkerIconImageAsyncTask;
import crc.eventreportskit.collections.AuxiliaryEventMapFeatureCollection;
import crc.eventreportskit.collections.EventMapFeatureCollection;
import crc.eventreportskit.models.EventMapFeature;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class EventMapFeatureOverlayManager extends OverlayManager<EventMapFeature> implements Fetchable.FetchableListener, OverlayQueryable {

  private static final String LOG_TAG = "EventMapFeatureOverlayManager";

  /**
   * Both constructors differ only in the collection type handed to setCollection. The context is
   * wrapped in a WeakReference so this manager does not keep it alive.
   */
  public EventMapFeatureOverlayManager(@NotNull Context context, @NotNull GoogleMap map,
                                @NotNull EventMapFeatureCollection eventMapFeatureCollection) {
    m_context = new WeakReference<>(context);
    m_map = map;
    setCollection(eventMapFeatureCollection);
  }

  public EventMapFeatureOverlayManager(@NotNull Context context, @NotNull GoogleMap map,
                                       @NotNull AuxiliaryEventMapFeatureCollection auxiliaryEventMapFeatureCollection) {
    m_context = new WeakReference<>(context);
    m_map = map;
    setCollection(auxiliaryEventMapFeatureCollection);
  }

  @Override
  public void onFetchableUpdate(@NotNull Fetchable fetchable, @Nullable Object data) {
    if (data == null) {
      CrcLogger.LOG_INFO(LOG_TAG, "Event map feature data in onFetchableUpdate is null");
      return;
    }
    // Order matters here. Removals run first. Each update removes a feature's drawn overlays
    // before re-adding it, so the old shapes are not left on the map. Only after all additions are
    // markers checked against the visible region. The payload is assumed to be a
    // CollectionUpdateData, and any other type fails this cast.
    CollectionUpdateData collectionUpdateData = (CollectionUpdateData) data;
    removeModels(collectionUpdateData.getRemovedModels());
    updateModels(collectionUpdateData.getUpdatedModels());
    addModels(collectionUpdateData.getNewModels());
    repositionMarkersForModels();
  }

  @Override
  public void onFetchableFailure(@NotNull Fetchable fetchable, int errorCode) {
    CrcLogger.LOG_ERROR(LOG_TAG, "Fetch of event map feature collection failed. Error code is " + errorCode);
  }

  /**
   * Flattens the per-feature polyline lists into one new list, so a multi-line-string feature
   * contributes one polyline per path.
   */
  public Collection<Polyline> getPolylines() {
    List<Polyline> polylines = new ArrayList<>();

    for (List<Polyline> allPolylinesForEventMapFeature: m_polylines.values()) {
      polylines.addAll(allPolylinesForEventMapFeature);
    }

    return polylines;
  }

  public Collection<Polygon> getPolygons() {
    List<Polygon> polygons = new ArrayList<>();

    for (List<Polygon> allPolygonsForEventMapFeature : m_polygons.values()) {
      polygons.addAll(allPolygonsForEventMapFeature);
    }

    return polygons;
  }

  @Override
  public boolean hasMarker(@Nullable GoogleMapsMarkerWrapper marker) {
    for (List<GoogleMapsMarkerWrapper> allMarkersForEventMapFeature : m_markers.values()) {
      if(allMarkersForEventMapFeature.contains(marker)) {
        return true;
      }
    }

    return false;
  }

  @Override
  protected void addOverlaysForModels(@NotNull List<EventMapFeature> eventMapFeatures) {
    if(m_map == null) {
      CrcLogger.LOG_ERROR(LOG_TAG, "Map instance is null. Cannot add event overlays");
      return;
    }

    // Line widths are multiplied by the screen's scaled density. With no context the factor stays
    // 1, so a width of 4 draws 4 pixels rather than 12 on a density-3 screen.
    float scaledDensity = 1f;
    Context context = m_context.get();
    if(context != null) {
      scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
    }
    else {
      CrcLogger.LOG_WARNING(LOG_TAG, "Context is null. Not sure how to proceed.");
    }

    List<EventMapFeature> copyOfEventMapFeatures = new ArrayList<>(eventMapFeatures.size());
    copyOfEventMapFeatures.addAll(eventMapFeatures);
    for(EventMapFeature eventMapFeature : copyOfEventMapFeatures) {
      GeoJSONGeometryType geType = eventMapFeature.getGeometryType();
      if(doesEventMapFeatureRequireMarker(eventMapFeature)) {
        // Prefers the feature's primary coordinates inside the current visible bounds, so markers
        // land on screen. If none fall inside, all primary coordinates are used, one marker each.
        List<LatLng> visibleCords = eventMapFeature.primaryCoordinatesUsingBounds(m_map.getProjection().getVisibleRegion().latLngBounds);
        if(visibleCords.size() == 0) {
          visibleCords = eventMapFeature.getPrimaryCoordinates();
        }
        List<GoogleMapsMarkerWrapper> markers = new ArrayList<>();
        for(LatLng latLng : visibleCords) {
          MarkerOptions options = new MarkerOptions()
                  .anchor(0.5f, 0.5f)
                  .position(latLng);
          if(context != null) {
            int zIndexBase = context.getResources().getInteger(R.integer.event_map_feature_base_z_index);
            // Lower priority values draw higher. With base B, priority 2 gives B+8 and priority 5
            // gives B+5, so the priority-2 marker sits on top. No z-index is set when the context
            // is gone.
            options.zIndex(zIndexBase + (10 - eventMapFeature.getPriority()));
          }
          GoogleMapsMarkerWrapper marker = new GoogleMapsMarkerWrapper(options, m_map);
          setIconForEventMapFeature(eventMapFeature, marker);
          markers.add(marker);
        }
        // Stored under the feature id, replacing any earlier list for that id without removing its
        // drawn markers, which is why updates call removeModels first.
        m_markers.put(eventMapFeature.getId(), markers);
      }
      if(eventMapFeature.isExtentAlwaysVisible()) {
        if (geType == GeoJSONGeometryType.LINE_STRING || geType == GeoJSONGeometryType.MULTI_LINE_STRING) {
          List<List<LatLng>> pathPoints = eventMapFeature.getPath();
          List<Polyline> polylines = new ArrayList<>(pathPoints.size());
          for (List<LatLng> pathPointsInPath : pathPoints) {
            PolylineOptions options = new PolylineOptions();
            options.addAll(pathPointsInPath);
            options.width(eventMapFeature.getLineWidth() * scaledDensity);
            options.color(eventMapFeature.getLineColor());
            options.clickable(true);
            if(context != null) {
              int zIndexBase = context.getResources().getInteger(R.integer.event_map_feature_base_z_index);
              options.zIndex(zIndexBase + (10 - eventMapFeature.getPriority()));
            }
            polylines.add(m_map.addPolyline(options));
          }
          m_polylines.put(eventMapFeature.getId(), polylines);
        } else if (geType == GeoJSONGeometryType.POLYGON || geType == GeoJSONGeometryType.MULTI_POLYGON) {
          // Each point list from getPath becomes its own non-clickable polygon, filled and
          // outlined from the feature's colours, with no z-index applied.
          List<List<LatLng>> points = eventMapFeature.getPath();
          List<Polygon> polygons = new ArrayList<>(points.size());

          for (List<LatLng> polygonPoints : points) {
            PolygonOptions options = new PolygonOptions();
            options.addAll(polygonPoints);
            options.fillColor(eventMapFeature.getFillColor());
            options.strokeColor(eventMapFeature.getLineColor());
            options.clickable(false);
            polygons.add(m_map.addPolygon(options));
            m_polygons.put(eventMapFeature.getId(), polygons);
          }
        }
      }
    }
  }

  /**
   * Points and polygons always get markers. Line strings and multi-line strings get them only when
   * the feature does not hide its icon, and any other geometry type gets none.
   */
  private boolean doesEventMapFeatureRequireMarker(EventMapFeature eventMapFeature) {
    GeoJSONGeometryType geoJSONGeometryType =  eventMapFeature.getGeometryType();
    return geoJSONGeometryType == GeoJSONGeometryType.POINT || geoJSONGeometryType == GeoJSONGeometryType.MULTI_POINT ||
            geoJSONGeometryType == GeoJSONGeometryType.POLYGON || geoJSONGeometryType == GeoJSONGeometryType.MULTI_POLYGON ||
            (geoJSONGeometryType == GeoJSONGeometryType.LINE_STRING && !eventMapFeature.getHideIcon()) ||
            (geoJSONGeometryType == GeoJSONGeometryType.MULTI_LINE_STRING && !eventMapFeature.getHideIcon());
  }

  private void addModels(List<EventMapFeature> newEventMapFeatures) {
    // New overlays are drawn only while markers are displayed. Otherwise the features get no
    // markers, polylines or polygons at all.
    if(m_shouldDisplayMarkers) {
      addOverlaysForModels(newEventMapFeatures);
    }
  }

  private void removeModels(@NotNull List<EventMapFeature> oldEventMapFeatures) {
    // Removes each feature's markers, polylines and polygons both from the maps and from the
    // GoogleMap. Ids with no stored overlays are skipped.
    for(EventMapFeature eventMapFeature : oldEventMapFeatures) {
      String id = eventMapFeature.getId();
      List<GoogleMapsMarkerWrapper> markers = m_markers.remove(id);
      if(markers != null) {
        for (GoogleMapsMarkerWrapper marker : markers) {
          marker.remove();
        }
      }
      List<Polyline> polylines = m_polylines.remove(id);
      if(polylines != null) {
        for (Polyline polyline : polylines) {
          polyline.remove();
        }
      }
      List<Polygon> polygons = m_polygons.remove(id);
      if(polygons != null) {
        for (Polygon polygon : polygons) {
          polygon.remove();
        }
      }
    }
  }

  private void updateModels(@NotNull List<EventMapFeature> updatedEventMapFeatures) {
    // An update is a full rebuild: every drawn overlay for the feature is removed, then re-added
    // through addModels, which again depends on m_shouldDisplayMarkers.
    removeModels(updatedEventMapFeatures);
    addModels(updatedEventMapFeatures);
  }

  private void repositionMarkersForModels() {
    // Collects the ids of features with at least one marker outside the visible bounds. The break
    // stops at the first such marker, so each id is added once. Markers with a null position are
    // ignored.
    if(m_map == null) {
      CrcLogger.LOG_ERROR(LOG_TAG, "Map instance is null. Cannot reposition event markers");
      return;
    }
    Projection projection = m_map.getProjection();
    VisibleRegion visibleRegion = projection.getVisibleRegion();
    LatLngBounds visibleBounds = visibleRegion.latLngBounds;
    List<String> eventMapFeatureIdsWithMarkersNeedingReposition = new ArrayList<>();
    for(Map.Entry<Object, List<GoogleMapsMarkerWrapper>> markers : m_markers.entrySet()) {
      for(GoogleMapsMarkerWrapper marker : markers.getValue()) {
        LatLng position = marker.getPosition();
        if(position != null && !visibleBounds.contains(position)) {
          eventMapFeatureIdsWithMarkersNeedingReposition.add((String) markers.getKey());
          break;
        }
      }
    }
    // Rebuilding those features reruns primaryCoordinatesUsingBounds against the current view,
    // moving their markers onto visible coordinates where any exist.
    repositionMarkersForEventMapFeature(eventMapFeatureIdsWithMarkersNeedingReposition);
  }

  private void repositionMarkersForEventMapFeature(@NotNull List<String> eventMapFeatureIds) {
    // Features are rebuilt one at a time from the current collection. An id no longer found there
    // is skipped, leaving its existing overlays in place.
    for(String id : eventMapFeatureIds) {
      EventMapFeature eventMapFeature = findEventMapFeatureWithId(id);
      if(eventMapFeature != null) {
        List<EventMapFeature> eventMapFeatures = new ArrayList<>(1);
        eventMapFeatures.add(eventMapFeature);
        updateModels(eventMapFeatures);
      }
    }
  }

  @Nullable
  EventMapFeature findEventMapFeatureWithId(@NotNull String id) {
    // Linear search by id; returns null when no collection is set or no feature matches.
    if(m_modelCollection != null) {
      for (EventMapFeature eventMapFeature : m_modelCollection.getAllModels()) {
        if (eventMapFeature.getId().equals(id)) {
          return eventMapFeature;
        }
      }
    }
    return null;
  }

  private void setIconForEventMapFeature(@NotNull EventMapFeature eventMapFeature, @NotNull GoogleMapsMarkerWrapper marker) {
    // A cached icon is applied at once. A missing one hides the marker and starts
    // GetMarkerIconImageAsyncTask with this manager. With no icon name, or no context, the marker
    // keeps its default icon and visibility.
    Context context = m_context.get();
    if(context != null) {
      ImageCache imageCache = ImageCache.getSharedInstance();
      String image = EventMapFeatureViewHelper.getIconNameForEventMapFeature(eventMapFeature);
      Bitmap markerIcon = null;
      if(image != null) {
        markerIcon = imageCache.getImage(image);
        if (markerIcon != null) {
          marker.setIcon(BitmapDescriptorFactory.fromBitmap(markerIcon));
        } else {
          // Keep the marker hidden until its icon has been downloaded
          marker.setVisible(false);
        }
      }
      if(markerIcon == null && image != null) {
        GetMarkerIconImageAsyncTask markerIconImageTask = new GetMarkerIconImageAsyncTask(context, marker, this);
        markerIconImageTask.execute(image);
      }
    }
    else {
      CrcLogger.LOG_WARNING(LOG_TAG, "Context is null, cannot set icon for event map feature.");
    }
  }
}
