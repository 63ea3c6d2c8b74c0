/*
 * An abstract FrameLayout that inflates a shared layout holding a swipe-refresh container, an
 * empty-state view, a loading indicator and a search-result bar, then inserts a list view supplied
 * by a subclass beneath them. The constructor inflates the layout; onFinishInflate then binds the
 * child views, styles the empty view from the subclass hooks, inserts the list and shows the
 * normal state. updatePageView chooses which of empty, loading or list is visible, and the current
 * choice is remembered so that repeating a request does nothing. Selection-mode changes from a
 * linked fragment go to the adapter interface and switch pull-to-refresh off or on, and an
 * optional item decoration draws a paging row below the last item.
 */
package com.zalvono.livecam.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.zalvono.livecam.R;
import com.zalvono.livecam.adaptor.SelectionModeInterface;
import com.zalvono.livecam.fragment.SelectionFragment;
import com.zalvono.livecam.utils.SynoUtils;

// When you use BaseListView, you need to override the abstract functions,
// e.g. to supply the ListView or RecyclerView and its SelectionModeInterface.
public abstract class BaseListView extends FrameLayout {

    /**
     * Tracks which child is showing; UNDEFINED is only the starting value, so the first showView
     * call always applies visibility.
     */
    private enum VIEW_TYPE{
        UNDEFINED,
        NONE,
        LOADING,
        EMPTY,
        LIST
    }

    /**
     * BUSY shows the loading view with refresh disabled; NORMAL shows either the empty view or the
     * list, depending on isEmpty().
     */
    public enum PAGE_STATE {
        BUSY,
        NORMAL
    }

    /**
     * These bound fields are filled by ButterKnife.bind in onFinishInflate and set to null by
     * unbind on detach, so they hold views only between those two points.
     */
    @BindView(R.id.swipe_refresh_layout)
    protected SwipeRefreshLayout mSwipeRefreshLayout;
    @BindView(R.id.swipe_refresh_layout_container)
    protected FrameLayout mFrameLayout;
    @BindView(R.id.empty_style_view)
    protected EmptyStyleView mEmptyStyleView;
    @BindView(R.id.loading_progress_view)
    protected LoadingProgressView mLoadingProgrssView;
    @BindView(R.id.search_result_layout)
    protected ConstraintLayout mLayoutSearchResult;
    @BindView(R.id.search_result_text)
    protected TextView mTvSearchResult;
    @BindView(R.id.search_result_cancel_text)
    protected TextView mSearchResultCancel;
    /**
     * Comes from getListView() in onFinishInflate and is added at index 0 of mFrameLayout, so it
     * is drawn beneath the container's later children.
     */
    protected View mListView;
    protected Fragment mFragment;
    protected SelectionModeInterface mAdapterInterface;
    protected RecyclerView.Adapter mAdapter;

    private Unbinder mUnbinder;
    /**
     * Compared in showView so that repeated requests for the same view skip the visibility work.
     */
    private VIEW_TYPE mCurrentViewType = VIEW_TYPE.UNDEFINED;

    /**
     * Holds the one decoration currently attached, or null; setLoadingItemDecorationVisible keeps
     * at most one attached.
     */
    protected LoadingItemDecoration mLoadingDecoration = null;

    public BaseListView(Context context) {
        super(context);
        // Inflating in the constructor attaches the children to this view, so ButterKnife can find
        // them when onFinishInflate runs.
        initLayout();
    }

