/*
 * Intro screen that plays the same intro video in two VideoViews. One is a muted, looping
 * thumbnail shown behind the buttons. The other is the full intro, started on demand; it hides the
 * thumbnail and opens MainActivity when it finishes. The buttons stop both videos and open the
 * tutorial or the main screen for a result. When that screen returns, the thumbnail is shown and
 * restarted.
 */
package com.dalvezo.fdlive.f1;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.VideoView;

import com.dalvezo.MyActivity;

public class IntroActivity extends MyActivity {

    /**
     * Intent extra key read by MainActivity; the value 1 makes it open the tutorial on top of
     * itself.
     */
    public static final String EXTRA_MODE = "extra-mode";

    /**
     * Request code shared by both child screens; onActivityResult checks only this code, not the
     * result code.
     */
    private static final int REQUEST_CODE = 1003;

    private VideoView introVideo;
    private VideoView thumbnailVideo;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro);

        introVideo = findViewById(R.id.video_intro);
        introVideo.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                startMainActivity(0);
            }
        });
        // Playback does not start here; the completion listener opens the main screen once the
        // full intro ends.
        introVideo.setVideoURI(Uri.fromFile(Contents.getIntroFile(this)));

        thumbnailVideo = findViewById(R.id.video_thumbnail);
        thumbnailVideo.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // The thumbnail is muted and looped, and it starts only after setVideoURI has
                // finished preparing the video asynchronously.
                mp.setVolume(0, 0);
                mp.setLooping(true);

                thumbnailVideo.start();
            }
        });
        thumbnailVideo.requestFocus();
        thumbnailVideo.setVideoURI(Uri.fromFile(Contents.getIntroFile(this)));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Any result, including backing out of the child screen, brings the thumbnail back.
        if (REQUEST_CODE == requestCode) {
            showThumbnail();

            thumbnailVideo.start();
            thumbnailVideo.requestFocus();
        }
    }

    public void onClick(View view) {
        // The tutorial button gives mode 1; every other button gives 0.
        int mode = 0;
        if (R.id.btn_tutorial == view.getId()) {
            mode = 1;
        }

        // Both videos are stopped and rewound before leaving, so neither keeps decoding or playing
        // sound behind the next screen.
        thumbnailVideo.stopPlayback();
        thumbnailVideo.seekTo(0);
        introVideo.stopPlayback();
        introVideo.seekTo(0);
        if (R.id.btn_tutorial == view.getId()) {
            startTutorialActivity();
        } else {
            startMainActivity(mode);
        }
    }

    /**
     * Switches from the thumbnail to the full intro, played from the start.
     */
    public void onPlay(View view) {
        thumbnailVideo.stopPlayback();
        introVideo.seekTo(0);
        introVideo.start();

        // The thumbnail layer stays visible for 500 ms after the intro starts, covering the intro
        // view while it begins rendering.
        introVideo.postDelayed(new Runnable() {
            @Override
            public void run() {
                hideThumbnail();
            }
        }, 500);
    }

    private void startMainActivity(int mode) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra(EXTRA_MODE, mode);
        startActivityForResult(intent, REQUEST_CODE);

        // Called right after starting the activity, so this switch has no enter animation and this
        // screen fades out.
        overridePendingTransition(0, R.anim.fade_out);
    }

    private void startTutorialActivity() {
        Intent intent = new Intent(this, TutorialActivity.class);
        startActivityForResult(intent, REQUEST_CODE);

        overridePendingTransition(0, R.anim.fade_out);
    }

    /**
     * The container and the video view are both toggled; hideThumbnail uses GONE so neither takes
     * up layout space.
     */
    private void showThumbnail() {
        findViewById(R.id.layout_thumbnail).setVisibility(View.VISIBLE);
        thumbnailVideo.setVisibility(View.VISIBLE);
    }

    private void hideThumbnail() {
        findViewById(R.id.layout_thumbnail).setVisibility(View.GONE);
        thumbnailVideo.setVisibility(View.GONE);
    }
}
