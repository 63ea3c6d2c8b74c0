/*
 * A container holding the regular Toolbar and a selection-mode bar, binding both after inflation.
 * enterSelectionMode and leaveSelectionMode swap which of the two is shown. getMainToolbar exposes
 * the regular Toolbar to callers.
 */
package com.zalvono.livecam.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.zalvono.livecam.R;

public class MainToolbar extends FrameLayout {

    @BindView(R.id.toolbar)
    protected Toolbar mMainToolbar;
    @BindView(R.id.selection_mode_toolbar)
    protected LinearLayout mSelectionModeToolbar;

    public MainToolbar(Context context) {
        super(context);
    }

    public MainToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MainToolbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        ButterKnife.bind(this);
    }

    public Toolbar getMainToolbar() {
        return mMainToolbar;
    }

    public void enterSelectionMode() {
        // GONE rather than INVISIBLE, so the hidden bar is left out of layout and touch handling.
        mMainToolbar.setVisibility(GONE);
        mSelectionModeToolbar.setVisibility(VISIBLE);
    }

    public void leaveSelectionMode() {
        mMainToolbar.setVisibility(VISIBLE);
        mSelectionModeToolbar.setVisibility(GONE);
    }
}
