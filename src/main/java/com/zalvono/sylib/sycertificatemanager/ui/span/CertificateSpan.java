/*
 * A clickable text span that opens a certificate management activity showing the details of one
 * certificate. updateDrawState styles the span as uncoloured-underline-free primary-colour text.
 * onClick copies the certificate's fields into Intent extras and starts the activity class given
 * at construction.
 */
package com.zalvono.sylib.sycertificatemanager.ui.span;

import android.app.Activity;
import android.content.Intent;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.zalvono.sylib.sycertificatemanager.CertificateItem;
import com.zalvono.sylib.sycertificatemanager.R;
import com.zalvono.sylib.sycertificatemanager.ui.activity.AbstractCertificateManageActivity;
import com.zalvono.sylib.sycertificatemanager.ui.fragment.CertificateInfoFragment;
import com.zalvono.sylib.sycertificatemanager.util.TimeUtil;

public class CertificateSpan extends ClickableSpan {

    private Activity mActivity;
    private Class<? extends AbstractCertificateManageActivity> mCertificateManageActivityClass;
    private CertificateItem mCertificateItem;

    public CertificateSpan(@NonNull Activity activity,
                           @NonNull Class<? extends AbstractCertificateManageActivity> cls,
                           @NonNull CertificateItem certificateItem) {

        mActivity = activity;
        mCertificateManageActivityClass = cls;
        mCertificateItem = certificateItem;
    }

    @Override
    public void updateDrawState(@NonNull TextPaint ds) {
        // The super call applies ClickableSpan's default link styling first, so the two lines
        // after it override only the colour and the underline.
        super.updateDrawState(ds);
        // The colour is resolved through the application context, so only the reference held in
        // mActivity is needed.
        ds.setColor(ContextCompat.getColor(mActivity.getApplicationContext(), R.color.colorPrimary));
        ds.setUnderlineText(false);
    }

    @Override
    public void onClick(@NonNull View widget) {

        // Starting an activity from a finishing or destroyed host is skipped, as is any call where
        // a constructor argument is missing.
        if (mActivity == null || mActivity.isFinishing() || mActivity.isDestroyed() ||
                mCertificateManageActivityClass == null || mCertificateItem == null) {
            return;
        }

        final Intent intent = new Intent(mActivity, mCertificateManageActivityClass);

        // The flag tells the target activity to show a single certificate's details.
        intent.putExtra(AbstractCertificateManageActivity.SHOW_SINGLE_CERTIFICATE_INFO, true);

        intent.putExtra(CertificateInfoFragment.ARGS_COMMON_NAME, mCertificateItem.getCommonName());
        intent.putExtra(CertificateInfoFragment.ARGS_AUTHORITHY, mCertificateItem.getAuthority());

        // With no expiry date the extra is left out entirely, so the receiver finds no key rather
        // than a null value.
        if (mCertificateItem.getExpireAt() != null) {
            intent.putExtra(CertificateInfoFragment.ARGS_EXPIRE_AT, TimeUtil.getExpireDateTime(mCertificateItem.getExpireAt()));
        }
        intent.putExtra(CertificateInfoFragment.ARGS_FINGERPRINT_SHA256, mCertificateItem.getSha256());
        intent.putExtra(CertificateInfoFragment.ARGS_FINGERPRINT_SHA1, mCertificateItem.getSha1());
        intent.putExtra(CertificateInfoFragment.ARGS_USER_INPUT_ADDRESS, mCertificateItem.getUserInputAddress());
        // Removal is always reported as not allowed for certificates opened from this span.
        intent.putExtra(CertificateInfoFragment.ARGS_CAN_REMOVE, false);

        mActivity.startActivity(intent);
    }
}
