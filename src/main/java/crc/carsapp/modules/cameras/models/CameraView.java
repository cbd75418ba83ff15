/*
 * Describes one view of a camera: its name, type, image URL, preview URL and image timestamp. The
 * type decides the result of getVideoURL and getFullURL: "FLASH" makes the URL the video source,
 * and "STILL_IMAGE" makes it the full image. isCurrent compares the timestamp with the current
 * time to decide freshness. Jackson's @JsonIgnore keeps the derived getId and getFullURL out of
 * JSON mapping. For Parcelable, every field goes into a Bundle.
 */
package crc.carsapp.modules.cameras.models;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnore;

import crc.apikit.CrcLogger;
import crc.carsapp.modules.imageWithLocation.models.ImageWithLocationView;

import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A view of a TGCam
 */
public class CameraView extends ImageWithLocationView implements Parcelable {

    private static final String LOG_TAG = "CameraView";

    private static final String CAMERA_VIEW_NAME_KEY = "name";
    private static final String CAMERA_VIEW_TYPE_KEY = "type";
    private static final String CAMERA_VIEW_URL_KEY = "url";
    private static final String CAMERA_VIEW_VIDEO_PREVIEW_URL_KEY = "videoPreviewUrl";
    private static final String CAMERA_VIEW_IMAGE_TIMESTAMP_KEY = "imageTimestamp";

    /**
     * These defaults keep the not-null fields non-null for views that are never given these
     * values.
     */
    @NotNull
    private String m_name = "";
    @NotNull
    private String m_type = "";
    @NotNull
    private String m_url = "";
    @Nullable
    private String m_viewPreviewUrl;
    @Nullable
    private Date m_timestamp;


    @NotNull
    public String getName() {
        return m_name;
    }

    public void setName(@NotNull String name) {
        m_name = name;
    }

    @NotNull
    public String getType() {
        return m_type;
    }

    public void setType(@NotNull String type) {
        m_type = type;
    }

    @NotNull
    public String getUrl() {
        return m_url;
    }

    public void setUrl(@NotNull String url) {
        // The URL is trimmed, so a whitespace-only value becomes "" and isValidImage then returns
        // false.
        m_url = url.trim();
    }

    @Nullable
    public String getVideoPreviewUrl() {
        return m_viewPreviewUrl;
    }

    public void setVideoPreviewUrl(@Nullable String videoPreviewUrl) {
        m_viewPreviewUrl = videoPreviewUrl;
    }

    @Nullable
    @Override
    public String getVideoURL() {
        String videoUrl = null;
        // Only a "FLASH" view has a video URL; every other type returns null.
        if ("FLASH".equals(getType())) {
            videoUrl = m_url;
        }
        return videoUrl;
    }

    public long getImageTimestamp() {
        // Returns 0 when no timestamp is set.
        return (m_timestamp != null) ? m_timestamp.getTime() : 0;
    }

    public void setImageTimestamp(long imageTimestamp) {
        // Setting 0 stores a Date at the epoch, which isCurrent treats as old. When a parcel holds
        // 0, the timestamp stays null and the view counts as current.
        m_timestamp = new Date(imageTimestamp);
    }

    // Instantiable

    // The view name serves as its identifier
    @JsonIgnore
    @NotNull
    @Override
    public String getId() {
        // Two views with the same name therefore share an id.
        return m_name;
    }

    CameraView() {
        super();
    }

    // ImageWithLocationView

    @JsonIgnore
    @NotNull
    public String getFullURL(@NotNull Context context) {
        // A "STILL_IMAGE" view uses its raw URL. Any other type falls back to the preview URL, and
        // then to "". For example, a "FLASH" view with preview "p.jpg" returns "p.jpg".
        String targetUrl = null;
        // For a full screen image get the actual raw image
        if ("STILL_IMAGE".equals(getType())) {
            targetUrl = m_url;
        }
        // Check to see if we already have a viable URL
        if (targetUrl == null) {
            // Otherwise get the preview
            targetUrl = m_viewPreviewUrl;
        }
        // It is still possible that targetUrl is null but in that case there is no preview available
        if (targetUrl == null) {
            targetUrl = "";
        }
        return targetUrl;
    }

    public boolean isValidImage() {
        // Checks only the main URL; the preview URL does not count.
        return !("".equals(m_url));
    }

    public boolean isCurrent(int currentThresholdInMinutes) {
        boolean isCurrent = true;
        // If we have a timestamp let's check it. Otherwise the image is assumed to be current
        if (m_timestamp != null) {
            Date currentDate = new Date();
            // With a threshold of 15, the limit is 900,000 ms, so an image 10 minutes old is
            // current and one 20 minutes old is not. A timestamp in the future gives a negative
            // difference and counts as current.
            isCurrent = (currentDate.getTime() - m_timestamp.getTime() < currentThresholdInMinutes * 60 * 1000);
            CrcLogger.LOG_INFO(LOG_TAG, "Camera view is " + ((isCurrent) ? "" : "NOT ") + "current");
        }
        return isCurrent;
    }

    // Parcelable

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Write our bundle
        Bundle tempBundle = new Bundle(5);
        tempBundle.putString(CAMERA_VIEW_NAME_KEY, m_name);
        tempBundle.putString(CAMERA_VIEW_TYPE_KEY, m_type);
        tempBundle.putString(CAMERA_VIEW_URL_KEY, m_url);
        tempBundle.putString(CAMERA_VIEW_VIDEO_PREVIEW_URL_KEY, m_viewPreviewUrl);
        // Write the timestamp
        if (m_timestamp != null) {
            tempBundle.putLong(CAMERA_VIEW_IMAGE_TIMESTAMP_KEY, m_timestamp.getTime());
        }
        out.writeBundle(tempBundle);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<CameraView> CREATOR = new Parcelable.Creator<CameraView>() {
        public CameraView createFromParcel(@NotNull Parcel in) {
            return new CameraView(in);
        }

        public CameraView[] newArray(int size) {
            return new CameraView[size];
        }
    };

    private CameraView(@NotNull Parcel in) {
        super();
        // Read out everything from the bundle
        Bundle tempBundle = in.readBundle(CameraView.class.getClassLoader());
        m_name = tempBundle.getString(CAMERA_VIEW_NAME_KEY, "");
        m_type = tempBundle.getString(CAMERA_VIEW_TYPE_KEY, "");
        m_url = tempBundle.getString(CAMERA_VIEW_URL_KEY, "");
        m_viewPreviewUrl = tempBundle.getString(CAMERA_VIEW_VIDEO_PREVIEW_URL_KEY);
        long timestamp = tempBundle.getLong(CAMERA_VIEW_IMAGE_TIMESTAMP_KEY);
        // Only a positive value is restored, so a stored 0 leaves the timestamp unset.
        if (timestamp > 0) {
            m_timestamp = new Date(timestamp);
        }
    }
}
