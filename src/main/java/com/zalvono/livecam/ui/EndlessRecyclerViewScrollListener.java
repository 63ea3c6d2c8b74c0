/*
 * A RecyclerView scroll listener that asks a subclass for the next page once the last visible item
 * comes within a threshold of the end of the data. On each scroll, the layout manager's item count
 * is compared with the count recorded after the last load. Growth ends the wait for a load, a drop
 * resets paging, and when no load is pending, nearing the end increments the page and posts
 * onLoadMore. The loading flag makes sure a new request is issued only after the item count has
 * grown.
 */
package com.zalvono.livecam.ui;

import android.os.Handler;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

public abstract class EndlessRecyclerViewScrollListener extends RecyclerView.OnScrollListener {
    // The minimum amount of items to have below your current scroll position before loading more.
    private int visibleThreshold = 0;
    /**
     * For grids, this default is multiplied by the span count so that it counts rows; for example,
     * 5 with 3 spans gives 15 items.
     */
    private static final int DEF_VISIBLE_THRESHOLD = 5;
    // The current offset index of data you have loaded
    private int currentPage = 0;
    // The total number of items in the dataset after the last load
    private int previousTotalItemCount = 0;
    // True if we are still waiting for the last set of data to load.
    private boolean loading = true;
    // Sets the starting page index
    private int startingPageIndex = 0;

    /**
     * Only linear, grid and staggered-grid managers are accepted, because the constructors allow
     * no other type.
     */
    private RecyclerView.LayoutManager mLayoutManager;

    public EndlessRecyclerViewScrollListener(GridLayoutManager layoutManager) {
        mLayoutManager = layoutManager;
        visibleThreshold = DEF_VISIBLE_THRESHOLD * layoutManager.getSpanCount();
    }

    public EndlessRecyclerViewScrollListener(GridLayoutManager layoutManager, int visibleThreshold) {
        mLayoutManager = layoutManager;
        this.visibleThreshold = visibleThreshold * layoutManager.getSpanCount();
    }

    public EndlessRecyclerViewScrollListener(LinearLayoutManager layoutManager) {
        mLayoutManager = layoutManager;
        visibleThreshold = DEF_VISIBLE_THRESHOLD;
    }

    public EndlessRecyclerViewScrollListener(LinearLayoutManager layoutManager, int visibleThreshold) {
        mLayoutManager = layoutManager;
        this.visibleThreshold = visibleThreshold;
    }

    public EndlessRecyclerViewScrollListener(StaggeredGridLayoutManager layoutManager) {
        mLayoutManager = layoutManager;
        visibleThreshold = DEF_VISIBLE_THRESHOLD * layoutManager.getSpanCount();
    }

    public EndlessRecyclerViewScrollListener(StaggeredGridLayoutManager layoutManager, int visibleThreshold) {
        mLayoutManager = layoutManager;
        this.visibleThreshold = visibleThreshold * layoutManager.getSpanCount();
    }

    /**
     * Returns the largest of the per-span positions; for example, {7, 9, 8} gives 9. An empty
     * array gives 0.
     */
    private int getLastVisibleItem(int[] lastVisibleItemPositions) {
        int maxSize = 0;
        for (int i = 0; i < lastVisibleItemPositions.length; i++) {
            if (i == 0) {
                maxSize = lastVisibleItemPositions[i];
            }
            else if (lastVisibleItemPositions[i] > maxSize) {
                maxSize = lastVisibleItemPositions[i];
            }
        }
        return maxSize;
    }

    @Override
    public void onScrolled(RecyclerView view, int dx, int dy) {
        int totalItemCount = mLayoutManager.getItemCount();

        int lastVisibleItemPosition = 0;
        if (mLayoutManager instanceof StaggeredGridLayoutManager) {
            int[] lastVisibleItemPositions = ((StaggeredGridLayoutManager) mLayoutManager).findLastVisibleItemPositions(null);
            lastVisibleItemPosition = getLastVisibleItem(lastVisibleItemPositions);
        } else if (mLayoutManager instanceof GridLayoutManager) {
            lastVisibleItemPosition = ((GridLayoutManager) mLayoutManager).findLastVisibleItemPosition();
        } else if (mLayoutManager instanceof LinearLayoutManager) {
            lastVisibleItemPosition = ((LinearLayoutManager) mLayoutManager).findLastVisibleItemPosition();
        }
        // A shrinking count, for example after the data is replaced, restarts paging from the
        // first page.
        if (totalItemCount < previousTotalItemCount) {
            resetState();
        }
        // Starting with loading true means the first scroll that sees items just records the
        // count, instead of requesting a page.
        if (loading && (totalItemCount > previousTotalItemCount)) {
            loading = false;
            previousTotalItemCount = totalItemCount;
        }

        // For example, with a threshold of 5 and 20 items, a last visible position of 15 gives 20
        // > 20, which is false. Position 16 gives 21 > 20, so page 1 is requested.
        if (!loading && (lastVisibleItemPosition + visibleThreshold) > totalItemCount) {
            currentPage++;
            // Posting defers onLoadMore until this scroll callback has returned; the Handler uses
            // the calling thread's looper.
            new Handler().post(()->onLoadMore(currentPage, totalItemCount, view));
            // Setting the flag at once blocks further requests until the item count grows.
            loading = true;
        }
    }

    /**
     * Restores the first page, the zero count and the waiting state, so the next increase in item
     * count starts paging over.
     */
    public void resetState() {
        currentPage = this.startingPageIndex;
        previousTotalItemCount = 0;
        loading = true;
    }

    public abstract void onLoadMore(int page, int totalItemsCount, RecyclerView view);
}
