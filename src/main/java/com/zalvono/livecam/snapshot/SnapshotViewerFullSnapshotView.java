package com.zalvono.livecam.snapshot;

import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alexvasilkov.gestures.views.GestureImageView;
import com.bumptech.glide.Glide;
import com.zalvono.livecam.R;
import com.zalvono.livecam.net.sswebapi.ApiSrvSnapshot;
import com.zalvono.livecam.snapshot.vos.SrvSnapshotListVo;
import com.zalvono.livecam.utils.NetworkUtils;
import com.zalvono.livecam.utils.SynoUtils;

/**
 * Full-size page for one snapshot. Its layout is inflated on the first getView call.
 */
public class SnapshotViewerFullSnapshotView implements SnapshotViewHolderInterface {
    private View mViewHolder = null;
    private GestureImageView mView = null;
    private ViewGroup mViewGroup;

    public SnapshotViewerFullSnapshotView(ViewGroup vg) {
        mViewGroup = vg;
    }

    @Override
    public void bindViewHolder(SrvSnapshotListVo.SnapshotVo vo) {
        // Binding before the first getView does nothing. Glide is tied to the screen's context,
        // so the load follows the screen's lifecycle. The thumbnail stays visible until the
        // full image arrives.
        if (null == mView) { return; }
        // load high resolution image from server, showing the thumbnail meanwhile
        Glide.with(mViewGroup.getContext())
                .load(NetworkUtils.getGlideUrlWithCookieHeader(ApiSrvSnapshot.makeSnapshotUrl(vo.getId())))
                .placeholder(new BitmapDrawable(mViewGroup.getResources(), vo.getThumbnailBitmap()))
                .dontAnimate()
                .into(mView);
    }

    @Override
    public View getView() {
        if (null == mViewHolder) {
            initView();
        }
        // Clears the zoom and pan left over from a previous use of this view.
        mView.getController().resetState();
        return mViewHolder;
    }

    private void initView() {
        mViewHolder = LayoutInflater.from(mViewGroup.getContext()).inflate(R.layout.snapshot_viewer_full_view, mViewGroup, false);
        mView = mViewHolder.findViewById(R.id.viewer_full_view);
        mView.getController()
                .getSettings()
                .setMaxZoom(8f)               // Maximum zoom
                .setDoubleTapZoom(2f)         // Zoom level achieved when user double tap on the image
                .setPanEnabled(true)          // Enable pan gesture
                .setZoomEnabled(true)         // Enable zoom gesture
                .setDoubleTapEnabled(true)    // Enable double-tap-zoom gesture
                .setOverscrollDistance(SynoUtils.getDimension(R.dimen.snapshot_grid_padding),  // Overscroll distance
                                        SynoUtils.getDimension(R.dimen.snapshot_grid_padding))
                .setFillViewport(true)        // Fit content to the viewport
                .setOverzoomFactor(10f);       // Overzoom factor

        // A tap switches between the full view and the thumbnail layout.
        mView.setOnClickListener(v -> { SnapshotViewerController.getInstance().toggleFullScreen();});
    }

}
