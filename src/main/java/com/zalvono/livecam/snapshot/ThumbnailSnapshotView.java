/*
 * A grid cell for the snapshot list that serves as its own holder view. Binding shows the
 * thumbnail bitmap, a lock marker and a selection marker, all taken from the snapshot data.
 */
package com.zalvono.livecam.snapshot;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.zalvono.livecam.R;
import com.zalvono.livecam.snapshot.vos.SrvSnapshotListVo;

public class ThumbnailSnapshotView extends ConstraintLayout implements SnapshotViewHolderInterface {

    private ImageView mThumbnail, mSelected;
    private View mLocked;

    public ThumbnailSnapshotView(@NonNull Context context) {
        super(context);
        // Attaching with true makes this view the parent of the inflated layout, so the
        // findViewById calls below search inside it.
        LayoutInflater.from(context).inflate(R.layout.snapshot_thumbnail_view, this, true);
        mThumbnail = findViewById(R.id.snapshot_thumbnail);
        mLocked = findViewById(R.id.snapshot_locked);
        mSelected = findViewById(R.id.snapshot_selected);
    }

    @Override
    public void bindViewHolder(SrvSnapshotListVo.SnapshotVo data) {
        mThumbnail.setImageBitmap(data.getThumbnailBitmap());
        mLocked.setVisibility(data.isLocked() ? View.VISIBLE : View.INVISIBLE);
        // The lock marker is hidden with INVISIBLE, which keeps its space. The selection marker
        // uses GONE, which also frees its layout space when the item is unselected.
        mSelected.setVisibility(data.isSelected() ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Height follows width, keeping the thumbnail square.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }

    @Override
    public View getView() {
        return this;
    }
}
