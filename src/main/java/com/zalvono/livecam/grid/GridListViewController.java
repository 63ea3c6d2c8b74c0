/*
 * Drives a grid list screen by linking a BaseListView, its RecyclerView and a SelectionFragment,
 * while subclasses supply the data model, menus and item actions through the abstract methods.
 * initCtrl must run before the other methods, because most of them use mListView, mRecyclerView or
 * mFragment without checking for null. A load puts the page into the busy state, and the subclass
 * later calls onLoadFinished, onLoadMoreFinished, onActionFinished or onActionFailed to restore
 * it. Websocket state changes trigger a reload until resetList unregisters the listener and drops
 * the views.
 */
package com.zalvono.livecam.grid;

import android.app.AlertDialog;
import android.util.Log;

import androidx.recyclerview.widget.RecyclerView;

import com.neovisionaries.ws.client.WebSocketState;
import com.zalvono.livecam.R;
import com.zalvono.livecam.adaptor.SelectionModeInterface;
import com.zalvono.livecam.download.OperatingLoadingMask;
import com.zalvono.livecam.fragment.SelectionFragment;
import com.zalvono.livecam.snapshot.SnapshotListViewController;
import com.zalvono.livecam.ui.BaseListView;
import com.zalvono.livecam.utils.NetworkUtils;
import com.zalvono.livecam.utils.SynoUtils;
import com.zalvono.livecam.websockets.CommuWebsocket;

public abstract class GridListViewController implements SelectionModeInterface {

    private static final String TAG = "GridListViewController";

    /**
     * Only stored and returned here; nothing in this class reads it to decide anything.
     */
    private boolean mWaitToFilter = false;
    protected boolean mSelectionMode = false;
    /**
     * Starts from the device network state in initCtrl, then follows the websocket, true only
     * while the state is OPEN.
     */
    protected boolean mIsConnectAlive = true;

    protected SelectionFragment mFragment = null;
    protected BaseListView mListView = null;
    protected RecyclerView mRecyclerView = null;
    /**
     * Adapter position of the item focused outside selection mode, or -1 when no item has focus.
     */
    protected int mFocusedItem = -1;

    private OperatingLoadingMask mLoadingMask = null;
    /**
     * Created once and cached, so resetList can remove the same instance that initCtrl added.
     */
    private CommuWebsocket.ConnectionChangeListener mConnectionListener = null;
    /**
     * Non-null while a failure dialog is showing, and cleared by its dismiss listener.
     */
    private AlertDialog mAlterDialog = null;


    public void setFragment(SelectionFragment fragment) {
        synchronized (GridListViewController.class) {
            mFragment = fragment;
        }
    }

    public int getFocusedItem() {
        return mFocusedItem;
    }

    /**
     * Registers the connection listener, so every initCtrl call needs a matching resetList call.
     */
    public void initCtrl(BaseListView listView, RecyclerView recyclerView) {
        setListView(listView);
        setRecyclerView(recyclerView);
        mIsConnectAlive = NetworkUtils.isNetworkAvailable();
        CommuWebsocket.getInstance().addConnectionChangeListener(getConnectionListener());
    }

    private void setListView(BaseListView listView) {
        synchronized (GridListViewController.class) {
            mListView = listView;
        }
    }

    private void setRecyclerView(RecyclerView recyclerView) {
        synchronized (SnapshotListViewController.class) {
            mRecyclerView = recyclerView;
        }
    }

    /**
     * Reloads only when liveness flips: with mIsConnectAlive true, an OPEN state does nothing,
     * while CLOSED sets it to false and calls load().
     */
    private CommuWebsocket.ConnectionChangeListener getConnectionListener() {
        if (mConnectionListener == null) {
            mConnectionListener = state -> {
                boolean isAlive = WebSocketState.OPEN == state;
                if (mIsConnectAlive != isAlive) {
                    mIsConnectAlive = isAlive;
                    load();
                }
            };
        }
        return mConnectionListener;
    }

    public RecyclerView getRecyclerView() {
        return mRecyclerView;
    }

    public void setConnection() {
        if (checkAllElementsValid()) {
            connectBottomBarMenu();
        }
    }

