/*
 * Implements ButterKnife's Unbinder for PanelMotionDetectBar: the constructor finds the bar layout
 * and the sensitivity bar by id under source and stores them in the target, and unbind sets both
 * fields back to null.
 */
package com.zalvono.livecam.view;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.zalvono.livecam.R;

public class PanelMotionDetectBar_ViewBinding implements Unbinder {
    private PanelMotionDetectBar target;

    @UiThread
    public PanelMotionDetectBar_ViewBinding(PanelMotionDetectBar target) {
        this(target, target);
    }

    @UiThread
    public PanelMotionDetectBar_ViewBinding(PanelMotionDetectBar target, View source) {
        this.target = target;

        // Type-checked as ConstraintLayout because onMotionDataDetected clones and reapplies its
        // constraints.
        target.mMotionBarLayout = Utils.findRequiredViewAsType(source,
                R.id.motion_bar_layout, "field 'mMotionBarLayout'", ConstraintLayout.class);
        target.mSensBar = Utils.findRequiredView(source, R.id.sens_bar, "field 'mSensBar'");
    }

    @Override
    @CallSuper
    public void unbind() {
        PanelMotionDetectBar target = this.target;
        // Unbinding twice throws, because target is already null after the first call.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mMotionBarLayout = null;
        target.mSensBar = null;
    }
}
