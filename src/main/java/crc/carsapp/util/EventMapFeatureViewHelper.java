package crc.carsapp.util;

import crc.apikit.CrcLogger;
import crc.carsapp.modules.delay.EventDelay;
import crc.carsapp.modules.delay.EventDelayCollection;
import crc.eventreportskit.models.EventMapFeature;

import org.jetbrains.annotations.Nullable;

/**
 * The EventMapFeatureViewHelper is a helper function that helps with displaying EventMapFeature
 * data.
 *
 */
public class EventMapFeatureViewHelper {
    private final static String LOG_TAG = "EventMapFeatureViewHelper";
    
    /**
     * Returns the name of the icon to represent this event map feature. If the event map feature has a delay
     * and a delay icon, it will return the delay icon. Otherwise, it will return the event map feature's default
     * icon.
     * @param eventMapFeature that we need to find the icon for.
     * @return the name of the icon for the event map feature or null if there is no way to get the appropriate icon.
     */
    @Nullable
    public static String getIconNameForEventMapFeature(EventMapFeature eventMapFeature) {
        String iconName;

        // eventMapFeature must not be null, because its id is read before any check.
        EventDelay eventDelay = EventDelayCollection.getSharedInstance().getEventDelay(eventMapFeature.getId());
        // Having a delay record is not enough; only a current delay switches to the delay icon.
        if(eventDelay != null && eventDelay.hasCurrentDelay()) {
            iconName = eventMapFeature.getDelayIconName();
            // A null or empty delay icon falls back to the regular icon, which may itself be null.
            if(iconName == null || iconName.isEmpty()) {
                CrcLogger.LOG_INFO(LOG_TAG, "There is a delay for " + eventMapFeature.getId() +
                        " but no delay icon. Using regular icon.");
                iconName = eventMapFeature.getIconName();
            }
        } else {
            iconName = eventMapFeature.getIconName();
        }

        return iconName;
    }
}
