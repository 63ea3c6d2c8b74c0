package com.zalvono.sylib.gdpr.internal;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import com.zalvono.sylib.gdpr.GDPRHelper;
import com.zalvono.sylib.gdpr.R;

/**
 * Builds the consent dialog's content: title, privacy text, the analytics checkbox for app types
 * with analytics, and the agree button.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public class ViewGenerator {

    public static View generateContentView(@NonNull final ImplGdprDialogSupport dialog, @NonNull LayoutInflater inflater,
                                           @Nullable ViewGroup container, @NonNull final GDPRHelper.Callbacks callbacks) {
        final View view = inflater.inflate(R.layout.gdpr_consent_content, container, false);
        final Context context = view.getContext();
        final boolean hasAnalytics = GDPRHelper.getAppType(context).hasFirebase();
        final CheckBox analytics = view.findViewById(R.id.gdpr_consent_analytics);
        analytics.setVisibility(hasAnalytics ? View.VISIBLE : View.GONE);
        // Starts from the setting the app had before asking.
        analytics.setChecked(GDPRHelper.sPreviousAgreeFirebase);

        view.findViewById(R.id.gdpr_consent_agree).setOnClickListener(v -> {
            GDPRHelper.setAgreePrivacyStatement(context, hasAnalytics && analytics.isChecked());
            // Gives back the orientation that checkAgreement locked to portrait.
            Bundle args = dialog.getArguments();
            Activity activity = dialog.getActivity();
            if (activity != null && args != null && args.getBoolean(GDPRHelper.ARG_CHANGE_ORIENTATION, false)) {
                activity.setRequestedOrientation(args.getInt(GDPRHelper.ARG_ORIENTATION));
            }
            callbacks.onGDPRAgreed(true, GDPRHelper.getAgreementInfo(context), dialog.getBundle());
            dialog.dismiss();
        });
        return view;
    }
}
