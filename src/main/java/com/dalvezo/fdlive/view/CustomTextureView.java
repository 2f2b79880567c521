/*
 * TextureView of the main video with pinch zoom. ScreenFragment hands it its touch events: the
 * spread of the first two pointers against their spread when the second finger went down gives
 * the zoom, applied about their midpoint and never below the whole frame.
 */
package com.dalvezo.fdlive.view;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;

public class CustomTextureView extends TextureView {

    private float scaleFactor = 1.0f;
    private float startScaleFactor = 1.0f;
    private float startSpread = 0;

    public CustomTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean onTouch(View view, MotionEvent event) {
        if (event.getPointerCount() < 2) {
            return true;
        }
        float spread = (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
        if (MotionEvent.ACTION_POINTER_DOWN == event.getActionMasked()) {
            startSpread = spread;
            startScaleFactor = scaleFactor;
        } else if (MotionEvent.ACTION_MOVE == event.getActionMasked() && startSpread > 0) {
            scaleFactor = Math.max(1.0f, startScaleFactor * spread / startSpread);
            applyScale((event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2);
        }
        return true;
    }

    public void setScaleFactor(float scaleFactor) {
        this.scaleFactor = scaleFactor;
        applyScale(getWidth() / 2f, getHeight() / 2f);
    }

    private void applyScale(float pivotX, float pivotY) {
        Matrix matrix = new Matrix();
        matrix.setScale(scaleFactor, scaleFactor, pivotX, pivotY);
        setTransform(matrix);
    }
}
