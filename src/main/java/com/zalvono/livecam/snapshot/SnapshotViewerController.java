/*
 * Coordinates the snapshot viewer as one shared instance: it keeps the views handed over by the
 * viewer activity, tracks the current snapshot by an index that skips header rows, and converts
 * between that index and the model's index that includes headers. Each position change moves the
 * selection in the shared model, rewrites the date and time text, updates which menu actions are
 * shown or enabled, and scrolls the thumbnail and full-view lists. Menu taps are passed to
 * SnapshotListViewController, and their results arrive as bus events that hide the loading mask,
 * re-check the position or show an error dialog. getInstance registers with the bus and release
 * unregisters and discards the instance, so views must be set again afterwards.
 */
package com.zalvono.livecam.snapshot;

import android.app.AlertDialog;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.Log;
import android.util.SparseArray;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.ActionMenuView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.squareup.otto.Subscribe;
import com.zalvono.livecam.R;
import com.zalvono.livecam.download.DownloadController;
import com.zalvono.livecam.download.OperatingLoadingMask;
import com.zalvono.livecam.events.BusProvider;
import com.zalvono.livecam.snapshot.model.ThumbDataSource;
import com.zalvono.livecam.snapshot.vos.SrvSnapshotListVo;
import com.zalvono.livecam.utils.SvsDateUtils;
import com.zalvono.livecam.utils.SynoUtils;
import com.zalvono.svslib.core.model.LoginModel;

import java.util.Date;

public class SnapshotViewerController {
    private static final String TAG = "SnapshotViewerController";

    /**
     * Volatile so the double-checked locking in getInstance and release never sees a half-built
     * instance.
     */
    private static volatile SnapshotViewerController mInstance = null;

    private AlertDialog            mAlterDialog = null;
    private OperatingLoadingMask   mLoadingMask = null;

    private SnapshotViewerActivity mActivity = null;
    private TextView               mTitle = null;
    private TextView               mSubTitle = null;
    private MenuItem               mMenuItemDelete = null;
    private MenuItem               mMenuItemDownload = null;
    private MenuItem               mMenuItemLock = null;
    private MenuItem               mMenuItemUnlock = null;
    private FrameLayout           mTotalLayout = null;

    private SnapshotViewerFullViewList mFullViewList = null;

    private ConstraintLayout      mThumbnailViewlayout = null;
    private SnapshotViewerThumbnailViewList mThumbnailViewList = null;

    /**
     * Index among snapshots only, with header rows skipped; -1 until a position is set or after
     * validateCurPos finds no snapshot.
     */
    private int mCurPos = -1;

    private SnapshotListViewController mCtrl = SnapshotListViewController.getInstance();

    public static SnapshotViewerController getInstance() {
        if (null == mInstance) {
            synchronized (SnapshotViewerController.class) {
                if (null == mInstance) {
                    mInstance = new SnapshotViewerController();
                    // Registering lets the @Subscribe methods below receive data source and
                    // download events; release undoes it.
                    BusProvider.register(mInstance);
                    Log.i(TAG, "Create a new controller");
                }
            }
        }
        return mInstance;
    }

    public void release() {
        if (null != mInstance) {
            synchronized (SnapshotViewerController.class){
                if (null != mInstance) {
                    mCtrl.getModel().setSingleSelected(-1, false);
                    // Both lists must have been set before release is called, since they are
                    // released here without a check.
                    mThumbnailViewList.release();
                    mFullViewList.release();
                    BusProvider.unregister(mInstance);
                    // Clearing the field is what lets the next getInstance build a fresh
                    // controller with no leftover views.
                    mInstance = null;
                    Log.i(TAG, "Release this controller");
                }
            }
        }
    }

    public void setActivity(SnapshotViewerActivity activity) {
        mActivity = activity;
    }

    public void setTotalLayout(FrameLayout totalLayout) {
        mTotalLayout = totalLayout;
    }

    public void setThumbnailViewlayout(ConstraintLayout thumbnailViewlayout) {
        mThumbnailViewlayout = thumbnailViewlayout;
    }

    public void setTitleView(TextView title) {
        mTitle = title;
    }

    public void setSubTitle(TextView subTitle) {
        mSubTitle = subTitle;
    }

    public void setFullViewList(SnapshotViewerFullViewList fullViewList) {
        mFullViewList = fullViewList;
    }

