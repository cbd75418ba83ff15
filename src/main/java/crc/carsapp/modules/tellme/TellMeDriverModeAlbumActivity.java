/*
 * Full-screen driver-mode screen for the Tell Me session service that swaps between a swipe list
 * fragment and a currently-speaking fragment. onCreate looks up both fragments from the layout and
 * adds a headless result-receiver fragment. onResume binds the session service and passes that
 * receiver's ResultReceiver in the intent, so speaking events come back through the listener
 * callbacks here. The service binder is handed to the swipe fragment on connect and cleared on
 * pause or disconnect. Binding in onResume and unbinding in onPause keeps the connection alive
 * only while the screen is in the foreground.
 */
package crc.carsapp.modules.tellme;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import crc.carsapp.R;
import crc.carsapp.modules.tellme.fragments.TellMeDriverModeCurrentlySpeakingFragment;
import crc.carsapp.modules.tellme.fragments.TellMeDriverModeSwipeFragment;
import crc.carsapp.modules.tellme.fragments.TellMeServiceResultReceiverFragment;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TellMeDriverModeAlbumActivity extends FragmentActivity implements TellMeServiceResultReceiverFragment.TellMeServiceResultReceiverFragmentListener {

    private static final String RESULTS_RECEIVER_FRAGMENT_TAG = "RRF_TAG";

    @NotNull
    private TellMeDriverModeSwipeFragment m_swipeFragment;
    @NotNull
    private TellMeDriverModeCurrentlySpeakingFragment m_speakingFragment;
    @Nullable
    private TellMeServiceConnection m_serviceConnection;
    @NotNull
    private TellMeServiceResultReceiverFragment m_resultReceiverFragment;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tellme_drivermode_layout);

        // Setting the result up front means the caller receives 101 whichever way the activity
        // finishes, including the back press.
        setResult(101);

        FragmentManager fragmentManager = getSupportFragmentManager();
        // Both casts assume the layout declares fragments of these exact types under these ids; a
        // different type throws ClassCastException.
        m_swipeFragment = (TellMeDriverModeSwipeFragment) fragmentManager.findFragmentById(R.id.swipe_fragment);
        m_speakingFragment = (TellMeDriverModeCurrentlySpeakingFragment) fragmentManager.findFragmentById(R.id.speaking_fragment);

        m_resultReceiverFragment = new TellMeServiceResultReceiverFragment();
        // Added with a tag and no container, so the fragment has no view and only relays service
        // results.
        fragmentManager.beginTransaction().add(m_resultReceiverFragment, RESULTS_RECEIVER_FRAGMENT_TAG).commit();
    }

    @Override
    protected void onResume() {
        m_serviceConnection = new TellMeServiceConnection();
        Intent serviceIntent = new Intent(this, TellMeSessionService.class);
        serviceIntent.putExtra("receiver", m_resultReceiverFragment.getResultReceiver());
        // The flags lack BIND_AUTO_CREATE, so this binding connects only to a service that is
        // already running and does not start one itself.
        bindService(serviceIntent, m_serviceConnection, BIND_NOT_FOREGROUND);
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Guards against an onPause that was not preceded by a bind.
        if (null != m_serviceConnection) {
            unbindService(m_serviceConnection);
        }
        m_serviceConnection = null;
        // Clears the binder so the swipe fragment cannot call into a service that has just been
        // unbound.
        m_swipeFragment.setTellMeServiceBinder(null);

        super.onPause();
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void onTellMeServiceWillSpeak(@NotNull String message) {
        //Switch to speaking fragment and set the text
        setCurrentFragment(m_speakingFragment);
        m_speakingFragment.setText(message);
    }

    @Override
    public void onTellMeServiceDoneSpeaking() {
        setCurrentFragment(m_swipeFragment);

        //Have the swipe fragment refresh its list of unread messages
        m_swipeFragment.reload();
    }

    @Nullable
    public TellMeSessionService.TellMeServiceBinder getTellMeServiceBinder() {
        // Returns whatever the swipe fragment holds, which is null between onPause and the next
        // connection.
        return m_swipeFragment.getTellMeServiceBinder();
    }

    /**
     * Service callbacks can arrive after the activity's state is saved, where a plain commit()
     * would throw. That is why the commit below allows state loss.
     */
    @SuppressWarnings("ConstantConditions")
    private void setCurrentFragment(@NotNull Fragment fragment) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        // Compared by identity, so any fragment other than these two commits an empty transaction.
        if (fragment == m_speakingFragment) {
            fragmentTransaction.show(m_speakingFragment);
            fragmentTransaction.hide(m_swipeFragment);
        } else if (fragment == m_swipeFragment) {
            fragmentTransaction.show(m_swipeFragment);
            fragmentTransaction.hide(m_speakingFragment);
        }

        fragmentTransaction.commitAllowingStateLoss();
        // Runs the transaction at once so visibility is applied before reload() or the caller's
        // setText runs.
        fragmentManager.executePendingTransactions();

        if (fragment == m_swipeFragment) {
            m_swipeFragment.reload();
        }
    }

    private class TellMeServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(@NotNull ComponentName name, @NotNull IBinder service) {
            // The cast holds only when the service runs in the same process and returns its own
            // binder type.
            TellMeSessionService.TellMeServiceBinder tellMeServiceBinder = (TellMeSessionService.TellMeServiceBinder)service;
            m_swipeFragment.setTellMeServiceBinder(tellMeServiceBinder);

            // Unread reports open on the speaking fragment; otherwise the user sees the swipe
            // list.
            if (tellMeServiceBinder.hasUnreadEventReports()) {
                setCurrentFragment(m_speakingFragment);
            } else {
                setCurrentFragment(m_swipeFragment);
            }
        }

        @Override
        public void onServiceDisconnected(@NotNull ComponentName name) {
            // Called on an unexpected loss of the service, not on unbindService, so the stale
            // binder is dropped here as well.
            m_swipeFragment.setTellMeServiceBinder(null);
        }
    }
}
