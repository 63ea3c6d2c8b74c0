/*
 * Keeps a paged list of snapshot records fetched from the server, with synthetic date-header rows
 * mixed in, plus selection state keyed by each row's position in that list. load() replaces the
 * list with the first page, and loadMore() appends later pages at an offset equal to the count of
 * real snapshots; a loadMore() that arrives while a load is running is deferred until that load
 * finishes. After each page, insertDateHeader() adds headers. Lock, unlock and delete turn list
 * positions into snapshot ids and run a server action; on success updateData() either flips lock
 * flags or removes rows and shifts every position-keyed SparseArray. Progress is posted to
 * BusProvider as Event constants or DelEvent objects.
 */
package com.zalvono.livecam.snapshot.model;

import android.util.Log;
import android.util.SparseArray;

import com.zalvono.livecam.events.BusProvider;
import com.zalvono.livecam.snapshot.SnapshotListViewController;
import com.zalvono.livecam.snapshot.tasks.SrvSnapshotActionTask;
import com.zalvono.livecam.snapshot.tasks.SrvSnapshotListTask;
import com.zalvono.livecam.snapshot.vos.SrvSnapshotListVo;
import com.zalvono.livecam.utils.NetworkUtils;
import com.zalvono.livecam.utils.PrefUtils;
import com.zalvono.livecam.utils.SvsDateUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * This class manages data fetching, updating and retrieving.
 *
 */
public class ThumbDataSource {
    private static final String TAG = "ThumbDataSource";

    /**
     * Action events come in START/FAILED/FINISHED triples, which getActionEvts() picks by action
     * name.
     */
    public enum Event {
        LOAD_START,
        LOAD_FAILED,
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
        DELETE_FINISHED,
    }

    /**
     * Carries the positions removed by a delete update, as they were in the list before any
     * removal; headers dropped afterwards are not included.
     */
    public class DelEvent {
        private Set<Integer> mPos;

        public DelEvent(Set<Integer> pos) {
            mPos = pos;
        }

        public Set<Integer> getPos() {
            return mPos;
        }
    }

    private static final int LOAD_LIMIT = 100;
    private static final int ADD_LIMIT = 100;
    /**
     * Passed unchanged as the image-size argument to every list task.
     */
    private static final int IMG_SIZE = 1;

    /**
     * Non-null while a list request is pending; each finish listener resets it to null, and
     * loadMore() checks it to detect a running load.
     */
    private SrvSnapshotListTask mLoadTask;

    /**
     * Holds both snapshots and header rows, so every position used in this class indexes this
     * mixed list.
     */
    private ArrayList<SrvSnapshotListVo.SnapshotVo> mData = new ArrayList<>();
    /**
     * Multi-selection keyed by position in mData, so its keys must be shifted whenever a row is
     * removed.
     */
    private SparseArray<SrvSnapshotListVo.SnapshotVo> mSelectedData = new SparseArray<>();
    /**
     * Holds at most one entry, because setSingleSelected() clears it before storing.
     */
    private SparseArray<SrvSnapshotListVo.SnapshotVo> mSingleSelectedData = new SparseArray<>();
    /**
     * Keys are header positions in ascending order, since headers are appended as the list is
     * scanned forward.
     */
    private SparseArray<SrvSnapshotListVo.SnapshotVo> mHeaderData = new SparseArray<>();

    /**
     * Set when loadMore() is called during a load, and consumed by checkToLoadMore() in the finish
     * listener.
     */
    private boolean mNeedLoadMore = false;
    /**
     * Snapshot count reported by the server, reduced by one for each row that a delete update
     * removes.
     */
    private int mTotal = 0;

    public boolean isEmpty() {
        return size() <= 0;
    }

    public int size() {
        return mData.size();
    }

    public int getTotal() {
        return mTotal;
    }

    /**
     * True only for a first-page load; a running load-more task does not count.
     */
    public boolean isLoading() {
        return mLoadTask != null && !mLoadTask.isLoadMoreTask();
    }

    public int getSelectedSize() {
        return mSelectedData.size();
    }

    /**
     * Count of real snapshots, which is also the server offset: 5 snapshots spread over 2 days
     * give 7 rows minus 2 headers, so 5.
     */
    public int getSnapshotDataSize() {
        return size() - getHeaderData().size();
    }

    public ArrayList<SrvSnapshotListVo.SnapshotVo> getSnapshots() {
        return mData;
    }

    public SparseArray<SrvSnapshotListVo.SnapshotVo> getSelectedData() {
        return mSelectedData;
    }

