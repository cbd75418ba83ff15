/*
 * Checks playback of a camera's video stream from the camera's album page, using Robolectric's
 * shadow media player in place of a real stream. Before each test, the root activity is built and
 * the first dialog is answered. The map is then dragged so the camera's coordinate sits at the
 * view's centre, zoomed in five times, and the camera is tapped to launch the album. The
 * load-video button of the album's visible page is kept for the tests. Each test registers how the
 * shadow player treats the stream's data source before pressing that button, so the launched video
 * activity plays, fails or cannot open it.
 */
package crc.carsapp.modules.imageWithLocation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import crc.carsapp.AppTestSupport;
import crc.carsapp.R;
import crc.carsapp.activities.RootActivity;
import crc.stubs.server.Server;

import java.io.IOException;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The streaming video of a camera whose view is a video stream, from the camera's page. */
@RunWith(RobolectricTestRunner.class)
public class StreamingVideoTest {
    /** Camera 102's view plays rtmp://localhost:8511/video/cam102, rewritten by the app to HLS. */
    private static final DataSource STREAM = DataSource.toDataSource("http://localhost:8511/video/cam102/playlist.m3u8");

    /**
     * The camera's map coordinate; it is projected to screen pixels afresh after each map move,
     * because the same coordinate lands on a different pixel once the map is dragged or zoomed.
     */
    private static final LatLng CAMERA = new LatLng(39.779, -105.025);

    /**
     * Set in openCameraPage; the video activities of both tests are launched from this album
     * activity.
     */
    private FragmentActivity m_album;
    /**
     * Left null if no album-item fragment of the album reports a visible user hint, in which case
     * each test's first click throws.
     */
    private Button m_loadVideo;

