/*
 * Singleton that ties the snapshot data source (ThumbDataSource, which holds the items and their
 * selection) and the SnapshotFilterModel to the fragment and list view. User commands such as
 * load, delete, download and lock go to the data source. The data source reports completion by
 * posting ThumbDataSource.Event values on the event bus, and onActionDone passes them on to the
 * base class's finish and failure handlers. Top and bottom menu items are enabled from the data
 * state together with the login permissions. getInstance builds the models and registers the
 * controller on the bus, and release undoes both so that the next getInstance call creates a fresh
 * controller.
 */
package com.zalvono.livecam.snapshot;

import android.app.AlertDialog;
import android.content.Context;
import android.util.Log;
import android.util.SparseArray;
import android.view.MenuItem;

import com.squareup.otto.Subscribe;
import com.zalvono.livecam.R;
import com.zalvono.livecam.download.DownloadController;
import com.zalvono.livecam.events.BusProvider;
import com.zalvono.livecam.grid.GridListViewController;
import com.zalvono.livecam.snapshot.model.ThumbDataSource;
import com.zalvono.livecam.snapshot.tasks.SrvSnapshotDownloadTask;
import com.zalvono.livecam.snapshot.vos.SrvSnapshotListVo;
import com.zalvono.livecam.utils.SynoUtils;
import com.zalvono.svslib.core.model.LoginModel;

import java.util.ArrayList;
import java.util.concurrent.Callable;

public class SnapshotListViewController extends GridListViewController {

    private static final String TAG = "SnapshotListViewController";

    private static SnapshotListViewController mInstance = null;

    private ThumbDataSource mModel = null;
    private SnapshotFilterModel mFilterModel = null;


    public static SnapshotListViewController getInstance() {

        if (null == mInstance) {

            synchronized (SnapshotListViewController.class) {

                if (null == mInstance) {

                    // A new controller gets its models built and its bus registration before it is
                    // returned, so onActionDone can receive events from then on.
                    mInstance = new SnapshotListViewController();
                    mInstance.initModel();
                    BusProvider.register(mInstance);

                    Log.i(TAG, "Create a new controller");
                }
            }

        }

        return mInstance;
    }

    public void release() {
        if (null != mInstance) {

            synchronized (SnapshotListViewController.class) {

                if (null != mInstance) {

                    // Clears the filter and stops any running load before unregistering from the
                    // bus. After mInstance is nulled, getInstance creates a new controller with
                    // new models.
                    resetModel();
                    resetList();

                    BusProvider.unregister(mInstance);

                    mInstance = null;
                    Log.i(TAG, "Release this controller");
                }
            }

        }
    }

    @Override
    public boolean hasEditPrivileges(){

        // Having any one of the lock, download or delete permissions is enough, and this decides
        // whether Select can be enabled.
        return LoginModel.INSTANCE.getAllowSnapshotLock()
                || LoginModel.INSTANCE.getAllowSnapshotDownload()
                || LoginModel.INSTANCE.getAllowSnapshotDelete();
    }

    public void initModel() {

        mModel = new ThumbDataSource();
        mFilterModel = new SnapshotFilterModel();
    }

    public void setFilterModel(SnapshotFilterModel filterModel) {

        synchronized (SnapshotListViewController.class) {
            // Stores the given object itself; SnapshotFilterActivity passes its working copy here.
            mFilterModel = filterModel;
        }
    }

    public ThumbDataSource getModel() {

        return mModel;
    }

    public SnapshotFilterModel getFilterModel(){

        return mFilterModel;
    }

    @Override
    protected boolean checkAllElementsValid() {

        boolean isValid = super.checkAllElementsValid();

        if( mModel != null && mFilterModel != null){

            isValid = isValid && true;

        }else{

            // Logs which of the two models is missing before reporting the controller as not
            // valid.
            Log.e(TAG, String.format("Some variables are null model[%s], filtermodle[%s]",
                    Boolean.toString(mModel == null), Boolean.toString(mFilterModel == null)));

            isValid = false;
        }

        return isValid;
    }

    @Override
    public void load() {

        // The superclass load runs first, then the connection flag decides between fetching data
        // and clearing the page.
        super.load();

        if(mIsConnectAlive){

            mModel.load();

        }else{

            clearPageDataOnUIThread();
        }
    }

    @Override
    public void loadMore() {

        super.loadMore();

        // Unlike load, this does not check the connection flag before asking for more data.
        mModel.loadMore();
    }

