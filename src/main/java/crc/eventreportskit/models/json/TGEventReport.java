/*
 * Holds one event report as a mutable Android Parcelable bean and moves it across a Parcel by
 * packing every field into a single Bundle under the string keys declared below. writeToParcel
 * builds that Bundle and writes it. CREATOR hands the Parcel to the private constructor, which
 * reads the Bundle back with this class's loader and copies each entry into the matching field.
 * The key constants are the only link between the two sides, so a field added to one method needs
 * the same key in the other. Nested report parts travel as their own Parcelables inside that
 * Bundle.
 */
package crc.eventreportskit.models.json;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import crc.apikit.json.TGLatLngRect;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Event Report
 */
public class TGEventReport implements Parcelable {

  /**
   * Bundle keys shared by writeToParcel and the Parcel constructor. Each must stay distinct,
   * because a second put under the same key replaces the first entry and one field would then be
   * lost.
   */
  private static final String EVENT_REPORT_ID_KEY = "id";
  private static final String SITUATION_UPDATE_KEY = "situationUpdateKey";
  private static final String EVENT_DESCRIPTION_KEY = "eventDescription";
  private static final String AGENCY_ATTRIBUTION_KEY = "agencyAttribution";
  private static final String EDITOR_IDENTIFIER_KEY = "editorIdentifier";
  private static final String ICON_KEY = "icon";
  private static final String DELAY_ICON_KEY = "delayIcon";
  private static final String HEADLINE_PHRASE_KEY = "headlinePhrase";
  private static final String PRIORITY_KEY = "priority";
  private static final String BOUNDS_KEY = "bounds";
  private static final String LOCATION_KEY = "location";
  private static final String UPDATE_TIME_KEY = "updateTime";
  private static final String BEGIN_TIME_KEY = "beginTime";
  private static final String TIME_ZONE_ID_KEY = "timeZoneId";
  private static final String DISTANCE_WEIGHT_KEY = "distanceWeight";

  @NotNull
  private String                  m_id                = "";


  @NotNull
  private TGSituationUpdateKey m_situationUpdateKey = new TGSituationUpdateKey();
  @NotNull
  private TGEventDescription m_eventDescription = new TGEventDescription();
  @Nullable
  private TGAgencyAttribution m_agencyAttribution;
  @NotNull
  private String m_editorIdentifier = "";
  @Nullable
  private TGIconProperties m_icon;
  @Nullable
  private TGIconProperties m_delayIcon;
  @NotNull
  private TGPhraseEnum m_headlinePhrase = new TGPhraseEnum();
  /**
   * The default of 5 applies only to reports built in code. One read from a Parcel takes whatever
   * int writeToParcel stored, since that key is always written.
   */
  private int m_priority = 5;
  @NotNull
  private TGLatLngRect m_bounds = new TGLatLngRect();
  @NotNull
  private TGLocationModel m_location = new TGLocationModel();
  @NotNull
  private TGDateWithUTCOffset m_updateTime = new TGDateWithUTCOffset();
  @NotNull
  private TGDateWithUTCOffset m_beginTime = new TGDateWithUTCOffset();
  @NotNull
  private String m_timeZoneId = "";
  /**
   * Boxed so that "no weight" (null) stays distinct from a weight of 0.0.
   */
  @Nullable
  private Double m_distanceWeight;

  /**
   Default constructor.
   */
  public TGEventReport() {}

  private TGEventReport(@NotNull Parcel in)
  {

    // Reading with this class's loader lets the Bundle instantiate the nested Parcelable types
    // stored in it.
    final Bundle data = in.readBundle(TGEventReport.class.getClassLoader());

    // The two-argument getString returns "" both when the key is missing and when a null string
    // was stored, so the @NotNull string fields come back non-null.
    m_id = data.getString(EVENT_REPORT_ID_KEY, "");
    // getParcelable returns the object written under the key, or null if the key is absent or
    // holds null, so these fields mirror the writer's values. The casts here behave the same as
    // the inferred types on the lines below.
    m_situationUpdateKey = (TGSituationUpdateKey)data.getParcelable(SITUATION_UPDATE_KEY);
    m_eventDescription = (TGEventDescription)data.getParcelable(EVENT_DESCRIPTION_KEY);
    m_agencyAttribution = data.getParcelable(AGENCY_ATTRIBUTION_KEY);
    m_editorIdentifier = data.getString(EDITOR_IDENTIFIER_KEY, "");
    m_icon = data.getParcelable(ICON_KEY);
    m_delayIcon = data.getParcelable(DELAY_ICON_KEY);
    m_headlinePhrase = data.getParcelable(HEADLINE_PHRASE_KEY);
    // getInt falls back to 0 only for a missing key. writeToParcel always puts the priority, so a
    // written 3 reads back as 3.
    m_priority = data.getInt(PRIORITY_KEY);
    m_bounds = data.getParcelable(BOUNDS_KEY);
    m_location = data.getParcelable(LOCATION_KEY);
    m_updateTime = data.getParcelable(UPDATE_TIME_KEY);
    m_beginTime = data.getParcelable(BEGIN_TIME_KEY);
    m_timeZoneId = data.getString(TIME_ZONE_ID_KEY, "");
    // the weight is only written when set, so keep it null when absent
    m_distanceWeight = data.containsKey(DISTANCE_WEIGHT_KEY) ? data.getDouble(DISTANCE_WEIGHT_KEY) : null;

  }

  @NotNull
  public String getId() { return m_id; }
  public void setId(@NotNull final String id) { m_id = id; }

