/*
 * Grid of snapshot thumbnails with sticky headers, built on GridRecyclerView. The adapter is
 * created once and reused, and it also supplies the sticky-header logic. The column count comes
 * from the screen's physical width, header positions are read from the controller's data model,
 * and reaching the end of the grid asks the controller for more data.
 */
package com.zalvono.livecam.snapshot;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import androidx.recyclerview.widget.RecyclerView;

import com.zalvono.livecam.R;
import com.zalvono.livecam.grid.GridRecyclerView;
import com.zalvono.livecam.snapshot.adapters.SnapshotRecyclerViewAdapter;
import com.zalvono.livecam.snapshot.model.ThumbDataSource;
import com.zalvono.livecam.ui.StickyHeaderDecorator;
import com.zalvono.livecam.utils.SynoUtils;

public class SnapshotRecyclerView extends GridRecyclerView {

    SnapshotRecyclerViewAdapter mAdapter;

    public SnapshotRecyclerView(Context context) {
        super(context);
    }

    @Override
    protected RecyclerView.Adapter getViewAdapter() {

        // Created once, so getStickyHeaderInterface and the grid always use the same adapter.
        if(null == mAdapter){

            mAdapter = new SnapshotRecyclerViewAdapter();
        }

        return mAdapter;
    }

    @Override
    protected StickyHeaderDecorator.StickyHeaderInterface getStickyHeaderInterface() {

        SnapshotRecyclerViewAdapter adapter = (SnapshotRecyclerViewAdapter)getViewAdapter();

        return adapter.getStickyHeaderInterface();
    }

    @Override
    protected int getItemSpace() {

        return SynoUtils.getDimension(R.dimen.snapshot_grid_padding);
    }

    @Override
    protected int getSpan() {

        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(displayMetrics);

        int orientation = getResources().getConfiguration().orientation;
        // Uses the density along the screen's current horizontal axis: xdpi in portrait, ydpi in
        // landscape.
        double dpi = (Configuration.ORIENTATION_PORTRAIT == orientation) ? displayMetrics.xdpi : displayMetrics.ydpi;

        int minItem = 4;

        // One column per inch of screen width, at least minItem columns
        int screenWidth = displayMetrics.widthPixels;
        // For example, 1080 px at 420 dpi gives ceil(2.57) = 3, raised to the minimum of 4; 2400
        // px at 400 dpi gives 6 columns.
        return (int) Math.max(minItem, Math.ceil(screenWidth / dpi));
    }

    @Override
    protected boolean isPosHeader(int pos) {

        ThumbDataSource thumbModel = SnapshotListViewController.getInstance().getModel();

        // Returns false for an empty model or a position past the end, so get is never called out
        // of range.
        return !thumbModel.isEmpty() && thumbModel.size() > pos && thumbModel.get(pos).isHeader();
    }

    @Override
    protected void onViewLoadMore() {

        SnapshotListViewController.getInstance().loadMore();
    }
}
