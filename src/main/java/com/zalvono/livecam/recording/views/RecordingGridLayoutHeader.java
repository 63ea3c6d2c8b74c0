/*
 * Header cell in the recordings grid: it hands its layout resource to GridLayoutHeader through
 * getLayoutResId, bindViewHolder writes the model's header name into the inherited mText, and
 * getView returns the view itself.
 */
package com.zalvono.livecam.recording.views;

import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;

import com.zalvono.livecam.R;
import com.zalvono.livecam.grid.GridLayoutHeader;
import com.zalvono.livecam.recording.RecordingViewHolderInterface;
import com.zalvono.svslib.core.model.RecModel;

public class RecordingGridLayoutHeader extends GridLayoutHeader implements RecordingViewHolderInterface {
    public RecordingGridLayoutHeader(@NonNull Context context) {
        super(context);
    }

    @Override
    public void bindViewHolder(RecModel model) {
        mText.setText(model.getHeaderName());
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.recording_grid_layout_header;
    }

    @Override
    public View getView() {
        return this;
    }
}
