package crc.carsapp.models.mapLegend;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;

import crc.apikit.CrcLogger;
import crc.carsapp.R;
import crc.carsapp.collections.MapLayerCollection;
import crc.carsapp.models.mapLayer.MapLayerModel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Loads all legend groups from XML once and works out which to show from the currently selected
 * map layers.
 */
public class MapLegendManager implements MapLayerCollection.MapLayerCollectionListener {
    public interface LegendManagerListener {
        void onLegendManagerChangeDisplayedGroups(@NotNull MapLegendManager mapLegendManager);
    }

    private static final String LOG_TAG = "MapLegendManager";

    @NotNull
    private final List<MapLegendGroup> m_allMapLegendGroups;
    @Nullable
    private List<MapLegendGroup> m_displayedMapLegendGroups;
    @Nullable
    private LegendManagerListener m_legendManagerListener;

    /**
     * Registers with the shared layer collection before parsing. Parse and read errors are logged
     * and rethrown unchecked, so construction fails rather than leaving a partial legend list.
     */
    public MapLegendManager(@NotNull Context context) {
        //once we've created this, we immediately become aware of and listening for changes in the map layer collection
        MapLayerCollection.getSharedInstance(context).addModelChangeListener(this);

        m_allMapLegendGroups = new ArrayList<>();

        final Resources resources = context.getResources();
        XmlResourceParser parser = resources.getXml(R.xml.map_legend);
        int parseEvent;
        MapLegendGroup currentMapLegendGroup = null;
        try {
            while ((parseEvent = parser.next()) != XmlPullParser.END_DOCUMENT) {
                if (parseEvent == XmlPullParser.START_TAG) {
                    String elemName = parser.getName();
                    if ("mapLegendGroup".equals(elemName)) {
                        currentMapLegendGroup = new MapLegendGroup(parser);
                        m_allMapLegendGroups.add(currentMapLegendGroup);
                    }
                    // Items attach by document order to the most recently opened group, not by
                    // nesting.
                    if ("mapLegendItem".equals(elemName)) {
                        currentMapLegendGroup.addMapLegendItem(new MapLegendItem(parser));
                    }
                }
            }
        } catch (XmlPullParserException exception) {
            CrcLogger.LOG_ERROR(LOG_TAG, "Error parsing map legend XML" + exception);
            throw new RuntimeException("Error parsing legend XML", exception);
        } catch (IOException exception) {
            CrcLogger.LOG_ERROR(LOG_TAG, "Error reading map legend XML" + exception);
            throw new RuntimeException("Error reading legend XML", exception);
        } finally {
            parser.close();
        }

    }

    public void setLegendManagerListener(@Nullable LegendManagerListener legendManagerListener) {
        m_legendManagerListener = legendManagerListener;
    }

    /**
     * if the array of displayed map legend groups was already set/calculated, return it immediately,
     * otherwise, create it by iterating all the selected map layers, getting their ids, and collecting the groups that list any of these ids
     * @param context used to get the shared map layer collection
     * @return the displayed map legend groups
     */
    @NotNull
    public List<MapLegendGroup> getDisplayedMapLegendGroups(@NotNull Context context) {
        // Computed once and reused until a layer change clears it. Groups keep XML order, and the
        // break adds each group at most once even when several of its ids are selected.
        if (m_displayedMapLegendGroups == null) {
            MapLayerCollection mapLayerCollection = MapLayerCollection.getSharedInstance(context);
            List<MapLayerModel> selectedMapLayerModels = mapLayerCollection.getSelectedLayers();
            List<String> selectedMapLayerIds = new ArrayList<>(selectedMapLayerModels.size());
            for (MapLayerModel mapLayerModel : selectedMapLayerModels) {
                selectedMapLayerIds.add(mapLayerModel.getId());
            }

            m_displayedMapLegendGroups = new ArrayList<>(selectedMapLayerIds.size());
            //loop all groups
            for (MapLegendGroup mapLegendGroup : m_allMapLegendGroups) {
                List<String> mapLegendLayerIds = mapLegendGroup.getLayerIds();
                //loop all layer ids for the group
                for (String mapLegendLayerId : mapLegendLayerIds) {
                    //if we find one that is currently selected, add the group, and break
                    if (selectedMapLayerIds.contains(mapLegendLayerId)) {
                        m_displayedMapLegendGroups.add(mapLegendGroup);
                        break;
                    }
                }
            }
        }
        return m_displayedMapLegendGroups;
    }

    /**
     * sets the array of displayed groups, which can be null (to clear it)
     * and then, if the newly set array has a different identity than the old one, notifies the listener that it has changed
     * @param displayedMapLegendGroups the new displayed groups, or null
     */
    private void setDisplayedMapLegendGroups(@Nullable List<MapLegendGroup> displayedMapLegendGroups) {
        // Compares identity. Clearing an already cleared list does not notify, so after one notice
        // further layer changes stay silent until getDisplayedMapLegendGroups rebuilds the list.
        if (m_displayedMapLegendGroups != displayedMapLegendGroups) {
            m_displayedMapLegendGroups = displayedMapLegendGroups;
            if (m_legendManagerListener != null) {
                m_legendManagerListener.onLegendManagerChangeDisplayedGroups(this);
            }
        }
    }

    /**
     * Any layer change clears the list, whichever layer it was.
     */
    @Override
    public void onMapLayerCollectionModelChange(@NotNull MapLayerCollection mapLayerCollection, @NotNull MapLayerModel changedMapLayerModel) {
        //the map layer model switched, so now switch the map legend model
        setDisplayedMapLegendGroups(null);
    }
}
