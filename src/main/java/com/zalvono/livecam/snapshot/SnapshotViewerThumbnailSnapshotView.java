/*
 * A thumbnail item for the viewer strip. getView inflates the thumbnail layout once, against the
 * given parent but without attaching it, and caches both the root and the ImageView.
 * bindViewHolder then shows the snapshot's thumbnail bitmap.
 */
package com.zalvono.livecam.snapshot;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zalvono.livecam.R;
import com.zalvono.livecam.snapshot.vos.SrvSnapshotListVo;

public class SnapshotViewerThumbnailSnapshotView implements SnapshotViewHolderInterface {

    private ViewGroup mViewGroup;
    private ImageView mView = null;
    private View mViewHolder = null;

    public SnapshotViewerThumbnailSnapshotView(ViewGroup viewGroup) {
        mViewGroup = viewGroup;
    }

    @Override
    public void bindViewHolder(SrvSnapshotListVo.SnapshotVo data) {
        // mView is null until getView has run. The holder constructor calls getView before any
        // bind, so this is already set here.
        mView.setImageBitmap(data.getThumbnailBitmap());
    }

    @Override
    public View getView() {
        if (mViewHolder == null) {
            mViewHolder = LayoutInflater.from(mViewGroup.getContext()).inflate(R.layout.snapshot_viewer_thumbnail_view, mViewGroup, false);
            mView = mViewHolder.findViewById(R.id.viewer_thumbnail_view);
        }
        return mViewHolder;
    }


}
