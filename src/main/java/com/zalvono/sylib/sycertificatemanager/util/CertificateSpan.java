/*
 * A clickable text span that, when tapped, opens the given certificate-manage activity to show one
 * certificate's details. The constructor only stores the activity, the target class and the item.
 * onClick reads the item's fields at click time and packs them into intent extras keyed by
 * CertificateInfoFragment constants.
 */
package com.zalvono.sylib.sycertificatemanager.util;

import android.app.Activity;
import android.content.Intent;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import com.zalvono.sylib.sycertificatemanager.CertificateItem;
import com.zalvono.sylib.sycertificatemanager.ui.activity.AbstractCertificateManageActivity;
import com.zalvono.sylib.sycertificatemanager.ui.fragment.CertificateInfoFragment;

public class CertificateSpan extends ClickableSpan {
    private Activity mActivity;
    private Class<? extends AbstractCertificateManageActivity> mCertificateManageActivityClass;
    private CertificateItem mCertificateItem;

    /**
     *
     * @param activity activity that starts the certificate manage activity
     * @param certificateManageActivityClass extends from AbstractCertificateManageActivity
     * @param certificateItem CertificateItem
     */
    public CertificateSpan(Activity activity, Class<? extends AbstractCertificateManageActivity> certificateManageActivityClass, CertificateItem certificateItem) {
        mActivity = activity;
        mCertificateManageActivityClass = certificateManageActivityClass;
        mCertificateItem = certificateItem;
    }

    @Override
    public void updateDrawState(TextPaint textPaint) {
        super.updateDrawState(textPaint);
        // Draws the span in a fixed colour and removes the default underline.
        textPaint.setColor(0xff0087ff);
        textPaint.setUnderlineText(false);
    }

    @Override
    public void onClick(View v) {
        // A click with no activity, or after the hosting activity is finishing or destroyed, is
        // ignored, so no start is attempted from a closed screen.
        if (mActivity == null || mActivity.isFinishing() || mActivity.isDestroyed()) {
            return;
        }
        // Without a target class or certificate there is nothing to open, so the click does
        // nothing.
        if (mCertificateManageActivityClass == null || mCertificateItem == null) {
            return;
        }

        Intent intent = new Intent(mActivity, mCertificateManageActivityClass);
        intent.putExtra(AbstractCertificateManageActivity.SHOW_SINGLE_CERTIFICATE_INFO, true);
        intent.putExtra(CertificateInfoFragment.ARGS_COMMON_NAME, mCertificateItem.getCommonName());
        intent.putExtra(CertificateInfoFragment.ARGS_AUTHORITHY, mCertificateItem.getAuthority());
        // The expiry extra is added only when a date exists; otherwise the receiver finds no
        // ARGS_EXPIRE_AT key.
        if (mCertificateItem.getExpireAt() != null) {
            intent.putExtra(CertificateInfoFragment.ARGS_EXPIRE_AT, TimeUtil.getExpireDateTime(mCertificateItem.getExpireAt()));
        }
        intent.putExtra(CertificateInfoFragment.ARGS_FINGERPRINT_SHA256, mCertificateItem.getSha256());
        intent.putExtra(CertificateInfoFragment.ARGS_FINGERPRINT_SHA1, mCertificateItem.getSha1());
        intent.putExtra(CertificateInfoFragment.ARGS_USER_INPUT_ADDRESS, mCertificateItem.getUserInputAddress());
        // The can-remove flag is always passed as false for screens opened from this span.
        intent.putExtra(CertificateInfoFragment.ARGS_CAN_REMOVE, false);
        mActivity.startActivity(intent);
    }
}
