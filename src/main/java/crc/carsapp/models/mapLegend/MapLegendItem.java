/*
 * Holds one legend row: its text and the resource id of its image.
 */
package crc.carsapp.models.mapLegend;

import android.util.AttributeSet;

import org.jetbrains.annotations.NotNull;

public class MapLegendItem {
    @NotNull
    private String m_text;
    private int m_imageResource;

    /**
     * the text stays "" when there is no text attribute, and the image stays 0 when the attribute
     * is absent or is not a resource reference.
     */
    MapLegendItem(@NotNull AttributeSet attributeSet) {
        m_text = "";
        final int attributeCount = attributeSet.getAttributeCount();
        for (int i = 0; i < attributeCount; i++) {
            String attributeName = attributeSet.getAttributeName(i);
            if ("text".equals(attributeName)) {
                m_text = attributeSet.getAttributeValue(i);
            } else if ("image".equals(attributeName)) {
                m_imageResource = attributeSet.getAttributeResourceValue(i, 0);
            }
        }
    }

    @NotNull
    public String getText() {
        return m_text;
    }

    public int getImageResource() {
        return m_imageResource;
    }
}
