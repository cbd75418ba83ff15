/*
 * Holds one plow's id, its list of status views and an optional distance weight, filled by setters
 * and excluded from JSON by the @JsonIgnore getters. The current view is the status with the
 * largest image timestamp, and the plow's location is copied from it. Parcelling goes through a
 * Bundle whose keys match those the parcel constructor reads. The distance weight is written only
 * when present, so a missing weight stays null after a round trip.
 */
package crc.carsapp.modules.snowplows.models;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnore;

import crc.carsapp.modules.rwis.models.RwisLocation;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Top-level wrapper for data returned from /plows request
 */

public class TGSnowplow implements Parcelable {
    private static final String SNOWPLOW_ID_KEY = "id";
    private static final String SNOWPLOW_VIEWS_KEY = "statuses";
    private static final String DISTANCE_WEIGHT_KEY = "distanceWeight";

    @NotNull
     private String m_id = "";
    @Nullable
    private ArrayList<PlowStatusEntity> m_views;
    @Nullable
    private Double m_distanceWeight;

    TGSnowplow() {
    }

    private TGSnowplow(@NotNull Parcel in) {
        Bundle bundle = in.readBundle(TGSnowplow.class.getClassLoader());
        // A missing id becomes "", which keeps m_id non-null.
        m_id = bundle.getString(SNOWPLOW_ID_KEY, "");
        m_views = bundle.getParcelableArrayList(SNOWPLOW_VIEWS_KEY);
        // The containsKey check keeps a missing weight as null, since getDouble alone would give
        // 0.0.
        m_distanceWeight = bundle.containsKey(DISTANCE_WEIGHT_KEY) ? bundle.getDouble(DISTANCE_WEIGHT_KEY) : null;
    }

    @NotNull
    public String getId() {
        return m_id;
    }

    public void setId(@NotNull String id) {
        m_id = id;
    }

    @Nullable
    public List<PlowStatusEntity> getStatuses() {
        return m_views;
    }

    public void setStatuses(ArrayList<PlowStatusEntity> statuses) {
        m_views = statuses;
    }

    @Nullable
    Double getDistanceWeight() {
        return m_distanceWeight;
    }

    public void setDistanceWeight(@Nullable Double distanceWeight) {
        this.m_distanceWeight = distanceWeight;
    }

    @JsonIgnore @NotNull
    public List<PlowStatusEntity> getViews() {
        // A null list yields a fresh empty list each call, so items added to it are not kept.
        return (m_views != null) ? m_views : new ArrayList<PlowStatusEntity>();
    }

    @JsonIgnore @NotNull
    public RwisLocation getLocation() {
        // With no views the RwisLocation is returned with no fields set.
        RwisLocation l = new RwisLocation();
        PlowStatusEntity view = this.getLatestView();
        if (view != null) {
            l.setLatitude(view.getLatitude());
            l.setLongitude(view.getLongitude());
            l.setLinearReference(view.getLinearReference());
            l.setRouteId(view.getRouteId());
        }

        return l;
    }

    @JsonIgnore @Nullable
    PlowStatusEntity getLatestView() {
        PlowStatusEntity latest = null;
        if (m_views != null) {
            for (PlowStatusEntity view : m_views) {
                // Strict ">" keeps the earlier view on a tie: timestamps 100, 300, 300 select the
                // first 300.
                if (latest == null || (view.getImageTimestamp() > latest.getImageTimestamp())) {
                    latest = view;
                }
            }
        }

        return latest;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NotNull Parcel dest, int flags) {
        Bundle bundle = new Bundle(2);
        bundle.putString(SNOWPLOW_ID_KEY, m_id);
        bundle.putParcelableArrayList(SNOWPLOW_VIEWS_KEY, m_views);
        // Leaving out a null weight is what the parcel constructor's containsKey check relies on.
        if (m_distanceWeight != null) {
            bundle.putDouble(DISTANCE_WEIGHT_KEY, m_distanceWeight);
        }

        dest.writeBundle(bundle);
    }

    public static final Creator<TGSnowplow> CREATOR = new Creator<TGSnowplow>() {
        @Override
        public TGSnowplow createFromParcel(@NotNull Parcel in) {
            return new TGSnowplow(in);
        }

        @Override
        public TGSnowplow[] newArray(int size) {
            return new TGSnowplow[size];
        }
    };
}
