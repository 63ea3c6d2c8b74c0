/*
 * Styles a clickable link in the app's primary color without an underline and, on tap, asks the
 * system to view its URL.
 */
package com.zalvono.sylib.sycertificatemanager.ui.span;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextPaint;
import android.text.style.URLSpan;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.zalvono.sylib.sycertificatemanager.R;

/**
 * A link drawn like CertificateSpan that opens its URL in a browser, started from the given
 * (application) context.
 */
public class CertificateURLSpan extends URLSpan {
    private final Context mContext;

    public CertificateURLSpan(String url, Context context) {
        super(url);
        mContext = context;
    }

    @Override
    public void updateDrawState(@NonNull TextPaint ds) {
        super.updateDrawState(ds);
        ds.setColor(ContextCompat.getColor(mContext, R.color.colorPrimary));
        ds.setUnderlineText(false);
    }

    @Override
    public void onClick(@NonNull View widget) {
        // NEW_TASK is needed because the context may be the application context, and starting an
        // activity from a non-activity context otherwise fails.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getURL())).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            mContext.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // When no app can open the URL, the tap only logs the exception.
            e.printStackTrace();
        }
    }
}
