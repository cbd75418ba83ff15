package crc.eventreportskit;

import static org.junit.Assert.assertEquals;

import crc.apikit.NetworkingHelper;
import crc.eventreportskit.models.json.TGEventDescription;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EventJsonTest {
    @Test
    public void readsAnEventDescriptionThroughTheAppsMapper() throws Exception {
        TGEventDescription description = NetworkingHelper.mapper.readValue(
                "{\"descriptionHeader\":\"I-25 northbound\",\"tooltip\":\"Crash\"}", TGEventDescription.class);
        assertEquals("I-25 northbound", description.getDescriptionHeader());
        assertEquals("Crash", description.getTooltip());
    }
}
