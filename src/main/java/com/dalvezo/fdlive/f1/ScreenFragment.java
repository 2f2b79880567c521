/*
 * Plays two synchronized videos, a full-screen one and a picture-in-picture one, each on its own
 * TextureView through an FDMediaPlayer, and mirrors start, pause, seek and stop to MainActivity.
 * The players are built only after both textures report their surfaces. After that, a Timer polls
 * playInfo every 500 ms to offer blinking channel hints, and a ProgressTask loop pushes the
 * clip-relative timestamp into the seek bar every 200 ms. Touches on the main texture become
 * horizontal swipe steps that change the channel frame on a worker thread, and a tap shows the
 * controls for 3 s. In highlight mode, selectHighlight plays a fixed window of the file and pauses
 * when the window ends.
 */
package com.dalvezo.fdlive.f1;

import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.SurfaceTexture;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvezo.fdlive.media.FDMediaPlayer;
import com.dalvezo.fdlive.view.CustomTextureView;

import java.util.Timer;
import java.util.TimerTask;

public class ScreenFragment extends Fragment {
  private final static String TAG = "F1_5G";
  /**
   * Two groups of values are stored in playerState. START and PAUSE are requests, set by
   * startPlayer and pausePlayer. STARTED and STOPPED are outcomes, set by the player callbacks.
   */
  private static final int PLAYER_STATE_READY = 0;
  private static final int PLAYER_STATE_START = 1;
  private static final int PLAYER_STATE_STARTED = 2;
  private static final int PLAYER_STATE_PAUSE = 3;
  private static final int PLAYER_STATE_PAUSED = 4;
  private static final int PLAYER_STATE_STOP = 3;
  private static final int PLAYER_STATE_STOPPED = 4;
  // SWIPE ID
  public static final int SWIPE_RIGHT = 1;
  public static final int SWIPE_LEFT = 2;
  public static final int SWIPE_TOP = 4;
  public static final int SWIPE_BOTTOM = 8;
  //CHANNEL ID
  public static final int CHANNEL_LIVE = 0;
  public static final int CHANNEL_TS = 1;
  public static final int CHANNEL_CAMERA_01 = 101;
  public static final int CHANNEL_CAMERA_02 = 102;
  public static final int CHANNEL_CAMERA_03 = 103;
  public static final int CHANNEL_CAMERA_04 = 104;
  public static final int CHANNEL_CAMERA_05 = 105;
  public static final int CHANNEL_CAMERA_06 = 106;
  public static final int CHANNEL_CAMERA_07 = 107;
  public static final int CHANNEL_CAMERA_08 = 108;
  public static final int CHANNEL_CAMERA_09 = 109;
  public static final int CHANNEL_CAMERA_10 = 110;
  public static final int CHANNEL_CAMERA_11 = 111;
  public static final int CHANNEL_CAMERA_12 = 112;
  public static final int CHANNEL_CAMERA_13 = 113;
  public static final int CHANNEL_CAMERA_14 = 114;
  public static final int CHANNEL_CAMERA_15 = 115;
  public static final int CHANNEL_CAMERA_TS_01 = 201;
  public static final int CHANNEL_CAMERA_TS_02 = 202;
  public static final int CHANNEL_DRIVER_VIEW_FRONT = 11;
  public static final int CHANNEL_DRIVER_VIEW_BACK = 12;
  public static final int CHANNEL_DRIVER_VIEW_LEFT = 13;
  public static final int CHANNEL_DRIVER_VIEW_RIGHT = 14;
  public static final int CHANNEL_HIGHLIGHT_01 = 301;
  public static final int CHANNEL_HIGHLIGHT_02 = 302;
  public static final int CHANNEL_HIGHLIGHT_03 = 303;
  public static final int CHANNEL_HIGHLIGHT_04 = 304;
  public static final int CHANNEL_HIGHLIGHT_05 = 305;
  public static final int CHANNEL_HIGHLIGHT_06 = 306;
  // Indicator type
  private static final int INDICATOR_LIVE = 0;
  private static final int INDICATOR_TS = 1;
  private static final int INDICATOR_CAMERA = 2;
  private static final int INDICATOR_HIGHLIGHT = 3;
  private static final int INDICATOR_DRIVER_VIEW = 4;
  private static final int INDICATOR_CAMERA_TS = 5;
  private static final int INDICATOR_HIGHLIGHT_TS = 6;
  /**
   * Experience is the default full-timeline mode with the pip view and the TS hints. Only
   * setPlayerMode switches to highlight.
   */
  public static final int PLAYER_MODE_EXPERIENCE = 1;
  public static final int PLAYER_MODE_HIGHLIGHT = 2;
  /**
   * Milliseconds. setDuration turns it into the seek bar maximum and the text "2:29" (149000 /
   * 1000 = 149 s = 2 min 29 s).
   */
  private static final int EXPERIENCE_DURATION = 149000;
  private FDMediaPlayer screenPlayer;
  private FDMediaPlayer pipPlayer;
  private Surface screenSurface;
  private Surface pipSurface;
  private TextureView screenTexture;
  private TextureView pipTexture;
  /**
   * Player position where the current clip begins. It is 0 in experience mode and the highlight
   * offset after selectHighlight.
   */
  private long startTime = 0;
  /**
   * Clip-relative position in ms, computed as player position minus startTime. It is written by
   * the position callback and the seek bar, and read by playInfo, restartPlayer and the
   * ProgressTask thread.
   */
  private long timestamp;
  private long duration;
  /**
   * Holds the latest swipe direction as a single SWIPE_* value. It is reset to 0 on each
   * ACTION_DOWN.
   */
  private int onSwipe;
  private MainActivity mainActivity;
  /**
   * firstPoint stays at the touch-down point for tap detection. lastPoint moves forward each time
   * a swipe step fires.
   */
  private PointF firstPoint;
  private PointF lastPoint;
  private ImageView indicator;
  private TypedArray indicators;
  private ImageView tsBtn;
  /**
   * Starts as LIVE, so an initial selectChannel(CHANNEL_LIVE) returns without doing anything.
   */
  private int selectedChannel = CHANNEL_LIVE;
  /**
   * Counts surface-available callbacks from both textures. Playback is built when the count
   * reaches 2.
   */
  private int surfaceCount = 0;
  /**
   * State of the TS hint button, reusing the PLAYER_STATE values. READY allows activateTs, START
   * means blinking, STARTED means the hint was tapped, and the value set in highlight mode keeps
   * it off.
   */
  private int stateTs = PLAYER_STATE_READY;
  private View mediaControllerLayout;
  private View pauseBtn;
  private Timer playInformationTimer;
  /**
   * False while the user drags the seek bar, so ProgressTask does not move the thumb under the
   * finger.
   */
  private boolean isProgressUpdate = true;
  /**
   * False while dragging. During that time hideMediaController reschedules itself instead of
   * hiding.
   */
  private boolean isHidMediaController = true;
  private SeekBar seekBar;
  private TextView timeText;
  private TextView durationText;
  private int playerState = PLAYER_STATE_READY;
  private int playerMode = PLAYER_MODE_EXPERIENCE;
  /**
   * An AsyncTask instance can be executed only once. initPlayer starts this one.
   */
  private ProgressTask progressTask = new ProgressTask();
  /**
   * Stays true for 70 ms after each seekPlayer call.
   */
  public boolean isSought = false;
  //TODO 값 조정 필요.
  private int timeShiftThreshold = 100;
  /**
   * Pixels. This default is replaced by R.integer.swipe_threshold in onViewCreated.
   */
  private int swipeThreshold = 50;


