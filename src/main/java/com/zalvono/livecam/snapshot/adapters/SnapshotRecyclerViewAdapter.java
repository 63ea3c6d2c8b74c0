/*
 * An adapter for the snapshot grid, backed by the singleton list controller's model. The item
 * count, view types and bound items are all read from that model at call time. Header items become
 * SnapshotGridLayoutHeader views, and all others become ThumbnailSnapshotView cells. Each is
 * wrapped in a holder that remembers its bound position, so taps and long presses can report that
 * position to the controller. It also supplies the callbacks a sticky-header decoration needs.
 */
package com.zalvono.livecam.snapshot.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalvono.livecam.R;
import com.zalvono.livecam.snapshot.SnapshotGridLayoutHeader;
import com.zalvono.livecam.snapshot.SnapshotListViewController;
import com.zalvono.livecam.snapshot.SnapshotViewHolderInterface;
import com.zalvono.livecam.snapshot.ThumbnailSnapshotView;
import com.zalvono.livecam.snapshot.model.ThumbDataSource;
import com.zalvono.livecam.snapshot.vos.SrvSnapshotListVo;
import com.zalvono.livecam.ui.StickyHeaderDecorator;

public class SnapshotRecyclerViewAdapter extends RecyclerView.Adapter<SnapshotRecyclerViewAdapter.ViewHolder> {

    public static class ViewHolder extends RecyclerView.ViewHolder {

        public SnapshotViewHolderInterface mInterface;
        /**
         * Set at bind and reset to -1 when the holder is recycled.
         */
        private int mPosition = -1;

        public ViewHolder(SnapshotViewHolderInterface snapshotViewerInterface) {
            super(snapshotViewerInterface.getView());
            mInterface = snapshotViewerInterface;
            // Only thumbnail cells get tap and long-press handlers; headers react to neither.
            if (itemView instanceof ThumbnailSnapshotView) {
                itemView.setOnClickListener(v -> selected());
                itemView.setOnLongClickListener(v -> longClickToSelect());
            }
        }

        public void bindViewHolder(SrvSnapshotListVo.SnapshotVo data, int position) {
            mInterface.bindViewHolder(data);
            mPosition = position;
        }

        public void unbindViewHolder() {
            mPosition = -1;
        }

        private void selected() {
            SnapshotListViewController.getInstance().selectPosition(mPosition);
        }

        /**
         * Nested scrolling is off while the long press is handled, then restored to its earlier
         * value. Returning true consumes the press, so no click follows on release.
         */
        private boolean longClickToSelect() {
            RecyclerView recyclerView = SnapshotListViewController.getInstance().getRecyclerView();
            boolean nestedScrollingEnabled = recyclerView.isNestedScrollingEnabled();
            recyclerView.setNestedScrollingEnabled(false);
            // Nested scrolling is restored straight after this synchronous call returns.
            SnapshotListViewController.getInstance().longClickToSelect(mPosition);
            recyclerView.setNestedScrollingEnabled(nestedScrollingEnabled);
            return true;
        }
    }

    private static final int ITEM_TYPE_THUMBNAIL = 0;
    private static final int ITEM_TYPE_HEADER = 1;

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Any type other than ITEM_TYPE_THUMBNAIL produces a header view.
        SnapshotViewHolderInterface holderInterface = (viewType == ITEM_TYPE_THUMBNAIL) ? new ThumbnailSnapshotView(parent.getContext()) : new SnapshotGridLayoutHeader(parent.getContext());
        return new ViewHolder(holderInterface);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Bound data comes from getSnapshots(), while the view type comes from the model's own
        // get. Both are looked up by the same adapter position.
        holder.bindViewHolder(SnapshotListViewController.getInstance().getModel().getSnapshots().get(position), position);
    }

    @Override
    public void onViewRecycled(ViewHolder holder) {
        holder.unbindViewHolder();
    }

    @Override
    public int getItemCount() {
        return SnapshotListViewController.getInstance().getModel().size();
    }

    @Override
    public int getItemViewType(int position) {
        // A header item maps to ITEM_TYPE_HEADER and everything else to ITEM_TYPE_THUMBNAIL, which
        // onCreateViewHolder uses to pick the view class.
        return SnapshotListViewController.getInstance().getModel().get(position).isHeader() ? ITEM_TYPE_HEADER : ITEM_TYPE_THUMBNAIL;
    }

    @SuppressWarnings("unused")
    public StickyHeaderDecorator.StickyHeaderInterface getStickyHeaderInterface() {
        return new StickyHeaderDecorator.StickyHeaderInterface() {

            @Override
            public int getHeaderPositionForItem(int itemPosition) {
                // Walks back to the nearest header; -1 when there is none.
                for (; itemPosition >= 0; --itemPosition) {
                    SrvSnapshotListVo.SnapshotVo data = SnapshotListViewController.getInstance().getModel().get(itemPosition);
                    // Null entries are skipped, and the walk continues past them.
                    if (data != null && data.isHeader()) {
                        break;
                    }
                }

                // Example: a header at 0 and thumbnails at 1 to 4. Starting from 3, the loop
                // checks 3, 2, 1 and 0, then returns 0. An item that is itself a header returns
                // its own position.
                return itemPosition;
            }

            @Override
            public void bindHeaderData(View header, int headerPosition) {
                TextView textView = header.findViewById(R.id.grid_layout_header_txt);
                // If the header layout lacks this id, the header is left as inflated.
                if (textView != null) {
                    String headerText = SnapshotListViewController.getInstance().getModel().get(headerPosition).getHeaderText();
                    textView.setText(headerText);
                }
            }

            @Override
            public boolean isHeader(int itemPosition) {
                ThumbDataSource model = SnapshotListViewController.getInstance().getModel();
                // Checking for emptiness first means an empty model is never indexed. A non-empty
                // model is indexed directly at itemPosition.
                return !model.isEmpty() && model.get(itemPosition).isHeader();
            }

            @Override
            public int getHeaderLayoutResId(int headerPosition) {
                // Every header uses the same layout, whatever its position.
                return R.layout.grid_layout_header;
            }
        };
    }
}
