/*
 * A horizontal RecyclerView that shows one full-size snapshot per page. It sets up a full-view
 * adapter, a one-span horizontal grid and the shared viewer scroll listener, which reports the
 * settled page to the viewer controller. A pager snap makes each fling stop on exactly one item.
 * Calling release drops every scroll listener added to it.
 */
package com.zalvono.livecam.snapshot;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SnapHelper;

import com.zalvono.livecam.snapshot.adapters.SnapshotViewerAdapter;

public class SnapshotViewerFullViewList extends RecyclerView {

    public SnapshotViewerFullViewList(Context context) {
        super(context);
        setHasFixedSize(true);
        initView();
    }

    public SnapshotViewerFullViewList(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setHasFixedSize(true);
        initView();
    }

    private void initView() {
        setAdapter(new SnapshotViewerAdapter(true));

        setLayoutManager(new GridLayoutManager(getContext(), 1, HORIZONTAL, false));
        addOnScrollListener(new SnapshotViewerScrollListener());

        // PagerSnapHelper stops a fling after at most one page, so a swipe never skips past the
        // next snapshot.
        SnapHelper snapHelper = new PagerSnapHelper();
        snapHelper.attachToRecyclerView(this);
    }

    public void release() {
        clearOnScrollListeners();
    }

}
