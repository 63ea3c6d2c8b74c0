/*
 * Recording-page grid view: it gives the base GridRecyclerView a lazily created
 * RecordingRecyclerViewAdapter and that adapter's sticky header hooks, the recording-page spacing
 * dimensions and a column count taken from the screen size. Header checks and paging go to the
 * RecordingListViewController singleton, so this view reads the same data source the controller
 * loads.
 */
package com.zalvono.livecam.recording;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import androidx.recyclerview.widget.RecyclerView;

import com.zalvono.livecam.R;
import com.zalvono.livecam.grid.GridRecyclerView;
import com.zalvono.livecam.recording.adapter.RecordingRecyclerViewAdapter;
import com.zalvono.livecam.recording.model.RecordingDataSource;
import com.zalvono.livecam.ui.StickyHeaderDecorator;
import com.zalvono.livecam.utils.SynoUtils;

public class RecordingRecyclerView extends GridRecyclerView {
    RecordingRecyclerViewAdapter mAdapter;

    public RecordingRecyclerView(Context context) {
        super(context);
    }

    @Override
    protected RecyclerView.Adapter getViewAdapter() {
        if (mAdapter == null) {
            mAdapter = new RecordingRecyclerViewAdapter();
        }

        return mAdapter;
    }

    @Override
    protected StickyHeaderDecorator.StickyHeaderInterface getStickyHeaderInterface() {
        return ((RecordingRecyclerViewAdapter)getViewAdapter()).getStickyHeaderInterface();
    }

    @Override
    protected int getHorizontalPadding() {
        return SynoUtils.getDimension(R.dimen.recording_page_horizontal_padding);
    }

    @Override
    protected int getItemSpace() {
        return SynoUtils.getDimension(R.dimen.recording_grid_padding);
    }

    @Override
    protected int getSpan() {
        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        float widthPx = displayMetrics.widthPixels;
        float heightPx = displayMetrics.heightPixels;
        int orientation = Resources.getSystem().getConfiguration().orientation;
        float shortSize = ((Configuration.ORIENTATION_PORTRAIT == orientation) ? widthPx : heightPx);
        float correction = widthPx / shortSize;

        // scale 3..5 columns over a short side of 2.5..6 inches
        float shortSideInches = Math.max(shortSize / displayMetrics.xdpi, 2.5F);
        shortSideInches = Math.min(shortSideInches, 6.0F);
        float columns = 3 + 2 * (shortSideInches - 2.5F) / 3.5F;

        return (int) Math.floor(columns * correction);
    }

    @Override
    protected boolean isPosHeader(int position) {
        RecordingDataSource model = RecordingListViewController.getInstance().getModel();

        return !model.isEmpty() && model.size() > position && model.get(position).isHeader();
    }

    @Override
    protected void onViewLoadMore() {
        RecordingListViewController.getInstance().loadMore();
    }
}
