/*
 * Binds and clears the three CameraStatusBar child views for ButterKnife: the constructor finds
 * each one by id in the source view and writes it into the target's fields, and unbind sets them
 * back to null.
 */
package com.zalvono.livecam.statusbar;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.zalvono.livecam.R;

public class CameraStatusBar_ViewBinding implements Unbinder {

    private CameraStatusBar target;

    @UiThread
    public CameraStatusBar_ViewBinding(CameraStatusBar target) {
        this(target, target);
    }

    @UiThread
    public CameraStatusBar_ViewBinding(CameraStatusBar target, View source) {
        this.target = target;
        // findRequiredView throws when the id is absent, naming the field in its message, so a
        // layout lacking any of the three views fails at bind time.
        target.mDisconnectBar = Utils.findRequiredView(source, R.id.disconnect_bar, "field 'mDisconnectBar'");
        target.mDisconnectBarText = Utils.findRequiredViewAsType(source, R.id.disconnect_bar_text, "field 'mDisconnectBarText'", TextView.class);
        target.mTxtViewMore = Utils.findRequiredView(source, R.id.txt_view_more, "field 'mTxtViewMore'");
    }

    @Override
    @CallSuper
    public void unbind() {
        CameraStatusBar target = this.target;
        // A second unbind call throws, because the first one cleared target.
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;
        target.mDisconnectBar = null;
        target.mDisconnectBarText = null;
        target.mTxtViewMore = null;
    }
}
