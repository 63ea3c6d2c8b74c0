package com.zalvono.livecam.ui;

import android.graphics.Canvas;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Draws the header of the section at the top of the list pinned over it; the next section's header
 * pushes it up as it arrives. The header is inset by the given horizontal padding on both sides.
 */
public class StickyHeaderDecorator extends RecyclerView.ItemDecoration {

    public interface StickyHeaderInterface {
        /**
         * Position of the header of the item's section, or -1 when there is none.
         */
        int getHeaderPositionForItem(int itemPosition);

        void bindHeaderData(View header, int headerPosition);

        boolean isHeader(int itemPosition);

        int getHeaderLayoutResId(int headerPosition);
    }

    private final RecyclerView mRecyclerView;
    private final StickyHeaderInterface mListener;
    private final int mPadding;
    private View mHeader;
    private int mHeaderLayoutResId;

    public StickyHeaderDecorator(RecyclerView recyclerView, StickyHeaderInterface listener, int padding) {
        mRecyclerView = recyclerView;
        mListener = listener;
        mPadding = padding;
    }

    @Override
    public void onDrawOver(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        super.onDrawOver(c, parent, state);
        View top = parent.getChildAt(0);
        int topPosition = top == null ? RecyclerView.NO_POSITION : parent.getChildAdapterPosition(top);
        if (topPosition == RecyclerView.NO_POSITION) {
            return;
        }
        int headerPosition = mListener.getHeaderPositionForItem(topPosition);
        if (headerPosition < 0) {
            return;
        }
        View header = getHeader(headerPosition, parent.getWidth() - 2 * mPadding);

        // A following header whose top is inside the pinned one moves the pinned one up.
        int offset = 0;
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            if (child.getTop() > 0 && child.getTop() < header.getHeight()
                    && position != RecyclerView.NO_POSITION && position != headerPosition && mListener.isHeader(position)) {
                offset = child.getTop() - header.getHeight();
                break;
            }
        }
        c.save();
        c.translate(mPadding, offset);
        header.draw(c);
        c.restore();
    }

    /**
     * Inflates the header layout once (again when the layout changes), binds it and lays it out at
     * the given width.
     */
    private View getHeader(int headerPosition, int width) {
        int layoutResId = mListener.getHeaderLayoutResId(headerPosition);
        if (mHeader == null || layoutResId != mHeaderLayoutResId) {
            mHeader = LayoutInflater.from(mRecyclerView.getContext()).inflate(layoutResId, mRecyclerView, false);
            mHeaderLayoutResId = layoutResId;
        }
        mListener.bindHeaderData(mHeader, headerPosition);
        int heightSpec = ViewGroup.getChildMeasureSpec(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                0, mHeader.getLayoutParams().height);
        mHeader.measure(View.MeasureSpec.makeMeasureSpec(Math.max(width, 0), View.MeasureSpec.EXACTLY), heightSpec);
        mHeader.layout(0, 0, mHeader.getMeasuredWidth(), mHeader.getMeasuredHeight());
        return mHeader;
    }
}
