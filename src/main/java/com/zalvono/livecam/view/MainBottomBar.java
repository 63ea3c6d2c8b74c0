/*
 * A bottom bar holding a four-tab main menu and a selection menu, switching between them by
 * animating their heights rather than their visibility. showMainMenu and showSelectionMenu run two
 * height animations at once, one shrinking a menu to zero and one growing the other to its full
 * height, and the bar's own height follows them. The shown menu is read back as the child with
 * non-zero height. That lets layoutPortrait and layoutLandscape resize that menu and the bar for
 * the new orientation after passing the orientation on to the tabs.
 */
package com.zalvono.livecam.view;

import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.zalvono.livecam.R;
import com.zalvono.livecam.utils.SynoUtils;

public class MainBottomBar extends FrameLayout {

    private static int ANIMATION_DURATION_MS = 200;

    /**
     * Each menu has a portrait and a landscape height, read once when the class loads; the getters
     * below pick one by the current orientation.
     */
    private static int MAIN_MENU_HEIGHT = SynoUtils.getDimension(R.dimen.bottom_menu_height);
    private static int MAIN_MENU_HEIGHT_L = SynoUtils.getDimension(R.dimen.bottom_menu_height_landscape);
    private static int SELECT_MENU_HEIGHT = SynoUtils.getDimension(R.dimen.selection_mode_bottom_bar_height);
    private static int SELECT_MENU_HEIGHT_L = SynoUtils.getDimension(R.dimen.selection_mode_bottom_bar_height_landscape);

    @BindView(R.id.main_bottom_menu)
    protected MainBottomMenu mMainBottomMenu;
    @BindView(R.id.selection_bottom_menu)
    protected View mSelectionBottomMenu;

    public MainBottomBar(Context context) {
        super(context);
    }

    public MainBottomBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MainBottomBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        ButterKnife.bind(this);
    }

    public View getTabCamera() {
        return mMainBottomMenu.mTabCamera;
    }

    public View getTabRecording() {
        return mMainBottomMenu.mTabRecording;
    }

    public View getTabSnapshot() {
        return mMainBottomMenu.mTabSnapshot;
    }

    public View getTabMore() {
        return mMainBottomMenu.mTabMore;
    }

    public void layoutPortrait() {
        mMainBottomMenu.layoutPortrait();
        // A non-zero height marks the shown menu. The main menu is checked first, so it wins
        // during a switch animation, when both heights are non-zero.
        if (mMainBottomMenu.getLayoutParams().height != 0) {
            updateViewHeight(mMainBottomMenu, MAIN_MENU_HEIGHT);
            updateViewHeight(this, MAIN_MENU_HEIGHT);
        } else if (mSelectionBottomMenu.getLayoutParams().height != 0) {
            updateViewHeight(mSelectionBottomMenu, SELECT_MENU_HEIGHT);
            updateViewHeight(this, SELECT_MENU_HEIGHT);
        }
    }

    public void layoutLandscape() {
        mMainBottomMenu.layoutLandscape();
        if (mMainBottomMenu.getLayoutParams().height != 0) {
            updateViewHeight(mMainBottomMenu, MAIN_MENU_HEIGHT_L);
            updateViewHeight(this, MAIN_MENU_HEIGHT_L);
        } else if (mSelectionBottomMenu.getLayoutParams().height != 0) {
            updateViewHeight(mSelectionBottomMenu, SELECT_MENU_HEIGHT_L);
            updateViewHeight(this, SELECT_MENU_HEIGHT_L);
        }
    }

    public MainBottomMenu getMainMenu() {
        return mMainBottomMenu;
    }

    public void showMainMenu() {
        // Both animations start together, so the outgoing menu shrinks while the incoming one
        // grows.
        setBottomBarVisibility(mSelectionBottomMenu, getSelectMenuHeight(), View.GONE);
        setBottomBarVisibility(mMainBottomMenu, getMainMenuHeight(), View.VISIBLE);
    }

    public void showSelectionMenu() {
        setBottomBarVisibility(mMainBottomMenu, getMainMenuHeight(), View.GONE);
        setBottomBarVisibility(mSelectionBottomMenu, getSelectMenuHeight(), View.VISIBLE);
    }

    private int getMainMenuHeight() {
        // The orientation comes from the system-wide configuration, not from this view's context.
        boolean isLandscape = Resources.getSystem().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        return isLandscape ? MAIN_MENU_HEIGHT_L : MAIN_MENU_HEIGHT;
    }

    private int getSelectMenuHeight() {
        boolean isLandscape = Resources.getSystem().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        return isLandscape ? SELECT_MENU_HEIGHT_L : SELECT_MENU_HEIGHT;
    }

    /**
     * child is animated in both directions. The visibility argument only picks the
     * direction; the view's visibility itself is never changed.
     */
    private void setBottomBarVisibility(final View child, int childHeight, int visibility) {
        // Showing animates from 0 up to childHeight and hiding from childHeight down to 0; for a
        // 56-pixel menu that is 0 to 56 or 56 to 0.
        int startHeight = visibility == View.VISIBLE ? 0 : childHeight;
        int endHeight = visibility == View.VISIBLE ? childHeight : 0;
        ValueAnimator animator = ValueAnimator.ofInt(startHeight, endHeight).setDuration(ANIMATION_DURATION_MS);
        animator.addUpdateListener(valueAnimator -> {
            int newHeight = (Integer) valueAnimator.getAnimatedValue();
            updateViewHeight(child, newHeight);
            // The bar follows a child only while that child is at least as tall as the smaller
            // menu. Switching from a 56-pixel main menu to a 48-pixel selection menu, the
            // shrinking main menu takes the bar from 56 down to 48 and then stops driving it. The
            // growing selection menu takes over only on reaching 48, so the bar never dips below
            // 48 during the switch.
            if (newHeight >= getMinBarHeight()) {
                updateViewHeight(this, newHeight);
            }
        });
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.play(animator);
        // The interpolator is set on the AnimatorSet, which passes it to the animator it plays, so
        // the height eases in and out.
        animatorSet.setInterpolator(new AccelerateDecelerateInterpolator());
        animatorSet.start();
    }

    private int getMinBarHeight() {
        return Math.min(getSelectMenuHeight(), getMainMenuHeight());
    }

    private void updateViewHeight(View view, int height) {
        // Changing the layout params alone has no visible effect until requestLayout schedules a
        // new measure and layout pass.
        view.getLayoutParams().height = height;
        view.requestLayout();
    }
}
