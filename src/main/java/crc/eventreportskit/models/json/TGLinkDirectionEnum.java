/*
 * Maps direction code strings to enum constants, each carrying a long and a short display label.
 * getLinkDirectionEnumByName turns a code into a constant, falling back to NOT_DIRECTIONAL, and
 * getDisplayName picks one of the two labels.
 */
package crc.eventreportskit.models.json;

import org.jetbrains.annotations.NotNull;

public enum TGLinkDirectionEnum {

  /**
   * Arguments are code, long label, short label. For compass points the short label is the
   * abbreviation (N gives "North" long and "N" short); for the remaining constants both labels are
   * equal.
   */
  ANY_OTHER("ANY_OTHER", "Any Other", "Any Other"),
  N("N", "North", "N"),
  NE("NE", "Northeast", "NE"),
  E("E", "East", "E"),
  SE("SE", "Southeast", "SE"),
  S("S", "South", "S"),
  SW("SW", "Southwest", "SW"),
  W("W", "West", "W"),
  NW("NW", "Northwest", "NW"),

  NOT_DIRECTIONAL("NOT_DIRECTIONAL", "Not Directional", "Not Directional"),
  POSITIVE_DIRECTION("POSITIVE_DIRECTION", "Positive Direction", "Positive Direction"),
  NEGATIVE_DIRECTION("NEGATIVE_DIRECTION", "Negative Direction", "Negative Direction"),
  BOTH_DIRECTIONS("BOTH_DIRECTIONS", "Both Directions", "Both Directions");


  @NotNull
  private final String m_name;

  @NotNull
  private final String m_shortName;

  @NotNull
  private final String m_longName;

  /**
   Constructor from name and display names.

   @param name name.
   @param longName long display name.
   @param shortName short display name.
   */
  TGLinkDirectionEnum(@NotNull final String name, @NotNull final String longName, @NotNull final String shortName) {
    // Arguments arrive long then short, while the fields are declared short then long. Swapping
    // the assignments would invert every getDisplayName result.
    m_name = name;
    m_shortName =  shortName;
    m_longName = longName;
  }


  /**
   getLinkDirectionEnumByName.

   @param name name.
   @return matching TGLinkDirectionEnum, or NOT_DIRECTIONAL if none matches.
   */
  @NotNull
  public static TGLinkDirectionEnum getLinkDirectionEnumByName(@NotNull final String name) {
    // Linear, case-sensitive scan over all thirteen codes. "n" or an unknown code returns
    // NOT_DIRECTIONAL, and so does null, since m_name.equals(null) is false.
    for (TGLinkDirectionEnum value : TGLinkDirectionEnum.values()){
      if (value.m_name.equals(name)){
        return value;
      }
    }
    return NOT_DIRECTIONAL;
  }

  @NotNull
  public String getDisplayName(final boolean shortName) {
    // true selects the short label, so E gives "E", while false gives "East".
    return shortName ? m_shortName : m_longName;
  }
}
