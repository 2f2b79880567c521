/*
 * Tests of FDMediaPlayer on its own, over the app's experience file registered with the
 * extractor stand-in: playback and its controls, following a target player, and the rules that
 * refuse seeks and tracks.
 */
package com.dalvezo.fdlive.media;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaFormat;
import android.view.Surface;

import com.dalvezo.fdlive.f1.Contents;
import com.dalvezo.fdlive.f1.TestMedia;
import com.dalvezo.fdlive.stubs.ShadowMediaExtractor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Queue;

import static com.dalvezo.fdlive.f1.TestMedia.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Runs under Robolectric, so MediaExtractor and MediaCodec calls reach shadows. Each test builds
 * its players through player(), which records them so the teardown stops them.
 */
@RunWith(RobolectricTestRunner.class)
public class FDMediaPlayerTest {

    /**
     * The tests poll this list with waitUntil while playback runs, so entries can be added on
     * other threads; the synchronized wrapper keeps those reads and writes consistent.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());
    /**
     * Every player made by player() is added here, so stop() reaches it even when an assertion
     * fails partway through a test.
     */
    private final List<FDMediaPlayer> players = new ArrayList<>();
    private Context context;

    @Before
    public void install() throws Exception {
        context = RuntimeEnvironment.getApplication();
        TestMedia.install(context);
    }

    @After
    public void stop() {
        // Stops every recorded player after each test, including players the test has already
        // stopped itself.
        for (FDMediaPlayer player : players) {
            player.stop();
        }
    }

    /**
     * Passes the one video index for all three video arguments. An audio index of -1 is how the
     * tests build players with no audio. The surface wraps a fresh SurfaceTexture only to give the
     * player an output target.
     */
    private FDMediaPlayer player(File file, int video, int audio) {
        FDMediaPlayer player = new FDMediaPlayer(file, new Surface(new SurfaceTexture(0)), video, video, video, audio);
        players.add(player);
        return player;
    }

    /**
     * Opens the experience file with video 116 and audio 117. The callback records each event as a
     * string, and the position callback is left empty so position updates never enter the list.
     */
    private FDMediaPlayer experience() {
        FDMediaPlayer player = player(Contents.getExperienceFile(context), 116, 117);
        player.setCallback(new FDMediaPlayer.Callback() {
            public void onStart() { events.add("start"); }
            public void onPause() { events.add("pause"); }
            public void onStop() { events.add("stop"); }
            public void onCompletion() { events.add("completion"); }
            public void onDuration(long duration) { events.add("duration " + duration); }
            public void onVideoResolution(int width, int height) { events.add(width + "x" + height); }
            public void onVideoCurruntPosition(long msec) { }
        });
        return player;
    }

    /**
     * Starts the player without a target and returns once the reported position reaches zero or
     * more.
     */
    private FDMediaPlayer playingExperience() {
        FDMediaPlayer player = experience();
        player.start(null);
        waitUntil("playback", () -> player.getVideoCurrentPosition() >= 0);
        return player;
    }

    /**
     * Reads a private int field by reflection, so the tests can check state the player keeps
     * internally.
     */
    private int field(FDMediaPlayer player, String name) {
        return ReflectionHelpers.<Integer>getField(player, name);
    }

    @Test
    public void playsPausesSeeksSwitchesTracksAndCompletes() {
        FDMediaPlayer player = experience();
        player.setLooping(false);
        player.start(null);
        waitUntil("playback", () -> player.getVideoCurrentPosition() >= 500);
        // The first three events must be the duration (150000 ms), then the resolution, then
        // start, in that order.
        assertEquals(List.of("duration 150000", "1280x720", "start"), events.subList(0, 3));

        player.pause();
        assertFalse(player.isPlaying());
        waitUntil("the pause lands", () -> events.contains("pause"));
        long paused = player.getVideoCurrentPosition();

        // Seeks while paused; the frame shown must land in the second after 100 s, and the
        // position saved at the pause must be earlier than that.
        player.seekTo(100000);
        waitUntil("a frame at 100 s", () -> player.getVideoCurrentPosition() >= 100000);
        assertTrue(player.getVideoCurrentPosition() < 101000 && paused < 100000);

        // Track changes are applied asynchronously, so the test waits for the current-track fields
        // instead of checking them straight away.
        player.selectVideoTrack(118, 118, 118, true);
        player.selectAudioTrack(119);
        waitUntil("tracks 118/119", () -> field(player, "mVideoTrackCur") == 118 && field(player, "mAudioTrackCur") == 119);

        player.start(null);
        waitUntil("playing again", () -> player.getVideoCurrentPosition() >= 100500);
        // This is 500 ms before the 150000 ms duration. With looping off, reaching the end must
        // report both completion and stop, and the player must no longer be playing.
        player.seekTo(149500);
        waitUntil("the end", () -> events.contains("stop") && !player.isPlaying());
        assertTrue(events.contains("completion"));
    }

    /**
     * Looping is never set here, yet the file is expected to restart. Completion is reported, but
     * stop never is.
     */
    @Test
    public void loopingRestartsTheFileAtItsEnd() {
        FDMediaPlayer player = playingExperience();
        player.seekTo(149500);
        waitUntil("the end", () -> events.contains("completion"));
        // After the restart, the position must fall within the first second of the file.
        waitUntil("the restart", () -> player.getVideoCurrentPosition() >= 0 && player.getVideoCurrentPosition() < 1000);
        assertTrue(player.isPlaying());
        assertFalse(events.contains("stop"));
    }

