/*
 * Main viewing screen. A ScreenFragment plays the selected channel, and two side FDMediaPlayers
 * show the graph and location videos on TextureViews. Each side player is started with the
 * fragment's player as its argument. Channel buttons and highlight items map view IDs to numeric
 * channel codes for the fragment, and a highlight click switches the fragment to player mode 2.
 * The side players are built only after both textures are available and the fragment has a player.
 * A background task keeps showing random link figures while the fragment plays or after it seeks.
 */
package com.dalvezo.fdlive.f1;

import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvezo.MyActivity;
import com.dalvezo.fdlive.media.FDMediaPlayer;

import java.util.Random;

public class MainActivity extends MyActivity {

    private static final String TAG = "F1_5G";

    private ScreenFragment screenFragment;

    private Surface graphSurface;
    private Surface locationSurface;
    private View selectedBtn;
    private View selectedHighlight;
    /**
     * Both texture listeners increment this, and the one that reaches 2 runs initPlayers,
     * whichever texture comes first. It is never decremented, so a texture that becomes available
     * again would run initPlayers again.
     */
    private int surfaceCount = 0;

    /**
     * Created only when initPlayers has to retry; onDestroy clears its pending callbacks.
     */
    private Handler handler;

    private FDMediaPlayer graphPlayer;
    private FDMediaPlayer locationPlayer;

    private TextView upLinkText;
    private TextView downLinkText;

    private SpeedCheckTask speedCheckTask = new SpeedCheckTask();

    private boolean isSeeked = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        downLinkText = findViewById(R.id.text_down_link);
        upLinkText = findViewById(R.id.text_up_link);

        // Uses the thread pool, because this task loops until cancelled and would otherwise block
        // the default serial executor for all other AsyncTasks.
        speedCheckTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        // The fragment comes from the layout; the channel, mode and player methods below all
        // dereference it.
        screenFragment = (ScreenFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_screen);

        // selectChannel(View) deselects selectedBtn without a null check, so one button must be
        // selected from the start.
        selectedBtn = findViewById(R.id.btn_front);
        selectedBtn.setSelected(true);

