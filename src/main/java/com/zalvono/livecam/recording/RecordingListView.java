/*
 * Provides the recording list's view and hands data, refresh and selection to the
 * RecordingListViewController singleton. getListView creates the RecordingRecyclerView lazily and
 * binds it to the controller. The empty-state text depends on the login's playback permission.
 */
package com.zalvono.livecam.recording;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.zalvono.livecam.R;
import com.zalvono.livecam.adaptor.SelectionModeInterface;
import com.zalvono.livecam.ui.BaseListView;
import com.zalvono.svslib.core.model.LoginModel;

public class RecordingListView extends BaseListView {

    private RecyclerView mRecyclerView;

    public RecordingListView(Context context) {
        super(context);
    }

    public RecordingListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RecordingListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected int getEmptyStyleTextId() {
        // Without playback permission, the empty list shows a permission message instead of the
        // no-event text.
        return LoginModel.INSTANCE.getAllowPlayback() ? R.string.str_no_event : R.string.no_permission_play_video;
    }

    @Override
    protected void onRefresh() {
        RecordingListViewController.getInstance().load();
    }

    @Override
    protected View getListView() {
        // The recycler view is built once per list view, so initCtrl and the cancel listener are
        // set up only once.
        if (mRecyclerView == null) {
            mRecyclerView = new RecordingRecyclerView(getContext());
            RecordingListViewController controller = RecordingListViewController.getInstance();
            controller.initCtrl(this, mRecyclerView);
            // Cancelling a search result resets the filter and reloads the list.
            mSearchResultCancel.setOnClickListener(v -> controller.resetFilterAndRefresh());
        }
        return mRecyclerView;
    }

    @Override
    protected SelectionModeInterface getAdapterInterface() {
        return RecordingListViewController.getInstance();
    }

    @Override
    public boolean isEmpty() {
        // Emptiness comes from the controller's model, not from the recycler view's adapter.
        return RecordingListViewController.getInstance().getModel().isEmpty();
    }

    @Override
    protected int getEmptyStyleImgId() {
        return R.drawable.icon_recording_empty;
    }
}