  @NotNull
  public TGSituationUpdateKey getSituationUpdateKey() { return m_situationUpdateKey; }
  public void setSituationUpdateKey(@NotNull final TGSituationUpdateKey situationUpdateKey) { m_situationUpdateKey = situationUpdateKey; }

  @NotNull
  public TGEventDescription getEventDescription() { return m_eventDescription; }
  public void setEventDescription(@NotNull final TGEventDescription eventDescription) { m_eventDescription = eventDescription; }

  @Nullable
  public TGAgencyAttribution getAgencyAttribution() { return m_agencyAttribution; }
  public void setAgencyAttribution(@Nullable final TGAgencyAttribution agencyAttribution) { m_agencyAttribution = agencyAttribution; }

  @NotNull
  public String getEditorIdentifier() { return m_editorIdentifier; }
  public void setEditorIdentifier(@NotNull final String editorIdentifier) { m_editorIdentifier = editorIdentifier; }

  @Nullable
  public TGIconProperties getIcon() { return m_icon; }
  public void setIcon(@Nullable final TGIconProperties icon) { m_icon = icon; }

  @Nullable
  public TGIconProperties getDelayIcon() { return m_delayIcon; }
  public void setDelayIcon(@Nullable final TGIconProperties delayIcon) { m_delayIcon = delayIcon; }

  @NotNull
  public TGPhraseEnum 	getHeadlinePhrase() { return m_headlinePhrase; };
  public void 			setHeadlinePhrase(@NotNull final  TGPhraseEnum headlinePhrase) { m_headlinePhrase = headlinePhrase; };

  public int 			  getPriority() { return m_priority; };
  public void 			setPriority(final  int priority) { m_priority = priority; };

  @NotNull
  public TGLatLngRect 	getBounds() { return m_bounds; };
  public void 		     	setBounds(@NotNull final  TGLatLngRect bounds) { m_bounds = bounds; };

  @NotNull
  public TGLocationModel 	getLocation() { return m_location; };
  public void 			      setLocation(@NotNull final  TGLocationModel location) { m_location = location; };

  @NotNull
  public TGDateWithUTCOffset getUpdateTime() { return m_updateTime; }
  public void setUpdateTime(@NotNull final TGDateWithUTCOffset updateTime) { m_updateTime = updateTime; }

  @NotNull
  public TGDateWithUTCOffset getBeginTime() { return m_beginTime; }
  public void setBeginTime(@NotNull final TGDateWithUTCOffset beginTime) { m_beginTime = beginTime; }

  @NotNull
  public String getTimeZoneId() { return m_timeZoneId; }
  public void setTimeZoneId(@NotNull final String timeZoneId) { m_timeZoneId = timeZoneId; }

  @Nullable
  public Double getDistanceWeight() { return m_distanceWeight; }
  public void setDistanceWeight(@Nullable final Double distanceWeight) { m_distanceWeight = distanceWeight; }

  /**
   * Required by the Parcelable contract: Android looks up this static field to rebuild reports,
   * and newArray lets it allocate typed arrays such as a TGEventReport[4].
   */
  public static final Creator<TGEventReport> CREATOR = new Creator<TGEventReport>() {
    @Override
    public TGEventReport createFromParcel(@NotNull final Parcel in) {
      // Delegates to the private constructor, which reads exactly the one Bundle that
      // writeToParcel wrote.
      return new TGEventReport(in);
    }

    @Override
    public TGEventReport[] newArray(final int size) {
      return new TGEventReport[size];
    }
  };

  @Override
  public int describeContents() {
    // 0 means no special contents flag, such as the file-descriptor flag, is reported for this
    // object.
    return 0;
  }

  @Override
  public void writeToParcel(@NotNull final Parcel dest, final int flags)
  {
    // 15 is only a capacity hint matching the fifteen keys. The Bundle grows if more are put, so
    // the number just avoids resizing.
    final Bundle data = new Bundle(15);
    data.putString(EVENT_REPORT_ID_KEY, m_id );

    data.putParcelable(    SITUATION_UPDATE_KEY, m_situationUpdateKey );
    data.putParcelable(    EVENT_DESCRIPTION_KEY, m_eventDescription );
    data.putParcelable(    AGENCY_ATTRIBUTION_KEY, m_agencyAttribution );
    data.putString(         EDITOR_IDENTIFIER_KEY, m_editorIdentifier );
    data.putParcelable(    ICON_KEY, m_icon );
    data.putParcelable(    DELAY_ICON_KEY, m_delayIcon );
    data.putParcelable(    HEADLINE_PHRASE_KEY, m_headlinePhrase );
    data.putInt(         PRIORITY_KEY, m_priority );
    data.putParcelable(    BOUNDS_KEY, m_bounds );
    data.putParcelable(    LOCATION_KEY, m_location );
    data.putParcelable(    UPDATE_TIME_KEY, m_updateTime );
    data.putParcelable(    BEGIN_TIME_KEY, m_beginTime );
    data.putString(         TIME_ZONE_ID_KEY, m_timeZoneId );

    // putDouble takes a primitive, so passing a null Double would throw NullPointerException on
    // unboxing. A weight of 2.5 is written and reads back as 2.5.
    if (m_distanceWeight != null) {
      data.putDouble(       DISTANCE_WEIGHT_KEY, m_distanceWeight );
    }

    // The whole report becomes one Bundle entry in dest, which the constructor reads back with a
    // single readBundle call.
    dest.writeBundle(data);
  }
}
