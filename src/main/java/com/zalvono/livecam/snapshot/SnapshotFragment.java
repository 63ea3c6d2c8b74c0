/*
 * Hosts the snapshot list screen and connects it to the singleton SnapshotListViewController.
 * onCreateView registers this fragment with the controller and inflates the SnapshotListView that
 * shows the data. The menu items are captured when the top menu and the selection-mode bottom menu
 * are inflated, and getMenuItem exposes them so the controller can enable or disable them.
 * Filtering goes through SnapshotFilterActivity: an OK result sets the controller's wait flag, and
 * onResume clears that flag and reloads the list.
 */
package com.zalvono.livecam.snapshot;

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
import com.zalvono.livecam.download.DownloadController;
import com.zalvono.livecam.fragment.SelectionFragment;

public class SnapshotFragment extends SelectionFragment {

    private static final String TAG = "SnapshotFragment";


    private MenuItem mMenuItemSelect;
    private MenuItem mMenuItemFilter;
    private MenuItem mMenuItemDelete;
    private MenuItem mMenuItemDownload;
    private MenuItem mMenuItemLock;
    private MenuItem mMenuItemUnlock;

    private SnapshotListViewController mCtrl = null;

    public SnapshotFragment(){

        super(R.string.str_snapshots, DownloadController.DownLoadType.SNAPSHOT);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment instance is kept across configuration changes, so mCtrl and the menu fields
        // survive; the view is still rebuilt, so onCreateView registers it again each time.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // The fragment is handed to the controller before the list view is inflated.
        mCtrl = SnapshotListViewController.getInstance();
        mCtrl.setFragment(this);
        mListView = (SnapshotListView) inflater.inflate(R.layout.fragment_snapshot_list, container, false);
        mListView.setFragment(this);

        return mListView;
    }

    @Override
    public void onResume() {

        super.onResume();

        // The flag is cleared here, and the reload below runs whether or not it was set.
        if(mCtrl.isWaitTofilter()){

            mCtrl.setWaitTofilter(false);
        }

        mCtrl.load();
    }

    @Override
    public void onDestroyView() {

        super.onDestroyView();

        // The fragment is detached from the discarded list view, so that view no longer refers to
        // it.
        mCtrl.resetList();
        mListView.setFragment(null);
    }

    @Override
    protected void initSelectionMode() {
        super.initSelectionMode();

        // The lock, unlock, download and delete items only exist after this inflation, so
        // getMenuItem returns null for them before selection mode has been initialised.
        getActivity().getMenuInflater().inflate(R.menu.menu_thumb_bottom_action, mSelectionModeBottomMenu.getMenu());
        mMenuItemDelete = mSelectionModeBottomMenu.getMenu().findItem(R.id.menu_item_delete);
        mMenuItemDownload = mSelectionModeBottomMenu.getMenu().findItem(R.id.menu_item_download);
        mMenuItemLock = mSelectionModeBottomMenu.getMenu().findItem(R.id.menu_item_lock);
        mMenuItemUnlock = mSelectionModeBottomMenu.getMenu().findItem(R.id.menu_item_unlock);
        mCtrl.setConnection();

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        super.onCreateOptionsMenu(menu,inflater);

        mMenuItemSelect = menu.findItem(R.id.menu_item_select);
        mMenuItemFilter = menu.findItem(R.id.menu_item_filter);

        // This runs after the select and filter items are captured, because the controller reads
        // them back through getMenuItem.
        mCtrl.updateTopMenuItemStatus(false);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case R.id.menu_item_filter:
                openFilterActivity();
                break;

            case R.id.menu_item_select:
                enterSelectionMode();
                break;

            default:
                break;
        }
        // Handled items still fall through to the superclass, and its return value is what gets
        // returned.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Looks up one of the six captured items by menu id; any other id, or an item whose menu has
     * not been inflated yet, gives null.
     */
    public MenuItem getMenuItem(int menuType) {

        MenuItem menuItem = null;

        switch (menuType) {

            case R.id.menu_item_filter:
                menuItem = mMenuItemFilter;
                break;
            case R.id.menu_item_select:
                menuItem = mMenuItemSelect;
                break;
            case R.id.menu_item_lock:
                menuItem = mMenuItemLock;
                break;
            case R.id.menu_item_unlock:
                menuItem = mMenuItemUnlock;
                break;
            case R.id.menu_item_download:
                menuItem = mMenuItemDownload;
                break;
            case R.id.menu_item_delete:
                menuItem = mMenuItemDelete;
                break;
        }

        return menuItem;
    }

    public void openSnapshotViewer(int pos){

        Intent intent = new Intent(getActivity(), SnapshotViewerActivity.class);
        // The viewer gets the tapped position in the controller's data list, not a snapshot id.
        intent.putExtra(SnapshotViewerActivity.VIEWER_SNAPSHOT_POS,pos);
        startActivity(intent);

    }

    private static final int REQ_FILTER = 6666;

    private void openFilterActivity() {
        Intent intent = new Intent(getActivity(), SnapshotFilterActivity.class);
        startActivityForResult(intent, REQ_FILTER);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        if( Activity.RESULT_OK == resultCode){

            if (REQ_FILTER == requestCode){
                // The reload itself is left to onResume, which runs when the fragment comes back
                // to the foreground.
                mCtrl.setWaitTofilter(true);
            }

        }
    }

    @Override
    protected int GetOptionsMenuLayoutId() {
        return R.menu.menu_filter_select;
    }
}
