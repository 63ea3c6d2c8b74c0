/*
 * Implements ButterKnife's Unbinder for PanelCameraReadyToStart: the constructor looks up each
 * bound child by id under source and assigns it to the target's field, and unbind sets those
 * fields back to null. A required view missing from source makes the lookup fail with the field
 * name in its message.
 */
package com.zalvono.livecam.view;

import android.view.View;
import android.widget.ImageView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.zalvono.livecam.R;

public class PanelCameraReadyToStart_ViewBinding implements Unbinder {
    private PanelCameraReadyToStart target;

    @UiThread
    public PanelCameraReadyToStart_ViewBinding(PanelCameraReadyToStart target) {
        this(target, target);
    }

    @UiThread
    public PanelCameraReadyToStart_ViewBinding(PanelCameraReadyToStart target, View source) {
        this.target = target;

        target.mImgRotate = Utils.findRequiredView(source, R.id.img_rotate, "field 'mImgRotate'");
        target.mTxtRotate = Utils.findRequiredView(source, R.id.text_rotate_to_start, "field 'mTxtRotate'");
        // Also checks that the found view is an ImageView, matching the field's declared type.
        target.mBtnPlayStop = Utils.findRequiredViewAsType(source, R.id.btn_play_stop, "field 'mBtnPlayStop'", ImageView.class);
        target.mBottomPadding = Utils.findRequiredView(source, R.id.bottom_bar_padding, "field 'mBottomPadding'");
    }

    @Override
    @CallSuper
    public void unbind() {
        PanelCameraReadyToStart target = this.target;
        // A second unbind throws, because the first one has already cleared target.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mImgRotate = null;
        target.mTxtRotate = null;
        target.mBtnPlayStop = null;
        target.mBottomPadding = null;
    }
}
