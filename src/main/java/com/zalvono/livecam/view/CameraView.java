/*
 * A ConstraintLayout that reports every press and release anywhere in its subtree to one Runnable
 * before normal touch dispatch goes on.
 */
package com.zalvono.livecam.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.constraintlayout.widget.ConstraintLayout;

public class CameraView extends ConstraintLayout {

    Runnable mAutoPowerSavingListener;

    public CameraView(Context context) {
        super(context);
    }

    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CameraView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only down and up fire the listener, so a drag fires it twice rather than on each move
        // event. setAutoPowerSavingListener has to be called before the first touch arrives.
        if (ev.getAction() == MotionEvent.ACTION_DOWN || ev.getAction() == MotionEvent.ACTION_UP) {
            mAutoPowerSavingListener.run();
        }
        // The event is still passed on, so children handle touches as usual.
        return super.dispatchTouchEvent(ev);
    }

    public void setAutoPowerSavingListener(Runnable listener) {
        mAutoPowerSavingListener = listener;
    }
}
