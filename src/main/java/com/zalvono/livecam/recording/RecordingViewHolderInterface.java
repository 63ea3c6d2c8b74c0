/*
 * Contract for recording list view holders: expose their item view and fill it from one RecModel.
 */
package com.zalvono.livecam.recording;

import android.view.View;

import com.zalvono.svslib.core.model.RecModel;

public interface RecordingViewHolderInterface {

    public View getView();
    public void bindViewHolder(final RecModel recModel);

}
