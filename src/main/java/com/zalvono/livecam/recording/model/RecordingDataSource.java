/*
 * Holds the rows of the recording grid in mData, newest first: server recordings, edge recordings
 * from EdgeManager, and made-up date header rows. mHeaderData and mSelectedData are keyed by
 * position in mData, so every insert or removal must re-key them. load fetches a first page and
 * loadMore fetches later pages through SrvRecordingListTask; both end in insertRecordingData,
 * which builds rows in the background and merges them on the UI thread. Lock, unlock and delete
 * change edge rows locally, send server ids through SrvRecordingActionTask, and then edit the list
 * in updateData. State changes are posted as Event values on BusProvider.
 */
package com.zalvono.livecam.recording.model;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.SparseArray;

import com.zalvono.livecam.edge.EdgeManager;
import com.zalvono.livecam.edge.EdgeProfile;
import com.zalvono.livecam.events.BusProvider;
import com.zalvono.livecam.models.EdgeRecModel;
import com.zalvono.livecam.recording.RecordingListViewController;
import com.zalvono.livecam.recording.tasks.SrvRecordingActionTask;
import com.zalvono.livecam.recording.tasks.SrvRecordingListTask;
import com.zalvono.livecam.utils.NetworkUtils;
import com.zalvono.livecam.utils.PrefUtils;
import com.zalvono.livecam.utils.SvsDateUtils;
import com.zalvono.svslib.core.model.RecModel;
import com.zalvono.svslib.core.vos.rec.SVSRecListVo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;

public class RecordingDataSource {

    private static final String TAG = "RecordingDataSource";
    /**
     * Page size of the first request; ADD_LIMIT is the size of each later page.
     */
    private static final int LOAD_LIMIT = 100;
    private static final int ADD_LIMIT = 100;

    public enum RecStatus {
        RECORDED, RECORDING, LOCKED
    }

    /**
     * Display order, headers included, so an index here is the adapter position.
     */
    private ArrayList<RecModel> mData = new ArrayList<>();
    /**
     * Keys are positions in mData and values are the row objects; rows that shift must be
     * re-keyed.
     */
    private SparseArray<RecModel> mSelectedData = new SparseArray<>();
    /**
     * Keyed by position like mSelectedData, holding only the date header rows.
     */
    private SparseArray<RecModel> mHeaderData = new SparseArray<>();
    /**
     * Cleared after a merge only if no newer task has replaced it.
     */
    private SrvRecordingListTask mLoadTask;
    /**
     * Set when loadMore is called during a running task; checkToLoadMore consumes it after a
     * merge.
     */
    private boolean mNeedLoadMore = false;
    /**
     * Count of recordings without headers: the server total plus edge rows.
     */
    private int mTotal = 0;
    /**
     * The latest merge task; starting a new merge cancels one that has not finished.
     */
    private AsyncTask mInsertDataTask;

    public boolean isEmpty() {
        return size() <= 0;
    }

    public int size() {
        return mData.size();
    }

    public int getTotal() {
        return mTotal;
    }

    public boolean isLoading() {
        // True only for a first-page task, not for a later page.
        return mLoadTask != null && !mLoadTask.isLoadMoreTask();
    }

    public int getSelectedSize() {
        return mSelectedData.size();
    }

    public int getRecordingDataSize() {
        // Headers are not recordings; for example, 103 rows with 3 headers give 100.
        return size() - getHeaderData().size();
    }

    private int countEdgeRecordings() {
        int count = 0;
        for (RecModel model : mData) {
            if (model instanceof EdgeRecModel) count++;
        }
        return count;
    }

    public ArrayList<RecModel> getRecordingList() {
        return mData;
    }

    public SparseArray<RecModel> getSelectedData() {
        return mSelectedData;
    }

    /**
     * SparseArray keys come out ascending, so the positions are in ascending order.
     */
    public ArrayList<Integer> getSelectedPosition() {
        ArrayList<Integer> ret = new ArrayList<>();
        for (int i=0; i < mSelectedData.size(); i++) {
            ret.add(mSelectedData.keyAt(i));
        }
        return ret;
    }

    public SparseArray<RecModel> getHeaderData() {
        return mHeaderData;
    }

    /**
     * Out-of-range indexes return null instead of throwing, which toggleSelected and setVoSelected
     * rely on.
     */
    public RecModel get(int index) {
        if (index < 0 || mData.size() <= index)
            return null;
        return mData.get(index);
    }

    public void abortLoad() {
        if (mLoadTask != null && !mLoadTask.isComplete()) {
            mLoadTask.abort();
        }
    }

