/*
 * Parcelable settings for a message dialog: a callback id, a title, a message, the confirming
 * button label and whether a cancel option exists. writeToParcel packs all five into one Bundle,
 * and the private Parcel constructor reads them back by the same keys, so the keys must be changed
 * in both places together.
 */
package crc.uikit;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DialogMessageData implements Parcelable
{
    private static final String DIALOG_MESSAGE_DATA_ID_KEY = "id";
    private static final String DIALOG_MESSAGE_DATA_TITLE_KEY = "title";
    private static final String DIALOG_MESSAGE_DATA_MESSAGE_KEY = "message";
    private static final String DIALOG_MESSAGE_DATA_OK_TITLE_KEY = "okTitle";
    private static final String DIALOG_MESSAGE_DATA_CANCEL_KEY = "cancel";

    /**
     * Integer carried with the dialog settings; it reads back as 0 when absent.
     */
    private int m_callbackId = 0;
    @NotNull
    private String m_title = "";
    @Nullable
    private String m_detailMessage;
    @NotNull
    private String m_okTitle = "OK";
    /**
     * False for a new object, but the Parcel constructor reads true when the key is missing.
     */
    private boolean m_shouldHaveCancelOption = false;

    public DialogMessageData()
    {
    }

    private DialogMessageData(@NotNull Parcel parcel)
    {
        Bundle bundle = parcel.readBundle(DialogMessageData.class.getClassLoader());

        m_callbackId = bundle.getInt(DIALOG_MESSAGE_DATA_ID_KEY, 0);
        m_title = bundle.getString(DIALOG_MESSAGE_DATA_TITLE_KEY, "");
        // Bundle.getString with a default also returns the default for a stored null, so a null
        // message reads back as an empty string.
        m_detailMessage = bundle.getString(DIALOG_MESSAGE_DATA_MESSAGE_KEY, "");
        // Unlike the title, a missing label falls back to "OK", the same value a new object starts
        // with.
        m_okTitle = bundle.getString(DIALOG_MESSAGE_DATA_OK_TITLE_KEY, "OK");
        m_shouldHaveCancelOption = bundle.getBoolean(DIALOG_MESSAGE_DATA_CANCEL_KEY, true);
    }

    public void setCallbackId(int id)
    {
        m_callbackId = id;
    }

    public int getCallbackId()
    {
        return m_callbackId;
    }

    public void setTitle(@NotNull String title)
    {
        m_title = title;
    }

    @NotNull
    public String getTitle()
    {
        return m_title;
    }

    public void setDetailMessage(@NotNull String detailMessage)
    {
        m_detailMessage = detailMessage;
    }

    @Nullable
    public String getDetailMessage()
    {
        return m_detailMessage;
    }

    public void setOKTitle(@NotNull String okTitle)
    {
        m_okTitle = okTitle;
    }

    @NotNull
    public String getOKTitle()
    {
        return m_okTitle;
    }

    public void setShouldHaveCancelOption(boolean shouldHaveCancelOption)
    {
        m_shouldHaveCancelOption = shouldHaveCancelOption;
    }

    public boolean shouldHaveCancelOption()
    {
        return m_shouldHaveCancelOption;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(@NotNull Parcel out, int flags)
    {
        // Capacity hint for the five entries written below.
        Bundle bundle = new Bundle(5);

        bundle.putInt(DIALOG_MESSAGE_DATA_ID_KEY, m_callbackId);
        bundle.putString(DIALOG_MESSAGE_DATA_TITLE_KEY, m_title);
        bundle.putString(DIALOG_MESSAGE_DATA_MESSAGE_KEY, m_detailMessage);
        bundle.putString(DIALOG_MESSAGE_DATA_OK_TITLE_KEY, m_okTitle);
        bundle.putBoolean(DIALOG_MESSAGE_DATA_CANCEL_KEY, m_shouldHaveCancelOption);
        out.writeBundle(bundle);
    }

    /**
     * Framework entry point for unparcelling: createFromParcel hands the Parcel to the private
     * constructor, and newArray builds typed arrays.
     */
    public static final Parcelable.Creator<DialogMessageData> CREATOR = new Parcelable.Creator<DialogMessageData>()
    {
        @Override
        public DialogMessageData createFromParcel(@NotNull Parcel in)
        {
            return new DialogMessageData(in);
        }

        @Override
        public DialogMessageData[] newArray(int size)
        {
            return new DialogMessageData[size];
        }
    };
}