    public BaseListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initLayout();
    }

    public BaseListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initLayout();
    }



    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Binding has to come first, because every following step reads the bound fields.
        mUnbinder = ButterKnife.bind(this);
        initSwipeRefreshLayout();
        updateEmptyStyleView();
        prependListView();
        // Because mCurrentViewType is still UNDEFINED at this point, this first call always sets
        // the visibility of all three views.
        updatePageView(PAGE_STATE.NORMAL);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The null check and the reset make a second detach skip unbind, since the binding throws
        // IllegalStateException once it has been cleared.
        if (null != mUnbinder) {
            mUnbinder.unbind();
            mUnbinder = null;
        }
    }

    /**
     * Only a SelectionFragment gets a listener. When b is true, selection mode is entered: the
     * adapter is told and pull-to-refresh is disabled. On leaving, a RecyclerView list is scrolled
     * up one pixel and then down one pixel, which makes it run a scroll pass.
     */
    public void setFragment(Fragment fragment) {
        mFragment = fragment;
        if (mFragment instanceof SelectionFragment) {
            ((SelectionFragment)mFragment).setSelectionModeListener(b->{
                mAdapterInterface.onSelectionModeChanged(b);
                setRefreshLayoutEnabled(!b);
                if (mListView instanceof RecyclerView && !b) {
                    ((RecyclerView)mListView).scrollBy(0,-1);
                    ((RecyclerView)mListView).scrollBy(0,1);
                }
            });
        }
    }

    public Fragment getFragment() {
        return mFragment;
    }

    /**
     * Callers must first have passed a SelectionFragment to setFragment, because the fragment is
     * cast without a check.
     */
    public void updateSelectedTextOnToolbar(int size) {
        ((SelectionFragment)getFragment()).updateSelectedTextOnToolbar(size);
    }

    public void setRefreshLayoutEnabled(boolean enabled) {
        mSwipeRefreshLayout.setEnabled(enabled);
    }

    /**
     * Any existing decoration is removed first. Showing the row attaches a new instance, so its
     * loading view is inflated and measured again on the next layout. Lists that are not a
     * RecyclerView are ignored.
     */
    public void setLoadingItemDecorationVisible(boolean isVisible) {
        if (mListView instanceof RecyclerView) {
            RecyclerView recyclerView = (RecyclerView) mListView;
            if (mLoadingDecoration != null) {
                recyclerView.removeItemDecoration(mLoadingDecoration);
                mLoadingDecoration = null;
            }
            if (isVisible) {
                mLoadingDecoration = new LoadingItemDecoration();
                recyclerView.addItemDecoration(mLoadingDecoration);
            }
        }
    }

    private void initSwipeRefreshLayout() {
        mSwipeRefreshLayout.setColorSchemeColors(SynoUtils.getColor(R.color.LightBlue));
        // A pull gesture is delegated to the subclass through onRefresh.
        mSwipeRefreshLayout.setOnRefreshListener(()-> onRefresh());
    }

    private void initLayout() {
        // Passing true attaches the inflated children directly to this FrameLayout.
        LayoutInflater.from(getContext()).inflate(R.layout.refresh_list_view, this, true);
    }

    private void updateEmptyStyleView(){
        if (mEmptyStyleView != null){
            mEmptyStyleView.UpdateStyle(getEmptyStyleImgId() ,getEmptyStyleTextId());
        }
    }

    /**
     * The list starts GONE, and showView decides later when it appears. If getListView returns
     * null, nothing is added, but mAdapterInterface is still fetched.
     */
    private void prependListView() {
        mListView = getListView();
        if (mListView != null && mFrameLayout != null) {
            mListView.setVisibility(GONE);
            mFrameLayout.addView(mListView, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
        mAdapterInterface = getAdapterInterface();
    }

    private void setViewVisibility(View view, boolean visible) {
        if (null != view) {
            view.setVisibility(true == visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * BUSY also stops any spinner that is running, so only the loading view shows progress. For
     * NORMAL, isEmpty() is checked each time it is called; for example, it returns true after data
     * is cleared, and EMPTY is then shown.
     */
    public void updatePageView(PAGE_STATE state) {
        switch (state) {
            case BUSY:{
                mSwipeRefreshLayout.setEnabled(false);
                mSwipeRefreshLayout.setRefreshing(false);
                showView(VIEW_TYPE.LOADING);
                break;
            }
            case NORMAL:{
                mSwipeRefreshLayout.setEnabled(true);
                showView(isEmpty() ? VIEW_TYPE.EMPTY : VIEW_TYPE.LIST);
                break;
            }
        }
    }

    /**
     * Exactly one of the three views ends up VISIBLE, and the other two are GONE.
     */
    private void showView(VIEW_TYPE type) {
        if (mCurrentViewType == type) return;
        mCurrentViewType = type;
        setViewVisibility(mEmptyStyleView, type == VIEW_TYPE.EMPTY);
        setViewVisibility(mLoadingProgrssView, type == VIEW_TYPE.LOADING);
        setViewVisibility(mListView, type == VIEW_TYPE.LIST);
    }

    // for search result layout
    public void setSearchResultLayoutVisibility(boolean visible) {
        mLayoutSearchResult.setVisibility((visible) ? View.VISIBLE : View.GONE);
    }

    public int getSearchResultLayoutVisibility() {
        return mLayoutSearchResult.getVisibility();
    }

    /**
     * Any result above 1 picks the plural string; 1, 0 and negative values pick the single-item
     * string. For example, 3 formats the plural string with "3", while 0 formats the single-item
     * string with "0".
     */
    public void updateSearchResult(int result) {
        String baseString;

        if (1 < result)
            baseString = SynoUtils.getString(R.string.str_filtered_items);
        else
            baseString = SynoUtils.getString(R.string.str_one_filtered_item);

        mLayoutSearchResult.setBackgroundColor(SynoUtils.getColor(R.color.search_result_background));
        mTvSearchResult.setText(SynoUtils.formatSynoString(baseString, String.valueOf(result)));
    }

    /**
     * Reserves space below the last adapter item and draws an inflated loading row into that
     * space.
     */
    private class LoadingItemDecoration extends RecyclerView.ItemDecoration {

        private View mLoadingView;

        public LoadingItemDecoration() {}

        @Override
        public void getItemOffsets(Rect outRect, View view,
                RecyclerView parent, RecyclerView.State state) {
            // Only the last adapter position gets the extra bottom offset. The loading view is
            // created at that point, when the parent's width is known, and the offset grows by the
            // loading view's measured height.
            int position = parent.getChildAdapterPosition(view);
            if (position == parent.getAdapter().getItemCount() - 1) {
                initLoadingView(parent);
                outRect.bottom += mLoadingView.getMeasuredHeight();
            }
        }

        @Override
        public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
            super.onDrawOver(c, parent, state);
            // The list must use a LinearLayoutManager, because the layout manager is cast without
            // a check.
            LinearLayoutManager layoutManager = (LinearLayoutManager) parent.getLayoutManager();
            int position = layoutManager.findLastVisibleItemPosition();
            int childCount = parent.getAdapter().getItemCount();

            // Nothing is drawn when no item is visible (position -1) or when the last visible item
            // is not the last adapter item.
            if (position < 0 || position != childCount - 1) return;

            // draw LoadingView
            View view = layoutManager.findViewByPosition(position);
            c.save();
            // Translating to the bottom of the last row places the loading view in the gap that
            // getItemOffsets reserved.
            c.translate(0, view.getBottom());
            mLoadingView.draw(c);
            c.restore();

            parent.scrollBy(0, 0);
        }

        /**
         * The view is inflated once per decoration instance, and later calls return early.
         */
        private void initLoadingView(RecyclerView parent) {
            if (mLoadingView != null) return;
            mLoadingView = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.widget_paging_loading, parent, false);

            // measure and lay out the loading view to the parent's width
            int widthSpec = View.MeasureSpec.makeMeasureSpec(parent.getWidth(),
                    View.MeasureSpec.EXACTLY);
            // An UNSPECIFIED height lets the loading view take its natural height.
            int heightSpec = View.MeasureSpec.makeMeasureSpec(parent.getHeight(),
                    View.MeasureSpec.UNSPECIFIED);
            // getChildMeasureSpec subtracts the padding and applies the layout params. For
            // example, a MATCH_PARENT width in a 1080-pixel parent with 16-pixel padding on each
            // side gives EXACTLY 1048.
            int childWidthSpec = ViewGroup.getChildMeasureSpec(widthSpec,
                    parent.getPaddingLeft() + parent.getPaddingRight(),
                    mLoadingView.getLayoutParams().width);
            int childHeightSpec = ViewGroup.getChildMeasureSpec(heightSpec,
                    parent.getPaddingTop() + parent.getPaddingBottom(),
                    mLoadingView.getLayoutParams().height);
            mLoadingView.measure(childWidthSpec, childHeightSpec);
            // The view is laid out at the origin; onDrawOver positions it by translating the
            // canvas.
            mLoadingView.layout(0, 0, mLoadingView.getMeasuredWidth(),
                    mLoadingView.getMeasuredHeight());
        }
    }

    public void toggleSelectAll() {
        mAdapterInterface.toggleSelectAll();
    }

    /**
     * The subclass hooks are called from onFinishInflate, except isEmpty, which updatePageView
     * calls, and onRefresh, which runs on a pull gesture.
     */
    public abstract boolean isEmpty();
    protected abstract int getEmptyStyleImgId();
    protected abstract int getEmptyStyleTextId();
    protected abstract View getListView();
    protected abstract void onRefresh();
    protected abstract SelectionModeInterface getAdapterInterface();
}
