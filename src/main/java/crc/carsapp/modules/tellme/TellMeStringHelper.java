/*
 * Builds the TellMe text for an event report in two forms: one to be spoken and one to be
 * displayed. Both public builders ask AppModuleConfigurator which layout to use. One layout is
 * route, direction, a distance-and-compass phrase and the TellMe text; the other is the location
 * description above the TellMe text. The distance phrase comes from the feature's distance and
 * bearing from the user, rounded to half miles and named by one of sixteen compass points. Only
 * the spoken form is passed through SpeechRegexes before it is returned.
 */
package crc.carsapp.modules.tellme;

import android.content.Context;

import crc.apikit.geometries.GeoUtils;
import crc.carsapp.R;
import crc.carsapp.modules.tellme.regexes.SpeechRegexes;
import crc.carsapp.util.AppModuleConfigurator;
import crc.eventreportskit.models.EventMapFeature;
import crc.eventreportskit.models.EventReport;

import org.jetbrains.annotations.NotNull;

/**
 * String processing helpers specific to TellMe
 */

public class TellMeStringHelper {

    @NotNull
    public static String getSpeechStringForEventMapFeatureAndReport(@NotNull Context context, @NotNull EventMapFeature feature, @NotNull EventReport report) {

        String preppedTextForSpeech;
        // Route designator and direction are joined with no separator, and ". " sentence breaks
        // set off the distance phrase and the TellMe text; a null TellMe text is replaced by an
        // empty string.
        if (AppModuleConfigurator.includeDistanceAndDirectionAwayInTellMe(context)) {
            String distanceAndDirection = getStringForEventMapFeatureDistanceAndDirection(context, feature);
            preppedTextForSpeech = report.getRouteDesignator() + report.getEventDirection(false) + ". " + distanceAndDirection + ". " + (report.getTellMeText() != null ? report.getTellMeText() : "");
        } else {
            // Without distance, the location description sits on its own line above the TellMe
            // text; either part that is null becomes empty, so the result can be just a newline.
            String location = report.getLocationDescription() != null ? report.getLocationDescription() : "";
            location += "\n";
            String teltMeText = report.getTellMeText() != null ? report.getTellMeText() : "";
            preppedTextForSpeech = location + teltMeText;
        }

        // The whole assembled string, including the separators added above, goes through the
        // speech escaping.
        return getEscapedStringForSpeech(context, preppedTextForSpeech);
    }



    @NotNull
    public static String getDisplayStringForEventMapFeatureAndReport(@NotNull Context context, @NotNull EventMapFeature feature, @NotNull EventReport report) {
        String preppedTextForSpeech;
        if (AppModuleConfigurator.includeDistanceAndDirectionAwayInTellMe(context)) {
            String eventDirection = report.getEventDirection(true);
            // A space is prefixed only when a direction exists, so an empty direction leaves no
            // stray space before the " - " separator.
            String spacedEventDirection = eventDirection.length() != 0 ? " " + eventDirection : eventDirection;
            String distanceAndDirection = getStringForEventMapFeatureDistanceAndDirection(context, feature);
            // only the first comma-separated part of the TellMe text is displayed
            String firstTellMePart = report.getTellMeText() != null ? report.getTellMeText().split(",")[0] : "";
            // The display form uses " - " and a blank line where the spoken form uses periods, and
            // it is returned without speech escaping.
            preppedTextForSpeech = report.getRouteDesignator() + spacedEventDirection + " - " + distanceAndDirection + "\n\n" + firstTellMePart;
        } else {
            String location = report.getLocationDescription() != null ? report.getLocationDescription() : "";
            location += "\n\n";
            String teltMeText = report.getTellMeText() != null ? report.getTellMeText() : "";
            preppedTextForSpeech = location + teltMeText;
        }

        return preppedTextForSpeech;
    }



