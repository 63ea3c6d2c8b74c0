/*
 * Connects RecordingGridView's bound fields to its child views and later clears them. The
 * constructor looks up each id under source and assigns the view to the matching field. unbind
 * drops every reference so the cell's views can be released, and it may run only once per binding.
 */
package com.zalvono.livecam.recording.views;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.zalvono.livecam.R;

public class RecordingGridView_ViewBinding implements Unbinder {
    private RecordingGridView target;

    @UiThread
    public RecordingGridView_ViewBinding(RecordingGridView target) {
        // With one argument, the view itself is searched for its children.
        this(target, target);
    }

    @UiThread
    public RecordingGridView_ViewBinding(RecordingGridView target, View source) {
        this.target = target;

        // Each lookup fails with an exception when the id is missing or the view has another type;
        // the quoted name is used in that message.
        target.mContainer = Utils.findRequiredViewAsType(source, R.id.recording_grid_container, "field 'mContainer'", ConstraintLayout.class);
        target.mThumbnail = Utils.findRequiredViewAsType(source, R.id.recording_thumbnail, "field 'mThumbnail'", ImageView.class);
        target.mRecIcon = Utils.findRequiredViewAsType(source, R.id.recording_icon, "field 'mRecIcon'", ImageView.class);
        target.mSelected = Utils.findRequiredViewAsType(source, R.id.recording_selected, "field 'mSelected'", ImageView.class);
        target.mLocked = Utils.findRequiredViewAsType(source, R.id.lock_icon, "field 'mLocked'", ImageView.class);
        target.mTxtDuration = Utils.findRequiredViewAsType(source, R.id.text_duration, "field 'mTxtDuration'", TextView.class);
        target.mTxtMoment = Utils.findRequiredViewAsType(source, R.id.text_moment, "field 'mTxtMoment'", TextView.class);
        target.mTxtTime = Utils.findRequiredViewAsType(source, R.id.text_time, "field 'mTxtTime'", TextView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        RecordingGridView target = this.target;
        // A second unbind throws instead of silently doing nothing.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mContainer = null;
        target.mThumbnail = null;
        target.mRecIcon = null;
        target.mSelected = null;
        target.mLocked = null;
        target.mTxtDuration = null;
        target.mTxtMoment = null;
        target.mTxtTime = null;
    }
}
