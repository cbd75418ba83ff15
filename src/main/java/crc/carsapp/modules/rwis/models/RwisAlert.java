/*
 * Describes an alert as a title, the names of the fields that trigger it and two display flags. It
 * moves between Android components as a Parcelable: writeToParcel packs those four values into a
 * Bundle, and the private Parcel constructor reads them back under the same keys.
 */
package crc.carsapp.modules.rwis.models;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RwisAlert
    implements Parcelable
{
    public RwisAlert() {}
    
    private RwisAlert(@NotNull Parcel in)
    {
        Bundle data = in.readBundle(RwisAlert.class.getClassLoader());
        
        // A null title is written as null but read back as "" because of the getString default, so
        // a round trip turns null into an empty string. A missing field list stays null and
        // missing flags read as false.
        m_title = data.getString(RWIS_ALERT_TITLE_KEY, "");
        m_fieldsThatTriggerAlert = data.getStringArrayList(RWIS_ALERT_FIELDS_KEY);
        m_showingAlertCircle = data.getBoolean(RWIS_ALERT_SHOW_ALERT_CIRCLE_KEY, false);
        m_showingRoadSegments = data.getBoolean(RWIS_ALERT_SHOW_ROAD_SEGMENTS_KEY, false);
    }
    
    @Nullable
    public String getTitle()
    {
        return m_title;
    }

    public void setTitle(@Nullable String title)
    {
        m_title = title;
    }
    
    /**
     * Returns the stored ArrayList itself under the List type, so changes made through the
     * returned list alter this alert.
     */
    @Nullable
    public List<String> getFieldsThatTriggerAlert()
    {
        return m_fieldsThatTriggerAlert;
    }

    /**
     * Takes an ArrayList rather than a List because writeToParcel hands it to
     * Bundle.putStringArrayList, which requires that type.
     */
    public void setFieldsThatTriggerAlert(@Nullable ArrayList<String> fields)
    {
        m_fieldsThatTriggerAlert = fields;
    }
    
    public boolean getShowingAlertCircle()
    {
        return m_showingAlertCircle;
    }
    
    public void setShowingAlertCircle(boolean show)
    {
        m_showingAlertCircle = show;
    }
    
    public boolean getShowingRoadSegments()
    {
        return m_showingRoadSegments;
    }   
    
    public void setShowingRoadSegments(boolean show)
    {
        m_showingRoadSegments = show;
    }
    
    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(@NotNull Parcel dest, int flags)
    {
        Bundle data = new Bundle(4);
        
        data.putString(RWIS_ALERT_TITLE_KEY, m_title);
        data.putStringArrayList(RWIS_ALERT_FIELDS_KEY, m_fieldsThatTriggerAlert);
        data.putBoolean(RWIS_ALERT_SHOW_ALERT_CIRCLE_KEY, m_showingAlertCircle);
        data.putBoolean(RWIS_ALERT_SHOW_ROAD_SEGMENTS_KEY, m_showingRoadSegments);
        
        dest.writeBundle(data);
    }
    
    public static final Creator<RwisAlert> CREATOR = new Creator<RwisAlert>()
    {
        @Override
        public RwisAlert createFromParcel(@NotNull Parcel source)
        {
            return new RwisAlert(source);
        }

        @Override
        public RwisAlert[] newArray(int size)
        {
            return new RwisAlert[size];
        }
    };
    
    private @Nullable String   m_title;
    private @Nullable ArrayList<String> m_fieldsThatTriggerAlert;
    private boolean m_showingAlertCircle;
    private boolean m_showingRoadSegments;

    /**
     * These keys are shared by both parcel directions and must stay in step.
     */
    private final static String RWIS_ALERT_TITLE_KEY = "title";
    private final static String RWIS_ALERT_FIELDS_KEY = "fieldsThatTriggerAlert";
    private final static String RWIS_ALERT_SHOW_ALERT_CIRCLE_KEY = "showingAlertCircle";
    private final static String RWIS_ALERT_SHOW_ROAD_SEGMENTS_KEY = "showingRoadSegments";
}
