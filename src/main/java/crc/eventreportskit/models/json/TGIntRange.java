/*
 * Pairs an int minimum and maximum and parcels them as a two-entry Bundle. The private
 * constructor, reached through CREATOR, reads that Bundle back under the same keys.
 */
package crc.eventreportskit.models.json;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import org.jetbrains.annotations.NotNull;

/**
 * Integer range
 */
public class TGIntRange implements Parcelable {

  private static final String INT_RANGE_MIN_KEY = "min";
  private static final String INT_RANGE_MAX_KEY = "max";

  /**
   * No ordering is enforced and both values start at 0. For example, setMin(7) followed by
   * setMax(3) is stored and parcelled unchanged.
   */
  private int m_min;
  private int m_max;

  public TGIntRange() {}

  public int getMin() {
    return m_min;
  }

  public void setMin(final int min) {
    m_min = min;
  }

  public int getMax() {
    return m_max;
  }

  public void setMax(final int max) {
    m_max = max;
  }

  private TGIntRange(@NotNull final Parcel in) {
    // getInt falls back to 0 for an absent key, which matches the unset state of both fields.
    final Bundle data = in.readBundle(TGIntRange.class.getClassLoader());
    m_min = data.getInt(INT_RANGE_MIN_KEY);
    m_max = data.getInt(INT_RANGE_MAX_KEY);
  }

  public static final Creator<TGIntRange> CREATOR = new Creator<TGIntRange>() {
    @Override
    public TGIntRange createFromParcel(@NotNull final Parcel in) {
      return new TGIntRange(in);
    }

    @Override
    public TGIntRange[] newArray(final int size) {
      return new TGIntRange[size];
    }
  };

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(@NotNull final Parcel dest, final int flags) {
    // Both keys are always written, so a range of 2 to 9 reads back as 2 to 9.
    final Bundle data = new Bundle(2);

    data.putInt(INT_RANGE_MIN_KEY, m_min);
    data.putInt(INT_RANGE_MAX_KEY, m_max);

    dest.writeBundle(data);
  }
}
