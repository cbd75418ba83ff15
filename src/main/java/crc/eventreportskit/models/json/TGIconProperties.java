/*
 * Holds an icon's image string and its integer width and height, and parcels them as one
 * three-entry Bundle. writeToParcel always writes all three keys, and the private constructor,
 * reached through CREATOR, reads them back under the same keys.
 */
package crc.eventreportskit.models.json;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import org.jetbrains.annotations.NotNull;

/**
 * Icon Properties (image, width, height)
 */
public class TGIconProperties implements Parcelable {

  private static final String IMAGE_KEY = "image";
  private static final String WIDTH_KEY = "width";
  private static final String HEIGHT_KEY = "height";

  @NotNull
  private String m_image = "";
  private int m_width;
  private int m_height;

  public TGIconProperties() {
  }

  private TGIconProperties(@NotNull Parcel in) {

    final Bundle data = in.readBundle(TGIconProperties.class.getClassLoader());

    // getString(key, "") also returns "" when a null image was written, so setImage(null) survives
    // a round trip as "" rather than null.
    m_image = data.getString(IMAGE_KEY, "");
    // A missing key reads as 0, the same as the field default, so a width or height of 0 and an
    // unset one look alike.
    m_width = data.getInt(WIDTH_KEY);
    m_height = data.getInt(HEIGHT_KEY);
  }

  @NotNull
  public String getImage() {
    return m_image;
  }

  public void setImage(final String image) {
    m_image = image;
  }

  public int getWidth() {
    return m_width;
  }

  public void setWidth(final int width) {
    m_width = width;
  }

  public int getHeight() {
    return m_height;
  }

  public void setHeight(final int height) {
    m_height = height;
  }

  public static final Creator<TGIconProperties> CREATOR = new Creator<TGIconProperties>() {
    @Override
    public TGIconProperties createFromParcel(@NotNull final Parcel in) {
      return new TGIconProperties(in);
    }

    @Override
    public TGIconProperties[] newArray(final int size) {
      return new TGIconProperties[size];
    }
  };

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(@NotNull final Parcel dest, final int flags) {

    // Capacity 3 matches the three keys written below.
    final Bundle data = new Bundle(3);
    data.putString(IMAGE_KEY, m_image);
    data.putInt(WIDTH_KEY, m_width);
    data.putInt(HEIGHT_KEY, m_height);

    dest.writeBundle(data);
  }
}
