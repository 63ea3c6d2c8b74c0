/*
 * A ConstraintLayout that shows an image and a line of text for an empty list; UpdateStyle sets
 * both. The fields are bound when inflation finishes and released on detach. A view that was
 * inflated is bound again when it is reattached, so it keeps working through detach and attach
 * cycles.
 */
package com.zalvono.livecam.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.zalvono.livecam.R;

public class EmptyStyleView extends ConstraintLayout {
    @BindView(R.id.empty_style_text)
    TextView mTextView;
    @BindView(R.id.empty_style_image)
    ImageView mImgView;
    private Unbinder mUnbinder;
    /**
     * Set only after inflation, so onAttachedToWindow re-binds only a view that has children to
     * bind.
     */
    private boolean mInflated;
    private static final String TAG = "EmptyStyleView";

    public EmptyStyleView(Context context) {
        super(context);
    }

    public EmptyStyleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EmptyStyleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mUnbinder = ButterKnife.bind(this);
        mInflated = true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // After a detach, mUnbinder is null, so the fields are bound again on reattach.
        if (mInflated && null == mUnbinder) {
            mUnbinder = ButterKnife.bind(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (null != mUnbinder) {
            mUnbinder.unbind();
            mUnbinder = null;
        }
    }

    /**
     * While the view is unbound, the fields are null and the call leaves the view unchanged.
     */
    public void UpdateStyle(int imgId, int textId) {
        if (mImgView != null) {
            mImgView.setImageResource(imgId);
        }
        if (mTextView != null) {
            mTextView.setText(textId);
        }
    }
}
