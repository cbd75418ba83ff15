/*
 * Represents compass headings, each carrying a lookup code plus long and short display names.
 * getCompassDirectionEnumByName turns a code string into a constant, getDisplayName picks which
 * label to show, and getOppositeDirection maps each heading to its reverse by matching on the
 * code.
 */
package crc.eventreportskit.models;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The directions that an object can be facing or moving.
 */
public enum CompassDirectionEnum {
    /**
     * Cardinal short names take a bound suffix, so N shows as NB and E as EB.
     */
    N("N", "Northbound", "NB"),
    E("E", "Eastbound", "EB"),
    S("S", "Southbound", "SB"),
    W("W", "Westbound", "WB"),

    NE("NE", "North East", "NE"),
    SE("SE", "South East", "SE"),
    NW("NW", "North West", "NW"),
    SW("SW", "South West", "SW"),

    /**
     * These two have empty display names, so getDisplayName returns an empty string for them
     * whichever form is asked for.
     */
    ANY_OTHER("ANY_OTHER", "", ""),
    UNKNOWN("UNKNOWN", "", "");

    @NotNull
    private final String m_name;

    @NotNull
    private final String m_longName;

    @NotNull
    private final String m_shortName;

    CompassDirectionEnum(@NotNull String name, @NotNull String longName, @NotNull String shortName) {
        m_name = name;
        m_longName = longName;
        m_shortName = shortName;
    }

    /**
     * Upper-cases the input before comparing it with each code, so "ne" finds NE; null or an
     * unmatched string such as "north" yields UNKNOWN.
     */
    public static @NotNull CompassDirectionEnum getCompassDirectionEnumByName(@Nullable String name) {
        if (name != null) {
            for (CompassDirectionEnum cde : CompassDirectionEnum.values()) {
                if (cde.m_name.equals(name.toUpperCase())) {
                    return cde;
                }
            }
        }
        return CompassDirectionEnum.UNKNOWN;
    }

    @NotNull
    public String getDisplayName(boolean getShortName) {
        return getShortName ? m_shortName : m_longName;
    }

    /**
     * Matches on the code; ANY_OTHER maps to itself, and UNKNOWN, like any code without a case,
     * maps to UNKNOWN.
     */
    public CompassDirectionEnum getOppositeDirection() {
        CompassDirectionEnum cde;
        switch (m_name) {
            case "N":
                cde = S;
                break;
            case "S":
                cde = N;
                break;
            case "E":
                cde = W;
                break;
            case "W":
                cde = E;
                break;
            case "NE":
                cde = SW;
                break;
            case "NW":
                cde = SE;
                break;
            case "SE":
                cde = NW;
                break;
            case "SW":
                cde = NE;
                break;
            case "ANY_OTHER":
                cde = ANY_OTHER;
                break;
            case "UNKNOWN":
            default:
                cde = UNKNOWN;
                break;
        }
        return cde;
    }
};