    public void setThumbnailViewList(SnapshotViewerThumbnailViewList thumbnailViewList) {
        mThumbnailViewList = thumbnailViewList;
    }

    public void setBottomMenu(ActionMenuView bottomMenu) {
        mMenuItemDelete = bottomMenu.getMenu().findItem(R.id.menu_item_delete);
        mMenuItemDownload = bottomMenu.getMenu().findItem(R.id.menu_item_download);
        mMenuItemLock = bottomMenu.getMenu().findItem(R.id.menu_item_lock);
        mMenuItemUnlock = bottomMenu.getMenu().findItem(R.id.menu_item_unlock);

        // Items start enabled; updateBottomMenuItemStatus narrows them per snapshot and per login
        // permissions on each position change.
        SynoUtils.setMenuItemEnabled(mMenuItemDelete, true);
        SynoUtils.setMenuItemEnabled(mMenuItemDownload, true);
        SynoUtils.setMenuItemEnabled(mMenuItemLock, true);
        SynoUtils.setMenuItemEnabled(mMenuItemUnlock, true);
        bottomMenu.setOnMenuItemClickListener(item -> {
            switch (item.getItemId()) {
                case R.id.menu_item_delete: {
                    // Delete shows the mask only when doDelete invokes the callback, while lock
                    // and unlock show it at once; the download mask comes from the START event in
                    // onDownloadDone.
                    mCtrl.doDelete(mActivity, () -> {
                        setOperatingLoadingMaskVisble(true);
                        return null;
                    });
                    break;
                }
                case R.id.menu_item_download: {
                    mCtrl.doDownload(DownloadController.DownLoadType.SNAPSHOT_VIEWER);
                    break;
                }
                case R.id.menu_item_lock: {
                    mCtrl.doLockUnlock(true);
                    setOperatingLoadingMaskVisble(true);
                    break;
                }
                case R.id.menu_item_unlock: {
                    mCtrl.doLockUnlock(false);
                    setOperatingLoadingMaskVisble(true);
                    break;
                }
            }
            // Returning false reports the click as not consumed.
            return false;
        });
    }

    public int getCurPosition() {
        return mCurPos;
    }

    public void setCurPosition(int newPosition) {
        setCurPosition(newPosition, false);
    }

    public void setCurPosition(int newPosition, boolean byDatasourceReset) {
        setCurPosition(newPosition, byDatasourceReset, false);
    }
    public void setCurPosition(int newPosition, boolean byDatasourceReset, boolean skipSendToFullView) {
        // Out-of-range positions are logged and ignored, leaving selection and scroll unchanged.
        if (newPosition >= getModelSize() || newPosition < 0) {
            Log.i(TAG, String.format("Invalid postion [%d] current data size is [%d]", newPosition, getModelSize()));
            return;
        }
        // Both selection calls take model indices, so the header-free positions are converted
        // first.
        mCtrl.getModel().setSingleSelected(getWithHeaderPosition(mCurPos), false);
        mCtrl.getModel().setSingleSelected(getWithHeaderPosition(newPosition), true);
        mCurPos  = newPosition;
        updateUi();
        // Set before either scroll call, so it is already true while the scroll started here runs.
        isAutoScrolling = true;
        // A data source reset jumps straight to the item; other changes scroll smoothly.
        if (byDatasourceReset) {
            mThumbnailViewList.scrollToPosition(newPosition);
        } else {
            mThumbnailViewList.smoothScrollToPosition(newPosition);
        }
        // Callers pass skipSendToFullView to leave the full-view list where it is; only the
        // thumbnail list is moved then.
        if (!skipSendToFullView) {
            mFullViewList.scrollToPosition(newPosition);
        }
    }

    private void updateUi() {
        // The orientation comes from the system resources rather than the activity. In landscape
        // date and time share one title line, matching the activity hiding the subtitle there.
        if (Configuration.ORIENTATION_LANDSCAPE == Resources.getSystem().getConfiguration().orientation) {
            String dt = getDateText();
            String tm = getTimeText();
            String text = dt + " " + tm;
            mTitle.setText(text);
        } else {
            mTitle.setText(getDateText());
            mSubTitle.setText(getTimeText());
        }
        updateBottomMenuItemStatus();
    }

    private void updateList() {
        // Used after the data changes: both adapters rebind every item, then the text and menu
        // follow the current position.
        mFullViewList.getAdapter().notifyDataSetChanged();
        mThumbnailViewList.getAdapter().notifyDataSetChanged();
        updateUi();
    }

