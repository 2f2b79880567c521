/*
 * Tutorial screen, full screen like the others. Its close button finishes it, so the screen that
 * opened it comes back.
 */
package com.dalvezo.fdlive.f1;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import com.dalvezo.MyActivity;

public class TutorialActivity extends MyActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);
    }

    public void onClose(View view) {
        finish();
    }
}
