/*
 * A horizontal row of four equal-width tabs built in code once inflation finishes: camera,
 * recording, snapshot and more, in that order. Each tab is inflated from its own layout, given a
 * label and a selector image, and added with weight 1. The public tab fields give MainBottomBar
 * direct access to the tabs, and the layout methods pass an orientation change on to all four.
 */
package com.zalvono.livecam.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.zalvono.livecam.R;
import com.zalvono.livecam.utils.SynoUtils;

public class MainBottomMenu extends LinearLayout {

    public ItemBottomTab mTabCamera;
    public ItemBottomTab mTabRecording;
    public ItemBottomTab mTabSnapshot;
    public ItemBottomTab mTabMore;

    public MainBottomMenu(Context context) {
        super(context);
    }

    public MainBottomMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MainBottomMenu(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The tabs are added after any children declared in XML, so those children come first in
        // the row.
        initTabItem();
    }

    public void layoutLandscape() {
        // Requires onFinishInflate to have run, because the tab fields are null before that.
        mTabCamera.layoutLandscape();
        mTabRecording.layoutLandscape();
        mTabSnapshot.layoutLandscape();
        mTabMore.layoutLandscape();
    }

    public void layoutPortrait() {
        mTabCamera.layoutPortrait();
        mTabRecording.layoutPortrait();
        mTabSnapshot.layoutPortrait();
        mTabMore.layoutPortrait();
    }

    private void initTabItem() {
        mTabCamera = addTabItem(SynoUtils.getString(R.string.str_camera), R.drawable.tab_camera_selector);
        mTabRecording = addTabItem(SynoUtils.getString(R.string.recording), R.drawable.tab_recording_selector);
        mTabSnapshot = addTabItem(SynoUtils.getString(R.string.str_snapshot), R.drawable.tab_snapshot_selector);
        mTabMore = addTabItem(SynoUtils.getString(R.string.str_more), R.drawable.tab_more_selector);
    }

    private ItemBottomTab addTabItem(String text, int imageResource) {
        ItemBottomTab tabItem = (ItemBottomTab)inflateLayout(R.layout.item_bottom_tab);
        tabItem.setText(text);
        tabItem.setImage(imageResource);
        addTabToLayout(tabItem);
        return tabItem;
    }

    private void addTabToLayout(ItemBottomTab tabItem) {
        // Width 0 with weight 1 splits the row's width equally among the four tabs.
        LayoutParams params = new LayoutParams(0, LayoutParams.MATCH_PARENT);
        params.weight = 1.0f;
        addView(tabItem, params);
    }

    private View inflateLayout(int layoutId) {
        // Inflating with a null parent drops the layout's root params, so addTabToLayout supplies
        // its own. The cast in addTabItem requires that layout's root to be an ItemBottomTab.
        return LayoutInflater.from(getContext()).inflate(layoutId, null);
    }
}
