/*
 * Shows a rotate hint (an image and a text) above a single play/stop button and a bottom spacer,
 * and rearranges them into a side-by-side landscape arrangement or a stacked portrait one. The one
 * button serves both actions: mIsPlaying decides whether the stored play or stop listener is
 * attached and which icon shows, and onEnableStateChange drives that switch while hiding or
 * showing the hint. Child views are bound in onFinishInflate, so the other public methods need
 * inflation to have finished first, or they dereference null fields.
 */
package com.zalvono.livecam.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.zalvono.livecam.R;
import com.zalvono.livecam.utils.SynoUtils;

public class PanelCameraReadyToStart extends ConstraintLayout {

    /**
     * False means the button is in its play state; only setPlayBtnPlay changes it.
     */
    private boolean mIsPlaying = false;
    /**
     * Both listeners are kept even while detached, so setPlayBtnPlay can swap either one in later.
     */
    private OnClickListener mPlayListener;
    private OnClickListener mStopListener;

    @BindView(R.id.img_rotate) protected View mImgRotate;
    @BindView(R.id.text_rotate_to_start) protected View mTxtRotate;
    @BindView(R.id.btn_play_stop) protected ImageView mBtnPlayStop;
    @BindView(R.id.bottom_bar_padding) protected View mBottomPadding;

    public PanelCameraReadyToStart(Context context) {
        super(context);
    }

