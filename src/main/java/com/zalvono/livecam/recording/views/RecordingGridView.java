/*
 * Shows one recording cell in the grid. Each constructor inflates the cell layout into this view
 * and binds its child views. bindViewHolder then fills the thumbnail, start time, duration, status
 * icons and selection mark from a RecModel, and setSelected swaps the border drawable. The view is
 * its own holder, so getView returns this.
 */
package com.zalvono.livecam.recording.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.zalvono.livecam.R;
import com.zalvono.livecam.recording.RecordingViewHolderInterface;
import com.zalvono.livecam.recording.model.RecordingDataSource;
import com.zalvono.livecam.utils.SvsDateUtils;
import com.zalvono.livecam.utils.SynoUtils;
import com.zalvono.svslib.core.model.RecModel;

public class RecordingGridView extends ConstraintLayout implements RecordingViewHolderInterface {
    /**
     * Shown beside the 12-hour clock text from setTime.
     */
    private static final String SZ_AM = "A.M";
    private static final String SZ_PM = "P.M";

    @BindView(R.id.recording_grid_container)
    protected ConstraintLayout mContainer;
    @BindView(R.id.recording_thumbnail)
    protected ImageView mThumbnail;
    @BindView(R.id.recording_icon)
    protected ImageView mRecIcon;
    @BindView(R.id.recording_selected)
    protected ImageView mSelected;
    @BindView(R.id.lock_icon)
    protected ImageView mLocked;
    @BindView(R.id.text_duration)
    protected TextView mTxtDuration;
    @BindView(R.id.text_moment)
    protected TextView mTxtMoment;
    @BindView(R.id.text_time)
    protected TextView mTxtTime;

    public RecordingGridView(Context context) {
        super(context);
        initView(context);
    }

    public RecordingGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public RecordingGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    private void initView(Context context) {
        // attachToRoot true makes the inflated layout children of this view; ButterKnife.bind must
        // come after, since it looks the bound ids up among those children.
        LayoutInflater.from(context).inflate(R.layout.recording_grid_view, this, true);
        ButterKnife.bind(this);
    }

    @Override
    public void bindViewHolder(RecModel model) {
        setThumbnail(model.getSnapshot());
        setTime(model.getStartTime(), model.getStopTime());
        setStatus(model.getStatus());
        // The check mark follows the model's flag and is separate from setSelected, which only
        // changes the border.
        mSelected.setVisibility(model.isSelected() ? VISIBLE : GONE);
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        if (selected) {
            mContainer.setBackground(SynoUtils.getDrawable(R.drawable.recording_grid_border_selected));
        } else {
            mContainer.setBackground(SynoUtils.getDrawable(R.drawable.recording_grid_border));
        }
    }

    private void setThumbnail(Bitmap snapshot) {
        // A null snapshot clears the image, so a reused cell shows no earlier recording's picture;
        // alpha and scale type stay unchanged.
        if (snapshot == null) {
            mThumbnail.setImageDrawable(null);
            return;
        }
        mThumbnail.setImageBitmap(snapshot);
        // A set picture is forced to full opacity and cropped to fill the cell.
        mThumbnail.setAlpha(1.0f);
        mThumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
    }

    private void setTime(long fromTime, long toTime) {
        // Times arrive in seconds, and only the date helpers get milliseconds. The duration is the
        // plain difference, e.g. 100 to 190 gives 90 seconds.
        final long millis = fromTime * 1000;
        mTxtDuration.setText(SvsDateUtils.convertSecToDurationStr(toTime - fromTime));
        mTxtMoment.setText(SvsDateUtils.isTimeAM(millis) ? SZ_AM : SZ_PM);
        // In Java date patterns KK is the 00–11 hour, so the A.M or P.M text set above tells
        // morning from afternoon.
        mTxtTime.setText(SvsDateUtils.convertTimestampToDateFmtString(millis, "KK:mm:ss"));
    }

    private void setStatus(int status) {
        // Status is compared with enum ordinals, so one status shows at most one of the recording
        // and lock icons.
        mRecIcon.setVisibility(RecordingDataSource.RecStatus.RECORDING.ordinal() == status ? VISIBLE : GONE);
        mLocked.setVisibility(RecordingDataSource.RecStatus.LOCKED.ordinal() == status ? VISIBLE : GONE);
    }

    @Override
    public View getView() {
        return this;
    }
}
