/*
 * Describes one map layer as read from the attributes of an XML element, plus two changeable
 * flags: available (it can be picked) and selected (it is drawn). Changes to either flag are
 * passed to an optional listener. Losing availability also clears selection, so a selection notice
 * fires before the availability notice. checkAvailable builds an event count request for event
 * layers only and hands it, with this model, to an async task.
 */
package crc.carsapp.models.mapLayer;

import android.content.Context;
import android.util.AttributeSet;

import crc.carsapp.R;
import crc.carsapp.util.tasks.CheckEventLayerAvailabilityAsyncTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MapLayerModel {

    /**
     * onMapLayerAvailabilityChanged fires on every setAvailable call, even when the value is
     * unchanged, while onMapLayerSelectionChanged fires only when the selected flag actually
     * flips.
     */
    public interface MapLayerModelListener {
        void onMapLayerAvailabilityChanged(@NotNull MapLayerModel mapLayerModel);
        void onMapLayerSelectionChanged(@NotNull MapLayerModel mapLayerModel);
    }

    public enum LAYER_TYPE {
        EVENT, TRAFFIC, CAMERA, STATIC_CONTENT, SIGNS, RWIS, PLOW_CAMERA, PLOW_LOCATION, REST_AREA
    }

    /**
     * stays "" when the element has no id attribute.
     */
    @NotNull
    private String m_id;
    @Nullable
    private List<String> m_eventClassifications;
    @NotNull
    private String m_displayName;
    /**
     * set only when the type attribute matches one of the listed strings exactly, case included.
     */
    @NotNull
    private LAYER_TYPE m_type;
    /**
     * holds the resource id from the icon attribute, or 0 when the attribute is absent or is not a
     * resource reference.
     */
    private int m_iconResource;

    //a map layer is available if it's selectable on the map
    private boolean m_available;
    //a map layer selected determines whether it is shown on the map
    private boolean m_selected;

    /**
     * ids from the comma separated disablesLayers attribute; this class only stores them and hands
     * them out.
     */
    @Nullable
    private List<String> m_disableLayersIds;

    @Nullable
    private String m_staticItemsURL;

    @Nullable
    private String m_unavailableFallbackId;

    //nullable listener, called internally when selection or availability changes
    @Nullable
    private MapLayerModelListener m_listener;

    /**
     * attributes are matched by exact name, unknown ones are ignored, and a repeated name
     * overwrites the earlier value; for example alwaysAvailable="TRUE" leaves the layer
     * unavailable, since only the exact string "true" counts.
     */
    MapLayerModel(@NotNull AttributeSet attributeSet, @Nullable List<String> selectedLayerIds, @Nullable MapLayerModelListener listener) {
        //set properties from attributes,
        m_id = "";
        m_displayName = "";
        m_listener = listener;

        final int attributeCount = attributeSet.getAttributeCount();
        for (int i = 0; i < attributeCount; i++) {
            String attributeName = attributeSet.getAttributeName(i);
            if ("id".equals(attributeName)) {
                m_id = attributeSet.getAttributeValue(i);
            } else if ("displayName".equals(attributeName)) {
                m_displayName = attributeSet.getAttributeValue(i);
            } else if ("type".equals(attributeName)) {
                String type = attributeSet.getAttributeValue(i);
                if ("event".equals(type)) {
                    m_type = LAYER_TYPE.EVENT;
                } else if ("traffic".equals(type)) {
                    m_type = LAYER_TYPE.TRAFFIC;
                } else if ("camera".equals(type)) {
                    m_type = LAYER_TYPE.CAMERA;
                } else if ("static".equals(type)) {
                    m_type = LAYER_TYPE.STATIC_CONTENT;
                } else if ("signs".equals(type)) {
                    m_type = LAYER_TYPE.SIGNS;
                } else if ("rwis".equals(type)) {
                    m_type = LAYER_TYPE.RWIS;
                } else if ("plow_camera".equals(type)) {
                    m_type = LAYER_TYPE.PLOW_CAMERA;
                } else if ("plow_location".equals(type)) {
                    m_type = LAYER_TYPE.PLOW_LOCATION;
                } else if ("restArea".equals(type)) {
                    m_type = LAYER_TYPE.REST_AREA;
                }
            } else if ("eventClassification".equals(attributeName)) {
                // the split does not trim, so "a, b" yields "a" and " b", and Arrays.asList gives
                // a fixed size list.
                m_eventClassifications = Arrays.asList(attributeSet.getAttributeValue(i).split(","));
            } else if ("icon".equals(attributeName)) {
                m_iconResource = attributeSet.getAttributeResourceValue(i, 0);
            } else if ("alwaysAvailable".equals(attributeName)) {
                m_available = "true".equals(attributeSet.getAttributeValue(i));
            } else if ("initiallySelected".equals(attributeName)) {
                m_selected = "true".equals(attributeSet.getAttributeValue(i));
            } else if ("disablesLayers".equals(attributeName)) {
                m_disableLayersIds = Arrays.asList(attributeSet.getAttributeValue(i).split(","));
            } else if ("staticItemsURL".equals(attributeName)) {
                m_staticItemsURL = attributeSet.getAttributeValue(i);
            } else if ("unavailableFallbackId".equals(attributeName)) {
                m_unavailableFallbackId = attributeSet.getAttributeValue(i);
            }
        }

        // a non-empty saved selection overrides initiallySelected; for example with saved ids
        // ["traffic"] a layer with id "camera" starts unselected even if the XML says true. A null
        // or empty list keeps the XML default, and no listener is called here.
        if (selectedLayerIds != null && selectedLayerIds.size() > 0) {
            m_selected = selectedLayerIds.contains(m_id);
        }
    }

    public boolean isAvailable() {
        return m_available;
    }

    public void setAvailable(boolean available) {
        m_available = available;
        // clearing selection first means listeners see the selection change before the
        // availability change.
        if (!available) {
            //when availability is lost, selection must also be lost
            setSelected(false);
        }
        if (m_listener != null) {
            m_listener.onMapLayerAvailabilityChanged(this);
        }
    }

    public boolean isSelected() {
        return m_selected;
    }

    public void setSelected(boolean selected) {
        // the guard keeps repeated calls with the same value from sending extra selection notices.
        if (m_selected != selected) {
            m_selected = selected;
            if (m_listener != null) {
                m_listener.onMapLayerSelectionChanged(this);
            }
        }
    }

    @NotNull
    public String getId() {
        return m_id;
    }

    @Nullable
    public List<String> getEventClassification() {
        return m_eventClassifications;
    }

    public void setListener(@Nullable MapLayerModelListener listener) {
        m_listener = listener;
    }

    //returns a non-null list, empty when no disabled layers are set
    @NotNull
    public List<String> getDisableLayersIds() {
        if (m_disableLayersIds == null) {
            // a fresh empty list is returned each time, so adding to it never changes the model.
            return new ArrayList<>(0);
        }
        return m_disableLayersIds;
    }

    @NotNull
    public String getDisplayName() {
        return m_displayName;
    }

    public int getIconResource() {
        return m_iconResource;
    }

    @NotNull
    public LAYER_TYPE getType() {
        return m_type;
    }

    @Nullable
    public String getStaticItemsURL() {
        return m_staticItemsURL;
    }

    @Nullable
    public String getUnavailableFallbackId() {
        return m_unavailableFallbackId;
    }

    /**
     * only event layers are checked: launches an async task that requests the event count
     * for this layer's event classifications
     */
    public void checkAvailable(@NotNull Context context) {
        // non-event layers return at once and their availability is left as it is.
        if (m_type != LAYER_TYPE.EVENT) {
            return;
        }

        //append the event classifications taken from XML
        String requestUrl = context.getString(R.string.tgevents_api_base) + "/eventCount?maxBeginDateOffset=0&eventClassifications=";
        // the classifications are joined with commas, for example ["x","y"] ends the URL with
        // "eventClassifications=x,y".
        requestUrl += StringUtils.join(m_eventClassifications, ",");
        // the task gets this model together with the URL; what it does with the response lies in
        // that task.
        new CheckEventLayerAvailabilityAsyncTask(this).execute(requestUrl);
    }
}
