/*
 * Shows the recording list and drives the RecordingListViewController singleton through the
 * fragment lifecycle. onCreateView registers this fragment with the controller and inflates the
 * list view. onResume asks the controller to load, and onDestroyView resets its list. The top menu
 * offers select and filter. Filter opens RecordingFilterActivity for a result, and an OK result
 * sets the controller's wait-to-filter flag, which the next onResume clears before loading. Menu
 * items are cached so the controller can fetch them by resource id through getMenuItem.
 */
package com.zalvono.livecam.recording;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zalvono.livecam.R;
import com.zalvono.livecam.activities.BaseFilterActivity;
import com.zalvono.livecam.download.DownloadController;
import com.zalvono.livecam.fragment.SelectionFragment;

public class RecordingFragment extends SelectionFragment  {
    private RecordingListViewController mCtrl = null;
    private MenuItem mMenuItemDelete;
    private MenuItem mMenuItemDownload;
    private MenuItem mMenuItemSelect;
    private MenuItem mMenuItemFilter;
    private MenuItem mMenuItemLock;
    private MenuItem mMenuItemUnlock;

    public RecordingFragment() {
        super(R.string.recording, DownloadController.DownLoadType.RECORDING);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained instance keeps mCtrl and the cached menu items across configuration changes.
        // The view is still rebuilt, so onCreateView registers this fragment again each time.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // mCtrl is assigned only here, so onResume, onDestroyView and the menu callbacks all
        // depend on onCreateView having run first.
        mCtrl = RecordingListViewController.getInstance();
        mCtrl.setFragment(this);

        mListView = (RecordingListView) inflater.inflate(R.layout.fragment_recording, container, false);
        mListView.setFragment(this);

        return mListView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clears the flag that onActivityResult set after an accepted filter. load runs on every
        // resume whether or not the flag was set.
        if (mCtrl.isWaitTofilter()){
            mCtrl.setWaitTofilter(false);
        }

        mCtrl.load();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the controller's list and detaches this fragment from the view, so the view no
        // longer points at a fragment whose view is gone.
        mCtrl.resetList();
        mListView.setFragment(null);
    }

    @Override
    protected void initSelectionMode() {
        super.initSelectionMode();
        getActivity().getMenuInflater().inflate(R.menu.menu_thumb_bottom_action, mSelectionModeBottomMenu.getMenu());
        mMenuItemDelete = mSelectionModeBottomMenu.getMenu().findItem(R.id.menu_item_delete);
        mMenuItemDownload = mSelectionModeBottomMenu.getMenu().findItem(R.id.menu_item_download);

        mMenuItemLock = mSelectionModeBottomMenu.getMenu().findItem(R.id.menu_item_lock);
        mMenuItemUnlock = mSelectionModeBottomMenu.getMenu().findItem(R.id.menu_item_unlock);
        mCtrl.setConnection();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        mMenuItemSelect = menu.findItem(R.id.menu_item_select);
        mMenuItemFilter = menu.findItem(R.id.menu_item_filter);
        // Runs after the two findItem calls above, so the controller can reach the select and
        // filter items through getMenuItem.
        mCtrl.updateTopMenuItemStatus(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int menuId = item.getItemId();
        switch (menuId) {
            case R.id.menu_item_select:
                enterSelectionMode();
                break;

            case R.id.menu_item_filter:
                openFilterActivity();
                break;

            default:
                break;
        }
        // Both handled cases fall through to the superclass, so its return value is the result.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected int GetOptionsMenuLayoutId() {
        return R.menu.menu_filter_select;
    }

    /**
     * Returns null for an unknown id. It also returns null for an item whose menu has not been
     * inflated yet: the bottom items before initSelectionMode, and the top items before
     * onCreateOptionsMenu.
     */
    public MenuItem getMenuItem(int menuResId) {
        switch (menuResId) {
            case R.id.menu_item_delete:
                return mMenuItemDelete;

            case R.id.menu_item_download:
                return mMenuItemDownload;

            case R.id.menu_item_select:
                return mMenuItemSelect;

            case R.id.menu_item_filter:
                return mMenuItemFilter;

            case R.id.menu_item_lock:
                return mMenuItemLock;

            case R.id.menu_item_unlock:
                return mMenuItemUnlock;

            default:
                return null;
        }
    }

    private void openFilterActivity() {
        Intent intent = new Intent(getActivity(), RecordingFilterActivity.class);
        // The shared request code lets onActivityResult recognise the filter screen's result.
        startActivityForResult(intent, BaseFilterActivity.REQ_FILTER_ACTIVITY);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (Activity.RESULT_OK == resultCode) {
            if (BaseFilterActivity.REQ_FILTER_ACTIVITY == requestCode) {
                mCtrl.setWaitTofilter(true);
            }
        }
    }
}
