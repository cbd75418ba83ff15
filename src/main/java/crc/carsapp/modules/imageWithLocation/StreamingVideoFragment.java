package crc.carsapp.modules.imageWithLocation;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import crc.apikit.CrcLogger;
import crc.carsapp.R;
import crc.carsapp.activities.CarsApplication;

import java.util.Timer;
import java.util.TimerTask;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Plays one streaming URL in a SurfaceView. The fragment is its own surface, video-size and error
 * listener. Continuous playback pauses after MAX_CONTINUOUS_PLAYBACK_IN_MILLISECONDS.
 */
public class StreamingVideoFragment extends Fragment implements SurfaceHolder.Callback,
    MediaPlayer.OnVideoSizeChangedListener, MediaPlayer.OnErrorListener {

  // MARK - Enumerations
  private enum VideoStatus {
    LOADING, // Medium is being buffered and prepared
    PLAYING,
    PAUSED,
    ERROR
  }

  // MARK - Constants
  private static final String LOG_TAG = "StreamingVideoFragment";

  /**
   * The maximum allowed time we allow for a streaming video to continuously playback.
   */
  private static final int MAX_CONTINUOUS_PLAYBACK_IN_MILLISECONDS = 1000 * 60;

  // MARK - Fragment vars
  private MediaPlayer m_mediaPlayer;
  private SurfaceHolder m_surfaceHolder;
  private RelativeLayout m_videoRelativeLayout;
  private TextView m_videoLoadingMsg;
  private TextView m_videoErrorMsg;
  private SurfaceView m_surfaceView;
  private Button m_playPauseButton;
  @NotNull private String m_screenTitle = "";

  /**
   * The timer that we use to prevent the user from continuously watching the video.
   */
  @Nullable private Timer m_playTimer;

  /**
   * Reflects the current status of the video.
   */
  @NotNull private VideoStatus m_status = VideoStatus.LOADING;

  /**
   * Set once onPrepared has been called, so start() is only called on a prepared player.
   */
  private boolean m_isPrepared;

  // MARK - Fragment lifecycle logic
  @NotNull
  public static StreamingVideoFragment newInstance(@NotNull final String streamingVideoUrl, @NotNull final String screenTitle) {
    StreamingVideoFragment streamingVideoFragment = new StreamingVideoFragment();
    // Keeps the instance across configuration changes, so the player from onCreate survives and
    // onCreateView rebuilds the views around the same player and status.
    streamingVideoFragment.setRetainInstance(true);
    Bundle fragmentArguments = new Bundle(2);
    fragmentArguments.putString("video_url", streamingVideoUrl);
    fragmentArguments.putString("screen_title", screenTitle);
    streamingVideoFragment.setArguments(fragmentArguments);
    return streamingVideoFragment;
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    String streamingVideoUrl = getArguments().getString("video_url", "");
    m_screenTitle = getArguments().getString("screen_title", "");
    // Buffering starts before any view exists. The status stays LOADING until onPrepared or
    // onVideoSizeChanged moves it to PLAYING.
    prepareMediaPlayer(streamingVideoUrl);
  }

  @Override
  public View onCreateView(@NotNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    View streamingVideoFragmentView = inflater.inflate(R.layout.streaming_video_fragment, container, false);

    // setup the header view.
    ImageView headerIcon = streamingVideoFragmentView.findViewById(R.id.header_icon);
    headerIcon.setImageResource(R.drawable.streaming_video_icon);

    // set the screen title in the header.
    TextView headerTitle = streamingVideoFragmentView.findViewById(R.id.album_view_title);
    headerTitle.setText(m_screenTitle);

    m_playPauseButton = streamingVideoFragmentView.findViewById(R.id.play_pause_video);
    m_playPauseButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Only PLAYING and PAUSED toggle; clicks while LOADING or ERROR do nothing.
        if (m_status == VideoStatus.PAUSED) {
          setMediaPlayer(VideoStatus.PLAYING);
        } else if (m_status == VideoStatus.PLAYING) {
          setMediaPlayer(VideoStatus.PAUSED);
        }
      }
    });

    // we use the surface view with opaque hole.
    getActivity().getWindow().setFormat(PixelFormat.UNKNOWN);
    m_videoRelativeLayout = streamingVideoFragmentView.findViewById(R.id.video_relative_layout);
    m_videoLoadingMsg = streamingVideoFragmentView.findViewById(R.id.video_is_loading_msg);
    m_videoErrorMsg = streamingVideoFragmentView.findViewById(R.id.video_not_available_msg);
    m_surfaceView = streamingVideoFragmentView.findViewById(R.id.video_player);
    m_surfaceHolder = m_surfaceView.getHolder();
    m_surfaceHolder.addCallback(this);

    // initialize the close button.
    Button fragmentCloseVideoButton = streamingVideoFragmentView.findViewById(R.id.streaming_video_close_btn);
    fragmentCloseVideoButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        closeVideo(v);
      }
    });

    // Applies the current status to the newly inflated views. The first time this shows the
    // loading message; after a rebuild it restores the playing, paused or error view. In PLAYING
    // it calls start() again, but startPlayTimer keeps an existing timer.
    setMediaPlayer(m_status);

    return streamingVideoFragmentView;
  }

  @Override
  public void onDestroy() {
    CrcLogger.LOG_INFO(LOG_TAG, "onDestroy() called in Streaming Video Fragment");
    // Releases the player and cancels the timer.
    stopPlayback();
    CarsApplication.INSTANCE.monitorObject(this);
    super.onDestroy();
  }

  // MARK - Video playback plumbing
  public void closeVideo(View v) {
    stopPlayback();
    ((StreamingVideoActivity) getActivity()).onActivityResult(0, Activity.RESULT_OK, null);
  }

  @Override
  public void surfaceChanged(SurfaceHolder surfaceHolder, int present, int width, int height) {
    // Do nothing here... the player's display is attached in surfaceCreated instead
  }

  @Override
  public void surfaceCreated(SurfaceHolder surfaceHolder) {
    // The player is null after a failed prepare or after release; the surface then gets no
    // display.
    if (m_mediaPlayer != null) {
      m_mediaPlayer.setDisplay(surfaceHolder);
    }
  }

  @Override
  public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
    if (m_mediaPlayer != null) {
      // Detaches the display so the player stops rendering into a surface that no longer exists.
      m_mediaPlayer.setDisplay(null);
    }
  }

  @Override
  public boolean onError(MediaPlayer mp, int what, int extra) {
    String errorMessage = "Unable to play media. Code is "+what+" with extra "+extra;
    CrcLogger.LOG_ERROR(LOG_TAG, errorMessage);
    setMediaPlayer(VideoStatus.ERROR);
    // Returning true marks the error as handled, so MediaPlayer does not also report completion.
    return true;
  }

  @Override
  public void onVideoSizeChanged(MediaPlayer mediaPlayer, int width, int height) {
    CrcLogger.LOG_INFO(LOG_TAG, "onVideoSizeChanged called with width = "+width+" and height = "+height);
    // A zero dimension means the size is not known yet. It would also make the scale-up ratios
    // below divide by zero.
    if (width == 0 || height == 0) {
      CrcLogger.LOG_ERROR(LOG_TAG, "invalid video width("+width+") or height("+height+")");
      return;
    }

    // get the dimensions of the video.
    int videoWidth = width;
    int videoHeight = height;

    // get the width and height of the surfaceView.
    int surfaceViewWidth = m_videoRelativeLayout.getWidth();
    int surfaceViewHeight = m_videoRelativeLayout.getHeight();

    int scaledVideoWidth;
    int scaledVideoHeight;
    // Fits the video inside the layout and keeps its aspect ratio. Down: 1280x720 in 1080x1920
    // gives ratios 1.185 and 0.375; the max is 1.185, so the result is 1080x607. Up: 640x360 in
    // the same layout gives 1.6875 and 5.33; the min is 1.6875, so again 1080x607.
    if (videoWidth > surfaceViewWidth || videoHeight > surfaceViewHeight) {
      // if the video is too big to fit in the screen, scale it down...
      float heightRatio = videoHeight / (float) surfaceViewHeight;
      float widthRatio = videoWidth / (float) surfaceViewWidth;
      float scaledRatio = Math.max(widthRatio, heightRatio);

      // scale the video's dimensions according to the scaledRatio
      scaledVideoHeight = (int) (videoHeight / scaledRatio);
      scaledVideoWidth = (int) (videoWidth / scaledRatio);
    } else if (surfaceViewWidth > videoWidth || surfaceViewHeight > videoHeight) {
      // else, if the surface view size is bigger than the video itself... scale the video up (since we fit in the screen bounds)
      float heightRatio = surfaceViewHeight / (float) videoHeight;
      float widthRatio = surfaceViewWidth / (float) videoWidth;
      float scaledRatio = Math.min(widthRatio, heightRatio);

      // scale the video's dimensions according to the scaledRatio
      scaledVideoHeight = (int) (videoHeight * scaledRatio);
      scaledVideoWidth = (int) (videoWidth * scaledRatio);
    } else {
      // else, there's no reason to scale. don't need to scale the video.
      scaledVideoHeight = videoHeight;
      scaledVideoWidth = videoWidth;
    }

    CrcLogger.LOG_INFO(LOG_TAG, "Scaled height = "+scaledVideoHeight+", Scaled width = "+scaledVideoWidth);
    m_surfaceHolder.setFixedSize(scaledVideoWidth, scaledVideoHeight);
    // Only a prepared player still in LOADING reaches the start below; while preparing or after
    // an error, playback is left to onPrepared.
    if (!m_isPrepared || m_status != VideoStatus.LOADING) {
      // we may get called on this multiple times through the lifecycle. start the media player only the first time.
    } else {
      // start playback here as well, so it doesn't depend on the prepared callback alone.
      setMediaPlayer(VideoStatus.PLAYING);
    }
  }

  /**
   * stop() only while playing. The timer is cancelled only when a player existed.
   */
  private void stopPlayback() {
    if (m_mediaPlayer != null) {
      if (m_mediaPlayer.isPlaying()) {
        m_mediaPlayer.stop();
      }
      releasePlayer();
      stopPlayTimer();
    }
  }

  private void releasePlayer() {
    if (m_mediaPlayer != null) {
      // Resets before releasing, and nulls the field so every other path sees that no player
      // exists.
      m_mediaPlayer.reset();
      m_mediaPlayer.release();
      m_mediaPlayer = null;
    }
  }

  private String fixVideoUrl(@NotNull final String streamingVideoUrl) {
    String finalStreamingVideoUrl;
    if (streamingVideoUrl.contains("rtmp")) {
      // this is the Region A video stream url
      finalStreamingVideoUrl = streamingVideoUrl.replace("rtmp", "http");
      if (!finalStreamingVideoUrl.contains("playlist.m3u8")) {
        finalStreamingVideoUrl += "/playlist.m3u8";
      }
      CrcLogger.LOG_DEBUG(LOG_TAG, "Video fix for Region A invoked. Raw Url ("+streamingVideoUrl+") ; Fixed url ("+finalStreamingVideoUrl+")");
    } else if (streamingVideoUrl.contains("manifest.f4m")) {
      // this is the Region B video stream url
      finalStreamingVideoUrl = streamingVideoUrl.replace("manifest.f4m", "playlist.m3u8");
      CrcLogger.LOG_DEBUG(LOG_TAG, "Video fix for Region B invoked. Raw Url ("+streamingVideoUrl+") ; Fixed url ("+finalStreamingVideoUrl+")");
    } else {
      finalStreamingVideoUrl = streamingVideoUrl;
      CrcLogger.LOG_DEBUG(LOG_TAG, "No video fix required. Raw Url ("+streamingVideoUrl+") ; Fixed url ("+finalStreamingVideoUrl+")");
    }
    return finalStreamingVideoUrl;
  }

  private void prepareMediaPlayer(@NotNull final String streamingVideoUrl) {
    // On any exception the status becomes ERROR and the player is released. onCreateView then
    // shows the error view.
    m_mediaPlayer = new MediaPlayer();

    try {
      m_mediaPlayer.setDataSource(fixVideoUrl(streamingVideoUrl));
      m_mediaPlayer.setOnErrorListener(this);
      m_mediaPlayer.setOnVideoSizeChangedListener(this);
      m_mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mediaPlayer) {
          m_isPrepared = true;
          setMediaPlayer(VideoStatus.PLAYING);
        }
      });
      m_mediaPlayer.prepareAsync();
    } catch (Exception e) {
      CrcLogger.LOG_ERROR(LOG_TAG, "Unable to play media source "+streamingVideoUrl+". Reason is "+e);
      m_status = VideoStatus.ERROR;
      releasePlayer();
    }
  }

  private void setMediaPlayer(VideoStatus newStatus) {
    // The status is stored before the switch, so the views reflect it even without a player.
    // start/pause and the timer run only when a player exists.
    m_status = newStatus;
    switch (m_status) {
      case PLAYING:
        indicateVideoAvailable();
        m_playPauseButton.setText(R.string.pause_video);
        if (m_mediaPlayer != null) {
          // startPlayTimer keeps a running timer, so repeated PLAYING calls do not extend the
          // one-minute limit.
          m_mediaPlayer.start();
          startPlayTimer();
        }
        break;
      case PAUSED:
        indicateVideoAvailable();
        m_playPauseButton.setText(R.string.play_video);
        if (m_mediaPlayer != null) {
          // Pausing cancels the timer, so the next play gets a full minute again.
          m_mediaPlayer.pause();
          stopPlayTimer();
        }
        break;
      case LOADING:
        m_videoLoadingMsg.setVisibility(View.VISIBLE);
        m_surfaceView.setVisibility(View.GONE);
        m_videoErrorMsg.setVisibility(View.GONE);
        m_playPauseButton.setVisibility(View.GONE);
        break;
      case ERROR:
        indicateErrorToUser();
        break;
    }
  }

  private void indicateVideoAvailable() {
    m_videoLoadingMsg.setVisibility(View.GONE);
    m_surfaceView.setVisibility(View.VISIBLE);
    m_videoErrorMsg.setVisibility(View.GONE);
    m_playPauseButton.setVisibility(View.VISIBLE);
  }

  private void indicateErrorToUser() {
    m_videoLoadingMsg.setVisibility(View.GONE);
    m_surfaceView.setVisibility(View.GONE);
    m_videoErrorMsg.setVisibility(View.VISIBLE);
    m_playPauseButton.setVisibility(View.GONE);
    stopPlayTimer();
  }

  private void startPlayTimer() {
    if (m_playTimer == null) {
      CrcLogger.LOG_INFO(LOG_TAG, "Creating a new player timer");
      m_playTimer = new Timer();
      // TimerTask runs on the Timer's background thread, so the pause is posted to the UI thread.
      // It is skipped when the player was released or the fragment has no activity.
      m_playTimer.schedule(new TimerTask() {
        @Override
        public void run() {
          if (m_mediaPlayer != null) {
            final Activity activity = getActivity();
            if (activity != null) {
              activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                  CrcLogger.LOG_INFO(LOG_TAG, "60 second timer hit. Pausing video player");
                  setMediaPlayer(VideoStatus.PAUSED);
                  displayUserHitMaxPlaybackToast();
                  stopPlayTimer();
                }
              });
            }
          }
        }
      }, MAX_CONTINUOUS_PLAYBACK_IN_MILLISECONDS);
    } else {
      CrcLogger.LOG_INFO(LOG_TAG, "Player timer already running. Not creating a new one");
    }
  }

  private void stopPlayTimer() {
    if (m_playTimer != null) {
      CrcLogger.LOG_INFO(LOG_TAG, "Stopping the play timer.");
      // A cancelled Timer cannot schedule again. Nulling it lets startPlayTimer create a fresh
      // one.
      m_playTimer.cancel();
      m_playTimer = null;
    }
  }

  private void displayUserHitMaxPlaybackToast() {
    // The timer can fire after the fragment is detached, and the toast needs an attached activity.
    if (isAdded()) {
      Toast userWarningOnHittingMaxPlayback = Toast.makeText(getActivity(), R.string.max_video_playback_exceeded, Toast.LENGTH_SHORT);
      userWarningOnHittingMaxPlayback.setGravity(Gravity.CENTER, 0, 0);
      userWarningOnHittingMaxPlayback.show();
    } else {
      CrcLogger.LOG_INFO(LOG_TAG, "Fragment no longer added. No max playback warning shown");
    }
  }
}
