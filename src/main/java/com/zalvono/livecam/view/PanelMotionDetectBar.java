/*
 * Draws a motion level bar and a threshold marker from percentages: one moves a guideline inside
 * the inner bar layout, the other changes the vertical bias of the threshold ruler in this layout,
 * and the bar's background shows whether motion was detected. Both updates are posted to the
 * view's message queue, so the constraint changes run on the UI thread whichever thread calls
 * them.
 */
package com.zalvono.livecam.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.zalvono.livecam.R;
import com.zalvono.livecam.utils.SynoUtils;

public class PanelMotionDetectBar extends ConstraintLayout {

    @BindView(R.id.sens_bar) View mSensBar;
    @BindView(R.id.motion_bar_layout) ConstraintLayout mMotionBarLayout;

    public PanelMotionDetectBar(Context context) {
        super(context);
    }

    public PanelMotionDetectBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PanelMotionDetectBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override protected void onFinishInflate() {
        super.onFinishInflate();
        ButterKnife.bind(this);
    }

    public void onMotionDataDetected(boolean isDetected, int percent) {
        // Percent counts up from the bottom while the guideline percent counts down from the top:
        // 30 gives posY 0.3 and a guideline at 0.7. Values outside 0 to 100 are passed on as they
        // are.
        float posY = percent / 100f;
        mMotionBarLayout.post(() -> {
            ConstraintSet set = new ConstraintSet();
            set.clone(mMotionBarLayout);
            set.setGuidelinePercent(R.id.sens_top, 1 - posY);
            set.applyTo(mMotionBarLayout);
            // Detected uses a drawable resource; undetected uses a plain color.
            if (isDetected)
                mSensBar.setBackground(SynoUtils.getDrawable(R.drawable.color_motion_detected));
            else
                mSensBar.setBackgroundColor(SynoUtils.getColor(R.color.motion_bar_undetected));
        });
    }

    public void onThreshChanged(int percent) {
        // Same bottom-based mapping: 80 gives a vertical bias of 0.2, which puts the ruler near
        // the top.
        float posY = percent / 100f;
        post(() -> {
            ConstraintSet set = new ConstraintSet();
            set.clone(this);
            set.setVerticalBias(R.id.thresh_ruler, 1 - posY);
            set.applyTo(this);
        });
    }
}
