/*
 * A horizontal thumbnail strip for the snapshot viewer that keeps the current thumbnail centred
 * under a fixed highlight frame. Side padding of half the free width lets even the first and last
 * items reach the middle. A LinearSnapHelper settles scrolls on an item, and the shared viewer
 * scroll listener reports that position to the controller. The padding is recomputed whenever the
 * laid-out size changes. An endless-scroll listener asks the snapshot list controller to load more
 * items as the end nears.
 */
package com.zalvono.livecam.snapshot;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SnapHelper;

import com.zalvono.livecam.R;
import com.zalvono.livecam.misc.App;
import com.zalvono.livecam.snapshot.adapters.SnapshotViewerAdapter;
import com.zalvono.livecam.ui.EndlessRecyclerViewScrollListener;
import com.zalvono.livecam.utils.SynoUtils;

public class SnapshotViewerThumbnailViewList extends RecyclerView {

    private final int mItemSpace = SynoUtils.getDimension(R.dimen.snapshot_viewer_padding);
    private final int mHalfItemSpace = mItemSpace / 2;
    private final int mViewSize = SynoUtils.getDimension(R.dimen.snapshot_viewer_list_width);

    /**
     * The left edge of the centred slot. It is used both as side padding and as the highlight
     * frame's left edge.
     */
    private int mMiddlePosition = 0;
    private LinearLayoutManager mLayoutManager = null;
    private ScrollListener mScrollListener = null;

    private int mLastWidth = 0;
    private int mLastHeight = 0;

    public SnapshotViewerThumbnailViewList(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setHasFixedSize(true);
        initView();
        // Must follow initView, because ScrollListener passes mLayoutManager to its superclass and
        // that field is set only in initView.
        addScrollListener();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Returns when the size is unchanged, so ordinary layout passes do not recompute the
        // padding or jump back to the current position.
        if (mLastWidth == getWidth() && mLastHeight == getHeight()) {
            return;
        }

        mLastWidth = getWidth();
        mLastHeight = getHeight();
        setMiddlePosition();
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // After rotation, the load-more threshold is rebuilt from the new screen width and the
        // list is rebound. The current position is re-applied only when no scroll is under way, so
        // a fling in progress is not interrupted.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE || newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            addScrollListener();
            getAdapter().notifyDataSetChanged();
            SnapshotViewerController ctrl = SnapshotViewerController.getInstance();
            if (getScrollState() == SCROLL_STATE_IDLE) {
                ctrl.setCurPosition(ctrl.getCurPosition(), true);
            }
        }
    }

    private void initView() {
        setAdapter(new SnapshotViewerAdapter(false));

        mLayoutManager = new LinearLayoutManager(getContext(), HORIZONTAL, false);
        setLayoutManager(mLayoutManager);

        SnapHelper snapHelper = new LinearSnapHelper();
        snapHelper.attachToRecyclerView(this);

        addItemDecoration(new SpacesItemDecoration());
        addItemDecoration(new SelectedItemDecoration());
        addOnScrollListener(new SnapshotViewerScrollListener());
    }

    private void setMiddlePosition() {
        // Example: width 1080, item 200 and spacing 16 give (1080 - 200) / 2 - 8 = 432. The item
        // plus its two 8 px offsets then spans 432 to 648, centred on 540.
        mMiddlePosition = (getWidth() - mViewSize) / 2 - mHalfItemSpace;
        setPadding(mMiddlePosition, 0, mMiddlePosition, 0);
        // Lets items scroll and draw inside the padding instead of being clipped at its edge.
        setClipToPadding(false);
        // Re-applies the current position so it lines up with the new padding. It jumps: a smooth
        // scroll would be measured against the layout made before the padding and overshoot.
        SnapshotViewerController.getInstance().setCurPosition(SnapshotViewerController.getInstance().getCurPosition(), true);
    }

    private void addScrollListener() {
        DisplayMetrics metrics = App.getContext().getResources().getDisplayMetrics();
        // Roughly how many thumbnails fit across the screen, rounded down. The threshold is three
        // screens' worth: for example, 1080 / 200 gives 5, so 15.
        int spanCount = metrics.widthPixels / SynoUtils.getDimension(R.dimen.snapshot_viewer_list_width);
        // Removing the old listener first means repeated calls, such as one per rotation, leave
        // only one load-more listener.
        removeOnScrollListener(mScrollListener);
        mScrollListener = new ScrollListener(spanCount * 3);
        addOnScrollListener(mScrollListener);
    }

    public void release() {
        clearOnScrollListeners();
    }

    private class SpacesItemDecoration extends RecyclerView.ItemDecoration {
        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, State state) {
            // Half the spacing on each side puts neighbours a full space apart. Each item also
            // gets a full space above and below.
            outRect.left = mHalfItemSpace;
            outRect.top = mItemSpace;
            outRect.right = mHalfItemSpace;
            outRect.bottom = mItemSpace;
        }
    }

    private class SelectedItemDecoration extends RecyclerView.ItemDecoration {
        private final int mColor = SynoUtils.getColor(R.color.snapshot_viewer_thumbnail_list_focus_color);
        private Paint mPaint = new Paint();

        public SelectedItemDecoration() {
            mPaint.setColor(mColor);
            mPaint.setStrokeWidth(mItemSpace);
            mPaint.setStyle(Paint.Style.STROKE);
        }

        @Override
        public void onDrawOver(Canvas c, RecyclerView parent, State state) {
            // Draws a fixed frame at the padded middle slot rather than around any child. Its
            // width is one item plus one full space, and it is inset half a space top and bottom.
            // The mItemSpace-wide stroke is centred on these edges.
            c.drawRect(mMiddlePosition, mHalfItemSpace, mMiddlePosition + mViewSize + mItemSpace, c.getHeight() - mHalfItemSpace, mPaint);
        }
    }

    private class ScrollListener extends EndlessRecyclerViewScrollListener {

        ScrollListener(int visibleThreshold) {
            super(mLayoutManager, visibleThreshold);
        }

        @Override
        public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
            // The page and count are ignored; loadMore takes no arguments.
            SnapshotListViewController.getInstance().loadMore();
        }
    }
}