    /**
     * Returns the multi-selection first, then any single-selected position not already in it, so
     * no position appears twice.
     */
    public ArrayList<Integer> getSelectedPosition() {
        ArrayList<Integer> selectedSnapshotPosition = new ArrayList<>();
        for(int i = 0; i < mSelectedData.size(); i++) {
            selectedSnapshotPosition.add(mSelectedData.keyAt(i));
        }
        for(int i = 0; i < mSingleSelectedData.size(); i++) {
            if(selectedSnapshotPosition.indexOf(mSingleSelectedData.keyAt(i)) < 0) {
                selectedSnapshotPosition.add(mSingleSelectedData.keyAt(i));
            }
        }
        return selectedSnapshotPosition;
    }

    public SparseArray<SrvSnapshotListVo.SnapshotVo> getHeaderData() {
        return mHeaderData;
    }

    public SrvSnapshotListVo.SnapshotVo get(int pos) {
        if (pos < 0 || mData.size() <= pos) {
            return null;
        }
        return mData.get(pos);
    }

    public void abortLoad() {
        if (mLoadTask != null && !mLoadTask.isComplete()) {
            mLoadTask.abort();
        }
    }

    /**
     * mTotal and mNeedLoadMore are left unchanged.
     */
    public void reset() {
        mSelectedData.clear();
        mSingleSelectedData.clear();
        mHeaderData.clear();
        mData.clear();
    }

    public void load() {
        abortLoad();

        mLoadTask = createLoadTask(LOAD_LIMIT, 0);
        // reset() runs only when the new page arrives, so the old rows stay in place until then
        // and the header keys are rebuilt against the new list.
        mLoadTask.setOnCompleteListener(vo -> {
            mTotal = vo.getTotal();
            reset();
            mData.addAll(vo.getData());
            insertDateHeader();
        });
        // A failure is reported only while the network is available.
        mLoadTask.setOnExceptionListener(e -> {
            if (NetworkUtils.isNetworkAvailable()) {
                fireEvent(Event.LOAD_FAILED);
            }
        });
        mLoadTask.setOnFinishListener(() -> {
            mLoadTask = null;
            fireEvent(Event.LOAD_FINISHED);
            checkToLoadMore();
        });

        fireEvent(Event.LOAD_START);
        mLoadTask.execute();
    }

    /**
     * Runs after mLoadTask has been set to null, so the deferred loadMore() starts a request
     * instead of deferring again.
     */
    private void checkToLoadMore() {
        if (mNeedLoadMore) {
            loadMore();
            mNeedLoadMore = false;
        }
    }

    public void loadMore() {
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

        Log.d(TAG, String.format("onLoadMore with offset [%d]", getSnapshotDataSize()));
        // The offset excludes headers: 100 snapshots shown under 3 headers fill 103 rows, but the
        // request starts at 100.
        mLoadTask = createLoadTask(ADD_LIMIT, getSnapshotDataSize());
        mLoadTask.setOnExceptionListener(e -> {
            if (NetworkUtils.isNetworkAvailable()) {
                fireEvent(Event.LOAD_FAILED);
            }
        });
        // Unlike load(), no reset: the page is appended, and insertDateHeader() resumes from the
        // last header.
        mLoadTask.setOnCompleteListener(vo -> {
            mTotal = vo.getTotal();
            mData.addAll(vo.getData());
            insertDateHeader();
        });
        mLoadTask.setOnFinishListener(() -> {
            mLoadTask = null;
            fireEvent(Event.LOAD_MORE_FINISHED);
            checkToLoadMore();
        });

        mLoadTask.execute();
    }

    /**
     * Returns whether the state changed; header rows and out-of-range positions return false.
     */
    public boolean toggleSelected(int pos) {
        SrvSnapshotListVo.SnapshotVo vo = get(pos);
        if (vo != null) {
            return setVoSelected(pos, !vo.isSelected());
        }
        return false;
    }

    /**
     * Passing -1 or false only clears the single selection.
     */
    public void setSingleSelected(int pos, boolean selected) {
        mSingleSelectedData.clear();
        if(selected && -1 != pos) {
            mSingleSelectedData.append(pos, get(pos));
        }
    }

    /**
     * Keeps mSelectedData and the row's own flag in step, and changes nothing for header rows or
     * when the state is already as requested.
     */
    public boolean setVoSelected(int pos, boolean selected) {
        SrvSnapshotListVo.SnapshotVo vo = get(pos);
        if(vo != null && !vo.isHeader() && vo.isSelected() != selected) {
            if(selected) {
                mSelectedData.append(pos, vo);
            } else {
                mSelectedData.remove(pos);
            }
            vo.setSelected(selected);
            return true;
        }
        return false;
    }

    /**
     * Covers every row; setVoSelected() skips headers.
     */
    public void setAllSelected(boolean isSelectAll) {
        for(int i = 0; i < size(); ++i) {
            setVoSelected(i, isSelectAll);
        }
    }

