/*
 * Models one label/value line of item data with an optional icon reference, bound from JSON and
 * carried in parcels. toJSON builds the object passed on for display. It always writes label and
 * value, and adds the icon only when one is present. An icon path that begins with "/" is prefixed
 * with the icon_base_path string resource.
 */
package crc.carsapp.modules.staticContent.models;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonProperty;

import crc.carsapp.R;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Model for a label / value pair of data for an item, with an optional icon.
 */
public class StaticContentItemInfo implements Parcelable {


    //Keys for the JSON response
    private static final String STATIC_CONTENT_ITEM_LABEL_KEY = "label";
    /**
     * These keys name Bundle entries only; toJSON writes its own literal keys, which happen to be
     * the same strings.
     */
    private static final String STATIC_CONTENT_ITEM_VALUE_KEY = "value";
    private static final String STATIC_CONTENT_ITEM_ICON_KEY = "icon";

    @NotNull
    private String m_label;
    @NotNull
    private String m_value;
    @Nullable
    private String m_iconUrl; //May be null

    /**
     * Starts with an empty label and value and no icon.
     */
    StaticContentItemInfo() {
        m_label = "";
        m_value = "";
    }

    private StaticContentItemInfo(@NotNull Parcel in) {
        Bundle bundle = in.readBundle(StaticContentItemInfo.class.getClassLoader());
        m_label = bundle.getString(STATIC_CONTENT_ITEM_LABEL_KEY, "");
        m_value = bundle.getString(STATIC_CONTENT_ITEM_VALUE_KEY, "");
        m_iconUrl = bundle.getString(STATIC_CONTENT_ITEM_ICON_KEY);
    }

    @NotNull
    public String getLabel() {
        return m_label;
    }
    public void setLabel(@NotNull String label) {
        m_label = label;
    }

    @NotNull
    public String getValue() {
        return m_value;
    }
    public void setValue(@NotNull String value) {
        m_value = value;
    }

    /**
     * Binds the JSON key "icon" to m_iconUrl.
     */
    @JsonProperty("icon")
    @Nullable
    public String getIconUrl() {
        return m_iconUrl;
    }
    public void setIconUrl(@Nullable String iconUrl) {
        m_iconUrl = iconUrl;
    }

    /**
     * Leaves out the "icon" key when the icon is null or empty.
     */
    public JSONObject toJSON(@NotNull Context context) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("label", m_label);
        jsonObject.put("value", m_value);
        if (m_iconUrl != null && m_iconUrl.length() > 0 ) {
            // Relative icon paths are prefixed with the base path
            char firstChar = m_iconUrl.charAt(0);
            // "/img/a.png" becomes the base path resource followed by "/img/a.png"; a value not
            // starting with "/" is written unchanged.
            jsonObject.put("icon", firstChar == '/' ? context.getString(R.string.icon_base_path) + m_iconUrl: m_iconUrl);
        }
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
        bundle.putString(STATIC_CONTENT_ITEM_LABEL_KEY, m_label);
        bundle.putString(STATIC_CONTENT_ITEM_VALUE_KEY, m_value);
        bundle.putString(STATIC_CONTENT_ITEM_ICON_KEY, m_iconUrl);

        out.writeBundle(bundle);
    }

    public static final Creator<StaticContentItemInfo> CREATOR = new Creator<StaticContentItemInfo>() {
        public StaticContentItemInfo createFromParcel(@NotNull Parcel in) {
            return new StaticContentItemInfo(in);
        }

        public StaticContentItemInfo[] newArray(int size) {
            return new StaticContentItemInfo[size];
        }
    };
}
