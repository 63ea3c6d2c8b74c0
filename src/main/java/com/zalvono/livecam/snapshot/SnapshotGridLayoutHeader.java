package com.zalvono.livecam.snapshot;

import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;

import com.zalvono.livecam.grid.GridLayoutHeader;
import com.zalvono.livecam.snapshot.vos.SrvSnapshotListVo;

/**
 * Header cell of the snapshot grid: it shows a SnapshotVo's header text, and getView returns the
 * header itself so that it can be used as the cell's view.
 */
public class SnapshotGridLayoutHeader extends GridLayoutHeader implements SnapshotViewHolderInterface {

    public SnapshotGridLayoutHeader(@NonNull Context context) {
        super(context);
    }

    @Override
    public void bindViewHolder(SrvSnapshotListVo.SnapshotVo snapshotVo) {
        mText.setText(snapshotVo.getHeaderText());
    }

    @Override
    public View getView() {
        return this;
    }
}
