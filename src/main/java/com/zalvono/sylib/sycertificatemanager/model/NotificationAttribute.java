/*
 * Holds the two values a notification needs here: a drawable resource id for its small icon and
 * the PendingIntent it fires; both are set once in the constructor and only read back.
 */
package com.zalvono.sylib.sycertificatemanager.model;

import android.app.PendingIntent;

import androidx.annotation.DrawableRes;

public class NotificationAttribute {
    @DrawableRes
    private int smallIcon;
    private PendingIntent intent;

    public NotificationAttribute(@DrawableRes int smallIcon, PendingIntent intent) {
        this.smallIcon = smallIcon;
        this.intent = intent;
    }

    @DrawableRes
    public int getSmallIcon() {
        return smallIcon;
    }

    public PendingIntent getIntent() {
        return intent;
    }
}
