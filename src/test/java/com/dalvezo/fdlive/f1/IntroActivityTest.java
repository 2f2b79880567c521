/*
 * Tests of the intro screen, started from the manifest's launcher entry: the thumbnail, play, the
 * start button and the tutorial button, and the thumbnail's return when a child screen closes.
 */
package com.dalvezo.fdlive.f1;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.VideoView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowVideoView;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class IntroActivityTest {

    /**
     * The activity started from the launcher entry, built again before each test.
     */
    private IntroActivity intro;

    @Before
    public void launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The media files are registered before setup() creates the activity, since the
        // thumbnail's video is already set by the time setup() returns.
        TestMedia.install(context);
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The class comes from the manifest's launcher intent rather than being named here, so the
        // test fails if the launcher entry stops pointing at the intro screen; the cast on the
        // next line turns that into a ClassCastException.
        Class<? extends Activity> type = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        intro = (IntroActivity) Robolectric.buildActivity(type, launcher).setup().get();
    }

    private ShadowVideoView video(int id) {
        return shadowOf((VideoView) intro.findViewById(id));
    }

    private void assertThumbnailShownAndPlaying() {
        assertEquals(View.VISIBLE, intro.findViewById(R.id.layout_thumbnail).getVisibility());
        assertEquals(View.VISIBLE, intro.findViewById(R.id.video_thumbnail).getVisibility());
        // ShadowVideoView keeps the last start, stop or pause call as its state, so START means
        // start() was the most recent call on the thumbnail.
        assertEquals(ShadowVideoView.START, video(R.id.video_thumbnail).getCurrentVideoState());
    }

    @Test
    public void launcherStartsTheMutedLoopingThumbnail() {
        ShadowVideoView thumbnail = video(R.id.video_thumbnail);
        assertEquals(Uri.fromFile(Contents.getIntroFile(intro)).toString(), thumbnail.getVideoURIString());

        MediaPlayer player = new MediaPlayer();
        // The shadow view never prepares a player, so a new one is handed to the prepared listener
        // by hand. Looping and zero volume on both channels show that the listener set them on
        // whatever player it receives.
        thumbnail.getOnPreparedListener().onPrepared(player);
        assertTrue(player.isLooping());
        assertEquals(0f, shadowOf(player).getLeftVolume(), 0f);
        assertEquals(0f, shadowOf(player).getRightVolume(), 0f);
        assertEquals(ShadowVideoView.START, thumbnail.getCurrentVideoState());
    }

    @Test
    public void playShowsTheIntroAndItsEndOpensTheMainScreen() {
        intro.findViewById(R.id.btn_play).performClick();
        assertEquals(ShadowVideoView.STOP, video(R.id.video_thumbnail).getCurrentVideoState());
        assertEquals(ShadowVideoView.START, video(R.id.video_intro).getCurrentVideoState());

        // idleFor moves the main looper's clock forward. The thumbnail layer is still visible at
        // 499 ms and gone at 500 ms, so the hide runs exactly 500 ms after play.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(499));
        assertEquals(View.VISIBLE, intro.findViewById(R.id.layout_thumbnail).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(View.GONE, intro.findViewById(R.id.layout_thumbnail).getVisibility());
        assertEquals(View.GONE, intro.findViewById(R.id.video_thumbnail).getVisibility());

        // Completion is fired by hand with a null player, because the shadow view never reaches
        // the end; the listener must therefore not use its argument.
        video(R.id.video_intro).getOnCompletionListener().onCompletion(null);
        ShadowActivity.IntentForResult main = shadowOf(intro).getNextStartedActivityForResult();
        assertEquals(MainActivity.class.getName(), main.intent.getComponent().getClassName());
        // The default of -1 tells a missing extra apart from mode 0.
        assertEquals(0, main.intent.getIntExtra(IntroActivity.EXTRA_MODE, -1));

        // The thumbnail must come back whatever the result code: RESULT_CANCELED here and
        // RESULT_OK in the start test.
        shadowOf(intro).receiveResult(main.intent, Activity.RESULT_CANCELED, null);
        assertThumbnailShownAndPlaying();
    }

    @Test
    public void startStopsBothVideosAndTheThumbnailReturnsWithTheIntro() {
        // Unlike play, start skips the intro video: both videos are stopped and the main screen is
        // opened at once.
        intro.findViewById(R.id.btn_start).performClick();
        assertEquals(ShadowVideoView.STOP, video(R.id.video_thumbnail).getCurrentVideoState());
        assertEquals(ShadowVideoView.STOP, video(R.id.video_intro).getCurrentVideoState());

        ShadowActivity.IntentForResult main = shadowOf(intro).getNextStartedActivityForResult();
        assertEquals(MainActivity.class.getName(), main.intent.getComponent().getClassName());

        shadowOf(intro).receiveResult(main.intent, Activity.RESULT_OK, null);
        assertThumbnailShownAndPlaying();
    }

    @Test
    public void tutorialOpensAndClosingItBringsTheIntroBack() {
        intro.findViewById(R.id.btn_tutorial).performClick();
        ShadowActivity.IntentForResult tutorial = shadowOf(intro).getNextStartedActivityForResult();
        assertEquals(TutorialActivity.class.getName(), tutorial.intent.getComponent().getClassName());

        // The tutorial is built from the same intent the intro sent, so any extras in that intent
        // reach it.
        TutorialActivity screen = Robolectric.buildActivity(TutorialActivity.class, tutorial.intent).setup().get();
        screen.findViewById(R.id.btn_close).performClick();
        assertTrue(screen.isFinishing());

        // Robolectric does not deliver a result when finish() is called, so the return is
        // simulated. RESULT_CANCELED is the code Android gives for a screen that finishes without
        // calling setResult.
        shadowOf(intro).receiveResult(tutorial.intent, Activity.RESULT_CANCELED, null);
        assertThumbnailShownAndPlaying();
    }
}
