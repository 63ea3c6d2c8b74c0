/*
 * A bottom tab showing an icon and a label that can switch between two arrangements while running.
 * After inflation it binds its image and text children. layoutPortrait stacks them vertically and
 * layoutLandscape places them side by side. Each does this by rewriting the ConstraintLayout
 * constraints on the existing children and switching the label to a matching text size.
 */
package com.zalvono.livecam.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.zalvono.livecam.R;
import com.zalvono.livecam.utils.SynoUtils;

public class ItemBottomTab extends ConstraintLayout {

    @BindView(R.id.tab_image)
    protected ImageView mTabImage;
    @BindView(R.id.tab_text)
    protected TextView mTabText;

    /**
     * Both sizes are read once when the class loads and are shared by all tabs; setTextSize later
     * applies them as raw pixels.
     */
    private static int TEXT_SIZE_PORTRAIT = SynoUtils.getDimension(R.dimen.text_tab_item);
    private static int TEXT_SIZE_LANDSCAPE = SynoUtils.getDimension(R.dimen.text_tab_item_landscape);

    public ItemBottomTab(Context context) {
        super(context);
    }

    public ItemBottomTab(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ItemBottomTab(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Binding happens here rather than in the constructors because the children exist only
        // once inflation from XML has finished; a tab built only in code keeps null fields.
        ButterKnife.bind(this);
    }

    public void setImage(int id) {
        mTabImage.setImageResource(id);
    }

    public void setText(String str) {
        mTabText.setText(str);
    }

    public void layoutLandscape() {
        ConstraintSet set = new ConstraintSet();
        // Cloning starts from the current constraints, so anything not reconnected below, such as
        // sizes and margins, stays as it is.
        set.clone(this);

        // Pinning top and bottom to the parent centers each child vertically.
        set.connect(R.id.tab_image, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP);
        set.connect(R.id.tab_image, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM);
        set.connect(R.id.tab_text, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP);
        set.connect(R.id.tab_text, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM);
        // A packed horizontal chain between the parent's edges puts the image directly left of the
        // text and centers the pair as one group.
        set.createHorizontalChain(ConstraintSet.PARENT_ID, ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT,
                new int[] {R.id.tab_image, R.id.tab_text}, null, ConstraintSet.CHAIN_PACKED);

        set.applyTo(this);

        // COMPLEX_UNIT_PX applies the stored dimension as pixels with no further scaling.
        mTabText.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXT_SIZE_LANDSCAPE);
    }

    public void layoutPortrait() {
        ConstraintSet set = new ConstraintSet();
        set.clone(this);

        // Pinning left and right to the parent centers each child horizontally. The packed
        // vertical chain below then puts the image above the text, centered as a pair.
        set.connect(R.id.tab_image, ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT);
        set.connect(R.id.tab_image, ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT);
        set.connect(R.id.tab_text, ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT);
        set.connect(R.id.tab_text, ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT);
        set.createVerticalChain(ConstraintSet.PARENT_ID, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM,
                new int[] {R.id.tab_image, R.id.tab_text}, null, ConstraintSet.CHAIN_PACKED);

        set.applyTo(this);

        mTabText.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXT_SIZE_PORTRAIT);
    }
}