    private void updateBottomMenuItemStatus() {
        // Example: for a locked snapshot the unlock item is shown, lock is hidden, and delete is
        // disabled even when the login allows deleting.
        SrvSnapshotListVo.SnapshotVo vo = getSnapshotVo(mCurPos);
        // Lock and unlock visibility follows the lock state of the snapshot
        mMenuItemLock.setVisible(!vo.isLocked());
        mMenuItemUnlock.setVisible(vo.isLocked());
        // Delete
        SynoUtils.setMenuItemEnabled(mMenuItemDelete, !vo.isLocked() &&
                                                    LoginModel.INSTANCE.getAllowSnapshotDelete());
        // Lock Unlock
        SynoUtils.setMenuItemEnabled(mMenuItemLock, LoginModel.INSTANCE.getAllowSnapshotLock());
        SynoUtils.setMenuItemEnabled(mMenuItemUnlock, LoginModel.INSTANCE.getAllowSnapshotLock());
        // Download
        SynoUtils.setMenuItemEnabled(mMenuItemDownload, LoginModel.INSTANCE.getAllowSnapshotDownload());
    }

    private String getDateText() {
        // createdTm is multiplied by 1000 to give the milliseconds Date expects, so 90 becomes
        // 90,000.
        long timestamp = getSnapshotVo(mCurPos).getCreatedTm() * 1000L;
        return  SvsDateUtils.getDateText(new Date(timestamp));
    }

    private String getTimeText() {
        return  SvsDateUtils.convertTimestampToDateFmtString(getSnapshotVo(mCurPos).getCreatedTm() * 1000L, "HH:mm:ss");
    }

    private boolean checkAllElementsValid() {
        // Events are ignored until the activity has passed these views and menu items, so bus
        // events before setup do nothing.
        return null != mActivity &&
               null != mTitle &&
               null != mSubTitle &&
               null != mThumbnailViewList &&
               null != mMenuItemDelete &&
               null != mMenuItemDownload &&
               null != mMenuItemLock &&
               null != mMenuItemUnlock;
    }

    private boolean validateCurPos() {
        // A valid current position is re-applied so selection, text and scroll follow the changed
        // data.
        if (mCurPos >= 0 &&
            mCurPos < getModelSize() &&
            !getSnapshotVo(mCurPos).isHeader()) {
            // good to go
            setCurPosition(mCurPos);
            return true;
        }

        // search forward for a non-header item, then backward from the start position
        boolean bRet = false;
        int direction = 1;
        // Example with 5 snapshots, mCurPos 2 and positions 2 to 4 being headers: it checks 2, 3,
        // 4, reaches the last index, restarts at 2 going down and finds 1 on the fourth pass. With
        // 0 snapshots the start becomes -1, the loop never runs and -1 is stored.
        int minPos = Math.max(0, mCurPos);
        int startCheckPos = Math.min(minPos, getModelSize() - 1); // clamp to the last index

        int newPos = startCheckPos;
        // At most one pass per snapshot; if every one checked is a header the result is false and
        // the event handler finishes the activity.
        for (int i = 0; i < getModelSize(); ++i) {
            if (!getSnapshotVo(newPos).isHeader()){
                bRet = true;
                break;
            }
            if (newPos == (getModelSize()-1)) {
                direction = -1;
                newPos = startCheckPos;
            }
            newPos += direction;
            bRet = false;
        }
        if (!bRet) {
            mCurPos = -1;
        } else {
            setCurPosition(newPos);
        }

        return bRet;
    }

    public SrvSnapshotListVo.SnapshotVo getSnapshotVo(int pos) {
        return mCtrl.getModel().get(getWithHeaderPosition(pos));
    }

    public int getModelSize() {
        return  mCtrl.getModel().getSnapshotDataSize();
    }

    public int getNoHeaderPosition(int pos) {
        // SparseArray keys come in ascending order, so counting stops at the first header at or
        // after pos. Example: headers at 0 and 4 and model index 6 give 6 - 2 = 4.
        SparseArray<SrvSnapshotListVo.SnapshotVo> headers = mCtrl.getModel().getHeaderData();
        int noHeaderPos = pos;
        for (int i = 0; i < headers.size(); ++i) {
            if (headers.keyAt(i) < pos) {
                --noHeaderPos;
            } else {
                break;
            }
        }
        return noHeaderPos;
    }

