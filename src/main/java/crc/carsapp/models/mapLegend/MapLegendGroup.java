/*
 * Holds one legend group: the layer ids it applies to and the legend items added to it in parsing
 * order.
 */
package crc.carsapp.models.mapLegend;

import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;

public class MapLegendGroup {
    @NotNull
    private List<String> m_layerIds;
    @NotNull
    private final List<MapLegendItem> m_items;

    MapLegendGroup(@NotNull AttributeSet attributeSet) {
        m_layerIds = new ArrayList<>();
        m_items = new ArrayList<>();

        final int attributeCount = attributeSet.getAttributeCount();
        for (int i = 0; i < attributeCount; i++) {
            String attributeName = attributeSet.getAttributeName(i);
            if ("id".equals(attributeName)) {
                // split takes a regex, and a bare "|" would split between every character, so the
                // pipe is quoted; "a|b" gives ["a","b"]. Without an id attribute the list stays
                // empty.
                m_layerIds = Arrays.asList(attributeSet.getAttributeValue(i).split(Pattern.quote("|")));
                // only the first id attribute is used.
                break;
            }
        }
    }

    void addMapLegendItem(@NotNull MapLegendItem item){
        m_items.add(item);
    }



    @NotNull
    List<String> getLayerIds(){
        return m_layerIds;
    }
    @NotNull
    public List<MapLegendItem> getItems() {
        return m_items;
    }
}
