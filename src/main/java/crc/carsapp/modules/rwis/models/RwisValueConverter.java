/*
 * Turns a station's raw ESS field values into display text and picks a map icon for a station.
 * convertValueForEssNtcipField takes the field's first value, finds the field's display definition
 * by name, and then dispatches on the definition's data type. Depending on the type, it runs NTCIP
 * unit conversion, a range lookup, date formatting or an enumeration lookup.
 * StationReport.filterStationData calls it once for each field that has valid data. A missing
 * value or definition yields "ERROR", and a lookup with no match yields an empty string.
 */
package crc.carsapp.modules.rwis.models;

import android.content.Context;

import crc.apikit.CrcLogger;
import crc.carsapp.R;
import crc.carsapp.modules.rwis.Ntcip1204Conversion;
import crc.carsapp.modules.rwis.collections.RwisDisplayFieldCollection;
import crc.carsapp.util.EventReportViewHelper;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;

public class RwisValueConverter {

    private static final String LOG_TAG = "RwisValueConverter";


    @NotNull
    public String convertValueForEssNtcipField(@NotNull EssField field, @NotNull RwisDisplayFieldCollection displayFieldList, @NotNull Context context) {

        String convertedValue;
        String units = "";

        EssValue essValue = null;
        // Only the first value is used. A null or empty list leaves essValue null, which takes the
        // "ERROR" branch.
        if(field.getFieldValues() != null && field.getFieldValues().size() > 0)
            essValue = field.getFieldValues().get(0);

        if(essValue != null) {

            RwisDisplayField displayField = displayFieldList.findRwisFieldDisplayWithName(field.getName());
            if (displayField != null) {
                // NTCIP_VALUE and WIND_DIRECTION share one conversion and take getUnitsDisplay.
                // Any other type without its own case passes the raw value through with getUnits.
                // RANGE, DATE and ENUMERATION add no units.
                switch (displayField.getDataType()) {
                    case NTCIP_VALUE:
                    case WIND_DIRECTION:
                        convertedValue = convertEssNtcipValue(essValue, displayField);
                        units = displayField.getUnitsDisplay();
                        break;
                    case RANGE:
                        convertedValue = convertEssValueWithRange(essValue, displayField);
                        break;
                    case DATE:
                        convertedValue = convertEssValueWithDate(essValue, context);
                        break;
                    case ENUMERATION:
                        convertedValue = convertEssValueWithEnumeration(essValue, displayField);
                        break;
                    default:
                        convertedValue = essValue.getRawValue();
                        units = displayField.getUnits();
                        break;
                }
            } else {
                CrcLogger.LOG_ERROR(LOG_TAG, "Unable to find display field for " + field.getName());
                convertedValue = "ERROR";
            }
        } else {
            CrcLogger.LOG_ERROR(LOG_TAG, "No raw value for data field " + field.getName());
            convertedValue = "ERROR";

        }
        // The units getters may return null. The result is always value, space, units, so an empty
        // unit leaves a trailing space, as in "ERROR ".
        if(units == null)
            units = "";
        return convertedValue + " " + units;
    }

    @NotNull
    private String convertEssNtcipValue(@NotNull EssValue value, @NotNull RwisDisplayField displayField){

        // A null raw value, type or unit is replaced with "" before conversion, while the format
        // is passed on unchanged.
        String rawValue = "";
        if(value.getRawValue() != null)
            rawValue = value.getRawValue();
        String valueType = "";
        if(value.getNtcipValueType() != null)
            valueType = value.getNtcipValueType();
        String unit = "";
        if(displayField.getUnits() != null)
            unit = displayField.getUnits();
        String format = displayField.getFormat();

        Ntcip1204Conversion ntcipConverter = new Ntcip1204Conversion();
        String rslt = ntcipConverter.convert(rawValue, valueType, unit, format);
        CrcLogger.LOG_INFO(LOG_TAG, "Raw Value(" + rawValue + "), valueType(" + valueType + ") units(" + unit + ") format(" + format + ") = " + rslt);
        return rslt;

    }

