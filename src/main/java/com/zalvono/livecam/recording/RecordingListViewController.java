/*
 * Singleton controller for the recording grid: it owns a RecordingDataSource and a
 * RecordingFilterModel and forwards loading, paging, selection and the delete, lock, unlock and
 * download actions to them. It also enables the top and bottom menu items from the current
 * selection, the login permissions and the websocket connection state. getInstance builds the
 * models and registers the object on the Otto bus, and the data source's RecordingDataSource.Event
 * values then arrive at onActionDone, which calls the base class's finish or failure handlers.
 * release resets both models and the list, unregisters from the bus and clears the instance, so
 * the next getInstance starts fresh. Each menu action reads the selected positions before it calls
 * leaveSelectionMode.
 */
package com.zalvono.livecam.recording;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.util.SparseArray;
import android.view.MenuItem;

import com.squareup.otto.Subscribe;
import com.zalvono.livecam.R;
import com.zalvono.livecam.activities.RecordingPlayerActivity;
import com.zalvono.livecam.download.DownloadController;
import com.zalvono.livecam.edge.EdgeProfile;
import com.zalvono.livecam.events.BusProvider;
import com.zalvono.livecam.grid.GridListViewController;
import com.zalvono.livecam.models.EdgeRecModel;
import com.zalvono.livecam.recording.model.RecordingDataSource;
import com.zalvono.livecam.recording.model.RecordingFilterModel;
import com.zalvono.livecam.recording.tasks.EdgeRecordingDownloadTask;
import com.zalvono.livecam.recording.tasks.SrvRecordingDownloadTask;
import com.zalvono.livecam.utils.SynoUtils;
import com.zalvono.livecam.websockets.CommuWebsocket;
import com.zalvono.svslib.core.model.LoginModel;
import com.zalvono.svslib.core.model.RecModel;

import java.util.ArrayList;
import java.util.concurrent.Callable;

public class RecordingListViewController extends GridListViewController
{
	private static final String TAG = RecordingListViewController.class.getSimpleName();
	private final static int NO_ERROR = 0;

	private RecordingDataSource mModel = null;
	private RecordingFilterModel mFilterModel = null;

	/**
	 * Shared instance, created by getInstance and set back to null by release.
	 */
	private static RecordingListViewController mInstance;

	/**
	 * Double-checked locking on the class object: the outer null test skips the lock once the
	 * instance exists, and the inner test stops two threads that both saw null from each building
	 * one. Inside the lock the new object gets its models and bus registration before the lock is
	 * released.
	 */
	public static RecordingListViewController getInstance() 
	{
		if(mInstance == null) {
			synchronized (RecordingListViewController.class) {
				if(mInstance == null) {
					mInstance = new RecordingListViewController();
					mInstance.initModel();
					BusProvider.register(mInstance);
					Log.i(TAG, "Create a new controller");
				}
			}
		}

		return mInstance;
	}

	@Override
	public boolean hasEditPrivileges() {
		return (LoginModel.INSTANCE.getAllowLockRec() || LoginModel.INSTANCE.getAllowDeleteRec() ||
				LoginModel.INSTANCE.getAllowDownloadRec() || !CommuWebsocket.getInstance().isConnected());
	}

	/**
	 * Takes the same class lock as getInstance, so a release cannot interleave with creation. A
	 * second call finds mInstance null and returns at once.
	 */
	public void release() {
		if(mInstance == null) return;

		synchronized (RecordingListViewController.class) {
			if(mInstance != null) {
				resetModel();
				resetList();
				BusProvider.unregister(mInstance);
				mInstance = null;
				Log.i(TAG, "Release this controller");
            }
        }
    }

    /**
     * Replaces both models with new objects; references that callers took earlier from getModel or
     * getFilterModel still point at the old ones.
     */
    public void initModel() {
        mModel = new RecordingDataSource();
        mFilterModel = new RecordingFilterModel();
    }

    /**
     * Uses the same class-level lock as getInstance and release.
     */
    public void setFilterModel(RecordingFilterModel filterModel) {
        synchronized (RecordingListViewController.class) {
            mFilterModel = filterModel;
        }
    }

    public RecordingDataSource getModel() {
        return mModel;
    }

    public RecordingFilterModel getFilterModel(){
        return mFilterModel;
    }

