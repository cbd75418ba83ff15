/*
 * Turns raw NTCIP 1204 weather-station readings, passed as strings with a source unit key and a
 * destination unit key, into display strings. convert can map a degrees-off-north reading to one
 * of eight compass points. Otherwise it looks up a per-count Amount for the source key and a
 * target Amount for the destination key. It multiplies the source by the reading, converts the
 * result to the target's unit and scales it by the target's magnitude. The two private enums are
 * fixed lookup tables searched by their string keys; an unknown key or a constant with no Amount
 * makes convert log an error and hand back the raw string.
 */
package crc.carsapp.modules.rwis;

import crc.apikit.CrcLogger;

import java.text.DecimalFormat;

import javax.measure.unit.NonSI;
import javax.measure.unit.SI;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jscience.physics.amount.Amount;

/**
 * Converts RWIS (NTCIP 1204) values between units using JScience (javax.measure) amounts.
 **/
public class Ntcip1204Conversion
{
    private static final String LOG_TAG = "Ntcip1204Conversion";

    /**
     * Maps an angle to one of eight 45-degree sectors centred on the compass points, so 100 gives
     * E and 370 reduces to 10 and gives N. A value exactly on a boundary goes to the sector
     * clockwise of it: 22.5 gives NE and 337.5 gives NW. Java's % keeps the sign, so -90 stays
     * below 22.5 and gives N.
     */
    private String degreesOffNorthToCompassBearing(double a_degrees)
    {
        double degrees;
        // convert to 360 range
        degrees = a_degrees % 360;
        if(degrees < 22.5 || degrees > 337.5)       { return "N"; }
        else if(degrees < 67.5)                     { return "NE"; }
        else if(degrees < 112.5)                    { return "E"; }
        else if(degrees < 157.5)                    { return "SE"; }
        else if(degrees < 202.5)                    { return "S"; }
        else if(degrees < 247.5)                    { return "SW"; }
        else if(degrees < 292.5)                    { return "W"; }
        else                                        { return "NW"; }
    }

    /**
     *
     * @param a_value Value to be converted, from a number to a nicely formatted string.
     * @param a_fromUnitType Source unit type (incoming value format type).
     * @param a_toUnitType Destination unit type (desired display format type).
     * @param a_formatPreference (optional, can be null) Can be specified if a desired formatting style is needed.
     * @return The converted value, or the raw value if no conversion is known for the units.
     */
    @NotNull
    public String convert(@NotNull String a_value, @NotNull String a_fromUnitType, @NotNull String a_toUnitType, @Nullable String a_formatPreference)
    {
        // Some special cases:
        if(a_fromUnitType.equals("ESS_DEGREES_OFF_NORTH") && a_toUnitType.equals("compass"))
        {
            // The reading is parsed as a whole number and widened to double; a string with a
            // fraction such as "45.5" makes Long.valueOf throw NumberFormatException, which
            // convert does not catch.
            a_value = degreesOffNorthToCompassBearing(Long.valueOf(a_value));
        }
        else
        {
            // Both start null so the check below still sees a missing unit when a lookup throws
            // part way through.
            Amount fromUnit = null, toUnit = null;

            try
            {
                // byUnitType returns null for an unknown key, so getAmount below throws
                // NullPointerException and the catch leaves one or both amounts null; a known key
                // whose constant has no Amount yields null without throwing.
                EssNtcipValueTypes fromType = EssNtcipValueTypes.byUnitType(a_fromUnitType);
                RwisConversionUnitTypes toType = RwisConversionUnitTypes.byUnitType(a_toUnitType);

                fromUnit = fromType.getAmount();
                toUnit = toType.getAmount();
            }
            catch (NullPointerException e)
            {
                // handled after
                CrcLogger.LOG_ERROR(LOG_TAG, "From and or to amounts are null");
            }

            if (fromUnit != null && toUnit != null)
            {
                // do conversion.
                Amount convertedAmount = fromUnit.times(Double.valueOf(a_value));

                // no cast done here like other android-space conversion helpers as Unit interface is part of this library
                convertedAmount = Amount.valueOf(convertedAmount.doubleValue(convertedAmount.getUnit()), convertedAmount.getUnit());

                // Source and destination must measure the same kind of quantity, such as
                // ESS_TEMPERATURE with tempF; the 21.5 °C above becomes 70.7 °F.
                convertedAmount = convertedAmount.to(toUnit.getUnit());

                // Scale by the destination amount's factor (e.g. in/h is expressed as a multiple of mph).
                convertedAmount = convertedAmount.times(toUnit.doubleValue(toUnit.getUnit()));

                // finally, grab the amount
                double convertedAmountDouble = convertedAmount.doubleValue(convertedAmount.getUnit());

                // With a pattern such as "0.0" the 70.7 above prints as "70.7"; an invalid pattern
                // makes the DecimalFormat constructor throw IllegalArgumentException.
                if(a_formatPreference != null)
                {
                    // Let decimal format do the work from here
                    DecimalFormat nicelyFormattedNumber = new DecimalFormat(a_formatPreference);
                    a_value = nicelyFormattedNumber.format(convertedAmountDouble);
                }
                else
                {
                    // Without a pattern the text comes from Amount's own string form rather than
                    // from the bare double.
                    a_value = convertedAmount.toString();
                }
            }
            else
            {
                // a_value is left untouched on this path, so the caller gets the reading exactly
                // as it was passed in.
                CrcLogger.LOG_ERROR(LOG_TAG, "No conversion for either fromUnit (" + a_fromUnitType  + ") or toUnit (" + a_toUnitType + ") " +
                    "Using raw value");
            }
        }

        return a_value;
    }

