/*
 * Implements ButterKnife's Unbinder for SnapshotPreviewView: the constructor finds the snapshot
 * ImageView by id under source, checks its type and stores it in the target, and unbind sets it
 * back to null.
 */
package com.zalvono.livecam.view;

import android.view.View;
import android.widget.ImageView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.zalvono.livecam.R;

public class SnapshotPreviewView_ViewBinding implements Unbinder {
    private SnapshotPreviewView target;

    @UiThread
    public SnapshotPreviewView_ViewBinding(SnapshotPreviewView target) {
        this(target, target);
    }

    @UiThread
    public SnapshotPreviewView_ViewBinding(SnapshotPreviewView target, View source) {
        this.target = target;

        target.mImageView = Utils.findRequiredViewAsType(source, R.id.snapshot_image,
                "field 'mImageView'", ImageView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        SnapshotPreviewView target = this.target;
        // Calling unbind twice throws, because target is cleared on the first call.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mImageView = null;
    }
}
