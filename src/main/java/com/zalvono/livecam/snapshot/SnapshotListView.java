/*
 * Container for the snapshot list that supplies the empty-state text and image, refresh handling
 * and the grid view to the base list view. On the first getListView call it builds a
 * SnapshotRecyclerView, hands it to the singleton controller and wires the search-cancel button.
 * Emptiness and selection handling are delegated to that controller and its data model.
 */
package com.zalvono.livecam.snapshot;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.zalvono.livecam.R;
import com.zalvono.livecam.adaptor.SelectionModeInterface;
import com.zalvono.livecam.ui.BaseListView;
import com.zalvono.svslib.core.model.LoginModel;

public class SnapshotListView extends BaseListView {

    private SnapshotRecyclerView mRecyclerView;

    public SnapshotListView(Context context) {
        super(context);
    }

    public SnapshotListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SnapshotListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected int getEmptyStyleTextId() {
        boolean allowSnapShotView = LoginModel.INSTANCE.getAllowSnapshotView();

        // A user without snapshot-view permission sees the not-authorised message instead of the
        // "no snapshots" one.
        return allowSnapShotView ? R.string.str_no_any_snapshot : R.string.no_authorized_snapshots;
    }

    @Override
    protected int getEmptyStyleImgId() {
        return R.drawable.icon_snapshot_empty;
    }

    @Override
    protected void onRefresh() {
        SnapshotListViewController.getInstance().load();
    }

    @Override
    protected View getListView() {
        // The grid is built only once, so initCtrl and the cancel listener are set up a single
        // time for this view.
        if( null == mRecyclerView){

            mRecyclerView = new SnapshotRecyclerView(getContext());
            final SnapshotListViewController ctrl = SnapshotListViewController.getInstance();
            ctrl.initCtrl(this,mRecyclerView);
            // Cancelling a search result clears the filter and reloads the list.
            mSearchResultCancel.setOnClickListener(view -> ctrl.resetFilterAndRefresh());
        }

        return mRecyclerView;
    }

    @Override
    protected SelectionModeInterface getAdapterInterface() {

        return SnapshotListViewController.getInstance();
    }

    @Override
    public boolean isEmpty() {
        return SnapshotListViewController.getInstance().getModel().isEmpty();
    }
}
