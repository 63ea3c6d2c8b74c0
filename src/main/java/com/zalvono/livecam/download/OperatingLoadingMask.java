/*
 * A non-cancelable loading dialog that appears only when an operation lasts longer than 200 ms.
 * delayShow schedules show on a handler, and dismiss removes that pending show before closing, so
 * quick operations never flash the mask.
 */
package com.zalvono.livecam.download;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.StyleRes;

import com.zalvono.livecam.R;

/**
 * The Dialog will be delayed to pop up in 200ms.
 */
public class OperatingLoadingMask extends Dialog {

    /**
     * A handler bound to the looper of the thread that constructs the dialog; it runs the delayed
     * show.
     */
    private Handler mHandler = new Handler();
    private Runnable mRunnable = () -> {
        show();
    };

    public OperatingLoadingMask(@NonNull Context context, @StyleRes int themeResId) {
        super(context, themeResId);
    }

    public static OperatingLoadingMask createLoadingMask(Context context) {
        OperatingLoadingMask dialog = new OperatingLoadingMask(context, R.style.LiveCam_OperatingLoadingMask);
        dialog.setContentView(R.layout.operating_loading_mask);
        dialog.setCancelable(false);
        return dialog;
    }

    public void delayShow() {
        mHandler.postDelayed(mRunnable, 200);
    }

    @Override
    public void dismiss() {
        // Removing the callback keeps a dismiss that arrives within 200 ms from being followed by
        // a show.
        mHandler.removeCallbacks(mRunnable);
        super.dismiss();
    }

    @Override
    public void hide() {
        // Unlike dismiss, hide leaves the delayed show scheduled, so the mask can still reappear
        // afterwards.
        Log.e(OperatingLoadingMask.class.getSimpleName(), "Please call dismiss() instead");
        super.hide();
    }
}