        TextureView graphTexture = findViewById(R.id.texture_graph);
        graphTexture.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int i, int i1) {
                graphSurface = new Surface(surfaceTexture);
                surfaceCount++;
                if (surfaceCount >= 2) {
                    initPlayers();
                }
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int i, int i1) {
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
                // Returning true lets the TextureView release the SurfaceTexture.
                graphSurface.release();
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {

            }
        });

        TextureView textureView = findViewById(R.id.texture_location);
        textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int i, int i1) {
                locationSurface = new Surface(surfaceTexture);
                surfaceCount++;
                if (surfaceCount >= 2) {
                    initPlayers();
                }
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int i, int i1) {

            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
                locationSurface.release();
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {

            }
        });

        initHighlightList();

        View viewHighlights = findViewById(R.id.view_highlights);
        viewHighlights.setClickable(true);

        // Mode 1 opens the tutorial on top of this screen; a missing extra counts as 0.
        int mode = getIntent().getIntExtra(IntroActivity.EXTRA_MODE, 0);
        if (1 == mode) {
            showTutorialActivity();
        }
    }

    @Override
    protected void onDestroy() {
        if (handler != null) {
            // Drops any pending initPlayers retry, so it cannot run after the activity is
            // destroyed.
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }

        closePlayers();

        if (speedCheckTask != null) {
            // cancel(true) interrupts the task's sleep; the exception is caught, and the loop then
            // sees isCancelled() and ends.
            speedCheckTask.cancel(true);
            speedCheckTask = null;
        }

        super.onDestroy();
    }

    /**
     * Maps only the codes 201 and 202 back to their buttons and ignores others. It goes through
     * the View overload, so the button highlight moves too.
     */
    public void selectChannel(int channel) {
        if (ScreenFragment.CHANNEL_CAMERA_TS_01 == channel) {
            selectChannel(findViewById(R.id.btn_ts_01));
        } else if (ScreenFragment.CHANNEL_CAMERA_TS_02 == channel) {
            selectChannel(findViewById(R.id.btn_ts_02));
        }
    }

    public void selectChannel(View view) {
        int id = view.getId();

        // Tapping the button that is already selected does nothing, so the same channel is not
        // sent again.
        if (view.isSelected()) return;

        selectedBtn.setSelected(false);
        view.setSelected(true);
        selectedBtn = view;

        // Button to code: front/back/left/right give 11–14, omni_01–12 give 101–112, ts_01–02 give
        // 201–202. An unknown ID still moves the selection but sends no channel.
        if (R.id.btn_front == id) {
            screenFragment.selectChannel(ScreenFragment.CHANNEL_DRIVER_VIEW_FRONT);
        } else if (R.id.btn_back == id) {
            screenFragment.selectChannel(ScreenFragment.CHANNEL_DRIVER_VIEW_BACK);
        } else if (R.id.btn_left == id) {
            screenFragment.selectChannel(ScreenFragment.CHANNEL_DRIVER_VIEW_LEFT);
        } else if (R.id.btn_right == id) {
            screenFragment.selectChannel(ScreenFragment.CHANNEL_DRIVER_VIEW_RIGHT);
        } else if (R.id.btn_omni_01 == id) {
            screenFragment.selectChannel(ScreenFragment.CHANNEL_CAMERA_01);
        } else if (R.id.btn_omni_02 == id) {
            screenFragment.selectChannel(ScreenFragment.CHANNEL_CAMERA_02);
        } else if (R.id.btn_omni_03 == id) {
            screenFragment.selectChannel(ScreenFragment.CHANNEL_CAMERA_03);
        } else if (R.id.btn_omni_04 == id) {
            screenFragment.selectChannel(ScreenFragment.CHANNEL_CAMERA_04);
        } else if (R.id.btn_omni_05 == id) {
            screenFragment.selectChannel(ScreenFragment.CHANNEL_CAMERA_05);
        } else if (R.id.btn_omni_06 == id) {
            screenFragment.selectChannel(ScreenFragment.CHANNEL_CAMERA_06);
        } else if (R.id.btn_omni_07 == id) {
            screenFragment.selectChannel(ScreenFragment.CHANNEL_CAMERA_07);
        } else if (R.id.btn_omni_08 == id) {
            screenFragment.selectChannel(ScreenFragment.CHANNEL_CAMERA_08);
        } else if (R.id.btn_omni_09 == id) {
            screenFragment.selectChannel(ScreenFragment.CHANNEL_CAMERA_09);
        } else if (R.id.btn_omni_10 == id) {
            screenFragment.selectChannel(ScreenFragment.CHANNEL_CAMERA_10);
        } else if (R.id.btn_omni_11 == id) {
            screenFragment.selectChannel(ScreenFragment.CHANNEL_CAMERA_11);
        } else if (R.id.btn_omni_12 == id) {
            screenFragment.selectChannel(ScreenFragment.CHANNEL_CAMERA_12);
        } else if (R.id.btn_ts_01 == id) {
            screenFragment.selectChannel(ScreenFragment.CHANNEL_CAMERA_TS_01);
        } else if (R.id.btn_ts_02 == id) {
            screenFragment.selectChannel(ScreenFragment.CHANNEL_CAMERA_TS_02);
        }

    }

    private void setHighlightSelected(View view, boolean selected) {
        View image = view.findViewById(R.id.img_highlights);
        image.setSelected(selected);

        View line = view.findViewById(R.id.thumbnail_line);
        // INVISIBLE rather than GONE keeps the item's layout from shifting when the line hides.
        line.setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Item 01 keeps the text and thumbnail from its layout, while items 02–06 get theirs here.
     * Only items 01 and 02 make their img_highlights visible.
     */
    private void initHighlightList() {
        View item01 = findViewById(R.id.highlight_01);
        item01.setOnClickListener(onHighlightClickListener);
        View image01 = item01.findViewById(R.id.img_highlights);
        image01.setVisibility(View.VISIBLE);

        View item02 = findViewById(R.id.highlight_02);
        ImageView textImage02 = item02.findViewById(R.id.text_info);
        textImage02.setImageResource(R.drawable.text_highlight2);
        ImageView thumbImage02 = item02.findViewById(R.id.thumbnail);
        thumbImage02.setImageResource(R.drawable.img_thumbnail2);
        item02.setOnClickListener(onHighlightClickListener);
        View image02 = item02.findViewById(R.id.img_highlights);
        image02.setVisibility(View.VISIBLE);

        View item03 = findViewById(R.id.highlight_03);
        ImageView textImage03 = item03.findViewById(R.id.text_info);
        textImage03.setImageResource(R.drawable.text_highlight3);
        ImageView thumbImage03 = item03.findViewById(R.id.thumbnail);
        thumbImage03.setImageResource(R.drawable.img_thumbnail3);
        item03.setOnClickListener(onHighlightClickListener);

        View item04 = findViewById(R.id.highlight_04);
        ImageView textImage04 = item04.findViewById(R.id.text_info);
        textImage04.setImageResource(R.drawable.text_highlight4);
        ImageView thumbImage04 = item04.findViewById(R.id.thumbnail);
        thumbImage04.setImageResource(R.drawable.img_thumbnail4);
        item04.setOnClickListener(onHighlightClickListener);

        View item05 = findViewById(R.id.highlight_05);
        ImageView textImage05 = item05.findViewById(R.id.text_info);
        textImage05.setImageResource(R.drawable.text_highlight5);
        ImageView thumbImage05 = item05.findViewById(R.id.thumbnail);
        thumbImage05.setImageResource(R.drawable.img_thumbnail5);
        item05.setOnClickListener(onHighlightClickListener);

        View item06 = findViewById(R.id.highlight_06);
        ImageView textImage06 = item06.findViewById(R.id.text_info);
        textImage06.setImageResource(R.drawable.text_highlight6);
        ImageView thumbImage06 = item06.findViewById(R.id.thumbnail);
        thumbImage06.setImageResource(R.drawable.img_thumbnail6);
        item06.setOnClickListener(onHighlightClickListener);
    }

    /**
     * The button's selected state tracks whether the highlights panel is open. Closing the panel
     * while the fragment is in mode 2 relaunches this activity with mode 0 to leave highlight
     * playback.
     */
    public void goHighlights(View view) {
        if (view.isSelected()) {
            findViewById(R.id.view_highlights).setVisibility(View.INVISIBLE);
            if (ScreenFragment.PLAYER_MODE_HIGHLIGHT == screenFragment.getPlayerMode()) {
                // Reuses the current intent, so other extras carry over and only the mode is
                // reset.
                Intent intent = getIntent();
                intent.putExtra(IntroActivity.EXTRA_MODE, 0);
                finish();
                startActivity(intent);
                overridePendingTransition(0, R.anim.fade_out);
            }
        } else {
            findViewById(R.id.view_highlights).setVisibility(View.VISIBLE);
        }
        // Flipped last, so the check above sees the state from before the tap.
        view.setSelected(!view.isSelected());
    }

    public void goTutorial(View view) {
        showTutorialActivity();
        finish();
    }

    public void goIntro(View view) {
        // Returns to the launcher screen; IntroActivity started this one for a result and restores
        // its thumbnail when it gets the result.
        finish();
    }

    private void showTutorialActivity() {
        Intent intent = new Intent(this, TutorialActivity.class);
        startActivity(intent);
        overridePendingTransition(0, R.anim.fade_out);
    }

    private void initPlayers() {
        FDMediaPlayer player = screenFragment.getMediaPlayer();
        if (player == null) {
            // screen player not ready yet, retry shortly
            Log.i(TAG, "screen player is null");
            // Each retry makes a new Handler. The previous one's callback has already run, so
            // onDestroy only needs to clear the latest.
            handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    initPlayers();
                }
            }, 10);
            return;
        }

        // Each side player draws to its own surface with looping off and is started with the
        // screen player as its argument.
        graphPlayer = new FDMediaPlayer(Contents.getGraphFile(this), graphSurface, 0, 0, 0, -1);
        graphPlayer.setLooping(false);
        graphPlayer.start(player);

        locationPlayer = new FDMediaPlayer(Contents.getLocationFile(this), locationSurface, 0, 0, 0, -1);
        locationPlayer.setLooping(false);
        locationPlayer.start(player);
    }

    /**
     * Restarts both side players with the fragment's current player. The null checks cover calls
     * made before initPlayers has built them.
     */
    public void startPlayer() {
        if (graphPlayer != null) {
            graphPlayer.start(screenFragment.getMediaPlayer());
        }

        if (locationPlayer != null) {
            locationPlayer.start(screenFragment.getMediaPlayer());
        }
    }

    private void closePlayers() {
        // Stops both players before dropping the references, so no further calls reach them.
        stopPlayer();
        graphPlayer = null;
        locationPlayer = null;
    }

    /**
     * Applies the same time to both side players, skipping any not yet built.
     */
    public void seekPlayer(long seekTime) {
        if (graphPlayer != null) {
            graphPlayer.seekTo(seekTime, true);
        }

        if (locationPlayer != null) {
            locationPlayer.seekTo(seekTime, true);
        }
    }

    public void pausePlayer() {
        if (graphPlayer != null) {
            graphPlayer.pause();
        }

        if (locationPlayer != null) {
            locationPlayer.pause();
        }
    }


    public void stopPlayer() {
        if (graphPlayer != null) {
            graphPlayer.stop();
        }

        if (locationPlayer != null) {
            locationPlayer.stop();
        }
    }

    /**
     * In mode 2, tapping the current highlight is ignored, and any other tap deselects the
     * previous one. From any other mode, the first tap switches the fragment to mode 2, and
     * selectedHighlight is set at the end of that tap. Mode 2 is only entered here, so
     * selectedHighlight is non-null whenever the mode 2 branch runs.
     */
    private View.OnClickListener onHighlightClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int mode = screenFragment.getPlayerMode();
            if (ScreenFragment.PLAYER_MODE_HIGHLIGHT == mode) {
                if (view.getId() == selectedHighlight.getId()) return;

                setHighlightSelected(selectedHighlight, false);
            } else {
                screenFragment.setPlayerMode(ScreenFragment.PLAYER_MODE_HIGHLIGHT);
            }

            // Highlights 01–06 map to channel codes 301–306.
            switch (view.getId()) {
                case R.id.highlight_01:
                    screenFragment.selectChannel(ScreenFragment.CHANNEL_HIGHLIGHT_01);
                    break;
                case R.id.highlight_02:
                    screenFragment.selectChannel(ScreenFragment.CHANNEL_HIGHLIGHT_02);
                    break;
                case R.id.highlight_03:
                    screenFragment.selectChannel(ScreenFragment.CHANNEL_HIGHLIGHT_03);
                    break;
                case R.id.highlight_04:
                    screenFragment.selectChannel(ScreenFragment.CHANNEL_HIGHLIGHT_04);
                    break;
                case R.id.highlight_05:
                    screenFragment.selectChannel(ScreenFragment.CHANNEL_HIGHLIGHT_05);
                    break;
                case R.id.highlight_06:
                    screenFragment.selectChannel(ScreenFragment.CHANNEL_HIGHLIGHT_06);
                    break;
            }

            setHighlightSelected(view, true);
            selectedHighlight = view;
        }
    };

    /**
     * Produces random link figures rather than measurements, publishing a pair about every 60 ms
     * until cancelled.
     */
    private class SpeedCheckTask extends AsyncTask<Void, Integer, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            while (!isCancelled()) {
                // Seeded again from the clock on every pass.
                Random random = new Random(System.currentTimeMillis());

                // nextInt(499999999) returns 0..499999998, so down falls in
                // 100,000,000..599,999,998 and up in 10,000,000..69,999,998. Neither can overflow,
                // so abs never changes the value.
                int down = Math.abs(random.nextInt(499999999) + 100000000);
                int up = Math.abs(random.nextInt(59999999) + 10000000);

                publishProgress(down, up);
                try {
                    Thread.sleep(60);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // Updates the text only while the screen plays or has sought; the rest of the time the
            // last values stay on screen.
            if (screenFragment.isPlaying() || screenFragment.isSought) {
                // With default-locale grouping, 123456789 becomes "2,123,456,789". The grouped
                // form is already longer than the width, so the zero padding never applies.
                downLinkText.setText(String.format("2,%,09d", values[0]));
                // Similarly, 12345678 becomes "412,345,678".
                upLinkText.setText(String.format("4%,08d", values[1]));
            }
        }
    }


}