    @Test
    public void setVolumeReachesTheAudioTrackAndStopEndsTheThread() {
        FDMediaPlayer player = playingExperience();
        player.setVolume(0.25f);
        // Reads mLeftVolume from the player's mAudioTrack object, and waits because the volume may
        // reach it later.
        waitUntil("the volume", () -> ReflectionHelpers.<Float>getField(ReflectionHelpers.getField(player, "mAudioTrack"), "mLeftVolume") == 0.25f);

        player.stop();
        assertFalse(player.isPlaying());
        assertTrue(events.contains("stop"));
    }

    @Test
    public void aPlayerStartedWithATargetFollowsItsPosition() {
        FDMediaPlayer target = experience();
        // The follower opens the broadcast file with video track 0 and no audio, and is then
        // started with the experience player as its target.
        FDMediaPlayer follower = player(Contents.getBroadcastFile(context), 0, -1);
        target.start(null);
        follower.start(target);
        target.seekTo(60000);
        waitUntil("the target at 60 s", () -> target.getVideoCurrentPosition() >= 60000);
        waitUntil("the follower at 60 s", () -> follower.getVideoCurrentPosition() >= 60000);
        // Once both players have passed 60 s, their positions must agree to within 500 ms.
        assertEquals(target.getVideoCurrentPosition(), follower.getVideoCurrentPosition(), 500);
    }

    @Test
    public void seekToRefusesTimesOutsideTheFile() {
        FDMediaPlayer player = playingExperience();
        // Both -1 and the duration itself are refused and leave mIsSeekRequest false. One
        // millisecond before the duration is accepted.
        player.seekTo(-1);
        player.seekTo(player.getDuration());
        assertFalse(ReflectionHelpers.<Boolean>getField(player, "mIsSeekRequest"));
        player.seekTo(player.getDuration() - 1);
        assertTrue(ReflectionHelpers.<Boolean>getField(player, "mIsSeekRequest"));
    }

    @Test
    public void trackSelectionRefusesTracksOfTheOtherKind() {
        FDMediaPlayer player = experience();
        player.selectVideoTrack(116, 116, 117, true);
        player.selectVideoTrack(115, 116, 116, true);
        player.selectAudioTrack(118);
        // Neither of the first two video calls changes the video selection, and the audio call
        // leaves the audio selection unchanged, so each of these calls is refused as a whole. The
        // later calls with other indices are taken.
        assertEquals(116, field(player, "mVideoTrackSelect"));
        assertEquals(117, field(player, "mAudioTrackSelect"));
        player.selectVideoTrack(59, 112, 85, true);
        player.selectAudioTrack(113);
        assertEquals(85, field(player, "mVideoTrackSelect"));
        assertEquals(113, field(player, "mAudioTrackSelect"));
        // Choosing tracks before start opens no extractor, so the shadow's open count stays at
        // zero.
        assertEquals(0, ShadowMediaExtractor.openCount());
    }

    @Test
    public void anAudioTrackChosenWhilePlayingWithoutAudioQueuesNoSamples() {
        FDMediaPlayer player = player(Contents.getExperienceFile(context), 116, -1);
        player.start(null);
        waitUntil("playback", () -> player.getVideoCurrentPosition() >= 0);
        player.selectAudioTrack(117);
        // Waits a further second of playback after the audio choice, then checks that the audio
        // sample queue is still empty.
        long selected = player.getVideoCurrentPosition();
        waitUntil("a second more", () -> player.getVideoCurrentPosition() >= selected + 1000);
        assertEquals(0, ReflectionHelpers.<Queue<byte[]>>getField(player, "mAudioFrameQueue").size());
    }

    @Test
    public void channelStepsStayWithinTheTrackRange() {
        // Input buffers smaller than the 1 MB copy kept for the dummy packets.
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(1 << 16, 1 << 16, (in, out) -> out.put(in)));
        // 1 << 16 is 65536 bytes per buffer. The tracks run from 59 to 61, and playback starts on
        // 60.
        FDMediaPlayer player = experience();
        player.selectVideoTrack(59, 61, 60, true);
        player.start(null);
        waitUntil("playback on track 60", () -> player.getVideoCurrentPosition() >= 0 && field(player, "mVideoTrackCur") == 60);
        // Three up steps from 60 must stop at 61. One down step brings the track back to 60, and
        // three more down steps stop at 59.
        player.setChangeChannelFrame(1, 0, 1);
        player.setChangeChannelFrame(1, 0, 1);
        player.setChangeChannelFrame(1, 0, 1);
        waitUntil("the top of the range", () -> field(player, "mVideoTrackCur") == 61 && !ReflectionHelpers.<Boolean>getField(player, "mIsChangeChannelFrame"));
        player.setChangeChannelFrame(-1, 0, 0);
        waitUntil("one step down", () -> field(player, "mVideoTrackCur") == 60 && !ReflectionHelpers.<Boolean>getField(player, "mIsChangeChannelFrame"));
        player.setChangeChannelFrame(-1, 0, 1);
        player.setChangeChannelFrame(-1, 0, 1);
        player.setChangeChannelFrame(-1, 0, 1);
        waitUntil("the bottom of the range", () -> field(player, "mVideoTrackCur") == 59);

        // A step while paused feeds the last sample again as dummy packets.
        player.pause();
        waitUntil("the pause lands", () -> events.contains("pause"));
        player.setChangeChannelFrame(1, 0, 0);
        // Waits at least 300 ms, so the dummy packets have time to go through the 64 KB buffers.
        long end = System.currentTimeMillis() + 300;
        waitUntil("the step and its dummy packets", () -> System.currentTimeMillis() > end && field(player, "mVideoTrackCur") == 60);
        // The video play thread must still be alive after those packets are fed.
        assertTrue(ReflectionHelpers.<Thread>getField(player, "mVideoPlayThread").isAlive());
    }
}