    public void doDelete(Context context, final Callable<Void> postDoDelete) {

        // The selected positions are read before selection mode is left, and this same list is
        // what the confirmation deletes later.
        final ArrayList<Integer> selectedPosition = mModel.getSelectedPosition();

        mFragment.leaveSelectionMode();

        // Refuse to delete while an unlocked selected snapshot is still being downloaded
        for( int pos : selectedPosition){

            SrvSnapshotListVo.SnapshotVo item = mModel.get(pos);

            // Locked items are skipped in this check; only unlocked ones are tested against
            // running snapshot downloads by file name.
            if(false == item.isLocked()){

                DownloadController downloader = DownloadController.getInstance();

                if (downloader.isFileDownloading(DownloadController.DownLoadType.SNAPSHOT,mModel.get(pos).getFileName())) {

                    final AlertDialog dialog = new AlertDialog.Builder(context)
                            .setMessage(SynoUtils.getString(R.string.str_abort_delete_since_downloading))
                            .setPositiveButton(SynoUtils.getString(android.R.string.ok), null)
                            .create();
                    dialog.show();
                    // One downloading item stops the whole delete, and selection mode has already
                    // been left.
                    return;
                }
            }
        }

        new AlertDialog.Builder(context)
                .setMessage(SynoUtils.getString(R.string.delete_select))
                .setPositiveButton(SynoUtils.getString(android.R.string.ok), (dialog, which) -> {
                    // Deletion only starts from the OK button; Cancel does nothing further.
                    mModel.delete(selectedPosition);

                    try {
                        postDoDelete.call();
                    }catch(Exception e){
                        // A failing callback is only logged, and the delete that has already been
                        // requested goes ahead.
                        Log.e(TAG,e.getMessage().toString());
                        e.printStackTrace();
                    }
                })
                .setNegativeButton(SynoUtils.getString(android.R.string.cancel), null)
                .create().show();
    }

    public void doDownload(DownloadController.DownLoadType type){

        final ArrayList<Integer> selectedPosition = mModel.getSelectedPosition();
        SrvSnapshotListVo.SnapshotVo item;

        for(int i=0;i<selectedPosition.size();i++) {

            item = mModel.get(selectedPosition.get(i));

            // Each selected snapshot gets its own request built from its id, and it is queued
            // under its file name.
            SrvSnapshotDownloadTask downloadTask = SrvSnapshotDownloadTask.create(item.getId());

            DownloadController.getInstance().addTask(type,DownloadController.getInstance().genTask(downloadTask.getRequest(),item.getFileName(),type),item.getFileName());
        }

        mFragment.leaveSelectionMode();
        // Downloading starts once, after every selected item has been queued.
        DownloadController.getInstance().start(type);

    }

    public void doLockUnlock(boolean doLock){

        if (doLock) {

            // The whole current selection is locked or unlocked in a single data-source call.
            mModel.lock(mModel.getSelectedPosition());

        } else {

            mModel.unlock(mModel.getSelectedPosition());
        }

        mFragment.leaveSelectionMode();
    }