    /**
     * utility methods
     */
    @NotNull
    private static String getStringForEventMapFeatureDistanceAndDirection(@NotNull Context context, @NotNull EventMapFeature feature) {
        // The resource value is parsed as a double, so a non-numeric string throws
        // NumberFormatException; the feature's meters are scaled by it before GeoUtils converts
        // them to miles.
        double metersToMilesMultipler = Double.valueOf(context.getString(R.string.tellme_distance_multiplier_dbl));
        double rawDistance = GeoUtils.getMilesFromMeters(feature.getDistanceFromUserLocation() * metersToMilesMultipler);
        // Rounds to the nearest half mile: 2.3 miles gives round(4.6) = 5, so 2.5; 1.9 miles gives
        // round(3.8) = 4, so 2.0.
        double roundedDistance = Math.round(rawDistance * 2) / 2.0d;
        String directionString = getDirectionAsStringFromDegrees(context, feature.getDirectionFromUserLocation());

        // With a distance of 2.0, text such as "2.0 miles" becomes "2 miles", while 2.5 is left
        // alone because the regex needs whitespace right after ".0".
        String distDistanceString;
        // Exact equality is reliable here because the rounding above only produces exact halves,
        // which a double holds exactly.
        if (roundedDistance == 1.0d) { // singular wording for exactly one mile
            distDistanceString = String.format(context.getString(R.string.tellme_distance_fmt_exact_one_mile), directionString);
        } else {
            // drop a trailing ".0" from whole-number distances
            distDistanceString = String.format(context.getString(R.string.tellme_distance_fmt_exact_other), roundedDistance, directionString)
                    .replaceAll("(\\d)\\.0(\\s)", "$1$2");
        }
        return distDistanceString;
    }

    @NotNull
    private static String getDirectionAsStringFromDegrees(@NotNull Context context, double degrees) {
        int compassStringId;
        // The compass is split into sixteen 22.5-degree sectors centred on the points, and north
        // wraps around. A value on a boundary goes to the next sector: exactly 11.25 gives NNE,
        // and exactly 348.75 falls through to the final else and gives N. Negative values and
        // values of 360 or more also give N.
        if (degrees < 11.25d || degrees > 348.75d) {
            compassStringId = R.string.compass_n;
        } else if (degrees < 33.75d) {
            compassStringId = R.string.compass_nne;
        } else if (degrees < 56.25d) {
            compassStringId = R.string.compass_ne;
        } else if (degrees < 78.75d) {
            compassStringId = R.string.compass_ene;
        } else if (degrees < 101.25d) {
            compassStringId = R.string.compass_e;
        } else if (degrees < 123.75d) {
            compassStringId = R.string.compass_ese;
        } else if (degrees < 146.25d) {
            compassStringId = R.string.compass_se;
        } else if (degrees < 168.75d) {
            compassStringId = R.string.compass_sse;
        } else if (degrees < 191.25d) {
            compassStringId = R.string.compass_s;
        } else if (degrees < 213.75d) {
            compassStringId = R.string.compass_ssw;
        } else if (degrees < 236.25d) {
            compassStringId = R.string.compass_sw;
        } else if (degrees < 258.75d) {
            compassStringId = R.string.compass_wsw;
        } else if (degrees < 281.25d) {
            compassStringId = R.string.compass_w;
        } else if (degrees < 303.75d) {
            compassStringId = R.string.compass_wnw;
        } else if (degrees < 326.25d) {
            compassStringId = R.string.compass_nw;
        } else if (degrees < 348.75d) {
            compassStringId = R.string.compass_nnw;
        } else {
            compassStringId = R.string.compass_n;
        }
        return context.getString(compassStringId);
    }


    @NotNull
    public static String getEscapedStringForSpeech(@NotNull Context context, @NotNull String text) {
        // The instance is looked up through the context on every call, and the escaping rules live
        // in SpeechRegexes.
        return SpeechRegexes.getInstance(context).escape(text);
    }
}