  @Nullable
  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    // The fragment must be hosted by MainActivity, or this cast throws ClassCastException.
    mainActivity = (MainActivity) getActivity();
    return inflater.inflate(R.layout.fragment_screen, container, false);
  }

  @Override
  public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {

    lastPoint = new PointF();
    firstPoint = new PointF();

    // TypedArray holding the indicator drawables. It is recycled in onDestroyView.
    indicators = getResources().obtainTypedArray(R.array.indicators);
    indicator = view.findViewById(R.id.img_indicator);
    tsBtn = view.findViewById(R.id.btn_ts);

    seekBar = view.findViewById(R.id.seek_bar);
    seekBar.setOnSeekBarChangeListener(seekBarChangeListener);
    seekBar.setClickable(true);


    mediaControllerLayout = view.findViewById(R.id.layout_control);
    pauseBtn = view.findViewById(R.id.btn_pause);
    // The selected state of the button means paused. Each click flips it and calls pausePlayer or
    // restartPlayer.
    pauseBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        showMediaController();

        Log.w(TAG, "playerState:  "+playerState);
        // While a start or pause request is still waiting for its callback, the click only shows
        // the controls. This keeps the button state from getting ahead of the player.
        if (PLAYER_STATE_START == playerState ||
              PLAYER_STATE_PAUSE == playerState) {
          return;
        }
        view.setSelected(!view.isSelected());
        if (view.isSelected()) {
          pausePlayer();
        } else {
          restartPlayer();
        }
      }
    });
    // isHidMediaController is still true here, so the controls start hidden.
    hideMediaController();



    timeText = view.findViewById(R.id.text_time);
    durationText = view.findViewById(R.id.text_duration);

    swipeThreshold = getResources().getInteger(R.integer.swipe_threshold);

    screenTexture = view.findViewById(R.id.texture_screen);
    screenTexture.setOnTouchListener(onTouchListener);
    screenTexture.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
      @Override
      public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int i, int i1) {
        // Each texture becomes available independently. Whichever arrives second triggers
        // initPlayer, since both surfaces must exist first.
        screenSurface = new Surface(surfaceTexture);
        if (2 <= ++surfaceCount) {
          initPlayer();
        }
      }

      @Override
      public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int i, int i1) {
      }

      @Override
      public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        // Returning true lets the TextureView release the SurfaceTexture.
        screenSurface.release();
        return true;
      }

      @Override
      public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
      }
    });

    pipTexture = view.findViewById(R.id.texture_broadcast);
    pipTexture.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
      @Override
      public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int i, int i1) {
        // Same counting as the screen texture. The pip surface is passed to the second player.
        pipSurface = new Surface(surfaceTexture);
        if (2 <= ++surfaceCount) {
          initPlayer();
        }
      }

      @Override
      public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int i, int i1) {
      }

      @Override
      public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        pipSurface.release();
        return true;
      }

      @Override
      public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
      }
    });


    // Timer runs on its own thread, so each tick posts playInfo to the view's UI queue. It starts
    // immediately and repeats every 500 ms.
    playInformationTimer = new Timer();
    playInformationTimer.schedule(new TimerTask() {
      @Override
      public void run() {
        getView().post(new Runnable() {
          @Override
          public void run() {
            playInfo();
          }
        });
      }
    }, 0, 500);
  }

  @Override
  public void onDestroyView() {
    // Drops any pending auto-hide so it cannot run against a destroyed view.
    mediaControllerLayout.removeCallbacks(hideMediaControllerRunnable);
    // stopPlayer skips the players that are null, as when the textures never both became
    // available or initPlayer failed.
    stopPlayer();
    indicators.recycle();

    if (playInformationTimer != null) {
      playInformationTimer.cancel();
      playInformationTimer = null;
    }

    if (progressTask != null) {
      // cancel(true) makes isCancelled true, which ends the doInBackground loop, and interrupts
      // its sleep.
      progressTask.cancel(true);
      progressTask = null;
    }
    super.onDestroyView();
  }


  /**
   * Returns null until initPlayer has succeeded.
   */
  public FDMediaPlayer getMediaPlayer() {
    return screenPlayer;
  }

  public boolean isPlaying() {
    return screenPlayer != null ? screenPlayer.isPlaying() : false;
  }

  /**
   * Acts only while the screen player is playing, so repeated calls after a pause do nothing. Sets
   * the PAUSE request before pausing both players and MainActivity.
   */
  private void pausePlayer() {
    if (screenPlayer.isPlaying()) {
      playerState = PLAYER_STATE_PAUSE;
      screenPlayer.pause();
      pipPlayer.pause();
      mainActivity.pausePlayer();
    }
  }

  /**
   * Posted from the position callback once timestamp reaches duration. Marking the button selected
   * makes the next click call restartPlayer.
   */
  private void onCompleteHighlight() {
    if (PLAYER_MODE_HIGHLIGHT == playerMode) {
      Log.w(TAG, "onCompleteHighlight: @"+playerState);
      pausePlayer();
      pauseBtn.setSelected(true);
    }
  }

  /**
   * Starts the screen player first, then hands it to the pip player's start call. MainActivity is
   * then told to start as well.
   */
  private void startPlayer() {
    Log.i(TAG, "startPlayer: "+playerState);
    playerState = PLAYER_STATE_START;
    screenPlayer.start(null);
    pipPlayer.start(screenPlayer);
    mainActivity.startPlayer();
  }

  /**
   * Null checks cover players that were never built. MainActivity is notified regardless.
   */
  private void stopPlayer() {
    if (screenPlayer != null) {
      screenPlayer.stop();
    }
    if (pipPlayer != null) {
      pipPlayer.stop();
    }
    mainActivity.stopPlayer();
  }

  /**
   * A finished highlight is rewound before restarting. For example, with highlight 04 (startTime
   * 59000, duration 8000), timestamp reaches 8000, so the player seeks to 59000 and starts.
   * Otherwise playback resumes from where it paused.
   */
  private void restartPlayer() {
    if (PLAYER_MODE_HIGHLIGHT == playerMode && timestamp >= duration) {
      seekPlayer(startTime);
      startPlayer();
    } else {
      startPlayer();
    }
  }

  /**
   * Takes an absolute player position, so callers add startTime themselves. Seeks both players and
   * MainActivity, and keeps isSought true for 70 ms.
   */
  private void seekPlayer(long timestamp) {
    isSought = true;
    screenPlayer.seekTo(timestamp, true);
    pipPlayer.seekTo(timestamp, true);
    mainActivity.seekPlayer(timestamp);
    mediaControllerLayout.postDelayed(new Runnable() {
      @Override
      public void run() {
        isSought = false;
      }
    },70);

  }


  public int getPlayerMode() {
    return playerMode;
  }

  /**
   * Only the highlight branch changes views. It stops the hint timer, hides the pip layout and
   * texture, and disables the TS button. Setting experience mode only stores the value.
   */
  public void setPlayerMode(int mode) {
    playerMode = mode;
    if (PLAYER_MODE_HIGHLIGHT == playerMode) {
      playInformationTimer.cancel();
      getView().findViewById(R.id.layout_pip).setVisibility(View.INVISIBLE);
      pipTexture.setVisibility(View.GONE);
      // Moves stateTs away from READY, so later activateTs calls return early.
      deactivateTs(PLAYER_STATE_STOP);
      tsBtn.setVisibility(View.GONE);
    }
  }

  /**
   * Shows hints by time window on the clip timestamp in ms. In (2000, 7000] TS_01 is offered, in
   * (7000, 7500] the state resets to READY, in (7500, 14000] TS_02 is offered, and above 14000 it
   * resets again. For example, 8000 offers TS_02. Because activateTs acts only from READY, the 500
   * ms polling does not restart the blink.
   */
  private void playInfo() {
    FDMediaPlayer mediaPlayer = pipPlayer;
    if (PLAYER_MODE_HIGHLIGHT == playerMode) {
      return;
    }
    if (14000 < timestamp) {
      deactivateTs(PLAYER_STATE_READY);
    } else if (7500 < timestamp) {
      activateTs(R.drawable.btn_ts_02, CHANNEL_CAMERA_TS_02);
    } else if (7000 < timestamp) {
      deactivateTs(PLAYER_STATE_READY);
    } else if (2000 < timestamp) {
      activateTs(R.drawable.btn_ts_01, CHANNEL_CAMERA_TS_01);
    }
  }


  /**
   * Ignores a repeat of the current channel. Each change resets the zoom to 1.0 and picks tracks
   * for the chosen channel. It then updates the indicator and records the channel.
   */
  public void selectChannel(int channelId) {
    if (channelId == selectedChannel) {
      return;
    }
    // In experience mode the TS button reappears on each channel change. The CHANNEL_TS case then
    // hides it again.
    if (PLAYER_MODE_EXPERIENCE == playerMode) {
      tsBtn.setVisibility(View.VISIBLE);
    }
    ((CustomTextureView)screenTexture).setScaleFactor(1.0f);
    switch (channelId) {
      // No track change happens here. Only the button visibility and the indicator change.
      case CHANNEL_TS:
        tsBtn.setVisibility(View.INVISIBLE);
        break;
      // Camera and driver-view channels pass one fixed video track id three times, plus an audio
      // track id, with the final flag true.
      case CHANNEL_CAMERA_01:
        screenPlayer.selectVideoTrack(122, 122, 122, true);
        screenPlayer.selectAudioTrack(123);
        break;
      case CHANNEL_CAMERA_02:
        screenPlayer.selectVideoTrack(124, 124, 124, true);
        screenPlayer.selectAudioTrack(125);
        break;
      case CHANNEL_CAMERA_03:
        screenPlayer.selectVideoTrack(126, 126, 126, true);
        screenPlayer.selectAudioTrack(127);
        break;
      case CHANNEL_CAMERA_04:
        screenPlayer.selectVideoTrack(128, 128, 128, true);
        screenPlayer.selectAudioTrack(129);
        break;
      case CHANNEL_CAMERA_05:
        screenPlayer.selectVideoTrack(130, 130, 130, true);
        screenPlayer.selectAudioTrack(129);
        break;
      case CHANNEL_CAMERA_06:
        screenPlayer.selectVideoTrack(132, 132, 132, true);
        screenPlayer.selectAudioTrack(133);
          break;
      case CHANNEL_CAMERA_07:
        screenPlayer.selectVideoTrack(134, 134, 134, true);
        screenPlayer.selectAudioTrack(135);
        break;
      case CHANNEL_CAMERA_08:
        screenPlayer.selectVideoTrack(136, 136, 136, true);
        screenPlayer.selectAudioTrack(137);
        break;
      case CHANNEL_CAMERA_09:
        screenPlayer.selectVideoTrack(138, 138, 138, true);
        screenPlayer.selectAudioTrack(139);
        break;
      case CHANNEL_CAMERA_10:
        screenPlayer.selectVideoTrack(140, 140, 140, true);
        screenPlayer.selectAudioTrack(141);
        break;
      case CHANNEL_CAMERA_11:
        screenPlayer.selectVideoTrack(142, 142, 142, true);
        screenPlayer.selectAudioTrack(143);
        break;
      case CHANNEL_CAMERA_12:
        screenPlayer.selectVideoTrack(144, 144, 144, true);
        screenPlayer.selectAudioTrack(145);
        break;
      // The time-slice cameras pass three distinct video track ids.
      case CHANNEL_CAMERA_TS_01:
        screenPlayer.selectVideoTrack(59, 112, 85, true);
        screenPlayer.selectAudioTrack(113);
        break;
      case CHANNEL_CAMERA_TS_02:
        screenPlayer.selectVideoTrack(0, 57, 23, true);
        screenPlayer.selectAudioTrack(58);
        break;
      case CHANNEL_DRIVER_VIEW_FRONT:
        screenPlayer.selectVideoTrack(116, 116, 116, true);
        screenPlayer.selectAudioTrack(117);
        break;
      case CHANNEL_DRIVER_VIEW_BACK:
        screenPlayer.selectVideoTrack(114, 114, 114, true);
        screenPlayer.selectAudioTrack(115);
        break;
      case CHANNEL_DRIVER_VIEW_LEFT:
        screenPlayer.selectVideoTrack(118, 118, 118, true);
        screenPlayer.selectAudioTrack(119);
        break;
      case CHANNEL_DRIVER_VIEW_RIGHT:
        screenPlayer.selectVideoTrack(120, 120, 120, true);
        screenPlayer.selectAudioTrack(121);
        break;
      // Highlights delegate with a start offset and a duration in ms. For example, 01 plays from 0
      // for 9000 ms, shown as "0:09".
      case CHANNEL_HIGHLIGHT_01:
        selectHighlight(59, 112, 85, 113, 0, 9000);
        break;
      case CHANNEL_HIGHLIGHT_02:
        selectHighlight(0, 57, 23, 58, 5000, 10000);
        break;
      case CHANNEL_HIGHLIGHT_03:
        selectHighlight(130, 130, 130, 129, 40000, 7000);
        break;
      case CHANNEL_HIGHLIGHT_04:
        selectHighlight(134, 134, 134, 135, 59000, 8000);
        break;
      case CHANNEL_HIGHLIGHT_05:
        selectHighlight(138, 138, 138, 139, 93000, 7000);
        break;
      case CHANNEL_HIGHLIGHT_06:
        selectHighlight(144, 144, 144, 145, 128000, 7000);
        break;
      // CHANNEL_LIVE and cameras 13 to 15 reach this branch and keep the current tracks.
      default:
        break;
    }



    setIndicator(channelId);
    selectedChannel = channelId;
  }

  /**
   * Maps the channel to an index into R.array.indicators. LIVE and unlisted ids keep index 0.
   * getResourceId falls back to button_live_activated when the entry holds no resource.
   */
  private void setIndicator(int channelId) {
    int indicatorIndex = INDICATOR_LIVE;
    switch (channelId) {
      case CHANNEL_TS:
        indicatorIndex = INDICATOR_TS;
        break;
      case CHANNEL_CAMERA_01:
      case CHANNEL_CAMERA_02:
      case CHANNEL_CAMERA_03:
      case CHANNEL_CAMERA_04:
      case CHANNEL_CAMERA_05:
      case CHANNEL_CAMERA_06:
      case CHANNEL_CAMERA_07:
      case CHANNEL_CAMERA_08:
      case CHANNEL_CAMERA_09:
      case CHANNEL_CAMERA_10:
      case CHANNEL_CAMERA_11:
      case CHANNEL_CAMERA_12:
      case CHANNEL_CAMERA_13:
      case CHANNEL_CAMERA_14:
      case CHANNEL_CAMERA_15:
        indicatorIndex = INDICATOR_CAMERA;
        break;
      case CHANNEL_CAMERA_TS_01:
      case CHANNEL_CAMERA_TS_02:
        indicatorIndex = INDICATOR_CAMERA_TS;
        break;
      case CHANNEL_HIGHLIGHT_01:
      case CHANNEL_HIGHLIGHT_02:
        indicatorIndex = INDICATOR_HIGHLIGHT_TS;
        break;
      case CHANNEL_HIGHLIGHT_03:
      case CHANNEL_HIGHLIGHT_04:
      case CHANNEL_HIGHLIGHT_05:
      case CHANNEL_HIGHLIGHT_06:
        indicatorIndex = INDICATOR_HIGHLIGHT;
        break;
      case CHANNEL_DRIVER_VIEW_FRONT:
      case CHANNEL_DRIVER_VIEW_BACK:
      case CHANNEL_DRIVER_VIEW_LEFT:
      case CHANNEL_DRIVER_VIEW_RIGHT:
        indicatorIndex = INDICATOR_DRIVER_VIEW;
        break;
      default:
        break;
    }
    indicator.setImageResource(indicators.getResourceId(indicatorIndex, R.drawable.button_live_activated));
  }

  /**
   * Needs both surfaces, so it is called only from the second texture callback. The screen player
   * opens on the same track ids that CHANNEL_DRIVER_VIEW_FRONT selects.
   */
  private void initPlayer() {
    try {
      screenPlayer = new FDMediaPlayer(Contents.getExperienceFile(getContext()), screenSurface, 116, 116, 116, 117);
      screenPlayer.setLooping(false);
      screenPlayer.setCallback(new FDMediaPlayer.Callback() {
        @Override
        public void onVideoResolution(int i, int i1) {

        }

        @Override
        public void onDuration(long duration) {


        }

        @Override
        public void onVideoCurruntPosition(long position) {
          // In experience mode every position is stored. In highlight mode positions are skipped
          // while a pause request is pending.
          if (PLAYER_MODE_EXPERIENCE == playerMode || PLAYER_STATE_PAUSE != playerState) {
            timestamp = position - startTime;
            // Fires for each position past the end. Later posts find the player already paused and
            // only reselect the button.
            if (timestamp >= duration && PLAYER_MODE_HIGHLIGHT == playerMode) {
              screenTexture.post(new Runnable() {
                @Override
                public void run() {
                  onCompleteHighlight();
                }
              });
            }
          }
        }

        @Override
        public void onStart() {
          playerState = PLAYER_STATE_STARTED;
          Log.w(TAG, "onStart: " +timestamp+" "+duration+"> "+isProgressUpdate+" @"+playerState);
        }

        @Override
        public void onStop() {
          playerState = PLAYER_STATE_STOPPED;
          Log.i(TAG, "onStop: " +timestamp+" "+duration);
        }

        @Override
        public void onPause() {
          // Records STOPPED rather than PAUSED. This clears the pending PAUSE, so the pause button
          // accepts clicks again.
          playerState = PLAYER_STATE_STOPPED;
          Log.w(TAG, "onPause: " +timestamp+" "+duration);
        }

        @Override
        public void onCompletion() {
          Log.i(TAG, "onCompletion: "+timestamp+" "+duration);
          // In experience mode, reaching the end closes the activity. The null check covers a
          // fragment that is already detached.
          if (PLAYER_MODE_EXPERIENCE == playerMode) {
            screenTexture.post(new Runnable() {
              @Override
              public void run() {
                if (getActivity() != null) {
                  getActivity().finish();
                }
              }
            });
          }
        }
      });

      pipPlayer = new FDMediaPlayer(Contents.getBroadcastFile(getContext()), pipSurface, 0, 0, 0, -1);
      pipPlayer.setLooping(false);
      // Sets the seek bar range before ProgressTask begins publishing.
      setDuration(EXPERIENCE_DURATION);
      progressTask.execute();
      // Unlike startPlayer, this start neither sets START nor notifies MainActivity.
      screenPlayer.start(null);
      pipPlayer.start(screenPlayer);
    } catch (RuntimeException excpt) {
      Toast.makeText(getContext(), excpt.getMessage(), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * The timestamp parameter is the clip start offset, which shadows the field. The field is reset
   * to 0 and startTime takes the offset. The order is pause, set tracks with the flag false, seek
   * to the offset, then start.
   */
  private void selectHighlight(int videoTrack, int videoTrack2, int videoTrack3, int audioTrack, long timestamp, long duration) {
    Log.i(TAG, "selectHighlight: "+screenPlayer.isPlaying());
    pauseBtn.setSelected(false);
    pausePlayer();
    this.timestamp = 0;
    startTime = timestamp;
    setDuration((int) duration);
    screenPlayer.selectVideoTrack(videoTrack, videoTrack2, videoTrack3, false);
    screenPlayer.selectAudioTrack(audioTrack);
    seekPlayer(timestamp);
    startPlayer();
  }

  private void setDuration(int duration) {
    this.duration = duration;
    durationText.setText(getTimeText(duration));
    seekBar.setMax(duration);
    seekBar.setProgress(0);
  }

  /**
   * Formats milliseconds as minutes and zero-padded seconds. For example, 9000 gives "0:09" and
   * 149000 gives "2:29".
   */
  private String getTimeText(int mills) {
    int sec = mills/1000;
    return String.format("%d:%02d", sec/ 60, sec % 60);
  }

  /**
   * Acts only from READY. The button blinks and is marked selected. Tapping it stops the hint with
   * STARTED, which blocks re-offering until playInfo resets to READY, and then asks MainActivity
   * to switch channel.
   */
  private void activateTs(int resId, int channelId) {
    if (stateTs != PLAYER_STATE_READY) {
      return;
    }
    stateTs = PLAYER_STATE_START;
    tsBtn.setImageResource(resId);
    Animation blinkAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.blink);
    tsBtn.startAnimation(blinkAnimation);
    tsBtn.setSelected(true);
    tsBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        deactivateTs(PLAYER_STATE_STARTED);
        ((MainActivity)getActivity()).selectChannel(channelId);
      }
    });
  }

  /**
   * The state is always stored. The button is reset only if it is currently selected.
   */
  private void deactivateTs(int mode) {
    stateTs = mode;
    if (tsBtn.isSelected()) {
      tsBtn.setAnimation(null);
      tsBtn.setSelected(false);
      tsBtn.setOnClickListener(null);
    }
  }

  /**
   * mutate() keeps the alpha change off the shared thumb drawable. Each call pushes the auto-hide
   * back to 3 s from now.
   */
  private void showMediaController() {
    mediaControllerLayout.setVisibility(View.VISIBLE);
    seekBar.getThumb().mutate().setAlpha(255);
    seekBar.setProgressBackgroundTintList(ColorStateList.valueOf(Color.GRAY));
    mediaControllerLayout.removeCallbacks(hideMediaControllerRunnable);
    mediaControllerLayout.postDelayed(hideMediaControllerRunnable, 3000);
  }

  /**
   * While the user is dragging, it reschedules itself every 3 s instead of hiding.
   */
  private void hideMediaController() {
    if (isHidMediaController) {
      mediaControllerLayout.setVisibility(View.INVISIBLE);
      seekBar.getThumb().mutate().setAlpha(0);
      seekBar.setProgressBackgroundTintList(ColorStateList.valueOf(Color.TRANSPARENT));
    } else {
      mediaControllerLayout.removeCallbacks(hideMediaControllerRunnable);
      mediaControllerLayout.postDelayed(hideMediaControllerRunnable, 3000);
    }
  }

  /**
   * Negative values, such as a position just before startTime, are clamped to 0. It is called both
   * from the seek bar listener and from ProgressTask.
   */
  private void updateProgress(int progress) {
    if (progress < 0) {
      progress = 0;
    }
    seekBar.setProgress(progress);
    timeText.setText(getTimeText(progress));
  }

  private void onTimeSlice() {
    // The playing state and the swipe direction are read on the UI thread before the worker thread
    // starts. The frame change itself runs off the UI thread.
    final int state = screenPlayer.isPlaying() ? 1 : 0;
    final int swipe = onSwipe;
    Thread timeSliceThread = new Thread(new Runnable() {
      @Override
      public void run() {
        // A right swipe steps +1, and any other swipe reaching here steps -1. The second argument
        // is 1 when the screen player was playing.
        if (SWIPE_RIGHT == swipe) {
          screenPlayer.setChangeChannelFrame(1, state, 1);
        } else {
          screenPlayer.setChangeChannelFrame(-1, state, 1);
        }
      }
    });
    timeSliceThread.start();
  }

  private void onTimeShift() {
    Thread timeShiftThread = new Thread(new Runnable() {
      @Override
      public void run() {
        if (SWIPE_TOP == onSwipe) {

        } else {

        }
      }
    });
    timeShiftThread.start();

  }




  /**
   * Consumes every touch on the main texture by returning true. Multi-touch is forwarded to the
   * CustomTextureView, and the screen player re-seeks to its own current position on each event.
   */
  private final View.OnTouchListener onTouchListener = new View.OnTouchListener() {
    @Override
    public boolean onTouch(View view, MotionEvent event) {
      if (event.getPointerCount() > 1) {
        ((CustomTextureView)view).onTouch(view, event);
        screenPlayer.seekTo(screenPlayer.getVideoCurrentPosition(), true);
      } else {
        // For single touches, only DOWN and UP are forwarded to the view.
        if (MotionEvent.ACTION_UP == event.getAction() ||
              event.getAction() == MotionEvent.ACTION_DOWN) {
          ((CustomTextureView)view).onTouch(view, event);
        }
        switch (event.getAction()) {
          case MotionEvent.ACTION_DOWN:
            lastPoint.set(event.getX(), event.getY());
            firstPoint.set(event.getX(), event.getY());
            onSwipe = 0;
            break;
          case MotionEvent.ACTION_MOVE:
            // Distances are measured from lastPoint, which moves after each fired step. A long
            // drag therefore fires one step per threshold of travel.
            float diffX = event.getX() - lastPoint.x;
            float diffY = event.getY() - lastPoint.y;
            Log.v(TAG, "ACTION_MOVE: " + Math.abs(diffX));
            if (Math.abs(diffX) > Math.abs(diffY)) {
              if (Math.abs(diffX) >= swipeThreshold) {

                if (diffX > 0) {
                  Log.v(TAG, "onSwipeRight: " + diffX);
                  onSwipe = SWIPE_RIGHT;
                } else {
                  Log.v(TAG, "onSwipeLeft: " + diffX);
                  onSwipe = SWIPE_LEFT;
                }
                lastPoint.set(event.getX(), event.getY());
                onTimeSlice();
                // A large jump fires a second step. With a threshold of 50, a 120 px move gives
                // two onTimeSlice calls.
                if (Math.abs(diffX) > 100) {
                  onTimeSlice();
                }
              }
            } else {
              // Vertical movement uses timeShiftThreshold and only records the direction.
              if (Math.abs(diffY) > timeShiftThreshold) {
                if (diffY > 0) {
                  Log.i(TAG, "onSwipeBottom");
                  onSwipe = SWIPE_BOTTOM;
                } else {
                  Log.i(TAG, "onSwipeTop");
                  onSwipe = SWIPE_TOP;
                }
                lastPoint.set(event.getX(), event.getY());
              }
            }
            break;
          case MotionEvent.ACTION_UP:
            // A release within 30 px of the down point on both axes counts as a tap.
            if (Math.abs(event.getX() - firstPoint.x) < 30 &&
                  Math.abs(event.getY() - firstPoint.y) < 30) {
              showMediaController();
            }

            break;
        }
      }
      return true;
    }
  };

  private Runnable hideMediaControllerRunnable = new Runnable() {
    @Override
    public void run() {
      hideMediaController();
    }
  };


  /**
   * onProgressChanged runs for both user drags and programmatic updates, so the time text follows
   * either.
   */
  private SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
      updateProgress(progress);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
      // Pauses ProgressTask updates and auto-hide for the length of the drag.
      isProgressUpdate = false;
      isHidMediaController = false;
      showMediaController();
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
      isHidMediaController = true;
      // Progress is relative to the clip, so startTime is added back. For example, with highlight
      // 04 at startTime 59000, dragging to 3000 seeks to 62000.
      timestamp = seekBar.getProgress();
      seekPlayer(timestamp + startTime);
      // The 300 ms delay gives the players time to report a new position before ProgressTask
      // resumes, so the thumb does not snap back.
      screenTexture.postDelayed(new Runnable() {
        @Override
        public void run() {
          isProgressUpdate = true;
        }
      },300);
    }
  };



  /**
   * Background loop that publishes the timestamp every 200 ms until cancelled. onProgressUpdate
   * runs on the UI thread, as AsyncTask guarantees.
   */
  private class ProgressTask extends AsyncTask<Integer, Integer, Void> {

    @Override
    protected Void doInBackground(Integer... ints) {
      while (!isCancelled()) {
        if (isProgressUpdate) {
          // The long is narrowed to int for the seek bar.
          publishProgress((int) timestamp);
        }
        if (timestamp < 0 || !isProgressUpdate) {
          Log.w(TAG, "publishProgress: "+timestamp);
        }
        try {
          // cancel(true) interrupts this sleep. The exception is printed, and the loop then sees
          // isCancelled and exits.
          Thread.sleep(200);
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
      }
      return null;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
      updateProgress(values[0]);
    }
  }
}
