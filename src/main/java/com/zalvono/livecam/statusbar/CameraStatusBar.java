/*
 * Shows a disconnect bar at the bottom of a camera view. The bar opens and closes by animating its
 * layout height rather than by toggling visibility. Each intermediate height goes to an optional
 * BarHeightMonitor so another view can follow it. The child views are bound by ButterKnife in
 * onFinishInflate, so the setters below need inflation to have finished first. showDisconnectBar
 * and hideDisconnectBar share one animation helper, and the bar's current layout height is the
 * only state telling them whether it is open.
 */
package com.zalvono.livecam.statusbar;

import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.zalvono.livecam.R;
import com.zalvono.livecam.utils.SynoUtils;

public class CameraStatusBar extends FrameLayout {

    private static int ANIMATION_DURATION_MS = 200;
    /**
     * Full open height in pixels, read once when the class is loaded and shared by every instance.
     */
    private static int DISCONNECT_BAR_HEIGHT = SynoUtils.getDimension(R.dimen.camera_status_bar_height);

    private BarHeightMonitor mHeightMonitor;

    @BindView(R.id.disconnect_bar) protected View mDisconnectBar;
    @BindView(R.id.disconnect_bar_text) protected TextView mDisconnectBarText;
    @BindView(R.id.txt_view_more) protected View mTxtViewMore;

    public CameraStatusBar(@NonNull Context context) {
        super(context);
    }

    public CameraStatusBar(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public CameraStatusBar(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Fills the @BindView fields; until this runs they are null and each public setter would
        // throw.
        ButterKnife.bind(this);
    }

    public void setText(int strId) {
        mDisconnectBarText.setText(strId);
    }

    public void setBarHeightMonitor(BarHeightMonitor monitor) {
        mHeightMonitor = monitor;
        // Reports the bar's current height right away so a newly attached monitor starts in sync,
        // e.g. 0 while the bar is closed.
        notifyMonitor(mDisconnectBar.getLayoutParams().height);
    }

    public void setViewMoreClickListener(OnClickListener listener) {
        mTxtViewMore.setOnClickListener(listener);
    }

    public void showDisconnectBar() {
        setBottomBarVisibility(mDisconnectBar, DISCONNECT_BAR_HEIGHT, View.VISIBLE);
    }

    public void hideDisconnectBar() {
        setBottomBarVisibility(mDisconnectBar, DISCONNECT_BAR_HEIGHT, View.GONE);
    }

    private void setBottomBarVisibility(final View bottomBar, int bottomBarHeight, int visibility) {
        // Showing animates from 0 to full height and hiding from full height to 0; the visibility
        // argument only picks the direction and is never applied to the view itself.
        int fromHeight = (visibility == View.VISIBLE ? 0 : bottomBarHeight);
        int toHeight = (visibility == View.VISIBLE ? bottomBarHeight : 0);
        // The bar is already at the target height, e.g. hiding a bar whose height is 0, so no
        // animation starts and the monitor gets no call.
        if (bottomBar.getLayoutParams().height == toHeight) {
            return;
        }

        ValueAnimator heightAnimator = ValueAnimator.ofInt(fromHeight, toHeight).setDuration(ANIMATION_DURATION_MS);
        heightAnimator.addUpdateListener(animation -> {
            // Each frame writes the animated value into the layout params and requests a layout,
            // then reports that same value, so the monitor sees every step through to the end
            // value.
            bottomBar.getLayoutParams().height = (int) animation.getAnimatedValue();
            bottomBar.requestLayout();
            notifyMonitor(bottomBar.getLayoutParams().height);
        });

        AnimatorSet animator = new AnimatorSet();
        animator.play(heightAnimator);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.start();
    }

    /**
     * With no monitor set, height changes are dropped silently.
     */
    private void notifyMonitor(int height) {
        if (mHeightMonitor != null) {
            mHeightMonitor.onStatusBarHeightChanged(height);
        }
    }

    /**
     * Receives the disconnect bar's height in pixels each time it changes.
     */
    public interface BarHeightMonitor {
        void onStatusBarHeightChanged(int height);
    }
}