    /**
     * Clears all three collections and the total but leaves mLoadTask as it is.
     */
    public void reset() {
        mSelectedData.clear();
        mHeaderData.clear();
        mData.clear();
        mTotal = 0;
    }

    // filter data then insert to RecyclerView
    public void load() {
        // Any unfinished list task is aborted before a new first page is asked for.
        abortLoad();
        if (!NetworkUtils.isNetworkAvailable()) {
            // Offline, only edge rows are loaded, the list is reset, and no deferred loadMore
            // follows.
            insertRecordingData(true, true, false);
        } else {
            mLoadTask = createLoadTask(LOAD_LIMIT, 0);
            mLoadTask.setOnFinishListener(() -> {
                // The list is rebuilt from empty, edge rows are added, and a loadMore deferred
                // meanwhile runs after the merge.
                insertRecordingData(true, true, true);
            });
            fireEvent(Event.LOAD_START);
            mLoadTask.execute();
        }
    }

    private void checkToLoadMore() {
        // Runs the single loadMore request that was put off while a task was busy.
        if (mNeedLoadMore) {
            loadMore();
            mNeedLoadMore = false;
        }
    }

    public void loadMore() {
        // A busy task makes loadMore wait instead of starting a second request.
        if (mLoadTask != null && !mLoadTask.isComplete()) {
            Log.d(TAG, "Thumbnail skip onLoadMore due to currently loading");
            mNeedLoadMore = true;
            return;
        }

        if (allDataLoaded()) {
            fireEvent(Event.LOAD_MORE_FINISHED);
            Log.d(TAG, "skip onLoadMore due to no more data");
            return;
        }

        // Offline, loadMore does nothing and fires no event.
        if (!NetworkUtils.isNetworkAvailable()) {
            return;
        }

        Log.d(TAG, String.format("onLoadMore with offset [%d]", getRecordingDataSize()));
        // The offset skips headers and edge items. For example, 100 server recordings plus 3
        // headers in mData give offset 100.
        mLoadTask = createLoadTask(ADD_LIMIT, getRecordingDataSize() - countEdgeRecordings());
        mLoadTask.setOnFinishListener(() -> {
            // Later pages keep the current rows, add no edge rows, and start no deferred loadMore.
            insertRecordingData(false, false, true);
        });

        mLoadTask.execute();
    }

    public void lock(ArrayList<Integer> selected) {
        runAction("Lock", selected);
    }

    public void unlock(ArrayList<Integer> selected) {
        runAction("UnLock", selected);
    }

    public void delete(ArrayList<Integer> selected) {
        runAction("DeleteMulti", selected);
    }

    /**
     * An empty selection sends no request and fires no event.
     */
    private void runAction(String act, ArrayList<Integer> selected) {
        if (selected.isEmpty())
            return;
        ArrayList<Integer> ids = getNotEdgeIds(selected);
        ArrayList<EdgeRecModel> edges = getEdgeList(selected);
        // Edge rows are changed locally at once, before any server reply.
        runEdgeAction(act, edges);

        Event[] evts = getActionEvts(act);
        // When only edge rows are selected, the list changes now and the finished event is posted
        // to the main looper, so it arrives after this call returns.
        if (ids.isEmpty()) {
            updateData(act, selected);
            new Handler(Looper.getMainLooper()).post(() -> fireEvent(evts[2]));
        } else {
            SrvRecordingActionTask task = new SrvRecordingActionTask(act).setIds(ids);
            // The list is edited when the server task completes, and the finished event is fired
            // when it finishes.
            task.setOnCompleteListener(vo -> updateData(act, selected));
            task.setOnFinishListener(() -> fireEvent(evts[2]));
            fireEvent(evts[0]);
            task.execute();
        }
    }

    /**
     * Turns positions into server ids, leaving out edge rows.
     */
    private ArrayList<Integer> getNotEdgeIds(Collection<Integer> selected) {
        ArrayList<Integer> ret = new ArrayList<>();
        for (int pos : selected) {
            if (mData.get(pos) instanceof EdgeRecModel == false) {
                ret.add(mData.get(pos).getId());
            }
        }
        return ret;
    }

    private ArrayList<EdgeRecModel> getEdgeList(Collection<Integer> selected) {
        ArrayList<EdgeRecModel> ret = new ArrayList<>();
        for (int pos : selected) {
            RecModel model = mData.get(pos);
            if (model instanceof EdgeRecModel) {
                ret.add((EdgeRecModel) model);
            }
        }
        return ret;
    }