    // NTCIP 1204 ESS value types, each with the unit its raw value is expressed in.
    private enum EssNtcipValueTypes
    {
        ESS_ATMOSPHERIC_PRESSURE("ESS_ATMOSPHERIC_PRESSURE", Amount.valueOf(1, SI.DEKA(SI.PASCAL))),
        /**
         * Constants with a null Amount have a key but no unit, so convert falls through to the
         * raw-value branch for them.
         */
        ESS_CONCENTRATION_LARGE("ESS_CONCENTRATION_LARGE", null),
        ESS_CONCENTRATION_PARTICULATE_MATTER("ESS_CONCENTRATION_PARTICULATE_MATTER",
                Amount.valueOf(1, SI.MICRO(SI.GRAM)).divide(Amount.valueOf(1, SI.CUBIC_METRE))),
        ESS_CONCENTRATION_SMALL("ESS_CONCENTRATION_SMALL", null),
        ESS_CONDUCTIVITY("ESS_CONDUCTIVITY", Amount.valueOf(1, SI.SIEMENS)),
        ESS_DEGREES_OFF_NORTH("ESS_DEGREES_OFF_NORTH", Amount.valueOf(1, NonSI.DEGREE_ANGLE)),
        ESS_ICE_THICKNESS("ESS_ICE_THICKNESS", Amount.valueOf(1, SI.MILLIMETER)),
        ESS_LATITUDE("ESS_LATITUDE", Amount.valueOf(1, SI.MICRO(NonSI.DEGREE_ANGLE))),
        ESS_LONGITUDE("ESS_LONGITUDE", Amount.valueOf(1, SI.MICRO(NonSI.DEGREE_ANGLE))),
        ESS_MINUTES("ESS_MINUTES", Amount.valueOf(1, NonSI.MINUTE)),
        ESS_ODOMETER("ESS_ODOMETER", Amount.valueOf(1, SI.METER)),
        ESS_PERCENT("ESS_PERCENT", Amount.valueOf(1, NonSI.PERCENT)),
        /**
         * Each raw count is 0.36 mm/h; converted to in/h, a reading of 100 is 36 mm/h, about
         * 2.237e-5 mi/h, which times 63360 gives about 1.417 in/h.
         */
        ESS_PRECIP_RATE("ESS_PRECIP_RATE", Amount.valueOf(0.36, SI.MILLIMETER).divide(Amount.valueOf(1, NonSI.HOUR))),
        ESS_PRECIP_TOTAL("ESS_PRECIP_TOTAL", Amount.valueOf(1, SI.DECI(SI.MILLIMETER))),
        ESS_REFERENCE_HEIGHT("ESS_REFERENCE_HEIGHT", Amount.valueOf(1, SI.METER)),
        ESS_RELATIVE_HEIGHT("ESS_RELATIVE_HEIGHT", Amount.valueOf(1, SI.METER)),
        ESS_SENSOR_DEPTH("ESS_SENSOR_DEPTH", Amount.valueOf(1, SI.CENTIMETER)),
        ESS_SNOW_DEPTH("ESS_SNOW_DEPTH", Amount.valueOf(1, SI.CENTIMETER)),
        ESS_SOLAR_RADIATION("ESS_SOLAR_RADIATION",
                Amount.valueOf(1, SI.JOULE).divide(Amount.valueOf(1, SI.SQUARE_METRE))),
        ESS_SURFACE_WATER_DEPTH("ESS_SURFACE_WATER_DEPTH", Amount.valueOf(1, SI.MILLIMETER)),
        ESS_TEMPERATURE("ESS_TEMPERATURE", Amount.valueOf(1, SI.DECI(SI.CELSIUS))),
        ESS_TREATMENT_AMOUNT(
                "ESS_TREATMENT_AMOUNT", Amount.valueOf(1, SI.KILOGRAM).divide(Amount.valueOf(1, SI.KILOMETER))),
        ESS_TREATMENT_WIDTH("ESS_TREATMENT_WIDTH", Amount.valueOf(1, SI.METER)),
        ESS_VEHICLE_SPEED("ESS_VEHICLE_SPEED", Amount.valueOf(1, NonSI.KILOMETERS_PER_HOUR)),
        ESS_VISIBILITY("ESS_VISIBILITY", Amount.valueOf(1, SI.DECI(SI.METER))),
        ESS_WATER_DEPTH("ESS_WATER_DEPTH", Amount.valueOf(1, SI.CENTIMETER)),
        /**
         * Each raw count is a tenth of a metre per second, so converted to mi/h a reading of 100
         * is 10 m/s, about 22.37 mi/h.
         */
        ESS_WIND_SPEED("ESS_WIND_SPEED", Amount.valueOf(1, SI.DECI(SI.METERS_PER_SECOND)));

