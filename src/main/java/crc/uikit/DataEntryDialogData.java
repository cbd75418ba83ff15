/*
 * Holds the settings for a text-entry dialog and makes them Parcelable. The settings are a title,
 * detail text, button label, starting value, cancel and password flags, and an Intent handed back
 * with the result. writeToParcel packs every field into one Bundle under fixed string keys, and
 * the private Parcel constructor reads the same keys back, so a key must be changed in both places
 * together. When keys are missing, an object read from a Parcel gets different defaults from a new
 * object.
 */
package crc.uikit;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DataEntryDialogData implements Parcelable
{
    private static final String DATA_ENTRY_DIALOG_TITLE_KEY = "title";
    private static final String DATA_ENTRY_DIALOG_DETAIL_MESSAGE_KEY = "detailMessage";
    private static final String DATA_ENTRY_DIALOG_POSITIVE_MESSAGE_KEY = "positiveMessage";
    /**
     * The starting value is stored under the response key.
     */
    private static final String DATA_ENTRY_DIALOG_RESPONSE_KEY = "response";
    private static final String DATA_ENTRY_DIALOG_CANCEL_KEY = "cancel";
    private static final String DATA_ENTRY_DIALOG_SECURE_TEXT_KEY = "secure";
    private static final String DATA_ENTRY_DIALOG_DATA_KEY = "data";

    @NotNull
    private String m_title = "";
    @Nullable
    private String m_detailMessage;
    /**
     * Label for the confirming button when none is set.
     */
    @NotNull
    private String m_positiveMessage = "OK";
    @NotNull
    private String m_defaultValue = "";
    /**
     * False for a new object, but the Parcel constructor reads true when the key is absent.
     */
    private boolean m_shouldHaveCancelOption = false;
    private boolean m_isSecureText = false;
    /**
     * Caller payload that the dialog fragment passes to its listener along with the result.
     */
    @Nullable
    private Intent m_data;

    public DataEntryDialogData()
    {
    }

    private DataEntryDialogData(@NotNull Parcel parcel)
    {
        Bundle bundle = parcel.readBundle(DataEntryDialogData.class.getClassLoader());

        m_title = bundle.getString(DATA_ENTRY_DIALOG_TITLE_KEY, "");
        // Bundle.getString with a default returns that default both for a missing key and for a
        // stored null, so a null detail message reads back as an empty string.
        m_detailMessage = bundle.getString(DATA_ENTRY_DIALOG_DETAIL_MESSAGE_KEY, "");
        // A missing label reads back as empty, not as the "OK" a new object starts with.
        m_positiveMessage = bundle.getString(DATA_ENTRY_DIALOG_POSITIVE_MESSAGE_KEY, "");
        m_defaultValue = bundle.getString(DATA_ENTRY_DIALOG_RESPONSE_KEY, "");
        m_shouldHaveCancelOption = bundle.getBoolean(DATA_ENTRY_DIALOG_CANCEL_KEY, true);
        m_isSecureText = bundle.getBoolean(DATA_ENTRY_DIALOG_SECURE_TEXT_KEY, false);
        // The Intent is rebuilt through the class loader passed to readBundle. It is null if none
        // was stored.
        m_data = bundle.getParcelable(DATA_ENTRY_DIALOG_DATA_KEY);
    }

    @NotNull
    public String getTitle()
    {
        return m_title;
    }

    public void setTitle(@NotNull String title)
    {
        m_title = title;
    }

    @Nullable
    public String getDetailMessage()
    {
        return m_detailMessage;
    }

    public void setDetailMessage(@Nullable String detailMessage)
    {
        m_detailMessage = detailMessage;
    }

    @NotNull
    public String getPositiveMessage()
    {
        return m_positiveMessage;
    }

    public void setPositiveMessage(@NotNull String positiveMessage)
    {
        m_positiveMessage = positiveMessage;
    }

    @NotNull
    public String getDefaultValue()
    {
        return m_defaultValue;
    }

    public void setDefaultValue(@NotNull String defaultValue)
    {
        m_defaultValue = defaultValue;
    }

    public boolean getShouldHaveCancelOption()
    {
        return m_shouldHaveCancelOption;
    }

    public void setShouldHaveCancelOption(boolean shouldHaveCancelOption)
    {
        m_shouldHaveCancelOption = shouldHaveCancelOption;
    }

    public boolean isSecureText()
    {
        return m_isSecureText;
    }

    public void setIsSecureText(boolean isSecureText)
    {
        m_isSecureText = isSecureText;
    }

    @Nullable
    public Intent getData()
    {
        return m_data;
    }

    public void setData(@Nullable Intent data)
    {
        m_data = data;
    }

    @Override
    public int describeContents()
    {
        // The object carries no file descriptors, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(@NotNull Parcel dest, int flags)
    {
        // Capacity hint for the seven entries written below.
        Bundle bundle = new Bundle(7);

        bundle.putString(DATA_ENTRY_DIALOG_TITLE_KEY, m_title);
        bundle.putString(DATA_ENTRY_DIALOG_DETAIL_MESSAGE_KEY, m_detailMessage);
        bundle.putString(DATA_ENTRY_DIALOG_POSITIVE_MESSAGE_KEY, m_positiveMessage);
        bundle.putString(DATA_ENTRY_DIALOG_RESPONSE_KEY, m_defaultValue);
        bundle.putBoolean(DATA_ENTRY_DIALOG_CANCEL_KEY, m_shouldHaveCancelOption);
        bundle.putBoolean(DATA_ENTRY_DIALOG_SECURE_TEXT_KEY, m_isSecureText);
        bundle.putParcelable(DATA_ENTRY_DIALOG_DATA_KEY, m_data);
        // The whole object travels as a single Bundle, which createFromParcel hands back to the
        // private constructor.
        dest.writeBundle(bundle);
    }

    public static final Parcelable.Creator<DataEntryDialogData> CREATOR = new Parcelable.Creator<DataEntryDialogData>()
    {
        @Override
        public DataEntryDialogData createFromParcel(@NotNull Parcel in)
        {
            return new DataEntryDialogData(in);
        }

        @Override
        public DataEntryDialogData[] newArray(int size)
        {
            return new DataEntryDialogData[size];
        }
    };
}
