/*
 * Runs the snapshot viewer screen and hands its views to the shared SnapshotViewerController,
 * which then drives the titles, the menu state and the two lists. On create it inflates the action
 * menu, passes the views to that controller and selects the snapshot named by the intent extra; a
 * new intent selects again. The action menu moves between a top container in landscape and a
 * bottom container in portrait, is restyled, and the title is re-centered after layout. While
 * resumed, a websocket listener closes the screen once the connection leaves the OPEN state. On
 * destroy the screen is popped from the DownloadController and the controller is released.
 */
package com.zalvono.livecam.snapshot;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.ActionMenuView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.bumptech.glide.Glide;
import com.neovisionaries.ws.client.WebSocketState;
import com.zalvono.livecam.R;
import com.zalvono.livecam.activities.ToolbarActivity;
import com.zalvono.livecam.download.DownloadController;
import com.zalvono.livecam.utils.SynoUtils;
import com.zalvono.livecam.websockets.CommuWebsocket;

public class SnapshotViewerActivity extends ToolbarActivity {
    /**
     * Intent extra holding the tapped item's index in the model list that includes header rows;
     * setDefaultPosition converts it to a header-free index and uses 0 when it is absent.
     */
    public static final String VIEWER_SNAPSHOT_POS = "viewer_snapshot_pos";

    private ConstraintLayout mHeaderLayout;
    private LinearLayout     mTitleLayout;
    private FrameLayout      mTopButtonLayout;
    private FrameLayout      mBottomButtonLayout;

    private ActionMenuView mMenu;

