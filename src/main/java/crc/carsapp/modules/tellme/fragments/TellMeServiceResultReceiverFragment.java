/*
 * Holds a retained ResultReceiver whose results are forwarded to the host activity. Code 0 means
 * the session finished, and code 1 carries the text about to be spoken; other codes are ignored.
 * Results are posted through a Handler bound to the looper of the thread that ran onCreate, and
 * they are dropped while the fragment is not added. The host activity must implement
 * TellMeServiceResultReceiverFragmentListener.
 */
package crc.carsapp.modules.tellme.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import androidx.fragment.app.Fragment;

import org.jetbrains.annotations.NotNull;

public class TellMeServiceResultReceiverFragment extends Fragment {
    @NotNull private ResultReceiver m_resultReceiver;
    public TellMeServiceResultReceiverFragment() {
        super();
        // Retained so one receiver instance survives activity re-creation, and later results reach
        // whichever activity is attached.
        setRetainInstance(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // new Handler() binds to the looper of the calling thread, so results are delivered on
        // that thread.
        m_resultReceiver = new TellMeSessionResultReceiver(new Handler());
    }

    @NotNull
    public ResultReceiver getResultReceiver() {
        return m_resultReceiver;
    }

    private class TellMeSessionResultReceiver extends ResultReceiver {
        public TellMeSessionResultReceiver(@NotNull Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, @NotNull Bundle resultData) {
            // ignore results while the fragment isn't added to an activity
            if (!isAdded()) {
                return;
            }

            // The cast throws if the attached activity does not implement the listener interface.
            TellMeServiceResultReceiverFragmentListener activity =
                    (TellMeServiceResultReceiverFragmentListener) getActivity();
            switch(resultCode) {
                case 0: // session finished
                    activity.onTellMeServiceDoneSpeaking();
                    break;
                case 1: // about to speak
                    // A result without a "text" entry passes an empty string, so the listener's
                    // non-null contract holds.
                    String text = resultData.getString("text", "");
                    activity.onTellMeServiceWillSpeak(text);
                    break;
                default:
                    break;
            }
        }
    }

    public interface TellMeServiceResultReceiverFragmentListener {
        void onTellMeServiceDoneSpeaking();
        void onTellMeServiceWillSpeak(@NotNull String text);
    }
}