    public boolean isCurSelectAll() {
        // With an empty list both counts are 0, so this returns true.
        return getSelectedSize() == getSnapshotDataSize();
    }

    /**
     * Scanning starts at the last header so earlier rows are not checked again, and it compares
     * each row's day with the last header's day. For [A day1, B day1, C day2] with no headers: A
     * differs from the epoch date, so header H1 is inserted at 0 and i moves past A to B; B is the
     * same day; C differs, so H2 goes in at 3, giving [H1,A,B,H2,C] with headers {0,3}.
     */
    private void insertDateHeader() {
        if(true == getSnapshots().isEmpty()) {
            return;
        }
        ArrayList<SrvSnapshotListVo.SnapshotVo> snapshots = getSnapshots();
        SparseArray<SrvSnapshotListVo.SnapshotVo> headers = getHeaderData();

        int startIndex = (0 == headers.size()) ? 0 : headers.keyAt(headers.size()-1);
        // created time is in seconds, Date expects milliseconds
        long lastDate = (0 == headers.size()) ? 0 : (long)snapshots.get(startIndex).getCreatedTm() * 1000L;

        SrvSnapshotListVo tmpVo = new SrvSnapshotListVo();
        for (int i = startIndex; i < snapshots.size(); ++i) {
            SrvSnapshotListVo.SnapshotVo vo = snapshots.get(i);
            long curDate = (long)vo.getCreatedTm() * 1000L;
            if (!SvsDateUtils.isSameDay(new Date(lastDate), new Date(curDate))) {
                SrvSnapshotListVo.SnapshotVo header = tmpVo.new SnapshotVo();
                header.setHeaderText(SvsDateUtils.getDateText(new Date(curDate)));
                header.setCreatedTm((int)(curDate / 1000L));

                snapshots.add(i, header);
                headers.append(i, header);

                lastDate = curDate;
                // The inserted header pushed the current snapshot to i+1; this increment plus the
                // loop's skip it, since it matches lastDate.
                ++i;
            }
        }
    }

    /**
     * The camera id and filter are read when the task is created, so each request uses the
     * settings current at that moment.
     */
    private SrvSnapshotListTask createLoadTask(int limit, int offset) {
        int camId = PrefUtils.getCamId();
        return SrvSnapshotListTask.create(camId, limit, offset, IMG_SIZE,
                SnapshotListViewController.getInstance().getFilterModel());
    }

    private SrvSnapshotActionTask createActionTask(String action, ArrayList<Integer> ids) {
        SrvSnapshotActionTask actionTask = new SrvSnapshotActionTask(action);
        actionTask.setIds(ids);
        return actionTask;
    }

    /**
     * Uses >= so that a total of 0 counts as fully loaded.
     */
    public boolean allDataLoaded() {
        return getSnapshotDataSize() >= mTotal;
    }

    public void lock(ArrayList<Integer> positions) {
        runAction("Lock", positions);
    }

    public void unlock(ArrayList<Integer> positions) {
        runAction("Unlock", positions);
    }

    public void delete(ArrayList<Integer> positions) {
        runAction("Delete", positions);
    }

    /**
     * updateData() reuses these same positions, so mData must keep its layout until the task
     * completes.
     */
    private void runAction(String action, ArrayList<Integer> positions) {
        if (positions.isEmpty()) {
            return;
        }

        ArrayList<Integer> ids = getIds(positions);

        SrvSnapshotActionTask task = createActionTask(action, ids);
        Event[] evtGroup = getActionEvts(action);

        task.setOnCompleteListener(vo -> updateData(action, positions));
        // Slot 1 of the group is the FAILED event and slot 2 the FINISHED event.
        task.setOnExceptionListener(e -> fireEvent(evtGroup[1]));
        task.setOnFinishListener(() -> fireEvent(evtGroup[2]));

        fireEvent(evtGroup[0]);
        task.execute();
    }

    /**
     * Returns an array of three nulls for an action name not listed here.
     */
    private Event[] getActionEvts(String action) {
        Event[] events = new Event[3];
        switch(action) {
            case "Lock":
            case "LockFiltered":
                events[0] = Event.LOCK_START;
                events[1] = Event.LOCK_FAILED;
                events[2] = Event.LOCK_FINISHED;
                break;

            case "Unlock":
            case "UnlockFiltered":
                events[0] = Event.UNLOCK_START;
                events[1] = Event.UNLOCK_FAILED;
                events[2] = Event.UNLOCK_FINISHED;
                break;

            case "Delete":
            case "DeleteFiltered":
                events[0] = Event.DELETE_START;
                events[1] = Event.DELETE_FAILED;
                events[2] = Event.DELETE_FINISHED;
                break;
        }
        return events;
    }