    /**
     * Logs which of the three references are missing, each printed as "true" when it is null.
     */
    protected boolean checkAllElementsValid() {
        boolean returnValue = (mListView != null && mFragment != null && mRecyclerView != null);
        if (!returnValue) {
            Log.e(TAG, String.format("Some variables are null listview[%s], recyclerview[%s], fragment[%s]",
                    Boolean.toString(mListView == null), Boolean.toString(mRecyclerView == null), Boolean.toString(mFragment == null)));
        }
        return returnValue;
    }

    public void updateSelectedTextOnToolbar() {
        mListView.updateSelectedTextOnToolbar(getSelectedSize());
    }

    /**
     * Posts to the list view's message queue so the reset runs on the UI thread even when called
     * from another thread.
     */
    protected void clearPageDataOnUIThread() {
        mListView.post(() -> clearPageData(true));
    }

    /**
     * Leaves selection mode before clearing the model, then hides the top-menu content and the
     * search bar.
     */
    public void clearPageData(boolean needResetListView) {
        if (checkAllElementsValid()) {
            mFragment.leaveSelectionMode();
            resetModel();
            if (needResetListView) {
                mListView.updatePageView(BaseListView.PAGE_STATE.NORMAL);
            }
            updateTopMenuItemStatus(true);
            updateSearchResultBar(true);
        }
    }


    public void load() {
        loadUIAction();
    }

    /**
     * The state is checked inside the posted runnable, so views dropped by resetList before it
     * runs are skipped, but mListView itself must be non-null when load() is called.
     */
    private void loadUIAction() {
        mListView.post(() -> {
            if (checkAllElementsValid()) {
                mListView.updatePageView(BaseListView.PAGE_STATE.BUSY);
                updateTopMenuItemStatus(true);
                updateSearchResultBar(true);
            }
        });
    }

    public void loadMore() {
        loadMoreUIAction();
    }

    /**
     * Only shows the loading footer; the subclass fetches the data and then calls
     * onLoadMoreFinished to hide it.
     */
    private void loadMoreUIAction() {
        if (mListView != null) {
            mListView.setLoadingItemDecorationVisible(true);
        }
    }

    //reset all condition and search, and load new data
    public void resetFilterAndRefresh() {
        resetModel();
        // In selection mode the emptied model leaves nothing selected, so the select button, the
        // bottom menu and the toolbar count are refreshed.
        if (mSelectionMode) {
            mFragment.setSelectBtnEnabled(false);
            updateBottomMenuItemStatus();
            updateSelectedTextOnToolbar();
        }
        load();
    }


    public abstract void resetModel();


    //unset UI components and stop listening to connection changes
    public void resetList() {
        CommuWebsocket.getInstance().removeConnectionChangeListener(getConnectionListener());
        if (mRecyclerView != null) {
            // Always removes index 0, because the remaining decorations shift down after each
            // removal.
            while (mRecyclerView.getItemDecorationCount() > 0) {
                mRecyclerView.removeItemDecoration(mRecyclerView.getItemDecorationAt(0));
            }
        }
        // After this, methods such as load and notifyDataSetChanged need initCtrl again before
        // use.
        mRecyclerView = null;
        mListView = null;
    }

    /**
     * The bar is shown with the model total only when a filter is active and the caller does not
     * force it hidden.
     */
    protected void updateSearchResultBar(boolean forceToHide) {
        if (isOnFilter() && forceToHide == false) {
            mListView.setSearchResultLayoutVisibility(true);
            mListView.updateSearchResult(getModelTotal());
        } else {
            mListView.setSearchResultLayoutVisibility(false);
        }
    }

    public abstract void updateTopMenuItemStatus(boolean forceToHideContent);

    public abstract boolean hasEditPrivileges();

    @Override
    public abstract void toggleSelectAll();

    public abstract void updateBottomMenuItemStatus();

    protected abstract void connectBottomBarMenu();

    protected abstract boolean isOnFilter();


    @Override
    public void onSelectionModeChanged(boolean onSelectionMode) {
        mSelectionMode = onSelectionMode;
        // Entering selection mode redraws the focused item so its focus look goes away, then
        // clears the focus; leaving it deselects all data.
        if (onSelectionMode) {
            mRecyclerView.getAdapter().notifyItemChanged(mFocusedItem);
            mFocusedItem = -1;
            updateBottomMenuItemStatus();
        } else {
            setAllDataSelected(false);
        }
        mRecyclerView.stopScroll();
    }