    public PanelCameraReadyToStart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PanelCameraReadyToStart(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override protected void onFinishInflate() {
        super.onFinishInflate();
        // Fills the four @BindView fields from this view's children, which exist only once
        // inflation has finished.
        ButterKnife.bind(this);
    }

    /**
     * Stores the listener but attaches it at once only in play state; otherwise it is attached
     * when setPlayBtnPlay switches back to play.
     */
    public void setPlayClickListener(OnClickListener listener) {
        mPlayListener = listener;
        if (!mIsPlaying) {
            mBtnPlayStop.setOnClickListener(mPlayListener);
        }
    }

    /**
     * Mirror of setPlayClickListener: attached immediately only while in stop state.
     */
    public void setStopClickListener(OnClickListener listener) {
        mStopListener = listener;
        if (mIsPlaying) {
            mBtnPlayStop.setOnClickListener(mStopListener);
        }
    }

    /**
     * Starts from a clone of the current constraints, so anything not set here keeps its previous
     * value; the portrait method therefore has to undo each landscape change explicitly.
     */
    public void onLayoutHorizontal() {
        mTxtRotate.setTextAlignment(TEXT_ALIGNMENT_TEXT_START);

        ConstraintSet set = new ConstraintSet();
        set.clone(this);
        set.connect(R.id.img_rotate, ConstraintSet.RIGHT, R.id.text_rotate_to_start, ConstraintSet.LEFT);
        set.setVerticalBias(R.id.img_rotate, 0.45f);
        set.setMargin(R.id.img_rotate, ConstraintSet.LEFT, SynoUtils.getDimension(R.dimen.camera_rotate_img_horizontal_padding));
        set.connect(R.id.text_rotate_to_start, ConstraintSet.LEFT, R.id.img_rotate, ConstraintSet.RIGHT);
        set.connect(R.id.text_rotate_to_start, ConstraintSet.RIGHT, R.id.btn_play_stop, ConstraintSet.LEFT);
        // Pinning the text's top and bottom to the image's edges centers it vertically beside the
        // image.
        set.connect(R.id.text_rotate_to_start, ConstraintSet.TOP, R.id.img_rotate, ConstraintSet.TOP);
        set.connect(R.id.text_rotate_to_start, ConstraintSet.BOTTOM, R.id.img_rotate, ConstraintSet.BOTTOM);
        set.setMargin(R.id.text_rotate_to_start, ConstraintSet.LEFT, SynoUtils.getDimension(R.dimen.camera_rotate_txt_horizontal_padding));
        set.setMargin(R.id.text_rotate_to_start, ConstraintSet.RIGHT, 0);
        set.connect(R.id.btn_play_stop, ConstraintSet.LEFT, R.id.text_rotate_to_start, ConstraintSet.RIGHT);

        // Landscape uses the landscape menu height as the spacer's bottom margin; portrait uses
        // bottom_menu_height.
        set.setMargin(R.id.bottom_bar_padding, ConstraintSet.BOTTOM, SynoUtils.getDimension(R.dimen.bottom_menu_height_landscape));
        // applyTo rewrites the children's layout params, and requestLayout then forces a new
        // measure pass.
        set.applyTo(this);
        requestLayout();
    }

    public void onLayoutPortrait() {
        mTxtRotate.setTextAlignment(TEXT_ALIGNMENT_CENTER);

        ConstraintSet set = new ConstraintSet();
        set.clone(this);
        set.connect(R.id.img_rotate, ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT);
        set.setVerticalBias(R.id.img_rotate, 0.4f);
        set.setMargin(R.id.img_rotate, ConstraintSet.LEFT, 0);

        set.connect(R.id.text_rotate_to_start, ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT);
        set.connect(R.id.text_rotate_to_start, ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT);
        set.connect(R.id.text_rotate_to_start, ConstraintSet.TOP, R.id.img_rotate, ConstraintSet.BOTTOM);
        // Removes the bottom link to the image that landscape set, so the text hangs below the
        // image instead of being held between two anchors.
        set.clear(R.id.text_rotate_to_start, ConstraintSet.BOTTOM);
        set.setMargin(R.id.text_rotate_to_start, ConstraintSet.LEFT, SynoUtils.getDimension(R.dimen.camera_rotate_txt_padding));
        set.setMargin(R.id.text_rotate_to_start, ConstraintSet.RIGHT, SynoUtils.getDimension(R.dimen.camera_rotate_txt_padding));
        set.connect(R.id.btn_play_stop, ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT);

        set.setMargin(R.id.bottom_bar_padding, ConstraintSet.BOTTOM, SynoUtils.getDimension(R.dimen.bottom_menu_height));
        set.applyTo(this);
        requestLayout();
    }

    /**
     * true hides the hint and switches the button to stop; false shows the hint and switches it to
     * play. The button stays enabled in both branches.
     */
    public void onEnableStateChange(boolean enable) {
        if (enable) {
            setRotateTipVisibility(INVISIBLE);
            setPlayBtnPlay(true);
            mBtnPlayStop.setEnabled(true);
        } else {
            setRotateTipVisibility(VISIBLE);
            setPlayBtnPlay(false);
            mBtnPlayStop.setEnabled(true);
        }
    }

    /**
     * Sets the spacer height to the given value plus one, e.g. 72 gives 73; the params object is
     * changed in place, so requestLayout is needed for it to take effect.
     */
    public void onStatusBarHeightChanged(int height) {
        ViewGroup.LayoutParams lp = mBottomPadding.getLayoutParams();
        lp.height = height + 1;
        mBottomPadding.requestLayout();
    }

    public void onPowerSavingOn() {
        // INVISIBLE keeps the button's space, so views constrained to it, such as the text in
        // landscape, do not move.
        mBtnPlayStop.setVisibility(INVISIBLE);
    }

    public void onPowerSavingOff() {
        mBtnPlayStop.setVisibility(VISIBLE);
    }

    private void setRotateTipVisibility(int visibility) {
        mImgRotate.setVisibility(visibility);
        mTxtRotate.setVisibility(visibility);
    }

    private void setPlayBtnPlay(boolean playing) {
        // Returns early when the state already matches; on a change the listener and the icon are
        // swapped together so they always agree.
        if (mIsPlaying != playing) {
            mIsPlaying = playing;
            mBtnPlayStop.setOnClickListener(mIsPlaying ? mStopListener : mPlayListener);
            mBtnPlayStop.setImageResource(mIsPlaying ? R.drawable.ic_osd_stop : R.drawable.ic_osd_play);
        }
    }
}