    @SuppressLint("StaticFieldLeak")
    private void insertRecordingData(boolean needReset, boolean queryEdge, boolean needLoadMore) {
        // A cancelled AsyncTask does not run onPostExecute, so only the newest merge changes
        // mData.
        if (mInsertDataTask != null
                && mInsertDataTask.getStatus() != AsyncTask.Status.FINISHED) {
            mInsertDataTask.cancel(true);
        }

        // The task is captured so this merge reads its own result and can later tell whether
        // mLoadTask still refers to it.
        final SrvRecordingListTask loadTask = mLoadTask;
        mInsertDataTask = new AsyncTask() {
            // Set in the background, read in onPostExecute; null when no server page was read.
            private Integer mServerTotal;
            // Number of edge rows added in this run.
            private int mEdgeCount = 0;

            @Override
            protected void onPreExecute() {
                // Runs on the UI thread before the background step, so a first load merges into an
                // empty list.
                if (needReset) reset();
            }

            @Override
            protected Object doInBackground(Object[] params) {
                ArrayList<RecModel> list = new ArrayList<>();
                RecordingFilterModel filterModel = RecordingListViewController.getInstance().getFilterModel();
                // Server rows are used only if the task has a result and the upload filter allows
                // online items.
                if (loadTask != null && loadTask.getQueryResult() != null
                        && filterModel.canShowOnline()) {
                    SVSRecListVo vo = loadTask.getQueryResult();
                    for (SVSRecListVo.SVSRecsVo.SVSRecVo rec : vo.getData().getEvents()) {
                        list.add(new RecModel(rec));
                    }
                    // The server total is kept; the edge count is added to it afterwards.
                    mServerTotal = vo.getData().getTotal();
                }

                // Edge rows come only on requests that ask for them and when the filter allows
                // edge items.
                if (queryEdge && filterModel.canShowEdge()) {
                    ArrayList<EdgeRecModel> edgeList = EdgeManager.getInstance().getFilteredEdgeDataList();
                    list.addAll(edgeList);
                    mEdgeCount = edgeList.size();
                }

                // The background step only builds a new list and leaves mData untouched.
                return list;
            }

            @SuppressWarnings("unchecked")
            @Override
            protected void onPostExecute(Object object) {
                // mData is changed only here, on the UI thread. The listed rows and the new ones
                // are sorted together under new date headers, and each selection follows its row.
                SparseArray<RecModel> selected = mSelectedData.clone();
                // Headers are removed from the highest position down, so each removal leaves the
                // lower keys still valid; with headers at 0 and 4, 4 goes first.
                for (int i = mHeaderData.size() - 1; i >= 0; i--) {
                    mData.remove(mHeaderData.keyAt(i));
                }
                mHeaderData.clear();
                mData.addAll((ArrayList<RecModel>) object);
                // With a server page, the total is the server total plus every edge row now
                // listed; for example, 250 plus 4 gives 254. Without one, the edge rows added this
                // run are added to the old total.
                if (mServerTotal != null) {
                    mTotal = mServerTotal + countEdgeRecordings();
                } else {
                    mTotal += mEdgeCount;
                }
                // put latest data at the front of the list
                Collections.sort(mData, (vo1, vo2) -> (int) (vo2.getStartTime() - vo1.getStartTime()));
                insertDateHeader();
                mSelectedData.clear();
                for (int i = 0; i < mData.size(); i++) {
                    // indexOfValue compares by ==, so a row stays selected only if the same object
                    // survived the merge, now under its new position.
                    if (selected.indexOfValue(mData.get(i)) >= 0) {
                        mSelectedData.append(i, mData.get(i));
                    }
                }

                // Clearing mLoadTask makes isLoading false, but only if no newer task has taken
                // its place.
                if (mLoadTask == loadTask) mLoadTask = null;
                fireEvent(Event.LOAD_FINISHED);

                if (needLoadMore)
                    checkToLoadMore();
            }
        };
        mInsertDataTask.execute();
    }

