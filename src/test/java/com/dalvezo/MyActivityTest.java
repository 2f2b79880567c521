/*
 * Tests of MyActivity through the intro screen: immersive full screen, kept when focus returns,
 * and the display information dialog.
 */
package com.dalvezo;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.dalvezo.fdlive.f1.IntroActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MyActivityTest {

    /**
     * The three flags are compared through this mask, so other visibility bits that the system or
     * the activity sets do not affect the assertions.
     */
    private static final int IMMERSIVE = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

    /**
     * JUnit makes a new instance for each test method, so each test gets its own intro screen
     * taken through create, start and resume by setup().
     */
    private final IntroActivity activity = Robolectric.buildActivity(IntroActivity.class).setup().get();

    @Test
    public void keepsTheScreenInImmersiveFullScreen() {
        View decor = activity.getWindow().getDecorView();
        assertEquals(IMMERSIVE, decor.getSystemUiVisibility() & IMMERSIVE);

        decor.setSystemUiVisibility(0);
        // Losing focus must leave the cleared flags alone, so only regaining focus, the true call
        // below, is expected to bring all three back.
        activity.onWindowFocusChanged(false);
        assertEquals(0, decor.getSystemUiVisibility() & IMMERSIVE);
        activity.onWindowFocusChanged(true);
        assertEquals(IMMERSIVE, decor.getSystemUiVisibility() & IMMERSIVE);
    }

    @Test
    public void showDisplayInfoShowsTheDisplayMetrics() {
        activity.showDisplayInfo();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The text is read from the standard android.R.id.message view, so the dialog is expected
        // to carry its text as a plain message.
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        assertTrue(message, message.startsWith("density dpi : "));
        // (?s) lets .* run across line breaks, so only the very end must be a tab and three whole
        // numbers written as AxB/C.
        assertTrue(message, message.matches("(?s).*\\t\\d+x\\d+/\\d+$"));
    }
}
