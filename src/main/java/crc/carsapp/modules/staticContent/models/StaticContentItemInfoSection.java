/*
 * Groups an item's label/value pairs under a title, with display settings that control how the
 * group is shown. JSON binding fills the pairs through the "kvPairs" property. toJSON builds an
 * object with the title, the display-distance flag and an "items" array of each pair's own toJSON
 * output, in list order. hasInfoWithImage reports whether any pair carries an icon. Parceling
 * stores the title, settings and pairs in one Bundle.
 */
package crc.carsapp.modules.staticContent.models;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import crc.carsapp.modules.staticContent.models.json.TGDisplaySettings;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StaticContentItemInfoSection implements Parcelable {

    /**
     * These keys name the Bundle entries in writeToParcel and the Parcel constructor; "kvPairs" is
     * also the JSON name of the list.
     */
    private static final String STATIC_CONTENT_ITEM_INFO_SECTION_TITLE_KEY = "title";
    private static final String STATIC_CONTENT_ITEM_INFO_SECTION_DISPLAY_SETTINGS_KEY = "displaySettings";
    private static final String STATIC_CONTENT_ITEM_INFO_SECTION_KV_PAIRS_KEY = "kvPairs";

    @NotNull
    private String m_title;
    @NotNull
    private TGDisplaySettings m_displaySettings;
    @NotNull
    private ArrayList<StaticContentItemInfo> m_infoObjects;

    StaticContentItemInfoSection() {
        m_title = "";
        m_displaySettings = new TGDisplaySettings();
        m_infoObjects = new ArrayList<>();
    }

    /**
     * The class loader lets the Bundle rebuild the nested settings and the list of
     * StaticContentItemInfo parcelables.
     */
    private StaticContentItemInfoSection(@NotNull Parcel in) {
        Bundle bundle = in.readBundle(getClass().getClassLoader());
        m_title = bundle.getString(STATIC_CONTENT_ITEM_INFO_SECTION_TITLE_KEY, "");
        m_displaySettings = bundle.getParcelable(STATIC_CONTENT_ITEM_INFO_SECTION_DISPLAY_SETTINGS_KEY);
        m_infoObjects = bundle.getParcelableArrayList(STATIC_CONTENT_ITEM_INFO_SECTION_KV_PAIRS_KEY);
    }

    @NotNull
    public String getTitle() {
        return m_title;
    }
    public void setTitle(@NotNull String title) {
        m_title = title;
    }

    @NotNull
    public TGDisplaySettings getDisplaySettings() {
        return m_displaySettings;
    }
    public void setDisplaySettings(@NotNull TGDisplaySettings displaySettings) {
        m_displaySettings = displaySettings;
    }

    /**
     * The getter's name differs from the JSON name, so the annotation maps it to "kvPairs" to
     * match the setKvPairs setter.
     */
    @JsonProperty("kvPairs")
    @NotNull
    public List<StaticContentItemInfo> getInfoObjects() {
        // Returns the live list rather than a copy.
        return m_infoObjects;
    }
    public void setKvPairs(@NotNull ArrayList<StaticContentItemInfo> infoObjects) {
        m_infoObjects = infoObjects;
    }

    @JsonIgnore
    public boolean shouldUIDisplayUserDistance() {
        TGDisplaySettings displaySettings = this.getDisplaySettings();
        return displaySettings.getDisplayDistance();
    }

    @JsonIgnore
    public boolean hasInfoWithImage() {
        // Stops at the first pair with a non-empty icon. An empty list returns false. This is the
        // same test StaticContentItemInfo.toJSON uses to decide whether to write "icon".
        for (StaticContentItemInfo infoObject : m_infoObjects) {
            final String iconUrl = infoObject.getIconUrl();
            if (iconUrl != null && iconUrl.length() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * A JSONException from any pair propagates, so no partial object is returned.
     */
    public JSONObject toJSON(@NotNull Context context) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("title", m_title);
        // The flag is written under "displayDistanceUI", not under the settings' own name.
        jsonObject.put("displayDistanceUI", getDisplaySettings().getDisplayDistance());

        JSONArray items = new JSONArray();
        for (StaticContentItemInfo infoObject : m_infoObjects) {
            items.put(infoObject.toJSON(context));
        }
        jsonObject.put("items", items);

        return jsonObject;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NotNull Parcel out, int flags) {
        // The capacity of 3 matches the three entries put below.
        Bundle bundle = new Bundle(3);
        bundle.putString(STATIC_CONTENT_ITEM_INFO_SECTION_TITLE_KEY, m_title);
        bundle.putParcelable(STATIC_CONTENT_ITEM_INFO_SECTION_DISPLAY_SETTINGS_KEY, m_displaySettings);
        bundle.putParcelableArrayList(STATIC_CONTENT_ITEM_INFO_SECTION_KV_PAIRS_KEY, m_infoObjects);

        out.writeBundle(bundle);
    }

    public static final Creator<StaticContentItemInfoSection> CREATOR = new Creator<StaticContentItemInfoSection>() {
        public StaticContentItemInfoSection createFromParcel(@NotNull Parcel in) {
            return new StaticContentItemInfoSection(in);
        }

        public StaticContentItemInfoSection[] newArray(int size) {
            return new StaticContentItemInfoSection[size];
        }
    };

}