    /**
     * Delete removes only recorded edge items, lock changes only recorded ones and unlock only
     * locked ones. Both the row status and the profile status change, and EdgeManager.update
     * stores the profile.
     */
    private void runEdgeAction(String act, ArrayList<EdgeRecModel> list) {
        for (EdgeRecModel edge : list) {
            switch (act) {
                case "DeleteMulti":
                    if (edge.getStatus() == EdgeProfile.EventStatus.API_EVENT_ST_RECORDED.ordinal())
                        EdgeManager.getInstance().remove(edge.getEdgeProfile());
                    break;
                case "Lock":
                    if (edge.getEdgeProfile().status == EdgeProfile.EventStatus.API_EVENT_ST_RECORDED) {
                        edge.setStatus(EdgeProfile.EventStatus.API_EVENT_ST_LOCKED.ordinal());
                        edge.getEdgeProfile().status = EdgeProfile.EventStatus.API_EVENT_ST_LOCKED;
                        EdgeManager.getInstance().update(edge.getEdgeProfile());
                    }
                    break;
                case "UnLock":
                    if (edge.getEdgeProfile().status == EdgeProfile.EventStatus.API_EVENT_ST_LOCKED) {
                        edge.setStatus(EdgeProfile.EventStatus.API_EVENT_ST_RECORDED.ordinal());
                        edge.getEdgeProfile().status = EdgeProfile.EventStatus.API_EVENT_ST_RECORDED;
                        EdgeManager.getInstance().update(edge.getEdgeProfile());
                    }
                    break;
            }
        }
    }

    private void updateData(String act, ArrayList<Integer> selected) {
        RecordingFilterModel fModel = RecordingListViewController.getInstance().getFilterModel();
        boolean byLockStatus = fModel.isFilterByLockStatus();
        // With a lock-status filter on, locked or unlocked rows no longer match it and are taken
        // out of the list.
        boolean needRemove = byLockStatus && (act.equals("Lock") || act.equals("UnLock"));
        if (act.equals("DeleteMulti") || needRemove) {
            // Sorting the caller's list descending means each removal leaves lower positions still
            // to remove in place; [2, 7, 5] becomes [7, 5, 2].
            Collections.sort(selected);
            Collections.reverse(selected);
            for (int pos : selected) {
                int recStatus = mData.get(pos).getStatus();
                // On delete, an edge row goes only if it is recorded, and a server row goes unless
                // it is locked. Under needRemove, every selected row goes.
                boolean shouldRemove = (mData.get(pos) instanceof EdgeRecModel) ?
                        recStatus == RecStatus.RECORDED.ordinal() :
                        recStatus != RecStatus.LOCKED.ordinal();
                if (shouldRemove || needRemove) {
                    removeRecordingAt(pos);
                    // The total drops by one for each row taken out.
                    mTotal--;
                }
            }
            // Headers left with no recording under them are removed after the rows are.
            removeRedundantHeader();
        } else {
            // Without a lock filter, rows stay in place with a new status, and rows still
            // recording keep theirs.
            RecStatus nextstatus = act.equals("Lock") ? RecStatus.LOCKED : RecStatus.RECORDED;
            for (int pos : selected) {
                if (RecStatus.RECORDING.ordinal() != mData.get(pos).getStatus()) {
                    mData.get(pos).setStatus(nextstatus.ordinal());
                }
            }
        }
        // Fired in addition to the action's own finished event, so the grid refreshes.
        fireEvent(Event.LOAD_FINISHED);
    }

    private void removeRecordingAt(int pos) {
        // Positions out of range are ignored.
        if (pos < 0 || pos >= mData.size()) {
            return;
        }

        // The selection and header entries at pos are dropped before the keys above them shift down.
        mSelectedData.remove(pos);
        mHeaderData.remove(pos);
        mData.remove(pos);
        // Keys above pos move down by one; with selections at 3 and 8, removing 5 leaves 3 and 7.
        rearrangeArray(mHeaderData, pos);
        rearrangeArray(mSelectedData, pos);
    }

    private void rearrangeArray(SparseArray<RecModel> arraySparse, int pos) {
        // Keys stay ascending after the shift, so append can rebuild the array in order. The entry
        // at pos was removed before, so no two keys clash.
        SparseArray<RecModel> rearrangeArray = new SparseArray<>();
        for (int i=0; i < arraySparse.size(); i++) {
            int key = arraySparse.keyAt(i);
            RecModel model = arraySparse.valueAt(i);
            if (pos < key) {
                rearrangeArray.append(key - 1, model);
            } else {
                rearrangeArray.append(key, model);
            }
        }
        arraySparse.clear();
        for (int i=0; i < rearrangeArray.size(); i++) {
            arraySparse.append(rearrangeArray.keyAt(i), rearrangeArray.valueAt(i));
        }
    }

    /**
     * A header is redundant when the next row is also a header or when it is the last row. The
     * index does not advance after a removal, because the next header key moves into that slot; in
     * [H, H, r] the first header goes and the second stays.
     */
    private void removeRedundantHeader() {
        int index = 0;
        while (index < mHeaderData.size()) {
            int pos = mHeaderData.keyAt(index);
            if (pos < size()-1 && mData.get(pos+1).isHeader()) {
                removeRecordingAt(pos);
            } else if (pos == size()-1) {
                removeRecordingAt(pos);
            } else {
                index++;
            }
        }
    }