    @Override
    protected boolean checkAllElementsValid() {
        boolean flagIsAllElemntValid = super.checkAllElementsValid();

        boolean shouldAssertModel = (mModel == null);

        if(shouldAssertModel) {
            flagIsAllElemntValid = false;
            Log.e(TAG, String.format("Some variables are null model[%s]", Boolean.toString(shouldAssertModel)));
        }

        return flagIsAllElemntValid;
    }

    @Override
    public void load() {
        super.load();
        mModel.load();
    }

    @Override
    public void loadMore() {
        super.loadMore();
        mModel.loadMore();
    }

    @Override
    public void toggleSelectAll() {
        setAllDataSelected(!mModel.isCurSelectAll());
    }

    @Override
    protected boolean isOnFilter() {
        return mFilterModel.isOnFilter();
    }

    @Override
    protected int getModelTotal() {
        return mModel.getTotal();
    }

    @Override
    public void resetModel() {
        mFilterModel.reset();
        mModel.abortLoad();
        mModel.reset();
    }

    @Override
    public void updateTopMenuItemStatus(boolean isSafeGridMaskVisible) {
        RecordingFragment fragment = (RecordingFragment)mFragment;
        boolean isEmptyStatus = (mModel.isEmpty() && !mFilterModel.isOnFilter());
        boolean isFilterVisible = (!isEmptyStatus && !mModel.isLoading());
        boolean isSelectionVisible = (!mModel.isEmpty() && !mModel.isLoading() && hasEditPrivileges());

        SynoUtils.setMenuItemEnabled(fragment.getMenuItem(R.id.menu_item_filter),
                (!isSafeGridMaskVisible && isFilterVisible));
        SynoUtils.setMenuItemEnabled(fragment.getMenuItem(R.id.menu_item_select),
                (!isSafeGridMaskVisible && isSelectionVisible));
    }

    @Override
    public void updateBottomMenuItemStatus() {
        RecordingFragment fragment = (RecordingFragment)mFragment;
        boolean isDeleteEnable = false;
        boolean isLockEnable = false;
        boolean isUnlockEnable = false;
        boolean isDownloadEnable = false;
        SparseArray<RecModel> selectedSA = mModel.getSelectedData();
        int selectCount = selectedSA.size();

        if(selectCount > 0) {
            int nLocked                 = 0;
            int nRecorded               = 0;
            int nRecording              = 0;
            RecModel         recModel;
            int recStatus;
            for (int i = 0; i < selectedSA.size(); i++) {
                recModel = selectedSA.valueAt(i);
                recStatus = recModel.getStatus();
                // edge recordings still in progress are not counted
                if (!((recModel instanceof EdgeRecModel) &&
                      (recStatus == RecordingDataSource.RecStatus.RECORDING.ordinal()))) {
                    if (RecordingDataSource.RecStatus.LOCKED.ordinal() == recStatus) {
                        nLocked++;
                    } else if (RecordingDataSource.RecStatus.RECORDED.ordinal() == recStatus) {
                        nRecorded++;
                    } else if (RecordingDataSource.RecStatus.RECORDING.ordinal() == recStatus) {
                        nRecording++;
                    }
                    // Once all three counts are non-zero, further items cannot change any of the
                    // four results, so the scan stops.
                    if ((nLocked != 0) && (nRecorded != 0) && (nRecording != 0)) {
                        break;
                    }
                }
            }

            isLockEnable = (nRecorded != 0 && nRecording == 0) &&
                            (LoginModel.INSTANCE.getAllowLockRec() || !CommuWebsocket.getInstance().isConnected());
            isUnlockEnable = (nLocked != 0 && nRecording == 0) &&
                             (LoginModel.INSTANCE.getAllowLockRec() || !CommuWebsocket.getInstance().isConnected());
            isDeleteEnable = ((nRecorded != 0 || nRecording != 0) &&
                              (LoginModel.INSTANCE.getAllowDeleteRec() || !CommuWebsocket.getInstance().isConnected()));
            isDownloadEnable = ((nLocked != 0 || nRecorded != 0 || nRecording != 0) &&
                                (LoginModel.INSTANCE.getAllowDownloadRec() || !CommuWebsocket.getInstance().isConnected()));
        }

        SynoUtils.setMenuItemEnabled(fragment.getMenuItem(R.id.menu_item_delete),   isDeleteEnable);
        SynoUtils.setMenuItemEnabled(fragment.getMenuItem(R.id.menu_item_lock),     isLockEnable);
        SynoUtils.setMenuItemEnabled(fragment.getMenuItem(R.id.menu_item_unlock),   isUnlockEnable);
        SynoUtils.setMenuItemEnabled(fragment.getMenuItem(R.id.menu_item_download), isDownloadEnable);
    }

