package com.zalvono.sylib.ui3.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Screen-less entry point: starts the intent action named by the "redirect" extra, or
 * getDefaultTargetActivityName() without one, in a fresh task with the other extras, then finishes.
 */
public abstract class AbsEmptyGuardActivity extends Activity {
    private static final String EXTRA_REDIRECT = "redirect";

    public abstract String getDefaultTargetActivityName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String target = intent.getStringExtra(EXTRA_REDIRECT);
        Intent next = new Intent(target != null ? target : getDefaultTargetActivityName())
                .setPackage(getPackageName())
                // The target starts a new task, so nothing from before (e.g. after a logout) stays
                // behind it.
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        Bundle extras = intent.getExtras();
        if (extras != null) {
            extras.remove(EXTRA_REDIRECT);
            next.putExtras(extras);
        }
        startActivity(next);
        finish();
    }
}
