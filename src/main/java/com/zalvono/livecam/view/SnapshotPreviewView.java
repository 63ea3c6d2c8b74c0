/*
 * Plays a snapshot thumbnail animation: the view shrinks toward a pivot near its lower left, fades
 * the bitmap in, waits three seconds, slides off to the left and resets. State is shared through
 * mAnimator, mHandler and mIsAnimationRunning. A new call first drops any pending delayed step and
 * resets the view, so it replaces an animation already in progress. At the end of the slide-out
 * the bitmap is recycled, so callers must not use it afterwards.
 */
package com.zalvono.livecam.view;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.zalvono.livecam.R;
import com.zalvono.livecam.utils.SynoUtils;

public class SnapshotPreviewView extends FrameLayout {
    private static final String TAG = SnapshotPreviewView.class.getSimpleName();

    @BindView(R.id.snapshot_image) ImageView mImageView;

    /**
     * True from the start of the shrink until the fade-in ends; the wait and the slide-out run
     * with it already false.
     */
    private boolean mIsAnimationRunning = false;
    private ViewPropertyAnimator mAnimator = null;
    /**
     * Main-looper handler holding only the delayed slide-out step.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    public SnapshotPreviewView(@NonNull Context context) {
        super(context);
    }

    public SnapshotPreviewView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public SnapshotPreviewView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override protected void onFinishInflate() {
        super.onFinishInflate();
        ButterKnife.bind(this);
    }

    public boolean isAnimationRunning() {
        return mIsAnimationRunning;
    }

    public void startSnapshotAnimation(View anchor, Bitmap bitmap, int lowest) {
        // Rejects a null anchor or bitmap, or an empty bitmap, by logging and returning without
        // touching the view.
        if (anchor == null || bitmap == null || bitmap.getWidth() <= 0 || bitmap.getHeight() <= 0) {
            Log.w(TAG, "some parameters is null!");
            return ;
        }
        int bmpWidth = bitmap.getWidth();
        int bmpHeight = bitmap.getHeight();
        int anchorWidth = anchor.getWidth();
        int anchorHeight = anchor.getHeight();
        // When screen and bitmap orientations differ, each axis shrinks to one third, with one
        // axis then corrected.
        int defScale = 3;
        int margin = SynoUtils.getDimension(R.dimen.snapshot_thumb_margin);
        int pivotY = anchor.getHeight();
        float scaleTargetX;
        float scaleTargetY;
        boolean isPortrait = isPortrait();
        boolean isBitmapPortrait = bmpHeight > bmpWidth;

        scaleTargetX = (float) 1 / defScale;
        scaleTargetY = (float) 1 / defScale;

        // Portrait screen, landscape bitmap: scaleY is corrected by the two aspect ratios. E.g. a
        // 1920x1080 bitmap on a 1080x1920 anchor gives 1080*1080/1920/1920/3, about 0.105, while X
        // stays 0.333.
        if (isPortrait && !isBitmapPortrait) {
            scaleTargetY = ((float)bmpHeight * anchorWidth / bmpWidth / anchorHeight / defScale);
        } else if (!isPortrait && isBitmapPortrait) {
            scaleTargetX = ((float)bmpWidth * anchorHeight / bmpHeight / anchorWidth / defScale);
        } else {
            // Orientation of screen and bitmap match: shrink both axes further
            scaleTargetX = 0.23255813f;
            scaleTargetY = 0.23255813f;
        }
        // Raises the pivot by lowest plus lowest scaled; e.g. height 1000, lowest 100, scaleY 0.2
        // gives 1000 - 100 - 20 = 880.
        if (lowest > 0) {
            pivotY = (int) (anchor.getHeight() - lowest - (float)lowest * scaleTargetY);
        }
        // Removes a pending slide-out from an earlier run so it cannot fire during this one.
        mHandler.removeCallbacksAndMessages(null);
        clearSnapshotAnim();
        mAnimator = animate();
        setVisibility(VISIBLE);
        bringToFront();
        // The pivot sits margin in from the left and margin above pivotY, so the view shrinks
        // toward that point.
        setPivotX(margin);
        setPivotY(pivotY - margin);
        mIsAnimationRunning = true;
        mAnimator.scaleX(scaleTargetX).scaleY(scaleTargetY).setDuration(700).withEndAction(() -> {
            mImageView.setImageBitmap(bitmap);
            mImageView.setAlpha(0);
            mImageView.animate().alpha(1).setDuration(300).withEndAction(() -> {
                mIsAnimationRunning = false;
                mHandler.removeCallbacksAndMessages(null);
                // After three seconds, slides the view left by its full width over one second.
                mHandler.postDelayed(() -> {
                    mAnimator.x(-getWidth()).setDuration(1000).withEndAction(() -> {
                        clearSnapshotAnim();
                        bitmap.recycle();
                    }).start();
                }, 3000);
            }).start();
        }).start();
    }

    /**
     * Cancels any running animation, restores scale and position, removes the image and hides the
     * view with GONE.
     */
    private void clearSnapshotAnim() {
        if (mAnimator != null) {
            mAnimator.cancel();
        }
        mIsAnimationRunning = false;
        setScaleX(1.0f);
        setScaleY(1.0f);
        setX(0);
        mImageView.setImageBitmap(null);
        setVisibility(GONE);
    }

    /**
     * Reads the current configuration on each call, so it reflects the orientation at the moment
     * the animation starts.
     */
    private boolean isPortrait() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }
}
