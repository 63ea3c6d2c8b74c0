package com.zalvono.sylib.uiguideline.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Container of the login form (layout activity_login); arranges its children as a LinearLayout.
 */
public class LoginLayout extends LinearLayout {

    public LoginLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
