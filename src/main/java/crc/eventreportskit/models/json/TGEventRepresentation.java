/*
 * Stores twelve styling values (colour strings, line and fill numbers, two icon property sets, a
 * z-index offset, three flags and display conditions) and carries them across a Parcel as one
 * Bundle. writeToParcel puts all twelve fields, including nulls and zeros, under the key
 * constants. The private constructor, reached through CREATOR, reads them back with the same keys.
 * Because every key is always written, the fallback values of the Bundle getters only matter for a
 * parcel that lacks a key.
 */
package crc.eventreportskit.models.json;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Event Report Representation
 */
public class TGEventRepresentation implements Parcelable {

  /**
   * Keys are shared by the writer and the Parcel constructor and must stay distinct, since a
   * repeated key would overwrite an earlier entry.
   */
  private static final String COLOR_KEY = "color";
  private static final String LINE_WIDTH_KEY = "lineWidth";
  private static final String LINE_OPACITY_KEY = "lineOpacity";
  private static final String FILL_COLOR_KEY = "fillColor";
  private static final String FILL_OPACITY_KEY = "fillOpacity";
  private static final String ICON_PROPERTIES_KEY = "iconProperties";
  private static final String DELAY_ICON_PROPERTIES_KEY = "delayIconProperties";
  private static final String Z_INDEX_OFFSET_KEY = "zIndexOffset";
  private static final String EXTENT_ALWAYS_VISIBLE_KEY = "extentAlwaysVisible";
  private static final String HIDE_ICON_KEY = "hideIcon";
  private static final String DISPLAY_CONDITIONS_KEY = "displayConditions";
  private static final String INCLUDE_TRAFFIC_DISPLAY_KEY = "includeTrafficDisplay";


  @NotNull
  private String				m_color = "";
  /**
   * Not initialised here. The public constructor sets it to 5, while an instance built from a
   * Parcel takes the stored value.
   */
  private double 				m_lineWidth;
  /**
   * The float literals 0.7f and 0.2f are widened to double, so the stored defaults are the nearest
   * float values. For example, 0.7f becomes about 0.699999988.
   */
  private double 				m_lineOpacity = 0.7f;
  @Nullable
  private String 				m_fillColor;
  private double 				m_fillOpacity = 0.2f;
  @Nullable
  private TGIconProperties 	m_iconProperties;
  @Nullable
  private TGIconProperties 	m_delayIconProperties;
  private int 				m_zIndexOffset;
  private boolean			m_extentAlwaysVisible;
  private boolean			m_hideIcon;
  @Nullable
  private TGDisplayConditions m_displayConditions;
  private boolean           m_includeTrafficDisplay = false;

  public TGEventRepresentation() {
    m_lineWidth = 5;
  }

  private TGEventRepresentation(@NotNull Parcel in)
  {
    // This class's loader lets the Bundle instantiate the nested TGIconProperties and
    // display-condition Parcelables.
    final Bundle data = in.readBundle(TGEventRepresentation.class.getClassLoader());

    // getString(key, "") returns "" for a missing or null entry, which keeps the @NotNull colour
    // non-null. The fill colour below uses the one-argument form and so may come back null.
    m_color = data.getString(COLOR_KEY, "" );
    // getDouble and getInt return 0 only for missing keys. Since writeToParcel always puts them, a
    // line width of 5.0 reads back as 5.0.
    m_lineWidth = data.getDouble(LINE_WIDTH_KEY );
    m_lineOpacity = data.getDouble(LINE_OPACITY_KEY );
    m_fillColor = data.getString(FILL_COLOR_KEY);
    m_fillOpacity = data.getDouble(FILL_OPACITY_KEY  );
    m_iconProperties = (TGIconProperties)data.getParcelable(ICON_PROPERTIES_KEY  );
    m_delayIconProperties = (TGIconProperties)data.getParcelable(DELAY_ICON_PROPERTIES_KEY  );
    m_zIndexOffset = data.getInt(Z_INDEX_OFFSET_KEY );
    m_extentAlwaysVisible = data.getBoolean(EXTENT_ALWAYS_VISIBLE_KEY );
    m_hideIcon = data.getBoolean(HIDE_ICON_KEY );
    m_displayConditions = data.getParcelable(DISPLAY_CONDITIONS_KEY );
    // The explicit false matches getBoolean's own default for an absent key.
    m_includeTrafficDisplay = data.getBoolean(INCLUDE_TRAFFIC_DISPLAY_KEY, false);

  }

