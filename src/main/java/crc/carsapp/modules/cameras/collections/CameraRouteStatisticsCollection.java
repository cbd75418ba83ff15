/*
 * Supplies the camera API's routeStatistics endpoint to the inherited RouteStatisticsCollection,
 * which does the rest; this subclass adds only the URL and its own Parcelable creator.
 */
package crc.carsapp.modules.cameras.collections;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import crc.carsapp.R;
import crc.carsapp.collections.RouteStatisticsCollection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A collection of camera route statistics
 */
public class CameraRouteStatisticsCollection extends RouteStatisticsCollection {

    @Nullable
    @Override
    public String getURL(@NotNull Context context) {
        return context.getString(R.string.tgcameras_api_base) + "/routeStatistics";
    }

    @SuppressWarnings("unused")
    public CameraRouteStatisticsCollection() {
        super();
    }

    /**
     * Restoring from a parcel is handed entirely to the superclass constructor.
     */
    protected CameraRouteStatisticsCollection(Parcel in) {
        super(in);
    }

    /**
     * This creator lets Android rebuild the subclass itself, not the superclass, so getURL keeps
     * pointing at the camera endpoint.
     */
    public static final Parcelable.Creator<CameraRouteStatisticsCollection> CREATOR = new Parcelable.Creator<CameraRouteStatisticsCollection>() {
        public CameraRouteStatisticsCollection createFromParcel(@NotNull Parcel in) {
            return new CameraRouteStatisticsCollection(in);
        }

        public CameraRouteStatisticsCollection[] newArray(int size) {
            return new CameraRouteStatisticsCollection[size];
        }
    };
}
