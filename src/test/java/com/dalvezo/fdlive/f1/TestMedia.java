/*
 * Test helper: registers the app's media files with the extractor stand-in of stubs/, each present
 * on disk in the app's files folder where Contents finds it, and waits on the players' threads
 * while the main looper runs what they post.
 */
package com.dalvezo.fdlive.f1;

import android.content.Context;
import android.media.MediaFormat;
import android.os.Looper;

import com.dalvezo.fdlive.stubs.ShadowMediaExtractor;
import com.dalvezo.fdlive.stubs.ShadowMediaExtractor.Track;

import java.io.File;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TestMedia {

    /** Every file lasts 150 s in samples of 100 ms. */
    public static final long SAMPLE_US = 100_000;
    public static final int SAMPLES = 1500;

    public static void install(Context context) throws IOException {
        ShadowMediaExtractor.addDecoders();
        // Experience tracks: video 0-57 and audio 58 (TS 02), video 59-112 and audio 113 (TS 01),
        // then video and audio pairs 114/115 to 144/145.
        Track[] experience = new Track[146];
        for (int i = 0; i < experience.length; i++) {
            boolean audio = i == 58 || i == 113 || (i > 113 && i % 2 == 1);
            experience[i] = audio ? audio() : video();
        }
        add(context, Contents.experienceFile, experience);
        add(context, Contents.broadcastFile, video());
        add(context, Contents.introFile, video(), audio());
        add(context, context.getString(R.string.graph_file_name), video());
        add(context, context.getString(R.string.location_file_name), video());
    }

    private static void add(Context context, String name, Track... tracks) throws IOException {
        File file = new File(context.getExternalFilesDir(null), name);
        file.createNewFile();
        ShadowMediaExtractor.addFile(file.getPath(), tracks);
    }

    private static Track video() {
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1280, 720);
        format.setLong(MediaFormat.KEY_DURATION, SAMPLE_US * SAMPLES);
        return new Track(format, SAMPLE_US, SAMPLES, 256, 1);
    }

    private static Track audio() {
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 2);
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 4096);
        format.setLong(MediaFormat.KEY_DURATION, SAMPLE_US * SAMPLES);
        return new Track(format, SAMPLE_US, SAMPLES, 64, 1);
    }

    /** Runs the main looper until the condition holds, failing after 10 s. */
    public static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting: " + what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
