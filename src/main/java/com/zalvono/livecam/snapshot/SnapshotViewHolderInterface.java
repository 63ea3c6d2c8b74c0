/*
 * Binding contract for snapshot grid cells: fill the cell from a SnapshotVo and return its view.
 */
package com.zalvono.livecam.snapshot;

import android.view.View;

import com.zalvono.livecam.snapshot.vos.SrvSnapshotListVo;

public interface SnapshotViewHolderInterface {
    void bindViewHolder(SrvSnapshotListVo.SnapshotVo snapshotVo);

    View getView();
}
