/*
 * Keeps the singleton viewer controller's current position in step with what the user scrolls to
 * in either viewer list. When scrolling stops, it takes the first fully visible item. During a
 * manual scroll of the full-view list, it takes the item under the list's centre instead. Scrolls
 * driven by the controller set isAutoScrolling, which stops these updates until the idle state
 * clears the flag.
 */
package com.zalvono.livecam.snapshot;

import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.jetbrains.annotations.NotNull;

public class SnapshotViewerScrollListener extends RecyclerView.OnScrollListener {

    private SnapshotViewerController ctrl;

    public SnapshotViewerScrollListener() {
        ctrl = SnapshotViewerController.getInstance();
    }

    @Override
    public void onScrollStateChanged(@NotNull RecyclerView recyclerView, int newState) {
        super.onScrollStateChanged(recyclerView, newState);
        switch (newState) {
            case RecyclerView.SCROLL_STATE_IDLE:
                setCurPosition(recyclerView);
                // The flag is cleared only after the settled position has been reported, so a
                // controller-driven scroll never writes mid-way positions back to the controller.
                ctrl.isAutoScrolling = false;
                break;
        }
    }

    @Override
    public void onScrolled(@NotNull RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        // While the list can still move in this direction, or the controller is scrolling it, only
        // the full-view list tracks its centre item. Otherwise the first fully visible item is
        // reported.
        if (ctrl.isAutoScrolling || recyclerView.canScrollHorizontally(dx)) {
            if (recyclerView instanceof SnapshotViewerFullViewList) {
                if (ctrl.isAutoScrolling) {
                    return;
                }
                View view;
                int x = recyclerView.getWidth() / 2;
                int y = recyclerView.getHeight() / 2;
                if ((view = recyclerView.findChildViewUnder(x, y)) != null) {
                    int position = recyclerView.getChildLayoutPosition(view);
                    setCurPosition(position);
                }
            }
        } else {
            setCurPosition(recyclerView);
        }
    }

    /**
     * Reports live positions while dragging through the three-argument form, with false and true.
     * The settled report below uses the one-argument form instead.
     */
    private void setCurPosition(int position) {
        SnapshotViewerController ctrl = SnapshotViewerController.getInstance();
        if (ctrl.getCurPosition() != position) {
            ctrl.setCurPosition(position, false, true);
        }
    }

    /**
     * Does nothing when there is no layout manager, or when no item is fully visible and the
     * result is -1. The cast works for both lists because GridLayoutManager extends
     * LinearLayoutManager.
     */
    private void setCurPosition(RecyclerView recyclerView) {
        if (recyclerView.getLayoutManager() == null) {
            return;
        }

        int position = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
        if (-1 == position) {
            return;
        }

        if (ctrl.getCurPosition() != position) {
            ctrl.setCurPosition(position);
        }
    }
}