    /**
     * Each position must be inside mData, since mData.get() is not range-checked here.
     */
    private ArrayList<Integer> getIds(Collection<Integer> positions) {
        ArrayList<Integer> ids = new ArrayList<>();

        for (int pos: positions) {
            ids.add(mData.get(pos).getId());
        }

        return ids;
    }

    private void updateData(String action, ArrayList<Integer> positions) {
        boolean isDeleteOp = action.equals("Delete");
        boolean isFilterByLockOrUnlock = SnapshotListViewController.getInstance().getFilterModel().isFilterByLockSts();
        // Positions are sorted in descending order so that removing a higher row never shifts a
        // lower one still waiting to be removed.
        if(isDeleteUpdate(action)) {
            Collections.sort(positions);
            Collections.reverse(positions);

            Set<Integer> delPos = new HashSet<Integer>();
            for (int pos : positions) {
                boolean isSnapshotLocked = mData.get(pos).isLocked();
                // A row is skipped only if it is not an unlocked row under Delete and no
                // lock-status filter is active.
                if(!(isDeleteOp && !isSnapshotLocked) && !isFilterByLockOrUnlock) {
                    continue;
                }
                // delete removes only unlocked snapshots, unless filtering by lock status
                delPos.add(pos);
                removeSnapshot(pos);
                // Lowering mTotal keeps allDataLoaded() and later load-more offsets consistent
                // with the rows removed.
                --mTotal;
            }
            removeRedundantHeader();
            fireEvent(new DelEvent(delPos));
        }
        else {
            boolean lock = action.equals("Lock");
            for (int pos : positions) {
                mData.get(pos).setLocked(lock);
            }
        }

        // Posted after either branch so the list view refreshes.
        fireEvent(Event.LOAD_FINISHED);
    }

    /**
     * Removes the row from the list and from all three position maps, then shifts the keys above
     * it down by one; for headers {0,3,7}, removing 5 gives {0,3,6}.
     */
    private void removeSnapshot(int position) {
        if (position < 0 || position >= mData.size()) {
            return;
        }

        mSingleSelectedData.remove(position);
        mSelectedData.remove(position);
        mHeaderData.remove(position);
        mData.remove(position);
        rearrangeArray(mHeaderData, position);
        rearrangeArray(mSingleSelectedData, position);
        rearrangeArray(mSelectedData, position);
    }

    /**
     * The entry at delPos was already removed, and shifting by one keeps the keys ascending, so
     * appending in order rebuilds a valid SparseArray.
     */
    private void rearrangeArray(SparseArray<SrvSnapshotListVo.SnapshotVo> data, int delPos) {
        SparseArray<SrvSnapshotListVo.SnapshotVo> newData = new SparseArray<>();
        for(int i = 0; i < data.size(); ++i) {
            int curPos = data.keyAt(i);
            SrvSnapshotListVo.SnapshotVo newPosVo = data.valueAt(i);
            if (delPos < curPos) {
                --curPos;
                newData.append(curPos, newPosVo);
            } else {
                newData.append(curPos, newPosVo);
            }
        }
        data.clear();
        for (int i = 0; i < newData.size(); ++i) {
            data.append(newData.keyAt(i), newData.valueAt(i));
        }
    }

    /**
     * A header followed directly by another header, or sitting in the last row, has no snapshots
     * under it. After a removal i stays the same, because the next header has shifted into slot i.
     * For [H0,A,H2,H3,B], H2 is removed, then the header now at 2 is followed by B and is kept.
     */
    private void removeRedundantHeader() {
        for(int i = 0; i < mHeaderData.size();) {
            int headerPos = mHeaderData.keyAt(i);
            if(headerPos < (size() - 1) && mData.get(headerPos + 1).isHeader()) {
                // remove redundant header
                removeSnapshot(headerPos);
            }
            else if(headerPos == (size() - 1)) {
                // if delete all item in last page, remove those redundant header at last
                removeSnapshot(headerPos);
                continue;
            }
            else {
                ++i;
            }
        }
    }

    /**
     * Returns true when the action makes rows leave the current view: Unlock while the filter
     * shows locked rows, Lock while it shows unlocked rows, or any Delete.
     */
    private boolean isDeleteUpdate(String action) {
        switch(action) {
            case "UnlockFiltered":
            case "Unlock":
                return SnapshotListViewController.getInstance().getFilterModel().mLock == SrvSnapshotListTask.LOCK_STS_LOCKED;

            case "LockFiltered":
            case "Lock":
                return SnapshotListViewController.getInstance().getFilterModel().mLock == SrvSnapshotListTask.LOCK_STS_UNLOCKED;

            case "DeleteFiltered":
            case "Delete":
                return true;
        }
        return  false;
    }

    /**
     * Posts both Event constants and DelEvent objects to the shared bus.
     */
    private void fireEvent(Object evt) {
        BusProvider.post(evt);
    }


}
