package com.dalvezo.fdlive.media;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.view.Surface;

import org.robolectric.RuntimeEnvironment;

import com.dalvezo.fdlive.f1.Contents;
import com.dalvezo.fdlive.f1.TestMedia;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class FDMediaPlayerTest {

    @Test
    public void plays() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        TestMedia.install(context);
        List<String> events = new ArrayList<>();
        FDMediaPlayer player = new FDMediaPlayer(Contents.getExperienceFile(context), new Surface(new SurfaceTexture(0)), 116, 116, 116, 117);
        player.setLooping(false);
        player.setCallback(new FDMediaPlayer.Callback() {
            public void onStart() { events.add("start"); }
            public void onPause() { events.add("pause"); }
            public void onStop() { events.add("stop"); }
            public void onCompletion() { events.add("completion"); }
            public void onDuration(long d) { events.add("duration " + d); }
            public void onVideoResolution(int w, int h) { }
            public void onVideoCurruntPosition(long p) { }
        });
        player.start(null);
        TestMedia.waitUntil("position", () -> player.getVideoCurrentPosition() > 500);
        System.out.println(events + " " + player.getVideoCurrentPosition());
        player.seekTo(148000);
        TestMedia.waitUntil("completion", () -> events.contains("completion"));
        System.out.println(events + " " + player.getVideoCurrentPosition());
        player.stop();
    }
}
