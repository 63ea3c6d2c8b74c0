/*
 * Shows the recording list in a grid, reading every row from the data source held by the
 * RecordingListViewController singleton. getItemViewType marks each row as HEADER or NORMAL by
 * ordinal, and onCreateViewHolder maps that number back to pick a date-header view or a grid cell.
 * Only grid cells get a selected state and click handlers, and these report the bound position
 * back to the controller. getStickyHeaderInterface lets the sticky-header decorator find the
 * header above any row and fill in its date text.
 */
package com.zalvono.livecam.recording.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zalvono.livecam.R;
import com.zalvono.livecam.recording.RecordingListViewController;
import com.zalvono.livecam.recording.RecordingViewHolderInterface;
import com.zalvono.livecam.recording.model.RecordingDataSource;
import com.zalvono.livecam.recording.views.RecordingGridLayoutHeader;
import com.zalvono.livecam.recording.views.RecordingGridView;
import com.zalvono.livecam.ui.StickyHeaderDecorator;
import com.zalvono.svslib.core.model.RecModel;
import com.zalvono.svslib.core.model.Swipeable;

public class RecordingRecyclerViewAdapter extends
        RecyclerView.Adapter<RecordingRecyclerViewAdapter.ViewHolder> {

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The viewType is the ordinal that getItemViewType returned, turned back into the enum;
        // any type other than HEADER gets a grid cell.
        RecordingViewHolderInterface viewHolderInterface = Swipeable.ViewType.Companion.get(viewType)
                == Swipeable.ViewType.HEADER ?
                new RecordingGridLayoutHeader(parent.getContext()) :
                new RecordingGridView(parent.getContext());
        return new ViewHolder(viewHolderInterface);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Header views skip selection and listeners and only receive their data.
        if (holder.itemView instanceof RecordingGridView) {
            // The highlight follows the controller's focused position, so rebinding after the
            // focus moves updates it.
            holder.itemView.setSelected(position == RecordingListViewController.getInstance().getFocusedItem());

            holder.itemView.setOnClickListener(v -> RecordingListViewController.getInstance().selectPosition(position));

            holder.itemView.setOnLongClickListener(v -> {
                RecyclerView recyclerView = RecordingListViewController.getInstance().getRecyclerView();
                // Nested scrolling is off only while longClickToSelect runs, and the earlier
                // setting is put back after it.
                boolean isNestedScrollEnabled = recyclerView.isNestedScrollingEnabled();
                recyclerView.setNestedScrollingEnabled(false);

                RecordingListViewController.getInstance().longClickToSelect(position);

                recyclerView.setNestedScrollingEnabled(isNestedScrollEnabled);
                // Returning true reports the long press as consumed.
                return true;
            });
        }

        // Unlike the data source's get, which returns null out of range, this reads the list
        // directly.
        holder.bindViewHolder(RecordingListViewController.getInstance().getModel().getRecordingList().get(position), position);
    }

    @Override
    public int getItemCount() {
        return RecordingListViewController.getInstance().getModel().size();
    }

    @Override
    public int getItemViewType(int position) {
        // onCreateViewHolder turns this ordinal back into the enum to choose the view.
        boolean isHeader = RecordingListViewController.getInstance().getModel().get(position).isHeader();
        return (isHeader ? Swipeable.ViewType.HEADER : Swipeable.ViewType.NORMAL).ordinal();
    }

    public StickyHeaderDecorator.StickyHeaderInterface getStickyHeaderInterface() {
        return new StickyHeaderDecorator.StickyHeaderInterface() {
            @Override
            public int getHeaderPositionForItem(int itemPosition) {
                // The walk starts at the item itself, so a header returns its own position. With
                // headers at 0 and 5, item 7 checks 7, 6 and 5 and returns 5; if none is found the
                // loop ends and returns -1.
                int headerPosition = itemPosition;
                while (headerPosition >= 0) {
                    RecModel model = RecordingListViewController.getInstance().getModel().get(headerPosition);
                    // A null row, as get gives out of range, is stepped over and the walk goes on.
                    if (model != null) {
                        if (model.isHeader()) {
                            break;
                        }
                    }
                    headerPosition--;
                }

                return headerPosition;
            }

            @Override
            public void bindHeaderData(View header, int headerPosition) {
                // The text is set only when the inflated header layout has the text view.
                TextView tv = header.findViewById(R.id.grid_layout_header_txt);
                if (tv != null) {
                    tv.setText(RecordingListViewController.getInstance().getModel().get(headerPosition).getHeaderName());
                }
            }

            @Override
            public boolean isHeader(int itemPosition) {
                RecordingDataSource model = RecordingListViewController.getInstance().getModel();
                // An empty list answers false without looking up a row.
                return model.isEmpty() ? false : model.get(itemPosition).isHeader();
            }

            @Override
            public int getHeaderLayoutResId(int headerPosition) {
                // Every header uses the same layout, whatever its position.
                return R.layout.recording_grid_layout_header;
            }
        };
    }

    /**
     * The item view is the interface's own view, and binding is passed to the interface with only
     * the model.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        RecordingViewHolderInterface mInterface;

        ViewHolder(RecordingViewHolderInterface iface) {
            super(iface.getView());
            mInterface = iface;
        }

        public void bindViewHolder(RecModel vo, int position) {
            mInterface.bindViewHolder(vo);
        }
    }
}