    private CommuWebsocket.ConnectionChangeListener mConnectionListener = null;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.snapshot_viewer);
        setToolBar(R.id.snapshot_viewer_toolbar);
        setDisplayHomeAsUpEnabled(true);
        setDisplayShowTitleEnabled(false);
        mMenu = findViewById(R.id.snapshot_action_bottom_menu);
        // The menu must be inflated before setBottomMenu, which looks up the delete, download,
        // lock and unlock items in it by id.
        getMenuInflater().inflate(R.menu.menu_thumb_bottom_action, mMenu.getMenu());
        // must set up all the views to the controller
        SnapshotViewerController ctrl = SnapshotViewerController.getInstance();
        // Every view has to be handed over before setDefaultPosition below, because setting a
        // position writes the title and subtitle, updates the menu items and scrolls both lists.
        ctrl.setActivity(this);
        ctrl.setTotalLayout(findViewById(R.id.snapshot_viewer_total_container));
        ctrl.setThumbnailViewlayout(findViewById(R.id.snapshot_viewer_body_container));
        ctrl.setTitleView(findViewById(R.id.snapshot_viewer_title));
        ctrl.setSubTitle(findViewById(R.id.snapshot_viewer_sub_title));
        ctrl.setFullViewList(findViewById(R.id.snapshot_viewer_full_view_list));
        ctrl.setThumbnailViewList(findViewById(R.id.snapshot_viewer_thumbnail_view_list));
        ctrl.setBottomMenu(mMenu);

        mHeaderLayout = findViewById(R.id.snapshot_viewer_header_container);
        mTitleLayout = findViewById(R.id.snapshot_viewer_title_container);
        mTopButtonLayout = findViewById(R.id.snapshot_action_top_container);
        mBottomButtonLayout = findViewById(R.id.snapshot_action_bottom_container);

        setDefaultPosition(getIntent());
        DownloadController.getInstance().pushActivity(this);

        // Only created here; it is attached in onResume and detached in onPause, so a dropped
        // connection closes the screen only while it is in the foreground. Any state other than
        // OPEN, including connecting or closing, ends the activity.
        mConnectionListener = newState -> {
            if (newState != WebSocketState.OPEN) {
                finish();
            }
        };
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The window is attached after onCreate, so this is the first point where the menu is
        // placed for the current orientation; later changes go through onConfigurationChanged when
        // the activity receives them.
        updateActionButtonPosition(getResources().getConfiguration().orientation);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A reused activity keeps its controller and views, so only the selected position is taken
        // from the new intent.
        setDefaultPosition(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        CommuWebsocket.getInstance().addConnectionChangeListener(mConnectionListener);
    }

    @Override
    protected void onPause() {
        super.onPause();
        CommuWebsocket.getInstance().removeConnectionChangeListener(mConnectionListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        DownloadController.getInstance().popActivity();
        // Release discards the shared instance, so the next viewer gets a fresh controller and
        // must set all its views again.
        SnapshotViewerController.getInstance().release();
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);

        updateActionButtonPosition(config.orientation);
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Passes the memory level on so Glide can shrink its image caches; onLowMemory below
        // empties them entirely.
        Glide.get(getApplicationContext()).trimMemory(level);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Glide.get(getApplicationContext()).clearMemory();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only the download request code is passed to the download controller. Other codes stop
        // at the superclass.
        if (DownloadController.DOWNLOAD_REQUEST_CODE == requestCode) {
            DownloadController.getInstance().handleRequestPermissionsCallback(permissions, grantResults);
        }
    }

    private void letTitleAlignCenter() {
        // Pads the title container so its text sits between the action buttons. Example: top
        // buttons 120 px wide and header at x = 40 give maxDistance 120, left padding 80 and right
        // padding 120, so the text starts 40 + 80 = 120 px from the parent's left edge and ends
        // 120 px before the header's right edge.
        int maxDistance = Math.max(mTopButtonLayout.getMeasuredWidth(), (int) mHeaderLayout.getX());
        mTitleLayout.setPadding(maxDistance - (int) mHeaderLayout.getX(),
                0,
                maxDistance,
                0);
    }

    private void setDefaultPosition(Intent intent) {
        if (null == intent) {
            return;
        }
        // Defaults to 0 when the extra is missing; true makes the thumbnail list jump rather than
        // smooth-scroll to the item.
        int clickPos = intent.getIntExtra(VIEWER_SNAPSHOT_POS, 0);
        SnapshotViewerController ctrl = SnapshotViewerController.getInstance();
        ctrl.setCurPosition(ctrl.getNoHeaderPosition(clickPos), true);
    }

    private void updateActionButtonPosition(int orientation) {
        if (Configuration.ORIENTATION_LANDSCAPE == orientation) {
            // Removing from the other container first and checking the parent before addView keeps
            // the menu under exactly one container; addView throws when the view already has a
            // parent.
            mBottomButtonLayout.removeView(mMenu);
            mBottomButtonLayout.setVisibility(View.GONE);
            updateMenuStyle(orientation);
            if (mTopButtonLayout != mMenu.getParent()) {
                mTopButtonLayout.addView(mMenu);
            }
        } else if (Configuration.ORIENTATION_PORTRAIT == orientation) {
            mTopButtonLayout.removeView(mMenu);
            mBottomButtonLayout.setVisibility(View.VISIBLE);
            updateMenuStyle(orientation);
            if (mBottomButtonLayout != mMenu.getParent()) {
                mBottomButtonLayout.addView(mMenu);
            }
        }
        // Posted so the padding is computed after the moved menu has been measured; measuring now
        // would read widths from the previous layout.
        new Handler().post(() -> letTitleAlignCenter());
    }

    private void updateMenuStyle(int orientation) {
        MenuItem itemDelete = mMenu.getMenu().findItem(R.id.menu_item_delete);
        MenuItem itemDownload = mMenu.getMenu().findItem(R.id.menu_item_download);
        MenuItem itemLock = mMenu.getMenu().findItem(R.id.menu_item_lock);
        MenuItem itemUnlock = mMenu.getMenu().findItem(R.id.menu_item_unlock);
        TextView titleView = findViewById(R.id.snapshot_viewer_title);
        TextView subTitleView = findViewById(R.id.snapshot_viewer_sub_title);

        // Landscape uses the toolbar background, the _w icon set and the landscape text size, and
        // hides the subtitle because the controller then writes date and time into the title
        // alone; an undefined orientation changes nothing.
        if (Configuration.ORIENTATION_LANDSCAPE == orientation) {
            mMenu.setBackgroundColor(SynoUtils.getColor(R.color.tool_bar_bg));
            itemDelete.setIcon(R.drawable.bt_action_delete_w);
            itemDownload.setIcon(R.drawable.bt_action_download_w);
            itemLock.setIcon(R.drawable.bt_action_lock_w);
            itemUnlock.setIcon(R.drawable.bt_action_unlock_w);
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    SynoUtils.getDimension(R.dimen.grid_header_text_size_landscape));
            subTitleView.setVisibility(View.GONE);
        } else if (Configuration.ORIENTATION_PORTRAIT == orientation){
            mMenu.setBackgroundColor(SynoUtils.getColor(R.color.action_menu_bg_color));
            itemDelete.setIcon(R.drawable.bt_action_delete);
            itemDownload.setIcon(R.drawable.bt_action_download);
            itemLock.setIcon(R.drawable.bt_action_lock);
            itemUnlock.setIcon(R.drawable.bt_action_unlock);
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    SynoUtils.getDimension(R.dimen.grid_header_text_size));
            subTitleView.setVisibility(View.VISIBLE);
        }
    }
}