    @Override
    public void toggleSelectAll() {

            // If everything is already selected, this clears the selection; otherwise it selects
            // all items.
            setAllDataSelected(! mModel.isCurSelectAll());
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
    public void resetModel(){

        mFilterModel.reset();
        // Any load in flight is aborted before the data is reset.
        mModel.abortLoad();
        mModel.reset();
    }

    @Override
    public void updateTopMenuItemStatus(boolean forceToHideContent) {

        SnapshotFragment snapshotFragment = (SnapshotFragment) mFragment;

        MenuItem selectItem = snapshotFragment.getMenuItem(R.id.menu_item_select);
        MenuItem fileterItem =snapshotFragment.getMenuItem(R.id.menu_item_filter);

        // Filter stays enabled for an empty list while a filter is active, so the user can still
        // change a filter that matches nothing; for example, an empty list with mLock 1 and no
        // load running enables Filter but disables Select. Passing true disables both items.
        boolean filterEnable = forceToHideContent ? false : (!mModel.isEmpty() || mFilterModel.isOnFilter()) && !mModel.isLoading();
        SynoUtils.setMenuItemEnabled(fileterItem, filterEnable);

        boolean selectEnable = forceToHideContent ? false : !mModel.isEmpty() && !mModel.isLoading() && hasEditPrivileges();
        SynoUtils.setMenuItemEnabled(selectItem,selectEnable);
    }

    @Override
    public void updateBottomMenuItemStatus() {

        SparseArray<SrvSnapshotListVo.SnapshotVo> selectedData = mModel.getSelectedData();

        boolean deleteEnable = false;
        boolean lockEnable = false;
        boolean unlockEnable = false;
        boolean downloadEnable = false;

        SnapshotFragment snapshotFragment = (SnapshotFragment) mFragment;

        // With nothing selected, all four bottom items stay disabled.
        if (selectedData.size() > 0) {

            int lockCount = 0;
            int unLockCount = 0;

            for (int i = 0; i < selectedData.size(); i++) {
                if (selectedData.valueAt(i).isLocked()) {
                    ++lockCount;
                } else {
                    ++unLockCount;
                }
                // Only whether each count is zero matters, so the loop stops once both kinds have
                // been seen.
                if (0 != lockCount && 0 != unLockCount) {
                    break;
                }
            }

            // Unlock needs at least one locked item, and lock or delete need at least one unlocked
            // item. For example, 2 locked and 1 unlocked enables all four when permitted, while 3
            // locked disables lock and delete. Download depends only on the permission.
            unlockEnable = 0 == lockCount ? false : LoginModel.INSTANCE.getAllowSnapshotLock() ;
            lockEnable = 0 == unLockCount ? false : LoginModel.INSTANCE.getAllowSnapshotLock() ;
            deleteEnable = 0 == unLockCount ? false : LoginModel.INSTANCE.getAllowSnapshotDelete() ;
            downloadEnable = LoginModel.INSTANCE.getAllowSnapshotDownload();

        }

        SynoUtils.setMenuItemEnabled(snapshotFragment.getMenuItem(R.id.menu_item_delete),deleteEnable);
        SynoUtils.setMenuItemEnabled(snapshotFragment.getMenuItem(R.id.menu_item_lock),lockEnable);
        SynoUtils.setMenuItemEnabled(snapshotFragment.getMenuItem(R.id.menu_item_unlock),unlockEnable);
        SynoUtils.setMenuItemEnabled(snapshotFragment.getMenuItem(R.id.menu_item_download),downloadEnable);
    }

    @Override
    protected int getSelectedSize() {

        return mModel.getSelectedSize();
    }

    @Override
    protected void toggleSelection(int pos) {

        // Menus and related state are refreshed only when the data source reports that the toggle
        // took effect.
        if( true == mModel.toggleSelected(pos)){

            updateAfterSelection();
        }
    }

    @Override
    protected void onClickItem(int pos) {

        SnapshotFragment snapshotFragment = (SnapshotFragment) mFragment;
        snapshotFragment.openSnapshotViewer(pos);
    }

    @Override
    protected void setModelSelectAll(boolean setAll) {

        mModel.setAllSelected(setAll);
    }

    @Override
    public void connectBottomBarMenu() {

        mFragment.getSelectionModeBottomMenu().setOnMenuItemClickListener(menuItem -> {
            switch (menuItem.getItemId()){

                case R.id.menu_item_delete:

                    doDelete(mListView.getContext(),() -> {
                        // For delete, the loading mask appears only after the user confirms,
                        // inside the callback; lock and unlock show it straight away, and download
                        // never shows it.
                        setOperatingLoadingMaskVisble(true);
                        return null;
                    });
                    break;

                case R.id.menu_item_download:

                    doDownload( DownloadController.DownLoadType.SNAPSHOT);
                    break;

                case R.id.menu_item_lock:

                    doLockUnlock(true);
                    setOperatingLoadingMaskVisble(true);
                    break;

                case R.id.menu_item_unlock:

                    doLockUnlock(false);
                    setOperatingLoadingMaskVisble(true);
                    break;
            }

            // Returns false for every item, whether or not it was handled above.
            return false;

        });
    }

    /**
     * Called through the event bus with events posted by the data source.
     */
    @Subscribe
    public void onActionDone(ThumbDataSource.Event act) {

        // Events are ignored while either model is missing.
        if(!checkAllElementsValid()){
            return;
        }

        if(ThumbDataSource.Event.LOAD_FINISHED == act) {

            onLoadFinished();

            if(mSelectionMode) {

                // After a reload in selection mode, the select control is enabled only if data
                // remains.
                mFragment.setSelectBtnEnabled( ! mModel.isEmpty() );
            }
        }
        else if (ThumbDataSource.Event.LOAD_MORE_FINISHED == act) {

            onLoadMoreFinished();

        }
        else if (ThumbDataSource.Event.LOCK_FINISHED == act
                || ThumbDataSource.Event.UNLOCK_FINISHED == act
                || ThumbDataSource.Event.DELETE_FINISHED == act)
        {

            // Lock, unlock and delete all finish through the same base handler; any event value
            // not listed in these branches is ignored.
            onActionFinished();
        }
        else if(ThumbDataSource.Event.LOAD_FAILED == act
                || ThumbDataSource.Event.LOCK_FAILED == act
                || ThumbDataSource.Event.UNLOCK_FAILED == act)
        {

            onActionFailed(R.string.str_snapshot);
        }
    }



}
