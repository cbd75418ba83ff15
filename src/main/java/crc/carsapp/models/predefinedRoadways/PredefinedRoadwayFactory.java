package crc.carsapp.models.predefinedRoadways;

import android.content.Context;
import android.content.res.XmlResourceParser;

import crc.apikit.CrcLogger;
import crc.carsapp.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A factory for generating a list of {@link PredefinedRoadway} objects from the
 * <p>
 * entries in the {@link crc.carsapp.R.xml#predefined_roads} file.
 *
 */
public class PredefinedRoadwayFactory {

    private static final String LOG_TAG = "PredefinedRoadwayFactory";

    /**
     * Parse the entries in the {@link crc.carsapp.R.xml#predefined_roads} file.
     * @param context the Context used to access the XML resources.
     * @return a {@link List} of {@link PredefinedRoadway} objects.
     */
    @NotNull
    public static List<PredefinedRoadway> getPredefinedRoadwaysFromResources(@NotNull final Context context) {
        // Reads the compiled XML resource, so the entries are fixed at build time.
        final XmlResourceParser parser = context.getResources().getXml(R.xml.predefined_roads);
        final ArrayList<PredefinedRoadway> predefinedRoads = new ArrayList<>();

        try {
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT)
            {
                // Only start tags named "road" become entries; every other element is skipped,
                // whatever its nesting.
                if (eventType == XmlPullParser.START_TAG && "road".equals(parser.getName())) {
                    String routeDesignator;
                    int fips;

                    // A road without a fips attribute gets fips 0.
                    fips = parser.getAttributeIntValue(null, "fips", 0);
                    routeDesignator = parser.getAttributeValue(null, "routeDesignator");

                    predefinedRoads.add(new PredefinedRoadway(routeDesignator, fips));
                }

                eventType = parser.next();
            }
        } catch (XmlPullParserException e) {
            CrcLogger.LOG_ERROR(LOG_TAG, "XML Error parsing predefined roadway list\n" + e);
        } catch (IOException e) {
            CrcLogger.LOG_ERROR(LOG_TAG, "IO Error parsing predefined roadway list\n" + e);
        } finally {
            // Runs on every path, including after a parse error.
            parser.close();
        }

        return predefinedRoads;
    }
}