    @Before
    public void openCameraPage() throws Exception {
        // Started before the root activity is built, so the server is already up when the activity
        // is created.
        AppTestSupport.startServer();
        Application app = RuntimeEnvironment.getApplication();
        AppTestSupport.returningUser();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        RootActivity root = Robolectric.buildActivity(RootActivity.class).setup().get();
        // Waits until the first alert dialog is showing; clicking item 1 picks its second entry.
        AppTestSupport.settle(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // travel mode: passenger
        SupportMapFragment mapFragment = (SupportMapFragment) root.getSupportFragmentManager().findFragmentById(R.id.map);
        GoogleMap map = AppTestSupport.mainMap(root);
        // Drag camera 102 to the middle of the map, zoom in until it stands apart, tap it.
        AppTestSupport.settle(1000);
        // The camera's pixel position at the current zoom, used as the start of the drag.
        Point camera = map.getProjection().toScreenLocation(CAMERA);
        View view = mapFragment.getView();
        // All the drag's events share this down time; each event's own time is an offset from it.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, camera.x, camera.y, 0));
        for (int step = 1; step <= 10; step++) {
            // Each of ten moves, 20 ms apart, goes a further tenth of the way from the camera
            // toward the view's centre; at step 5, x is camera.x plus half the gap, and at step 10
            // it reaches the centre.
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * step, MotionEvent.ACTION_MOVE,
                    camera.x + (view.getWidth() / 2f - camera.x) * step / 10, camera.y + (view.getHeight() / 2f - camera.y) * step / 10, 0));
        }
        // The up event comes 20 ms after the last move (220 against 200) at the centre, ending a
        // drag rather than a tap.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, view.getWidth() / 2f, view.getHeight() / 2f, 0));
        // Five zoom-in presses, each given 300 ms to settle before the next.
        for (int i = 0; i < 5; i++) {
            root.findViewById(R.id.map_zoom_in_btn).performClick();
            AppTestSupport.settle(300);
        }
        // A longer wait before the projection is read again, so the last zoom has finished moving
        // the map.
        AppTestSupport.settle(1500);
        // Re-projected, because the drag and the zooms moved the camera away from the pixel found
        // before them.
        camera = map.getProjection().toScreenLocation(CAMERA);
        t = SystemClock.uptimeMillis();
        // A down and an up at the same point 50 ms apart form a tap on the camera's marker.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, camera.x, camera.y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, camera.x, camera.y, 0));
        // Polls until the tap has asked to start another activity, which launchNextStarted then
        // creates.
        AppTestSupport.settle(() -> shadowOf(root).peekNextStartedActivity() != null);
        m_album = (FragmentActivity) AppTestSupport.launchNextStarted(root);
        // The album can hold several page fragments; the one whose user-visible hint is set
        // supplies the button, and a later match would overwrite an earlier one.
        for (Fragment page : m_album.getSupportFragmentManager().getFragments()) {
            if (page instanceof ImageWithLocationAlbumItemFragment && page.getUserVisibleHint()) {
                m_loadVideo = page.getView().findViewById(R.id.load_video_button);
            }
        }
    }

    /**
     * Runs once after every test of the class, while the server is started again before each test.
     */
    @AfterClass
    public static void stopServer() {
        Server.stop();
    }

    @Test
    public void videoPlaysPausesAndCloses() throws Exception {
        // MediaInfo(600000, 5000) gives the stream a 10-minute duration and a 5000 ms preparation
        // delay, so the player is still preparing when the texts are first read.
        ShadowMediaPlayer.addMediaInfo(STREAM, new ShadowMediaPlayer.MediaInfo(600000, 5000));
        // A one-slot array, so the lambda below can store the shadow it receives.
        ShadowMediaPlayer[] player = new ShadowMediaPlayer[1];
        // Captures the shadow of the player that the video activity creates, so its state can be
        // read.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player[0] = shadow);
        assertEquals(View.VISIBLE, m_loadVideo.getVisibility());
        m_loadVideo.performClick();
        Activity video = AppTestSupport.launchNextStarted(m_album);
        View root = video.getWindow().getDecorView();
        // Read before preparation ends, so the loading label shows where the play/pause button
        // later shows.
        assertEquals(Arrays.asList("I-70: I-70 at Federal - I-70 at Federal East", "Close", "Loading video…"), AppTestSupport.visibleTexts(root));

        // After the 5000 ms preparation delay the activity is expected to start playback; the
        // player then reaches STARTED.
        assertTrue(AppTestSupport.settle(() -> player[0].getState() == ShadowMediaPlayer.State.STARTED));
        assertEquals(Arrays.asList("I-70: I-70 at Federal - I-70 at Federal East", "Close", "Pause"), AppTestSupport.visibleTexts(root));
        assertTrue(video.findViewById(R.id.video_player).isShown());
        // The same button pauses and then resumes; its label shows the action it will take next.
        video.findViewById(R.id.play_pause_video).performClick();
        assertEquals(ShadowMediaPlayer.State.PAUSED, player[0].getState());
        assertEquals("Play", ((Button) video.findViewById(R.id.play_pause_video)).getText().toString());
        video.findViewById(R.id.play_pause_video).performClick();
        assertEquals(ShadowMediaPlayer.State.STARTED, player[0].getState());

        video.findViewById(R.id.streaming_video_close_btn).performClick();
        assertTrue(video.isFinishing());
        // END is the shadow player's state after release, so closing the activity must release the
        // player.
        assertEquals(ShadowMediaPlayer.State.END, player[0].getState());
    }

    @Test
    public void errorViewWhenTheStreamFailsOrCannotBeOpened() throws Exception {
        // A zero preparation delay with an error scheduled 2000 ms into playback: the stream
        // opens, then fails with an I/O error.
        ShadowMediaPlayer.MediaInfo failing = new ShadowMediaPlayer.MediaInfo(600000, 0);
        failing.scheduleErrorAtOffset(2000, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        ShadowMediaPlayer.addMediaInfo(STREAM, failing);
        m_loadVideo.performClick();
        Activity video = AppTestSupport.launchNextStarted(m_album);
        // Polls until the activity has shown its error message in response to the scheduled error.
        assertTrue(AppTestSupport.settle(() -> video.findViewById(R.id.video_not_available_msg).isShown()));
        assertEquals(Arrays.asList("I-70: I-70 at Federal - I-70 at Federal East", "Close", "Video not available"),
                AppTestSupport.visibleTexts(video.getWindow().getDecorView()));
        // The first video activity is closed before the second attempt is launched from the same
        // album.
        video.findViewById(R.id.streaming_video_close_btn).performClick();

        // Registers an exception for the same data source, so the player throws an IOException
        // when given it and the stream cannot be opened at all.
        ShadowMediaPlayer.addException(STREAM, new IOException("No stream at this address"));
        m_loadVideo.performClick();
        Activity unavailable = AppTestSupport.launchNextStarted(m_album);
        // No wait is needed here: unlike the playback error, the failure happens as the stream is
        // set up.
        assertEquals(Arrays.asList("I-70: I-70 at Federal - I-70 at Federal East", "Close", "Video not available"),
                AppTestSupport.visibleTexts(unavailable.getWindow().getDecorView()));
    }
}