    @Override
    protected int getSelectedSize() {
        return mModel.getSelectedSize();
    }

    @Override
    protected void toggleSelection(int position) {
        // The view is refreshed only when the data source reports that the toggle changed the
        // selection.
        boolean isUpdate = mModel.toggleSelected(position);
        if(true == isUpdate) {
            updateAfterSelection();
        }
    }

    @Override
    protected void onClickItem(int position) {
        // The item is read through the singleton, which is the same data source this controller
        // holds.
        RecModel rec = RecordingListViewController.getInstance().getModel().get(position);
        int strId = 0;
        // The permission refusal applies only while the websocket is connected; when it is
        // disconnected, playback is not checked against the login. An edge recording whose status
        // equals the EdgeProfile recording ordinal gets a message instead of the player.
        if (!LoginModel.INSTANCE.getAllowPlayback() && CommuWebsocket.getInstance().isConnected()) {
            strId = R.string.no_permission_play_video;
        } else if ((rec instanceof EdgeRecModel) &&
                   (rec.getStatus() == EdgeProfile.EventStatus.API_EVENT_ST_RECORDING.ordinal())) {
            strId = R.string.play_recording_seamless_msg;
        }
        if (strId != 0) {
            new AlertDialog.Builder(getRecyclerView().getContext())
                    .setMessage(SynoUtils.getString(strId))
                    .setPositiveButton(R.string.str_yes, null)
                    .create().show();
        } else {
            Intent intent = new Intent(getRecyclerView().getContext(), RecordingPlayerActivity.class);
            // The extra carries the list position, not a recording id, so it refers to the item at
            // that index in the data source.
            intent.putExtra(RecordingPlayerActivity.RECORD_ID, position);
            getRecyclerView().getContext().startActivity(intent);
        }
    }
    @Override
    protected void setModelSelectAll(boolean isSelectAll) {
        mModel.setAllSelected(isSelectAll);
    }

    /**
     * Passes all selected positions to the data source; the outcome comes back as a LOCK or UNLOCK
     * event to onActionDone.
     */
    private void doLockUnlock(boolean isLock) {
        if(isLock) {
            mModel.lock(mModel.getSelectedPosition());
        }
        else {
            mModel.unlock(mModel.getSelectedPosition());
        }
        mFragment.leaveSelectionMode();
    }

    private void doDelete(Context context, final Callable<Void> delCallBack) {
        // The positions are captured here because the dialog's OK handler runs later, after
        // selection mode has been left.
        final ArrayList<Integer> selectedPosition = mModel.getSelectedPosition();

        // Selection mode is left even when the delete is then refused or cancelled.
        mFragment.leaveSelectionMode();

        // Refuses the whole delete, after showing its own message, if any selected unlocked
        // recording is in the download queue.
        if(checkFileDownloading(context, selectedPosition)){
            return;
        }

        new AlertDialog.Builder(context)
                .setMessage(SynoUtils.getString(R.string.delete_select))
                .setPositiveButton(SynoUtils.getString(android.R.string.ok), (DialogInterface dialog, int which) -> {
                    mModel.delete(selectedPosition);
                    try {
                        // The callback runs only after the user confirms and delete has been
                        // called; an exception from it is logged and not rethrown.
                        delCallBack.call();
                    } catch(Exception e) {
                        Log.e(TAG, e.getMessage().toString());
                        e.printStackTrace();
                    }
                })
                .setNegativeButton(SynoUtils.getString(android.R.string.cancel), null)
                .show();
	}
	
