/*
 * One adapter type serves both viewer lists. The flag given at construction picks full-size or
 * thumbnail item views. The item count and each bound snapshot come from the singleton viewer
 * controller by position. Each holder remembers its bound position, and a tap moves the controller
 * to that item unless it is already current.
 */
package com.zalvono.livecam.snapshot.adapters;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.zalvono.livecam.snapshot.SnapshotViewHolderInterface;
import com.zalvono.livecam.snapshot.SnapshotViewerController;
import com.zalvono.livecam.snapshot.SnapshotViewerFullSnapshotView;
import com.zalvono.livecam.snapshot.SnapshotViewerThumbnailSnapshotView;
import com.zalvono.livecam.snapshot.vos.SrvSnapshotListVo;

public class SnapshotViewerAdapter extends RecyclerView.Adapter<SnapshotViewerAdapter.ViewHolder> {

    public static class ViewHolder extends RecyclerView.ViewHolder {

        public SnapshotViewHolderInterface mInterface;
        private int mPosition = -1;

        public ViewHolder(SnapshotViewHolderInterface snapshotViewerInterface) {
            super(snapshotViewerInterface.getView());
            mInterface = snapshotViewerInterface;
            itemView.setOnClickListener(v -> selected());
        }

        private void selected() {
            // Tapping the current item does nothing. mPosition stays -1 until the first bind, and
            // this adapter never resets it on recycle.
            if (SnapshotViewerController.getInstance().getCurPosition() == mPosition) {
                return;
            }
            SnapshotViewerController.getInstance().setCurPosition(mPosition);
        }

        public void bindViewHolder(SrvSnapshotListVo.SnapshotVo data, int position) {
            mInterface.bindViewHolder(data);
            mPosition = position;
        }
    }

    /**
     * Fixed at construction: true in the full-view list and false in the thumbnail strip.
     */
    private boolean mIsFullView;

    public SnapshotViewerAdapter(boolean isFullView) {
        mIsFullView = isFullView;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The choice is made per adapter, not per item, so viewType is not used.
        SnapshotViewHolderInterface holderInterface = mIsFullView ? new SnapshotViewerFullSnapshotView(parent) : new SnapshotViewerThumbnailSnapshotView(parent);
        return new ViewHolder(holderInterface);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // The controller is looked up per position, so its model must already hold at least
        // getItemCount entries when a bind happens.
        holder.bindViewHolder(SnapshotViewerController.getInstance().getSnapshotVo(position), position);
    }

    @Override
    public int getItemCount() {
        return SnapshotViewerController.getInstance().getModelSize();
    }

}
