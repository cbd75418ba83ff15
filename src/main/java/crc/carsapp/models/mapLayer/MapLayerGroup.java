package crc.carsapp.models.mapLayer;

import android.content.res.XmlResourceParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parses one layer group from XML and relays its layers' availability and selection changes to the
 * group listener.
 */
public class MapLayerGroup implements MapLayerModel.MapLayerModelListener {

    public interface MapLayerGroupListener extends MapLayerModel.MapLayerModelListener {

    }

    @Nullable
    private String m_title;
    @NotNull
    private final ArrayList<MapLayerModel> m_layers;
    //nullable, at first it's null, is populated when the getAvailableLayers() method is called and set to null if any of the layers gets a change in availability
    @Nullable
    private ArrayList<MapLayerModel> m_availableLayers;
    @NotNull
    private final MapLayerGroupListener m_listener;

    public MapLayerGroup(@NotNull XmlResourceParser parser, @Nullable List<String> selectedLayerIds, @NotNull MapLayerGroupListener listener) throws XmlPullParserException, IOException {
        m_listener = listener;
        //first get our attributes
        final int attributeCount = parser.getAttributeCount();
        for (int i = 0; i < attributeCount; i++) {
            String attributeName = parser.getAttributeName(i);
            if ("title".equals(attributeName)) {
                m_title = parser.getAttributeValue(i);
                // Only the first title attribute is used; without one the title stays null.
                break;
            }
        }

        //then our layers
        m_layers = new ArrayList<>();
        // Starts at 1 for the group's own start tag, where the parser must sit. MapLayerModel
        // reads only attributes, so each mapLayer tag still counts: after the group tag, the tags
        // mapLayer, /mapLayer and /group step depth to 2, 1, 0.
        int depth = 1;
        int nextEvent;

        while (depth != 0) {
            nextEvent = parser.next();
            if (nextEvent == XmlPullParser.START_TAG) {
                String elemName = parser.getName();
                if ("mapLayer".equals(elemName)) {
                    MapLayerModel layer = new MapLayerModel(parser, selectedLayerIds, this);
                    m_layers.add(layer);
                }
                depth++;
            } else if (nextEvent == XmlPullParser.END_TAG) {
                depth--;
            }
        }
    }

    @Nullable
    public String getTitle() {
        return m_title;
    }

    /**
     * this gives you access to the master list of layer models, don't expect this to respect filtered/available
     * don't modify this or any of the objects without further consideration
     * @return the ArrayList
     */
    @NotNull
    public ArrayList<MapLayerModel> getLayers() {
        return m_layers;
    }

    @NotNull
    public ArrayList<MapLayerModel> getAvailableLayers() {
        // Built on first call and kept until an availability change clears it. Callers get the
        // cached list itself, in master-list order.
        if (m_availableLayers == null) {
            m_availableLayers = new ArrayList<>(m_layers.size());
            for (MapLayerModel layer : m_layers) {
                if (layer.isAvailable()) {
                    m_availableLayers.add(layer);
                }
            }
        }
        return m_availableLayers;
    }

    @Override
    public void onMapLayerAvailabilityChanged(@NotNull MapLayerModel mapLayerModel) {
        //our available layers cache just got invalidated
        m_availableLayers = null;
        // Cleared before forwarding so a listener that reads getAvailableLayers() gets the new
        // availability.
        m_listener.onMapLayerAvailabilityChanged(mapLayerModel);
    }

    @Override
    public void onMapLayerSelectionChanged(@NotNull MapLayerModel mapLayerModel) {
        m_listener.onMapLayerSelectionChanged(mapLayerModel);
    }
}