    public int getWithHeaderPosition(int pos) {
        SparseArray<SrvSnapshotListVo.SnapshotVo> headers = mCtrl.getModel().getHeaderData();
        // Counts each header whose preceding gap of items is fully used up by pos. Example:
        // headers at 0 and 4, pos 4: the gap before 0 is 0 (remain 4), the gap before 4 is 3
        // (remain 1), so both count and the result is 4 + 1 + 1 = 6; pos 1 stops at the second
        // header and gives 2.
        int hitCnt = -1;
        int prev = hitCnt;
        int remain = pos;
        for (int i = 0; i < headers.size(); ++i) {
            int index = headers.keyAt(i);
            remain -= (index - prev - 1);
            if (remain < 0) {
                break;
            }
            ++hitCnt;
            prev = index;
        }
        return pos + hitCnt + 1;
    }

    public void toggleFullScreen() {
        // The child of the total layout with the higher index is drawn on top; the full-view list
        // above the thumbnail layout means full screen, so a tap clears the fullscreen flag and
        // raises the thumbnail layout, and otherwise sets the flag and raises the full-view list.
        WindowManager.LayoutParams attrs = mActivity.getWindow().getAttributes();
        ViewGroup targetView = null;
        if (mTotalLayout.indexOfChild(mFullViewList) > mTotalLayout.indexOfChild(mThumbnailViewlayout)) {
            // in full screen
            targetView = mThumbnailViewlayout;
            attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            // in normal screen
            targetView = mFullViewList;
            attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        }
        mActivity.getWindow().setAttributes(attrs);
        mTotalLayout.bringChildToFront(targetView);
    }

    /**
     * Package-visible flag set by setCurPosition before it scrolls the lists.
     */
    boolean isAutoScrolling = false;

    private void setOperatingLoadingMaskVisble(boolean visible) {
        // Any mask already held is dismissed first, so at most one exists; passing false only
        // dismisses.
        if (null != mLoadingMask) {
            mLoadingMask.dismiss();
            mLoadingMask = null;
        }
        if (visible) {
            mLoadingMask = OperatingLoadingMask.createLoadingMask(mActivity);
            mLoadingMask.delayShow();
        }
    }

    @Subscribe
    public void onActionDone(ThumbDataSource.Event evt) {
        if (!checkAllElementsValid()) {
            return;
        }
        if (ThumbDataSource.Event.LOAD_MORE_FINISHED == evt) {
            // After loading more, the lists are refreshed and the current position is kept as it
            // is.
            updateList();
        } else if (ThumbDataSource.Event.LOCK_FINISHED   == evt ||
                   ThumbDataSource.Event.UNLOCK_FINISHED == evt ||
                   ThumbDataSource.Event.DELETE_FINISHED == evt) {
            setOperatingLoadingMaskVisble(false);
            // The changed item may now be gone or moved, so the position is re-checked; with no
            // snapshot left the viewer closes before any refresh.
            if (!validateCurPos()) {
                mActivity.finish();
                return;
            }
            updateList();
        } else if (ThumbDataSource.Event.LOAD_FAILED   == evt ||
                   ThumbDataSource.Event.LOCK_FAILED   == evt ||
                   ThumbDataSource.Event.UNLOCK_FAILED == evt) {
            setOperatingLoadingMaskVisble(false);
            // Only one error dialog at a time: the dismiss listener clears the field, and a
            // failure while it is open neither shows another nor refreshes the lists.
            if (null == mAlterDialog) {
                mAlterDialog = new AlertDialog.Builder(mThumbnailViewList.getContext())
                                              .setMessage(SynoUtils.getString(R.string.error_operation_failed))
                                              .setPositiveButton(SynoUtils.getString(R.string.str_ok), null)
                                              .setOnDismissListener(dialogInterface -> mAlterDialog = null)
                                              .create();
                mAlterDialog.show();
                updateList();
            }
        }
    }

    @Subscribe
    public void onDownloadDone(DownloadController.DownloadStatus downloadStatus) {
        if(DownloadController.DownLoadType.SNAPSHOT_VIEWER == downloadStatus.mType) {
            // Only downloads started from this viewer count; START shows the mask and any other
            // status hides it and shows the saved toast.
            if(DownloadController.Status.START == downloadStatus.mStatus) {
                setOperatingLoadingMaskVisble(true);
            } else {
                setOperatingLoadingMaskVisble(false);
                Toast.makeText(mActivity, R.string.note_snapshot_saved, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
