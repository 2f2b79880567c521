/*
 * Base activity that keeps every screen in immersive full screen. It hides the status and
 * navigation bars when the activity is created, and again each time the window regains focus,
 * because the system can clear these flags while focus is elsewhere. Subclasses can also call
 * showDisplayInfo, which collects display metrics into a dialog.
 */
package com.dalvezo;

import android.graphics.Point;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;

public class MyActivity extends AppCompatActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Hides the bars once at startup; onWindowFocusChanged repeats this after focus comes
        // back, for example when a dialog closes.
        hideSystemUI();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (hasFocus) {
            hideSystemUI();
        }
    }

    private void hideSystemUI() {
        // The LAYOUT_* flags lay content out as if the bars were already hidden, so the content
        // does not resize when they appear or disappear. IMMERSIVE_STICKY lets a swipe show the
        // bars briefly without leaving immersive mode.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                | View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    private void showSystemUI() {
        // Keeps the same LAYOUT_* flags, so the bars come back drawn over the content rather than
        // moving it.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE // show system bar
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    protected void showDisplayInfo() {
        Display disp = getWindowManager().getDefaultDisplay();

        Point point = new Point();
        disp.getSize(point);
        // Overwrites the point that getSize just filled, so the dialog shows the real size, system
        // decorations included.
        disp.getRealSize(point);

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        StringBuffer info = new StringBuffer()
                .append("density dpi : "+metrics.densityDpi+"\n\n")
                .append(metrics.toString());

        // Refills the same metrics object after its app-area toString has already been appended,
        // so the message holds both the app-area and the real metrics.
        getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        // The last line reads width x height / status bar pixels, e.g. "1080x2280/63".
        info.append("\n\n"+metrics.toString())
                .append("\n\n\t" + point.x + "x" + point.y + "/" + getStatusBarHeight());

        AlertDialog.Builder builder = new AlertDialog.Builder(MyActivity.this);
        builder.setTitle("Display Info")
                .setMessage(info.toString())
                .setPositiveButton("확인", null);

        AlertDialog alert = builder.create();
        alert.show();
    }

    private int getStatusBarHeight() {
        // Looks up the platform status bar dimension by name. If the name is not found,
        // getIdentifier returns 0 and getDimensionPixelSize throws Resources.NotFoundException.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        return getResources().getDimensionPixelSize(resourceId);
    }

}
