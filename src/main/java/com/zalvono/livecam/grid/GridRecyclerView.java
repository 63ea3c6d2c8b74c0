/*
 * Builds a grid RecyclerView whose column count, adapter, header positions and load-more action
 * come from subclasses. Header rows span the full width, item decorations add spacing and a sticky
 * header, and an endless scroll listener calls onViewLoadMore near the end. On an orientation
 * change the column count and the scroll threshold are recomputed.
 */
package com.zalvono.livecam.grid;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalvono.livecam.R;
import com.zalvono.livecam.misc.App;
import com.zalvono.livecam.ui.EndlessRecyclerViewScrollListener;
import com.zalvono.livecam.ui.StickyHeaderDecorator;
import com.zalvono.livecam.utils.SynoUtils;

public abstract class GridRecyclerView extends RecyclerView {

    private GridLayoutManager mLayoutManager = null;
    private ScrollListener mScrollListener = null;
    /**
     * Cached span that the span lookup reads, kept in sync with the layout manager on orientation
     * changes.
     */
    private int mSpan = 0;

    public GridRecyclerView(Context context) {
        super(context);

        setHasFixedSize(true);

        // Runs from the constructor, so the subclass's abstract methods are called before its own
        // fields are initialized.
        initView();
    }

    protected abstract int getSpan();

    protected int getItemSpace() {
        return 1;
    }

    protected abstract StickyHeaderDecorator.StickyHeaderInterface getStickyHeaderInterface();

    protected int getHorizontalPadding() {
        return 0;
    }

    protected abstract Adapter getViewAdapter();

    protected abstract boolean isPosHeader(int pos);

    protected abstract void onViewLoadMore();

    private void initView() {
        setAdapter(getViewAdapter());

        mSpan = getSpan();
        mLayoutManager = new GridLayoutManager(getContext(), getSpan());
        mLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Header's single item takes full span.
                return isPosHeader(position) ? mSpan : 1;
            }
        });
        setLayoutManager(mLayoutManager);

        addItemDecoration(new SpacesItemDecoration(getItemSpace()));
        addItemDecoration(new StickyHeaderDecorator(this, getStickyHeaderInterface(), getHorizontalPadding()));
        // The right padding is reduced by the item space because each cell adds that much on its
        // right: with padding 16 and space 1, the right padding becomes 15 and the last cell's
        // offset brings the edge back to 16.
        setPadding(
                getHorizontalPadding(),
                0,
                getHorizontalPadding() - getItemSpace(),
                0);

        addScrollListener();
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // mSpan is updated before the lookup runs again, and the scroll threshold is rebuilt for
        // the new column count.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE ||
                newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            mSpan = getSpan();
            mLayoutManager.setSpanCount(mSpan);
            addScrollListener();
            getAdapter().notifyDataSetChanged();
        }
    }

    private void addScrollListener() {
        int spanCount = mLayoutManager.getSpanCount();
        DisplayMetrics metrics = App.getContext().getResources().getDisplayMetrics();
        int cellWidth = metrics.widthPixels / spanCount;
        // Treats cells as square: with a width of 1080, a height of 1920 and 4 columns, the cell
        // width is 270, there are 7 rows per screen and the threshold is 28 items.
        int rowsPerScreen = metrics.heightPixels / cellWidth;

        // Removing the previous listener before adding a new one keeps a single listener after
        // repeated orientation changes.
        removeOnScrollListener(mScrollListener);
        mScrollListener = new ScrollListener(rowsPerScreen * spanCount);
        addOnScrollListener(mScrollListener);
    }

    private class ScrollListener extends EndlessRecyclerViewScrollListener {
        ScrollListener(int thresh) {
            super(GridRecyclerView.this.mLayoutManager, thresh);
        }

        @Override
        public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
            onViewLoadMore();
        }
    }

    private class SpacesItemDecoration extends ItemDecoration {
        private int mSpace;

        public SpacesItemDecoration(int space) {
            mSpace = space;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, State state) {
            // The status bar height is added below the last item so it is not covered.
            int statusSpace = SynoUtils.getDimension(R.dimen.camera_status_bar_height);
            boolean needAddFullSpace = true;
            boolean isLastItem = false;
            // Header views get no top space and no bottom space.
            if (view instanceof GridLayoutHeader) {
                needAddFullSpace = false;
                isLastItem = false;
            } else if (parent.getLayoutManager() instanceof GridLayoutManager) {
                int position = parent.getChildAdapterPosition(view);
                int spanCount = ((GridLayoutManager) parent.getLayoutManager()).getSpanCount();

                // Items in the first row after a header get no top space.
                for (int i = 1; i <= spanCount; i++) {
                    if (position - i >= 0 && isPosHeader(position - i)) {
                        needAddFullSpace = false;
                        break;
                    }
                }

                // Only the adapter's final position gets the extra bottom space.
                isLastItem = parent.getAdapter().getItemCount() - 1 == position;
            }

            outRect.left = 0;
            outRect.top = needAddFullSpace ? mSpace : 0;
            outRect.right = mSpace;
            outRect.bottom = isLastItem ? statusSpace + mSpace : 0;
        }
    }
}