    public void selectPosition(int position) {
        if (-1 == position) return;

        if (mSelectionMode) {
            //Toggle selection
            toggleSelection(position);
        } else {
            // Change current item position focus.
            mRecyclerView.getAdapter().notifyItemChanged(mFocusedItem);
            // Both the old and the new position are notified so the focus highlight moves between
            // them.
            mFocusedItem = position;
            mRecyclerView.getAdapter().notifyItemChanged(mFocusedItem);

            onClickItem(position);
        }
    }

    protected abstract void setModelSelectAll(boolean selectAllData);

    protected abstract int getModelTotal();

    /**
     * Updates the model first, so the toolbar count and the bottom menu read the new selection
     * before the list redraws.
     */
    protected void setAllDataSelected(boolean dataSelected) {
        setModelSelectAll(dataSelected);
        updateAfterSelection();
    }

    protected void updateAfterSelection() {
        updateSelectedTextOnToolbar();
        updateBottomMenuItemStatus();
        notifyDataSetChanged();
    }

    protected abstract int getSelectedSize();

    protected abstract void onClickItem(int pos);

    // Toggle selection status of item when it is in selection mode.
    protected abstract void toggleSelection(int position);

    public void longClickToSelect(int position) {
        // Needs edit privileges, no active selection mode and a valid position, and then selects
        // the pressed item as the first entry.
        if (hasEditPrivileges() && !mSelectionMode && -1 != position) {
            mFragment.enterSelectionMode();
            selectPosition(position);
        }
    }


    public void notifyDataSetChanged() {
        mRecyclerView.getAdapter().notifyDataSetChanged();
    }


    public void setWaitTofilter(boolean waitToFilter) {
        mWaitToFilter = waitToFilter;
    }

    public boolean isWaitTofilter() {
        return mWaitToFilter;
    }

    protected void setOperatingLoadingMaskVisble(boolean isVisible) {
        Log.e(TAG, Boolean.toString(isVisible));
        // Dismisses any existing mask first, so at most one mask exists and passing false just
        // hides it.
        if (mLoadingMask != null) {
            mLoadingMask.dismiss();
            mLoadingMask = null;
        }

        if (isVisible) {
            // Uses the fragment's context, so mFragment must be set before a mask can be shown.
            mLoadingMask = OperatingLoadingMask.createLoadingMask(mFragment.getContext());
            mLoadingMask.delayShow();
        }
    }

    /**
     * Passing false lets the top menu and the search bar show their content again once the data
     * has arrived.
     */
    protected void onLoadFinished() {
        notifyDataSetChanged();
        updateTopMenuItemStatus(false);
        updateSearchResultBar(false);
        mListView.updatePageView(BaseListView.PAGE_STATE.NORMAL);
    }

    /**
     * Leaves the page state alone, since a load-more shows only the footer and never the busy
     * page.
     */
    protected void onLoadMoreFinished() {
        mListView.setLoadingItemDecorationVisible(false);
        notifyDataSetChanged();
        updateSearchResultBar(false);
    }

    /**
     * Also hides any operation mask, so it ends both loads and mask-guarded operations.
     */
    protected void onActionFinished() {
        setOperatingLoadingMaskVisble(false);
        updateSearchResultBar(false);
        notifyDataSetChanged();
        mListView.updatePageView(BaseListView.PAGE_STATE.NORMAL);
    }

    protected void onActionFailed(int titleId) {
        setOperatingLoadingMaskVisble(false);
        // At most one failure dialog is shown; further failures only hide the mask until the dialog
        // is dismissed and the reference cleared.
        if (mAlterDialog == null) {
            mAlterDialog = new AlertDialog.Builder(mListView.getContext())
                    .setTitle(titleId)
                    .setMessage(SynoUtils.getString(R.string.error_operation_failed))
                    .setPositiveButton(R.string.str_ok, null).create();
            mAlterDialog.setOnDismissListener(dialog -> mAlterDialog = null);
            mAlterDialog.show();
        }
    }
}