	/**
	 * Queues one download task for each selected item and then starts the recording queue once,
	 * after every task has been added.
	 */
	private void doDownload() {
        ArrayList<Integer> positions = mModel.getSelectedPosition();
        for(int i = 0; i < positions.size(); i++) {
            RecModel target = mModel.get(positions.get(i));
            if (target instanceof EdgeRecModel) {
                // edge recordings still in progress are skipped
                if (target.getStatus() != RecordingDataSource.RecStatus.RECORDING.ordinal()) {
                    EdgeRecModel edgeRecording = (EdgeRecModel) target;
                    DownloadController.getInstance().addTask(
                            DownloadController.DownLoadType.RECORDING,
                            new EdgeRecordingDownloadTask(edgeRecording.getEdgeProfile()),
                            edgeRecording.getEdgeProfile().fileName
                    );
                }
            } else {
                // The task name is the text after the last '/'. Example: "a/b/c.mp4" gives
                // "c.mp4"; a name with no '/' gives -1, and substring(0) keeps the whole name.
                int startPos = target.getFileName().lastIndexOf("/");
                DownloadController.getInstance().addTask(
                        DownloadController.DownLoadType.RECORDING,
                        DownloadController.getInstance().genTask(
                                new SrvRecordingDownloadTask(
                                        target.getId(), target.getMountId(), target.getArchId()).getRequest(),
                                target.getFileName().substring(startPos + 1),
                                DownloadController.DownLoadType.RECORDING),
                        target.getFileName().substring(startPos + 1)
                );
            }
        }

        mFragment.leaveSelectionMode();
        DownloadController.getInstance().start(DownloadController.DownLoadType.RECORDING);
    }

    /**
     * Returns true and shows one dialog for the first selected unlocked item whose file name is
     * queued for download; with an empty queue it returns false without looking at the items.
     */
    private boolean checkFileDownloading(Context context, ArrayList<Integer> positions){
        boolean isDownloading = false;

        if (!DownloadController.getInstance().isEmpty()){
            for (int i =0 ; i<positions.size(); i++){
                RecModel target = mModel.get(positions.get(i));
                int startPos = target.getFileName().lastIndexOf("/");
                // Unlike doDownload, names without a '/' are skipped here with a warning.
                if (startPos < 0){
                    Log.w(TAG, "Can not find filename: "+target.getFileName());
                    continue;
                }
                String fileName = target.getFileName().substring(startPos+1);

                // Locked items are not checked against the queue.
                if( target.getStatus() == RecordingDataSource.RecStatus.LOCKED.ordinal()){
                    continue;
                }

                if (DownloadController.getInstance().isFileDownloading(
                        DownloadController.DownLoadType.RECORDING, fileName)){

                    new AlertDialog.Builder(context)
                            .setMessage(SynoUtils.getString(R.string.str_abort_delete_since_downloading))
                            .setPositiveButton(SynoUtils.getString(android.R.string.ok), null)
                            .show();
                    isDownloading = true;
                    break;
                }

            }
        }

        return isDownloading;
    }

	@Override
    public void connectBottomBarMenu() {
        mFragment.getSelectionModeBottomMenu().setOnMenuItemClickListener(
            (MenuItem item) -> {
                switch (item.getItemId()) {
                    case R.id.menu_item_download: {
                        doDownload();
                        return true;
                    }
                    case R.id.menu_item_delete: {
                        doDelete(mListView.getContext(), () -> {
                            setOperatingLoadingMaskVisble(true);
                            return null;
                        });
                        return true;
                    }
                    case R.id.menu_item_lock: {
                        doLockUnlock(true);
                        setOperatingLoadingMaskVisble(true);
                        return true;
                    }
                    case R.id.menu_item_unlock: {
                        doLockUnlock(false);
                        setOperatingLoadingMaskVisble(true);
                        return true;
                    }
                    default:
                        return false;
                }
            }
        );
    }

    @Subscribe
    public void onActionDone(RecordingDataSource.Event event) {
        if(!checkAllElementsValid()) {
            return;
        }

        if (RecordingDataSource.Event.LOAD_FINISHED == event) {
            onLoadFinished();
            if (mSelectionMode) {
                mFragment.setSelectBtnEnabled(!mModel.isEmpty());
            }
        } else if (RecordingDataSource.Event.LOAD_MORE_FINISHED  == event) {
            onLoadMoreFinished();
        } else if ((RecordingDataSource.Event.LOCK_FINISHED      == event) ||
                   (RecordingDataSource.Event.UNLOCK_FINISHED    == event) ||
                   (RecordingDataSource.Event.DELETE_FINISHED    == event)) {
            onActionFinished();
        } else if ((RecordingDataSource.Event.LOCK_FAILED        == event) ||
                   (RecordingDataSource.Event.UNLOCK_FAILED      == event)) {
            onActionFailed(R.string.recording);
        }
    }
}
