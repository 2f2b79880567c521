/*
 * Tests of the main screen as the app joins it: the screen fragment and the side players play the
 * registered media files once their textures are made available, as the compositor would.
 */
package com.dalvezo.fdlive.f1;

import android.content.Intent;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dalvezo.fdlive.media.FDMediaPlayer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import static com.dalvezo.fdlive.f1.TestMedia.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private ScreenFragment fragment;

    /**
     * Robolectric never makes a texture available, so the test makes each of the four available
     * itself at 1280x720, after setup() has brought the activity to resumed. The players are
     * expected to start only after this step.
     */
    private void start(Intent intent) throws Exception {
        TestMedia.install(RuntimeEnvironment.getApplication());
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        fragment = (ScreenFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_screen);
        for (int id : new int[] {R.id.texture_screen, R.id.texture_broadcast, R.id.texture_graph, R.id.texture_location}) {
            TextureView texture = activity.findViewById(id);
            texture.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 1280, 720);
        }
        // The screen player must both exist and have moved past 0 ms before a test goes on.
        waitUntil("the screen plays", () -> screen() != null && screen().getVideoCurrentPosition() > 0);
    }

    private void start() throws Exception {
        start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
    }

    @After
    public void destroy() {
        // controller stays null in a test that never calls start, such as the early-close test,
        // which tears down its own controller.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    private FDMediaPlayer screen() {
        return fragment.getMediaPlayer();
    }

    private FDMediaPlayer[] allPlayers() {
        // The order is screen, picture-in-picture, graph, location; the controller test relies on
        // index 3 being the location player. The last three are read from fields by name, so
        // renaming those fields breaks these tests.
        return new FDMediaPlayer[] {screen(), ReflectionHelpers.getField(fragment, "pipPlayer"),
                ReflectionHelpers.getField(activity, "graphPlayer"), ReflectionHelpers.getField(activity, "locationPlayer")};
    }

    private void waitForAllPlayersAt(long position) {
        waitUntil("all players at " + position, () -> {
            // A null player throws here rather than being waited for, so this is only called once
            // all four players exist.
            for (FDMediaPlayer player : allPlayers()) {
                if (player.getVideoCurrentPosition() < position) return false;
            }
            return true;
        });
    }

    /**
     * Passes only when the screen player's current video and audio track fields hold the given
     * indices.
     */
    private void waitForTracks(int video, int audio) {
        // The requests must also be marked done, since a new one set before that would be lost.
        waitUntil("tracks " + video + "/" + audio, () -> ReflectionHelpers.<Integer>getField(screen(), "mVideoTrackCur") == video
                && ReflectionHelpers.<Integer>getField(screen(), "mAudioTrackCur") == audio
                && !ReflectionHelpers.<Boolean>getField(screen(), "mIsSelectVideoTrackRequested")
                && !ReflectionHelpers.<Boolean>getField(screen(), "mIsSelectAudioTrackRequested")
                && !ReflectionHelpers.<Boolean>getField(screen(), "mIsChangeChannelFrame"));
    }

    private int indicator() {
        // Robolectric's shadow records which drawable resource the image was made from, so the
        // indicator can be compared directly with R.drawable ids.
        return shadowOf(((ImageView) activity.findViewById(R.id.img_indicator)).getDrawable()).getCreatedFromResId();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    private void touch(int action, float x) {
        long now = SystemClock.uptimeMillis();
        // One pointer at height 100, sent through dispatchTouchEvent so that the touch listener
        // set on the texture receives it.
        activity.findViewById(R.id.texture_screen).dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, 100, 0));
    }

    private void pinch(int action, float spread) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        // Pointer 0 is placed half the spread left of x=300 and pointer 1 half the spread right,
        // both at y=200. For example, a spread of 100 puts them at 250 and 350, 100 apart with
        // their midpoint at 300.
        for (int i = 0; i < 2; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = 300 + (i == 0 ? -spread : spread) / 2;
            coords[i].y = 200;
        }
        long now = SystemClock.uptimeMillis();
        activity.findViewById(R.id.texture_screen).dispatchTouchEvent(
                MotionEvent.obtain(now, now, action, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    private float zoom() {
        Matrix matrix = ((TextureView) activity.findViewById(R.id.texture_screen)).getTransform(null);
        float[] values = new float[9];
        matrix.getValues(values);
        // This is the x scale of the texture's transform, which CustomTextureView sets equally on
        // both axes; 1 means the whole frame.
        return values[Matrix.MSCALE_X];
    }

    private void dragSeekBar(int progress) {
        SeekBar seekBar = activity.findViewById(R.id.seek_bar);
        SeekBar.OnSeekBarChangeListener listener = shadowOf(seekBar).getOnSeekBarChangeListener();
        // The start and stop callbacks are wrapped around setProgress the way a user's drag
        // delivers them, so code that acts when the drag stops sees the new progress.
        listener.onStartTrackingTouch(seekBar);
        seekBar.setProgress(progress);
        listener.onStopTrackingTouch(seekBar);
    }

    @Test
    public void playsWithTheSideVideosFollowingAndClosesAtTheEnd() throws Exception {
        start();
        waitForAllPlayersAt(1500);
        for (FDMediaPlayer player : allPlayers()) {
            // After 1.5 s each player must be within 500 ms of the screen player, so the side
            // videos keep to its clock.
            assertEquals(screen().getVideoCurrentPosition(), player.getVideoCurrentPosition(), 500);
        }
        // The progress is in ms. The time text is compared as a string, so "0:01" and later values
        // pass; this holds while the minutes stay one digit.
        waitUntil("the progress shows", () -> ((SeekBar) activity.findViewById(R.id.seek_bar)).getProgress() >= 1000
                && "0:01".compareTo(((TextView) activity.findViewById(R.id.text_time)).getText().toString()) <= 0);
        // The TestMedia files last 150 s, yet 2:29 is expected, so the shown length never reaches
        // 2:30.
        assertEquals("2:29", ((TextView) activity.findViewById(R.id.text_duration)).getText().toString());

        // Seeking to 1 s before the end makes the end come quickly, and reaching it must finish
        // the activity.
        screen().seekTo(149000);
        waitUntil("the screen closes", () -> activity.isFinishing());
    }

    @Test
    public void channelButtonsSwitchTracksIndicatorAndSelection() throws Exception {
        start();
        assertTrue(activity.findViewById(R.id.btn_front).isSelected());
        // Each row gives the button, the expected video track, the expected audio track and the
        // expected indicator drawable. The two TS buttons pick a video from inside their groups in
        // TestMedia, 85 with audio 113 and 23 with audio 58.
        Object[][] channels = {
                {R.id.btn_back, 114, 115, R.drawable.indicator_driver_view},
                {R.id.btn_left, 118, 119, R.drawable.indicator_driver_view},
                {R.id.btn_right, 120, 121, R.drawable.indicator_driver_view},
                {R.id.btn_front, 116, 117, R.drawable.indicator_driver_view},
                {R.id.btn_omni_01, 122, 123, R.drawable.indicator_camera},
                {R.id.btn_omni_02, 124, 125, R.drawable.indicator_camera},
                {R.id.btn_omni_03, 126, 127, R.drawable.indicator_camera},
                {R.id.btn_omni_04, 128, 129, R.drawable.indicator_camera},
                {R.id.btn_omni_05, 130, 129, R.drawable.indicator_camera},
                {R.id.btn_omni_06, 132, 133, R.drawable.indicator_camera},
                {R.id.btn_omni_07, 134, 135, R.drawable.indicator_camera},
                {R.id.btn_omni_08, 136, 137, R.drawable.indicator_camera},
                {R.id.btn_omni_09, 138, 139, R.drawable.indicator_camera},
                {R.id.btn_omni_10, 140, 141, R.drawable.indicator_camera},
                {R.id.btn_omni_11, 142, 143, R.drawable.indicator_camera},
                {R.id.btn_omni_12, 144, 145, R.drawable.indicator_camera},
                {R.id.btn_ts_01, 85, 113, R.drawable.indicator_camera_ts},
                {R.id.btn_ts_02, 23, 58, R.drawable.indicator_camera_ts},
        };
        // The button clicked before must lose its selection, so only one channel button is
        // selected at a time.
        int previous = R.id.btn_front;
        for (Object[] channel : channels) {
            click((int) channel[0]);
            waitForTracks((int) channel[1], (int) channel[2]);
            assertEquals(channel[3], indicator());
            assertTrue(activity.findViewById((int) channel[0]).isSelected());
            assertFalse(activity.findViewById(previous).isSelected());
            previous = (int) channel[0];
        }
    }

    @Test
    public void tsPromptBlinksWithTs01AndTappingItSwitchesToIt() throws Exception {
        start();
        ImageView tsButton = activity.findViewById(R.id.btn_ts);
        // The TS button turns selected when the prompt is offered; with these files that happens
        // after more than 2 s of play.
        waitUntil("TS 01 is offered", tsButton::isSelected);
        assertTrue(screen().getVideoCurrentPosition() > 2000);
        assertEquals(R.drawable.btn_ts_01, shadowOf(tsButton.getDrawable()).getCreatedFromResId());
        // A running animation on the button is the blink.
        assertNotNull(tsButton.getAnimation());

        tsButton.performClick();
        // Tapping the prompt accepts it: the prompt is cleared and TS 01 becomes the selected
        // channel.
        assertFalse(tsButton.isSelected());
        assertTrue(activity.findViewById(R.id.btn_ts_01).isSelected());
        waitForTracks(85, 113);
    }

    @Test
    public void tsPromptOffersTs02Past7500() throws Exception {
        start();
        // 8000 ms is past the 7500 ms mark where the offer changes from TS 01 to TS 02.
        screen().seekTo(8000);
        ImageView tsButton = activity.findViewById(R.id.btn_ts);
        waitUntil("TS 02 is offered", tsButton::isSelected);
        assertEquals(R.drawable.btn_ts_02, shadowOf(tsButton.getDrawable()).getCreatedFromResId());
        tsButton.performClick();
        assertTrue(activity.findViewById(R.id.btn_ts_02).isSelected());
    }

    @Test
    public void highlightPlaysItsClipPausesAtItsEndAndRestartsFromItsStart() throws Exception {
        start();
        View panel = activity.findViewById(R.id.view_highlights);
        click(R.id.btn_highlights);
        assertEquals(View.VISIBLE, panel.getVisibility());
        // A second tap closes the panel without finishing the screen, unlike the tap at the end of
        // this test, which comes after a highlight has played.
        click(R.id.btn_highlights);
        assertEquals(View.INVISIBLE, panel.getVisibility());
        assertFalse(activity.isFinishing());

        click(R.id.btn_highlights);
        click(R.id.highlight_03);
        // Highlight mode hides the picture-in-picture, removes the TS prompt and shows the
        // highlight indicator.
        assertEquals(ScreenFragment.PLAYER_MODE_HIGHLIGHT, fragment.getPlayerMode());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.layout_pip).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.btn_ts).getVisibility());
        assertEquals(R.drawable.indicator_highlight, indicator());
        View item = activity.findViewById(R.id.highlight_03);
        assertTrue(item.findViewById(R.id.img_highlights).isSelected());
        assertEquals(View.VISIBLE, item.findViewById(R.id.thumbnail_line).getVisibility());
        waitForTracks(130, 129);
        // The third highlight's clip starts at 40 s of the file on tracks 130/129, and the shown
        // length of 0:07 is the clip's, not the file's.
        waitUntil("the clip plays from 40 s", () -> screen().getVideoCurrentPosition() >= 40000);
        assertEquals("0:07", ((TextView) activity.findViewById(R.id.text_duration)).getText().toString());

        // The open panel leaves the controller uncovered, and the last item can be scrolled to.
        touch(MotionEvent.ACTION_DOWN, 100);
        // A tap shows the controller, so the test can check that the open panel and the controller
        // do not overlap on screen.
        touch(MotionEvent.ACTION_UP, 110);
        Rect panelRect = new Rect();
        Rect controlRect = new Rect();
        assertTrue(panel.getGlobalVisibleRect(panelRect));
        assertTrue(activity.findViewById(R.id.layout_control).getGlobalVisibleRect(controlRect));
        assertFalse(Rect.intersects(panelRect, controlRect));
        // The panel's parent is scrolled by the panel's full width. The sixth item must then be
        // fully in view, since a partly shown item has a visible width smaller than its own width.
        View last = activity.findViewById(R.id.highlight_06);
        ((View) panel.getParent()).scrollTo(panel.getWidth(), 0);
        Rect lastRect = new Rect();
        assertTrue(last.getGlobalVisibleRect(lastRect) && lastRect.width() == last.getWidth());

        // The seek bar is in clip time: 6.5 s of the clip is 46.5 s of the file.
        dragSeekBar(6500);
        waitUntil("the seek lands", () -> screen().getVideoCurrentPosition() >= 46500);
        View pause = activity.findViewById(R.id.btn_pause);
        // From 46.5 s the clip ends about half a second later. At its end the player must stop by
        // itself and the pause button must be selected, rather than playing on through the file.
        waitUntil("the clip pauses at its end", () -> pause.isSelected() && !screen().isPlaying());
        assertTrue(screen().getVideoCurrentPosition() >= 47000);

        waitUntil("the pause lands", () -> ReflectionHelpers.<Integer>getField(fragment, "playerState") != 3);
        // Pressing play after the clip has ended must restart at the clip's start, 40 s. The upper
        // bound of 46 s rules out simply resuming near the clip's end at 47 s.
        pause.performClick();
        waitUntil("the clip restarts from its start", () -> screen().isPlaying()
                && screen().getVideoCurrentPosition() >= 40000 && screen().getVideoCurrentPosition() < 46000);

        click(R.id.btn_highlights);
        // Closing the panel after a highlight has played finishes this screen and starts a new
        // main screen in mode 0.
        assertTrue(activity.isFinishing());
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        assertEquals(0, restart.getIntExtra(IntroActivity.EXTRA_MODE, -1));
    }

    @Test
    public void horizontalSwipeStepsTheTimeSliceCamera() throws Exception {
        start();
        // The swipe is tested in a TS channel, so TS 01 is chosen first.
        click(R.id.btn_ts_01);
        waitForTracks(85, 113);
        touch(MotionEvent.ACTION_DOWN, 100);
        touch(MotionEvent.ACTION_MOVE, 160);
        touch(MotionEvent.ACTION_UP, 160);
        // A 60 px drag to the right moves from video 85 to 86, and the 120 px drag to the left
        // that follows goes to 84. Both drags step one track while the audio stays on 113.
        waitForTracks(86, 113);
        touch(MotionEvent.ACTION_DOWN, 300);
        touch(MotionEvent.ACTION_MOVE, 180);
        touch(MotionEvent.ACTION_UP, 180);
        waitForTracks(84, 113);
        // Swipes must leave the controller hidden, whereas a tap shows it.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.layout_control).getVisibility());
    }

    @Test
    public void pinchZoomsNeverBelowTheWholeFrameAndAChannelChangeResetsIt() throws Exception {
        start();
        // The second finger's down event, with pointer index 1 in the action's upper bits.
        // CustomTextureView records its starting spread and scale only on this action.
        int secondDown = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        pinch(secondDown, 100);
        pinch(MotionEvent.ACTION_MOVE, 200);
        // Each move is measured against the spread of 100 taken at the second finger's down: 200
        // gives 1×200/100 = 2, 50 gives 0.5 and is held at 1, and 300 gives 3 rather than a value
        // built on the previous move.
        assertEquals(2f, zoom(), 0.001f);
        pinch(MotionEvent.ACTION_MOVE, 50);
        assertEquals(1f, zoom(), 0.001f);
        pinch(MotionEvent.ACTION_MOVE, 300);
        assertEquals(3f, zoom(), 0.001f);

        // Changing channel must set the zoom back to 1.
        click(R.id.btn_back);
        assertEquals(1f, zoom(), 0.001f);
    }

    @Test
    public void controllerShowsOnATapPausesResumesAndSeeksAllPlayers() throws Exception {
        start();
        View controls = activity.findViewById(R.id.layout_control);
        assertEquals(View.INVISIBLE, controls.getVisibility());
        touch(MotionEvent.ACTION_DOWN, 100);
        touch(MotionEvent.ACTION_UP, 110);
        // A tap, down and up 10 px apart, shows the controls. They hide after exactly 3000 ms on
        // the main looper's clock.
        assertEquals(View.VISIBLE, controls.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2999));
        assertEquals(View.VISIBLE, controls.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(View.INVISIBLE, controls.getVisibility());

        // The test waits for this playerState and for the location player to exist, so all four
        // players are running when pause is pressed.
        waitUntil("all players start", () -> ReflectionHelpers.<Integer>getField(fragment, "playerState") == 2
                && allPlayers()[3] != null);
        View pause = activity.findViewById(R.id.btn_pause);
        pause.performClick();
        assertTrue(pause.isSelected());
        for (FDMediaPlayer player : allPlayers()) {
            // The pause reaches all four players at once: none of them is still playing right
            // after the click.
            assertFalse(player.isPlaying());
        }
        waitUntil("the pause lands", () -> ReflectionHelpers.<Integer>getField(fragment, "playerState") != 3);
        pause.performClick();
        assertFalse(pause.isSelected());
        for (FDMediaPlayer player : allPlayers()) {
            assertTrue(player.isPlaying());
        }

        // In normal mode, 60000 on the seek bar is 60 s of the file, and every player must follow
        // the seek, not only the screen player.
        dragSeekBar(60000);
        waitForAllPlayersAt(60000);
    }

    @Test
    public void linkFiguresUpdateWhilePlaying() throws Exception {
        start();
        TextView downLink = activity.findViewById(R.id.text_down_link);
        TextView upLink = activity.findViewById(R.id.text_up_link);
        waitUntil("link figures show", () -> downLink.length() > 0);
        String first = downLink.getText().toString();
        // The down-link text is a comma-grouped number from 2,000,000,000 to 2,999,999,999, and
        // the up-link one runs from 400,000,000 to 499,999,999. The down-link figure must change
        // while the video plays.
        assertTrue(first, first.matches("2,\\d{3},\\d{3},\\d{3}"));
        assertTrue(upLink.getText().toString().matches("4\\d{2},\\d{3},\\d{3}"));
        waitUntil("link figures change", () -> !downLink.getText().toString().equals(first));
    }

    @Test
    public void tutorialButtonOpensTheTutorialInPlaceOfTheScreen() throws Exception {
        start();
        click(R.id.btn_tutorial);
        // From a playing screen the tutorial takes this screen's place: it is started and this
        // activity finishes.
        assertEquals(TutorialActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void modeOneOpensTheTutorialOnTopAndClosingItReturns() throws Exception {
        // Mode 1 opens the tutorial on top at once and keeps this screen running underneath, so
        // closing the tutorial returns to it.
        start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra(IntroActivity.EXTRA_MODE, 1));
        Intent tutorial = shadowOf(activity).getNextStartedActivity();
        assertEquals(TutorialActivity.class.getName(), tutorial.getComponent().getClassName());
        assertFalse(activity.isFinishing());

        TutorialActivity screen = Robolectric.buildActivity(TutorialActivity.class, tutorial).setup().get();
        screen.findViewById(R.id.btn_close).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void closingTheScreenBeforeItsTexturesAreAvailableStopsNoPlayer() {
        ActivityController<MainActivity> early = Robolectric.buildActivity(MainActivity.class).setup();
        // No texture is made available here, so no player starts, and teardown must still reach
        // the destroyed state.
        early.pause().stop().destroy();
        assertTrue(early.get().isDestroyed());
    }

    @Test
    public void goIntroClosesTheScreen() throws Exception {
        start();
        // The intro button only finishes this screen, which returns to the intro that started it
        // for a result.
        click(R.id.btn_intro);
        assertTrue(activity.isFinishing());
    }
}