  @NotNull
  public String getColor() { return m_color; }
  public void setColor(@NotNull final String color) { m_color = color; }

  public double getLineWidth() { return m_lineWidth; }
  public void setLineWidth(final double lineWidth) { m_lineWidth = lineWidth; }

  public double getLineOpacity() { return m_lineOpacity; }
  public void setLineOpacity(final double lineOpacity) { m_lineOpacity = lineOpacity; }

  @Nullable
  public String getFillColor() { return m_fillColor; }
  public void setFillColor(@NotNull final String fillColor) { m_fillColor = fillColor; }

  public double getFillOpacity() { return m_fillOpacity; }
  public void setFillOpacity(final double fillOpacity) { m_fillOpacity = fillOpacity; }

  @Nullable
  public TGIconProperties getIconProperties() { return m_iconProperties; }
  public void setIconProperties(@NotNull final TGIconProperties iconProperties) { m_iconProperties = iconProperties; }

  @Nullable
  public TGIconProperties getDelayIconProperties() { return m_delayIconProperties; }
  public void setDelayIconProperties(@NotNull final TGIconProperties delayIconProperties) { m_delayIconProperties = delayIconProperties; }

  public int getZIndexOffset() { return m_zIndexOffset; }
  public void setZIndexOffset(final int zIndexOffset) { m_zIndexOffset = zIndexOffset; }

  public boolean getExtentAlwaysVisible() { return m_extentAlwaysVisible; }
  public void setExtentAlwaysVisible(final boolean extentAlwaysVisible) { m_extentAlwaysVisible = extentAlwaysVisible; }

  public boolean getHideIcon() { return m_hideIcon; }
  public void setHideIcon(final boolean hideIcon) { m_hideIcon = hideIcon; }

  @Nullable
  public TGDisplayConditions getDisplayConditions() { return m_displayConditions; }
  public void setDisplayConditions(TGDisplayConditions value) { m_displayConditions = value; }

  public boolean getIncludeTrafficDisplay() { return m_includeTrafficDisplay; }
  public void setIncludeTrafficDisplay(boolean value) { m_includeTrafficDisplay = value; }

  public static final Creator<TGEventRepresentation> CREATOR = new Creator<TGEventRepresentation>() {
    @Override
    public TGEventRepresentation createFromParcel(@NotNull Parcel in) {
      return new TGEventRepresentation(in);
    }

    @Override
    public TGEventRepresentation[] newArray(int size) {
      return new TGEventRepresentation[size];
    }
  };

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(@NotNull final Parcel dest, final int flags)
  {
    // 12 matches the number of keys put below and only sizes the Bundle up front.
    final Bundle data = new Bundle(12);
    data.putString(COLOR_KEY, m_color );
    data.putDouble(LINE_WIDTH_KEY, m_lineWidth );
    data.putDouble(LINE_OPACITY_KEY, m_lineOpacity );
    // Null strings and Parcelables are stored as null entries, so a null fill colour or icon reads
    // back as null.
    data.putString(FILL_COLOR_KEY, m_fillColor );
    data.putDouble(FILL_OPACITY_KEY, m_fillOpacity );
    data.putParcelable(ICON_PROPERTIES_KEY, m_iconProperties );
    data.putParcelable(DELAY_ICON_PROPERTIES_KEY, m_delayIconProperties );
    data.putInt(Z_INDEX_OFFSET_KEY, m_zIndexOffset );
    data.putBoolean(EXTENT_ALWAYS_VISIBLE_KEY, m_extentAlwaysVisible );
    data.putBoolean(HIDE_ICON_KEY, m_hideIcon );
    data.putParcelable(DISPLAY_CONDITIONS_KEY, m_displayConditions );
    data.putBoolean(INCLUDE_TRAFFIC_DISPLAY_KEY, m_includeTrafficDisplay  );

    dest.writeBundle(data);
  }
}