    @NotNull
    private String convertEssValueWithRange(@NotNull EssValue value, @NotNull RwisDisplayField displayField){

        ArrayList<RwisFieldRange> rangeList = new ArrayList<>(0);
        if(displayField.getRange() != null)
            rangeList = displayField.getRange();


        String displayValue = null;
        if(value.getRawValue() != null) {
            // The raw value is parsed as an integer, so non-numeric text throws
            // NumberFormatException out of this method.
            Integer rawValue = Integer.valueOf(value.getRawValue());
            // The first range that yields a non-null display value wins. Bounds that are null do
            // not restrict. Example with minInclusive 0 and maxExclusive 10: 9 matches, 10 fails
            // the maxExclusive test and -1 fails the minInclusive test. A matching range whose
            // display value is null leaves the scan going.
            for (int i = 0; i < rangeList.size() && displayValue == null; i++) {
                RwisFieldRange range = rangeList.get(i);
                boolean inRange = true;
                if (range.getMinInclusive() != null && rawValue < range.getMinInclusive())
                    inRange = false;
                else if (range.getMinExclusive() != null && rawValue <= range.getMinExclusive())
                    inRange = false;
                else if (range.getMaxInclusive() != null && rawValue > range.getMaxInclusive())
                    inRange = false;
                else if (range.getMaxExclusive() != null && rawValue >= range.getMaxExclusive())
                    inRange = false;

                if (inRange)
                    displayValue = range.getDisplayValue();
            }
        }

        // An empty range list, a null raw value or no match all give "".
        if(displayValue == null)
            displayValue = "";
        return displayValue;

    }

    @NotNull
    private String convertEssValueWithDate(@NotNull EssValue value, @NotNull Context context){


        String datetime;
        // The raw value is read as a long timestamp and formatted in the zone named by the
        // events_origintimezone string resource. A non-numeric value throws NumberFormatException.
        String cityTimeZone = context.getString(R.string.events_origintimezone);
        if(value.getRawValue() != null) {
            long timestamp = Long.parseLong(value.getRawValue());
            datetime = EventReportViewHelper.getStringForDate(timestamp, cityTimeZone, false, true);
        } else {
            datetime = "";
        }

        return datetime;

    }

    @NotNull
    private String convertEssValueWithEnumeration(@NotNull EssValue value, @NotNull RwisDisplayField displayField){

        String display = null;
        if(displayField.getEnumerations() != null) {

            for (int i = 0; i < displayField.getEnumerations().size() && display == null; i++) {
                RwisEnumeration enumeration = displayField.getEnumerations().get(i);
                // Matching is exact string equality with the raw value, so a null raw value
                // matches nothing. The first match stops the loop.
                if (enumeration.getValue().equals(value.getRawValue()))
                    display = enumeration.getDisplay();
            }
        }

        if(display == null)
            display = "";
        return display;

    }

    /**
     * Get the appropriate drawable for the station icon for this station.  Freeze, Freeze w/Alerts, Warm etc...
     * @param report StationReport object
     * @return The drawable resource id for this station's icon
     */
    public int iconResourceIdForStation(@NotNull StationReport report) {
        // Valid air temperature is checked first, with below-freezing choosing the freeze icons
        // over the warm ones. Stations with other valid data but no temperature come next. The
        // no-data icon comes last and ignores alerts.
        boolean hasAlerts = report.stationHasAlerts();
        if(report.stationHasValidTemperatureData()) {
            if(report.isStationBelowFreezing())
                return  hasAlerts ? R.drawable.rwis_station_alert_freeze : R.drawable.rwis_station_freeze;
            else
                return  hasAlerts ? R.drawable.rwis_station_alert_warm : R.drawable.rwis_station_warm;
        } else if(report.stationHasData())
            return hasAlerts ? R.drawable.rwis_station_no_temperature_has_alerts : R.drawable.rwis_station_no_temperature;
        else
            return R.drawable.rwis_station_no_data;
    }

}