    /**
     * A position out of range returns false and changes nothing.
     */
    public boolean toggleSelected(int position) {
        RecModel vo = get(position);
        return vo != null ? setVoSelected(position, !vo.isSelected()) : false;
    }

    public boolean setVoSelected(int position, boolean isSelected) {
        RecModel recVO = get(position);
        // Headers cannot be selected; the result is true only when the state actually changed.
        if (recVO == null || recVO.isHeader()) return false;
        if (recVO.isSelected() != isSelected) {
            if (isSelected) {
                // The sparse entry and the row's own selected flag are kept in step.
                mSelectedData.append(position, recVO);
            } else {
                mSelectedData.remove(position);
            }
            recVO.setSelected(isSelected);
            return true;
        }
        return false;
    }

    /**
     * Headers are passed over by setVoSelected.
     */
    public void setAllSelected(boolean isSelected) {
        for (int i = 0; i < size(); i++) {
            setVoSelected(i, isSelected);
        }
    }

    public boolean isCurSelectAll() {
        // True when every row that is not a header is selected.
        return getSelectedSize() == getRecordingDataSize();
    }

    /**
     * Walks the sorted list and inserts a header before the first row of each new day, stepping
     * past the header and the row it precedes. Rows on days A, A, B give H(A), a, a, H(B), b, with
     * headers at 0 and 3.
     */
    private void insertDateHeader() {
        if (getRecordingList().isEmpty())
            return;

        ArrayList<RecModel> data = getRecordingList();
        SparseArray<RecModel> header = getHeaderData();

        // Its only caller has taken the old headers out, so this starts at 0 with a previous time
        // of 0.
        int index = 0;
        long previousTime = 0;

        while (index < data.size()) {
            // Start times are in seconds, and Date takes milliseconds.
            long time = data.get(index).getStartTime() * 1000L;
            if (!SvsDateUtils.isSameDay(new Date(previousTime), new Date(time))) {
                RecModel vo = new RecModel();
                vo.setHeaderName(SvsDateUtils.getDateText(new Date(time)));
                // The header takes the start time of the first row of its day.
                vo.setStartTime(time / 1000);
                data.add(index, vo);
                header.append(index, vo);
                previousTime = time;
                index++;
            }
            index++;
        }
    }

    /**
     * The filter's time bounds are in seconds and are sent in milliseconds; the camera id comes
     * from preferences.
     */
    private SrvRecordingListTask createLoadTask(int limit, int offset) {
        RecordingFilterModel fModel = RecordingListViewController.getInstance().getFilterModel();
        return new SrvRecordingListTask().setCamId(PrefUtils.getCamId())
                .setOffset(offset)
                .setLimit(limit)
                .setTimeFrom(fModel.mFrom * 1000L)
                .setTimeTo(fModel.mTo * 1000L)
                .setLockStatus(fModel.mLock);
    }

    /**
     * When mTotal is 0, as after reset, this is true even with no rows.
     */
    public boolean allDataLoaded() {
        // headers are not part of the total
        return getRecordingDataSize() >= mTotal;
    }

    /**
     * Slot 0 holds the start event, slot 1 the failed event and slot 2 the finished event; an
     * unknown action leaves all three null.
     */
    private Event[] getActionEvts(String act) {
        Event[] evts = new Event[3];
        switch (act) {
            case "Lock":
                evts[0] = Event.LOCK_START;
                evts[1] = Event.LOCK_FAILED;
                evts[2] = Event.LOCK_FINISHED;
                break;
            case "UnLock":
                evts[0] = Event.UNLOCK_START;
                evts[1] = Event.UNLOCK_FAILED;
                evts[2] = Event.UNLOCK_FINISHED;
                break;
            case "DeleteMulti":
                evts[0] = Event.DELETE_START;
                evts[1] = Event.DELETE_FAILED;
                evts[2] = Event.DELETE_FINISHED;
                break;
        }
        return evts;
    }

    /**
     * Events are posted to the bus on whatever thread calls this.
     */
    private void fireEvent(Object evt) {
        BusProvider.post(evt);
    }

    public enum Event {
        LOAD_START,
        LOAD_FINISHED,
        LOAD_MORE_FINISHED,
        LOCK_START,
        LOCK_FAILED,
        LOCK_FINISHED,
        UNLOCK_START,
        UNLOCK_FAILED,
        UNLOCK_FINISHED,
        DELETE_START,
        DELETE_FAILED,
        DELETE_FINISHED
    }
}
