package com.zalvono.sylib.ui3.feedback;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * The intent that opens the support site in a browser.
 */
public class SupportUrlUtil {
    private static final String SUPPORT_URL = "https://help.vendor.example/support";

    public static Intent getSupportIntent(Context context) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(SUPPORT_URL));
    }
}