        /**
         * Amount of one raw count, or null for constants with no unit.
         */
        private final Amount<?> m_amount;

        public Amount<?> getAmount()
        {
            return m_amount;
        }

        /**
         * Key matched by byUnitType; for every constant it is the same text as the constant's
         * name.
         */
        private final String m_unitType;

        /**
         * Linear, case-sensitive scan over all constants; returns null for an unknown key, and a
         * null key matches nothing because equals(null) is false.
         */
        public static EssNtcipValueTypes byUnitType(@NotNull String a_key)
        {
            for (EssNtcipValueTypes value : EssNtcipValueTypes.values())
            {
                if (value.m_unitType.equals(a_key))
                {
                    return value;
                }
            }
            return null;
        }

        EssNtcipValueTypes(String a_unitName, Amount<?> a_unitAmount)
        {
            m_amount = a_unitAmount;
            m_unitType = a_unitName;
        }
    }

    /**
     * Destination units keyed by the strings callers pass as a_toUnitType. Each Amount's magnitude
     * is multiplied into the result after unit conversion, so it is 1 for every key except in/h.
     */
    private enum RwisConversionUnitTypes
    {
        TEMPF("tempF", Amount.valueOf(1, NonSI.FAHRENHEIT)),
        SIEMENS("siemens", Amount.valueOf(1, SI.SIEMENS)),
        INCHES("in", Amount.valueOf(1, NonSI.INCH)),
        PERCENT("percent", Amount.valueOf(1, NonSI.PERCENT)),
        // inches per hour expressed as miles per hour scaled by inches per mile
        INCHES_PER_HOUR("in/h", Amount.valueOf(63360, NonSI.MILES_PER_HOUR)),
        MILE("mi", Amount.valueOf(1, NonSI.MILE)),
        MINUTE("min", Amount.valueOf(1, NonSI.MINUTE)),
        INCHES_OF_MERCURY("inHg", Amount.valueOf(1, NonSI.INCH_OF_MERCURY)),
        MPH("mi/h", Amount.valueOf(1, NonSI.MILES_PER_HOUR));

        private final Amount<?> m_amount;

        public Amount<?> getAmount()
        {
            return m_amount;
        }

        /**
         * Same lookup rule as the source table: null when no key matches.
         */
        public static RwisConversionUnitTypes byUnitType(@NotNull String a_key)
        {
            for (RwisConversionUnitTypes value : RwisConversionUnitTypes.values())
            {
                if (value.m_unitType.equals(a_key))
                {
                    return value;
                }
            }
            return null;
        }

        private final String m_unitType;

        RwisConversionUnitTypes(String a_rwisUnitType, Amount<?> a_unitAmount)
        {
            m_amount = a_unitAmount;
            m_unitType = a_rwisUnitType;
        }
    }

}
