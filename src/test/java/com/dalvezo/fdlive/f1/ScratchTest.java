package com.dalvezo.fdlive.f1;

import android.graphics.SurfaceTexture;
import android.view.TextureView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class ScratchTest {
    static void available(View v) {
        TextureView t = (TextureView) v;
        t.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 100, 100);
    }

    @Test
    public void main() throws Exception {
        TestMedia.install(RuntimeEnvironment.getApplication());
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = c.get();
        available(a.findViewById(R.id.texture_screen));
        available(a.findViewById(R.id.texture_broadcast));
        available(a.findViewById(R.id.texture_graph));
        available(a.findViewById(R.id.texture_location));
        ScreenFragment f = (ScreenFragment) a.getSupportFragmentManager().findFragmentById(R.id.fragment_screen);
        TestMedia.waitUntil("playing", () -> f.getMediaPlayer() != null && f.getMediaPlayer().getVideoCurrentPosition() > 2500);
        System.out.println(((android.widget.TextView) a.findViewById(R.id.text_time)).getText() + " " + ((android.widget.TextView) a.findViewById(R.id.text_down_link)).getText());
        System.out.println("ts visible " + a.findViewById(R.id.btn_ts).isSelected());
        c.pause().stop().destroy();
    }
}
